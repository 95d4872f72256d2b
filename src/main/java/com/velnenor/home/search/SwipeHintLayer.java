/*
 * Draws a dimmed circle whose lower edge follows a downward swipe from the top of the scene, and
 * opens the app tray on an upward swipe. The swipe detector's callbacks set the circle's offset,
 * alpha and x position. A single SearchHintAnimation is reused for three phases: the start
 * fade-in, the cancel retreat and the open sweep. mCurrentAnimation tells updateAnimationProgress
 * how to read the animated value. The finish listener hides the layer after a cancel or open and
 * resets the state to idle.
 */
package com.velnenor.home.search;

import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.GraphicsUtils;

public class SwipeHintLayer extends Component implements DownUpSwipeGestureDetector.DownUpSwipeListener {

    /**
     * These are the values of mCurrentAnimation. A new down swipe is accepted only while the state
     * is idle.
     */
    private static final int CURRENT_ANIMATION_IDLE = 0;

    private static final int CURRENT_ANIMATION_START = 1;

    private static final int CURRENT_ANIMATION_CANCEL = 2;

    private static final int CURRENT_ANIMATION_OPEN = 3;

    /**
     * Sets mMaxHintHeight to 20% of the scene height, the offset at which alpha reaches 1. For
     * example, 1920 px gives 384 px.
     */
    private static final float Y_FRACTION_TO_REVEAL_FULL_CIRCLE = 0.2f;

    /**
     * Makes the circle four times the scene width in radius, so only a nearly flat bottom edge
     * shows. For example, a width of 1080 gives a radius of 4320.
     */
    private static final float CIRCLE_RADIUS_WIDTH_SCALE = 4f;

    private static final long DRAW_START_ANIMATION_DURATION_MS = 300;

    private static final long DRAW_CANCEL_ANIMATION_DURATION_MS = 110;

    private static final long DRAW_OPEN_ANIMATION_DURATION_MS = 150;

    /**
     * The finger distance is halved before clamping, so a 300 px drag counts as 150 px.
     */
    private static final float DRAG_Y_FRACTION = 0.5f;

    /**
     * The open animation pushes the edge to 1.2 times the scene height, which takes it past the
     * bottom of the scene.
     */
    private static final float OPEN_ANIMATION_SCALE = 1.2f;

    private final FragmentHandler mFragmentHandler;

    private final SearchHintAnimation mSearchHintAnimation;

    private SearchHintAnimationStartedListener mSearchHintAnimationStartedListener;

    SearchHintAnimationFinishedListener mSearchHintAnimationFinishedListener;

    private float mCircleX;

    private float mCircleY;

    private float mMaxHintHeight;

    /**
     * Added to the radius in onDraw. Because the centre sits one radius above the top, the edge
     * lands this many pixels below the top.
     */
    private float mCircleYOffset;

    private float mCircleRadius;

    /**
     * A value from 0 to 1 that is multiplied into mColor's alpha at draw time.
     */
    private float mCircleAlpha;

    private final int mColor;

    /**
     * Set when a down swipe is accepted and cleared on its completion or cancel. Progress updates
     * and cancelSwipe act only while it is set.
     */
    private boolean mSwipeInProgress;

    private boolean mHideStatusBar;

    private boolean mEnabled = true;

    private final boolean mFadeOpenAnimation;

    int mCurrentAnimation = CURRENT_ANIMATION_IDLE;

    private final Interpolator mDragInterpolator;

    public SwipeHintLayer(Scene scene, FragmentHandler fragmentHandler, boolean fadeOpenAnimation) {
        super(scene);
        mColor = ContextCompat.getColor(scene.getContext(), R.color.background_dim_color);
        setPivotPoint(mScene.getPivotPointX(), mScene.getPivotPointY());
        updateOrientation();
        mDragInterpolator = new DecelerateInterpolator(2f);
        mFragmentHandler = fragmentHandler;
        mFadeOpenAnimation = fadeOpenAnimation;

        mSearchHintAnimation = new SearchHintAnimation(this);
        // The start phase falls through to the reset, so the layer stays visible while the finger
        // is still down.
        mSearchHintAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation a) {
                switch (mCurrentAnimation) {
                    case CURRENT_ANIMATION_CANCEL:
                        setVisible(false);
                        break;
                    case CURRENT_ANIMATION_OPEN:
                        setVisible(false);
                        if (mSearchHintAnimationFinishedListener != null) {
                            mSearchHintAnimationFinishedListener.onSearchHintAnimationFinished();
                        }
                        break;
                    case CURRENT_ANIMATION_IDLE:
                    default:
                        // Do nothing.
                }

                // Returning to idle lets onDownSwipeStarted accept the next swipe and lets
                // onDownSwipeProgress set alpha directly.
                mCurrentAnimation = CURRENT_ANIMATION_IDLE;
            }
        });

        prepareForDrawing();
        setVisible(false);
    }

    /**
     * Set if the status bar should be hidden or not, when the swipe hint is active.
     *
     * @param hide Status bar should be hidden.
     */
    public void setHideStatusBar(boolean hide) {
        mHideStatusBar = hide;
    }

    /**
     * Updates the scene geometry, allowing for orientation changes.
     */
    public void updateOrientation() {
        mMaxHintHeight = mScene.getHeight() * Y_FRACTION_TO_REVEAL_FULL_CIRCLE;
        mCircleRadius = mScene.getWidth() * CIRCLE_RADIUS_WIDTH_SCALE;
        // The centre is one radius above the top, so with no offset the circle just touches the
        // top edge.
        mCircleY = -mCircleRadius;
        setSizeTo(mScene);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(GraphicsUtils.multiplyAlpha(mColor, mCircleAlpha));
        canvas.drawCircle(mCircleX, mCircleY, mCircleRadius + mCircleYOffset, mPaint);
    }

    /**
     * Set a listener, listening to the start-event of the open-animation.
     *
     * @param listener The listener to set. Pass in null to clear any listener,
     *            that has been set previously.
     */
    public void setOpenAnimationStartedListener(SearchHintAnimationStartedListener listener) {
        mSearchHintAnimationStartedListener = listener;
    }

    /**
     * Set a listener, listening to the finish-event of the open-animation.
     *
     * @param listener The listener to set. Pass in null to clear any listener,
     *            that has been set previously.
     */
    public void setOpenAnimationFinishedListener(SearchHintAnimationFinishedListener listener) {
        mSearchHintAnimationFinishedListener = listener;
    }

    @Override
    public void onDownSwipeStarted(float currentY, float x) {
        // A swipe that begins during a cancel or open animation is ignored entirely, because
        // mSwipeInProgress stays false and later progress calls do nothing.
        if (mEnabled && mCurrentAnimation == CURRENT_ANIMATION_IDLE) {
            setVisible(true);
            // Example with a scene height of 1920 and a limit of 384: currentY 600 gives 300,
            // below the limit, and calculateDragY turns that into about 299.
            currentY = Math.min(DRAG_Y_FRACTION * currentY, mMaxHintHeight);
            mCircleYOffset = calculateDragY(currentY);
            // Alpha begins at 0, and the start animation fades it toward the value the offset
            // implies.
            mCircleAlpha = 0f;
            mCircleX = x;
            mSwipeInProgress = true;
            runStartSwipeAnimation();
        }
    }

    @Override
    public void onDownSwipeProgress(float currentY, float x) {
        if (mEnabled && mSwipeInProgress) {
            currentY = Math.min(DRAG_Y_FRACTION * currentY, mMaxHintHeight);
            mCircleYOffset = calculateDragY(currentY);
            // While the start animation runs, updateAnimationProgress owns alpha. After it ends,
            // alpha follows the offset directly, reaching 1 at mMaxHintHeight.
            if (mCurrentAnimation != CURRENT_ANIMATION_START) {
                mCircleAlpha = mCircleYOffset < mMaxHintHeight ?
                    mCircleYOffset / mMaxHintHeight : 1f;
            }
            mCircleX = x;
            mScene.invalidate();
        }
    }

    /**
     * The input is already clamped to mMaxHintHeight, so the progress stays at or below 1. The
     * decelerate curve 1-(1-t)^4 shrinks short pulls the most: 96 of 384 gives t=0.25 and about 66
     * px. The result never exceeds y.
     */
    private float calculateDragY(float y) {
        float pullProgressMax = y / mMaxHintHeight;
        return mDragInterpolator.getInterpolation(pullProgressMax) * y;
    }

    /**
     * Animation callback for {@link SearchHintAnimation}.
     *
     * @param animationTime The current animation value.
     */
    protected void updateAnimationProgress(float animationTime) {
        // In the start phase the value, from 0 to 1, scales the alpha that the offset implies. In
        // the other phases the value is the offset itself.
        switch (mCurrentAnimation) {
            case CURRENT_ANIMATION_START:
                mCircleAlpha = (mCircleYOffset < mMaxHintHeight ?
                        mCircleYOffset / mMaxHintHeight : 1f) * animationTime;
                break;
            default:
                mCircleYOffset = animationTime;
                if (mCircleYOffset < mMaxHintHeight) {
                    mCircleAlpha = mCircleYOffset / mMaxHintHeight;
                } else if (mFadeOpenAnimation) {
                    // Fade-open example at height 1920: an offset of 960 gives alpha 0.5, and the
                    // final 2304 gives 0.
                    mCircleAlpha = mCircleYOffset < mScene.getHeight() ?
                            (1 - (mCircleYOffset / mScene.getHeight())) : 0f;
                } else {
                    mCircleAlpha = 1;
                }
        }
        mScene.invalidate();
    }

    @Override
    public void onDownSwipe() {
        if (mEnabled) {
            mSwipeInProgress = false;
            // Unlike onDownSwipeStarted, this callback does not check mSwipeInProgress or the
            // current state. The started listener is notified after the open animation is queued.
            runOpenAnimation();
            // Open animation started
            if (mSearchHintAnimationStartedListener != null) {
                mSearchHintAnimationStartedListener.onSearchHintAnimationStarted();
            }
        }
    }

    @Override
    public void onDownSwipeCanceled() {
        // Animates a retreat only if a down swipe is in progress.
        cancelSwipe();
    }

    /**
     * Up swipes draw nothing. Only their completion has an effect.
     */
    @Override
    public void onUpSwipeStarted(float currentY, float x) {}

    @Override
    public void onUpSwipeProgress(float currentY, float x) {}

    @Override
    public void onUpSwipe() {
        if (mEnabled) {
            mSwipeInProgress = false;
            // Opens the app tray and records a swipe-up launch only when the desktop is showing.
            if (mFragmentHandler.isDesktopShown()) {
                mFragmentHandler.showApptray(true, true);
                TrackingUtil.trackLaunch("desktop",
                        TrackingInput.create("gesture", "swipe_up"),
                        new TrackingTarget("apptray"));
            }
        }
    }

    @Override
    public void onUpSwipeCanceled() {
        // Clears the flag with no animation, since nothing was drawn for an up swipe.
        mSwipeInProgress = false;
    }

    /**
     * Repeating the same value does nothing. Disabling mid-swipe runs the cancel animation.
     */
    public void setEnabled(boolean enabled) {
        if (enabled != mEnabled) {
            mEnabled = enabled;

            if (!enabled) {
                cancelSwipe();
            }
        }
    }

    private void cancelSwipe() {
        if (mSwipeInProgress) {
            mSwipeInProgress = false;
            runCancelSwipeAnimation();
        }
    }

    private void runStartSwipeAnimation() {
        // Each phase removes the shared animation, resets it, sets its range and duration, and
        // records the state before adding it back. This means a restart replaces any running
        // phase, and both the update and finish callbacks see the new state.
        mScene.removeTask(mSearchHintAnimation);
        mSearchHintAnimation.reset();
        mSearchHintAnimation.setRange(0f, 1f);
        mSearchHintAnimation.setDuration(DRAW_START_ANIMATION_DURATION_MS);

        mCurrentAnimation = CURRENT_ANIMATION_START;
        mScene.addTask(mSearchHintAnimation);

        // The status bar is hidden when a swipe starts. Only the cancel path shows it again, and
        // the open path keeps it hidden.
        if (mHideStatusBar) {
            mFragmentHandler.showStatusBar(false);
        }
    }

    private void runCancelSwipeAnimation() {
        mScene.removeTask(mSearchHintAnimation);
        mSearchHintAnimation.reset();
        // Animates the offset from its current value back to 0 over 110 ms, with alpha falling in
        // step through offset/max.
        mSearchHintAnimation.setRange(mCircleYOffset, 0f);
        mSearchHintAnimation.setDuration(DRAW_CANCEL_ANIMATION_DURATION_MS);

        mCurrentAnimation = CURRENT_ANIMATION_CANCEL;
        mScene.addTask(mSearchHintAnimation);

        if (mHideStatusBar) {
            mFragmentHandler.showStatusBar(true);
        }
    }

    private void runOpenAnimation() {
        if (mHideStatusBar) {
            mFragmentHandler.showStatusBar(false);
        }

        mScene.removeTask(mSearchHintAnimation);
        mSearchHintAnimation.reset();
        // The range runs from the current offset to 1.2 times the height; for example, from 299 to
        // 2304 over 150 ms.
        mSearchHintAnimation.setRange(mCircleYOffset, mScene.getHeight() * OPEN_ANIMATION_SCALE);
        mSearchHintAnimation.setDuration(DRAW_OPEN_ANIMATION_DURATION_MS);

        mCurrentAnimation = CURRENT_ANIMATION_OPEN;
        mScene.addTask(mSearchHintAnimation);
    }

    /** An interface for listening to the start of the search hint animation (Only called on open) */
    public interface SearchHintAnimationStartedListener {
        void onSearchHintAnimationStarted();
    }

    /** An interface for listening to the end of the open animation. */
    public interface SearchHintAnimationFinishedListener {
        /**
         * Called from the finish listener only when the finished phase was open, and after the
         * layer has been hidden.
         */
        void onSearchHintAnimationFinished();
    }

}
