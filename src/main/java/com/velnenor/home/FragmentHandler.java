package com.velnenor.home;

import android.app.Activity;

import com.velnenor.home.model.UserPackage;

/**
 * Actions and queries a fragment can direct at its host. They cover window state (orientation,
 * status bar, opacity, blurred wallpaper), switching between desktop and app tray, and dialog and
 * multi-window state. Implementations supply the activity through getActivityContext().
 */
public interface FragmentHandler {

    /**
     * Finishes the activity.
     */
    void finish();

    /**
     * Cancels the opened dialog if there is one.
     */
    void cancelOpenDialogIfNeeded();

    /**
     * Request orientation lock to portrait.
     *
     * @param lock true to lock the orientation to portrait.
     */
    void lockOrientationToPortrait(boolean lock);

    /**
     * Set the visibility of the blurred wallpaper.
     *
     * @param visible if blurred wallpaper should be visible
     */
    void setBlurredWallpaperVisibility(boolean visible);

    /**
     * Set visibility of the status bar.
     */
    void showStatusBar(boolean show);

    /**
     * Open the widgets menu for a package.
     * @param userPackage The package of the application to open menu for
     */
    void openCuiWidgetsMenuForPackage(UserPackage userPackage);

    /**
     * Set window as opaque, or non-opaque (translucent).
     */
    void setWindowOpaque(boolean opaque);

    /**
     * @return true if status bar is visible
     */
    boolean isStatusBarShown();

    /**
     * @return true if desktop is visible
     */
    boolean isDesktopShown();

    /**
     * @return true if a dialog is opened.
     */
    boolean hasOpenDialog();

    /**
     * @return Get activity context.
     */
    Activity getActivityContext();

    /**
     * @return Get the system time when status bar visibility has last changed
     */
    long getStatusBarVisibilityChangeTimeMs();

    /**
     * Switch to the desktop.
     */
    void showDesktop();

    /**
     * Shows the app tray.
     */
    void showAppTray();

    /**
     * @return {@code true} if Home is in Multi-window mode.
     */
    boolean isHomeInMultiWindowMode();
}
