package com.velnenor.home.desktop;

import com.velnenor.flix.components.ButtonListener;

/**
 * Click on a page's select-as-home-page button. It passes the page index fixed when the listener
 * was made. Nothing happens while no listener is set.
 */
final class DesktopView$3 extends ButtonListener.Adapter {
    final int val$index;
    final DesktopView val$instance;

    DesktopView$3(DesktopView desktopView, int i) {
        this.val$instance = desktopView;
        this.val$index = i;
    }

    @Override
    public void onClick() {
        DesktopView these = this.val$instance;
        int pageIdx = this.val$index;
        if (these.mSelectHomePageListener != null) {
            these.mSelectHomePageListener.onSelectAsHomePageClicked(pageIdx);
        }
    }
}
