/*
 * Watches a system setting and passes each change to GaTracking.setTrackingEnabled, which enables
 * tracking only when the setting reads 1; constructing the object registers it.
 */
package com.velnenor.home.statistics;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.velnenor.gagtmhelper.GaGtmSystemSetting;

final class HomeGaGtmSubscriber extends ContentObserver {

    private static final Uri GA_URI = Settings.System
            .getUriFor("somc.google_analytics_enabled");

    private final Context mContext;

    /**
     * Default constructor.
     *
     * @param context the context to get content resolver from
     */
    public HomeGaGtmSubscriber(Context context) {
        // With no Handler, onChange runs on the thread that delivers the notification.
        super(null);
        mContext = context;
        // False means only changes to this exact URI are reported, not its descendants.
        mContext.getContentResolver().registerContentObserver(GA_URI, false, this);
    }


    @Override
    public void onChange(boolean selfChange) {
        GaTracking.setTrackingEnabled(GaGtmSystemSetting.readSomcGaSetting(mContext) == 1);
    }
}
