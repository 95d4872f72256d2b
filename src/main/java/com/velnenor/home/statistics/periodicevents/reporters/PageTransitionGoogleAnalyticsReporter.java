package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.GaTracking;

/**
 * A class responsible for sending the status of Page Transitions to Google Analytics.
 */
public class PageTransitionGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context a context.
     */
    public PageTransitionGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        final String source = HomeSettingsPreferenceManager.getSourceForPageTransition(mContext);
        // The transition setting is passed through as its stored string, not reduced to a boolean.
        final String setting = HomeSettingsPreferenceManager.getCurrentPageTransition(mContext);

        GaTracking.sendEvent("PeriodicEvents_PageTransition", source, setting, 0);
    }
}
