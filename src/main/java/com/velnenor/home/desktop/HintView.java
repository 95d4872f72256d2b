package com.velnenor.home.desktop;

import android.view.animation.DecelerateInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;

/**
 * HintView is a Component which contains a hint image.
 */
public final class HintView extends Component {

    /**
     * Listener used to listen for events.
     */
    public interface HintAnimationListener {
        /**
         * Called when the animation out is finished.
         * @param hintView - The hint view completed the animation.
         */
        void onOutAnimationFinish(HintView hintView);
    }

    /**
     * mAnimationType on this object is 0 for fade in and 1 for fade out.
     */
    final HintFadeAnimation mAnimation;
    public final Image mImageView;
    public HintAnimationListener mHintAnimationListener;

    /**
     * Class implementing Animation to animate HintView.
     */
    private static final class HintFadeAnimation extends Animation {
        private final Component mComponent;
        // 0 for fade in, 1 for fade out
        int mAnimationType;

        public HintFadeAnimation(Component component) {
            mComponent = component;
            // A factor of 2.5 makes the fade slow down sharply towards its end.
            setInterpolator(new DecelerateInterpolator(2.5f));
        }

        @Override
        public void onUpdate(float value, float progress) {
            // value is the interpolated alpha between the setRange endpoints; invalidating redraws
            // the image on every frame.
            mComponent.setAlpha(value);
            mComponent.getScene().invalidateComponent(mComponent);
        }
    }

    /**
     * Creates a new instance of HintView
     *
     * @param scene The scene to use.
     * @param width width of the hint component.
     * @param height height of the hint component.
     */
    public HintView(Scene scene, float width, float height) {
        super(scene);

        mImageView = new Image(mScene);
        mImageView.setAlpha(0.5f);
        addChild(mImageView);
        mAnimation = new HintFadeAnimation(mImageView);

        mAnimation.addListener(new Animation.Listener() {

            @Override
            public void onStart() {
                // Intentionally blank
            }

            @Override
            public void onFinish(Animation animation) {
                // Only a finished fade-out is reported; the end of a fade-in is silent.
                if (mHintAnimationListener != null && mAnimation.mAnimationType == 1) {
                    mHintAnimationListener.onOutAnimationFinish(HintView.this);
                }
            }
        });

        setSize(width, height);
    }

    /**
     * Hides the view, clears the bitmap and resets alpha and position of the hint image.
     */
    public void reset() {
        setVisible(false);
        // Unscheduling first stops a fade in progress from writing alpha after the reset below.
        mScene.removeTask(mAnimation);
        mAnimation.reset();
        mImageView.setBitmap(null);
        // 0.5 is the resting alpha, the same value that fade-in targets.
        mImageView.setAlpha(0.5f);
        mImageView.setPosition(0, 0);
    }

    /**
     * Fades the hint image in slowly, unless a fade in animation is already running.
     */
    public void animateIn() {
        runAnimation(0);
    }

    /**
     * Fades the hint image out slowly, unless a fade out animation is already running.
     */
    public void animateOut() {
        runAnimation(1);
    }

    private void runAnimation(int type) {
        boolean running = mScene.getScheduler().hasTask(mAnimation);
        int oldType = mAnimation.mAnimationType;

        // If animation is already running and already has the corresponding type -> do nothing
        if (running && oldType == type) {
            return;
        }

        // The defaults describe a full fade-out: 900 ms from 0.5 to 0. A fade-out that interrupts
        // a fade-in keeps the full 900 ms and only starts from the current alpha.
        long duration = 900;
        float from = 0.5f;
        float to = 0;
        if (type == 0) {
            // if currently animating fade out
            if (running && mAnimation.isRunning() && oldType == 1) {
                // we can use the current alpha from the current animation
                from = mAnimation.getValue();
                // set duration relative to current animation progress
                duration = (long) (mAnimation.getProgress() * duration);
                to = 0.5f;
            } else {
                from = 0.0f;
                to = 0.5f;
            }
        } else if (type == 1) {
            // if currently animating fade in
            if (running && mAnimation.isRunning() && oldType == 0) {
                // we can use the current alpha from the current animation
                from = mAnimation.getValue();
            }
        } else {
            // Any other type jumps straight to alpha 0 with zero duration.
            duration = 0;
            from = 0.0f;
            to = 0.0f;
        }
        // One animation object is reused for every fade, so the hasTask check above stays
        // meaningful.
        mAnimation.reset();
        mAnimation.setRange(from, to);
        mAnimation.setDuration(duration);
        mAnimation.mAnimationType = type;
        // Applying the start alpha right away makes the next drawn frame match the new range.
        mImageView.setAlpha(from);
        mScene.invalidateComponent(mImageView);
        // A task that is already scheduled simply continues with the new range; adding it again is
        // avoided.
        if (!running) {
            mScene.addTask(mAnimation);
        }
    }

    /**
     * Sets alpha value for the hint image.
     * @param alpha the alpha value to set.
     */
    @Override
    public void setAlpha(float alpha) {
        // Alpha is applied to the hint image only, not to this component.
        mImageView.setAlpha(alpha);
    }
}
