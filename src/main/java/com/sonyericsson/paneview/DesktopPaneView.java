/*
 * Renders the desktop panes as backplates and items through a 3D camera transform, and adds a
 * preview mode in which the panes shrink, tilt and recede, showing buttons to delete a pane, mark
 * the home pane or add a pane. activatePreview, deactivatePreview and setInteractable mainly
 * record flags and a start time. Each dispatchDraw then derives the camera distance, alpha and
 * preview offsets from elapsed time, and keeps posting frames until every animation flag clears.
 * drawBackplate and drawItems call transformCanvas per pane with those values. In preview, touch
 * events are copied and mapped from screen to layout coordinates before the pane logic sees them,
 * and child invalidations are mapped back the other way. removePane, prependPane and appendPane
 * mark a phantom pane, soften the spring, lock touch and move to a neighbour pane; getPaneXOffset
 * and drawBackplate read that phantom state until the movement callback resets it.
 */
package com.sonyericsson.paneview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;
import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.SpringDynamics;

/**
 * A view that implements the Desktop UI
 */
public class DesktopPaneView extends InterceptingPaneView {
    /**
     * Listener for when a pane is removed
     */
    public interface OnPaneRemoveListener {
        /**
         * The pane has been removed.
         */
        void onPaneRemoved();
    }

    /**
     * Listener for when a pane is appended
     */
    public interface OnPaneAppendListener {
        /**
         * The dummy pane at the end has been turned into a real pane.
         */
        void onPaneAppended();
    }

    /**
     * Listener for when a pane is prepended
     */
    public interface OnPanePrependListener {
        /**
         * The dummy pane at the front has been turned into a real pane.
         */
        void onPanePrepended();
    }

    /**
     * Flag if extra debug drawing should be enabled.
     */
    public static final boolean DEBUG_DRAW = false;

    /**
     * Marks the cached pane index bounds and the phantom pane as unset. -1 can't serve, since it
     * is the index of the dummy pane in front of the first pane.
     */
    private static final int INVALID_PANE_INDEX = -2;

    /**
     * Indexes into the location array passed to invalidateChildInParent.
     */
    private static final int CHILD_LEFT_INDEX = 0;

    private static final int CHILD_TOP_INDEX = 1;

    /**
     * Length in milliseconds of the fade between full alpha and FADE_OUT_ALPHA.
     */
    private static final int FADE_ANIMATION_DURATION = 300;

    /**
     * View alpha held after a fade-out; a fade-in always starts from this value.
     */
    private static final float FADE_OUT_ALPHA = 0.4f;

    /**
     * Scale of a pane in preview. The coordinate mapping methods multiply or divide by it, and a
     * finished activation sets the pane-to-width ratio to its inverse.
     */
    private static final float PREVIEW_SCALE = 0.707f;

    /**
     * Factor by which the visible horizontal range outside preview is wider than the pane;
     * onLayout spreads the extra 0.2 of the width evenly on both sides.
     */
    private static final float FOV = 1.2f;

    /**
     * Camera z distance at full preview; during the animations mCameraDistanceBase runs between 0
     * and this value.
     */
    private static final float PREVIEW_CAMERA_DISTANCE_BASE = 240;

    /**
     * Y rotation in degrees for a pane whose offset equals one backplate width; transformCanvas
     * scales it linearly with the offset.
     */
    private static final float PREVIEW_Y_ROTATION_PORT = -10;

    private static final float PREVIEW_Y_ROTATION_LAND = -11;

    /**
     * Fraction of the width (for x) or height (for y) added when mapping layout coordinates to
     * touch coordinates, and subtracted when mapping back.
     */
    private static final float PREVIEW_TRANSLATE = 0.14649999f;

    /**
     * Backplate alpha at full preview; during the preview animations it is scaled by the camera
     * distance progress.
     */
    private static final int PREVIEW_BACKPLATE_ALPHA = 255;

    /**
     * Alpha of the delete or set-home button while it is held down on the current pane.
     */
    private static final int PREVIEW_PRESSED_BUTTON_ALPHA = 127;

    /**
     * Turns the backplate margin integer resources into rates, which onLayout multiplies by the
     * pane height.
     */
    private static final float PREVIEW_BACKPLATE_MARGIN_RATE = 0.0001f;

    /**
     * Overlay tint for a nudged side pane, drawn at a fixed alpha, unlike the pulsing hint.
     */
    private static final int PREVIEW_NUDGE_COLOR = 0xF0AAD020;

    // Fixed RGB stripped in code, alpha dynamically updated.
    private static final int PREVIEW_HINT_COLOR = 0xAAD020;

    /**
     * Peak alpha of the pulsing hint tint; calcHintAlpha swings between 0 and this value.
     */
    private static final int PREVIEW_HINT_ALPHA_BASE = 153;

    /**
     * Length in milliseconds of the preview activate and deactivate animations.
     */
    private static final int PREVIEW_ANIMATION_DURATION = 300;

    /**
     * Half period of the hint pulse in milliseconds: the tint rises from 0 to its peak over this
     * time and falls back over the next.
     */
    private static final int PREVIEW_HINT_ANIMATION_DURATION = 500;

    /**
     * Translucent black used to darken the right padding.
     */
    private static final int RIGHT_PADDING_DARK = 0x80000000;

    /**
     * Holds the current preview progress, from 0 to
     * PREVIEW_CAMERA_DISTANCE_BASE
     */
    private float mCameraDistanceBase;

    /**
     * True from activatePreview until dispatchDraw ends the deactivation animation, so it stays
     * true while the view animates out.
     */
    private boolean mPreview;

    /**
     * Shift of the preview content by the stage difference, along x in landscape and y in
     * portrait. It grows with the camera distance and is undone by the coordinate mapping methods.
     */
    private float mOffsetX;

    private float mOffsetY;

    /**
     * Start time of the running preview animation, on the elapsedRealtime clock.
     */
    private long mPreviewAnimationBeginTime;

    private Interpolator mPreviewAnimationInterpolator = new DecelerateInterpolator();

    private boolean mActivatePreviewAnimating;

    private boolean mDeactivatePreviewAnimating;

    private Interpolator mFadeAnimationInterpolator = new LinearInterpolator();

    /**
     * Start time of the running fade, on the elapsedRealtime clock.
     */
    private long mFadeAnimationBeginTime;

    private boolean mFadeOutAnimating;

    private boolean mFadeInAnimating;

    /**
     * Shared by every transformCanvas call; the camera state is saved and restored around each
     * use, so one pane's rotation doesn't carry into the next.
     */
    private Camera mCamera = new Camera();

    private Matrix mMatrix = new Matrix();

    /**
     * Centre of the pane area. It is the pivot for the camera transform and the point the add-pane
     * button is centred on.
     */
    private int mCenterX;

    private int mCenterY;

    /**
     * Cached lowest and highest pane index that may be shown; INVALID_PANE_INDEX makes
     * minPaneIndex and maxPaneIndex recompute them.
     */
    private int mMinPaneIndex = INVALID_PANE_INDEX;

    private int mMaxPaneIndex = INVALID_PANE_INDEX;

    /**
     * Whether the dummy add-pane backplates and the delete button are drawn; set at preview
     * activation and on each pane add or remove.
     */
    private boolean mIsAddingPaneAllowed;

    private boolean mIsRemovingPaneAllowed;

    /**
     * Pane count limit. While the count is below it, preview offers dummy panes at -1 and
     * mNumberOfPanes.
     */
    private int mMaxNumberOfPanes;

    /**
     * Index of the pane that draws the selected set-home button.
     */
    private int mHomePane;

    /**
     * Pane being removed, or the slot being filled during an add; INVALID_PANE_INDEX when no pane
     * change is running.
     */
    private int mPhantomPane = INVALID_PANE_INDEX;

    private boolean mIsPrependingPane;

    private boolean mIsAppendingPane;

    private boolean mIsRemovingPane;

    /**
     * Set for the whole removal, so onDataChanged ignores notifications until the move to the
     * neighbour pane ends.
     */
    private boolean mIsDataChangeNotificationBlocked;

    /**
     * Horizontal range outside preview in which a rect counts as visible; see isRectVisible.
     */
    private int mVisibleLeft;

    private int mVisibleRight;

    /**
     * Size of the pane area, which excludes the stage, or on extra-large screens the action bar
     * height.
     */
    private int mWidth;

    private int mHeight;

    private Drawable mDummyBackplate;

    private Drawable mAddPaneButton;

    /**
     * Nudge and hint flags for the left and right neighbour; the setters keep each left/right pair
     * mutually exclusive.
     */
    private boolean mNudgeLeftPane;

    private boolean mNudgeRightPane;

    private long mHintPaneAnimationBeginTime;

    private boolean mHintLeftPane;

    private boolean mHintRightPane;

    private Rect mHintRect;

    /**
     * Set by dispatchDraw when it has clipped out the right padding. It tells the code after
     * super.dispatchDraw to restore that clip and darken the strip.
     */
    private boolean mNeedRightPaddingDark;

    private Drawable mDeletePaneButton;

    private Drawable mSetHomePaneButton;

    private Drawable mSelectedSetHomePaneButton;

    /**
     * Button pressed at touch down in preview; drawButtons compares drawables by identity against
     * it to choose the pressed alpha.
     */
    private Drawable mTouchedDrawable;

    /**
     * Backplate margin as a fraction of the pane height, horizontal and vertical.
     */
    private float mBacklateMargeRateX;

    private float mBacklateMargeRateY;

    /**
     * Touch areas of the delete and set-home buttons in layout coordinates. Each is twice the
     * button size and centred on x = mWidth or x = 0 at the backplate top.
     */
    private Rect mRightTopButtonRect;

    private Rect mLeftTopButtonRect;

    /**
     * Stage thickness subtracted from the pane area; 0 on extra-large screens, where
     * mActionBarSize is used instead.
     */
    private final int mStageSize;

    private final Resources mRes;

    private final boolean mIsOrientationLandscape;

    private final boolean mIsScreenExtraLarge;

    /**
     * Sizes used for the preview offset; in landscape the width is also the strip darkened at the
     * right at full preview.
     */
    private final int mCuiPaneWidth;

    private final int mCuiPaneHeight;

    /**
     * Visible horizontal range while preview is settled, recomputed on each preview frame.
     */
    private int mPreviewVisibleLeft;

    private int mPreviewVisibleRight;

    /**
     * Y rotation per backplate width of offset, chosen by orientation.
     */
    private float mRotateDegreeBase;

    private final int mActionBarSize;

    /**
     * Last touch position mapped into layout coordinates.
     */
    private float mMappedTouchEventX;

    private float mMappedTouchEventY;

    /**
     * Creates a new Desktop UI view from an XML declaration
     *
     * @param context The context in which the view runs
     * @param attrs Attributes defined in XML
     */
    public DesktopPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRes = getResources();
        // Orientation is read once, so all later layout and mapping assumes the orientation at
        // construction.
        mIsOrientationLandscape = Configuration.ORIENTATION_LANDSCAPE == mRes.getConfiguration().orientation;
        mIsScreenExtraLarge = HomeApplication.isScreenExtraLarge();
        // Extra-large screens reserve an action bar strip instead of a stage. Other screens lose
        // the stage thickness from the width in landscape and from the height in portrait.
        if (mIsScreenExtraLarge) {
            mStageSize = 0;
            mActionBarSize = mRes.getDimensionPixelSize(R.dimen
                    .stage_cell_height);
        } else {
            mStageSize = mRes.getDimensionPixelSize(mIsOrientationLandscape
                    ? R.dimen.stage_cell_width
                    : R.dimen.stage_cell_height);
            mActionBarSize = 0;
        }
        mCuiPaneWidth = mRes.getDimensionPixelSize(R.dimen.cui_pane_width);
        mCuiPaneHeight = mRes.getDimensionPixelSize(R.dimen.cui_pane_height_large);
        mRotateDegreeBase = getRotateDegreeBase();
        mBackplate = mRes.getDrawable(R.drawable.desktop_pane);
        setBackplateModifiers(0, mRes.getDisplayMetrics().widthPixels);
        mDummyBackplate = mRes.getDrawable(R.drawable.desktop_add_pane);
        mDeletePaneButton = mRes.getDrawable(R.drawable.delete_pane);
        mSetHomePaneButton = mRes.getDrawable(R.drawable.set_home_pane_off);
        mSelectedSetHomePaneButton = mRes.getDrawable(R.drawable.set_home_pane_on);
        // Margin integers become fractions: an integer of 100 gives 0.01, so a 754 px pane height
        // gives a 7 px margin.
        mBacklateMargeRateX = mRes.getInteger(R.integer.desktop_backplate_margin_x)
                * PREVIEW_BACKPLATE_MARGIN_RATE;
        mBacklateMargeRateY = mRes.getInteger(R.integer.desktop_backplate_margin_y)
                * PREVIEW_BACKPLATE_MARGIN_RATE;
        mAddPaneButton = mRes.getDrawable(R.drawable.add_pane);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Geometry depends only on size, so it is recomputed only when the layout changed; the
        // drawables keep their bounds between layouts.
        if (changed) {
            if (mIsScreenExtraLarge) {
                mWidth = right - left;
                mHeight = bottom - top - mActionBarSize;
            } else {
                // Example: portrait 480 x 854 with a 100 px stage gives a 480 x 754 pane area and
                // centre (240, 377).
                if (mIsOrientationLandscape) {
                    mWidth = ((right - left) - mStageSize);
                    mHeight = bottom - top;
                } else {
                    mWidth = right - left;
                    mHeight = ((bottom - top) - mStageSize);
                }
            }
            mCenterX = mWidth / 2;
            mCenterY = mHeight / 2;
            // With FOV 1.2 and width 480 the visible range is -48 to 528, a tenth of the width
            // beyond each side.
            mVisibleLeft = (int) (-(mWidth * (FOV - 1)) / 2);
            mVisibleRight = (int) (mVisibleLeft + (mWidth * FOV));

            // Both margins scale with the height. The backplate extends offsetX left and right and
            // offsetY above and below the pane area, and is shifted down by the action bar.
            int offsetX = (int) (mHeight * mBacklateMargeRateX);
            int offsetY = (int) (mHeight * mBacklateMargeRateY);
            int backplateLeft = -offsetX;
            int backplateTop = mActionBarSize - offsetY;
            int backplateRight = mWidth + offsetX;
            int backplateBottom = mActionBarSize + mHeight + offsetY;

            mBackplate.setBounds(backplateLeft, backplateTop, backplateRight, backplateBottom);
            // The backplate width is mWidth + 2 * offsetX; drawBackplate passes it as bpWidth for
            // rotation and alpha.
            mBackplateWidth = backplateRight + offsetX;

            mDummyBackplate.setBounds(backplateLeft, backplateTop, backplateRight, backplateBottom);

            int deleteButtonWidth = mDeletePaneButton.getIntrinsicWidth();
            int deleteButtonHeight = mDeletePaneButton.getIntrinsicHeight();
            // The delete button sits inside the backplate's top-right corner.
            mDeletePaneButton.setBounds(
                    backplateRight - deleteButtonWidth, backplateTop,
                    backplateRight, backplateTop + deleteButtonHeight);

            if (mRightTopButtonRect == null) {
                mRightTopButtonRect = new Rect();
            }
            // Touch area is larger than the drawn button
            mRightTopButtonRect.set(mWidth - deleteButtonWidth, backplateTop - deleteButtonHeight,
                    mWidth + deleteButtonWidth, backplateTop + deleteButtonHeight);

            int setHomePaneButtonWidth = mSetHomePaneButton.getIntrinsicWidth();
            int setHomePaneButtonHeight = mSetHomePaneButton.getIntrinsicHeight();
            // The rects are created once and then only updated, so callers of the bounds getters
            // keep seeing current values through the same instance.
            if (mLeftTopButtonRect == null) {
                mLeftTopButtonRect = new Rect();
            }

            // Both set-home variants share the top-left corner, so drawButtons can draw either.
            mSetHomePaneButton.setBounds(backplateLeft, backplateTop,
                    backplateLeft + setHomePaneButtonWidth, backplateTop + setHomePaneButtonHeight);
            mSelectedSetHomePaneButton.setBounds(backplateLeft, backplateTop,
                    backplateLeft + setHomePaneButtonWidth, backplateTop + setHomePaneButtonHeight);
            mLeftTopButtonRect.set(-setHomePaneButtonWidth, backplateTop - setHomePaneButtonHeight,
                    setHomePaneButtonWidth, backplateTop + setHomePaneButtonHeight);

            // Half sizes, so the add button is centred on (mCenterX, mCenterY).
            int addPanebuttonWidth = mAddPaneButton.getIntrinsicWidth() / 2;
            int addPanebuttonHeight = mAddPaneButton.getIntrinsicHeight() / 2;
            mAddPaneButton.setBounds(mCenterX - addPanebuttonWidth,
                    mCenterY - addPanebuttonHeight, mCenterX + addPanebuttonWidth,
                    mCenterY + addPanebuttonHeight);
        }
        // Children are laid out by the superclass after the geometry above is set.
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Get the delete pane button bounds.
     *
     * @return the bounds.
     */
    public Rect getDeleteButtonBounds() {
        // Null until the first layout with a change.
        return mRightTopButtonRect;
    }

    /**
     * Get the setHome pane button bounds.
     *
     * @return the bounds.
     */
    public Rect getSetHomePaneButtonBounds() {
        // Null until the first layout with a change.
        return mLeftTopButtonRect;
    }

    /**
     * Returns the right of this view if this is the first pane.
     *
     * @return The right of this view if this is the first pane.
     * @hide
     */
    public int getIntrinsicRight() {
        // Uses the pane width, which in landscape excludes the stage, not the full view width.
        return getLeft() + mWidth;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // All per-frame animation state is derived here before the superclass draws, so
        // drawBackplate and transformCanvas see this frame's values.
        if (mPreview) {
            // 1. handle activate/deactivate animation
            if (mActivatePreviewAnimating || mDeactivatePreviewAnimating) {
                // a. update mCameraDistanceBase
                long animationTimeElapsed = SystemClock.elapsedRealtime()
                        - mPreviewAnimationBeginTime;
                // Elapsed time outside 0..duration ends the animation. With the
                // DecelerateInterpolator, 150 ms into activation gives 0.75 * 240 = 180.
                if (animationTimeElapsed >= 0
                        && animationTimeElapsed <= PREVIEW_ANIMATION_DURATION) {
                    if (mActivatePreviewAnimating) {
                        mCameraDistanceBase = mPreviewAnimationInterpolator
                                .getInterpolation((float) animationTimeElapsed
                                        / PREVIEW_ANIMATION_DURATION)
                                * PREVIEW_CAMERA_DISTANCE_BASE;
                    } else {
                        mCameraDistanceBase = PREVIEW_CAMERA_DISTANCE_BASE
                                * (1 - mPreviewAnimationInterpolator
                                        .getInterpolation((float) animationTimeElapsed
                                                / PREVIEW_ANIMATION_DURATION));
                    }
                } else {
                    // Deactivation finishes by leaving preview and shrinking the index bounds back
                    // to real panes. Activation finishes by snapping to full distance and
                    // switching the pane ratio to 1 / PREVIEW_SCALE.
                    if (mDeactivatePreviewAnimating) {
                        mDeactivatePreviewAnimating = false;
                        mCameraDistanceBase = 0;
                        mPreview = false;
                        updatePaneIndexBounds();
                    } else {
                        mActivatePreviewAnimating = false;
                        mCameraDistanceBase = PREVIEW_CAMERA_DISTANCE_BASE;

                        mPaneToWidthRatio = 1f / PREVIEW_SCALE;
                        updatePanePosition();

                    }
                }
            } else {
                // Settled preview always draws at full distance.
                mCameraDistanceBase = PREVIEW_CAMERA_DISTANCE_BASE;
            }

            // 2. handle fade in/out started by setInteractable.
            if (mFadeInAnimating || mFadeOutAnimating) {
                long animationTimeElapsed = SystemClock.elapsedRealtime()
                        - mFadeAnimationBeginTime;
                // Fade alpha is only stepped inside this preview branch, and it ends at exactly
                // FADE_OUT_ALPHA or 1.
                if (animationTimeElapsed >= 0
                        && animationTimeElapsed <= FADE_ANIMATION_DURATION) {
                    setAlpha(calculateAlpha(animationTimeElapsed));
                } else {
                    if (mFadeOutAnimating) {
                        mFadeOutAnimating = false;
                        setAlpha(FADE_OUT_ALPHA);
                    } else {
                        mFadeInAnimating = false;
                        setAlpha(1f);
                    }
                }
            }
            if (mIsOrientationLandscape) {
                // The clip saved here is restored after super.dispatchDraw; mNeedRightPaddingDark
                // pairs that restore with this save.
                if (PREVIEW_CAMERA_DISTANCE_BASE == mCameraDistanceBase) {
                    // Once fully in preview, clip out the right padding and
                    // darken it right after dispatchDraw.
                    Rect rect = RectPool.obtainRect();
                    rect.set(getLeft(), getTop(), getRight() - mCuiPaneWidth, getBottom());
                    canvas.save();
                    canvas.clipRect(rect);
                    mNeedRightPaddingDark = true;
                    RectPool.recycleRect(rect);
                } else {
                    mNeedRightPaddingDark = false;
                }
                // The offset grows linearly with progress. With mCuiPaneWidth 200 and stage 100 it
                // is 50 / 0.707, about 70.7 px, at full preview, and half that at half distance.
                mOffsetX = ((mCuiPaneWidth - mStageSize) / 2f) * mCameraDistanceBase
                        / PREVIEW_CAMERA_DISTANCE_BASE / PREVIEW_SCALE;
                mOffsetY = 0f;
            } else {
                mOffsetX = 0f;
                mOffsetY = ((mCuiPaneHeight - mStageSize) / 2f) * mCameraDistanceBase
                        / PREVIEW_CAMERA_DISTANCE_BASE / PREVIEW_SCALE;
            }
            // 3. calculate mPreviewVisibleLeft/Right
            int visibleWidthAtTranslationZero = (int) ((float) (mVisibleRight - mVisibleLeft)
                    / PREVIEW_SCALE);
            // Widens the normal visible range by 1 / PREVIEW_SCALE about the pane centre. Width
            // 480 gives 576 / 0.707 = 814, so the range is -167 to 647.
            mPreviewVisibleLeft = (mWidth - visibleWidthAtTranslationZero) / 2;
            mPreviewVisibleRight = mPreviewVisibleLeft + visibleWidthAtTranslationZero;
        } else {
            // not in preview
            mCameraDistanceBase = 0;
            mOffsetX = 0f;
            mOffsetY = 0f;
        }

        super.dispatchDraw(canvas);

        // Restores the right-padding clip first, then clips to just that strip and darkens it over
        // whatever the children drew.
        if (mNeedRightPaddingDark) {
            canvas.restore();
            canvas.save();

            Rect rect = RectPool.obtainRect();
            rect.set(getRight() - mCuiPaneWidth, getTop(), getRight(),
                    getBottom());
            canvas.clipRect(rect);

            RectPool.recycleRect(rect);

            canvas.drawColor(RIGHT_PADDING_DARK);

            canvas.restore();
            mNeedRightPaddingDark = false;
        }

        // Any running animation, including a pane add or remove, requests another frame; once
        // every flag clears, redraws stop.
        if (mActivatePreviewAnimating || mDeactivatePreviewAnimating || mFadeInAnimating
                || mFadeOutAnimating || mIsPrependingPane || mIsAppendingPane || mIsRemovingPane) {
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Calculate alpha while fade in/out.
     *
     * @param animationTimeElapsed The elapsed animation time.
     * @return The alpha value between 0 and 1.
     */
    private float calculateAlpha(long animationTimeElapsed) {
        float alpha;
        // Fade-in rises from 0.4 to 1 and fade-out falls from 1 to 0.4. At 150 ms with the linear
        // interpolator, fade-in gives 0.4 + 0.5 * 0.6 = 0.7 and fade-out gives 1 - 0.5 * 0.6 =
        // 0.7.
        if (mFadeInAnimating) {
            alpha = FADE_OUT_ALPHA
                    + (mFadeAnimationInterpolator.getInterpolation((float) animationTimeElapsed
                            / FADE_ANIMATION_DURATION)
                            * (1f - FADE_OUT_ALPHA));
        } else {
            alpha = 1f
                    - (mFadeAnimationInterpolator.getInterpolation((float) animationTimeElapsed
                            / FADE_ANIMATION_DURATION)
                            * (1f - FADE_OUT_ALPHA));
        }
        return alpha;
    }

    /**
     * Calculate alpha value from offset compared with the range
     *
     * @param offset The offset.
     * @param range The range in which the offset maps to the alpha.
     * @return The alpha value between 0 to 0xFF.
     */
    private int calculateAlphaByOffset(int offset, int range) {
        // The ratio is clamped to 0..1 first, so negative offsets give 0 and offsets beyond range
        // give 255.
        return (int) (MathUtil.clamp((float) offset / range, 0f, 1f) * 255f);
    }

    /**
     * Get the alpha value for current Pane depends on current offset.
     * Note: The total offset of Backplate is width of it.
     *
     * @param backplateWidth The width of Backplate of Pane.
     * @param offset The offset to the left of the content offset.
     * @return The alpha value between 0 to 0xFF.
     */
    private int calculateButtonAlpha(int backplateWidth, int offset) {
        // Fades buttons out as a pane moves off centre. With bpWidth 800, offset ±200 gives 200 /
        // 400 and alpha 127, and any |offset| of 400 or more gives 0.
        int halfVisibleOffset = backplateWidth / 2;
        int alphaOffset = halfVisibleOffset - Math.abs(offset);
        return calculateAlphaByOffset(alphaOffset, halfVisibleOffset);
    }

    private void drawButtons(Canvas canvas, int pane, int alpha) {
            // Delete is drawn only when removal is allowed; set-home is always drawn. A button
            // shows the pressed alpha only on the current pane, since mTouchedDrawable records
            // which drawable was touched, not which pane.
            if (mIsRemovingPaneAllowed) {
                if (mDeletePaneButton == mTouchedDrawable
                        && pane == getCurrentPane()) {
                    mDeletePaneButton.setAlpha(PREVIEW_PRESSED_BUTTON_ALPHA);
                    mDeletePaneButton.draw(canvas);
                } else {
                    mDeletePaneButton.setAlpha(alpha);
                    mDeletePaneButton.draw(canvas);
                }
            }
            // Picks the same variant as handleTouchDown, so the identity check against
            // mTouchedDrawable matches.
            Drawable doneButton = (pane == mHomePane) ?
                    mSelectedSetHomePaneButton : mSetHomePaneButton;
            if (doneButton == mTouchedDrawable
                    && pane == getCurrentPane()) {
                doneButton.setAlpha(PREVIEW_PRESSED_BUTTON_ALPHA);
                doneButton.draw(canvas);
            } else {
                doneButton.setAlpha(alpha);
                doneButton.draw(canvas);
            }
    }

    /**
     * Draw transient pane for add/remove animation.
     *
     * @param canvas The canvas to draw the pane.
     * @param offset The pane offset value for pane position.
     * @param bpWidth The backplate width.
     */
    private void drawTransientBackplate(Canvas canvas, int offset, int bpWidth) {
        // Opacity grows with the neighbour's offset. Offset 200 of 800 gives alpha 63, and the
        // camera is pushed back by (800 - 200) / 5 = 120 beyond the preview distance, so the plate
        // comes forward as it fades in.
        int alpha = calculateAlphaByOffset(offset, bpWidth);
        mBackplate.setAlpha(alpha);
        int clArg = bpWidth - offset;
        int clampedOffset = MathUtil.clamp(clArg, 0, bpWidth);
        transformCanvas(canvas, bpWidth, clampedOffset, false, false);
        mBackplate.draw(canvas);
        mBackplate.setAlpha(255);
        drawButtons(canvas, getCurrentPane(), alpha);
    }

    private void drawSideBackplate(Canvas canvas, Drawable d, boolean drawHint,
            boolean nudgePane, boolean hintPane) {
        // The nudge tint wins over the hint. The hint tint's alpha comes from calcHintAlpha, and
        // each hinted frame posts another, so the pulse keeps animating.
        if (drawHint) {
            if (nudgePane) {
                d.setColorFilter(PREVIEW_NUDGE_COLOR, PorterDuff.Mode.OVERLAY);
            } else if (hintPane) {
                mViewCompat.postInvalidateOnAnimation();
                d.setColorFilter((calcHintAlpha() << 24) | PREVIEW_HINT_COLOR,
                        PorterDuff.Mode.OVERLAY);
            }
        }
        d.draw(canvas);
        // The filter is cleared right after drawing because the same drawable renders other panes.
        d.clearColorFilter();
        // On a side pane the dummy backplate always carries the add button.
        if (d == mDummyBackplate) {
            mAddPaneButton.draw(canvas);
        }
    }

    @Override
    protected void drawBackplate(Canvas canvas) {
        // Draws, in order, any transient add/remove backplate, the pane under the position, its
        // left neighbour, its right neighbour and the pane two to the right, each under its own
        // transform. Outside preview nothing is drawn here.
        if (mPreview) {
            int alpha;
            // Backplate alpha follows the camera distance during the preview animations; a
            // distance of 180 of 240 gives 191.
            if (mActivatePreviewAnimating || mDeactivatePreviewAnimating) {
                alpha = (int) ((PREVIEW_BACKPLATE_ALPHA * mCameraDistanceBase)
                        / PREVIEW_CAMERA_DISTANCE_BASE);
            } else {
                alpha = PREVIEW_BACKPLATE_ALPHA;
            }
            mBackplate.setAlpha(alpha);

            int bpWidth = mBackplateWidth;
            float position = mPaneDynamics.getPosition();
            int pane;
            // Casting truncates toward zero, so negative positions need floor: -0.3 gives pane -1,
            // not 0.
            if (position >= 0) {
                pane = (int) position;
            } else {
                pane = (int) FloatMath.floor(position);
            }
            int offset;
            if (mIsRemovingPane) {
                canvas.save();
                // The transient plate takes its offset from the pane beside the removed one: the
                // pane to its left when the last pane is removed, otherwise the pane to its right.
                int phantomPaneSideOffset = ((mPhantomPane == mNumberOfPanes - 1) ? -1 : 1);
                offset = Math
                        .abs(getPaneRelativeOffset(mPhantomPane + phantomPaneSideOffset));
                drawTransientBackplate(canvas, offset, mBackplateWidth);
                canvas.restore();
            }
            if (mIsPrependingPane) {
                canvas.save();
                offset = Math.abs(getPaneRelativeOffset(-1));
                drawTransientBackplate(canvas, offset, mBackplateWidth);
                canvas.restore();
            }
            if (mIsAppendingPane) {
                canvas.save();
                offset = Math.abs(getPaneRelativeOffset(mNumberOfPanes));
                drawTransientBackplate(canvas, offset, mBackplateWidth);
                canvas.restore();
            }
            // During a removal or append the phantom slot is drawn as a transient plate instead,
            // so it is skipped here.
            if (pane >= minPaneIndex() && pane <= maxPaneIndex()
                    && !((mIsRemovingPane || mIsAppendingPane) && pane == mPhantomPane)) {
                canvas.save();

                offset = getPaneRelativeOffset(pane);
                transformCanvas(canvas, bpWidth, offset, true, true);
                // Dummy panes at -1 and mNumberOfPanes show only when adding is allowed.
                if (isDummyPane(pane)) {
                    if (mIsAddingPaneAllowed) {
                        mDummyBackplate.draw(canvas);
                        mAddPaneButton.draw(canvas);
                    }
                } else {
                    mBackplate.draw(canvas);
                    int buttonsAlpha;
                    // While preview animates, buttons share the backplate alpha; otherwise they
                    // fade with distance from centre.
                    if (mActivatePreviewAnimating
                            || mDeactivatePreviewAnimating) {
                        buttonsAlpha = alpha;
                    } else {
                        buttonsAlpha = calculateButtonAlpha(bpWidth, offset);
                    }
                    drawButtons(canvas, pane, buttonsAlpha);
                }

                canvas.restore();
            }
            // Fractional part of the position. During a removal, the left neighbour is hidden from
            // 0.15 on when it is the removed pane, and pane + 2 is hidden up to 0.85 when it is
            // the removed pane.
            float positionDec = position - pane;
            if (!(mIsRemovingPane && positionDec >= 0.15f && pane - 1 == mPhantomPane)
                    && pane > minPaneIndex()) {
                canvas.save();

                int leftOffset = getPaneRelativeOffset(pane - 1);
                transformCanvas(canvas, bpWidth, leftOffset, true, true);
                if (isDummyPane(pane - 1)) {
                    if (mIsAddingPaneAllowed) {
                        drawSideBackplate(canvas, mDummyBackplate,
                                true, mNudgeLeftPane, mHintLeftPane);
                    }
                } else {
                    drawSideBackplate(canvas, mBackplate,
                            true, mNudgeLeftPane, mHintLeftPane);
                }

                canvas.restore();
            }
            // The right neighbour is skipped when it is the removed or appended slot, or pane 0
            // while prepending. Unlike the left neighbour, its tint is suppressed while the user
            // interacts, and it draws buttons when no preview animation runs.
            if (pane < maxPaneIndex() && !(mIsRemovingPane && pane + 1 == mPhantomPane)
                    && !(mIsPrependingPane && pane + 1 == 0)
                    && !(mIsAppendingPane && pane + 1 == mPhantomPane)) {
                canvas.save();

                offset = getPaneRelativeOffset(pane + 1);
                transformCanvas(canvas, bpWidth, offset, true, true);
                if (isDummyPane(pane + 1)) {
                    if (mIsAddingPaneAllowed) {
                        drawSideBackplate(canvas, mDummyBackplate,
                                !isInteracting(), mNudgeRightPane, mHintRightPane);
                    }
                } else {
                    drawSideBackplate(canvas, mBackplate,
                            !isInteracting(), mNudgeRightPane, mHintRightPane);
                    if (!mActivatePreviewAnimating && !mDeactivatePreviewAnimating) {
                        int buttonAlpha = calculateButtonAlpha(bpWidth, offset);
                        drawButtons(canvas, pane + 1, buttonAlpha);
                    }
                }

                canvas.restore();
            }
            if (!(mIsRemovingPane && positionDec <= 0.85f && pane + 2 == mPhantomPane)
                    && pane < maxPaneIndex() - 1) {
                canvas.save();

                int rightOffset = getPaneRelativeOffset(pane + 2);
                transformCanvas(canvas, bpWidth, rightOffset, true, true);
                if (isDummyPane(pane + 2)) {
                    if (mIsAddingPaneAllowed) {
                        mDummyBackplate.draw(canvas);
                    }
                } else {
                    mBackplate.draw(canvas);
                }

                canvas.restore();

            }
        }
    }

    /**
     * Calculates the pulsing alpha of the pane hint.
     */
    private int calcHintAlpha() {
        // Raised cosine of elapsed time: 0 at the start, 153 at 500 ms and 0 again at 1000 ms,
        // repeating each second; the clamp bounds rounding.
        int alpha = ((int) (PREVIEW_HINT_ALPHA_BASE / 2d * (1d - Math.cos(Math.PI
                * (SystemClock.elapsedRealtime() - mHintPaneAnimationBeginTime)
                / (double) PREVIEW_HINT_ANIMATION_DURATION))));

        return MathUtil.clamp(alpha, 0, PREVIEW_HINT_ALPHA_BASE);
    }

    private void transformCanvas(Canvas canvas, int bpWidth, int offset, boolean rotate,
            boolean translateX) {
        // Each pane is pushed away by the preview distance plus a fifth of its offset, and rotated
        // about Y by mRotateDegreeBase per backplate width. Offset 400 of 800 in portrait adds 80
        // to z and rotates -5 degrees.
        mCamera.save();
        mCamera.translate(0, 0, mCameraDistanceBase + Math.abs(offset) / 5f);
        if (rotate) {
            mCamera.rotateY(mRotateDegreeBase * offset / bpWidth);
        }
        mMatrix.reset();
        mCamera.getMatrix(mMatrix);
        mCamera.restore();
        // The pre and post translations move the camera pivot from the origin to the pane centre,
        // so perspective and rotation are centred there.
        mMatrix.preTranslate(-mCenterX, -mCenterY);
        mMatrix.postTranslate(mCenterX, mCenterY);
        canvas.concat(mMatrix);

        // Applied after the 3D matrix, so the preview offset and pane offset act in untransformed
        // pane coordinates. Backplates pass translateX true; drawItems and drawDeletedItem pass
        // false.
        canvas.translate(-mOffsetX + (translateX ? offset : 0), -mOffsetY);
    }

    private float getRotateDegreeBase() {
        return mIsOrientationLandscape ? PREVIEW_Y_ROTATION_LAND : PREVIEW_Y_ROTATION_PORT;
    }

    @Override
    protected void drawSelectedItemBackground(Canvas canvas) {
        // no selection highlight in preview
        if (!mPreview) {
            super.drawSelectedItemBackground(canvas);
        }
    }

    @Override
    protected boolean drawDeletedItem(Canvas canvas, Item deletedItem, float position) {
        canvas.save();
        // Uses the deleted item's pane offset and mWidth, as drawItems does, so a deleted item
        // follows its pane's tilt.
        int offset = getPaneRelativeOffset(deletedItem.location.pane);
        transformCanvas(canvas, mWidth, offset, true, false);
        boolean requestNewFrame = super.drawDeletedItem(canvas, deletedItem, position);
        canvas.restore();
        return requestNewFrame;
    }

    @Override
    protected void drawItems(Canvas canvas, float position) {
        // One full-view rect is reused for every drawItem call and returned to the pool at the
        // end.
        Rect rect = RectPool.obtainRect();
        rect.set(0, 0, getWidth(), getHeight());

        boolean requestNewFrame = false;
        int size = mItemsSorted.size();
        // Scans the sorted list for each pane and stops at the first item of a later pane, which
        // relies on mItemsSorted being ordered by pane. Items of panes outside 0..mNumberOfPanes -
        // 1 are never drawn.
        for (int pane = 0; pane < mNumberOfPanes; pane++) {
            boolean prepared = false;
            for (int i = 0; i < size; i++) {
                AdapterItem item = mItemsSorted.get(i);

                if (item.location.pane == pane) {
                    // The canvas is saved and transformed once per pane, and only if that pane has
                    // an item.
                    if (!prepared) {
                        canvas.save();

                        int offset = getPaneRelativeOffset(pane);
                        transformCanvas(canvas, mWidth, offset, true, false);
                        prepared = true;
                    }
                    if (drawItem(canvas, rect, position, item)) {
                        requestNewFrame = true;
                    }
                } else if (item.location.pane > pane) {
                    break;
                }
            }

            if (prepared) {
                canvas.restore();
            }
        }

        // If a frame is already scheduled, the invalid rect is widened to the whole view instead
        // of posting another frame.
        if (requestNewFrame) {
            if (mNewFrameScheduled) {
                mInvalidRect.set(0, 0, getWidth(), getHeight());
            } else {
                mViewCompat.postInvalidateOnAnimation();
            }
        }
        RectPool.recycleRect(rect);
    }

    @Override
    protected boolean isRectVisible(Rect rect) {

        // During the preview animations only rects overlapping the view width count; settled
        // preview uses the wider preview range, and normal mode the FOV range. With width 480
        // these are 0..480, -167..647 and -48..528, with the ends exclusive.
        if (mActivatePreviewAnimating || mDeactivatePreviewAnimating) {
            return rect.right > 0 && rect.left < mWidth;
        } else if (mPreview) {
            return rect.right > mPreviewVisibleLeft && rect.left < mPreviewVisibleRight;
        }
        return rect.right > mVisibleLeft && rect.left < mVisibleRight;
    }

    @Override
    protected void setSelectedItem(AdapterItem selectedItem, boolean isPressed) {
        // Items never show a pressed state in preview.
        super.setSelectedItem(selectedItem, mPreview ? false : isPressed);
    }

    @Override
    protected void handleClick(int x, int y) {
        // In preview a tap goes to the touch listener instead of the superclass click handling.
        if (mPreview) {
            notifyTouchListener(x, y);
        } else {
            super.handleClick(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        // The mapped copy feeds both the local button tracking and the superclass, so the pane
        // logic sees layout coordinates.
        if (mPreview) {
            MotionEvent e = mapFromPreviewMotionEvent(event);
            handlePreviewMotionEvent(e);
            result = super.onTouchEvent(e);
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result;
        // In preview every event is intercepted, so children get no touches; the superclass still
        // receives the mapped event, but its result is ignored.
        if (mPreview) {
            MotionEvent e = mapFromPreviewMotionEvent(event);

            handlePreviewMotionEvent(e);
            super.onInterceptTouchEvent(e);
            result = true;
        } else {
            result = super.onInterceptTouchEvent(event);
        }
        return result;
    }

    private MotionEvent mapFromPreviewMotionEvent(MotionEvent event) {
        // Works on a copy, so the caller's event keeps its screen coordinates; the mapped values
        // are also stored in the fields.
        MotionEvent e = MotionEvent.obtain(event);
        mMappedTouchEventX = mapFromPreviewCoordX(event.getX());
        mMappedTouchEventY = mapFromPreviewCoordY(event.getY());
        e.setLocation(mMappedTouchEventX, mMappedTouchEventY);
        return e;
    }

    /**
     * Transforms x coordinate in touch space (coordinate relative to the
     * DesktopPaneView) to x coordinate in layout space (coordinate in layout
     * pixel). Note that this should be called only when mPreview == true.
     *
     * @param xPreview x coordinate in touch space
     * @return x coordinate in layout space in pixels
     */
    public float mapFromPreviewCoordX(float xPreview) {
        float xLayout;

        // Inverse of mapToPreviewCoordX; in landscape the scaled preview offset is added back. In
        // portrait with width 480, x = 0 maps to -70.32 / 0.707, about -99.5.
        if (mIsOrientationLandscape) {
            xLayout = (mOffsetX * PREVIEW_SCALE + xPreview - mWidth * PREVIEW_TRANSLATE)
                    / PREVIEW_SCALE;
        } else {
            xLayout = (xPreview - mWidth * PREVIEW_TRANSLATE) / PREVIEW_SCALE;
        }

        return xLayout;
    }

    /**
     * Transforms y coordinate in touch space (coordinate relative to the
     * DesktopPaneView) to y coordinate in layout space (coordinate in layout
     * pixel). Note that this should be called only when mPreview == true.
     *
     * @param yPreview y coordinate in touch space
     * @return y coordinate in layout space in pixels
     */
    public float mapFromPreviewCoordY(float yPreview) {
        float yLayout;

        // Mirrors the x mapping with the axes swapped: portrait adds back mOffsetY, landscape does
        // not.
        if (mIsOrientationLandscape) {
            yLayout = (yPreview - mHeight * PREVIEW_TRANSLATE) / PREVIEW_SCALE;
        } else {
            yLayout = (mOffsetY * PREVIEW_SCALE + yPreview - mHeight * PREVIEW_TRANSLATE)
                    / PREVIEW_SCALE;
        }

        return yLayout;
    }

    /**
     * Transforms x coordinate in layout space (coordinate in layout pixel) to x
     * coordinate in touch space (coordinate relative to the DesktopPaneView).
     * Note that this should be called only when mPreview == true.
     *
     * @param xLayout x coordinate in layout space in pixels
     * @return x coordinate in touch space
     */
    public float mapToPreviewCoordX(float xLayout) {
        float mapToPreviewCoordX;
        // Scales by PREVIEW_SCALE, adds the fixed translation, and in landscape removes the scaled
        // preview offset.
        if (mIsOrientationLandscape) {
            mapToPreviewCoordX = xLayout * PREVIEW_SCALE + mWidth * PREVIEW_TRANSLATE - mOffsetX
                    * PREVIEW_SCALE;
        } else {
            mapToPreviewCoordX = xLayout * PREVIEW_SCALE + mWidth * PREVIEW_TRANSLATE;
        }
        return mapToPreviewCoordX;
    }

    /**
     * Transforms y coordinate in layout space (coordinate in layout pixel) to y
     * coordinate in touch space (coordinate relative to the DesktopPaneView).
     * Note that this should be called only when mPreview == true.
     *
     * @param yLayout y coordinate in layout space in pixels
     * @return y coordinate in touch space
     */
    public float mapToPreviewCoordY(float yLayout) {
        float mapToPreviewCoordY;
        if (mIsOrientationLandscape) {
            mapToPreviewCoordY = yLayout * PREVIEW_SCALE + mHeight * PREVIEW_TRANSLATE;
        } else {
            mapToPreviewCoordY = yLayout * PREVIEW_SCALE + mHeight * PREVIEW_TRANSLATE
                    - mOffsetY * PREVIEW_SCALE;
        }
        return mapToPreviewCoordY;
    }

    /**
     * Transforms rect in layout to rect in touch space (rect relative to the
     * DesktopPaneView).
     */
    public void mapToPreviewRect(Rect rect) {
        // Maps the two corners independently and truncates each to int; the rect is changed in
        // place.
        rect.set((int) mapToPreviewCoordX(rect.left),
                (int) mapToPreviewCoordY(rect.top),
                (int) mapToPreviewCoordX(rect.right),
                (int) mapToPreviewCoordY(rect.bottom));
    }

    /**
     * Turns preview mode on
     */
    public void activatePreview() {
        // Repeated calls while animating in are ignored. A call during deactivation cancels it and
        // restarts activation from zero distance, and a call while already settled in preview
        // restarts the animation too.
        if (mPreview) {
            if (mActivatePreviewAnimating) {
                // already in preview mode and animating in...
                return;
            } else if (mDeactivatePreviewAnimating) {
                // deactivate is still running
                mDeactivatePreviewAnimating = false;
                mCameraDistanceBase = 0;
                mPreview = false;
            }
        }

        mPreview = true;
        mActivatePreviewAnimating = true;
        mPreviewAnimationBeginTime = SystemClock.elapsedRealtime();
        // Permissions are fixed for this preview: 3 panes with a maximum of 5 allow adding, and a
        // single pane can't be removed.
        mIsAddingPaneAllowed = mNumberOfPanes < mMaxNumberOfPanes;
        mIsRemovingPaneAllowed = mNumberOfPanes > 1;
        // With mPreview set, the bounds widen to include the dummy panes when below the maximum.
        updatePaneIndexBounds();
        mViewCompat.postInvalidateOnAnimation();
        ensureTextViewLayerType();
    }

    /**
     * Returns true if the preview is currently animating in.
     *
     * @return true if animating in
     * @hide
     */
    public boolean isAnimatingIn() {
        return mActivatePreviewAnimating;
    }

    /**
     * Turns preview mode off
     */
    public void deactivatePreview() {
        // Ignored while already animating out; an activation in progress is abandoned. The pane
        // ratio returns to 1 at once, while mPreview stays true until dispatchDraw ends the
        // animation.
        if (!mDeactivatePreviewAnimating) {
            if (mActivatePreviewAnimating) {
                // in case activation is still running
                mActivatePreviewAnimating = false;
                mCameraDistanceBase = PREVIEW_CAMERA_DISTANCE_BASE;
            }
            mDeactivatePreviewAnimating = true;
            mPreviewAnimationBeginTime = SystemClock.elapsedRealtime();

            mPaneToWidthRatio = 1f;
            updatePanePosition();

            // Buttons and dummy panes stop being offered from the start of the exit animation.
            mIsAddingPaneAllowed = false;
            mIsRemovingPaneAllowed = false;
            mViewCompat.postInvalidateOnAnimation();
            ensureTextViewLayerType();
        }
    }

    protected void ensureTextViewLayerType() {
        // Items without a view are skipped; this runs on each preview transition.
        for (AdapterItem item : mItemsSorted) {
            if (item.view != null) {
                ensureTextLayerType(item.view);
            }
        }
    }

    /**
     * Fades the view in when interactable, and out otherwise.
     */
    public void setInteractable(boolean interactable) {
        // Only flags and a start time change here; alpha is stepped in dispatchDraw while preview
        // is on.
        if (interactable) {
            fadeIn();
        } else {
            fadeOut();
        }
    }

    private void fadeIn() {
        // A running fade-in is left alone. A running fade-out is dropped, and the new fade starts
        // from 0.4 rather than from the current alpha.
        if (!mFadeInAnimating) {
            if (mFadeOutAnimating) {
                // re-schedule fading animation
                mFadeOutAnimating = false;
            }
            mFadeInAnimating = true;
            mFadeAnimationBeginTime = SystemClock.elapsedRealtime();
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    private void fadeOut() {
        // A running fade-in is dropped, and the new fade-out starts from 1 rather than from the
        // current alpha.
        if (!mFadeOutAnimating) {
            if (mFadeInAnimating) {
                // re-schedule fading animation
                mFadeInAnimating = false;
            }
            mFadeOutAnimating = true;
            mFadeAnimationBeginTime = SystemClock.elapsedRealtime();
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Stores the user provided hint rect, for debug purposes.
     */
    public void debugHintRect(Rect rect) {
        // Copies the values, so later changes to the caller's rect are not seen.
        if (mHintRect != null) {
            mHintRect.set(rect);
        } else {
            mHintRect = new Rect(rect);
        }
    }

    /**
     * Highlights the left pane.
     */
    public void nudgeLeftPane() {
        // Setting one side clears the other; a repeated call doesn't redraw.
        if (!mNudgeLeftPane) {
            mNudgeLeftPane = true;
            mNudgeRightPane = false;
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Highlights the right pane.
     */
    public void nudgeRightPane() {
        if (!mNudgeRightPane) {
            mNudgeLeftPane = false;
            mNudgeRightPane = true;
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Clears nudge.
     */
    public void clearPaneNudge() {
        if (mNudgeLeftPane || mNudgeRightPane) {
            mNudgeLeftPane = false;
            mNudgeRightPane = false;
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Starts a pulsing hint on the left pane.
     */
    public void hintLeftPane() {
        // The pulse timer restarts only when the hint turns on, so repeated calls don't reset the
        // pulse.
        if (!mHintLeftPane) {
            mHintLeftPane = true;
            mHintRightPane = false;
            mHintPaneAnimationBeginTime = SystemClock.elapsedRealtime();
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Starts a pulsing hint on the right pane.
     */
    public void hintRightPane() {
        if (!mHintRightPane) {
            mHintLeftPane = false;
            mHintRightPane = true;
            mHintPaneAnimationBeginTime = SystemClock.elapsedRealtime();
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Clears pane hint.
     */
    public void clearPaneHint() {
        if (mHintLeftPane || mHintRightPane) {
            mHintLeftPane = false;
            mHintRightPane = false;
            mViewCompat.postInvalidateOnAnimation();
        }
    }

    /**
     * Sets the maximum number of panes in the view
     *
     * @param maxPanes The maximum number of panes
     */
    public void setMaxNumberOfPanes(int maxPanes) {
        // Read at preview activation, on pane add and by updatePaneIndexBounds; setting it doesn't
        // recompute the cached bounds.
        mMaxNumberOfPanes = maxPanes;
    }

    @Override
    public int minPaneIndex() {
        // Computes the bounds lazily on first use.
        if (INVALID_PANE_INDEX == mMinPaneIndex) {
            updatePaneIndexBounds();
        }
        return mMinPaneIndex;
    }

    @Override
    public int maxPaneIndex() {
        if (INVALID_PANE_INDEX == mMaxPaneIndex) {
            updatePaneIndexBounds();
        }
        return mMaxPaneIndex;
    }

    private void updatePaneIndexBounds() {
        // In preview below the limit, the dummy slots at both ends become reachable: 3 panes with
        // a maximum of 5 give -1..3; otherwise 0..2.
        if (mPreview && mNumberOfPanes < mMaxNumberOfPanes) {
            mMinPaneIndex = -1;
            mMaxPaneIndex = mNumberOfPanes;
        } else {
            mMinPaneIndex = 0;
            mMaxPaneIndex = mNumberOfPanes - 1;
        }
    }

    /**
     * Handles data changes unless data change notifications are blocked.
     */
    @Override
    protected void onDataChanged(boolean adjustPosition) {
        // While blocked, the notification is dropped entirely: neither the superclass nor the
        // bounds are updated.
        if (!mIsDataChangeNotificationBlocked) {
            super.onDataChanged(adjustPosition);
            updatePaneIndexBounds();
        }
    }

    @Override
    public boolean isChangingPaneIndex() {
        // True from the start of removePane, prependPane or appendPane until its movement ends.
        return mPhantomPane != DesktopPaneView.INVALID_PANE_INDEX;
    }

    @Override
    public int getPaneXOffset(float position, float pane) {

        int paneXOffset = 0;

        // While a pane change runs, some panes get the phantom index in place of the live
        // position, so their offsets stay fixed while the others move.
        if (mIsRemovingPane) {
            // Removing the last pane: it and anything beyond it are frozen, and earlier panes
            // follow the position.
            if (mPhantomPane == mNumberOfPanes - 1) {
                if (pane >= mPhantomPane) {
                    paneXOffset = super.getPaneXOffset(mPhantomPane, pane);
                } else {
                    paneXOffset = super.getPaneXOffset(position, pane);
                }
            } else {
                // Removing an inner pane: the phantom sits at offset 0, panes before it are
                // frozen, and panes after it follow the position.
                if (pane != mPhantomPane) {
                    if (pane < mPhantomPane) {
                        paneXOffset = super.getPaneXOffset(mPhantomPane, pane);
                    } else {
                        paneXOffset = super.getPaneXOffset(position, pane);
                    }
                } else {
                    paneXOffset = 0;
                }
            }
        } else if (mIsPrependingPane) {
            // Prepending: pane 0 stays at offset 0, the dummy at -1 follows the position, and
            // other panes are frozen one index lower.
            if (pane == 0) {
                paneXOffset = 0;
            } else if (pane == -1) {
                paneXOffset = super.getPaneXOffset(position, pane);
            } else {
                paneXOffset = super.getPaneXOffset(mPhantomPane, pane - 1);
            }
        } else if (mIsAppendingPane) {
            // Appending: the phantom stays at 0, the dummy at mNumberOfPanes follows the position
            // as if one index lower, and the rest are frozen.
            if (pane == mPhantomPane) {
                paneXOffset = 0;
            } else if (pane == mNumberOfPanes) {
                paneXOffset = super.getPaneXOffset(position, pane - 1);
            } else {
                paneXOffset = super.getPaneXOffset(mPhantomPane, pane);
            }
        } else {
            paneXOffset = super.getPaneXOffset(position, pane);
        }

        return paneXOffset;
    }

    @Override
    protected boolean shouldNotifyScrollListener() {
        // Scroll events are held back during prepend, append and inner removal, and with a single
        // pane; each pane change reports the final position itself when its movement ends.
        return !mIsPrependingPane && !mIsAppendingPane &&
                (!mIsRemovingPane || mPhantomPane == mNumberOfPanes - 1) && mNumberOfPanes > 1;
    }

    private boolean isDummyPane(int pane) {
        // Dummy slots lie just outside the real panes, at -1 and mNumberOfPanes.
        return pane == -1 || pane == mNumberOfPanes;
    }

    /**
     * Returns whether adding pane is allowed or not.
     */
    public boolean isAddingPaneAllowed() {
        return mIsAddingPaneAllowed;
    }

    /**
     * Returns whether removing pane is allowed or not.
     */
    public boolean isRemovingPaneAllowed() {
        return mIsRemovingPaneAllowed;
    }

    /**
     * Removes a pane and notifies the listener when done.
     *
     * @param pane the PhantomPane
     * @param listener the listener
     */
    public void removePane(final int pane, final OnPaneRemoveListener listener, boolean delay) {

        // An ongoing drag is stopped first: pending dynamics updates are cancelled and the
        // interaction is ended before the removal movement begins.
        if (mIsInteracting) {
            removeCallbacks(mDynamicsRunnable);
            mPaneDynamics.adjustPositionAndVelocity();
            interactionEnd();
        }

        mIsRemovingPane = true;
        mPhantomPane = pane;
        // After a removal there is room to add, and removal stays allowed only if at least two
        // panes remain: 3 panes allow it, 2 do not.
        mIsAddingPaneAllowed = true;
        mIsRemovingPaneAllowed = mNumberOfPanes > 2;
        mIsDataChangeNotificationBlocked = true;

        // decrease spring stiffness to 1/2
        decreaseStiffnessBy(2f);

        // Lock the touch
        setTouchLocked(true);

        // With delay the move starts after 400 ms; touch is already locked and notifications are
        // blocked during the wait.
        if (delay) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    DesktopPaneView.this.removePane(listener);
                }
            }, 400);

        } else {
            removePane(listener);
        }
    }

    private void removePane(final OnPaneRemoveListener listener) {

        // Locate current pane
        final int currentPane = mPhantomPane;
        // Moves to the right neighbour unless the removed pane is last. With 4 panes, removing 1
        // moves to 2, and removing 3 also moves to 2.
        final int panePosition = currentPane < mNumberOfPanes - 1 ? 1 : -1;
        final int jumpPane = currentPane + panePosition;

        moveToPane(jumpPane, new PaneMovementListener() {

            @Override
            public void onMovementEnd(int pane) {
                mIsDataChangeNotificationBlocked = false;
                // Set Touch lock to false after the transition.
                setTouchLocked(false);

                // restore spring stiffness to original value from 1/2
                increaseStiffnessBy(2f);

                // Rests on the removed pane's index, limited to mNumberOfPanes - 2 as counted at
                // this point: with 4 panes, removing 1 gives 1 and removing 3 gives 2.
                setPosition(Math.min(mPhantomPane, mNumberOfPanes - 2));

                // notify the listener that we are done
                if (listener != null) {
                    listener.onPaneRemoved();
                }
                // reset move as default status
                mIsRemovingPane = false;
                mPhantomPane = INVALID_PANE_INDEX;

                // The scroll listener was held back during the change, so the final position is
                // reported once here.
                if (mScrollListener != null) {
                    mScrollListener.onScroll(mPaneDynamics.getPosition(),
                            mNumberOfPanes);
                }
            }
        }, true);
    }

    /**
     * Prepend pane.
     *
     * @param listener Listener to call when prepend operation is complete.
     */
    public void prependPane(final OnPanePrependListener listener) {

        // The phantom is the dummy slot -1; the view moves to pane 0 while pane 0 stays fixed, and
        // at the end the position is set to 0.
        mIsPrependingPane = true;
        mPhantomPane = -1;
        // Evaluated with the pane count at call time.
        mIsAddingPaneAllowed = mNumberOfPanes < mMaxNumberOfPanes;
        mIsRemovingPaneAllowed = true;

        // decrease spring stiffness to 1/2
        decreaseStiffnessBy(2f);

        // Lock the touch
        setTouchLocked(true);

        moveToPane(0, new PaneMovementListener() {

            @Override
            public void onMovementEnd(int pane) {
                // Set Touch lock to false after the transition.
                setTouchLocked(false);

                // restore spring stiffness to original value from 1/2
                increaseStiffnessBy(2f);

                setPosition(0);

                if (listener != null) {
                    listener.onPanePrepended();
                }
                mPhantomPane = INVALID_PANE_INDEX;
                mIsPrependingPane = false;

                if (mScrollListener != null) {
                    mScrollListener.onScroll(mPaneDynamics.getPosition(),
                            mNumberOfPanes);
                }
            }
        }, true);
    }

    /**
     * Checks whether mPaneDynamics is SpringDynamics and decreases stiffness if
     * it is.
     *
     * @param ratio The ratio value to divide spring stiffness.
     */
    private void decreaseStiffnessBy(float ratio) {
        // Other dynamics types are left unchanged. Every pane change halves the stiffness here and
        // doubles it in its movement-end callback, so the two calls must stay paired.
        if (mPaneDynamics instanceof SpringDynamics) {
            SpringDynamics springDynamics = (SpringDynamics) mPaneDynamics;
            springDynamics.setSpring((springDynamics.getStiffness() / ratio),
                    springDynamics.getDampingRatio());
        }
    }

    /**
     * Checks whether mPaneDynamics is SpringDynamics and increases stiffness if
     * it is.
     *
     * @param ratio The ratio value to multiply stiffness.
     */
    private void increaseStiffnessBy(float ratio) {
        if (mPaneDynamics instanceof SpringDynamics) {
            SpringDynamics springDynamics = (SpringDynamics) mPaneDynamics;
            springDynamics.setSpring((springDynamics.getStiffness() * ratio),
                    springDynamics.getDampingRatio());
        }
    }

    /**
     * Append pane.
     *
     * @param listener Listener to call when append operation is complete.
     */
    public void appendPane(final OnPaneAppendListener listener) {

        // The phantom is the last real pane; the view moves to the pane before it, then snaps to
        // mNumberOfPanes - 1 as counted when the movement ends.
        mIsAppendingPane = true;
        mPhantomPane = mNumberOfPanes - 1;
        mIsAddingPaneAllowed = mNumberOfPanes < mMaxNumberOfPanes;
        mIsRemovingPaneAllowed = true;

        // decrease spring stiffness to 1/2
        decreaseStiffnessBy(2f);

        // Lock the touch
        setTouchLocked(true);

        moveToPane(mNumberOfPanes - 2, new PaneMovementListener() {

            @Override
            public void onMovementEnd(int pane) {

                setTouchLocked(false);

                // restore spring stiffness to original value from 1/2
                increaseStiffnessBy(2f);

                setPosition(mNumberOfPanes - 1);

                if (listener != null) {
                    listener.onPaneAppended();
                }

                mPhantomPane = INVALID_PANE_INDEX;
                mIsAppendingPane = false;

                if (mScrollListener != null) {
                    mScrollListener.onScroll(mPaneDynamics.getPosition(),
                            mNumberOfPanes);
                }

            }
        }, true);
    }

    public void setHomePane(int homePane) {
        // Redraws so the selected set-home button moves to the new pane.
        mHomePane = homePane;
        mViewCompat.postInvalidateOnAnimation();
    }

    /**
     * Returns true if the DesktopPaneView is in preview
     * mode.
     * @return true if the DesktopPaneView is in preview
     */
    public boolean isPreview() {
       // Also true during the exit animation.
       return mPreview;
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        // Child dirty areas arrive in layout coordinates. In preview the location is mapped to
        // touch space and the rect scaled, so the parent invalidates the shrunken area.
        if (mPreview) {
            location[CHILD_LEFT_INDEX] = (int) mapToPreviewCoordX(location[CHILD_LEFT_INDEX]);
            location[CHILD_TOP_INDEX] = (int) mapToPreviewCoordY(location[CHILD_TOP_INDEX]);
            scaleRect(dirty, PREVIEW_SCALE);
        }
        return super.invalidateChildInParent(location, dirty);
    }

    private void scaleRect(final Rect rect, final float scale) {
        // Rounds outward for positive coordinates: left 10 becomes 6 and right 100 becomes 71, so
        // the result covers the scaled area.
        if (scale != 1.0) {
            rect.left = (int) (rect.left * scale - 0.5f);
            rect.top = (int) (rect.top * scale - 0.5f);
            rect.right = (int) (rect.right * scale + 0.5f);
            rect.bottom = (int) (rect.bottom * scale + 0.5f);
        }
    }

    private void handlePreviewMotionEvent(MotionEvent event) {
        final int action = event.getAction();
        // Compares the raw action, so only plain down, up and cancel are handled; up or cancel
        // invalidates the pressed button and then clears it.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                invalidateTouchedDrawable();
                mTouchedDrawable = null;
                break;
            default:
                break;
        }
    }

    private void handleTouchDown(int x, int y) {
        // Coordinates are already mapped to layout space, matching the button rects from onLayout;
        // delete is checked before set-home.
        if (getDeleteButtonBounds().contains(x, y)) {
            mTouchedDrawable = mDeletePaneButton;
        } else if (getSetHomePaneButtonBounds().contains(x, y)) {
            mTouchedDrawable = (getCurrentPane() == mHomePane) ?
                    mSelectedSetHomePaneButton : mSetHomePaneButton;
        } else {
            mTouchedDrawable = null;
        }
        invalidateTouchedDrawable();
    }

    private void invalidateTouchedDrawable() {
        if (mTouchedDrawable != null) {
            // Invalidates the drawable's layout bounds so the pressed alpha appears or clears.
            this.invalidate(mTouchedDrawable.getBounds());
        }
    }
}
