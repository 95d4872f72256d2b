package com.sonyericsson.home.layer.folder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.sonyericsson.home.bidi.Utils;

/**
 * View for rendering one folder.
 * <p>
 * This view draws the folder background graphics and lays out the
 * title bar and the content view of the folder.
 */
public class FolderView extends ViewGroup {

    /**
     * The three background pieces, drawn in this order. Only setupBackgroundGraphics fills them
     * during layout, and dispatchDraw expects all three to be set.
     */
    private final Drawable[] mFolderBgParts = new Drawable[3];

    private final Drawable mFolderBgLeft;

    private final Drawable mFolderBgRight;

    private final Drawable mFolderBgTop;

    private final Drawable mFolderBgBottom;

    private final Drawable mFolderBgMidUp;

    private final Drawable mFolderBgMidDown;

    private final Drawable mFolderBgMidLeft;

    private final Drawable mFolderBgMidRight;

    private View mFolderTitleBar;

    private TextView mFolderTitle;

    private TextView mFolderDelete;

    private View mFolderContent;

    private View mFolderTitleDivider;

    private int mSourceX;

    private int mSourceY;

    private final int mContentPaddingLeft;

    private final int mContentPaddingRight;

    private final int mContentPaddingTop;

    private final int mContentPaddingBottom;

    private final int mTitleHeight;

    private final int mArrowDim;

    private final int mTitleNinePatchOuterMargin;

    private final int mTitleDividerMargin;

    private final int mTitleDividerWidth;

    private int mExpansion;

    private int mContentWidth;

    private int mContentHeight;

    /**
     * @param context To access resources (views, drawables)
     * @param attrs Attributes of the view
     */
    public FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        mFolderBgLeft = res.getDrawable(R.drawable.home_folder_popup_side_left);
        mFolderBgRight = res.getDrawable(R.drawable.home_folder_popup_side_right);
        mFolderBgTop = res.getDrawable(R.drawable.home_folder_popup_side_top);
        mFolderBgBottom = res.getDrawable(R.drawable.home_folder_popup_side_bottom);
        mFolderBgMidUp = res.getDrawable(R.drawable.home_folder_popup_mid_up);
        mFolderBgMidDown = res.getDrawable(R.drawable.home_folder_popup_mid_down);
        mFolderBgMidLeft = res.getDrawable(R.drawable.home_folder_popup_mid_left);
        mFolderBgMidRight = res.getDrawable(R.drawable.home_folder_popup_mid_right);
        mContentPaddingLeft = res.getDimensionPixelOffset(R.dimen.folder_padding_left);
        mContentPaddingRight = res.getDimensionPixelOffset(R.dimen.folder_padding_right);
        mContentPaddingTop = res.getDimensionPixelOffset(R.dimen.folder_padding_top);
        mContentPaddingBottom = res.getDimensionPixelOffset(R.dimen.folder_padding_bottom);
        mTitleHeight = res.getDimensionPixelOffset(R.dimen.folder_title_height);
        mArrowDim = res.getDimensionPixelSize(R.dimen.folder_arrow_size);
        mTitleNinePatchOuterMargin = res
                .getDimensionPixelOffset(R.dimen.folder_title_ninepath_outermargin);
        mTitleDividerMargin = res.getDimensionPixelOffset(R.dimen.folder_title_divider_margin);
        mTitleDividerWidth = res.getDimensionPixelOffset(R.dimen.folder_title_divider_width);

        setAnimationCacheEnabled(false);
    }

    /**
     * inflation ended. Get all references to UI elements.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFolderTitleBar = findViewById(R.id.folder_titlebar);
        mFolderTitle = (TextView)findViewById(R.id.folder_title);
        mFolderDelete = (TextView)findViewById(R.id.folder_delete);
        mFolderTitleDivider = findViewById(R.id.folder_vert_divider);
        mFolderContent = findViewById(R.id.content);
    }

    /**
     * Init current instance for new folder setup in forthcomming layout pass.
     *
     * @param expansion Direction of expansion of folder
     * @param sourceX position of source icon x
     * @param sourceY position of source icon y
     * @param contentWidth desired internal content width in px (not including padding)
     * @param contentHeight desired internal content height in px (not including padding)
     */
    void preLayout(int expansion, int sourceX, int sourceY, int contentWidth, int contentHeight) {
        // These values only take effect in the next layout pass.
        mExpansion = expansion;
        mContentWidth = contentWidth;
        mContentHeight = contentHeight;
        mSourceX = sourceX;
        mSourceY = sourceY;
    }

    /**
     * @return folder background center x (the x position where background arrow is located).
     */
    public float getSourceX() {
        return mSourceX;
    }

    /**
     * @return folder background center y (the y position where background arrow is located).
     */
    public float getSourceY() {
        return mSourceY;
    }

    /**
     * Overrides onMeasure.
     *
     * @param widthMeasureSpec widthSpec
     * @param heightMeasureSpec heightSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children get this view's own specs here. Title and delete are measured again,
        // unspecified, during layout.
        mFolderTitle.measure(widthMeasureSpec, heightMeasureSpec);
        mFolderDelete.measure(widthMeasureSpec, heightMeasureSpec);
        mFolderContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * ViewGroup layout method
     *
     * @param changed changed
     * @param l new left
     * @param t new top
     * @param r new right
     * @param b new bottom
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Background bounds are set before the children are placed. The invalidate is needed
        // because those bounds change outside the drawing pass.
        setupBackgroundGraphics(r - l, b - t);
        layoutFolderTitleBar();
        layoutFolderContent();

        invalidate();
    }

    /**
     * @see android.view.View#focusSearch(android.view.View, int)
     */
    @Override
    public View focusSearch(View currentFocus, int direction) {
        // Using this view as the search root keeps directional focus inside the folder. The result
        // is null when the folder has no further candidate.
        return FocusFinder.getInstance().findNextFocus(this, currentFocus, direction);
    }

    /**
     * Sets up the bounds of the background drawables, including the arrow part.
     */
    private void setupBackgroundGraphics(int viewWidth, int viewHeight) {

        final int folderWidth = mContentWidth + mContentPaddingLeft + mContentPaddingRight;
        final int folderHeight = mContentHeight + mContentPaddingTop + mContentPaddingBottom;

        if (Expansion.isVertical(mExpansion)) {

            mFolderBgParts[0] = mFolderBgLeft;
            mFolderBgParts[1] = mExpansion == Expansion.UP ? mFolderBgMidUp : mFolderBgMidDown;
            mFolderBgParts[2] = mFolderBgRight;

            // With expansion 3 the arrow takes the top mArrowDim rows, so the side parts start
            // below it. Otherwise they start at 0, and only the middle part reaches into the arrow
            // rows below folderHeight.
            final int offsetY = mExpansion == Expansion.DOWN ? mArrowDim : 0;
            // The middle part carries the arrow and is centred on mSourceX, and the side parts
            // fill the rest of the width. Example: mSourceX 100 and a middle part 40 px wide give
            // midX 80, so the left part spans 0–80, the middle 80–120 and the right 120 to
            // folderWidth.
            final int midX = mSourceX - (mFolderBgParts[1].getIntrinsicWidth() / 2);

            mFolderBgParts[0].setBounds(0, offsetY, midX, offsetY + folderHeight);
            mFolderBgParts[1].setBounds(midX, 0, midX + mFolderBgParts[1].getIntrinsicWidth(),
                    mArrowDim + folderHeight);
            mFolderBgParts[2].setBounds(midX + mFolderBgParts[1].getIntrinsicWidth(), offsetY,
                    folderWidth, offsetY + folderHeight);
        } else {
            mFolderBgParts[0] = mFolderBgTop;
            mFolderBgParts[1] = mExpansion == Expansion.LEFT ? mFolderBgMidLeft : mFolderBgMidRight;
            mFolderBgParts[2] = mFolderBgBottom;

            // Same scheme turned sideways. With expansion 1 the arrow takes the leftmost mArrowDim
            // columns, so the top and bottom parts start after it. The middle part always spans
            // the arrow plus the folder width.
            final int offsetX = mExpansion == Expansion.RIGHT ? mArrowDim : 0;
            final int midY = mSourceY - (mFolderBgParts[1].getIntrinsicHeight() / 2);

            mFolderBgParts[0].setBounds(offsetX, 0, offsetX + folderWidth, midY);
            mFolderBgParts[1].setBounds(0, midY, mArrowDim + folderWidth, midY
                    + mFolderBgParts[1].getIntrinsicHeight());
            mFolderBgParts[2].setBounds(offsetX, midY + mFolderBgParts[1].getIntrinsicHeight(),
                    offsetX + folderWidth, folderHeight);
        }
    }

    /**
     * Lays out the title bar with the title, and the delete button and divider
     * when the delete button is visible.
     */
    private void layoutFolderTitleBar() {
        final int folderWidth = mContentWidth + mContentPaddingLeft + mContentPaddingRight;

        final int left = (mExpansion == Expansion.RIGHT ? mArrowDim : 0);
        final int top = (mExpansion == Expansion.DOWN ? mArrowDim : 0);
        final int right = left + folderWidth;
        final int bottom = top + mTitleHeight;

        mFolderTitleBar.layout(left, top, right, bottom);

        if (mFolderDelete.getVisibility() != View.GONE) {
            boolean isRtl = Utils.isRtlAlphabet(getContext());
            // Measuring with 0 specs (unspecified) gives the natural width of the delete label,
            // and that width decides where the divider goes.
            mFolderDelete.measure(0, 0);
            mFolderTitle.measure(0, 0);
            final int deleteWidth = mFolderDelete.getMeasuredWidth();
            final int centerDividerLeft = mTitleNinePatchOuterMargin + mTitleDividerMargin;
            // These two serve as the divider's top and bottom. It is inset equally from both edges
            // so it stays vertically centred in the title bar.
            final int centerDividerRight = mTitleHeight - centerDividerLeft;
            if (isRtl) {
                // Mirrored for right-to-left: the delete button sits at the start and the title
                // after the divider, with the same overlap.
                mFolderTitle.layout(deleteWidth + mTitleDividerWidth - mTitleNinePatchOuterMargin,
                        0, folderWidth, mTitleHeight);
                mFolderDelete.layout(0, 0, deleteWidth + mTitleNinePatchOuterMargin, mTitleHeight);
                mFolderTitleDivider.layout(deleteWidth, centerDividerLeft, deleteWidth
                        + mTitleDividerWidth, centerDividerRight);
            } else {
                // Title and delete each reach mTitleNinePatchOuterMargin past the divider on their
                // side, so both overlap it. Example: folderWidth 300, delete 60, divider 2 and
                // margin 4 give titleWidth 238, title 0–242, divider 238–240 and delete 236–300.
                final int titleWidth = folderWidth - deleteWidth - mTitleDividerWidth;
                mFolderTitle.layout(0, 0, titleWidth + mTitleNinePatchOuterMargin, mTitleHeight);
                mFolderDelete.layout(titleWidth + mTitleDividerWidth - mTitleNinePatchOuterMargin,
                        0, folderWidth, mTitleHeight);
                mFolderTitleDivider.layout(titleWidth, centerDividerLeft, titleWidth
                        + mTitleDividerWidth, centerDividerRight);
            }
        } else {
            mFolderTitle.measure(0, 0);
            // Without a delete button the title takes the whole folder width.
            mFolderTitle.layout(0, 0, folderWidth, mTitleHeight);
        }
    }

    /**
     * Lays out the folder content inside the padding, offset by the arrow when needed.
     */
    private void layoutFolderContent() {
        // Content sits inside the padding and is shifted by the arrow when the arrow is on the
        // left (1) or top (3). It gets exactly mContentWidth x mContentHeight, whatever it
        // measured. Example: left padding 10, arrow 20 and expansion 1 give left 30.
        final int left = mContentPaddingLeft + ((mExpansion == Expansion.RIGHT) ? mArrowDim : 0);
        final int top = mContentPaddingTop + ((mExpansion == Expansion.DOWN) ? mArrowDim : 0);
        mFolderContent.layout(left, top, left + mContentWidth, top + mContentHeight);
    }

    /**
     * Draws the folder background graphics below the children.
     *
     * @see android.view.ViewGroup#dispatchDraw(Canvas)
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        // The background is drawn before super so the children paint over it.
        for (int i = 0; i < mFolderBgParts.length; i++) {
            mFolderBgParts[i].draw(canvas);
        }
        super.dispatchDraw(canvas);
    }
}
