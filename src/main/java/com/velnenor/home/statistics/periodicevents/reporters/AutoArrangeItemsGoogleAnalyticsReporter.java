/*
 * Reports the desktop auto-arrange setting as one Google Analytics event, reading the setting's
 * source and its on/off state from HomeSettingsPreferenceManager each time reportDataToGoogle
 * runs.
 */
package com.velnenor.home.statistics.periodicevents.reporters;

import android.content.Context;

import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.statistics.GaTracking;

/**
 * A class responsible for sending the status of auto arrange items to Google Analytics.
 */
public class AutoArrangeItemsGoogleAnalyticsReporter implements GoogleAnalyticsReporter {

    private final Context mContext;

    /**
     * Constructor.
     *
     * @param context a context.
     */
    public AutoArrangeItemsGoogleAnalyticsReporter(Context context) {
        mContext = context;
    }

    @Override
    public void reportDataToGoogle() {
        String autoArrangeDesktop =
                HomeSettingsPreferenceManager.getSourceAutoArrange(mContext);
        String desktopArrangeMode = getUserReadableString(HomeSettingsPreferenceManager
                .isAutoArrangeEnabled(mContext));

        // The numeric argument is always 0, so all the reported data travels in the two strings.
        GaTracking.sendEvent("PeriodicEvents_AutoArrangeItems",
                autoArrangeDesktop,
                desktopArrangeMode,
                0);
    }

    /**
     * Maps the enabled flag to a fixed label, so the event reads AutoArrangeItems when true and
     * FreePlacementAndPush when false rather than a bare boolean.
     */
    private static String getUserReadableString(boolean automaticDesktopMode) {
        return automaticDesktopMode ? "AutoArrangeItems" : "FreePlacementAndPush";
    }
}
