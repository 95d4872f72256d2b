package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.GaTracking;

/** A class responsible for sending the status of Remove App Duplicates from Desktop to Google Analytics. */
public class RemoveAppDuplicatesFromDesktopGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context a context.
     */
    public RemoveAppDuplicatesFromDesktopGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String source = HomeSettingsPreferenceManager.getSourceForRemoveAppDuplicatesFromDesktop(mContext);
        // The flag is reported as "true" or "false", paired with where the setting came from.
        String status = Boolean.toString(HomeSettingsPreferenceManager.shouldRemoveAppDuplicatesFromDesktop(mContext));
        GaTracking.sendEvent("PeriodicEvents_RemoveAppDuplicatesFromDesktop", source, status, 0);
    }

}
