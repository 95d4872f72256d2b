package com.velnenor.gagtmhelper;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * google analytics opt in global setting.
 */
public final class GaGtmSystemSetting {

    public static int readSomcGaSetting(final Context context) {
        final int values = Settings.System.getInt(context.getContentResolver(), "somc.google_analytics_enabled", -1);
        if (GaGtmLog.isEnabled()) {
            Log.d("GaGtmHelper", "readSomcGaSetting" + " values=" + values);
        }
        // Returns 1 or 0 as stored and -1 when the setting is absent. Any other stored value is
        // treated as 0.
        switch (values) {
        case 1:
            return 1;
        case 0:
            return 0;
        case -1:
            return -1;
        default:
            return 0;
        }
    }

    /**
     * @return true if the user has opted in to Google Analytics (the setting is 1).
     */
    public static boolean isSomcGaEnabled(final Context context) {
        return readSomcGaSetting(context) == 1;
    }
}
