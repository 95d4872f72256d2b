package com.velnenor.home.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velnenor.home.permissions.PersonalizeSearchModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Manages the state of the search preferences
 */
public class PrivacyPreferenceManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Prefix for per-module state keys. Any changed key with this prefix notifies listeners.
     */
    public static final String MODULE_STATE_PREFIX = "module_state_";
    public static final String HAS_SEEN_WELCOME_SCREEN = "has_seen_welcome_screen";
    public static final String HAS_SEEN_PERSONALIZATION_SCREEN = "has_seen_personalization_screen";
    public static final String HOME_PRIVACY_ACCEPT_VERSION = "home_privacy_accept_version";

    /**
     * Only accepted versions above this count as accepted.
     */
    public static final int NO_ACCEPTED_VERSION = 0;

    final Context mApplicationContext;
    final List<PrivacyPreferenceListener> mListeners = new ArrayList<>();

    /**
     * Holds only the application context, so no activity is kept alive by the static field.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile PrivacyPreferenceManager sSharedInstance;

    private static final String XPERIA_SERVICES_PRIVACY_ACCEPT_VERSION = "xperia_services_privacy_accept_version";
    private static final String XPERIA_SERVICES_VERSION = "xperia_services_version";
    private static final String HOME_PRIVACY_ACCEPT_VERSION_CHANGE_TIMESTAMP =
            "home_privacy_accept_version_change_timestamp";
    private static final String XPERIA_SERVICES_PRIVACY_ACCEPT_VERSION_CHANGE_TIMESTAMP =
            "xperia_services_privacy_accept_version_change_timestamp";

    private PrivacyPreferenceManager(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Gets an instance to a privacy preference manager. Avoid holding on to the returned instance.
     *
     * @param context to build the instance with
     * @return an instance to the manager
     */
    public static PrivacyPreferenceManager getInstance(Context context) {
        // Double-checked locking. The field is volatile, so other threads see a fully built
        // instance.
        if (sSharedInstance == null) {
            synchronized (PrivacyPreferenceManager.class) {
                if (sSharedInstance == null) {
                    final PrivacyPreferenceManager manager = new PrivacyPreferenceManager(
                            context.getApplicationContext());

                    // The first read loads the preferences file off the main thread. The listener
                    // is registered in onPostExecute on the main thread, after loading.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void[] params) {
                            SharedPreferences pref = manager.getPreferences();
                            pref.getAll(); // load the preferences off the main thread
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            SharedPreferences pref = manager.getPreferences();
                            pref.registerOnSharedPreferenceChangeListener(manager);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Published before the background load finishes. Changes made before
                    // onPostExecute reach no listener.
                    sSharedInstance = manager;
                }
            }
        }

        return sSharedInstance;
    }

    /**
     * Saves the state of the search modules
     *
     * @param searchModuleId internal id of the search module
     * @param state of the module
     */
    public final void setSearchModuleState(int searchModuleId, String state) {
        // Key is the prefix plus the lowercased enum name of the module.
        String moduleName = PersonalizeSearchModule.getFromId(searchModuleId).name()
                .toLowerCase(Locale.getDefault());
        getPreferences()
                .edit()
                .putString(MODULE_STATE_PREFIX + moduleName, state)
                .apply();
    }

    /**
     * Utility to remember that the welcome screen has been viewed
     */
    public final void markWelcomeScreenAsViewed() {
        getPreferences()
                .edit()
                .putBoolean(HAS_SEEN_WELCOME_SCREEN, true)
                .apply();
    }

    /**
     * Utility to remember that home privacy page has been accepted
     */
    public final void setHomePrivacyAcceptedVersion(int version) {
        getPreferences()
                .edit()
                .putInt(HOME_PRIVACY_ACCEPT_VERSION, version)
                .apply();
    }

    /**
     * Utility to remember that Xperia Services Privacy Policy page have been accepted
     */
    public final void setXperiaServicesPrivacyAcceptedVersion(int version) {
        getPreferences()
                .edit()
                .putInt(XPERIA_SERVICES_PRIVACY_ACCEPT_VERSION, version)
                .putLong(XPERIA_SERVICES_PRIVACY_ACCEPT_VERSION_CHANGE_TIMESTAMP, System.currentTimeMillis())
                .apply();
    }

    /**
     * Gets the search preferences
     * @return the search preferences
     */
    public final SharedPreferences getPreferences() {
        return mApplicationContext.getSharedPreferences("app_search_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Checks if the home privacy policy has been accepted by the user.
     * @param pref preferences
     * @return {@code true} if the policy has been accepted
     */
    public static boolean hasAcceptedHomeSearchPrivacy(SharedPreferences pref) {
        // A missing key reads as -1. So, like 0, it means not accepted.
        return pref.getInt(HOME_PRIVACY_ACCEPT_VERSION, -1) > NO_ACCEPTED_VERSION;
    }

    /**
     * Checks if the xperia services privacy policy has been accepted by the user.
     * @param pref preferences
     * @return {@code true} if the policy has been accepted
     */
    public static boolean hasAcceptedXperiaServicesSearchPrivacy(SharedPreferences pref) {
        return pref.getInt(XPERIA_SERVICES_PRIVACY_ACCEPT_VERSION, -1)
                > NO_ACCEPTED_VERSION;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Accept-version and timestamp keys match no branch and notify nobody.
        if (key.startsWith(MODULE_STATE_PREFIX)) {
            for (PrivacyPreferenceListener listener : mListeners) {
                listener.onSearchModuleStateChanged();
            }
        } else if (key.equals(HAS_SEEN_WELCOME_SCREEN)) {
            for (PrivacyPreferenceListener listener : mListeners) {
                listener.onWelcomeScreenViewedStateChanged();
            }
        } else if (key.equals(HAS_SEEN_PERSONALIZATION_SCREEN)) {
            for (PrivacyPreferenceListener listener : mListeners) {
                listener.onPersonalizationScreenViewedStateChanged();
            }
        }
    }

    /**
     * Interface to notify of changes
     */
    public interface PrivacyPreferenceListener {

        /**
         * The state of one or several of the search modules changed
         */
        void onSearchModuleStateChanged();

        /**
         * The state of the welcome screen view changed
         */
        void onWelcomeScreenViewedStateChanged();

        /**
         * The state of the personalization screen view changed
         */
        void onPersonalizationScreenViewedStateChanged();
    }

    /**
     * Stores the Xperia Services version and the privacy policy version accepted for it.
     * @param isExisting whether Xperia Services is activated
     * @param version the Xperia Services version
     */
    public final void setXperiaServicesActivated(boolean isExisting, int version) {
        // Maps the Xperia Services version to an accepted policy version: 8 or above gives 40, 7
        // gives 30, anything lower gives 20. When not activated, both the home and the Xperia
        // Services accepted versions become 0, meaning not accepted.
        int homeVersion = NO_ACCEPTED_VERSION;
        if (isExisting) {
            if (version >= 8) {
                homeVersion = 40;
            } else if (version == 7){
                homeVersion = 30;
            } else {
                homeVersion = 20;
            }
        } else {
            setHomePrivacyAcceptedVersion(NO_ACCEPTED_VERSION);
        }

        setXperiaServicesPrivacyAcceptedVersion(homeVersion);

        // Written in a separate edit from the accepted version, so the two applies are not atomic
        // together.
        getPreferences()
                .edit()
                .putInt(XPERIA_SERVICES_VERSION, version)
                .putLong(XPERIA_SERVICES_PRIVACY_ACCEPT_VERSION_CHANGE_TIMESTAMP,
                        System.currentTimeMillis())
                .apply();
    }
}
