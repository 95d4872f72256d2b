/*
 * Builds a wiggle for a component as a set of timed animations on its scale and Z rotation. The
 * component grows to 1.1x while tilting to 15 degrees. It then swings side to side with a
 * shrinking amplitude of 15, 11, 8 and 6 degrees, and finally settles back to 0 degrees and 1.0x.
 * Each start offset is the previous start plus its duration, so the steps run back to back for 973
 * ms.
 */
package com.velnenor.home.ui.pageview;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.home.presenter.HomeAnimationUtils;

public final class WiggleAnimation extends AnimationSet {
    public WiggleAnimation(Component component) {
        Interpolator decelerate = HomeAnimationUtils.getDecelerateInterpolator();
        Interpolator accelerate = HomeAnimationUtils.getAccelerateInterpolator();
        // Lazily create the shared accelerate-decelerate interpolator
        if (HomeAnimationUtils.sAccelerateDecelerateInterpolator == null) {
            // This is a shared static, so the first wiggle creates the interpolator and later ones
            // reuse it.
            HomeAnimationUtils.sAccelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        }
        Interpolator accelerateDecelerate = HomeAnimationUtils.sAccelerateDecelerateInterpolator;
        // The scale-up and the first tilt both start at 0 and last 200 ms, so they run together.
        ComponentAnimation scaleUp = new ComponentAnimation(component, 200, 0);
        scaleUp.setInterpolator(accelerate);
        scaleUp.setScaling(1.0f, 1.1f);
        addAnimation(scaleUp);
        ComponentAnimation rotateStart = new ComponentAnimation(component, 200, 0);
        rotateStart.setInterpolator(accelerate);
        rotateStart.setRotationZ(0.0f, 15.0f);
        addAnimation(rotateStart);
        // Each swing begins at the angle where the previous rotation ended, so the motion stays
        // continuous. The durations shorten in pairs: 134, then 118, then 102 ms.
        ComponentAnimation swingOne = new ComponentAnimation(component, 134, 200);
        swingOne.setInterpolator(accelerateDecelerate);
        swingOne.setRotationZ(15.0f, -15.0f);
        addAnimation(swingOne);
        ComponentAnimation swingTwo = new ComponentAnimation(component, 134, 334);
        swingTwo.setInterpolator(accelerateDecelerate);
        swingTwo.setRotationZ(-15.0f, 11.0f);
        addAnimation(swingTwo);
        ComponentAnimation swingThree = new ComponentAnimation(component, 118, 468);
        swingThree.setInterpolator(accelerateDecelerate);
        swingThree.setRotationZ(11.0f, -11.0f);
        addAnimation(swingThree);
        ComponentAnimation swingFour = new ComponentAnimation(component, 118, 586);
        swingFour.setInterpolator(accelerateDecelerate);
        swingFour.setRotationZ(-11.0f, 8.0f);
        addAnimation(swingFour);
        ComponentAnimation swingFive = new ComponentAnimation(component, 102, 704);
        swingFive.setInterpolator(accelerateDecelerate);
        swingFive.setRotationZ(8.0f, -6.0f);
        addAnimation(swingFive);
        // Starts at 806 (704 + 102) and undoes both the last tilt and the 1.1x scale, easing to
        // rest.
        ComponentAnimation settle = new ComponentAnimation(component, 167, 806);
        settle.setInterpolator(decelerate);
        settle.setRotationZ(-6.0f, 0.0f);
        settle.setScaling(1.1f, 1.0f);
        addAnimation(settle);
    }
}
