package com.velnenor.home.wallpaperprovider;

/**
 * Tells where the desktop pages start on the wallpaper: the smallest horizontal wallpaper offset
 * that the desktop scrolls to. The part of the wallpaper left of it lies under the Google Now page.
 */
public final class WallpaperContentProvider {

    /** The share of the wallpaper's width under each page left of the desktop pages. */
    private static final float OFFSET_PER_PAGE = 0.2f;

    /**
     * @param pagesBeforeDesktop the pages left of the desktop pages: 1 with the Google Now page.
     * @return the smallest wallpaper offset of the desktop pages.
     */
    public static float getWallpaperOffset(int pagesBeforeDesktop) {
        return Math.min(1.0f, pagesBeforeDesktop * OFFSET_PER_PAGE);
    }
}
