package com.velnenor.home.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Handles persistent preferences used by search UI features.
 */
public final class SearchPreferenceManager {
    /**
     * Holds only the application context, so the static reference does not keep an activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static SearchPreferenceManager sSharedInstance;
    final Context mApplicationContext;
    boolean mHasLoadedData = false;

    private SearchPreferenceManager(Context applicationContext) {
        mApplicationContext = applicationContext.getApplicationContext();
    }

    /**
     * Get a shared instance of the manager.
     *
     * @param context the Context to use.
     * @return a shared instance of the manager.
     */
    public static SearchPreferenceManager getInstance(Context context) {

        if (sSharedInstance == null) {
            final SearchPreferenceManager instance = new SearchPreferenceManager(context
                    .getApplicationContext());
            // The thread pool executor lets the preload start without waiting behind tasks on the
            // serial executor.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Reading every value once loads the preference file off the main thread, so
                    // later edits here do not wait on disk.
                    instance.mApplicationContext.getSharedPreferences("app_search_prefs", Context.MODE_PRIVATE)
                            .getAll();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Set on the main thread after the preload has finished.
                    instance.mHasLoadedData = true;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Assigned as soon as the preload starts, so later calls reuse this instance even
            // before loading is done.
            sSharedInstance = instance;
        }

        return sSharedInstance;
    }

    /**
     *  Set a preference recording that the user has seen the welcome screen.
     */
    public final void markWelcomeScreenAsViewed() {
        SharedPreferences.Editor editor = mApplicationContext.getSharedPreferences(
                "app_search_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("has_seen_welcome_screen", true);
        // apply() writes in the background, so callers on the main thread do not block on disk.
        editor.apply();
    }

    /**
     * Set a preference recording whether the user has activated or deactivated additional Xperia
     * Services.
     *
     * @param active If additional services are activated.
     */
    public final void setXperiaServicesActivated(boolean active) {
        SharedPreferences.Editor editor = mApplicationContext.getSharedPreferences(
                "app_search_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_xperia_services_activated", active);
        editor.apply();
    }
}
