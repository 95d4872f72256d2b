package com.velnenor.home;

import com.velnenor.flix.components.Component;
import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.mainview.MainViewResident;

/**
 * Switches the main view between the desktop and the app tray: it hides the one and shows the
 * other, and gives back the resident now in front.
 */
final class MainViewSwitcher {

    private final Desktop mDesktop;

    private final AppTray mAppTray;

    MainViewSwitcher(Desktop desktop, AppTray appTray) {
        mDesktop = desktop;
        mAppTray = appTray;
    }

    /**
     * Hides the app tray if it shows, and shows the desktop.
     *
     * @return the desktop.
     */
    MainViewResident setDesktop(boolean animate) {
        if (mAppTray.getView().isVisible()) {
            mAppTray.onDefocus();
            if (animate) {
                mAppTray.swipeHide(0f);
            } else {
                mAppTray.abortAnimations();
                mAppTray.setVisible(false);
                mAppTray.mBlurredWallpaperView.setVisible(false);
                mAppTray.onStop();
                mAppTray.onClose();
            }
        }
        mDesktop.show(animate);
        mDesktop.onFocus();
        return mDesktop;
    }

    /**
     * Hides the desktop and shows the app tray on its apps page.
     *
     * @return the app tray.
     */
    MainViewResident setAppTray(boolean animate) {
        mDesktop.onDefocus();
        if (mDesktop.getView().isVisible()) {
            mDesktop.hide(animate);
        }
        mAppTray.swipeShowStart(1);
        if (animate) {
            mAppTray.swipeShow(0f);
        } else {
            Component view = mAppTray.getView();
            view.setY(0f);
            view.setDescendantAlpha(1f);
            mAppTray.mBlurredWallpaperView.setDescendantAlpha(1f);
            mAppTray.onResume();
            mAppTray.initFocus(false);
        }
        mAppTray.onFocus();
        return mAppTray;
    }
}
