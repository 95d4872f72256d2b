package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.GaTracking;

/**
 * A class responsible for sending the status of Google Now Page on Desktop to Google Analytics.
 */
public class GoogleNowPageOnDesktopGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context a context.
     */
    public GoogleNowPageOnDesktopGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        // noSource holds where the setting came from; noStatus is the enabled flag as "true" or
        // "false".
        String noSource = HomeSettingsPreferenceManager.getSourceForGoogleNowPageOnDesktop(mContext);
        String noStatus = Boolean.toString(
                HomeSettingsPreferenceManager.isGoogleNowPageOnDesktopEnabled(mContext));

        GaTracking.sendEvent("PeriodicEvents_GoogleNowPageOnDesktop", noSource, noStatus, 0);
    }
}
