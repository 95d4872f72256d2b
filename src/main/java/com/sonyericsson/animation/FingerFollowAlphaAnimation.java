package com.sonyericsson.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.sonyericsson.util.MathUtil;

/**
 * Fade animation that causes the view being animated to be transparent at a
 * certain stage of the animation. Can be used to make a view disappear when
 * the finger or a pointer has moved too far away from the view being animated.
 */
public class FingerFollowAlphaAnimation extends Animation {
    private float mAlpha;

    /**
     * Constructor of the FingerFollowAlphaAnimation class.
     */
    public FingerFollowAlphaAnimation() {
        // With the longest possible duration, time never ends the animation, and only setAlpha()
        // changes what it shows.
        setDuration(Long.MAX_VALUE);
    }

    /**
     * Sets the transparency (alpha) of the view being animated.
     *
     * @param alpha The alpha level
     */
    public void setAlpha(float alpha) {
        // Values outside 0..1 are clamped. For example, 1.4 becomes 1 and -0.2 becomes 0.
        mAlpha = MathUtil.clamp(alpha, 0, 1);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime is ignored; the last value passed to setAlpha() is applied on every
        // frame.
        t.setAlpha(mAlpha);
    }
}
