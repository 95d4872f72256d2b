package com.velnenor.home.desktop;

import com.velnenor.home.cui.CuiGridView;

/**
 * Turns touch back on for the grid view. Grid dividers return only while the preview sub-menu
 * state holds.
 */
final class ReenableGridSizeMenuRunnable implements Runnable {
    private final DesktopPresenter arg$1;
    private final CuiGridView arg$2;

    ReenableGridSizeMenuRunnable(DesktopPresenter desktopPresenter, CuiGridView cuiGridView) {
        this.arg$1 = desktopPresenter;
        this.arg$2 = cuiGridView;
    }

    @Override
    public void run() {
        DesktopPresenter desktopPresenter = this.arg$1;
        CuiGridView cuiGridView = this.arg$2;
        if (desktopPresenter.isInCuiPreviewSubMenuState()) {
            desktopPresenter.mDesktopView.enableGridDividersIfNeeded();
        }
        // Touch is enabled whatever the state, so the grid is never left untouchable once this
        // runs.
        cuiGridView.mTouchAreaEnabled = true;
    }
}
