// Stand-in for Crashlytics (com.crashlytics.android), which Maven Central does not serve. There is no crash
// report server: keys, handled exceptions and crashes are recorded in memory (the latest
// MAX_RECORDED of each kind of report).
package com.crashlytics.android.core;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Records the keys, the handled exceptions and, once started and not disabled, the crashes.
 */
public class CrashlyticsCore {

    private static final int MAX_RECORDED = 64;

    private final boolean mDisabled;
    private final Map<String, String> mKeys = new HashMap<>();
    private final ArrayDeque<Throwable> mLoggedExceptions = new ArrayDeque<>();
    private final ArrayDeque<Throwable> mCrashes = new ArrayDeque<>();

    CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public synchronized void setString(String key, String value) {
        mKeys.put(key, value);
    }

    /** Records a handled exception. */
    public void logException(Throwable throwable) {
        if (!mDisabled) {
            record(mLoggedExceptions, throwable);
        }
    }

    /**
     * Called by the Crashlytics kit when it is started: unless disabled, crashes are recorded,
     * then handed on to the handler that was the default before.
     */
    public void start() {
        if (mDisabled) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                record(mCrashes, throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private synchronized void record(ArrayDeque<Throwable> records, Throwable throwable) {
        if (records.size() == MAX_RECORDED) {
            records.removeFirst();
        }
        records.addLast(throwable);
    }

    /**
     * Builds the core.
     */
    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
