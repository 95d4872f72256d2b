package com.velnenor.home.desktop;

import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.home.statistics.GaTracking;

/**
 * Animation listener that leaves edit mode when the motion starts. When it finishes, it hides the
 * backplate, ends user interaction and reports the uninstall count.
 */
final class ExitEditModeListener extends DynamicsTask.Listener.Adapter {
    final DesktopPresenter this$0;

    ExitEditModeListener(DesktopPresenter desktopPresenter) {
        this.this$0 = desktopPresenter;
    }

    @Override
    public void onStart() {
        this.this$0.mDesktopView.disableEditMode();
    }

    @Override
    public void onFinish() {
        this.this$0.mDesktopView.mEnableBackplate = false;
        this.this$0.mItemLocationManager.setUserInteracting(false);
        GaTracking.sendEvent(this.this$0.getTrackingCategory(), "EditMode", "", this.this$0.mTrackUninstallCount);
    }
}
