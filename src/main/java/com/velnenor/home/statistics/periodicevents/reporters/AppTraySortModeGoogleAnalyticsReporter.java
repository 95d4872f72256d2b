package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.apptray.AppTrayPreferenceManager;
import com.velnenor.home.statistics.GaTracking;

/**
 * A class responsible for sending the status of AppTray sort mode to Google Analytics.
 */
public class AppTraySortModeGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context a context.
     */
    public AppTraySortModeGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String sortMode = AppTrayPreferenceManager.readSortOrderChangedBySync(mContext);
        // name() returns the declared constant name, so renaming a sort order constant changes the
        // reported string.
        String status = AppTrayPreferenceManager.readSortOrderSync(mContext).name();

        // The source is sent as the second argument and the sort order as the third; the final 0
        // is the same for every periodic setting report.
        GaTracking.sendEvent("PeriodicEvents_AppTraySortMode",
                sortMode,
                status,
                0);
    }
}
