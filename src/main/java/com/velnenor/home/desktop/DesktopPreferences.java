package com.velnenor.home.desktop;

/**
 * Provides preferences values related to Desktop.
 *
 */
public interface DesktopPreferences {

    /**
     * @return The desktop position of the desktop that should be used as home page.
     */
    int getHomePagePosition();

    /**
     * Get the number of desktops that should exist.
     *
     * @return The number.
     */
    int getNumberOfPages();

    /**
     * Get the desktop position of the leftmost desktop.
     *
     * @return The desktop position.
     */
    int getLeftPagePosition();
}
