package com.sonyericsson.home.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.sonyericsson.home.R;

/**
 * Helper class for tracking, using Google Analytics.
 */
public class TrackingUtil {

    /**
     * Tracks active users.
     * <br>Category: version
     * <br>Action: ActiveUser
     */
    public static final String ACTIVE_USER = "ActiveUser";

    /**
     * Tracks usage of edit mode.
     * <br>Category: version
     * <br>Action: EditMode
     */
    public static final String EDIT_MODE = "EditMode";

    /**
     * Tracks usage of sort mode.
     * <br>Category: version
     * <br>Action: SortMode
     */
    public static final String SORT_MODE = "SortMode";

    /**
     * Tracks added widgets.
     * <br>Category: version
     * <br>Action: WidgetAdded
     */
    public static final String WIDGET_ADDED = "WidgetAdded";

    /**
     * Tracks removed widgets.
     * <br>Category: version
     * <br>Action: WidgetRemoved
     */
    public static final String WIDGET_REMOVED = "WidgetRemoved";

    /**
     * Tracks applications shared via FBI.
     * <br>Category: version
     * <br>Action: ApplicationSharedFBI
     */
    public static final String APPLICATION_SHARED_FBI = "ApplicationSharedFBI";

    /**
     * Tracks share application.
     * <br>Category: version
     * <br>Action: ApplicationSharedGeneral
     */
    public static final String APPLICATION_SHARED_GENERAL = "ApplicationSharedGeneral";

    /**
     * Tracks uninstalled application.
     * <br>Category: version
     * <br>Action: ApplicationUninstalled
     */
    public static final String APPLICATION_UNINSTALLED = "ApplicationUninstalled";

    /**
     * Scoped session level for custom variables.
     */
    public static final int SESSION_SCOPE = 2;
    public static final String CUSTOM_VARIABLE_SAMPLE_RATE = "sampleRate";
    private static String sVersionName;
    private static String sSampleRate;
    private static boolean sDataToDispatch = false;

    /**
     * TrackingUtil needs an application context.
     * Needs to be called before any other method.
     *
     * @param context An application context
     */
    public static void setContext(final Context context) {
        if (sVersionName == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo info =
                        packageManager.getPackageInfo(context.getPackageName(), 0);
                sVersionName = info.versionName;
                sSampleRate = String.valueOf(context.getResources().getInteger(
                        R.integer.ga_sampleRate));
            } catch (PackageManager.NameNotFoundException e) {
                sVersionName = "unknown";
            }
        }
        EasyTracker.getTracker().setContext(context);
    }

    /**
     * Track event. Note that {@link #dispatch()} also needs to be called
     * to actually send the tracking.
     *
     * @param category Event category
     * @param action Event action
     * @param label Event label
     * @param value Event value
     */
    public static void trackEvent(
            final String category,
            final String action, final String label, final int value) {
        EasyTracker.getTracker().trackEvent(category, action, label, value);
        sDataToDispatch = true;
    }

    /**
     * Track event, using Home version name as category. Note that {@link #dispatch()} also needs
     * to be called to actually send the tracking.
     *
     * @param action Event action
     * @param label Event label
     * @param value Event value
     */
    public static void trackEvent(final String action, final String label, final int value) {
        trackEvent(sVersionName, action, label, value);
    }

    /**
     * Start a new tracking session.
     * Note that sampleRate needs to be set at {@link #sSampleRate} before calling this method.
     */
    public static void startSession() {
        EasyTracker tracker = EasyTracker.getTracker();
        tracker.setCustomVar(1, CUSTOM_VARIABLE_SAMPLE_RATE, sSampleRate, SESSION_SCOPE);
        tracker.startNewSession();
    }

    /**
     * Stops the current session.
     */
    public static void stopSession() {
        EasyTracker.getTracker().stopSession();
    }

    /**
     * Dispatch tracking.
     */
    public static void dispatch() {
        if (sDataToDispatch) {
            EasyTracker.getTracker().dispatch();
            sDataToDispatch = false;
        }
    }

    /**
     * @return whether there is data to dispatch.
     */
    public static boolean hasDataToDispatch() {
        return sDataToDispatch;
    }
}
