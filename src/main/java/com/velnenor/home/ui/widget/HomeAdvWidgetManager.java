package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.storage.GridData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Responsible for handling adv widgets.
 */
public final class HomeAdvWidgetManager {

    /**
     * Caches all the initialized adv widgets.
     */
    public final ConcurrentMap<UUID, HomeAdvWidget> mRegisteredWidgets = new ConcurrentHashMap<>();

    /**
     * Loads whose onConfigure returned 0 wait here, keyed by uuid, until
     * HomeAdvWidgetHost.onConfigured takes them out and finishes or fails them.
     */
    final ConcurrentMap<UUID, PendingAdvWidget> mPendingWidgets = new ConcurrentHashMap<>();

    final Context mContext;

    protected final Worker mWorker;

    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    public final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    /**
     * The current grid data.
     */
    volatile GridData mGridData;
    /**
     * The current hosting activity.
     */
    protected Activity mActivity;

    /**
     * The listener that call backs when an adv widget is loaded or failed.
     */
    public interface OnLoadListener {

        /**
         * Called when an adv widget has initialized and is ready for use.
         *
         * @param advWidget the adv widget that has been loaded.
         */
        void onAdvWidgetLoaded(HomeAdvWidget advWidget);

        /**
         * Called when an adv widget failed to initialize.
         */
        void onAdvWidgetLoadingFailed();

        /**
         * Called when an adv widget failed its configuration and should fail silently.
         */
        void onAdvWidgetLoadingFailedSilent();

    }

    /**
     * Creates a new adv widget manager for use in home.
     *
     * @param context the application context.
     * @param advWidgetProviderHelper the helper for retrieving widget information.
     * @param advWidgetExceptionHandler the advanced widget exception handler.
     */
    public HomeAdvWidgetManager(final Context context,
            final AdvWidgetProviderHelper advWidgetProviderHelper,
            final AdvWidgetExceptionHandler advWidgetExceptionHandler) {

        mContext = context;
        mWorker = new Worker("HomeAdvWidgetManagerWorker", Process.THREAD_PRIORITY_BACKGROUND);
        mAdvWidgetProviderHelper = advWidgetProviderHelper;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
    }

    /**
     * Updates the cell dimensions. These will be used for creating the host views.
     *
     * @param gridData the current grid data containing the new cell dimensions.
     */
    public final void updateCellDimensions(final GridData gridData) {
        // This must be set before any widget reaches configuration success or initializeWidget
        // needs a host view, because those paths read the cell size from mGridData.
        mGridData = gridData;
        // The helper keeps its own reference, so both are updated together to keep their cell
        // sizes the same.
        mAdvWidgetProviderHelper.mGridData = gridData;
    }

    /**
     * Loads an adv widget asynchronously.
     *
     * @param packageName the package name of the adv widget to load.
     * @param className the class name of the adv widget to load.
     * @param uuid the unique id associated with the adv widget.
     * @param listener the listener that is called when adv widget is successfully loaded/loading
     *        failed.
     * @param handler the handler on which the listener should be executed.
     */
    public final void loadWidgetAsync(final String packageName, final String className,
            final UUID uuid, final OnLoadListener listener, final Handler handler) {

        if (packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        }
        if (className == null) {
            throw new IllegalArgumentException("null className not allowed");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }
        // Creation happens in onExecute; the result is handed to onFinish through mWidget, which
        // stays null on any failure.
        mWorker.post(new Worker.Task() {
            private HomeAdvWidget mWidget;

            @Override
            public void onExecute() {
                try {
                    AdvWidgetProviderInfo providerInfo =
                            loadAdvWidgetProviderInfo(packageName, className);
                    // A missing package or unsupported framework version leaves mWidget null, so
                    // onFinish reports a non-silent failure.
                    if (providerInfo == null) {
                        return;
                    }

                    HomeAdvWidget advWidget =
                            HomeAdvWidgetFactory.createInstance(mContext,
                                    mAdvWidgetExceptionHandler, providerInfo);
                    advWidget.mId = uuid;
                    // Only widgets in mRegisteredWidgets get a later activity through setActivity.
                    advWidget.mHostActivity = mActivity;
                    advWidget.mHost = new HomeAdvWidgetHost();
                    advWidget.createClazz();
                    mWidget = advWidget;
                } catch (RuntimeException e) {
                    AdvWidgetExceptionHandler.logAndTrackException(mContext, packageName, className,
                            "Loading advanced widget async failed in onExecute", e);
                }
            }

            @Override
            public void onFinish() {
                try {
                    // createProxy is only attempted when creation succeeded; a false result counts
                    // as a load failure.
                    if (mWidget == null || !mWidget.createProxy()) {
                        notifyAdvWidgetLoadingFailed(handler, listener, packageName, className,
                                uuid, false);
                        String failure = "AdvWidget:Loading advanced widget failed for " + packageName
                                + " / " + className;
                        Logx.Short.w(failure);
                        return;
                    }
                    mWidget.onInit();
                    mWidget.onCreate();
                    // onConfigure returns -1, 0 or 1; any other value ends the load with no
                    // listener callback.
                    switch (mWidget.onConfigure()) {
                        case -1: // configuration failed
                            mWidget.onConfigurationFail();
                            mWidget.onRemove();
                            notifyAdvWidgetLoadingFailed(handler, listener, packageName, className,
                                    uuid, true);
                            break;

                        case 0: // configuration pending
                            // If a pending entry already exists for this uuid, it is kept and this
                            // widget is not stored.
                            mPendingWidgets.putIfAbsent(uuid, new PendingAdvWidget(mWidget,
                                    listener, handler));
                            break;

                        case 1: // configuration succeeded
                            registerConfiguredWidget(uuid, mWidget, handler, listener);
                            break;

                        default:
                            break;
                    }
                } catch (RuntimeException e) {
                    // Any exception thrown by a widget callback is reported as a non-silent
                    // failure.
                    notifyAdvWidgetLoadingFailed(handler, listener, packageName, className, uuid,
                            false);
                    AdvWidgetExceptionHandler.logAndTrackException(mContext, packageName, className,
                            "Loading advanced widget async failed in onFinish", e);
                }
            }
        });
    }

    /**
     * Loads an adv widget synchronously, will return {@code null} if loading fails.
     *
     * @param packageName the package name of the adv widget to load.
     * @param className the class name of the adv widget to load.
     * @param uuid the unique id associated with the adv widget.
     * @return the success loaded adv widget or {@code null} if loading has failed.
     */
    public final HomeAdvWidget loadWidgetSync(final String packageName, final String className,
            final UUID uuid) {

        if (packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        }
        if (className == null) {
            throw new IllegalArgumentException("null className not allowed");
        }
        if (uuid == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }

        // Only the class is created here; proxy, lifecycle and host view are left to
        // initializeWidget.
        HomeAdvWidget advWidget = mRegisteredWidgets.get(uuid);
        if (advWidget == null) {
            AdvWidgetProviderInfo providerInfo = loadAdvWidgetProviderInfo(packageName, className);
            if (providerInfo == null) {
                return null;
            }
            advWidget = HomeAdvWidgetFactory.createInstance(mContext, mAdvWidgetExceptionHandler,
                    providerInfo);
            advWidget.mId = uuid;
            advWidget.mHostActivity = mActivity;
            advWidget.mHost = new HomeAdvWidgetHost();
            advWidget.createClazz();
            // putIfAbsent settles a race with the async path: whichever widget registered first is
            // returned.
            HomeAdvWidget cached = mRegisteredWidgets.putIfAbsent(uuid, advWidget);
            if (cached != null) {
                advWidget = cached;
            }
        }
        return advWidget;
    }

    /**
     * Fetches the AdvWidgetProviderInfo for a specific advanced widget.
     *
     * @param packageName the package name of the adv widget to load.
     * @param className the class name of the adv widget to load.
     * @return the AdvWidgetProviderInfo specified by package name and class name, null if not found.
     */
    public final AdvWidgetProviderInfo loadAdvWidgetProviderInfo(final String packageName,
            final String className) {
        AdvWidgetProviderInfo providerInfo = new AdvWidgetProviderInfo();
        providerInfo.provider = new ComponentName(packageName, className);
        // Set default value for resize mode, no support for resizing.
        providerInfo.resizeMode = 0;
        try {
            PackageManager pm = mContext.getPackageManager();
            ActivityInfo activityInfo = pm.getActivityInfo(providerInfo.provider,
                    PackageManager.GET_META_DATA);
            // Providers built for an unsupported framework version are treated as not found.
            if (!AdvWidgetProviderHelper.isVersionSupported(activityInfo)) {
                Logx.Short.w("AdvWidgetFrwk Version not supported " + providerInfo.provider);
                return null;
            }
            CharSequence label = activityInfo.loadLabel(pm);
            providerInfo.label = label != null ? label.toString() : null;
            Resources res = pm.getResourcesForApplication(activityInfo.applicationInfo);
            providerInfo.minSpanX = mAdvWidgetProviderHelper.getMinWidgetSpanX(activityInfo, res);
            providerInfo.minSpanY = mAdvWidgetProviderHelper.getMinWidgetSpanY(activityInfo, res);

            Bundle metaData = activityInfo.metaData;
            int resizeMode = 0;
            if (metaData != null) {
                String resize = AdvWidgetProviderHelper.getStringFromMetaData(metaData, res,
                        "com.sonyericsson.advwidget.resizemode");
                if (resize != null) {
                    // The flags match the platform resize bits: horizontal is 1 and vertical is 2,
                    // so "horizontal|vertical" gives 3. The match uses contains, so any substring
                    // counts.
                    if (resize.contains("horizontal")) {
                        resizeMode |= 1;
                    }
                    if (resize.contains("vertical")) {
                        resizeMode |= 2;
                    }
                }
            }
            providerInfo.resizeMode = resizeMode;
            // Minimum resize spans are read only for resizable widgets; otherwise they keep their
            // defaults.
            if (resizeMode != 0) {
                providerInfo.minResizeSpanX =
                        mAdvWidgetProviderHelper.getMinResizeWidgetSpanX(activityInfo, res);
                providerInfo.minResizeSpanY =
                        mAdvWidgetProviderHelper.getMinResizeWidgetSpanY(activityInfo, res);
            }

            // Hardware layer defaults to true when there is no meta data.
            providerInfo.useHardwareLayer = (metaData == null)
                    || AdvWidgetProviderHelper.getBooleanFromMetaData(metaData, res,
                            "com.sonyericsson.advwidget.hardwarelayer");

            // Scrollable defaults to true when there is no meta data.
            providerInfo.isScrollable = (metaData == null)
                    || AdvWidgetProviderHelper.getBooleanFromMetaData(metaData, res,
                            "com.sonyericsson.advwidget.scrollable");

            return providerInfo;
        } catch (PackageManager.NameNotFoundException e) {
            // A package or activity that no longer exists ends up returning null.
            Logx.Short.w("Failed fetching widget activity info for " + providerInfo.provider);
        }
        return null;
    }

    /**
     * Notify when an adv widget has been loaded.
     *
     * @param handler the handler to send callback to.
     * @param listener the listener to send callback to.
     * @param advWidget the adv widget that has been loaded.
     */
    static void notifyAdvWidgetLoaded(final Handler handler, final OnLoadListener listener,
            final HomeAdvWidget advWidget) {
        // The listener always runs on the given handler, never on the calling thread; handler must
        // be non-null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdvWidgetLoaded(advWidget);
            }
        });
    }

    /**
     * Notify when an adv widget has failed loading.
     *
     * @param handler the handler to send callback to.
     * @param listener the listener to send callback to.
     * @param packageName the package name of the adv widget that failed to load.
     * @param className the class name of the adv widget that failed to load.
     * @param uuid the uuid of the adv widget that failed to load.
     * @param sendFailAnimationSilent if the fail animation should be silent.
     */
    static void notifyAdvWidgetLoadingFailed(final Handler handler, final OnLoadListener listener,
            final String packageName, final String className, final UUID uuid,
            final boolean sendFailAnimationSilent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sendFailAnimationSilent) {
                    listener.onAdvWidgetLoadingFailedSilent();
                } else {
                    listener.onAdvWidgetLoadingFailed();
                }
            }
        });
    }

    /**
     * Finishes a load whose configuration succeeded, at once or after it was deferred. If another
     * load registered this uuid first, the listener gets that instance, so every caller shares one
     * widget per uuid.
     */
    private void registerConfiguredWidget(final UUID uuid, final HomeAdvWidget widget,
            final Handler handler, final OnLoadListener listener) {
        widget.onConfigurationSuccess();
        widget.createHostView(mGridData.getCellWidth(mContext), mGridData.getCellHeight(mContext));
        HomeAdvWidget cached = mRegisteredWidgets.putIfAbsent(uuid, widget);
        notifyAdvWidgetLoaded(handler, listener, cached != null ? cached : widget);
    }

    /**
     * Brings a widget through each missing step: proxy, onInit while mLifeCycleState is 0 or
     * lower, onCreate while below 2, then the host view. Steps already done are skipped, so
     * repeated calls are allowed. The first failing step stops the rest and false is returned.
     */
    public final boolean initializeWidget(final HomeAdvWidget advWidget) {
        boolean success = true;
        if (advWidget.mProxy == null) {
            success = advWidget.createProxy();
        }
        if (success && advWidget.mLifeCycleState <= 0) {
            success = advWidget.onInit();
        }
        if (success && advWidget.mLifeCycleState < 2) {
            success = advWidget.onCreate();
        }
        if (success && advWidget.mHostView == null) {
            success = advWidget.createHostView(mGridData.getCellWidth(mContext),
                    mGridData.getCellHeight(mContext));
        }
        if (!success) {
            String failure = "initializeWidget failed: " + advWidget;
            if (Logx.isLogAllowed(0)) {
                Logx.log(0, Logx.formatMessage(failure, false), null);
            }
        }
        return success;
    }

    /**
     * Removes and calls the {@link HomeAdvWidget#onRemove()} method on a cached adv widget.
     * Use this with care, for example if you are sure you don't need to recreate the widgets.
     *
     * @param advWidgetId the uuid of the adv widget to remove.
     */
    public final void removeWidget(final UUID advWidgetId) {
        // Removing before onRemove means concurrent callers can't both get the same widget, so
        // onRemove runs at most once per removal.
        HomeAdvWidget advWidget = mRegisteredWidgets.remove(advWidgetId);
        if (advWidget != null) {
            advWidget.onRemove();
        }
    }

    /**
     * Calls the {@link HomeAdvWidget#onDestroy()} method on all cached adv widgets.
     */
    public final void onDestroy() {
        // The worker is stopped first so that queued loads are cancelled before the caches are
        // torn down.
        mWorker.cancelAll();
        mWorker.close();

        for (Map.Entry<UUID, HomeAdvWidget> entry : mRegisteredWidgets.entrySet()) {
            entry.getValue().onDestroy();
        }
        mRegisteredWidgets.clear();

        for (Map.Entry<UUID, PendingAdvWidget> entry : mPendingWidgets.entrySet()) {
            PendingAdvWidget pendingWidget = entry.getValue();
            pendingWidget.mAdvWidget.onDestroy();
            // Releases the listener reference held by the pending entry.
            pendingWidget.mListener = null;
        }
        mPendingWidgets.clear();

        HomeApplication.watch(mContext, this);
    }

    /**
     * Sets the current activity for this framework.
     *
     * @param activity the current activity.
     */
    public final void setActivity(final Activity activity) {
        mActivity = activity;
        // Only registered widgets are updated; pending ones keep the activity they were created
        // with.
        for (HomeAdvWidget widget : mRegisteredWidgets.values()) {
            widget.mHostActivity = activity;
        }
    }

    final class HomeAdvWidgetHost extends AdvWidgetHost {

        @Override
        public void onConfigured(final int result) {
            UUID uuid = mId;
            // remove makes each uuid's result handled only once; results for uuids that are not
            // pending are ignored.
            PendingAdvWidget pending = mPendingWidgets.remove(uuid);
            if (pending != null) {
                HomeAdvWidget widget = pending.mAdvWidget;
                Handler handler = pending.mHandler;
                OnLoadListener listener = pending.mListener;
                // Any result other than 1 counts as failure.
                if (result == 1) {
                    registerConfiguredWidget(uuid, widget, handler, listener);
                } else {
                    widget.onConfigurationFail();
                    widget.onRemove();
                    notifyAdvWidgetLoadingFailed(handler, listener, null, null, uuid, true);
                }
            }
        }
    }

    /**
     * Holds what is needed to finish a load after configuration is deferred: the widget, plus the
     * listener and the handler to call it on.
     */
    private static final class PendingAdvWidget {
        final HomeAdvWidget mAdvWidget;
        final Handler mHandler;
        OnLoadListener mListener;

        public PendingAdvWidget(final HomeAdvWidget advWidget, final OnLoadListener listener,
                final Handler handler) {
            mAdvWidget = advWidget;
            mListener = listener;
            mHandler = handler;
        }
    }
}
