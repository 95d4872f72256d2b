package com.velnenor.home.desktop;

import com.velnenor.flix.util.GestureDetector;

/**
 * Lookup tables that map enum constants to case numbers for switches over gesture events and zoom
 * levels.
 */
final class DesktopViewSwitchMaps {
    static final int[] $SwitchMap$com$sonymobile$flix$util$GestureDetector$GestureEvent = new int[GestureDetector.GestureEvent.values().length];
    static final int[] $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel;

    static {
        // Each entry sits in its own try, so a missing constant leaves only its slot at 0 and the
        // other entries are still filled.
        try {
            $SwitchMap$com$sonymobile$flix$util$GestureDetector$GestureEvent[GestureDetector.GestureEvent.CANCELED - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sonymobile$flix$util$GestureDetector$GestureEvent[GestureDetector.GestureEvent.RELEASED - 1] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Zoom levels map to 1 through 8. Any level not listed stays 0 and falls to the switch
        // default.
        $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel = new int[DesktopView.DesktopZoomLevel.values().length];
        try {
            $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel[DesktopView.DesktopZoomLevel.NORMAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel[DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel[DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel[DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel[DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel[DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel[DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sonymobile$home$desktop$DesktopView$DesktopZoomLevel[DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
    }
}
