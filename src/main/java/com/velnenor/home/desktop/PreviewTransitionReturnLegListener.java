package com.velnenor.home.desktop;

import com.velnenor.flix.util.Animation;

/**
 * Ends the return leg of the preview transition. Clearing the animation reference means no
 * transition is treated as running.
 */
final class PreviewTransitionReturnLegListener extends Animation.Listener.Adapter {
    final PreviewTransitionForwardLegListener this$1;

    PreviewTransitionReturnLegListener(PreviewTransitionForwardLegListener this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onFinish(Animation animation) {
        this.this$1.desktopView.mPreviewTransitionDirectionBack = false;
        this.this$1.desktopView.mPreviewTransitionAnimation = null;
    }
}
