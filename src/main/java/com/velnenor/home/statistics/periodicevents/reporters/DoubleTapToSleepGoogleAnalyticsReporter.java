package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.GaTracking;

/**
 * A class responsible for sending the status of Double Tap to Sleep to Google Analytics.
 */
public class DoubleTapToSleepGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context a context.
     */
    public DoubleTapToSleepGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String doubleTapToSleepSource =
                HomeSettingsPreferenceManager.getSourceForDoubleTapToSleep(mContext);
        // Boolean.toString gives exactly "true" or "false", which becomes the reported status.
        String dtsSetting = Boolean.toString(
                HomeSettingsPreferenceManager.isDoubleTapToSleepEnabled(mContext));

        // The source and the flag text are sent together, with the same constant 0 as the other
        // reporters.
        GaTracking.sendEvent("PeriodicEvents_DoubleTapToSleep",
                doubleTapToSleepSource,
                dtsSetting,
                0);
    }
}
