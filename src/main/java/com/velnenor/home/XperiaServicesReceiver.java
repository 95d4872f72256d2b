/*
 * Reacts to activation, deactivation and account erasure broadcasts from the Xperia Services
 * package. goAsync keeps the broadcast open while a one-shot UserSettings listener waits for the
 * settings to load. A task on the application's single-thread executor then records the new
 * activation state and the service API version in PrivacyPreferenceManager, updates crash
 * reporting availability and switches the online suggestions setting. Activation turns suggestions
 * on only when Google Play is installed and they are off; deactivation and erasure turn them off
 * if they are on.
 */
package com.velnenor.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.SomcFabric;

/**
 * Handles Xperia Services (XS) intents.
 */
public class XperiaServicesReceiver extends BroadcastReceiver {

    /**
     * Action strings matched against the incoming intent; any other action is ignored.
     */
    private static final String XS_ACTIVATION =
            "com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE";

    private static final String XS_DEACTIVATION =
            "com.velnenor.xperiaservices.intent.action.ACTION_DEACTIVATE_SERVICE";

    private static final String XS_NOTIFY_ACCOUNT_ERASURE =
            "com.velnenor.xperiaservices.intent.action.ACTION_NOTIFY_ACCOUNT_ERASURE";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent yields a null action, which matches none of the constants below.
        String action = intent == null ? null : intent.getAction();
        if (XS_ACTIVATION.equals(action)
                || XS_DEACTIVATION.equals(action)
                || XS_NOTIFY_ACCOUNT_ERASURE.equals(action)) {
            final HomeApplication homeApplication = (HomeApplication) context.getApplicationContext();
            final UserSettings userSettings = homeApplication.mUserSettings;
            // goAsync lets the work outlive onReceive; the matching finish call is at the end of
            // the background task, and the broadcast stays pending until that task runs.
            final BroadcastReceiver.PendingResult result = goAsync();

            // Only onUserSettingsLoaded does work; the other callbacks are left empty because this
            // listener only waits for loading.
            userSettings.addUserSettingsListener(new UserSettings.UserSettingsListener() {
                @Override
                public void onGridSizeChanged() {
                    // Overridden in order to focus on settings loading aspect
                }

                @Override
                public void onIconSizeChanged() {
                    // Overridden in order to focus on settings loading aspect
                }

                @Override
                public void onIconPackChanged() {
                    // Overridden in order to focus on settings loading aspect
                }

                @Override
                public void onIconBackPlateChanged() {
                    // Overridden in order to focus on settings loading aspect
                }

                @Override
                public void onResourcesChanged() {
                    // Overridden in order to focus on settings loading aspect
                }

                @Override
                public void onAutoArrangeItemsChanged() {
                    // Overridden in order to focus on settings loading aspect
                }

                // Removing the listener before starting the task makes the work run once per
                // broadcast.
                @SuppressLint("StaticFieldLeak")
                @Override
                public void onUserSettingsLoaded() {
                    // Once the user settings are loaded, they can still change due to pref changes.
                    // So removing listener
                    userSettings.removeUserSettingsListener(this);

                    // Runs on the shared single-thread executor, so these preference writes are
                    // serialized with other tasks posted to it and stay off the main thread.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            if (XS_ACTIVATION.equals(action)) {
                                PrivacyPreferenceManager privacyPref = PrivacyPreferenceManager.getInstance(
                                        homeApplication);
                                // Stays -1 when the service package or its version entry is
                                // missing.
                                int version = getXSAPIVersion(context);
                                privacyPref.setXperiaServicesActivated(true, version);
                                SomcFabric.updateCrashlyticsAvailability(context.getApplicationContext());
                                // Suggestions are enabled only if Google Play is installed and the
                                // setting is currently off; the write is tagged with the
                                // XPERIA_SERVICES source.
                                if (PackageHandler.isGooglePlayPackageInstalled(homeApplication) &&
                                        !UserSettings.readBoolean(
                                                homeApplication,
                                                UserSettings.Setting.GET_ONLINE_SUGGESTIONS)) {
                                    UserSettings.writeValue(
                                            homeApplication,
                                            UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                                            UserSettings.Source.XPERIA_SERVICES,
                                            true);
                                }
                            } else if (XS_DEACTIVATION.equals(action) ||
                                    XS_NOTIFY_ACCOUNT_ERASURE.equals(action)) {
                                // Deactivation and account erasure are handled alike: the
                                // activation flag is cleared together with the current API
                                // version.
                                PrivacyPreferenceManager privacyPref = PrivacyPreferenceManager.getInstance(
                                        homeApplication);
                                int version = getXSAPIVersion(context);
                                privacyPref.setXperiaServicesActivated(false, version);
                                SomcFabric.updateCrashlyticsAvailability(context.getApplicationContext());
                                // Written only when suggestions are on, so an already-off setting
                                // is not rewritten.
                                if (UserSettings.readBoolean(homeApplication,
                                                             UserSettings.Setting.GET_ONLINE_SUGGESTIONS)) {
                                    UserSettings.writeValue(
                                            homeApplication,
                                            UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                                            UserSettings.Source.XPERIA_SERVICES,
                                            false);
                                }
                            }
                            // Called on the background thread after all writes, which ends the
                            // pending broadcast.
                            result.finish();
                            return null;
                        }
                    }.executeOnExecutor(HomeApplication.getSingleThreadExecutor());
                }

                @Override
                public void onShowLabelsInStageChanged() {
                    // Overridden in order to focus on settings loading aspect
                }

                @Override
                public void onAllowRotateChanged() {
                    // Overridden in order to focus on settings loading aspect
                }

                @Override
                public void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
                    // Overridden in order to focus on settings loading aspect
                }

                @Override
                public void onHideAppTrayIconChanged(boolean hideAppTrayIcon) {
                    // Overridden in order to focus on settings loading aspect
                }

                @Override
                public void onGoogleNowPageOnDesktopChanged(boolean enabled,
                                                    boolean addToTopOfHomeOnChange) {
                    //unused
                }

                @Override
                public void onIconScalingChanged() {
                }

                @Override
                public void onOnlineSuggestionsStatusChanged(boolean status) {
                    //unused
                }
            });
        }
    }

    /**
     * Returns the current api version for the Xperia Services service.
     * @param context the context that initiated the broadcast
     * @return -1 if the value isn't known
     */
    private static int getXSAPIVersion(Context context) {
        // -1 is returned whenever the version cannot be read.
        int xsApiVersion = -1;
        try {
            // GET_META_DATA is required for applicationInfo.metaData to be filled in.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    "com.velnenor.xperiaservices",
                    PackageManager.GET_META_DATA
            );
            // Falls back to -1 when the manifest meta-data has no integer under this key.
            xsApiVersion = applicationInfo.metaData.getInt(
                    "com.velnenor.xperiaservices.api.version",
                    -1
            );
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged; the method still returns -1.
            e.printStackTrace();
        }
        return xsApiVersion;
    }
}
