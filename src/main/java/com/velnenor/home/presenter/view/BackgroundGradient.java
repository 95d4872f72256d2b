package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;

/**
 * Scene component that renders the home screen background gradient.
 */
public final class BackgroundGradient extends NinePatchImage {

    private final ComponentAnimation mShowAnim = new ComponentAnimation(this);
    private final ComponentAnimation mHideAnim = new ComponentAnimation(this);

    /**
     * Creates a new BackgroundGradient for the given scene.
     * @param scene The scene to add the image to.
     */
    public BackgroundGradient(Scene scene) {
        super(scene);
        // Hide ends invisible and show turns visible at its start, so visibility follows whichever
        // animation ran last.
        mHideAnim.setDuration(200L);
        mHideAnim.setAlpha(1f, 0f);
        mHideAnim.setInvisibleOnEnd(true);
        mShowAnim.setDuration(200L);
        mShowAnim.setAlpha(0f, 1f);
        mShowAnim.setVisibleOnStart();
    }

    /**
     * Shows the background gradient, animated or directly.
     * @param visible If the show should be animated.
     */
    public void show(boolean visible) {
        // Both animations are removed first so that a running one cannot overwrite the new state.
        // false skips the fade and jumps straight to fully shown.
        mScene.removeTask(mShowAnim);
        mScene.removeTask(mHideAnim);
        if (visible) {
            mShowAnim.reset();
            mScene.addTask(mShowAnim);
        } else {
            setAlpha(1f);
            setVisible(true);
        }
    }

    /**
     * Animates the background gradient out.
     */
    public void hide() {
        mScene.removeTask(mShowAnim);
        mScene.removeTask(mHideAnim);
        mHideAnim.reset();
        mScene.addTask(mHideAnim);
    }
}
