/*
 * Lookup tables that turn enum constants into small case numbers for switch statements. Each array
 * is sized to its enum's constant count and filled once at class load. NoSuchFieldError is
 * swallowed so that a constant missing at run time leaves its slot at 0, which matches no case.
 */
package com.velnenor.home.desktop;

import com.velnenor.flix.util.GestureDetector;

final class DesktopViewSwitchMaps {
    static final int[] GESTURE_EVENT_CASES = new int[GestureDetector.GestureEvent.values().length];
    static final int[] ZOOM_LEVEL_CASES;

    static {
        try {
            // CANCELED and RELEASED are used as numbers, so each slot is the value minus one
            // rather than an ordinal. They map to cases 1 and 2.
            GESTURE_EVENT_CASES[GestureDetector.GestureEvent.CANCELED - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            GESTURE_EVENT_CASES[GestureDetector.GestureEvent.RELEASED - 1] = 2;
        } catch (NoSuchFieldError e) {
        }
        // The zoom levels are indexed by ordinal and get cases 1 to 8 in the order below. Any
        // level not listed keeps 0 and falls to the default branch.
        ZOOM_LEVEL_CASES = new int[DesktopView.DesktopZoomLevel.values().length];
        try {
            ZOOM_LEVEL_CASES[DesktopView.DesktopZoomLevel.NORMAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ZOOM_LEVEL_CASES[DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ZOOM_LEVEL_CASES[DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ZOOM_LEVEL_CASES[DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            ZOOM_LEVEL_CASES[DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            ZOOM_LEVEL_CASES[DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            ZOOM_LEVEL_CASES[DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            ZOOM_LEVEL_CASES[DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
    }
}
