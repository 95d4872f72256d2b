/*
 * Runs around a dynamics task that leaves edit mode. At the start the desktop view's edit mode is
 * disabled. At the finish the backplate is turned off, user interaction for item locations ends,
 * and an EditMode tracking event is sent with the presenter's uninstall count.
 */
package com.velnenor.home.desktop;

import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.home.statistics.GaTracking;

final class ExitEditModeListener extends DynamicsTask.Listener.Adapter {
    final DesktopPresenter mDesktopPresenter;

    ExitEditModeListener(DesktopPresenter desktopPresenter) {
        this.mDesktopPresenter = desktopPresenter;
    }

    @Override
    public void onStart() {
        this.mDesktopPresenter.mDesktopView.disableEditMode();
    }

    @Override
    public void onFinish() {
        this.mDesktopPresenter.mDesktopView.mEnableBackplate = false;
        this.mDesktopPresenter.mItemLocationManager.setUserInteracting(false);
        GaTracking.sendEvent(this.mDesktopPresenter.getTrackingCategory(), "EditMode", "", this.mDesktopPresenter.mTrackUninstallCount);
    }
}
