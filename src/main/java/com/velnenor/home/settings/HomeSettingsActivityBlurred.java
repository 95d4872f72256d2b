/*
 * Keeps the blurred wallpaper as this settings screen's background. It is applied once in
 * onCreate, again on every configuration change, and again whenever the wallpaper manager reports
 * a new blurred bitmap or an offset change, each time through the same manager call.
 */
package com.velnenor.home.settings;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeWallpaperManager;

/**
 * Blurred version of HomeSettingsActivity. This class uses the blurred wallpaper as
 * background.
 */
public class HomeSettingsActivityBlurred extends HomeSettingsActivity implements
        HomeWallpaperManager.WallpaperListener {

    private HomeWallpaperManager mHomeWallpaperManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(this);

        setBlurredWallpaper();
        // The listener is registered only after the first apply; onDestroy removes it, so the
        // manager stops calling back into a destroyed activity.
        mHomeWallpaperManager.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHomeWallpaperManager.unregisterListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setBlurredWallpaper();
    }

    private void setBlurredWallpaper() {
        mHomeWallpaperManager.applyBlurredWallpaperActivityBackground(this);
    }

    @Override
    public final void onBlurredWallpaperBitmapLoaded(Bitmap bitmap, float blurRadius) {
        setBlurredWallpaper();
    }

    @Override
    public final void onWallpaperOffsetChange(float offsetX, float offsetY) {
        setBlurredWallpaper();
    }
}
