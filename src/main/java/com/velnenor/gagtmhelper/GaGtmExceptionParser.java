package com.velnenor.gagtmhelper;

import android.content.Context;

import com.google.android.gms.tagmanager.DataLayer;

/**
 * Reports exceptions to Google Analytics through the Tag Manager data layer, described by the
 * thread, the root cause and its first stack frame.
 */
public final class GaGtmExceptionParser {

    private static volatile boolean sEnabled;

    private GaGtmExceptionParser() {
    }

    /**
     * Turns exception reporting on.
     */
    public static void enableExceptionParsing(Context context) {
        sEnabled = true;
    }

    /**
     * Reports the exception as a non-fatal crash, once reporting is on.
     */
    public static void generateCrash(Thread thread, Throwable throwable) {
        if (sEnabled) {
            GaGtmUtils.getInstance().pushToDataLayer(DataLayer.mapOf("event", "gagtm-exception",
                    "gagtm-exceptionDescription", getDescription(thread, throwable),
                    "gagtm-exceptionFatal", false));
        }
    }

    /**
     * @return "Exception (message) @ Class.method:line {thread}" of the root cause.
     */
    static String getDescription(Thread thread, Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StackTraceElement[] frames = cause.getStackTrace();
        StackTraceElement frame = frames.length > 0 ? frames[0] : null;
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        if (cause.getMessage() != null) {
            description.append(" (").append(cause.getMessage()).append(')');
        }
        if (frame != null) {
            description.append(" @ ").append(frame.getClassName()).append('.')
                    .append(frame.getMethodName()).append(':').append(frame.getLineNumber());
        }
        return description.append(" {").append(thread.getName()).append('}').toString();
    }
}
