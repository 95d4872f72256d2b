package com.sonyericsson.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Translation (animation that moves the animated view to another location)
 * that causes the view being animated to follow the finger or pointer.
 */
public class FingerFollowTranslateAnimation extends Animation {
    private float mDx;
    private float mDy;

    /**
     * Constructs a FingerFollowTranslateAnimation representing the animation
     * that will cause a view to follow a finger or pointer across the screen.
     */
    public FingerFollowTranslateAnimation() {
        // Very high duration so the animation does not end
        setDuration(Long.MAX_VALUE);
    }

    /**
     * Set translation (movement).
     *
     * @param dx in pixels relative to current x
     * @param dy in pixels relative to current y
     */
    public void setTranslation(float dx, float dy) {
        // These offsets replace the previous ones rather than adding to them, so pass the total
        // distance from the start position.
        mDx = dx;
        mDy = dy;
    }

    /**
     * @see Animation#applyTransformation(float, Transformation)
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // preTranslate applies the shift before any transform already in the matrix.
        // interpolatedTime is ignored.
        t.getMatrix().preTranslate(mDx, mDy);
    }
}
