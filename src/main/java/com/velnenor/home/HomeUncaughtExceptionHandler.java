package com.velnenor.home;

import android.util.Log;

import com.velnenor.home.statistics.TrackingUtil;

/**
 * Exception handler that wraps the system default exception handler so that we
 * can properly report analytics.
 */
public final class HomeUncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

    /**
     * Shared by all instances, so the default handler is captured once per process and not per
     * instance.
     */
    private static Thread.UncaughtExceptionHandler sDefaultUncaughtExceptionHandler;

    /**
     * Initializes the underlying default exception handler that
     * uncaughtException(Thread, Throwable) passes exceptions on to.
     */
    public HomeUncaughtExceptionHandler() {
        initDefaultUncaughtExceptionHandlerIfNeeded();
    }

    private static void initDefaultUncaughtExceptionHandlerIfNeeded() {
        // Only the first instance captures the default handler. A later instance, created after
        // this handler was installed as the default, cannot capture itself and recurse.
        if (sDefaultUncaughtExceptionHandler == null) {
            sDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Every exception is tracked before filtering, so the swallowed tagmanager crashes are
        // still reported.
        TrackingUtil.trackNonFatalException(thread, ex);
        String bottomOfStackTrace = null;
        if (ex != null && ex.getStackTrace().length > 0) {
            bottomOfStackTrace = ex.getStackTrace()[0].toString();
        }
        // Exceptions whose top frame mentions "tagmanager" are only logged and never passed on to
        // the default handler.
        if (bottomOfStackTrace != null && bottomOfStackTrace.contains("tagmanager")) {
            Log.w("HomeUncaughtExceptionHandler", "Uncaught exception caused by tagmanager", ex);
            return;
        }
        sDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
}
