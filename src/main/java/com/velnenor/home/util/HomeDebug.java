package com.velnenor.home.util;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;

/**
 * Debug helpers: platform debug builds, start time and readable names for logs.
 */
public final class HomeDebug {

    /** True on debug builds of the platform (eng, userdebug), which check more and log more. */
    public static boolean DEBUG_PLATFORM = "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);

    private static long sDebugStartTime;

    private HomeDebug() {
    }

    /**
     * Records the time, in nanoseconds, at which Home started.
     */
    public static void setDebugStartTime(long startTime) {
        sDebugStartTime = startTime;
    }

    /**
     * @return the name of a Configuration orientation.
     */
    public static String orientationToString(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                return "undefined(" + orientation + ")";
        }
    }

    /**
     * @return "package/class" with the class shortened to ".Name" when it lies in the package.
     */
    public static String getShortComponentString(String packageName, String className) {
        if (packageName != null && className != null && className.startsWith(packageName + ".")) {
            className = className.substring(packageName.length());
        }
        return packageName + "/" + className;
    }

    /**
     * Throws if called on the main thread.
     */
    public static void verifyWeAreNotInMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Called on the main thread");
        }
    }
}
