/*
 * Clears the presenter's show-animation reference when the slide started by
 * showShowingMenuAfterTransfer finishes, so cancelAnimations skips a finished task.
 */
package com.velnenor.home.desktop.cui;

import com.velnenor.flix.util.Animation;

public final class ShowAnimationFinishListener extends Animation.Listener.Adapter {
    final CuiPresenter presenter;

    public ShowAnimationFinishListener(CuiPresenter cuiPresenter) {
        this.presenter = cuiPresenter;
    }

    public final void onFinish(Animation animation) {
        this.presenter.mShowAnimation = null;
    }
}
