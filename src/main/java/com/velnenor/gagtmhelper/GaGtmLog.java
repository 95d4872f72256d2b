package com.velnenor.gagtmhelper;

/**
 * Logging utility for the GaGtmHelper package.
 */
public final class GaGtmLog {

    /**
     * global switch to enable or disable logging
     */
    private static volatile boolean mEnabled;

    /**
     * The field is volatile, so a change made on one thread is seen by others without locking.
     */
    public static boolean isEnabled() {
        return mEnabled;
    }
}
