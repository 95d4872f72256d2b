/*
 * Draws a large colored circle that drops from above the top edge as the user swipes down, then
 * either pulls it back or grows it past the bottom of the screen. The down-swipe callbacks set the
 * circle's x position, downward offset and opacity. Start, cancel and open each restart the one
 * shared SearchHintAnimation with their own range and duration. mCurrentAnimation tells
 * updateAnimationProgress how to read each progress value, and tells the finish listener whether
 * to hide the layer and notify the finished listener.
 */
package com.velnenor.home.search;

import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.R;
import com.velnenor.home.presenter.view.DownSwipeGestureDetector;
import com.velnenor.home.util.GraphicsUtils;

/**
 * A layer which informs the user that search can be activated.
 */
public class SearchHintLayer extends Component implements DownSwipeGestureDetector.DownSwipeListener {

    /** No animation is running. */
    private static final int ANIMATION_NONE = 0;

    /** The circle fades in as the swipe starts. */
    private static final int ANIMATION_START = 1;

    /** The circle moves back up after a canceled swipe. */
    private static final int ANIMATION_CANCEL = 2;

    /** The circle expands to open search. */
    private static final int ANIMATION_OPEN = 3;

    /**
     * Where are we in the animation?
     */
    private int mCurrentAnimation = ANIMATION_NONE;

    /**
     * Maximum height of the circle, in its "dropped" state.
     */
    private float mMaxHintHeight;

    /**
     * The X center of the circle.
     */
    private float mCircleX;

    /**
     * The Y center of the circle.
     */
    private float mCircleY;

    /**
     * The amount the circle is moved down compared to its default position, typically above the
     * top of the screen.
     */
    private float mCircleYOffset;

    /**
     * The radius of the circle, in its "dropped" state.
     */
    private float mCircleRadius;

    /**
     * The opacity of the circle.
     */
    private float mCircleAlpha;

    /**
     * True if we're currently swiping.
     */
    private boolean mSwipeInProgress;

    /**
     * True if the status bar should be hidden when this effect is used.
     */
    private boolean mHideStatusBar;

    /**
     * Eases the drag so the offset grows quickly at first and levels off as it nears
     * mMaxHintHeight.
     */
    private final Interpolator mDragInterpolator;

    private final int mColor;

    private final FragmentHandler mFragmentHandler;

    /**
     * When true, the open animation fades the circle out as its offset passes mMaxHintHeight; when
     * false it stays opaque until hidden.
     */
    private final boolean mFadeOpenAnimation;

    /**
     * Shared by the start, cancel and open phases; each run removes and resets it before queuing
     * it again.
     */
    private SearchHintAnimation mSearchHintAnimation;

    private SearchHintAnimationStartedListener mSearchHintAnimationStartedListener;

    private SearchHintAnimationFinishedListener mSearchHintAnimationFinishedListener;
    /**
     * While false, swipe callbacks are ignored; see setEnabled.
     */
    private boolean mEnabled = true;

    public interface SearchHintAnimationStartedListener {
        void onSearchHintAnimationStarted();
    }

    public interface SearchHintAnimationFinishedListener {
        void onSearchHintAnimationFinished();
    }

    public SearchHintLayer(final Scene scene, final FragmentHandler fragmentHandler,
            final boolean fadeOpenAnimation) {
        super(scene);
        mColor = ContextCompat.getColor(scene.getContext(), R.color.overview_color);
        setPivotPoint(mScene.getPivotPointX(), mScene.getPivotPointY());
        updateOrientation();
        mDragInterpolator = new DecelerateInterpolator(2);
        mFragmentHandler = fragmentHandler;
        mFadeOpenAnimation = fadeOpenAnimation;
        mSearchHintAnimation = new SearchHintAnimation(this);
        // Runs when any phase completes: cancel and open hide the layer, only open notifies the
        // finished listener, and every phase returns the state to ANIMATION_NONE so a new swipe
        // can begin.
        mSearchHintAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(final Animation animation) {
                switch (mCurrentAnimation) {
                    case ANIMATION_CANCEL:
                        setVisible(false);
                        break;

                    case ANIMATION_OPEN:
                        setVisible(false);
                        if (mSearchHintAnimationFinishedListener != null) {
                            mSearchHintAnimationFinishedListener.onSearchHintAnimationFinished();
                        }
                        break;

                    case ANIMATION_START:
                    default:
                        // Nothing to do.
                        break;
                }
                mCurrentAnimation = ANIMATION_NONE;
            }
        });

        // The layer starts hidden and becomes visible only when a swipe starts.
        prepareForDrawing();
        setVisible(false);
    }

    /** Controls whether the status bar should be hidden when this effect is used */
    public void setHideStatusBar(final boolean hide) {
        mHideStatusBar = hide;
    }

    /**
     * Recalculate sizes, this method must be called when configuration changes occur.
     */
    public void updateOrientation() {
        // Example: with a scene 2000 tall and 1000 wide, the drop stops at 400, the radius is 4000
        // and the center is at y = -4000.
        mMaxHintHeight = 0.2f * mScene.getHeight();
        mCircleRadius = 4f * mScene.getWidth();
        // The center sits one radius above the top, so the circle's bottom edge is at y = 0 and
        // onDraw's extra radius moves that edge down to y = mCircleYOffset.
        mCircleY = -1f * mCircleRadius;
        setSizeTo(mScene);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The base color's alpha is scaled by mCircleAlpha, which the code keeps between 0 and 1.
        mPaint.setColor(GraphicsUtils.multiplyAlpha(mColor, mCircleAlpha));

        canvas.drawCircle(mCircleX, mCircleY, mCircleRadius + mCircleYOffset, mPaint);
    }

    public void setOpenAnimationStartedListener(final SearchHintAnimationStartedListener listener) {
        mSearchHintAnimationStartedListener = listener;
    }

    public void setOpenAnimationFinishedListener(final SearchHintAnimationFinishedListener listener) {
        mSearchHintAnimationFinishedListener = listener;
    }

    @Override
    public void onDownSwipeStarted(final float dragDistanceY, final float touchX) {
        // A new swipe is refused while a cancel or open animation is still running.
        if (mEnabled && mCurrentAnimation == ANIMATION_NONE) {
            setVisible(true);
            // Half the drag distance counts, capped at mMaxHintHeight, so the circle stops once
            // the finger has moved twice the hint height.
            final float boundDistanceY = Math.min(0.5f * dragDistanceY, mMaxHintHeight);
            mCircleYOffset = calculateDragY(boundDistanceY);
            mCircleAlpha = 0;
            mCircleX = touchX;
            mSwipeInProgress = true;
            runStartSwipeAnimation();
        }
    }

    @Override
    public void onDownSwipeProgress(final float dragDistanceY, final float touchX) {
        if (mEnabled && mSwipeInProgress) {
            final float boundDistanceY = Math.min(0.5f * dragDistanceY, mMaxHintHeight);
            mCircleYOffset = calculateDragY(boundDistanceY);
            // While the fade-in runs it owns the alpha; afterwards opacity follows the offset.
            if (mCurrentAnimation != ANIMATION_START) {
                mCircleAlpha = mCircleYOffset < mMaxHintHeight
                        ? (mCircleYOffset / mMaxHintHeight) : 1;
            }
            mCircleX = touchX;
            mScene.invalidate();
        }
    }

    /**
     * Interpolate the y position according to the swipe distance.
     */
    private float calculateDragY(final float dragAmountY) {
        // DecelerateInterpolator(2) gives 1 - (1 - t)^4. Example: mMaxHintHeight 400 and a drag of
        // 400 give a bound of 200, t = 0.5 and an offset of 0.9375 * 200 = 187.5. A bound of 400
        // gives t = 1 and an offset of 400.
        return mDragInterpolator.getInterpolation(dragAmountY / mMaxHintHeight) * dragAmountY;
    }

    protected void updateAnimationProgress(final float progress) {
        switch (mCurrentAnimation) {
            case ANIMATION_START:
                // In the start phase, progress runs over the range 0 to 1 and scales the
                // offset-based alpha, fading the circle in over 300 ms.
                mCircleAlpha = (mCircleYOffset < mMaxHintHeight ? mCircleYOffset / mMaxHintHeight
                        : 1) * progress;
                break;

            case ANIMATION_CANCEL:
            default:
                // In the cancel and open phases, progress is read directly as the offset, matching
                // the ranges those runs set.
                mCircleYOffset = progress;
                if (mCircleYOffset < mMaxHintHeight) {
                    mCircleAlpha = mCircleYOffset / mMaxHintHeight;
                } else {
                    if (mFadeOpenAnimation) {
                        // Example: scene height 2000 and offset 1000 give alpha 0.5; the alpha
                        // reaches 0 at offset 2000, before the open range ends at 2400.
                        mCircleAlpha = (mCircleYOffset < mScene.getHeight()
                                ? 1 - mCircleYOffset / mScene.getHeight() : 0);
                    } else {
                        mCircleAlpha = 1;
                    }
                }
                break;
        }
        mScene.invalidate();
    }

    @Override
    public void onDownSwipe() {
        if (mEnabled) {
            // Ends the drag so later progress callbacks no longer move the circle while it
            // expands.
            mSwipeInProgress = false;
            runOpenAnimation();
            if (mSearchHintAnimationStartedListener != null) {
                mSearchHintAnimationStartedListener.onSearchHintAnimationStarted();
            }
        }
    }

    @Override
    public void onDownSwipeCanceled() {
        cancelSwipe();
    }

    public void setEnabled(final boolean enabled) {
        if (enabled != mEnabled) {
            mEnabled = enabled;
            if (!enabled) {
                // Disabling mid-swipe retracts the circle; enabling only lets later swipes
                // through.
                cancelSwipe();
            }
        }
    }

    private void cancelSwipe() {
        // The guard makes repeated cancels harmless: only an active swipe starts the retract
        // animation.
        if (mSwipeInProgress) {
            mSwipeInProgress = false;
            runCancelSwipeAnimation();
        }
    }

    private void runStartSwipeAnimation() {
        // Removing and resetting first replaces whatever phase was queued.
        mScene.removeTask(mSearchHintAnimation);
        mSearchHintAnimation.reset();
        mSearchHintAnimation.setRange(0, 1);
        mSearchHintAnimation.setDuration(300);
        // Set before addTask so progress and finish callbacks read the new phase.
        mCurrentAnimation = ANIMATION_START;
        mScene.addTask(mSearchHintAnimation);
        if (mHideStatusBar) {
            mFragmentHandler.showStatusBar(false);
        }
    }

    private void runCancelSwipeAnimation() {
        mScene.removeTask(mSearchHintAnimation);
        mSearchHintAnimation.reset();
        // Retracts from the current offset to 0 in 110 ms, then the finish listener hides the
        // layer.
        mSearchHintAnimation.setRange(mCircleYOffset, 0);
        mSearchHintAnimation.setDuration(110);
        mCurrentAnimation = ANIMATION_CANCEL;
        mScene.addTask(mSearchHintAnimation);
        if (mHideStatusBar) {
            // Restores the status bar that runStartSwipeAnimation hid.
            mFragmentHandler.showStatusBar(true);
        }
    }

    /**
     * Run the animation used to open search.
     */
    private void runOpenAnimation() {
        if (mHideStatusBar) {
            mFragmentHandler.showStatusBar(false);
        }
        mScene.removeTask(mSearchHintAnimation);
        mSearchHintAnimation.reset();
        // Grows from the current offset to 1.2 times the scene height, so the circle's edge passes
        // the bottom of the screen.
        mSearchHintAnimation.setRange(mCircleYOffset, 1.2f * mScene.getHeight());
        mSearchHintAnimation.setDuration(150);
        mCurrentAnimation = ANIMATION_OPEN;
        mScene.addTask(mSearchHintAnimation);
    }
}
