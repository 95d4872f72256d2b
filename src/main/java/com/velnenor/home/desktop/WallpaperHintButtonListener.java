package com.velnenor.home.desktop;

import com.velnenor.home.cui.CuiGridButton;

/**
 * Any cell of the grid button opens the wallpaper hint; column and row are ignored.
 */
final class WallpaperHintButtonListener implements CuiGridButton.CuiGridButtonListener {
    private final DesktopPresenter arg$1;

    WallpaperHintButtonListener(DesktopPresenter desktopPresenter) {
        this.arg$1 = desktopPresenter;
    }

    @Override
    public void onCuiGridButtonClicked(int column, int row) {
        this.arg$1.onWallpaperHintClicked();
    }
}
