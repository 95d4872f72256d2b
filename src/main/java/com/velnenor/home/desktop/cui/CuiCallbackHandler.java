package com.velnenor.home.desktop.cui;

import com.velnenor.home.cui.CuiWallpaperInfo;
import com.velnenor.home.data.Item;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;

import java.util.concurrent.Executor;

/**
 * The interface all CUI-related activities, fragments and views need to implement
 */
public interface CuiCallbackHandler {
    /**
     * To be invoked when a UserSettings.PageTransition is clicked
     */
    void onTransitionClicked(UserSettings.PageTransition transition);


    /**
     * To be invoked when the action to apply the transition effect, selected from the
     * UserSettings.PageTransition's, is clicked.
     */
    void onTransitionApplyButtonClicked(UserSettings.PageTransition selectedTransition);

    /**
     * To be invoked when a GridSizeSetting is clicked
     */
    void onGridSizeClicked(GridSizeSetting setting);

    /**
     * To be invoked when the action to apply the grid size, selected from the GridSizeSetting's,
     * is clicked.
     */
    void onGridSizeApplyButtonClicked(GridSizeSetting selectedSetting);

    /**
     * To be invoked when a live wallpaper is set
     */
    void onLiveWallpaperSet();

    /**
     * To be invoked when a valid CuiWallpaperInfo is selected from the offered list of live
     * wallpapers, photos or third party wallpapers.
     */
    void onWallpaperClicked(CuiWallpaperInfo wallpaperInfo);

    /**
     * To be invoked when a photo path is returned from the photo picker.
     */
    void onWallpaperPhotoPicked(CuiWallpaperInfo wallpaperInfo);

    /**
     * To be invoked when a user has opted to use a third party wallpaper picker in order
     * to try to set any wallpaper possible
     */
    void on3rdPartyWallpaperPickerStarted();

    /**
     * To be invoked when the menu item which links to the default wallpaper picker is clicked.
     */
    void onWallpaperSelectButtonClicked();

    /**
     * To be invoked when the wallpaper cropping done button is clicked and hence the wallpaper is applied.
     */
    void onWallpaperApplyButtonClicked();

    /**
     * To be invoked when the wallpaper cropping cancel button is clicked.
     */
    void onWallpaperCancelButtonClicked();

    /**
     * To be invoked when a history item has been clicked and is handled. Should start the transfer
     * of the item.
     * @param item The item in question.
     */
    void onItemClicked(Item item);

    /**
     * To be invoked when a history item has been long-clicked and is handled.
     * @param item The item in question.
     * @param x The touched x position exposed to the screen.
     * @param y The touched y position exposed to the screen.
     *
     * @return true if handled, false otherwise
     */
    boolean onItemClicked(Item item, int x, int y);

    /**
     * To be invoked when the header of a cui grid is clicked. No item or position is passed along.
     */
    void onGridHeaderClicked();

    /**
     * To be invoked when something in the cui should react on exit
     *
     * @param exitCuiOnly true if it is only the menu that will be closed
     * @param executor executor for the exit work
     */
    void onExitCUIMenu(boolean exitCuiOnly, Executor executor);

    /**
     * To be invoked to set what z level the transferables coming from the cui should be on.
     *
     * @return the cui's z
     */
    float getZTransferCoordinate();

    /**
     * To be invoked when something in the cui wants to open a new cui menu
     */
    void onEnterCUIMenu();

    /**
     * To be invoked when the cui changes from one menu visible to another.
     * @param menu The type of the menu visible
     */
    void onMenuChanged(int menu);
}
