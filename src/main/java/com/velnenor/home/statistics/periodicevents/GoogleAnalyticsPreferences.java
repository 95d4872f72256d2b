/*
 * Stores the next time periodic Google Analytics events are due in a private preferences file.
 * preloadPreferences must run first: it loads the file once on a background thread. Until that
 * load has finished, both getNextReportTime and setNextReportTime throw
 * GoogleAnalyticsNotLoadedException instead of reading the file on the caller's thread.
 */
package com.velnenor.home.statistics.periodicevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Helper class to get and set periodic events related to Google Analytics.
 *
 */
public class GoogleAnalyticsPreferences {
    private static final String PREFERENCES_NAME = "GoogleAnalyticsPeriodicEvents";
    private static final String NEXT_REPORT_TIME_PREFERENCE = "NEXT_REPORT_TIME";

    /**
     * Volatile because the background load sets it and other threads read it in the getters and
     * setters.
     */
    private static volatile boolean sPreferencesLoaded = false;
    /**
     * Guards against starting the load more than once; it is only read and written in
     * preloadPreferences.
     */
    private static boolean sLoadingStarted = false;

    /**
     * Preloads the preferences that are needed for periodic events in an async task.
     */
    public static void preloadPreferences(final Context applicationContext) {
        if (!sLoadingStarted) {
            sLoadingStarted = true;

            AsyncTask<Void, Void, Void> loadingPreferenceTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SharedPreferences sharedPreferences =
                            applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

                    // Force loading of preference.
                    sharedPreferences.getAll();
                    // Set only after getAll returns, so the accessors pass their check only once
                    // the preferences are in memory.
                    GoogleAnalyticsPreferences.sPreferencesLoaded = true;

                    return null;
                }
            };

            // Runs on the thread pool rather than the default serial executor, so the load does
            // not wait behind other queued AsyncTasks.
            loadingPreferenceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static long getNextReportTime(final Context context, long defaultValue) throws GoogleAnalyticsNotLoadedException {
        if (!sPreferencesLoaded) {
            throw new GoogleAnalyticsNotLoadedException();
        }

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns defaultValue when no report time has been stored yet.
        return sharedPreferences.getLong(NEXT_REPORT_TIME_PREFERENCE, defaultValue);
    }

    public static void setNextReportTime(final Context context, long nextReportTime) throws GoogleAnalyticsNotLoadedException {
        if (!sPreferencesLoaded) {
            throw new GoogleAnalyticsNotLoadedException();
        }

        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(NEXT_REPORT_TIME_PREFERENCE, nextReportTime);
        // apply updates the in-memory value at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Thrown by the accessors while the preloaded preferences are not yet available.
     */
    public static class GoogleAnalyticsNotLoadedException extends Exception {}
}
