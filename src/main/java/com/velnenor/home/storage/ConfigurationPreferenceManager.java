/*
 * Keeps configuration values in volatile public fields that any thread can read, with -1 marking a
 * value not yet known. It also returns the private "home_device_config_preferences" store.
 */
package com.velnenor.home.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Used to keep track of configuration changes.
 */
public final class ConfigurationPreferenceManager {

    private final Context mContext;

    public volatile boolean mInitialized = false;
    public volatile int mCurrentSmallestWidthDp = -1;
    public volatile int mOriginalSmallestWidthDp = -1;
    public volatile int mOverlayGridSizeIndex = -1;

    public ConfigurationPreferenceManager(Context context) {
        mContext = context;
    }

    public final SharedPreferences getSharedPreferences() {
        // The store is fetched on each call rather than cached. MODE_PRIVATE limits access to this
        // app.
        return mContext.getSharedPreferences("home_device_config_preferences", Context.MODE_PRIVATE);
    }
}
