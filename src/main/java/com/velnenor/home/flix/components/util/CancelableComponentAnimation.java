package com.velnenor.home.flix.components.util;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.util.ComponentAnimation;

/**
 * A {@code ComponentAnimation} which can be canceled. The animation stops where it is and is
 * removed from the scene.
 */
public final class CancelableComponentAnimation extends ComponentAnimation {
    /**
     * Constructs a new {@link CancelableComponentAnimation}.
     *
     * @param component The component to animate.
     * @param durationMs The animation duration in milliseconds.
     */
    public CancelableComponentAnimation(Component component, long durationMs) {
        super(component, durationMs);
    }

    /**
     * Cancels the running animation, notifies finish and removes it from the scene.
     */
    public void cancel() {
        // The mStopped check turns repeated cancel calls into no-ops, so finish is notified and
        // the task is removed from the scene at most once.
        if (!mStopped) {
            stop();
            notifyFinish();
            mComponent.getScene().removeTask(this);
        }
    }
}
