package com.velnenor.home.presenter;

import android.app.ActivityOptions;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.home.HomeKeyboardFocusManager;

/**
 * Shared utility functions for animations in the home screen.
 */
public final class HomeAnimationUtils {
    /**
     * Interpolators are created on first use and then shared by all callers.
     */
    private static Interpolator sFastOutSlowInInterpolator;
    private static Interpolator sLinearInterpolator;
    private static Interpolator sAccelerateInterpolator;
    private static Interpolator sDecelerateInterpolator;
    public static Interpolator sAccelerateDecelerateInterpolator;

    public static Interpolator getFastOutSlowInInterpolator() {
        if (sFastOutSlowInInterpolator == null) {
            sFastOutSlowInInterpolator = new FastOutSlowInInterpolator();
        }
        return sFastOutSlowInInterpolator;
    }

    public static Interpolator getLinearInterpolator() {
        if (sLinearInterpolator == null) {
            sLinearInterpolator = new LinearInterpolator();
        }
        return sLinearInterpolator;
    }

    public static Interpolator getAccelerateInterpolator() {
        if (sAccelerateInterpolator == null) {
            sAccelerateInterpolator = new AccelerateInterpolator();
        }
        return sAccelerateInterpolator;
    }

    public static Interpolator getDecelerateInterpolator() {
        if (sDecelerateInterpolator == null) {
            sDecelerateInterpolator = new DecelerateInterpolator();
        }
        return sDecelerateInterpolator;
    }

    public static Bundle makeLaunchAnimation(Scene scene, Rect launchBounds) {
        // Clip reveal needs API 23 (M) and launch bounds. Otherwise a custom open animation is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && launchBounds != null) {
            return android.app.ActivityOptions.makeClipRevealAnimation(scene.getView(),
                    launchBounds.left, launchBounds.top, launchBounds.width(),
                    launchBounds.height()).toBundle();
        }
        return android.app.ActivityOptions.makeCustomAnimation(scene.getContext(),
                R.anim.task_open_enter, R.anim.no_anim).toBundle();
    }

    /**
     * Create a fade-in animation for a component.
     * @param component The component to fade in.
     * @param focusManager The focus manager for blocking key events.
     * @return The created animation.
     */
    public static ShowHideAnimation createFadeInAnimation(Component component, HomeKeyboardFocusManager focusManager) {
        final long duration = 150;
        // The duration is given to the constructor and also set explicitly, both 150 ms.
        ShowHideAnimation animation = new ShowHideAnimation(component, duration, true, focusManager);
        animation.setDuration(duration);
        // Starting from the current alpha lets a fade-in interrupt a fade-out part way without a
        // jump.
        animation.setDescendantAlpha(component.getDescendantAlpha(), 1f);
        animation.setVisibleOnStart();
        return animation;
    }

    /**
     * Create a fade-out animation for a component.
     * @param component The component to fade out.
     * @param focusManager The focus manager for blocking key events.
     * @return The created animation.
     */
    public static ShowHideAnimation createFadeOutAnimation(Component component, HomeKeyboardFocusManager focusManager) {
        final long duration = 150;
        ShowHideAnimation animation = new ShowHideAnimation(component, duration, false, focusManager) {
            @Override
            public final void onFinish() {
                super.onFinish();
                // Once faded out and made invisible, alpha is reset to 1 so a later plain
                // setVisible(true) shows the component fully opaque.
                component.setDescendantAlpha(1f);
            }
        };
        animation.setDuration(duration);
        animation.setDescendantAlpha(component.getDescendantAlpha(), 0f);
        animation.setVisibleOnStart();
        animation.setInvisibleOnEnd(true);
        return animation;
    }

    /**
     * Compute the reversed interpolated value, one minus the interpolator's output.
     * Used for animations that need a reverse direction.
     * @param interpolator The interpolator in question.
     * @param t The interpolation input.
     * @return The reversed interpolated value.
     */
    public static float interpolate(Interpolator interpolator, float t) {
        // For example, an interpolated value of 0.25 gives 0.75.
        return 1f + interpolator.getInterpolation(t) * -1f;
    }

    /**
     * Animation used to show/hide components. It blocks key events while running.
     */
    public static class ShowHideAnimation extends ComponentAnimation {
        public final boolean mIsShowAnimation;
        private final HomeKeyboardFocusManager mHomeKeyboardFocusManager;

        public ShowHideAnimation(Component component, long duration, boolean isShowAnimation, HomeKeyboardFocusManager focusManager) {
            super(component, duration);
            mIsShowAnimation = isShowAnimation;
            mHomeKeyboardFocusManager = focusManager;
        }

        /**
         * Key events are blocked from start until the animation finishes or is removed from the
         * scheduler. Clearing in both places means a cancelled animation does not leave keys
         * blocked.
         */
        @Override
        public final void onStart() {
            super.onStart();
            mHomeKeyboardFocusManager.mIsBlockingKeyEvents = true;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            mHomeKeyboardFocusManager.mIsBlockingKeyEvents = false;
        }

        @Override
        public final void onRemovedFrom(Scheduler scheduler) {
            super.onRemovedFrom(scheduler);
            mHomeKeyboardFocusManager.mIsBlockingKeyEvents = false;
        }
    }
}
