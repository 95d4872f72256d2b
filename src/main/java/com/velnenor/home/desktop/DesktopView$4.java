package com.velnenor.home.desktop;

import com.velnenor.flix.components.ButtonListener;

/**
 * Click on a page's delete button. It reports the page index fixed when the listener was made.
 */
final class DesktopView$4 extends ButtonListener.Adapter {
    final int val$index;
    final DesktopView val$instance;

    DesktopView$4(DesktopView desktopView, int i) {
        this.val$instance = desktopView;
        this.val$index = i;
    }

    @Override
    public void onClick() {
        this.val$instance.notifyDeletePageClicked(this.val$index);
    }
}
