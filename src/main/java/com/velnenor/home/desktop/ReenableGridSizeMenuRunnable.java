/*
 * Re-enables touch on a grid-size menu view. It first turns grid dividers back on, but only if the
 * presenter is still in the CUI preview sub-menu state when this runs.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.cui.CuiGridView;

final class ReenableGridSizeMenuRunnable implements Runnable {
    private final DesktopPresenter mDesktopPresenter;
    private final CuiGridView mGridView;

    ReenableGridSizeMenuRunnable(DesktopPresenter desktopPresenter, CuiGridView cuiGridView) {
        this.mDesktopPresenter = desktopPresenter;
        this.mGridView = cuiGridView;
    }

    @Override
    public void run() {
        // The state is checked when the runnable runs, not when it was created, so leaving that
        // state in between skips the dividers.
        if (this.mDesktopPresenter.isInCuiPreviewSubMenuState()) {
            this.mDesktopPresenter.mDesktopView.enableGridDividersIfNeeded();
        }
        this.mGridView.mTouchAreaEnabled = true;
    }
}
