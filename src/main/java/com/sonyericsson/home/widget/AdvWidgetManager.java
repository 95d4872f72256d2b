package com.sonyericsson.home.widget;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.ViewSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Manager for handling all interaction with advanced widgets.
 */
public class AdvWidgetManager implements ViewSnapshot.ViewRenderer {

    /**
     * Log tag for this class; AdvWidgetRoot keeps its own.
     */
    private static final String TAG = "AdvWidgetManager";

    /**
     * Fallback span of one cell by one cell. getSpanXY hands out clones, so callers can write to
     * the returned array without changing this constant.
     */
    private static final int[] DEF_SPAN_XY = {1, 1};

    // Current set of widgets. Widget info fetching methods will extract info from the proxies.
    private final HashMap<AdvWidgetInfo, WidgetCacheEntry> mWidgetCache =
        new HashMap<AdvWidgetInfo, WidgetCacheEntry>();

    // Widgets waiting to be added or configured. Will be removed once done or cancelled.
    private final HashMap<UUID, PendingWidgetInfo> mPendingCache =
        new HashMap<UUID, PendingWidgetInfo>();

    /**
     * Create tasks register here in onPreExecute and deregister when they finish or are cancelled.
     * onDestroy uses this list to cancel the ones still running.
     */
    private ArrayList<AdvWidgetCreateTask> mWidgetCreationTasks =
        new ArrayList<AdvWidgetCreateTask>();

    private final Activity mActivity;

    private AdvWidgetHost mHost;

    /**
     * Constructs a new manager.
     *
     * @param activity The parent activity.
     * @param host The host that manages the communication with the system and widgets.
     */
    public AdvWidgetManager(Activity activity, AdvWidgetHost host) {
        mActivity = activity;
        mHost = host;
    }

    /**
     * Get the widget view for display on the home workspace.
     *
     * @param info Information needed for fetching the widget.
     *
     * @return The widget view.
     */
    public View getWidgetView(AdvWidgetInfo info) {
        WidgetCacheEntry widget = getWidget(info);
        return attachView(widget, info);
    }

    /**
     * Hint that this widget is about to appear on the workspace, down the line.
     *
     * We should prepare for its call to getWidgetView(). This is only a hint, nothing
     * is guaranteed nor mandatory has to be done.
     *
     * @param info Information needed for fetching the widget.
     */
    public void prepareWidget(AdvWidgetInfo info) {
        WidgetCacheEntry widget = mWidgetCache.get(info);
        if (widget == null) {
            // widget does not exist and the proxy has not been initiated
            AdvWidgetCreateTask task = new AdvWidgetCreateTask(info);
            task.execute();
        }
    }

    /**
     * Attach the view if it is created.
     *
     * @param widget The cache entry for the widget.
     * @param info The widget info.
     *
     * @return The view.
     */
    private View attachView(WidgetCacheEntry widget, AdvWidgetInfo info) {
        // The view is built once per cache entry. AdvWidgetRoot throws NullPointerException when
        // the proxy has no content view. In that case the entry keeps the error layout, so later
        // calls reuse it and do not retry.
        if (widget != null && widget.view == null) {
            try {
                widget.view = new AdvWidgetRoot(mActivity, widget.proxy, widget.applicationLabel);
            } catch (NullPointerException e) {
                Log.w(TAG, "Failed to create widget: " + info.getPackageName());
            }
        }
        View view;
        if (widget != null && widget.view != null) {
            view = widget.view;
        } else {
            // With no cache entry the error layout is not stored anywhere, so every call inflates
            // a new one.
            view = LayoutInflater.from(mActivity).inflate(R.layout.widget_error, null);
            if (widget != null) {
                widget.view = view;
            }
        }
        return view;
    }

    /**
     * Get a widget from the cache, possible creating it.
     *
     * @param info The widget info.
     *
     * @return The cache entry for the widget.
     */
    private WidgetCacheEntry getWidget(AdvWidgetInfo info) {
        // Creation runs synchronously on the caller's thread. A failed lookup is not cached, so
        // every later call for the same info tries again.
        WidgetCacheEntry widget = mWidgetCache.get(info);
        if (widget == null) {
            String packageName = info.getPackageName();
            String className = info.getClassName();
            if (className == null || className.equals("")) {
                // Backwards compatibility to support old way of figuring out class name
                className = packageName + ".SemcWidget";
            }
            AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy(mActivity, mHost,
                    packageName, className, info.getId());
            String applicationLabel = null;
            AppWidgetProviderInfo providerInfo = null;
            PackageManager pm = mActivity.getPackageManager();
            if (proxy != null) {
                applicationLabel = getAppLabel(pm, packageName, className);
                providerInfo = getAppWidgetInfo(pm, packageName, className);
            }
            // getAppWidgetInfo never returns null, so in practice this only checks that the proxy
            // was created. applicationLabel may still be null.
            if (providerInfo != null) {
                // All is good
                widget = new WidgetCacheEntry();
                widget.proxy = proxy;
                widget.applicationLabel = applicationLabel;
                widget.providerInfo = providerInfo;
                mWidgetCache.put(info, widget);
            }
        }
        return widget;
    }

    /**
     * Get the span in X and Y for this specific widget.
     *
     * @param info Information needed for fetching the widget.
     *
     * @return A two element array with X element (cell count) first and Y second.
     */
    public int[] getSpanXY(AdvWidgetInfo info) {
        // Result is {cols, rows} in cells. Provider info comes first, then the proxy, then the 1x1
        // default.
        int[] ret = null;
        WidgetCacheEntry widget = getWidget(info);
        if (widget == null) {
            // No widget found
            ret = DEF_SPAN_XY.clone();
        } else {
            // Try to fetch span from provider info / manifest first
            AppWidgetProviderInfo providerInfo = widget.providerInfo;
            // Both values must be non-zero. For example, meta-data giving 2x0 is ignored and the
            // proxy is asked instead.
            if (providerInfo != null && providerInfo.minWidth != 0 && providerInfo.minHeight != 0) {
                ret = new int[] {providerInfo.minWidth, providerInfo.minHeight};
            }

            // If not available, try proxied widget itself
            if (ret == null) {
                ret = widget.proxy.getSpanXY();
            }

            // If that wasn't available either, return the default
            if (ret == null) {
                Log.w(TAG, "getSpanXY could not get widget size");
                ret = DEF_SPAN_XY.clone();
            }
        }
        return ret;
    }

    /**
     * Get the application label for this widget.
     *
     * @param info Information needed for fetching the widget.
     *
     * @return The application label, null if not successful.
     */
    public String getAppLabel(AdvWidgetInfo info) {
        WidgetCacheEntry widget = getWidget(info);
        return widget == null ? null : widget.applicationLabel;
    }

    /**
     * Get the provider info for this widget.
     *
     * @param info Information needed for fetching the widget.
     *
     * @return The provider info, null if not successful.
     */
    public AppWidgetProviderInfo getAppWidgetInfo(AdvWidgetInfo info) {
        WidgetCacheEntry widget = getWidget(info);
        return widget == null ? null : widget.providerInfo;
    }

    /**
     * A widget view was removed. Cleanup related resources.
     *
     * @param info Information needed for removing the widget.
     */
    public void widgetRemoved(AdvWidgetInfo info) {
        cleanupWidget(info);
    }

    /**
     * Notify that the manager should cease to operate.
     */
    protected void onPause() {
        for (WidgetCacheEntry widget : mWidgetCache.values()) {
            widget.proxy.onPause();
        }
    }

    /**
     * Notify that the manager should resume operations.
     */
    protected void onResume() {
        for (WidgetCacheEntry widget : mWidgetCache.values()) {
            widget.proxy.onResume();
        }
    }

    protected void onStop() {
        for (WidgetCacheEntry widget : mWidgetCache.values()) {
            widget.proxy.onStop();
        }
    }

    protected void onStart() {
        for (WidgetCacheEntry widget : mWidgetCache.values()) {
            widget.proxy.onStart();
        }
    }

    /**
     * Will be called whenever this mode is no longer the foreground one.
     */
    protected void onDefocus() {
        for (WidgetCacheEntry widget : mWidgetCache.values()) {
            widget.proxy.onDefocus();
        }
    }

    /**
     * Will be called whenever this mode becomes the foreground mode.
     */
    protected void onFocus() {
        for (WidgetCacheEntry widget : mWidgetCache.values()) {
            widget.proxy.onFocus();
        }
    }

    /**
     * Called when all packages specific for this manager have been removed from the cache.
     */
    public void onPendingPackagesEmpty() {
    }

    /**
     * Called when the workspace has been scrolled. Intended for widget touch handling.
     */
    public void onScrolled() {
        for (WidgetCacheEntry widget : mWidgetCache.values()) {
            widget.proxy.onMoved();
        }
    }

    /**
     * Add a new widget type to the manager. Will try to load and create the widget.
     *
     * If the creation is pending, i.e. waiting for user to pick config and or chose widget,
     * the final result will be delivered via {@link #onConfigured(UUID, int)}.
     *
     * @param packageName Name of the package to create the widget from.
     * @param callback Callback for notifying succesful/unsuccesful configuration.
     *
     * @return The {@link AdvWidgetInfo} corresponding to the widget added, null if the add
     *         method didn't complete successfully or is pending for user input.
     */
    public AdvWidgetInfo addNewWidgetLegacy(String packageName, OnWidgetConfigured callback) {
        return addNewWidget(packageName, null, callback);
    }

    /**
     * Add a new widget type to the manager. Will start configuration of the widget.
     *
     * @param packageName Name of the package that this widget belongs to.
     * @param className Class name of the class implementing this widget.
     * @param callback Callback for notifying successful/unsuccessful configuration.
     *
     * @return The {@link AdvWidgetInfo} corresponding to the widget added, null if the add
     *         method didn't complete successfully or is pending for user input.
     */
    public AdvWidgetInfo addNewWidget(String packageName, String className,
            OnWidgetConfigured callback) {
        // Each add gets a fresh random UUID, so adding the same package twice gives two separate
        // cache entries.
        AdvWidgetInfo info = null;
        UUID id = UUID.randomUUID();
        info = new AdvWidgetInfo(packageName, className, id);
        WidgetCacheEntry widget = getWidget(info);
        if (widget == null) {
            // Something went wrong.
            info = null;
        } else {
            // The configure result decides the outcome. -1 means cancelled: the proxy is told,
            // then the entry is dropped. 0 means waiting for the user: the entry stays cached and
            // the result arrives later through onConfigured. 1 means done. Any other value drops
            // the entry without telling the proxy.
            int result = widget.proxy.configure(mActivity);
            switch (result) {
                case -1:
                    // The proxy must be told before cleanupWidget, because configured looks the
                    // entry up in the cache and cleanupWidget removes it.
                    configured(info, -1);
                    cleanupWidget(info);
                    info = null;
                    break;

                case 0:
                    addPendingWidget(info, callback);
                    info = null;
                    break;

                case 1:
                    configured(info, 1);
                    break;

                default:
                    cleanupWidget(info);
                    info = null;
                    break;
            }
        }
        return info;
    }

    /**
     * Set pending widget configure as completed.
     *
     * @param info Information needed for fetching the widget.
     *
     * @param response 1 if successful, -1 if unsuccessful/cancelled.
     */
    public void configured(AdvWidgetInfo info, int response) {
        // Uses the cache only and never creates a widget. A missing entry is ignored without any
        // error.
        WidgetCacheEntry widget = mWidgetCache.get(info);
        if (widget != null) {
            widget.proxy.onConfigured(response);
        }
    }

    /**
     * A widget has selected one item in the picker that it initiated.
     *
     * @param info Information needed for fetching the widget.
     *
     * @param position The position of the item previously specified by the widget.
     */
    public void widgetSelected(AdvWidgetInfo info, int position) {
        WidgetCacheEntry widget = mWidgetCache.get(info);
        if (widget != null) {
            widget.proxy.onWidgetPicked(position);
        }
        // if user cancelled the configuration then remove the widget
        if (position == -1) {
            cleanupWidget(info);
        }
        // otherwise user selected valid item
    }

    /**
     * This manager is being destroyed and dereferenced.
     *
     * Cancels pending creation tasks and destroys all cached widgets.
     */
    public void onDestroy() {
        // Cached widgets are destroyed but stay in mWidgetCache.
        for (AdvWidgetCreateTask task : mWidgetCreationTasks) {
            task.cancel(true);
        }

        for (WidgetCacheEntry widget : mWidgetCache.values()) {
            widget.proxy.onDestroy();
        }
    }

    /**
     * Remove a widget from the cache.
     *
     * The widget proxy will be removed as well.
     *
     * @param info Information needed to identify the right widget.
     */
    public void cleanupWidget(AdvWidgetInfo info) {
        // A proxy is removed only when its entry is in the cache. Unknown info is ignored.
        WidgetCacheEntry widget = mWidgetCache.get(info);
        if (widget != null) {
            widget.proxy.remove();
            mWidgetCache.remove(info);
        }
    }

    /**
     * Check if there are any widgets currently pending.
     *
     * @return True if pending, false otherwise.
     */
    public boolean hasPendingWidgets() {
        return !mPendingCache.isEmpty();
    }

    /**
     * Cleanup any pending widgets that are pending. Widgets will be removed from the manager.
     */
    public void cleanupPendingWidgets() {
        // cleanupWidget does not touch mPendingCache, so this loop can run over its values and the
        // map is cleared in one step afterwards.
        for (PendingWidgetInfo pinfo : mPendingCache.values()) {
            AdvWidgetInfo info = pinfo.info;
            configured(info, -1);
            cleanupWidget(info);
        }
        mPendingCache.clear();
    }

    /**
     * Add a pending widget to the cache.
     *
     * @param info Information needed for fetching the widget.
     * @param callback Result callback for the configuration.
     */
    private void addPendingWidget(AdvWidgetInfo info, OnWidgetConfigured callback) {
        PendingWidgetInfo pinfo = new PendingWidgetInfo(info, callback);
        // Keyed by UUID because the later system callbacks carry only the id.
        mPendingCache.put(info.getId(), pinfo);
    }

    /**
     * Provider callback to the system has been generated.
     *
     * @param id The widget id.
     *
     * @param result 1 if successful, any other value if not.
     */
    public void onConfigured(UUID id, int result) {
        PendingWidgetInfo pinfo = mPendingCache.get(id);
        if (pinfo == null) {
            LogUtil.reportError(TAG, "Pending info not found for widget " + id);
        } else {
            int configResult = result;
            // The entry leaves the pending map before the callback runs, so a repeated callback
            // for the same id only reports an error.
            mPendingCache.remove(id);
            // The system result is 1, but the caller can still veto through its callback. A veto
            // is handled like a failed configuration.
            if (configResult == 1) {
                // All is good so far, check with user of this addWidget that it's ok as well
                if (!pinfo.callback.onWidgetConfigured(pinfo.info)) {
                    configResult = -1;
                }
            }
            if (configResult == 1) {
                // Still ok
                configured(pinfo.info, 1);
            } else {
                configured(pinfo.info, -1);
                cleanupWidget(pinfo.info);
            }
        }
    }

    /**
     * Picker (request widget) callback to the system has been generated.
     *
     * @param id The widget id.
     * @param result The result of the picking process.
     */
    public void onWidgetPickerResult(UUID id, int result) {
        PendingWidgetInfo pinfo = mPendingCache.get(id);
        if (pinfo == null) {
            LogUtil.reportError(TAG, "Pending info not found for widget " + id);
        } else {
            // The pick result is passed through as a position. -1 cancels and removes the widget,
            // and its id leaves mPendingCache.
            widgetSelected(pinfo.info, result);
            if (result == -1) {
                mPendingCache.remove(id);
            }
        }
    }

    /**
     * Customize a widget.
     *
     * Customize will trigger a custom widget configuration.
     *
     * @param info Information needed for fetching the widget.
     * @param customData Custom data related to specific widget.
     * @return True is successfully customized and configured.
     */
    public boolean customize(AdvWidgetInfo info, Bundle customData) {
        WidgetCacheEntry widget = getWidget(info);
        boolean ret = false;
        if (widget != null) {
            // A failed customize removes the widget completely, not only the customization.
            ret = widget.proxy.customize(customData);
            if (ret) {
                configured(info, 1);
            } else {
                configured(info, -1);
                cleanupWidget(info);
            }
        }
        return ret;
    }

    /**
     * Generic state handling interfaces.
     */
    public void start() {
        onStart();
    }

    public void stop() {
        onStop();
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    public void focus() {
        onFocus();
    }

    public void defocus() {
        onDefocus();
    }

    /**
     * Start a widget.
     *
     * @param info Information needed for fetching the widget.
     */
    public void startWidget(AdvWidgetInfo info) {
        WidgetCacheEntry widget = getWidget(info);
        if (widget != null) {
            widget.proxy.onStart();
        }
    }

    /**
     * Stop a widget.
     *
     * @param info Information needed for fetching the widget.
     */
    public void stopWidget(AdvWidgetInfo info) {
        WidgetCacheEntry widget = getWidget(info);
        if (widget != null) {
            widget.proxy.onStop();
        }
    }

    /**
     * Resume a widget.
     *
     * @param info Information needed for fetching the widget.
     */
    public void resumeWidget(AdvWidgetInfo info) {
        WidgetCacheEntry widget = getWidget(info);
        if (widget != null) {
            widget.proxy.onResume();
        }
    }

    /**
     * Pause a widget.
     *
     * @param info Information needed for fetching the widget.
     */
    public void pauseWidget(AdvWidgetInfo info) {
        WidgetCacheEntry widget = getWidget(info);
        if (widget != null) {
            widget.proxy.onPause();
        }
    }

    /**
     * Focus a widget.
     *
     * @param info Information needed for fetching the widget.
     */
    public void focusWidget(AdvWidgetInfo info) {
        WidgetCacheEntry widget = getWidget(info);
        if (widget != null) {
            widget.proxy.onFocus();
        }
    }

    /**
     * Defocus a widget.
     *
     * @param info Information needed for fetching the widget.
     */
    public void defocusWidget(AdvWidgetInfo info) {
        WidgetCacheEntry widget = getWidget(info);
        if (widget != null) {
            widget.proxy.onDefocus();
        }
    }

    /**
     * Get a snapshot of a widget currently displayed.
     *
     * @param view The displayed view instance.
     * @return A snapshot of the specified widget instance.
     */
    @Override
    public Bitmap getSnapshot(View view) {
        Bitmap snapshot = null;
        if (view instanceof AdvWidgetRoot) {
            snapshot = ((AdvWidgetRoot)view).getSnapshot();
        } else {
            LogUtil.reportError(TAG, "getSnapshot() on non AdvWidgetRoot view");
        }
        return snapshot;
    }

    /**
     * Reads the widget provider info for this widget from its meta-data.
     *
     * @param pm The package manager instance.
     * @param packageName The package name to be checked.
     * @param className The class name of the widget.
     *
     * @return The provider info.
     */
    private AppWidgetProviderInfo getAppWidgetInfo(PackageManager pm, String packageName,
            String className) {
        if (pm == null || packageName == null) {
            throw new IllegalArgumentException();
        }
        AppWidgetProviderInfo ret = new AppWidgetProviderInfo();
        // Default result when meta-data is missing, the framework version is below 3.0 or the
        // activity is not found: not resizable, with minWidth and minHeight left at 0. getSpanXY
        // then asks the proxy instead.
        ret.resizeMode = AppWidgetProviderInfo.RESIZE_NONE;

        try {
            ActivityInfo actInfo = pm.getActivityInfo(
                    new ComponentName(packageName, className),
                    PackageManager.GET_META_DATA);
            if (actInfo != null && actInfo.metaData != null) {
                Bundle md = actInfo.metaData;
                // Bundle.getFloat returns 0 for a missing key, so widgets without this entry count
                // as below 3.0.
                float frameworkVersion = md.getFloat("com.sonyericsson.advwidget.frameworkversion");
                if (frameworkVersion >= 3.0f) {
                    // Framework version 3 and later declare size and resize mode in meta-data
                    try {
                        int defSpanx, defSpany;
                        defSpanx = md.getInt("com.sonyericsson.advwidget.defaultspanx");
                        defSpany = md.getInt("com.sonyericsson.advwidget.defaultspany");
                        // Both values must be above 4 to be read as resource ids resolved against
                        // the widget's own resources. Otherwise they are used directly as cell
                        // counts, for example 2 and 3 give a 2x3 span.
                        if (defSpanx > 4 && defSpany > 4) {
                            //widget size set as resource id interpretation
                            Resources res = pm.getResourcesForApplication(actInfo.applicationInfo);
                            ret.minWidth = res.getInteger(defSpanx);
                            ret.minHeight = res.getInteger(defSpany);
                        } else {
                            //widget size set as common int value interpretation
                            ret.minWidth = md.getInt("com.sonyericsson.advwidget.defaultspanx");
                            ret.minHeight = md.getInt("com.sonyericsson.advwidget.defaultspany");
                        }
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        ret.minWidth = md.getInt("com.sonyericsson.advwidget.defaultspanx");
                        ret.minHeight = md.getInt("com.sonyericsson.advwidget.defaultspany");
                    }

                    String resize = md.getString("com.sonyericsson.advwidget.resizemode");
                    if (resize != null) {
                        // "horizontal" and "vertical" are matched as substrings, so a value naming
                        // both gives both flags. This works because the mode starts at
                        // RESIZE_NONE.
                        if (resize.contains("horizontal")) {
                            ret.resizeMode = AppWidgetProviderInfo.RESIZE_HORIZONTAL;
                        }
                        if (resize.contains("vertical")) {
                            ret.resizeMode |= AppWidgetProviderInfo.RESIZE_VERTICAL;
                        }
                    }

                    // Minimum resize sizes are read only for resizable widgets. Otherwise they
                    // stay 0.
                    if (ret.resizeMode != AppWidgetProviderInfo.RESIZE_NONE) {
                        ret.minResizeWidth = md.getInt("com.sonyericsson.advwidget.minresizewidth");
                        ret.minResizeHeight = md.getInt("com.sonyericsson.advwidget.minresizeheight");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.w(TAG, "Failed fetching widget activity info for " + className);
        }
        return ret;
    }

    /**
     * Get the widget app label for a spcific activity (widget).
     *
     * @param pm The package manager instance.
     * @param packageName The package name to be checked.
     * @param className The class name of the widget.
     *
     * @return The application label, null if not retrievable.
     */
    protected static String getAppLabel(PackageManager pm, String packageName, String className) {
        // Returns null when the activity cannot be found. A null className goes straight to
        // ComponentName.
        String label = null;
        try {
            ActivityInfo actInfo = pm
                    .getActivityInfo(new ComponentName(packageName, className), 0);
            label = actInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e1) {
            Log.w(TAG, "Failed fetching widget activity info for " + className);
        }
        return label;
    }

    /**
     * An async task for fetching some major attributes concerning the widget.
     */
    class AdvWidgetCreateTask extends AsyncTask<Void, Void, Class<?>> {

        private AdvWidgetInfo mInfo = null;

        private Context mWidgetContext = null;

        private String mAppLabel = null;

        private AppWidgetProviderInfo mWidgetProviderInfo = null;

        public AdvWidgetCreateTask(AdvWidgetInfo info) {
            mInfo = info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Registered on the UI thread before the background work starts, so onDestroy can
            // cancel a task that has not finished yet.
            mWidgetCreationTasks.add(this);
        }

        @Override
        protected Class<?> doInBackground(Void... params) {

            Class<?> widgetClass = null;
            String packageName = mInfo.getPackageName();
            String className = mInfo.getClassName();
            // Create widget context and widget class
            mWidgetContext =
                AdvWidgetProxy.createAdvWidgetContext(mActivity, packageName);
            if (mWidgetContext != null) {
                if (className == null || className.equals("")) {
                    // Backwards compatibility to support old way of figuring out class name
                    className = packageName + ".SemcWidget";
                }
                widgetClass = AdvWidgetProxy.createAdvWidgetClass(mWidgetContext, className);
            }
            PackageManager pm = mActivity.getPackageManager();
            if (widgetClass != null) {
                mAppLabel = getAppLabel(pm, packageName, className);
                mWidgetProviderInfo = getAppWidgetInfo(pm, packageName, className);
            }

            // getAppWidgetInfo always returns an object, so this is null only when the widget
            // class could not be loaded. Cancelling makes AsyncTask call onCancelled instead of
            // onPostExecute.
            if (mWidgetProviderInfo == null) {
                // at least mWidgetProviderInfo should not be null
                cancel(true);
            }
            return widgetClass;
        }

        @Override
        protected void onPostExecute(Class<?> result) {
            AdvWidgetProxy widgetProxy = null;
            // skip creation if the widget has been cached in the meantime
            if (mWidgetCache.containsKey(mInfo)) {
                mWidgetCreationTasks.remove(this);
            } else {
                if (result != null && mWidgetContext != null) {
                    // Create the proxy for the run-time widget class
                    widgetProxy = AdvWidgetProxy.createAdvWidgetProxy(result);
                    try {
                        // Any failure during initiate leaves nothing in the cache, so a later
                        // getWidget tries to create the widget again synchronously.
                        widgetProxy.initiate(mWidgetContext, mActivity,
                                mHost, mInfo.getId());
                    } catch (Exception e) {
                        widgetProxy = null;
                        Log.w(TAG, "Failed initiating widget");
                    }
                }

                WidgetCacheEntry widget = new WidgetCacheEntry();
                if (widgetProxy != null) {
                    // All is good
                    widget.proxy = widgetProxy;
                    widget.applicationLabel = mAppLabel;
                    widget.providerInfo = mWidgetProviderInfo;
                    // The view is built here, ahead of the expected getWidgetView call.
                    attachView(widget, mInfo);

                    mWidgetCache.put(mInfo, widget);
                }
                mWidgetCreationTasks.remove(this);
            }
        }

        @Override
        protected void onCancelled(Class<?> result) {
            super.onCancelled();
            // References are dropped so a cancelled task no longer holds the widget context.
            mInfo = null;
            mWidgetContext = null;
            mAppLabel = null;
            mWidgetProviderInfo = null;
            mWidgetCreationTasks.remove(this);
        }
    }

    /**
     * A struct holding info for a pending widget.
     */
    private static class PendingWidgetInfo {

        /**
         * The information used for the widget.
         */
        AdvWidgetInfo info;

        /**
         * The callback for notifying of the results.
         */
        OnWidgetConfigured callback;

        /**
         * Constructor.
         *
         * @param info The information needed.
         * @param callback The callback for notifying of results.
         */
        public PendingWidgetInfo(AdvWidgetInfo info, OnWidgetConfigured callback) {
            this.info = info;
            this.callback = callback;
        }
    }

    /**
     * Struct used for caching a widget, all relevant things for defining it.
     */
    private static class WidgetCacheEntry {

        /**
         * The widget proxy.
         */
        AdvWidgetProxy proxy;

        /**
         * The widget view.
         */
        View view;

        /**
         * The label of the application that created this widget.
         */
        String applicationLabel;

        /**
         * The widget provider info.
         */
        AppWidgetProviderInfo providerInfo;
    }
}
