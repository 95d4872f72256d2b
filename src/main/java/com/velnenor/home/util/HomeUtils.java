package com.velnenor.home.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

/**
 * Helpers used across Home: flags, arrays, intents and services.
 */
public final class HomeUtils {

    private static final String TAG = "HomeUtils";

    private HomeUtils() {
    }

    /**
     * @return true if all bits of flag are set in flags.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * @return true if the array holds an element equal to value; false for a null array.
     */
    public static <T> boolean arrayContains(T[] array, T value) {
        if (array != null) {
            for (T element : array) {
                if (element == null ? value == null : element.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the intent launches an activity of an app: a MAIN/LAUNCHER intent that names
     *         its component.
     */
    public static boolean isActivityIntent(Intent intent) {
        return intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.getComponent() != null;
    }

    /**
     * @return true if this package is the default home app.
     */
    public static boolean isXperiaHomeDefaultLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Starts a service, logging instead of throwing when the system refuses the start.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        try {
            ComponentName started = context.startService(intent);
            if (started == null) {
                Log.w(TAG, "Service not found for " + intent);
            }
        } catch (IllegalStateException | SecurityException e) {
            Log.w(TAG, "Could not start service for " + intent, e);
        }
    }
}
