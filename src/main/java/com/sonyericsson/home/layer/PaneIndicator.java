package com.sonyericsson.home.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sonyericsson.home.R;
import com.sonyericsson.util.Dynamics;
import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.SpringDynamics;
import com.sonyericsson.util.ViewCompat;

/**
 * Shows a graphical representation of some array.
 * This is done with arrows and dots i.e. any number of
 * dots can be drawn, and if allowed number of dots are
 * exceeded, arrows indicating further items to be drawn.
 */
public class PaneIndicator extends View {

    /**
     * Max delay between frames for animations.
     */
    private static final int FRAME_DELAY = 16;

    /**
     * Sentinel for "not set yet". A real position or max of -1 cannot be told apart from it, so
     * callers are expected to pass non-negative values.
     */
    private static final int NO_PREVIOUS_VALUE = -1;

    /**
     * A position jump larger than half a step is applied directly, not eased.
     */
    private static final float LARGE_POSITION_DELTA = 0.5f;

    /**
     * The time that the pane indicator should be visible for inactivity.
     */
    private static final long HIDE_TIMEOUT = 1000;

    /**
     * The position tolerance for when we can consider an animation complete.
     */
    private static final float POSITON_TOLERANCE = 1.0f / 255;

    /**
     * The velocity tolerance for when we can consider an animation complete. Note that since we
     * have only 256 different alpha values velocity must be allowed deviate a bit.
     */
    private static final float VELOCITY_TOLERANCE = 0.01f;

    /**
     * Slack in position units: the selected dot must be this far outside the visible window before
     * the window moves, and the window must be scrolled this far before an arrow appears.
     */
    protected static final float MARGIN = 0.1f;

    private static final int MAX_ALPHA = 0xFF;

    protected final float mIndicationDeltaSpace;
    protected Bitmap mIndicationBitmap;
    protected Bitmap mSelectedIndicationBitmap;
    /**
     * Number of dot slots that fit in the view. It is -1 until the first onSizeChanged and then
     * holds a whole number. At zero or below, setPosition skips all offset handling.
     */
    protected float mMaxIndications = -1;
    private Bitmap mLeftArrow;
    private Bitmap mRightArrow;
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;
    protected final Paint mPaint = new Paint();
    protected float mPosition = NO_PREVIOUS_VALUE;
    protected float mMax = NO_PREVIOUS_VALUE;
    private float mOffset = NO_PREVIOUS_VALUE;
    protected float mMult = 1;
    protected SpringDynamics mMaxDynamics;
    protected SpringDynamics mOffsetDynamics;
    protected Dynamics mPositionDynamics;
    private InactiveTimeoutListener mInactiveTimeoutListener;
    protected ViewCompat mViewCompat;
    protected boolean mDoMirror;
    private Runnable mHideRunnable;
    private Runnable mMaxRunnable;
    private Runnable mOffsetRunnable;

    /**
     * Listener for inactive timeout events.
     */
    public interface InactiveTimeoutListener {

        /**
         * Called when the timeout period is over. The pane indicator is likely to be hidden after
         * this event has occurred. Extending classes will receive this event when the indicator
         * should be hidden.
         */
        void onInactiveTimeout();

    }

    /**
     * Creates a new pane indicator view.
     * @param context The context of the indicator.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public PaneIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndicationDeltaSpace = context.getResources().getDimensionPixelSize(
                R.dimen.pane_indicator_indication_interspace);
        mPaint.setAntiAlias(true);

        mMaxDynamics = new SpringDynamics();
        mMaxDynamics.setSpring(100, 0.9f);
        // Steps the max spring once per frame and reposts itself until the spring is at rest. The
        // show() call keeps the indicator visible and redraws it on every frame.
        mMaxRunnable = new Runnable() {
            @Override
            public void run() {
                mMaxDynamics.update(SystemClock.uptimeMillis());
                if (!mMaxDynamics.isAtRest(VELOCITY_TOLERANCE, POSITON_TOLERANCE)) {
                    mViewCompat.postOnAnimation(this, FRAME_DELAY);
                }
                show();
            }
        };
        // This override does nothing, and no runnable here steps these dynamics. Position only
        // changes through setState in setPosition.
        mPositionDynamics = new Dynamics() {
            @Override
            protected void onUpdate(int dt) {
            }
        };
        mOffsetDynamics = new SpringDynamics();
        mOffsetDynamics.setSpring(100, 0.9f);
        // Same per-frame loop as mMaxRunnable, driving the scroll offset of the dot window.
        mOffsetRunnable = new Runnable() {
            @Override
            public void run() {
                mOffsetDynamics.update(SystemClock.uptimeMillis());
                if (!mOffsetDynamics.isAtRest(VELOCITY_TOLERANCE, POSITON_TOLERANCE)) {
                    mViewCompat.postOnAnimation(this, FRAME_DELAY);
                }
                show();
            }
        };
        mFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.indicator_fadein);
        mFadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.indicator_fadeout);
        // Only notifies the listener. Hiding is left to the listener, so without one the indicator
        // stays visible.
        mHideRunnable = new Runnable() {
            @Override
            public void run() {
                if (mInactiveTimeoutListener != null) {
                    mInactiveTimeoutListener.onInactiveTimeout();
                }
            }
        };
        // The runnables above read mViewCompat only when they run, which is after being posted, so
        // creating it last is enough.
        mViewCompat = ViewCompat.newInstance(this);
    }

    public void setOnInactiveTimeoutListener(InactiveTimeoutListener inactiveTimeoutListener) {
        mInactiveTimeoutListener = inactiveTimeoutListener;
    }

    /**
     * Set the appearance of this PaneIndicator.
     * Used to skin the pane indicator.
     * @param mult The scaling factor to apply
     * @param leftArrow The bitmap to use for the left arrow
     * @param rightArrow The bitmap to use for the right arrow
     */
    public void setAppearance(float mult, Bitmap leftArrow, Bitmap rightArrow) {
        mMult = mult;
        mLeftArrow = leftArrow;
        mRightArrow = rightArrow;
        // The scale changes dot spacing, which onSizeChanged uses to derive mMaxIndications.
        requestLayout();
        if (getWidth() > 0) {
            mMaxIndications = (int) ((getWidth() - MARGIN) / (mIndicationDeltaSpace * mMult)
                    - 2.0f);
            setPosition(mPosition, mMax, true);
        }
    }

    /**
     * Call this to show the indicator with a fade in animation.
     */
    public void show() {
        // The fade-in starts only on the transition to visible. Repeated calls while already
        // visible do not restart it.
        if (getVisibility() != VISIBLE) {
            clearAnimation();
            startAnimation(mFadeInAnimation);
            setVisibility(View.VISIBLE);
        }
        // Removing before posting restarts the timeout, so the listener fires HIDE_TIMEOUT ms
        // after the most recent show(), not the first.
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable, HIDE_TIMEOUT);
        invalidate();
    }

    /**
     * Hide the pane indicator.
     * @param animate Fade out with an animation instead of hiding instantly.
     */
    public void hide(boolean animate) {
        if (getVisibility() != View.INVISIBLE) {
            if (animate) {
                clearAnimation();
                startAnimation(mFadeOutAnimation);
            }
            setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the position of the indicator.
     * All parameters are floating point to allow
     * for smooth animations. If number of indications
     * is smaller than maximum amount of indications,
     * set position is calculated from this position.
     * @param position The current 'position'. In spacing of 1 per child. (integer when on child)
     * @param max The maximum of childs to represent.
     */
    public void setPosition(float position, int max) {
        setPosition(position, max, false);
    }

    /**
     * Set the position of the indicator.
     * All parameters are floating point to allow
     * for smooth animations. If number of indications
     * is smaller than maximum amount of indications,
     * set position is calculated from this position.
     * @param position The current 'position'. In spacing of 1 per child. (integer when on child)
     * @param max The maximum of childs to represent.
     *  @param forceUpdate Force update even if new position equals old position
     */
    public void setPosition(float position, int max, boolean forceUpdate) {
        setPosition(position, (float) max, forceUpdate);
    }

    /**
     * Set the position of the indicator.
     * All parameters are floating point to allow
     * for smooth animations. If number of indications
     * is smaller than maximum amount of indications,
     * set position is calculated from this position.
     * @param position The current 'position'. In spacing of 1 per child. (integer when on child)
     * @param max The maximum of childs to represent.
     * @param forceUpdate Force update even if new position equals old position
     */
    public void setPosition(float position, float max, boolean forceUpdate) {
        // The first call has nothing to ease from, so it pins the dynamics to the new position.
        if (mPosition != NO_PREVIOUS_VALUE) {
            // Sub-tolerance moves with an unchanged max are ignored unless forced, as
            // onSizeChanged does.
            if (!forceUpdate
                    && Math.abs(mPosition - position) < POSITON_TOLERANCE && max == mMax) {
                return;
            }
            // If there is a large change we do not want a "loading" animation
            // Loading animations for initial position is always bad
            if (Math.abs(mPosition - position) > LARGE_POSITION_DELTA) {
                mPositionDynamics.setMaxPosition(position);
                mPositionDynamics.setMinPosition(position);
                mPositionDynamics.setState(position, 0, SystemClock.uptimeMillis());
            } else if (mPosition != position) {
                mPositionDynamics.setState(position, 0, SystemClock.uptimeMillis());
            }
        } else {
            mPositionDynamics.setMaxPosition(position);
            mPositionDynamics.setMinPosition(position);
            mPositionDynamics.setState(position, 0, SystemClock.uptimeMillis());
        }
        mPosition = position;
        // Both spring bounds are set to the new max. When max or the slot count is still unset, it
        // snaps. Otherwise the frame loop eases toward the new max. Removing first keeps two loops
        // from running at once.
        if (mMax != max) {
            mMaxDynamics.setMaxPosition(max);
            mMaxDynamics.setMinPosition(max);
            removeCallbacks(mMaxRunnable);
            if (mMax == NO_PREVIOUS_VALUE || mMaxIndications == NO_PREVIOUS_VALUE) {
                mMaxDynamics.setState(max, 0, SystemClock.uptimeMillis());
            } else {
                post(mMaxRunnable);
            }
            mMax = max;
        }
    // Only calculate the offset if necessary, i.e. if we have an indications limit set
        if (mMaxIndications > 0) {
            // Is it the first time the offset is set or do we need to change it?
            boolean doChangeOffset = mMax > mMaxIndications && (
                    mPosition > mOffset + mMaxIndications - 1 + MARGIN
                    || mPosition + MARGIN < mOffset
                    || mOffset + mMaxIndications > mMax);
            if (doChangeOffset) {
                // If this is the first time, no dynamics animation is needed
                boolean isFirstTime = mOffset == NO_PREVIOUS_VALUE;
                if (isFirstTime) {
                    mOffset = 0;
                }
                // When scrolling back, the selected item becomes the first visible slot. Example:
                // position 2.6 gives offset floor(2.6) = 2.
                if (mPosition + MARGIN < mOffset) {
                    mOffset = MathUtil.clamp((float) Math.floor(mPosition),
                            0, mMax - mMaxIndications);
                } else {
                    // When scrolling forward, the selected item becomes the last visible slot.
                    // Example: 5 slots at position 7.3 gives ceil(7.3) - 5 + 1 = 4, which shows
                    // items 4 to 8. Both cases are clamped to 0 through max - slots.
                    mOffset = MathUtil.clamp((float) (Math.ceil(mPosition) - mMaxIndications + 1),
                            0, mMax - mMaxIndications);
                }
                mOffsetDynamics.setMaxPosition(mOffset);
                mOffsetDynamics.setMinPosition(mOffset);
                removeCallbacks(mOffsetRunnable);
                if (isFirstTime) {
                    mOffsetDynamics.setState(mOffset, 0, SystemClock.uptimeMillis());
                } else {
                    post(mOffsetRunnable);
                }
            }
            // When we have enough dots to show all we don't need a non zero offset
            if (mMax <= mMaxIndications && mOffset != 0) {
                mOffsetDynamics.setMaxPosition(0);
                mOffsetDynamics.setMinPosition(0);
                removeCallbacks(mOffsetRunnable);
                post(mOffsetRunnable);
                mOffset = 0;
            }
            // Reached only when a slot count is known, so no fade-in happens before the first
            // layout.
            show();
        }
    }

    /**
     * Initialize resources if they are created just-in-time.
     * Defined in different method to not break child functionality.
     */
    protected void initBitmapsIfNeeded() {
        if (mIndicationBitmap == null) {
            mIndicationBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.home_pagination_deselected);
        }
        if (mSelectedIndicationBitmap == null) {
            mSelectedIndicationBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.home_pagination_selected);
        }
    }

    protected void drawWithoutAlphaModifier(Canvas canvas, int i, Bitmap bitmap, float indicatorPos,
            int iconWidth, int iconHeight, int alpha) {
        mPaint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, indicatorPos - iconWidth, -iconHeight, mPaint);
    }

    protected void drawWithAlphaModifier(Canvas canvas, int i, Bitmap deselectedBitmap,
            Bitmap selectedBitmap, float indicatorPos, int iconWidth, int iconHeight,
            float alphaModifier) {
        // Cross-fade: the two alphas add up to about 255, so the dot moves smoothly from
        // deselected to selected.
        mPaint.setAlpha((int) ((1 - alphaModifier) * MAX_ALPHA));
        canvas.drawBitmap(deselectedBitmap, indicatorPos - iconWidth, -iconHeight, mPaint);
        mPaint.setAlpha((int) (alphaModifier * MAX_ALPHA));
        // Centred on its own size, so the selected bitmap may differ in size from the deselected
        // one.
        canvas.drawBitmap(selectedBitmap, indicatorPos - selectedBitmap.getWidth()
                / 2.0f, -selectedBitmap.getHeight() / 2.0f, mPaint);
    }

    protected void draw(Canvas canvas, int alpha) {
        float delta = mIndicationDeltaSpace * mMult;
        float max = mMaxDynamics.getPosition();
        float indications = Math.min(max, mMaxIndications);
        // Half the span between the first and last dot centres, used to centre the row. Example: 5
        // dots, delta 20 gives 20 * 2 = 40.
        float xoff = mMult * mIndicationDeltaSpace * ((indications - 1.0f) / 2.0f);
        float offset = mOffsetDynamics.getPosition();
        float pos = mPositionDynamics.getPosition();

        // The program logic uses float for position.
        // These are the rounded values used when displaying.
        // This circumvents floating point math issues.
        int startValue = Math.round(offset);
        // Rounded bounds decide which dots exist. Example: offset 3.4 with 5 slots and max 6.6
        // gives start 3 and limit min(7, 8) = 7.
        int limit = (int) Math.min(Math.round(max), startValue + mMaxIndications);

        initBitmapsIfNeeded();

        // Center the row of dots in the view.
        canvas.save();
        canvas.translate(getWidth() / 2.0f - xoff, getHeight() / 2.0f);
        // These are half sizes, so subtracting them centres the bitmap on its slot.
        int iconWidth = mIndicationBitmap.getWidth() / 2;
        int iconHeight = mIndicationBitmap.getHeight() / 2;
        for (int i = startValue; i < limit; ++i) {
            // Calculate the modifier depending on the position (between deselected and selected)
            float indicatorDistance = Math.abs(i - pos);
            float alphaModifier = 0;
            // Only the one or two dots within one step of the position get any selection tint.
            // Example: pos 2.3 gives dot 2 a value of 0.7 and dot 3 a value of 0.3.
            if (indicatorDistance < 1) {
                alphaModifier = 1 - indicatorDistance;
            }
            float indicatorPos;
            if (!mDoMirror) {
                // The unrounded offset is used here, so dots slide smoothly while the spring
                // animates.
                indicatorPos = delta * (i - offset);
            } else {
                // The order is reversed: index startValue lands in the rightmost slot.
                indicatorPos = delta * (limit - startValue - i + offset - 1);
            }
            if (alphaModifier == 0) {
                drawWithoutAlphaModifier(canvas, i, mIndicationBitmap, indicatorPos, iconWidth,
                        iconHeight, MAX_ALPHA);
            } else {
                drawWithAlphaModifier(canvas, i, mIndicationBitmap, mSelectedIndicationBitmap,
                        indicatorPos, iconWidth, iconHeight, alphaModifier);
            }
        }

        if (!mDoMirror) {
            // The left arrow sits one slot before the first dot. It fades in with the scroll
            // amount: offset 0.5 gives alpha 127.
            if (offset > MARGIN && mLeftArrow != null) {
                float indicatorPos = -delta;
                int am = (int) MathUtil.clamp(MAX_ALPHA * offset, 0, MAX_ALPHA);
                mPaint.setAlpha(am);
                canvas.drawBitmap(mLeftArrow, indicatorPos - mLeftArrow.getWidth() / 2.0f,
                        0 - mLeftArrow.getHeight() / 2.0f, mPaint);
            }
            // The right arrow sits one slot past the last dot. Its alpha grows with how far max
            // extends beyond the visible window.
            if (mMaxIndications + offset + MARGIN < max && mRightArrow != null) {
                float indicatorPos = mMaxIndications * delta;
                int am = (int) MathUtil.clamp(MAX_ALPHA * (max - (mMaxIndications + offset)), 0,
                        MAX_ALPHA);
                mPaint.setAlpha(am);
                canvas.drawBitmap(mRightArrow, indicatorPos - mRightArrow.getWidth() / 2.0f,
                        0 - mRightArrow.getHeight() / 2, mPaint);
            }
        } else {
            // In mirrored mode the arrows swap roles, so the left arrow marks items beyond the
            // window.
            if (mMaxIndications + offset + MARGIN < max && mLeftArrow != null) {
                float indicatorPos = -delta;
                int am = (int) MathUtil.clamp(MAX_ALPHA * (max - (mMaxIndications + offset)), 0,
                        MAX_ALPHA);
                mPaint.setAlpha(am);
                canvas.drawBitmap(mLeftArrow, indicatorPos - mLeftArrow.getWidth()
                        / 2.0f, 0 - mLeftArrow.getHeight() / 2, mPaint);
            }
            if (offset > MARGIN && mRightArrow != null) {
                float indicatorPos = mMaxIndications * delta;
                int am = (int) MathUtil.clamp(MAX_ALPHA * offset, 0, MAX_ALPHA);
                mPaint.setAlpha(am);
                canvas.drawBitmap(mRightArrow, indicatorPos - mRightArrow.getWidth()
                        / 2.0f, 0 - mRightArrow.getHeight() / 2, mPaint);
            }
        }

        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        draw(canvas, MAX_ALPHA);
    }

    /**
     * Set if the pane indicator should be drawn with mirrored orientation.
     * @param doMirror
     */
    public void setDoMirror(boolean doMirror) {
        mDoMirror = doMirror;
    }

    /**
     * Returns if the image should be mirrored.
     * @return true if the image should be mirrored.
     */
    public boolean isDoMirror() {
        return mDoMirror;
    }

    /**
     * Removes all callbacks from the internal handler.
     */
    public void removeCallbacks() {
        // Stops both animation loops and any pending inactivity timeout.
        removeCallbacks(mMaxRunnable);
        removeCallbacks(mOffsetRunnable);
        removeCallbacks(mHideRunnable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Two slots are reserved for the arrows. Example: w 300 with spacing 20 gives (299.9 / 20)
        // - 2 = 12.995, which truncates to 12. Narrow views yield zero or a negative count.
        mMaxIndications = (int) ((w - MARGIN) / (mIndicationDeltaSpace * mMult) - 2.0f);
        // Force a re-calculation of the positions
        setPosition(mPosition, mMax, true);
    }
}
