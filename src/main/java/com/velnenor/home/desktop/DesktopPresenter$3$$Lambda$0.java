package com.velnenor.home.desktop;

/**
 * Has the presenter's desktop model recompute its grid size.
 */
final class DesktopPresenter$3$$Lambda$0 implements Runnable {
    private final DesktopPresenter$3 arg$1;

    DesktopPresenter$3$$Lambda$0(DesktopPresenter$3 anonymousClass3) {
        this.arg$1 = anonymousClass3;
    }

    @Override
    public void run() {
        this.arg$1.this$0.mDesktopModel.updateGridSize(false, true, false);
    }
}
