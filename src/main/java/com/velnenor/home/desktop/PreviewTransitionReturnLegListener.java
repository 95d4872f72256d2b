/*
 * Ends the preview transition when its return leg finishes. It clears the back-direction flag and
 * the stored transition animation on the desktop view reached through the forward-leg listener.
 */
package com.velnenor.home.desktop;

import com.velnenor.flix.util.Animation;

final class PreviewTransitionReturnLegListener extends Animation.Listener.Adapter {
    final PreviewTransitionForwardLegListener mForwardLegListener;

    PreviewTransitionReturnLegListener(PreviewTransitionForwardLegListener forwardLegListener) {
        this.mForwardLegListener = forwardLegListener;
    }

    @Override
    public void onFinish(Animation animation) {
        this.mForwardLegListener.desktopView.mPreviewTransitionDirectionBack = false;
        this.mForwardLegListener.desktopView.mPreviewTransitionAnimation = null;
    }
}
