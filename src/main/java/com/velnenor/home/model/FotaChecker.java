package com.velnenor.home.model;

import android.content.Context;

/**
 * Checks if an FOTA upgrade has occurred
 */
public final class FotaChecker {

    /**
     * Flag if FOTA upgrade has occurred.
     */
    public boolean mIsFotaUpgrade;

    final Context mContext;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public FotaChecker(Context context) {
        // Keeps the application context, which outlives any activity context passed in.
        mContext = context.getApplicationContext();
    }
}
