package com.sonyericsson.home.layer.cui.wallpaper;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.layer.cui.WallpaperInfo;

/**
 * Picker item for another application's wallpaper picker, an activity that handles
 * {@link Intent#ACTION_SET_WALLPAPER}.
 */
public class WallpaperCategoryItem extends Info implements WallpaperInfo {

    private final String mName;
    private final String mPackageName;
    private final String mClassName;

    /**
     * @param name The picker's label.
     * @param icon The picker's icon; the category row shows only the name.
     * @param packageName The picker's package.
     * @param className The picker's activity.
     */
    public WallpaperCategoryItem(String name, Drawable icon, String packageName,
            String className) {
        mName = name;
        mPackageName = packageName;
        mClassName = className;
    }

    public String getName() {
        return mName;
    }

    public String getClassname() {
        return mClassName;
    }

    @Override
    public Intent getIntent() {
        return new Intent(Intent.ACTION_SET_WALLPAPER).setClassName(mPackageName, mClassName);
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public boolean isWallpaperPicker() {
        return true;
    }
}
