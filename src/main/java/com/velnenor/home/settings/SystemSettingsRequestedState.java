package com.velnenor.home.settings;

import android.content.Intent;

/**
 * Requested state from the Android system settings.
 */
public final class SystemSettingsRequestedState {

    /**
     * Returns 1 to 5 for a specific picker and 0 otherwise. The wallpaper action is checked before
     * the component, so it needs no component.
     */
    public static int getRequestedStateFromIntent(Intent intent) {
        if (Intent.ACTION_SET_WALLPAPER.equals(intent.getAction())) {
            // Wallpaper picker was requested.
            return 1;
        } else {
            // Any intent without the wallpaper action must carry a component, since getComponent()
            // is dereferenced here.
            String className = intent.getComponent().getClassName();
            if (className != null) {
                switch (className) {

                    // These class names match the rows added by SearchIndexablesProvider, plus the
                    // wallpaper picker.
                    case "com.velnenor.home.WallpaperPicker":
                        // Wallpaper picker was requested.
                        return 1;

                    case "com.velnenor.home.GridSizePicker":
                        // Grid size picker was requested.
                        return 2;

                    case "com.velnenor.home.PaneTransitionPicker":
                        // Transition picker was requested.
                        return 3;

                    case "com.velnenor.home.WidgetPicker":
                        // Widget picker was requested.
                        return 4;

                    case "com.velnenor.home.ShortcutPicker":
                        // Shortcut picker was requested.
                        return 5;

                    default:
                        // No particular settings was requested.
                        return 0;
                }
            }
        }
        return 0;
    }
}
