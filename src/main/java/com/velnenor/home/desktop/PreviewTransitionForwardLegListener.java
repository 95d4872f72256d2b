/*
 * When the forward leg of the preview transition finishes, this marks the direction as back and
 * animates the desktop back to the stored start page with duration 750. The new animation is
 * stored in mPreviewTransitionAnimation with a return-leg listener.
 */
package com.velnenor.home.desktop;

import com.velnenor.flix.util.Animation;

final class PreviewTransitionForwardLegListener extends Animation.Listener.Adapter {
    final DesktopView desktopView;

    PreviewTransitionForwardLegListener(DesktopView desktopView) {
        this.desktopView = desktopView;
    }

    @Override
    public void onFinish(Animation animation) {
        this.desktopView.mPreviewTransitionDirectionBack = true;
        // The return-leg listener receives this listener so it can reach the same desktop view
        // when it finishes.
        this.desktopView.mPreviewTransitionAnimation = this.desktopView.setCurrentPage(this.desktopView.mPreviewTransitionStartPosition, new PreviewTransitionReturnLegListener(this), 750L);
    }
}
