/*
 * Holds the file paths of a wallpaper's thumbnail and full-size image, as built by
 * ThemeAndWallpaperManager's directory scan. It carries no launch intent or package, and reports
 * that it is an ordinary image choice rather than the wallpaper picker entry.
 */
package com.sonyericsson.home.layer.cui;

import android.content.Intent;

import com.sonyericsson.home.data.Info;

public class StaticWallpaperInfo extends Info implements WallpaperInfo {

    private String mThumbPath;
    private String mImagePath;

    public StaticWallpaperInfo(String thumbPath, String imagePath) {
        mThumbPath = thumbPath;
        mImagePath = imagePath;
    }

    public String getThumbPath() {
        return mThumbPath;
    }

    public void setThumbPath(String thumbPath) {
        mThumbPath = thumbPath;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        return null;
    }

    /**
     * Always false, so code testing WallpaperInfo treats this item as a plain image.
     */
    @Override
    public boolean isWallpaperPicker() {
        return false;
    }
}
