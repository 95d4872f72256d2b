package com.velnenor.home.model;

import android.content.Context;

/**
 * Checks if Home has been updated (FotaUpgradeCheckTask sets the flag)
 */
public final class AppUpdateChecker {

    /**
     * Flag if Home was updated since its last start.
     */
    public boolean mIsAppUpdate;

    final Context mContext;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public AppUpdateChecker(Context context) {
        // Keeps the application context, which outlives any activity context passed in.
        mContext = context.getApplicationContext();
    }
}
