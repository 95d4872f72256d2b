package com.velnenor.home.presenter.view;

import android.support.v4.util.Pools;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * Performs a click animation on a ClickAnimationView by fading in the click effect on press,
 * and fading it out again on release or cancel.
 */
public final class ClickAnimation extends Animation {

    /**
     * The interpolator that will be used when fading in the click press effect
     */
    public static final Interpolator CLICK_PRESS_INTERPOLATOR =
            HomeAnimationUtils.getLinearInterpolator();

    /**
     * The interpolator that will be used when fading out the click press effect
     */
    public static final Interpolator CLICK_RELEASE_INTERPOLATOR =
            HomeAnimationUtils.getLinearInterpolator();

    /**
     * Holds at most 4 recycled animations, and releases beyond that are dropped. SimplePool throws
     * if the same instance is released twice while pooled, so recycle each animation only once.
     */
    private static final Pools.SimplePool<ClickAnimation> sClickAnimationPool =
            new Pools.SimplePool<ClickAnimation>(4);

    protected ClickAnimationView mView;

    private ClickAnimation(ClickAnimationView view) {
        mView = view;
    }

    /**
     * Sets the current click alpha to the view and invalidates it.
     */
    @Override
    public void onUpdate(float value, float progress) {
        // The animated value is a float within the range set by the obtain methods and is rounded
        // to an int alpha. For example, 75.4 becomes 75.
        mView.setClickAlpha(Math.round(value));
        mView.invalidate();
    }

    /**
     * Notifies the view that the click animation is finished.
     */
    @Override
    public void onFinish() {
        mView.onClickAnimationFinish();
    }

    /**
     * Adds the animation to the scene.
     */
    public void addToScene() {
        mView.getScene().addTask(this);
        // Invalidate so that it will draw.
        mView.invalidate();
    }

    /**
     * Removes the animation from the scene.
     */
    public void cancel() {
        // Does not recycle the animation, so the caller still owns it.
        mView.getScene().removeTask(this);
    }

    /**
     * Resets the animation and returns it to the pool.
     */
    public void recycle() {
        // mView is cleared so a pooled animation holds no view. Do not use the instance after this
        // until it is obtained again.
        reset();
        mView = null;
        sClickAnimationPool.release(this);
    }

    /**
     * Gets a ClickAnimation from the pool, or creates a new one if none is available.
     * @param view The view that should be animated.
     */
    private static ClickAnimation obtain(ClickAnimationView view) {
        // acquire returns null when the pool is empty, and a new instance is created then.
        ClickAnimation animation = sClickAnimationPool.acquire();
        if (animation != null) {
            animation.mView = view;
        } else {
            animation = new ClickAnimation(view);
        }
        return animation;
    }

    /**
     * Gets an animation that fades in the click press effect.
     * @param view The view that should be animated.
     */
    public static ClickAnimation obtainPressAnimation(ClickAnimationView view) {
        ClickAnimation animation = obtain(view);
        // Starts from the current alpha, so a press during a release rises from where the fade
        // left off to 150 instead of jumping.
        animation.setRange(animation.mView.getClickAlpha(), 150);
        animation.setDuration(50);
        animation.setInterpolator(CLICK_PRESS_INTERPOLATOR);
        return animation;
    }

    /**
     * Gets an animation that fades out the click press effect.
     * @param view The view that should be animated.
     */
    public static ClickAnimation obtainReleaseAnimation(ClickAnimationView view) {
        ClickAnimation animation = obtain(view);
        // A release always starts at 150, the press peak, whatever the current alpha is.
        animation.setRange(150, 0);
        animation.setDuration(50);
        animation.setInterpolator(CLICK_RELEASE_INTERPOLATOR);
        return animation;
    }

    /**
     * Gets an animation that fades out the click press effect.
     * @param view The view that should be animated.
     */
    public static ClickAnimation obtainCancelAnimation(ClickAnimationView view) {
        ClickAnimation animation = obtain(view);
        // A cancel fades from the current alpha down to 0.
        animation.setRange(animation.mView.getClickAlpha(), 0);
        animation.setDuration(50);
        animation.setInterpolator(CLICK_RELEASE_INTERPOLATOR);
        return animation;
    }

    /**
     * A view that can be used with the ClickAnimation class.
     */
    public interface ClickAnimationView {

        /**
         * @return Returns the scene of the view.
         */
        Scene getScene();

        /**
         * @return Returns the current click alpha used by the view.
         */
        int getClickAlpha();

        /**
         * Sets the current click alpha to be used by the view.
         * @param alpha The alpha value (0 to 255).
         */
        void setClickAlpha(int alpha);

        /**
         * Invalidates the view.
         */
        void invalidate();

        /**
         * Called when the click animation is finished.
         */
        void onClickAnimationFinish();
    }
}
