package com.velnenor.home.cui;

/**
 * Observer told when the desktop enters and leaves the customization menu.
 */
public interface CuiDesktopObserver {

    /**
     * Called when the customization menu opens.
     */
    void onCuiEnter();

    /**
     * Called when the customization menu closes.
     */
    void onCuiExit();
}
