package com.sonyericsson.home.layer.cui;

/**
 * Interface for wallpaper item data. The interface allows the Wallpaper picker
 * implementation to check if an Info is a Wallpaper picker choice.
 */
public interface WallpaperInfo {
    /**
     * Returns whether or not this is a wallpaper picker choice item.
     *
     * @return true if this is a wallpaper picker item; false if not.
     */
    boolean isWallpaperPicker();
}
