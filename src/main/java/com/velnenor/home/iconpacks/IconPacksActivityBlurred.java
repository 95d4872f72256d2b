/*
 * Shows the icon pack picker over the launcher's blurred wallpaper, reapplied on configuration
 * changes and whenever the wallpaper manager reports a new blurred bitmap or offset.
 */
package com.velnenor.home.iconpacks;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeWallpaperManager;

public class IconPacksActivityBlurred extends IconPacksActivity
        implements HomeWallpaperManager.WallpaperListener {

    private HomeWallpaperManager mHomeWallpaperManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(this);
        setBlurredWallpaper();
        // Registered after the first apply and unregistered in onDestroy, so callbacks reach only
        // a live activity.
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
        // Change background when changing to and from landscape/portrait
        setBlurredWallpaper();
    }

    private void setBlurredWallpaper() {
        mHomeWallpaperManager.applyBlurredWallpaperActivityBackground(this);
    }

    /**
     * Both callbacks ignore their arguments and reapply the background from the manager's current
     * state.
     */
    @Override
    public final void onBlurredWallpaperBitmapLoaded(Bitmap bitmap, float scale) {
        setBlurredWallpaper();
    }

    @Override
    public final void onWallpaperOffsetChange(float xOffset, float yOffset) {
        setBlurredWallpaper();
    }
}
