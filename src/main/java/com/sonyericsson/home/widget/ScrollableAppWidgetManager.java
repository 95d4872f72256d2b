package com.sonyericsson.home.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.HashMap;

/**
 * Manage the interactions between the scrollable app widget service and launcher.
 */
public class ScrollableAppWidgetManager extends BroadcastReceiver {

    private static final String TAG = "ScrollableAppWidgetManager";
    private static final boolean DEBUG = false;

    private Context mContext;
    private WidgetDataGetter mWidgetDataGetter;
    private boolean mRegistered;
    private HashMap<Integer, ScrollableAppWidgetAdapter> mManagedAdapters =
            new HashMap<Integer, ScrollableAppWidgetAdapter>();

    /**
     * Helper class to get the widget data.
     */
    public static interface WidgetDataGetter {
        /**
         * For a given widget id, find the associated {@link View}.
         * @param widgetId The widget id to query.
         */
        View getView(int widgetId);

        /**
         * For a given widget id, find the associated {@link AppWidgetProviderInfo}.
         * @param widgetId The widget id to query.
         */
        AppWidgetProviderInfo getInfo(int widgetId);
    }

    /**
     * Constructor for {@link ScrollableAppWidgetManager}.
     * @param context The associated host context.
     * @param dataGetter The data getter helper instance.
     */
    public ScrollableAppWidgetManager(Context context, WidgetDataGetter dataGetter) {
        this.mContext = context;
        this.mWidgetDataGetter = dataGetter;
    }

    /**
     * Send the {@code ACTION_READY} broadcast to the widget provider.
     * @param appWidgetId The appWidgetId of the host to be shown.
     * @param appWidgetInfo The widget info associated with appWidgetId.
     */
    public void sendAppWidgetReadyBroadcast(int appWidgetId, AppWidgetProviderInfo appWidgetInfo) {
        Intent readyIntent = new Intent("mobi.intuitit.android.hpp.ACTION_READY");
        readyIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", appWidgetId);
        readyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        readyIntent.setComponent(appWidgetInfo.provider);
        mContext.sendBroadcast(readyIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the appWidgetId associated with this intent.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (appWidgetId < 0) { // Fallback on HPP's extra appwidget ID.
            appWidgetId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", -1);
        }
        if (appWidgetId < 0) { // Check again, we might have found it with the HPP's extra appwidget ID.
            Log.e(TAG, "Intent didn't specified the appWidgetId, ignoring it.");
            return;
        }

        // Get the AppWidgetProviderInfo associated with this ID.
        AppWidgetProviderInfo info = mWidgetDataGetter.getInfo(appWidgetId);
        if (info == null) {
            Log.e(TAG, "Cannot lookup widget with id " + appWidgetId + ", ignoring it.");
            return;
        }

        // See what action we handle.
        if ("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START".equals(intent.getAction())) {
            makeWidgetScrollable(appWidgetId, info, intent);
        } else if ("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE".equals(intent.getAction())) {
            deleteWidgetId(appWidgetId);
        } else {
            Log.e(TAG, "Unknown action: " + intent.getAction());
        }
    }

    /**
     * An intent for scroll start is received: search and replace the dummy view
     * and assign in its place the AbsListView inflated from the layout specified in the message.
     * The dummy view to replace is targeted by viewId.
     * @param appWidgetId app widget ID the scroll message refers to.
     * @param appWidgetInfo the {@code AppWidgetProviderInfo} for the widget to be scrolled.
     * @param data the Intent data that contains the view and layout ids.
     */
    private void makeWidgetScrollable(int appWidgetId, AppWidgetProviderInfo appWidgetInfo, Intent data) {
        // Find which view we want to replace in what AppWidgetHostView
        View hostView = mWidgetDataGetter.getView(appWidgetId);
        if (hostView == null) { // couldn't find AppWidgetHostView for that appWidgetId
            Log.e(TAG, "makeWidgetScrollable: root == null");
            return;
        }

        // Get the view ID to be replaced
        int viewId = data.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);
        if (viewId < 0) { // not found in Intent data
            Log.e(TAG, "makeWidgetScrollable: dummyId < 0");
            return;
        }

        // find the view in the AppWidgetHostView we want to replace
        View dummyView = hostView.findViewById(viewId);
        if (dummyView == null) { // Not found in AppWidgetHostView
            Log.e(TAG, "makeWidgetScrollable: oldView == null");
            return;
        }

        // Try to load the resources for that widgetId
        Context widgetContext = null;
        try {
            final String packageName = appWidgetInfo.provider.getPackageName();
            widgetContext = this.mContext.createPackageContext(
                    packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {}
        if (widgetContext == null) {  // no caller context: bail out
            Log.e(TAG, "makeWidgetScrollable: widgetContext == null");
            return;
        }

        // find the layout Id to replace the view as the ListView container
        int layoutId = data.getIntExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", -1);
        if (layoutId < 0) { // not found in Intent data
            Log.e(TAG, "makeWidgetScrollable: listId < 0");
            return;
        }

        // Load that layout in its context to get our ListView or AdapterView
        LayoutInflater li = LayoutInflater.from(this.mContext);
        li = li.cloneInContext(widgetContext);
        View otherView = li.inflate(layoutId, null);
        if (otherView == null) { // Resource not found.
            Log.e(TAG, "makeWidgetScrollable: newView == null");
            return;
        }

        if (!(otherView instanceof AbsListView)) {
            Log.e(TAG, "makeWidgetScrollable: newView is not an AbsListView");
            return;
        }

        final AbsListView listView = (AbsListView) otherView;

        // Now start building our transplant.
        ViewGroup parent = (ViewGroup) dummyView.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view == dummyView) {
                // Remove original and replace with the new view,
                parent.removeView(dummyView);
                parent.addView(listView, i, dummyView.getLayoutParams());
                break;
            }
        }

        // Now extract the AppWidgetProviderInfo associated with the host view we are scrolling,
        // the resources are associated with the package which specified that provider.
        AppWidgetProviderInfo info = mWidgetDataGetter.getInfo(appWidgetId);
        ScrollableAppWidgetAdapter adapter = new ScrollableAppWidgetAdapter(appWidgetId, info, widgetContext, data);
        if (!adapter.isValid()) { // Something is wrong with the information we got.
            Log.e(TAG, "makeWidgetScrollable: adapter information is invalid");
            return;
        }
        ((AdapterView) listView).setAdapter((Adapter) adapter);

        // And note we have a new adapter
        ScrollableAppWidgetAdapter previous = mManagedAdapters.put(appWidgetId, adapter);
        if (previous != null) {
            previous.unregister();
        }
    }

    /**
     * Register to the intent for scroll messages.
     */
    public void startListening() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
        filter.addAction("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE");
        this.mContext.registerReceiver(this, filter);
        mRegistered = true;
    }

    /**
     * Stop listening to intent.
     */
    public void stoplistening() {
        if (mRegistered) {
            mContext.unregisterReceiver(this);
            mRegistered = false;
        }
    }

    /**
     * Free resources associated with this manager.
     */
    public void onDestroy() {
        // Kill each adapter and clean list
        for (ScrollableAppWidgetAdapter adapter : mManagedAdapters.values()) {
            adapter.unregister();
        }
        mManagedAdapters.clear();
    }

    /**
     * Delete any resource associated with this given appWIdgetId.
     * @param appWidgetId the widgetId to remove.
     */
    public void deleteWidgetId(int appWidgetId) {
        ScrollableAppWidgetAdapter adapter = mManagedAdapters.get(appWidgetId);
        if (adapter != null) {
            mManagedAdapters.remove(appWidgetId);
            adapter.unregister();
        }
    }

}
