/*
 * Connects the home screen grid to the platform widget service. It allocates widget ids on its
 * host, binds each id to a provider with size options taken from the grid cell size, and records
 * bound ids as AppWidget objects in a concurrent map. Registration runs either inline
 * (registerAppWidgetIdSync) or as a worker task. When binding needs user permission or the
 * provider has a configure activity, a PendingAppWidget is stored under a request code and
 * onActivityResult resumes the flow. Asynchronous outcomes reach the caller through a callback
 * posted on the caller's Handler, and updateCellDimensions must run before sizes are anything but
 * zero.
 */
package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.TransactionTooLargeException;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.Advanceable;

import com.sonyericsson.home.R;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.util.LayoutUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class HomeAppWidgetManager implements ActivityResultHandler.ActivityResultListener {
    protected final Context mContext;
    public final AppWidgetManager mAppWidgetManager;
    /**
     * Null until updateCellDimensions runs; getWidgetMinAndMaxSize returns all zeros while it is
     * null.
     */
    private volatile GridData mGridData;
    /**
     * Applied as padding on every side of each host view, and subtracted twice per axis from the
     * provider's default padding when sizes are computed.
     */
    private int mCellPadding;

    public final HomeAppWidgetHost mHomeAppWidgetHost;
    /**
     * Keyed by widget id; holds one AppWidget per bound id until destroyAppWidget removes it.
     */
    public final ConcurrentMap<Integer, AppWidget> mRegisteredWidgets = new ConcurrentHashMap<>();
    public WidgetSizeCalculator mWidgetSizeCalculator;
    public boolean mListening;
    /**
     * Keyed by activity request code, not by widget id; onActivityResult removes the entry when
     * the result arrives, so a request code is matched once.
     */
    final ConcurrentMap<Integer, PendingAppWidget> mPendingWidgets = new ConcurrentHashMap<>();
    /**
     * When this is null, the bind-permission and configure steps cannot launch an activity, so
     * those registrations report failure.
     */
    public IntentHandler mIntentHandler;
    public final WidgetAutoAdvanceManager mWidgetAutoAdvanceManager = new WidgetAutoAdvanceManager();
    protected final Worker mWorker = new Worker("HomeAppWidgetManagerWorker", 10);

    public HomeAppWidgetManager(Context context) {
        mContext = context;
        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        mHomeAppWidgetHost = HomeAppWidgetHostFactory.createInstance(mContext);
    }

    public final void updateCellDimensions(GridData gridData) {
        // Reread on each call, so a change to the dimension resource is picked up together with
        // the new grid data.
        mCellPadding = mContext.getResources().getDimensionPixelSize(R.dimen.widget_cell_padding);
        mGridData = gridData;
        // Rebuilt for each new grid data; getMinimumResizeSpan reads this field, so it must not
        // run before the first call here.
        mWidgetSizeCalculator = new WidgetSizeCalculator(mContext, mGridData);
    }

    public final void onDestroy() {
        stopListening();
        mWorker.cancelAll();
        mWorker.close();
        mRegisteredWidgets.clear();
        mHomeAppWidgetHost.removeAllViews();
        // With the intent handler cleared, any registration task that finishes afterward takes its
        // failure branch instead of launching an activity.
        mIntentHandler = null;
        mWidgetAutoAdvanceManager.removeAllWidgets();
        mWidgetAutoAdvanceManager.mIsEnabled = false;
        HomeApplication.watch(mContext, this);
    }

    public final void stopListening() {
        // The flag keeps the host from being told to stop twice.
        if (mListening) {
            mListening = false;
            mHomeAppWidgetHost.stopListening();
        }
    }

    public final void removeWidgetFromAutoAdvance(View hostView) {
        if (hostView != null) {
            // The advance manager is only re-evaluated when a view was actually tracked.
            if (mWidgetAutoAdvanceManager.mWidgetsToAdvance.containsKey(hostView)) {
                mWidgetAutoAdvanceManager.mWidgetsToAdvance.remove(hostView);
                mWidgetAutoAdvanceManager.updateRunning();
            }
        }
    }

    /**
     * Returns the AppWidget already stored for the id if there is one, so a second call for the
     * same id keeps the first object.
     */
    public final AppWidget createAppWidget(String packageName, String className, int appWidgetId) {
        AppWidget newWidget = new AppWidget(packageName, className);
        newWidget.mAppWidgetId = appWidgetId;
        AppWidget previousMapping = mRegisteredWidgets.putIfAbsent(appWidgetId, newWidget);
        return previousMapping == null ? newWidget : previousMapping;
    }

    /**
     * Returns the bound widget id, or 0 when the profile is null, no id could be allocated,
     * binding was refused or binding threw; it never asks the user for permission.
     */
    public final int registerAppWidgetIdSync(String appWidgetPackage, String appWidgetClassName,
                                             UserHandle appWidgetProviderProfile, int cellSpanX, int cellSpanY) {
        if (appWidgetProviderProfile == null) {
            return 0;
        }
        int appWidgetId = mHomeAppWidgetHost.allocateAppWidgetId();
        int resultAppWidgetId = 0;
        if (appWidgetId != 0) {
            try {
                if (bindAppWidgetId(appWidgetPackage, appWidgetClassName, appWidgetId,
                        appWidgetProviderProfile, cellSpanX, cellSpanY)) {
                    createAppWidget(appWidgetPackage, appWidgetClassName, appWidgetId);
                    resultAppWidgetId = appWidgetId;
                } else {
                    // Deleting the allocated id on refusal or error keeps unbound ids from piling
                    // up on the host.
                    mHomeAppWidgetHost.deleteAppWidgetId(appWidgetId);
                }
            } catch (Exception e) {
                mHomeAppWidgetHost.deleteAppWidgetId(appWidgetId);
                Log.w("HomeAppWidgetManager", "Failed to bind widget "
                        + appWidgetPackage + '/' + appWidgetClassName);
            }
        }
        return resultAppWidgetId;
    }

    public final void registerAppWidgetAsync(
            ComponentName componentName, UserHandle profile,
            AppWidgetRegisteredCallback callback, Handler callbackHandler,
            int cellSpanX, int cellSpanY) {
        registerAppWidgetAsync(componentName.getPackageName(), componentName.getClassName(),
                profile, callback, callbackHandler, cellSpanX, cellSpanY);
    }

    /**
     * onExecute allocates and binds the id and checks for a configure activity; onFinish then
     * reads those results and either registers the widget, launches the configure screen or the
     * bind permission screen, or reports failure.
     */
    public final void registerAppWidgetAsync(final String appWidgetPackage, final String appWidgetClassName,
            final UserHandle appWidgetProviderProfile, final AppWidgetRegisteredCallback callback,
            final Handler callbackHandler, final int cellSpanX, final int cellSpanY) {
           mWorker.post(new Worker.Task() {
               // These fields carry results from onExecute to onFinish; mId is reset to 0 when
               // binding throws, which sends onFinish straight to the failure branch.
               private int mId = 0;
               private boolean mBindSuccessful = false;
               private boolean mIsConfigurationNeeded = false;

               @Override
               public void onExecute() {
                   mId = mHomeAppWidgetHost.allocateAppWidgetId();
                   if (mId != 0) {
                       try {
                           mBindSuccessful = bindAppWidgetId(appWidgetPackage, appWidgetClassName, mId,
                                   appWidgetProviderProfile, cellSpanX, cellSpanY);
                       } catch (Exception e) {
                           Logx.w("App widget does not exist: " + appWidgetPackage + " / " + appWidgetClassName);
                           mHomeAppWidgetHost.deleteAppWidgetId(mId);
                           mId = 0;
                       }

                       if (mBindSuccessful) {
                           final AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(mId);
                           // A provider that declares a configure activity is not registered until
                           // that activity returns a result.
                           mIsConfigurationNeeded = providerInfo != null &&
                                   providerInfo.configure != null;
                       }
                   }
               }

               @Override
               public void onFinish() {
                   if (mId != 0) {
                       if (mBindSuccessful) {
                           if (!mIsConfigurationNeeded) {
                               ComponentName appWidgetProvider = new ComponentName(appWidgetPackage, appWidgetClassName);
                               AppWidget appWidget = createAppWidget(appWidgetPackage, appWidgetClassName, mId);
                               // Ready widget: recorded under its id and reported to the caller
                               // right away.
                               mRegisteredWidgets.put(mId, appWidget);
                               notifyAppWidgetRegistered(callbackHandler, callback, appWidgetProvider, mId);
                               return;
                           }

                           if (mIntentHandler != null) {
                               ComponentName appWidgetProvider = new ComponentName(appWidgetPackage, appWidgetClassName);
                               // Request code tags the widget id so the result can be matched to it
                               int widgetBindRequestCode = 0xff00000 | mId;
                               launchConfigureActivity(new PendingAppWidget(mId, appWidgetProvider, callback, callbackHandler),
                                       mId, widgetBindRequestCode);
                           } else {
                               mHomeAppWidgetHost.deleteAppWidgetId(mId);
                               notifyAppWidgetRegistrationFailed(callbackHandler, callback, appWidgetPackage, false);
                           }
                           return;
                       }

                       // Binding was refused, so the platform bind screen is launched to let the
                       // user allow it; the result returns to onActivityResult under this request
                       // code.
                       if (mIntentHandler != null) {
                           ComponentName appWidgetProvider = new ComponentName(appWidgetPackage, appWidgetClassName);
                           final int widgetBindRequestCode = 0xff00000 | mId;

                           // The pending entry and listener are registered before the launch so
                           // the result can be matched when it comes back.
                           mPendingWidgets.put(widgetBindRequestCode, new PendingAppWidget(mId, appWidgetProvider, callback, callbackHandler));
                           mIntentHandler.addActivityResultListener(widgetBindRequestCode, HomeAppWidgetManager.this);

                           UserHandle profile = appWidgetProviderProfile;
                           Intent intent = null;
                           if (mId != 0) {
                               intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                               intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mId);
                               intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, profile);
                               intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, appWidgetProvider);
                           }

                           mIntentHandler.launchActivityForResult(intent, widgetBindRequestCode, "");
                           return;
                       }
                       // No intent handler to ask the user with, so the id is released and the
                       // caller told it failed without a cancel.
                       mHomeAppWidgetHost.deleteAppWidgetId(mId);
                       notifyAppWidgetRegistrationFailed(callbackHandler, callback, appWidgetPackage, false);
                   } else {
                       notifyAppWidgetRegistrationFailed(callbackHandler, callback, appWidgetPackage, false);
                   }
               }
           });
    }

    /**
     * Only ids present in the registered map are deleted from the host; unknown ids are left
     * alone.
     */
    public final void removeAppWidget(int widgetId) {
        if (widgetId != 0) {
            AppWidget appWidget = mRegisteredWidgets.get(widgetId);
            if (appWidget != null) {
                destroyAppWidget(widgetId);
                mHomeAppWidgetHost.deleteAppWidgetId(widgetId);
            }
        }
    }

    /**
     * Drops the local record and auto-advance tracking but keeps the id allocated on the host,
     * unlike removeAppWidget.
     */
    public final void destroyAppWidget(int appWidgetId) {
        if (appWidgetId != 0) {
            AppWidget appWidget = mRegisteredWidgets.remove(appWidgetId);
            if (appWidget != null) {
                removeWidgetFromAutoAdvance(appWidget.mAppWidgetHostView);
                appWidget.mAppWidgetHostView = null;
            }
        }
    }

    public static boolean isHomeScreenCategory(AppWidgetProviderInfo widget) {
        // True only when the home-screen bit is set in the category mask, so a provider with both
        // home and lock screen categories also passes.
        return widget != null && (widget.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN) ==
                AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
    }

    /**
     * Valid only when the id is set and the platform still binds it to the same package and class
     * stored in the item.
     */
    public static boolean isValidAppWidget(Context context, WidgetItem item) {
        if (item.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(item.mAppWidgetId);
            if (info != null) {
                return (info.provider.getPackageName().equals(item.mPackageName)
                        && info.provider.getClassName().equals(item.mClassName));
            }
        }
        return false;
    }

    /**
     * Compares by reference so the widget's own entry in the list is skipped; an invalid id is
     * always reported as unique.
     */
    public static boolean isUniqueWidgetId(List<? extends Item> items, WidgetItem widget) {
        boolean isUnique = true;
        if (widget.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            for (Item item : items) {
                if (item instanceof WidgetItem && item != widget) {
                    WidgetItem other = (WidgetItem) item;
                    if (other.mAppWidgetId == widget.mAppWidgetId) {
                        isUnique = false;
                        break;
                    }
                }
            }
        }
        return isUnique;
    }

    protected final boolean bindAppWidgetId(String packageName, String className,
                                            int appWidgetId, UserHandle profile, int cellSpanX, int cellSpanY) {

        // Any missing name or profile returns false without touching the platform.
        if (packageName == null || className == null || profile == null) {
            return false;
        }
        ComponentName cn = new ComponentName(packageName, className);
        final String LOCAL_GOOGLE_SEARCH_WIDGET_PACKAGE = "com.google.android.googlequicksearchbox";
        // The array is min width, min height, max width, max height, in that order.
        int[] widgetSizes = getWidgetMinAndMaxSize(cellSpanX, cellSpanY, cn);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetSizes[0]);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetSizes[1]);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widgetSizes[2]);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, widgetSizes[3]);
        // Extra style options are added only for this package and only when the boolean resource
        // enables them.
        if (packageName.equals(LOCAL_GOOGLE_SEARCH_WIDGET_PACKAGE)) {
            if (mContext.getResources().getBoolean(R.bool.enable_circular_google_search_widget)) {
                addCircularGoogleSearchWidgetOptions(options);
            }
        }
        // Returns false instead of binding when the launcher lacks permission to bind this
        // provider, which sends callers to the bind permission screen.
        return mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, profile, cn, options);
    }

    /**
     * Width and height in dp for a span of cells, using the current orientation's cell size; min
     * and max are the same value. Example: 2 cells of 200 px, default padding 8 left and 8 right,
     * mCellPadding 8: paddingX = 16 - 16 = 0, so width is pxToDp of 400 px.
     */
    public final int[] getWidgetMinAndMaxSize(int cellSpanX, int cellSpanY, ComponentName widgetComName) {
        if (mGridData == null) {
            return new int[]{0, 0, 0, 0};
        }
        boolean isLandscape = LayoutUtils.isLandscapeOrientation(mContext);
        int cellWidth = isLandscape
                ? mGridData.cellWidthLand : mGridData.cellWidthPort;

        int cellHeight = isLandscape
                ? mGridData.cellHeightLand : mGridData.cellHeightPort;

        Rect defaultPadding = AppWidgetHostView.getDefaultPaddingForWidget(mContext, widgetComName, null);
        int paddingX = defaultPadding.left + defaultPadding.right;
        int paddingY = defaultPadding.top + defaultPadding.bottom;
        // The cell padding is applied on both sides of the host view, so twice its value comes off
        // the provider's default padding.
        paddingX -= mCellPadding * 2;
        paddingY -= mCellPadding * 2;

        Resources res = mContext.getResources();
        int width = LayoutUtils.pxToDp(res, cellSpanX * cellWidth + paddingX);
        int height = LayoutUtils.pxToDp(res, cellSpanY * cellHeight + paddingY);


        return new int[]{width, height, width, height};
    }

    /**
     * Returns null when the id has no provider info or when creation fails with a binder cause
     * that is only logged.
     */
    public final AppWidgetHostView createAppWidgetHostView(int widgetId) {
        AppWidgetHostView hostView = null;
        AppWidgetProviderInfo info = null;
        try {
            info = mAppWidgetManager.getAppWidgetInfo(widgetId);
            if (info != null) {
                hostView = mHomeAppWidgetHost.createView(mContext, widgetId, info);
                hostView.setPadding(mCellPadding, mCellPadding, mCellPadding, mCellPadding);
                // Views whose auto-advance child implements Advanceable are tracked so the host
                // advances them; the child is told before updateRunning starts the cycle.
                if (hostView != null && info != null && info.autoAdvanceViewId != -1) {
                    View advanceView = hostView.findViewById(info.autoAdvanceViewId);
                    if (advanceView instanceof Advanceable) {
                        mWidgetAutoAdvanceManager.mWidgetsToAdvance.put(hostView, info);
                        ((Advanceable) advanceView).fyiWillBeAdvancedByHostKThx();
                        mWidgetAutoAdvanceManager.updateRunning();
                    }
                }
            }
        } catch (Exception e) {
            // Failures caused by a too-large transaction or a dead remote process are logged and
            // tracked as non-fatal; any other exception is rethrown.
            if (e.getCause() instanceof TransactionTooLargeException
                    || e.getCause() instanceof DeadObjectException) {
                RuntimeException ex = info != null
                        ? new RuntimeException("createView failed: " + info.provider.flattenToShortString(), e)
                        : new RuntimeException("getAppWidgetInfo failed", e);
                Log.e("HomeAppWidgetManager", "createAppWidgetHostView failed", ex);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), ex);
            } else {
                throw e;
            }
        }
        return hostView;
    }

    public final int getResizeMode(int appWidgetId) {
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        // A missing provider is treated as not resizable.
        return info != null ? info.resizeMode : AppWidgetProviderInfo.RESIZE_NONE;
    }

    /**
     * Returns null for an invalid id or an id without provider info.
     */
    public final String loadWidgetLabel(int appWidgetId) {
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (providerInfo != null) {
                return providerInfo.loadLabel(mContext.getPackageManager());
            }
        }
        return null;
    }

    public final GridSpan getMinimumResizeSpan(int appWidgetId) {
        AppWidgetProviderInfo appWidgetProviderInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        // An id with no provider info is rejected rather than given a default span.
        if (appWidgetProviderInfo == null)
            throw new IllegalArgumentException("invalid appWidgetId");

        WidgetSizeCalculator calculator = mWidgetSizeCalculator;
        Rect widgetPadding = WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(
                calculator.mContext);
        return calculator.getMinimumResizeSpan(appWidgetProviderInfo, widgetPadding);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        int appWidgetId = 0;
        if (data != null) {
            appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        // Results for request codes this manager did not register are ignored.
        PendingAppWidget pending = mPendingWidgets.remove(requestCode);
        if (pending == null) {
            return;
        }

        // A result without a widget id extra is treated as a cancel, whatever the result code.
        if (appWidgetId == 0) {
            resultCode = Activity.RESULT_CANCELED;
        }

        if (Activity.RESULT_OK == resultCode) {
            // After a successful bind screen, a provider with a configure activity still needs
            // configuring; the flag stops a second pass once configuration has already run.
            if (!pending.mConfigureLaunched && mIntentHandler != null) {
                AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                if (providerInfo != null && providerInfo.configure != null) {
                    // A new request code: the bind screen's listener is deleted after this call.
                    launchConfigureActivity(pending, appWidgetId,
                            mIntentHandler.generateUniqueRequestCode());
                    return;
                }
            }
            AppWidgetRegisteredCallback callback = pending.mCallback;
            Handler handler = pending.mHandler;
            ComponentName componentName = pending.mComponentName;
            createAppWidget(componentName.getPackageName(), componentName.getClassName(), appWidgetId);
            notifyAppWidgetRegistered(handler, callback, componentName, appWidgetId);
        } else {
            // Cancel or failure: the pending id is released and the caller gets a failure marked
            // as canceled.
            String pkg = pending.mComponentName == null ? "" : pending.mComponentName.getPackageName();
            mHomeAppWidgetHost.deleteAppWidgetId(pending.mWidgetId);
            notifyAppWidgetRegistrationFailed(pending.mHandler, pending.mCallback, pkg, true);
        }
    }

    /** Starts the widget's configure screen; its answer comes back under the request code. */
    private void launchConfigureActivity(PendingAppWidget pending, int appWidgetId,
            int requestCode) {
        // Marking the entry first means the configure result is registered directly instead of
        // launching configuration again.
        pending.mConfigureLaunched = true;
        mPendingWidgets.put(requestCode, pending);
        mIntentHandler.addActivityResultListener(requestCode, this);
        mIntentHandler.launchAppWidgetConfigureActivityForResult(appWidgetId, requestCode, "");
    }

    static void notifyAppWidgetRegistered(
            Handler callbackHandler, AppWidgetRegisteredCallback callback, ComponentName providerName, int widgetId) {
        // Posting runs the callback on the handler's thread, not on the thread that finished the
        // work.
        callbackHandler.post(() -> callback.onAppWidgetRegistered(providerName, widgetId));
    }

    static void notifyAppWidgetRegistrationFailed(
            Handler callbackHandler, AppWidgetRegisteredCallback callback, String packageName, boolean wasCanceled) {
        Log.e("HomeAppWidgetManager", ": AppWidget failed to load:" + packageName);
        // Same handler posting as the success path; wasCanceled is true only when a launched
        // activity returned without success.
        callbackHandler.post(() -> callback.onAppWidgetRegistrationFailed(wasCanceled));
    }

    /**
     * Adds two fixed string options to the bind options bundle.
     */
    public static void addCircularGoogleSearchWidgetOptions(Bundle options) {
        options.putString("attached-launcher-identifier", "xperia home");
        options.putString("requested-widget-style", "cqsb");
    }

    /**
     * Holds what is needed to finish a registration after an activity result: the id, provider,
     * callback and the handler to post it on.
     */
    private static final class PendingAppWidget {
        final int mWidgetId;
        final ComponentName mComponentName;
        final AppWidgetRegisteredCallback mCallback;
        final Handler mHandler;
        /**
         * Set once a configure activity has been launched for this entry.
         */
        boolean mConfigureLaunched;

        private PendingAppWidget(int widgetId, ComponentName componentName, AppWidgetRegisteredCallback callback, Handler handler) {
            mWidgetId = widgetId;
            mComponentName = componentName;
            mCallback = callback;
            mHandler = handler;
        }
    }

    /**
     * Exactly one of these methods is called for each asynchronous registration, through the
     * handler passed in.
     */
    public interface AppWidgetRegisteredCallback {
        void onAppWidgetRegistered(ComponentName componentName, int appWidgetId);
        void onAppWidgetRegistrationFailed(boolean canceled);
    }
}
