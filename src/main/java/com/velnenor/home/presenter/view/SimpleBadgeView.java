package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * A Badge that plays simple animations when showing and hiding.
 */
public class SimpleBadgeView extends Image {

    /**
     * Tracks the requested state, not animation progress: it flips at once, so a repeated show()
     * or hide() during an animation is ignored.
     */
    private boolean mShowing;
    private ComponentAnimation mBadgeAnim;
    /**
     * The scaling the badge animates to when shown and from when hidden.
     */
    float mMaxScaling = 1.0f;


    /**
     * Creates a new SimpleBadgeView.
     *
     * @param scene the scene to add the view to
     */
    public SimpleBadgeView(Scene scene) {
        super(scene, 0);
        setName("SimpleBadge");
    }

    /**
     * Creates a new SimpleBadgeView.
     *
     * @param scene the scene to add the view to
     * @param bitmap the initial bitmap to show
     */
    public SimpleBadgeView(Scene scene, Bitmap bitmap) {
        super(scene, bitmap);
        setName("SimpleBadge");
    }

    /**
     * Shows the badge.
     * Does nothing if the badge is already showing.
     */
    public final void show() {
        if (!mShowing) {
            mShowing = true;

            // Removes the running animation first so two animations never drive the scaling at the
            // same time when show() quickly follows hide().
            if (mBadgeAnim != null) {
                getScene().removeTask(mBadgeAnim);
            }
            mBadgeAnim = new ComponentAnimation(this);
            mBadgeAnim.setDuration(200);
            // Always grows from 0, so a show() that interrupts a half-finished hide() jumps to 0
            // first.
            mBadgeAnim.setScaling(0.0f, mMaxScaling);
            mBadgeAnim.setVisibleOnStart();
            mBadgeAnim.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
            mBadgeAnim.addListener(new Animation.Listener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(Animation animation) {
                    // Sets the end scaling explicitly once the animation finishes.
                    SimpleBadgeView.this.setScaling(mMaxScaling);
                }
            });
            getScene().addTask(mBadgeAnim);
        }
    }

   /**
    * Hides the badge.
    * Does nothing if the badge already is hidden.
    */
    public final void hide() {
        if (mShowing) {
            mShowing = false;

            if (mBadgeAnim != null) {
                getScene().removeTask(mBadgeAnim);
            }
            mBadgeAnim = new ComponentAnimation(this);
            mBadgeAnim.setDuration(200);
            // Shrinks from mMaxScaling regardless of the current scaling, the mirror of show().
            mBadgeAnim.setScaling(mMaxScaling, 0.0f);
            mBadgeAnim.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
            mBadgeAnim.setRemoveOnEnd();
            getScene().addTask(mBadgeAnim);
        }
    }
}
