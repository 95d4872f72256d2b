package com.velnenor.home.permissions;

import android.content.res.Configuration;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;

/**
 * This activity hosts the {@link PersonalizeSearchFragment} in a way that supports using a blurred
 * wallpaper background.
 */
public class PersonalizeSearchActivityBlurred extends PersonalizeSearchActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBlurredWallpaper();
    }

    /**
     * Called only for configuration changes this activity handles itself. The background is
     * reapplied so it matches the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setBlurredWallpaper();
    }

    /**
     * Sets the activity background to a blurred wallpaper.
     */
    private void setBlurredWallpaper() {
        HomeApplication.getHomeWallpaperManager(this).applyBlurredWallpaperActivityBackground(this);
    }
}
