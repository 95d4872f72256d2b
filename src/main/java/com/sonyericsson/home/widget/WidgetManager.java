package com.sonyericsson.home.widget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.home.R;
import com.sonyericsson.util.AppWidgetManagerCompat;
import com.sonyericsson.util.LogUtil;

import java.util.HashMap;

/**
 * This class manages a collection of widgets.
 */
public class WidgetManager {

    private static final String LOG_TAG = "WidgetManager";

    /**
     * info is set whenever an entry is created. view stays null until the first getWidgetView, and
     * may then hold the error layout.
     */
    private static class WidgetCache {
        View view;
        AppWidgetProviderInfo info;
    }

    private final HomeAppWidgetHost mAppWidgetHost;
    private final HashMap<Integer, WidgetCache> mCache;
    private final Context mContext;
    private final WidgetAutoAdvanceManager mWidgetAutoAdvanceManager;
    private final AppWidgetManager mAppWidgetManager;

    /**
     * This is a callback that is notified when a AppWidget is available.
     */
    public interface AppWidgetRegisteredCallback {
        /**
         * @param component The {@link ComponentName} of the AppWidget.
         * @param appWidgetId The id of the AppWidget. 0 if it could not be created.
         */
        void onAppWidgetRegistered(ComponentName component, int appWidgetId);
    }

    /**
     * Constructs a new WidgetManager for a given context.
     * The WidgetManager won't try to listen for widget updates until
     * the startListening() method has been called.
     *
     * @param appWidgetHost The android AppWidget host
     * @param appWidgetManager The android AppWidget manager
     */
    public WidgetManager(Context context, AppWidgetManager appWidgetManager,
            HomeAppWidgetHost appWidgetHost) {
        mCache = new HashMap<Integer, WidgetCache>();
        mContext = context;
        mAppWidgetManager = appWidgetManager;
        mAppWidgetHost = appWidgetHost;
        mWidgetAutoAdvanceManager = new WidgetAutoAdvanceManager();
    }

    /**
     * Starts listening for AppWidget events.
     */
    public void startListening() {
        mAppWidgetHost.startListening();
    }

    /**
     * Stops listening AppWidget events.
     */
    public void stopListening() {
        mAppWidgetHost.stopListening();
    }

    /**
     * Get a widget id from an intent
     *
     * @param intent The intent to extract widget id from
     *
     * @return the widget id in the intent
     */
    public static int getWidgetId(Intent intent) {
        // 0 is returned when the extra is missing. Throughout this class 0 means no widget.
        return intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * This asynchronously registers an AppWidget to the system.
     * On successful creation an id will be passed to registerCallback.
     *
     * @param className The class name of the AppWidget.
     * @param packageName The package name of the AppWidget.
     * @param registerCallback The callback to call when finished.
     */
    public void registerAppWidgetAsync(String className, String packageName,
            AppWidgetRegisteredCallback registerCallback) {
        RegisterAppWidgetTask task = new RegisterAppWidgetTask(
                className, packageName, registerCallback);
        task.execute();
    }

    /**
     * This deletes and frees an AppWidgetId from the system asynchronously.
     *
     * @param appWidgetId
     */
    public void deleteAppWidgetId(int appWidgetId) {
        // 0 is never an allocated id, so there is nothing to free.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }

        // Dropping the cache entry and its auto-advance registration happens synchronously, before
        // the background delete runs. If no view was ever created, view is null and nothing is
        // untracked.
        WidgetCache cached = mCache.remove(appWidgetId);
        removeWidgetFromAutoAdvance(cached);

        DeleteAppWidgetIdTask task = new DeleteAppWidgetIdTask(appWidgetId);
        task.execute();
    }

    /**
     * Get the AppWidget view for a given widget Id.
     * If the AppWidget could not be found or created, an error view is returned.
     *
     * @param appWidgetId Id of the AppWidget to retreive
     * @return Current AppWidget view or an error view if the widget could not be found.
     */
    public View getWidgetView(int appWidgetId) {
        WidgetCache cached = getCachedWidget(appWidgetId);
        if (cached == null) {
            Log.w(LOG_TAG, "could not find cached widget view");
            // Not cached: a fresh error view is inflated on every call while the id has no
            // provider info.
            return LayoutInflater.from(mContext).inflate(
                    R.layout.widget_error, null);
        }

        if (cached.view == null) {
            try {
                // Views are created lazily on first request. Only views that are really created
                // are offered for auto-advance.
                cached.view = mAppWidgetHost.createView(mContext, appWidgetId, cached.info);
                addWidgetToAutoAdvance(cached);
            } catch (Throwable e) {
                LogUtil.reportError(LOG_TAG, "createView failed", e);
                // The error view is cached, so createView is not retried until clearCache or
                // deleteAppWidgetId removes the entry.
                cached.view = LayoutInflater.from(mContext).inflate(
                        R.layout.widget_error, null);
            }
        }
        return cached.view;
    }

    /**
     * Get the {@link AppWidgetProviderInfo} for this Widget.
     *
     * @param appWidgetId Id of the widget
     * @return The {@link AppWidgetProviderInfo} if the widget exists else null.
     */
    public AppWidgetProviderInfo getWidgetInfo(int appWidgetId) {
        WidgetCache cached = getCachedWidget(appWidgetId);
        return cached == null ? null : cached.info;
    }

    /**
     * Get a configuration intent for a widget id.
     *
     * @param appWidgetId Must be allocated
     * @return Intent that can be started that will launch the configurator, or null if no configuration is required
     */
    public Intent getWidgetConfigureIntent(int appWidgetId) {
        WidgetCache cached = getCachedWidget(appWidgetId);
        // configure is null when the provider declares no configuration activity.
        if (cached != null && cached.info.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(cached.info.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            return intent;
        }
        return null;
    }

    /**
     * Get the widget width of widgetId
     *
     * @param appWidgetId The widget to get width for, must be allocated
     *
     * @return Returns the width of widgetId or 0 if appWidgetId not allocated
     */
    public int getWidgetWidth(int appWidgetId) {
        WidgetCache cached = getCachedWidget(appWidgetId);
        if (cached != null) {
            Rect paddings = AppWidgetHostView.getDefaultPaddingForWidget(
                    mContext, cached.info.provider, null);
            // Example: minWidth 294 with left and right padding of 8 gives 310.
            return cached.info.minWidth + paddings.left + paddings.right;
        }
        return 0;
    }

    /**
     * Get the widget height of widgetId
     *
     * @param appWidgetId The widget to get height for, must be allocated
     *
     * @return Returns the height of widgetId or 0 if appWidgetId is not allocated
     */
    public int getWidgetHeight(int appWidgetId) {
        WidgetCache cached = getCachedWidget(appWidgetId);
        if (cached != null) {
            Rect paddings = AppWidgetHostView.getDefaultPaddingForWidget(
                    mContext, cached.info.provider, null);
            // Same sum as the width, using top and bottom padding.
            return cached.info.minHeight + paddings.top + paddings.bottom;
        }
        return 0;
    }

    /**
     * Get package name widget
     *
     * @param appWidgetId The widget to get package name for, must be allocated
     *
     * @return Returns the package name of the widget or NULL if appWidgetId is not allocated
     */
    public String getPackageName(int appWidgetId) {
        WidgetCache cached = getCachedWidget(appWidgetId);
        return cached != null ? cached.info.provider.getPackageName() : null;
    }

    /**
     * Has to be called when this object is destroyed.
     */
    public void onDestroy() {
        // Order matters: host updates stop first, then auto-advance is cancelled, then hosted
        // views are released.
        stopListening();
        mWidgetAutoAdvanceManager.onDestroy();
        mAppWidgetHost.removeAllViews();
    }

    /**
     * Clear the cache for a given appWidgetId.
     *
     * @param appWidgetId The AppWidgetId to be removed.
     */
    public void clearCache(int appWidgetId) {
        // Unlike deleteAppWidgetId, the id stays allocated. The next access reloads provider info
        // and creates a new view.
        WidgetCache cached = mCache.remove(appWidgetId);
        removeWidgetFromAutoAdvance(cached);
    }

    /**
     * Start auto advancing widgets that wants it.
     *
     * @param isEnabled True to start auto advance.
     */
    public void enableAutoAdvance(boolean isEnabled) {
        mWidgetAutoAdvanceManager.enable(isEnabled);
    }
    private void addWidgetToAutoAdvance(WidgetCache widgetCache) {
        mWidgetAutoAdvanceManager.addWidgetIfNeeded(widgetCache.view, widgetCache.info);
    }
    private void removeWidgetFromAutoAdvance(WidgetCache widgetCache) {
        if (widgetCache != null) {
            mWidgetAutoAdvanceManager.removeWidget(widgetCache.view);
        }
    }
    /**
     * Fills the cache lazily from AppWidgetManager. When no provider info is found, nothing is
     * cached, so each later call asks again.
     */
    private WidgetCache getCachedWidget(int appWidgetId) {
        WidgetCache cached;
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            cached = null;
        } else {
            cached = mCache.get(appWidgetId);
            if (cached == null) {
                AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                if (providerInfo != null) {
                    cached = new WidgetCache();
                    cached.info = providerInfo;
                    mCache.put(appWidgetId, cached);
                }
            }
        }
        return cached;
    }

    /**
     * This asynchronously allocates a new unique AppWidgetId used for
     * AppWidget binding. On successful allocating, the widgetId will be passed
     * to allocateCallback.onWidgetIdAllocated
     *
     * @param allocateCallback An AppWidgetIdAllocated object, must not be null.
     */
    public void allocateWidgetIdAsync(WidgetIdAllocatedCallback allocateCallback) {
       new AllocateWidgetIdTask(allocateCallback).execute();
    }

    /**
     * Callback for {@link WidgetManager#allocateWidgetIdAsync(WidgetIdAllocatedCallback)}.
     */
    public interface WidgetIdAllocatedCallback {
        /**
         * Called when the widget is allocated and ready to use.
         * @param appWidgetId The allocated widget id.
         */
        public void onWidgetIdAllocated(int appWidgetId);
    }

    /**
     * Allocates an id and binds it to the component off the UI thread. The callback always runs,
     * with 0 on failure.
     */
    private class RegisterAppWidgetTask extends AsyncTask<Void, Void, Void> {
        private final ComponentName mComponent;
        private final AppWidgetRegisteredCallback mCallback;
        private int mId = AppWidgetManager.INVALID_APPWIDGET_ID;
        private boolean mDeleteId;
        // Id allocated before binding failed, freed in onPostExecute
        private int mIdToDelete;

        public RegisterAppWidgetTask(String className, String packageName,
            AppWidgetRegisteredCallback callback) {
            mComponent = new ComponentName(packageName, className);
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If allocation itself throws, mId is still 0 and there is no id to free.
                mId = mAppWidgetHost.allocateAppWidgetId();
                AppWidgetManagerCompat.bindAppWidgetId(mAppWidgetManager,
                        mId, mComponent);
            } catch (RuntimeException e) {
                // A bind failure after a successful allocation would leave the id orphaned, so it
                // is queued for deletion.
                if (mId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    mDeleteId = true;
                    mIdToDelete = mId;
                }
                mId = AppWidgetManager.INVALID_APPWIDGET_ID;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (mDeleteId) {
                // AsyncTask.execute must be called on the UI thread, which is why the delete
                // starts here rather than in doInBackground.
                DeleteAppWidgetIdTask task = new DeleteAppWidgetIdTask(mIdToDelete);
                task.execute();
            }
            // The callback is optional.
            if (mCallback != null) {
                mCallback.onAppWidgetRegistered(mComponent, mId);
            }
        }
    }

    private class DeleteAppWidgetIdTask extends AsyncTask<Void, Void, Void> {
        final int mAppWidgetId;
        public DeleteAppWidgetIdTask(int appWidgetId) {
            mAppWidgetId = appWidgetId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mAppWidgetHost.deleteAppWidgetId(mAppWidgetId);
            return null;
        }
    }

    /**
     * Exceptions from allocation are not caught here. The callback must be non-null.
     */
    private class AllocateWidgetIdTask extends AsyncTask<Void, Void, Void> {
        private int mId;
        private final WidgetIdAllocatedCallback mCallback;

        AllocateWidgetIdTask(WidgetIdAllocatedCallback allocateCallback) {
            mCallback = allocateCallback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mId = mAppWidgetHost.allocateAppWidgetId();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mCallback.onWidgetIdAllocated(mId);
        }
    }

}
