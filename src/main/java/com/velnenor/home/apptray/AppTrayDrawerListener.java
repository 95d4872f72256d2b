package com.velnenor.home.apptray;

import com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType;

/**
 * Listener for the events of the app tray drawer.
 */
public interface AppTrayDrawerListener {

    /**
     * Called when an item of the drawer is enabled or disabled.
     *
     * @param type the type of the item
     * @param enabled true if the item is now enabled
     */
    void onAppTrayDrawerItemStateChanged(AppTrayDrawerItemType type, boolean enabled);

    /**
     * Called when the data of the drawer has changed.
     */
    void onAppTrayDrawerDataChanged();

    /**
     * Called when an item of the drawer is clicked.
     *
     * @param itemData the data of the clicked item
     */
    void onAppTrayDrawerItemClicked(AppTrayDrawerAdapter.AppTrayDrawerItemData itemData);

    /**
     * Called when the user clicks outside the drawer.
     */
    void onClickedOutsideAppTrayDrawer();

    /**
     * Called while the drawer is dragged in or out.
     *
     * @param visibilityFactor how much of the drawer shows, from 0 to 1
     */
    void onAppTrayDrawerVisibilityChanged(float visibilityFactor);

    /**
     * Called when the drawer has opened.
     */
    void onAppTrayDrawerOpened();

    /**
     * Called when the drawer has closed.
     */
    void onAppTrayDrawerClosed();
}
