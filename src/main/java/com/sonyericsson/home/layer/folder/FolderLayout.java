/*
 * FolderLayout places a folder popup next to a source rectangle and animates it in and out over a
 * dimmed background. show() stores the source rectangle and item count and requests a layout. The
 * next onLayout picks an expansion direction and grid size in calculateExpansion, positions the
 * child FolderView in layoutFolderView, then starts the show animations. hide() either cancels a
 * pending show or reverses the animations. mVisibility, mIsAnimationStarted and the
 * finished-callback are shared between these paths and the animator listener, and nothing is laid
 * out until a locator has been set.
 */
package com.sonyericsson.home.layer.folder;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.animation.ArgbEvaluator;
import com.sonyericsson.home.R;
import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.RectPool;

/**
 * The root layout element for the folder layer.
 */
public class FolderLayout extends ViewGroup {

    /**
     * Three-state visibility machine; PENDING_SHOW bridges show() and the next layout pass,
     * because placement needs the view's final size.
     */
    private static final int VISIBILITY_HIDDEN = 0;
    private static final int VISIBILITY_PENDING_SHOW = 1;
    private static final int VISIBILITY_SHOWN = 2;

    /**
     * Padding around the grid inside the folder view; calculateExpansion subtracts it from the
     * available space and layoutFolderView adds it to the content size.
     */
    private final int mContentPaddingLeft;
    private final int mContentPaddingRight;
    private final int mContentPaddingTop;
    private final int mContentPaddingBottom;
    /**
     * Arrow size, added only along the expansion axis: to the height for UP/DOWN, to the width for
     * LEFT/RIGHT.
     */
    private final int mArrowDim;

    /**
     * Read later in startShowAnimations, so the value from the latest show() call wins.
     */
    private boolean mAnimateShow;

    /**
     * Grid content size in pixels (columns or rows times the cell size), set by calculateExpansion
     * and passed on to the folder view.
     */
    private int mContentWidth;
    private int mContentHeight;

    private int mVisibility = VISIBILITY_HIDDEN;

    /**
     * One of the Expansion constants; layoutFolderView throws IllegalStateException for any other
     * value.
     */
    private int mExpansion;
    private FolderView mFolderView;
    private FolderLocator mLocator;

    private Drawable mOpenFolderDrawable;

    private int mMaxCols;
    private int mMaxRows;

    /**
     * Source rectangle in this view's coordinates, top padding included; both layout helpers shift
     * a pooled copy up by that padding.
     */
    private final Rect mSourceRect = new Rect();

    private int mCount;

    /**
     * True while a show or hide animation is running or pending; decides whether
     * setOnAnimationFinishedCallback defers its callback.
     */
    private boolean mIsAnimationStarted = false;
    private Runnable mOnAnimationFinishedCallback;

    /**
     * Animates this view's background through setBackgroundColor, from transparent to translucent
     * black; hide plays it in reverse.
     */
    private ObjectAnimator mBackgroundAnimator =
            ObjectAnimator.ofObject(this, "backgroundColor",
                    new ArgbEvaluator(), Color.TRANSPARENT, 0xB0000000)
                    .setDuration(150);

    /**
     * Fades the open-folder drawable's alpha; its target stays null until setOpenFolderDrawable is
     * called.
     */
    private ObjectAnimator mOpenFolderDrawableAnimator =
            ObjectAnimator.ofInt(null, "alpha", 0, 255).setDuration(150);

    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    private Animator.AnimatorListener mAnimatorListener;

    /**
     * Creates a {@link FolderLayout} to display folders.
     * @param context The application's environment.
     * @param attrs The attributed associated with this view if any.
     */
    public FolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden, matching the initial VISIBILITY_HIDDEN state.
        setVisibility(INVISIBLE);

        mContentPaddingLeft =
                getResources().getDimensionPixelOffset(R.dimen.folder_padding_left);
        mContentPaddingRight =
                getResources().getDimensionPixelOffset(R.dimen.folder_padding_right);
        mContentPaddingTop =
                getResources().getDimensionPixelOffset(R.dimen.folder_padding_top);
        mContentPaddingBottom =
                getResources().getDimensionPixelOffset(R.dimen.folder_padding_bottom);
        mArrowDim = getResources().getDimensionPixelSize(R.dimen.folder_arrow_size);
        mMaxCols = getResources().getInteger(R.integer.folder_max_cols);
        mMaxRows = getResources().getInteger(R.integer.folder_max_rows);
        createAnimatorListener();
        setAnimationCacheEnabled(false);
    }

    /**
     * Sets the {@link FolderLocator} to use.
     * @param locator The locator.
     */
    public void setLocator(FolderLocator locator) {
        mLocator = locator;
    }

    /**
     * Sets the folder drawable to animate to when showing the folder.
     * @param openFolderDrawable The folder drawable.
     */
    public void setOpenFolderDrawable(Drawable openFolderDrawable) {
        mOpenFolderDrawable = openFolderDrawable;
        // Retargets the fade animator, so the open and close fades act on the current drawable.
        mOpenFolderDrawableAnimator.setTarget(mOpenFolderDrawable);
        invalidate();
    }

    /**
     * Gets the width of the folder drawable.
     * @return The intrinsic width.
     */
    public int getOpenFolderDrawableWidth() {
        // Requires setOpenFolderDrawable to have been called first; the same holds for the height
        // getter.
        return mOpenFolderDrawable.getIntrinsicWidth();
    }

    /**
     * Gets the height of the folder drawable.
     * @return The intrinsic height.
     */
    public int getOpenFolderDrawableHeight() {
        return mOpenFolderDrawable.getIntrinsicHeight();
    }

    /**
     * Shows the folder.
     * @param sourceRect The source rectangle that the folder should animate from, in relation to the
     *            top, left corner of the view.
     * @param count The number of items in the folder
     * @param animate If true, animates the layout's appearance.
     */
    public void show(Rect sourceRect, int count, boolean animate) {
        // Copies the coordinates, so the caller may reuse its rectangle afterwards.
        mSourceRect.set(sourceRect);
        mCount = count;

        mAnimateShow = animate;

        // Only HIDDEN moves to PENDING_SHOW. Any other state reports an error, but the rectangle,
        // count and animate flag are still replaced and a layout is still requested.
        switch (mVisibility) {
        case VISIBILITY_HIDDEN:
            mVisibility = VISIBILITY_PENDING_SHOW;
            // Set before the animation exists, so a callback registered between show() and the
            // layout pass waits for the animation to end.
            mIsAnimationStarted = animate;
            break;
        default:
            LogUtil.reportError("FolderLayout", "show() invoked while not hidden");
        }

        // The actual show happens in onLayout, triggered by this request.
        requestLayout();
    }

    /**
     * Hides the folder.
     * @param animate If true, animates the layout's disappearance.
     */
    public void hide(boolean animate) {
        switch (mVisibility) {
        // Nothing is visible yet, so the pending show is dropped without animating and the view
        // stays INVISIBLE.
        case VISIBILITY_PENDING_SHOW:
            mVisibility = VISIBILITY_HIDDEN;
            mIsAnimationStarted = false;
            break;
        case VISIBILITY_SHOWN:
            mVisibility = VISIBILITY_HIDDEN;
            // With animation, the view is made INVISIBLE later by the listener once the folder
            // view's alpha reaches 0.
            if (animate) {
                startHideAnimations();
                mIsAnimationStarted = true;
            } else {
                setVisibility(INVISIBLE);
            }
            break;
        default:
            LogUtil.reportError("FolderLayout", "hide() invoked while hidden");
        }
    }

    /**
     * Gets the {@link FolderView} contained in this view.
     * @return The folder view of this object.
     */
    public View getFolderView() {
        return mFolderView;
    }

    /**
     * Sets a callback to run after the current animations have finished. It will run directly if no
     * animation is active.
     * @param callback The callback to run.
     */
    public void setOnAnimationFinishedCallback(Runnable callback) {
        // Only one callback is kept, so a second call before the animation ends replaces the
        // first. With no animation running, the callback runs at once in the caller.
        if (mIsAnimationStarted) {
            mOnAnimationFinishedCallback = callback;
        } else {
            callback.run();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child with id folder_view must be a FolderView, or this cast fails.
        mFolderView = (FolderView) findViewById(R.id.folder_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The folder view is measured with this layout's own specs; its real bounds are set
        // afterwards in layoutFolderView.
        mFolderView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Without a locator, or with an empty size, a pending show stays pending until a later
        // layout pass.
        if (mLocator == null) {
            return; // Shortcut out!
        }
        final int width = r - l;
        final int height = b - t;

        if (width == 0 || height == 0) {
            return; // Shortcut out!
        }

        // Works in the area below the top padding; both helpers shift the source rectangle up by
        // the same amount.
        calculateExpansion(width, height - getPaddingTop());
        layoutFolderView(width, height - getPaddingTop());

        // The only place PENDING_SHOW becomes SHOWN, so animations start after the folder view and
        // its source point are positioned.
        if (mVisibility == VISIBILITY_PENDING_SHOW) {
            // Enter SHOWN state and start show animations
            mVisibility = VISIBILITY_SHOWN;
            startShowAnimations();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn before the children, so the open-folder drawable sits under the folder view at the
        // source rectangle.
        if (mOpenFolderDrawable != null) {
            mOpenFolderDrawable.setBounds(mSourceRect);
            mOpenFolderDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Calculates in which directions the folder should expand, and thus the size of the grid.
     * @param viewWidth The width of the view.
     * @param viewHeight The height of the view.
     */
    private void calculateExpansion(int viewWidth, int viewHeight) {
        final int cellWidth = mLocator.getCellWidth();
        final int cellHeight = mLocator.getCellHeight();

        final Rect paddedSourceRect = RectPool.obtainRect();
        paddedSourceRect.set(mSourceRect);
        paddedSourceRect.offset(0, -getPaddingTop());

        int verticalExpansion;
        // Picks whichever side has more room. Example: viewHeight 1000, top 700, bottom 800 gives
        // 700 above versus 200 below, so UP with 700 px to expand into.
        if (paddedSourceRect.top > viewHeight - paddedSourceRect.bottom) {
            verticalExpansion = Expansion.UP;
        } else {
            verticalExpansion = Expansion.DOWN;
        }
        int verticalMaxExpand;
        if (verticalExpansion == Expansion.UP) {
            verticalMaxExpand = paddedSourceRect.top;
        } else {
            verticalMaxExpand = viewHeight - paddedSourceRect.bottom;
        }
        int verticalCols =
                (viewWidth - mContentPaddingLeft - mContentPaddingRight) / cellWidth;
        verticalCols = Math.min(verticalCols, mMaxCols);
        int verticalMaxRows = (verticalMaxExpand
                - mContentPaddingTop - mContentPaddingBottom - mArrowDim) / cellHeight;
        verticalMaxRows = Math.min(verticalMaxRows, mMaxRows);
        // Rounds the item count up to whole rows, and an empty folder still gets one row. Example:
        // count 7 with 4 columns gives 6/4+1 = 2.
        int verticalRows = Math.max(0, mCount - 1) / verticalCols + 1;

        int horizontalExpansion;
        if (paddedSourceRect.left > viewWidth - paddedSourceRect.right) {
            horizontalExpansion = Expansion.LEFT;
        } else {
            horizontalExpansion = Expansion.RIGHT;
        }
        int horizontalMaxExpand;
        if (horizontalExpansion == Expansion.LEFT) {
            horizontalMaxExpand = paddedSourceRect.left;
        } else {
            horizontalMaxExpand = viewWidth - paddedSourceRect.right;
        }
        // Sideways expansion limits the columns by the space on one side minus the arrow, while
        // the rows may use the full height.
        int horizontalCols = (horizontalMaxExpand
                - mContentPaddingLeft - mContentPaddingRight - mArrowDim) / cellWidth;
        horizontalCols = Math.min(horizontalCols, mMaxCols);
        int horizontalMaxRows = (viewHeight - mContentPaddingTop - mContentPaddingBottom)
                / cellHeight;
        horizontalMaxRows = Math.min(horizontalMaxRows, mMaxRows);
        // Math.max(1, …) keeps the division valid when no full column fits beside the source.
        int horizontalRows = Math.max(0, mCount - 1) / Math.max(1, horizontalCols) + 1;

        // Compares cell capacity; horizontal wins only when strictly larger, so ties stay
        // vertical. Example: 4×2 = 8 against 2×5 = 10 picks horizontal.
        if (verticalCols * verticalMaxRows < horizontalCols * horizontalMaxRows) {
            verticalExpansion = horizontalExpansion;
        }

        mExpansion = verticalExpansion;

        int cols = Expansion.isVertical(mExpansion) ? verticalCols : horizontalCols;
        // Rows are capped by the maximum row count, so the content height can hold fewer cells
        // than the item count needs.
        int rows = Expansion.isVertical(mExpansion)
                ? Math.min(verticalMaxRows, verticalRows)
                : Math.min(horizontalMaxRows, horizontalRows);

        // The locator rebuilds its grid only when the column count changes.
        mLocator.setGridCols(cols);
        mContentWidth = cols * cellWidth;
        mContentHeight = rows * cellHeight;

        RectPool.recycleRect(paddedSourceRect);
    }

    private void layoutFolderView(int viewWidth, int viewHeight) {

        // Example: content 400×200, paddings 10 each side, arrow 20, UP gives a folder of 420×240.
        int folderWidth = mContentWidth + mContentPaddingLeft + mContentPaddingRight
                + (Expansion.isVertical(mExpansion) ? 0 : mArrowDim);
        int folderHeight = mContentHeight + mContentPaddingTop + mContentPaddingBottom
                + (Expansion.isVertical(mExpansion) ? mArrowDim : 0);
        int offset = getPaddingTop();
        int folderLeft, folderTop;
        final Rect paddedSourceRect = RectPool.obtainRect();
        paddedSourceRect.set(mSourceRect);
        paddedSourceRect.offset(0, -offset);

        if (Expansion.isVertical(mExpansion)) {
            // Centres on the source, clamps at the left edge, then shifts left by any overflow on
            // the right. Example: viewWidth 720, centerX 680, width 400 gives 480, overflow 160,
            // final 320.
            folderLeft = Math.max(0, paddedSourceRect.centerX() - folderWidth / 2);
            folderLeft -= Math.max(0, folderLeft + folderWidth - viewWidth);

            if (mExpansion == Expansion.UP) {
                folderTop = paddedSourceRect.top - folderHeight;
            } else {
                folderTop = paddedSourceRect.bottom;
            }
        } else {
            if (mExpansion == Expansion.LEFT) {
                folderLeft = paddedSourceRect.left - folderWidth;
            } else {
                folderLeft = paddedSourceRect.right;
            }

            folderTop = Math.max(0, paddedSourceRect.centerY() - folderHeight / 2);
            folderTop -= Math.max(0, folderTop + folderHeight - viewHeight);
        }

        // Source point is the middle of the source edge facing the folder, relative to the
        // folder's top-left. It becomes the arrow position and the animation pivot.
        int sourceX, sourceY;
        switch (mExpansion) {
            case Expansion.LEFT:
                sourceX = paddedSourceRect.left - folderLeft;
                sourceY = paddedSourceRect.centerY() - folderTop;
                break;
            case Expansion.RIGHT:
                sourceX = paddedSourceRect.right - folderLeft;
                sourceY = paddedSourceRect.centerY() - folderTop;
                break;
            case Expansion.UP:
                sourceX = paddedSourceRect.centerX() - folderLeft;
                sourceY = paddedSourceRect.top - folderTop;
                break;
            case Expansion.DOWN:
                sourceX = paddedSourceRect.centerX() - folderLeft;
                sourceY = paddedSourceRect.bottom - folderTop;
                break;

            default:
                throw new IllegalStateException();
        }
        // The padding is added back only after the source point is computed; that point is
        // relative to the folder, so the shift does not affect it.
        folderTop += offset;

        // preLayout must come before layout so the folder view knows its expansion, source point
        // and content size when laid out.
        mFolderView.preLayout(mExpansion, sourceX, sourceY, mContentWidth, mContentHeight);
        mFolderView.layout(folderLeft, folderTop, folderLeft + folderWidth,
                folderTop + folderHeight);
    }

    private void startShowAnimations() {
        if (mAnimateShow) {
            mBackgroundAnimator.start();

            mOpenFolderDrawableAnimator.start();
            // The folder view starts collapsed and transparent, then grows from its source point
            // to full size in 100 ms; without animation it simply becomes visible.
            mFolderView.setScaleX(0);
            mFolderView.setScaleY(0);
            mFolderView.setAlpha(0);
            mFolderView.setPivotX(mFolderView.getSourceX());
            mFolderView.setPivotY(mFolderView.getSourceY());
            mFolderView.animate().scaleX(1).scaleY(1).alpha(1)
                    .setDuration(100).setListener(mAnimatorListener);
        }
        setVisibility(VISIBLE);
    }

    private void startHideAnimations() {
        // Reversing runs the background and drawable animations back from their current values,
        // which also covers a show still in progress.
        mBackgroundAnimator.reverse();

        mOpenFolderDrawableAnimator.reverse();
        mFolderView.setPivotX(mFolderView.getSourceX());
        mFolderView.setPivotY(mFolderView.getSourceY());
        mFolderView.animate().scaleX(0).scaleY(0).alpha(0).setDuration(200)
                .setListener(mAnimatorListener);
    }

    private void createAnimatorListener() {
        mAnimatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Shared by show and hide; alpha 0 only follows a hide, so only then does the view
                // become INVISIBLE.
                if (mFolderView.getAlpha() == 0) {
                    setVisibility(INVISIBLE);
                }
                if (mOnAnimationFinishedCallback != null) {
                    // Cleared after running so a callback fires once, for the first animation end
                    // after it was set.
                    mOnAnimationFinishedCallback.run();
                    mOnAnimationFinishedCallback = null;
                }
                mIsAnimationStarted = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };
    }
}
