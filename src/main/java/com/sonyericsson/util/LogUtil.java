package com.sonyericsson.util;

import android.util.Log;

import java.util.Map;

/**
 * Utility for logging debugging information, uncaught exceptions and event reports.
 *
 */
public class LogUtil {
    /**
     * This is never read here; reportEvent does nothing regardless.
     */
    public static final boolean LOG_EVENTS = false;

    /**
     * Reports an event. Event reporting is disabled, so this does nothing.
     *
     * @param eventName .. name of event
     * @param data .. a Map to be included in the report
     */
    public static void reportEvent(String eventName, Map<String, String> data) {
    }

    /**
     * Report an error using {@link android.util.Log#e(java.lang.String, java.lang.String,
     * java.lang.Throwable)} with a stack trace of the caller.
     *
     * @param tag A String that helps identifying the origin of a log.
     * @param message .. the message from the throwable
     */
    public static void reportError(String tag, String message) {
        // create an exception (it might not be thrown but it can be used as reference)
        Throwable lazyException = new Exception().fillInStackTrace();
        // The new exception records the caller's stack, so the log shows where the error was
        // reported even when nothing was thrown.
        reportError(tag, message, lazyException);
    }

    /**
     * Report an error using {@link android.util.Log#e(java.lang.String, java.lang.String,
     * java.lang.Throwable)}.
     *
     * @param tag A String that helps identifying the origin of a log.
     * @param message .. the message to be reported
     * @param throwable .. a Throwable
     */
    public static void reportError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
