/*
 * Forwards any click on the wallpaper hint grid button to the presenter's onWallpaperHintClicked.
 * The clicked column and row are ignored.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.cui.CuiGridButton;

final class WallpaperHintButtonListener implements CuiGridButton.CuiGridButtonListener {
    private final DesktopPresenter mDesktopPresenter;

    WallpaperHintButtonListener(DesktopPresenter desktopPresenter) {
        this.mDesktopPresenter = desktopPresenter;
    }

    @Override
    public void onCuiGridButtonClicked(int column, int row) {
        this.mDesktopPresenter.onWallpaperHintClicked();
    }
}
