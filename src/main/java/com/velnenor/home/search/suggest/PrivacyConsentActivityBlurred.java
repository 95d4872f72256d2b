package com.velnenor.home.search.suggest;

import android.content.res.Configuration;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;

/**
 * This class is an equal to the {@link PrivacyConsentActivity}, except it sets a blurred wallpaper
 * behind it.
 */
public class PrivacyConsentActivityBlurred extends PrivacyConsentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied after super.onCreate has set up the consent fragment.
        setBlurredWallpaper();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplied on every configuration change this activity receives.
        setBlurredWallpaper();
    }

    private void setBlurredWallpaper() {
        HomeApplication.getHomeWallpaperManager(this).applyBlurredWallpaperActivityBackground(this);
    }
}
