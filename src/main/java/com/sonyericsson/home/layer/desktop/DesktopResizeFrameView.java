package com.sonyericsson.home.layer.desktop;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sonyericsson.home.R;

/**
 * The resize frame for the desktop.
 */
public class DesktopResizeFrameView extends FrameLayout {

    /**
     * Size of the background in dp. Border width is based on this.
     */
    private static final int BACKGROUND_PADDING = 24;

    /**
     * Invisible area (for the target padding, default is 8dp) around the target view.
     */
    private static final int DEFAULT_TARGET_PADDING = 8;

    /**
     * The handles alpha when they are inactive.
     */
    private static final float DIMMED_HANDLE_ALPHA = 0.0f;

    /**
     * Fraction of a cell that has to be passed before the cell delta changes.
     */
    private static final float RESIZE_THRESHOLD = 0.66f;

    /* The layout for cells */
    private final int mCellWidth;
    private final int mCellHeight;

    /* The parent view, used when snapToTarget() to layout this view */
    private final View mParentView;

    /* The target view that we will resize */
    private final View mTargetView;

    /* The target view minimum width that is allowed. */
    private final int mTargetMinWidth;

    /* The target view minimum height that is allowed. */
    private final int mTargetMinHeight;

    /* The target view's geometry. */
    private final DesktopRect mTargetDesktopRect;

    /* The resize mode defined in the AppWidgetProviderInfo, see AppWidgetProviderInfo.resizeMode*/
    private final int mTargetResizeMode;

    /* The background padding (diff of default padding and target padding). */
    private int mBgDefaultPadding;
    private int mBgPaddingLeft;
    private int mBgPaddingTop;
    private int mBgPaddingRight;
    private int mBgPaddingBottom;

    /* The touch sensitive stripe width (area width around the resize frame with touch sensitive) */
    private final int mTouchSensitiveDist;

    /* The current layout rect of this view */
    private final Rect mLayoutRect = new Rect();

    /* The temporary target delta cell rect */
    private final Rect mTargetDeltaCellRect = new Rect();

    /* Which borders are being dragged */
    private boolean mIsLeftBorderTouched = false;
    private boolean mIsRightBorderTouched = false;
    private boolean mIsTopBorderTouched = false;
    private boolean mIsBottomBorderTouched = false;

    /* The resize handles */
    private final ImageView mLeftHandle;
    private final ImageView mRightHandle;
    private final ImageView mTopHandle;
    private final ImageView mBottomHandle;

    /* The settings before resize starts */
    private int mWidthBeforeResize;
    private int mHeightBeforeResize;
    private int mLeftBeforeResize;
    private int mTopBeforeResize;

    /* The total delta pixels into cell for the resize */
    private int mTotalDeltaCellX;
    private int mTotalDeltaCellY;

    /**
     * Default constructor.
     * @param context The context to use.
     * @param parentView The parent view, required for the snapToTarget() to layout this view.
     * @param cellWidth The cell width for the current screen.
     * @param cellHeight The cell height for the current screen.
     * @param targetView The target view to resize.
     * @param targetDesktopRect The target view geometry to resize.
     * @param targetResizeMode The target view resize mode, defined in
     *      AppWidgetProviderInfo.resizeMode (see this for details about available values).
     * @param targetMinWidth The target view minimum width (absolute pixels).
     * @param targetMinHeight The target view minimum height (absolute pixels).
     * @param targetPadding The target view padding in absolute pixels. This can be null.
     */
    public DesktopResizeFrameView(Context context, View parentView, int cellWidth, int cellHeight,
            View targetView, DesktopRect targetDesktopRect, int targetResizeMode, int targetMinWidth,
            int targetMinHeight, Rect targetPadding) {
        super(context);
        mParentView = parentView;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mTargetView = targetView;
        mTargetDesktopRect = targetDesktopRect;
        mTargetResizeMode = targetResizeMode;
        mTargetMinWidth = targetMinWidth;
        mTargetMinHeight = targetMinHeight;

        float density = context.getResources().getDisplayMetrics().density;

        // At density 1.5 this is ceil(36) = 36 px. A default 12 px target padding then leaves a 24
        // px background border on each side.
        mBgDefaultPadding = (int) Math.ceil(BACKGROUND_PADDING * density);

        if (targetPadding == null) {
            int padding = (int) Math.ceil(DEFAULT_TARGET_PADDING * density);
            // Assume all padding is the same if not defined
            targetPadding = new Rect(padding, padding, padding, padding);
        }

        // If the target's own padding is larger than the background padding, the border is clamped
        // to 0 rather than going negative.
        mBgPaddingLeft = Math.max(mBgDefaultPadding - targetPadding.left, 0);
        mBgPaddingTop = Math.max(mBgDefaultPadding - targetPadding.top, 0);
        mBgPaddingRight = Math.max(mBgDefaultPadding - targetPadding.right, 0);
        mBgPaddingBottom = Math.max(mBgDefaultPadding - targetPadding.bottom, 0);
        // The touch stripe is twice the border width, 72 px at density 1.5, so grabbing just
        // inside or outside the drawn border still counts.
        mTouchSensitiveDist = mBgDefaultPadding * 2;

        setBackgroundResource(R.drawable.widget_resize_frame_holo);
        setPadding(0, 0, 0, 0);

        ImageView imageView;
        LayoutParams layoutParams;

        // Add handles, each centered on its border.
        mLeftHandle = imageView = new ImageView(context);
        mLeftHandle.setImageResource(R.drawable.widget_resize_handle_left);
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(imageView, layoutParams);

        mRightHandle = imageView = new ImageView(context);
        mRightHandle.setImageResource(R.drawable.widget_resize_handle_right);
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addView(imageView, layoutParams);

        mTopHandle = imageView = new ImageView(context);
        mTopHandle.setImageResource(R.drawable.widget_resize_handle_top);
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        addView(imageView, layoutParams);

        mBottomHandle = imageView = new ImageView(context);
        mBottomHandle.setImageResource(R.drawable.widget_resize_handle_bottom);
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(imageView, layoutParams);

        // Only an exact single-axis mode hides handles. Any other value leaves all four visible,
        // while beginResizeIfBorderTouched() checks the mode bits.
        if (mTargetResizeMode == AppWidgetProviderInfo.RESIZE_HORIZONTAL) {
            mTopHandle.setVisibility(View.GONE);
            mBottomHandle.setVisibility(View.GONE);
        } else if (mTargetResizeMode == AppWidgetProviderInfo.RESIZE_VERTICAL) {
            mLeftHandle.setVisibility(View.GONE);
            mRightHandle.setVisibility(View.GONE);
        }

        // mLayoutRect is taken from the target's current layout, so it reflects whatever size the
        // target has when this runs.
        snapToTarget();
    }

    /**
     * Snaps the resize frame to exactly match the target view.
     */
    public void snapToTarget() {
        // Calculate the correct size and snap the layout to the target view
        int width = mTargetView.getWidth() + mBgPaddingLeft + mBgPaddingRight;
        int height = mTargetView.getHeight() + mBgPaddingTop + mBgPaddingBottom;
        // The frame sits outside the target by the background padding. Positions are relative to
        // the parent's content area, so the parent padding is removed.
        int l = mTargetView.getLeft() - mParentView.getPaddingLeft() - mBgPaddingLeft;
        int t = mTargetView.getTop() - mParentView.getPaddingTop() - mBgPaddingTop;
        mLayoutRect.set(l, t, l + width, t + height);

        // Restores handles that were dimmed by beginResizeIfBorderTouched().
        mLeftHandle.setAlpha(1.0f);
        mRightHandle.setAlpha(1.0f);
        mTopHandle.setAlpha(1.0f);
        mBottomHandle.setAlpha(1.0f);
    }

    /**
     * Checks if a border was touched and, if so, starts a resize operation.
     * @param x The x position.
     * @param y The y position.
     * @return True if the border was touched, false otherwise.
     */
    public boolean beginResizeIfBorderTouched(int x, int y) {
        boolean isHorizontalResizeEnabled =
                (mTargetResizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0;
        boolean isVerticalResizeEnabled =
                (mTargetResizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0;

        // All four checks run independently. On a frame narrower than twice the sensitive
        // distance, left and right can both match, and resize() then acts on left only.
        mIsLeftBorderTouched = x < mTouchSensitiveDist && isHorizontalResizeEnabled;
        mIsRightBorderTouched = x > getWidth() - mTouchSensitiveDist && isHorizontalResizeEnabled;
        mIsTopBorderTouched = y < mTouchSensitiveDist && isVerticalResizeEnabled;
        mIsBottomBorderTouched = y > getHeight() - mTouchSensitiveDist && isVerticalResizeEnabled;

        boolean borderTouched = mIsLeftBorderTouched || mIsRightBorderTouched
                || mIsTopBorderTouched || mIsBottomBorderTouched;

        // Save the size before resize
        mWidthBeforeResize = getMeasuredWidth();
        mHeightBeforeResize = getMeasuredHeight();
        mLeftBeforeResize = getLeft() - mParentView.getPaddingLeft();
        mTopBeforeResize = getTop() - mParentView.getPaddingTop();
        mTotalDeltaCellX = 0;
        mTotalDeltaCellY = 0;

        // Only the dragged handles stay visible while resizing, because DIMMED_HANDLE_ALPHA is 0.
        if (borderTouched) {
            mLeftHandle.setAlpha(mIsLeftBorderTouched ? 1.0f : DIMMED_HANDLE_ALPHA);
            mRightHandle.setAlpha(mIsRightBorderTouched ? 1.0f : DIMMED_HANDLE_ALPHA);
            mTopHandle.setAlpha(mIsTopBorderTouched ? 1.0f : DIMMED_HANDLE_ALPHA);
            mBottomHandle.setAlpha(mIsBottomBorderTouched ? 1.0f : DIMMED_HANDLE_ALPHA);
        }
        return borderTouched;
    }

    /**
     * Handles a resize operation.
     * @param deltaX The delta x movement.
     * @param deltaY The delta y movement.
     */
    public void resize(int deltaX, int deltaY) {

        int parentWidth = mParentView.getWidth() - mParentView.getPaddingLeft()
                - mParentView.getPaddingRight();
        int parentHeight = mParentView.getHeight() - mParentView.getPaddingBottom()
                - mParentView.getPaddingTop();

        // Set bounds of the resize, this way the user never escape from the parent
        if (mIsLeftBorderTouched) {
            // Keep the left edge inside the parent
            deltaX = Math.max(-mLeftBeforeResize - mBgDefaultPadding, deltaX);
            // Keep a minimum frame width
            deltaX = Math.min(mWidthBeforeResize - mTouchSensitiveDist * 2, deltaX);
        } else if (mIsRightBorderTouched) {
            // Keep the right edge inside the parent
            deltaX = Math.min(parentWidth - (mLeftBeforeResize + mWidthBeforeResize
                    - mBgDefaultPadding), deltaX);

            // Keep a minimum frame width
            deltaX = Math.max(-mWidthBeforeResize + mTouchSensitiveDist * 2, deltaX);
        }

        if (mIsTopBorderTouched) {
            // Keep the top edge inside the parent
            deltaY = Math.max(-mTopBeforeResize - mBgDefaultPadding, deltaY);
            // Keep a minimum frame height
            deltaY = Math.min(mHeightBeforeResize - mTouchSensitiveDist * 2, deltaY);
        } else if (mIsBottomBorderTouched) {
            // Keep the bottom edge inside the parent
            deltaY = Math.min(parentHeight - (mTopBeforeResize + mHeightBeforeResize
                    - mBgDefaultPadding), deltaY);
            // Keep a minimum frame height
            deltaY = Math.max(-mHeightBeforeResize + mTouchSensitiveDist * 2, deltaY);
        }

        if (mIsLeftBorderTouched) {
            mLayoutRect.left = mLeftBeforeResize + deltaX;
        } else if (mIsRightBorderTouched) {
            mLayoutRect.right = mLeftBeforeResize + mWidthBeforeResize + deltaX;
        }

        if (mIsTopBorderTouched) {
            mLayoutRect.top = mTopBeforeResize + deltaY;
        } else if (mIsBottomBorderTouched) {
            mLayoutRect.bottom = mTopBeforeResize + mHeightBeforeResize + deltaY;
        }

        // Only report a cell change when the delta is greater than the threshold.
        float deltaXFloat = (float) deltaX / mCellWidth - mTotalDeltaCellX;
        float deltaYFloat = (float) deltaY / mCellHeight - mTotalDeltaCellY;

        int deltaXInt = 0;
        int deltaYInt = 0;
        // The threshold is above one half, so a border has to move well into a cell before it
        // counts, and it does not flip back and forth at the midpoint. A jump of several cells in
        // one call is rounded, so 2.4 reports two cells.
        if (Math.abs(deltaXFloat) > RESIZE_THRESHOLD) {
            deltaXInt = Math.round(deltaXFloat);
        }
        if (Math.abs(deltaYFloat) > RESIZE_THRESHOLD) {
            deltaYInt = Math.round(deltaYFloat);
        }

        // Cleared on every call, so the rect only ever holds this call's cell change. An all-zero
        // rect means no cell boundary was crossed.
        mTargetDeltaCellRect.set(0, 0, 0, 0);

        if (deltaXInt != 0 || deltaYInt != 0) {
            if (mIsLeftBorderTouched) {
                // Left and top are negated so that a positive value in the rect always means the
                // target gains cells on that side, just as it does for right and bottom. The
                // running total keeps the sign of the pixel movement, so it is subtracted here.
                deltaXInt = deltaXInt * -1;
                mTotalDeltaCellX = mTotalDeltaCellX - deltaXInt;
                mTargetDeltaCellRect.left = deltaXInt;
            } else if (mIsRightBorderTouched) {
                mTotalDeltaCellX = mTotalDeltaCellX + deltaXInt;
                mTargetDeltaCellRect.right = deltaXInt;
            }
            if (mIsTopBorderTouched) {
                deltaYInt = deltaYInt * -1;
                mTotalDeltaCellY = mTotalDeltaCellY - deltaYInt;
                mTargetDeltaCellRect.top = deltaYInt;
            } else if (mIsBottomBorderTouched) {
                mTotalDeltaCellY = mTotalDeltaCellY + deltaYInt;
                mTargetDeltaCellRect.bottom = deltaYInt;
            }
        }
    }

    /**
     * Gets the layout rect, this is the rect that shall be used to layout this view on.
     * @return The layout rect.
     */
    public Rect getLayoutRect() {
        // This is the live instance, changed by resize() and snapToTarget(). Copy it to keep a
        // value.
        return mLayoutRect;
    }

    /**
     * Gets the target delta cell rect.
     * @return The target delta cell rect.
     */
    public Rect getTargetDeltaCellRect() {
        // This is the live instance, reset by every resize() call.
        return mTargetDeltaCellRect;
    }

    /**
     * Gets the target desktop rect, i.e. the geometry of the target view:
     * @return The target desktop rect.
     */
    public DesktopRect getTargetDesktopRect() {
        return mTargetDesktopRect;
    }

    /**
     * Gets the target view.
     * @return The target view.
     */
    public View getTargetView() {
        return mTargetView;
    }

    /**
     * Gets the target view minimum width that is allowed. Defined in absolute pixels.
     * @return The target view minimum width.
     */
    public int getTargetMinWidth() {
        return mTargetMinWidth;
    }

    /**
     * Gets the target view minimum height that is allowed. Defined in absolute pixels.
     * @return The target view minimum height.
     */
    public int getTargetMinHeight() {
        return mTargetMinHeight;
    }
}
