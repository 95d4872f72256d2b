/*
 * Reports whether online suggestions are on, together with the source of that setting, as a single
 * Google Analytics event each time reportDataToGoogle is called.
 */
package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.GaTracking;

/**
 * A class responsible for sending the status of Online Search to Google Analytics.
 */
public class OnlineSearchGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context a context.
     */
    public OnlineSearchGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String source = HomeSettingsPreferenceManager.getSourceForOnlineSearchOn(mContext);
        // Boolean.toString turns the flag into the literal text true or false, which is sent after
        // the source string.
        String onlineSearchStatus =
                Boolean.toString(HomeSettingsPreferenceManager.isOnlineSuggestionsOn(mContext));

        GaTracking.sendEvent("PeriodicEvents_OnlineSuggestionsFeatureEnabled",
                source,
                onlineSearchStatus,
                0);
    }
}
