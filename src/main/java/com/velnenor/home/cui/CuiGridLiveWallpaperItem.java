/*
 * Wallpaper grid item of type 15 that keeps the WallpaperInfo of a live wallpaper alongside its
 * resource and Item.
 */
package com.velnenor.home.cui;

import android.app.WallpaperInfo;

import com.velnenor.home.data.Item;

/**
 * Grid item for live wallpaper
 */
final class CuiGridLiveWallpaperItem extends CuiGridWallpaperItem {

    final WallpaperInfo mLiveWallpaperInfo;

    public CuiGridLiveWallpaperItem(CuiGridResource resource,
                                    Item item, WallpaperInfo liveWallpaperInfo) {
        super(15, resource, item, null, null);

        mLiveWallpaperInfo = liveWallpaperInfo;
    }
}
