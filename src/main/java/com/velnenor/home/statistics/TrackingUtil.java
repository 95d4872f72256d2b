package com.velnenor.home.statistics;

import com.velnenor.gagtmhelper.GaGtmExceptionParser;

/**
 * Class for tracking utility methods.
 */

public final class TrackingUtil {

    /**
     * Track an exception as a non fatal exception and generates a crash for user input by calling
     * GA crash.
     *
     * @param thread the thread to log the exception
     * @param exception the exception to log
     */
    public static synchronized void trackNonFatalException(Thread thread, Throwable exception) {
        // Nothing is recorded while GA tracking is disabled. Crashlytics logging additionally
        // needs consent, checked in logNonFatalEvent.
        if (GaTracking.isTrackingEnabled()) {
            SomcFabric.logNonFatalEvent(exception);
            // The exception is wrapped in NonFatalException before being passed on.
            GaGtmExceptionParser.generateCrash(thread, new NonFatalException(exception));
        }
    }

    /**
     * Track an exception as a non fatal exception and generates a crash for user input by calling
     * GA crash, GA thread and current thread are the same.
     *
     * @param exception the exception to log
     */
    public static void trackNonFatalException(Throwable exception) {
        Thread thread = Thread.currentThread();
        trackNonFatalException(thread, exception);
    }

    /**
     * Tracks a debug exception as a non fatal exception on the current thread.
     *
     * @param exception the exception to log
     */
    public static void trackOrThrowDebugException(Exception exception) {
        // Only tracks; this method never rethrows the exception.
        trackNonFatalException(exception);
    }
}
