package com.velnenor.home.desktop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Represents a home desktop page.
 */
public final class DesktopPageView extends BackplatePageView {

    /**
     * The backplate shown in scroll mode.
     */
    private NinePatchImage mScrollBackplate;

    /**
     * The backplate view scroll animation.
     */
    private ComponentAnimation mScrollBackplateAnimation;

    /**
     * Flag that represent the scroll background animation.
     */
    boolean mScrollBackplateAnimationRunning = false;
    /**
     * Select this page as home page button view.
     */
    protected final SelectHomePageView mSelectHomePageView;

    /**
     * Delete this page button view.
     */
    protected final DeletePageButton mDeletePageButton;

    /**
     * Focus holder used to hold focus on an empty DesktopPageView.
     */
    protected final AccessibleButton mEmptyPageViewFocusHolder;

    /**
     * If the grid dividers should be drawn.
     */
    private boolean mEnableGridDividers;

    /**
     * The grid divider's width.
     */
    private int mGridDividerWidth;

    /**
     * The grid divider's height.
     */
    private int mGridDividerHeight;

    /**
     * @param desktopScene The desktop scene.
     * @param page The page index.
     * @param width The width of the backplate.
     * @param height The height of the backplate.
     * @param rowHeight Row height as percent of the height.
     * @param yOffsetInRows Number of rows to move the backplate up.
     * @param tinyDistance Backplate padding.
     */
    public DesktopPageView(Scene desktopScene, int page, float width, float height,
            float rowHeight, float yOffsetInRows, float tinyDistance) {
        super(desktopScene, page, createNinePatchImage(desktopScene, R.drawable.desktop_pane));
        setName("Desktop page view");

        // Height is rows times row height, plus padding on both sides. Width 300 with padding 4
        // gives a 308 px wide backplate.
        mBackplate.setSize(width + tinyDistance * 2f, rowHeight * height + tinyDistance * 2f);
        mBackplate.setName("Desktop page view backplate");
        Layouter.place(mBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        // The offset is relative to the centered position, so it must follow the place call.
        mBackplate.move(0, yOffsetInRows);

        //Add the select home page view button
        mSelectHomePageView = new SelectHomePageView(desktopScene);
        mSelectHomePageView.setVisible(false);
        mContent.addChild(mSelectHomePageView);
        // Pinned to the backplate's top-left corner. It has to be placed again whenever the
        // backplate changes, as updatePageSize does.
        Layouter.place(mSelectHomePageView, 0f, 0f, mBackplate, 0f, 0f);
        //Add the delete page button
        mDeletePageButton = new DeletePageButton(desktopScene);
        mDeletePageButton.setVisible(false);
        mContent.addChild(mDeletePageButton);
        mEmptyPageViewFocusHolder = new AccessibleButton(desktopScene, width, height);
        mEmptyPageViewFocusHolder.setTouchEnabled(false);
        // Relies on mPageItems existing from the super constructor. A new page starts empty, so
        // the holder is visible.
        updateEmptyPageViewHolderVisibility();
        mEmptyPageViewFocusHolder.setName("Empty page view focus holder");
        mContent.addChild(mEmptyPageViewFocusHolder);

        // Pinned to the backplate's top-right corner.
        Layouter.place(mDeletePageButton, 1f, 0f, mBackplate, 1f, 0f);

        // Grid size preview dividers
        int dividerColor = ContextCompat.getColor(desktopScene.getContext(), R.color.cui_grid_size_preview_divider_color);
        int strokeWidth = desktopScene.getContext().getResources().getDimensionPixelSize(
                R.dimen.desktop_grid_divider_stroke_width);
        // Called before mPaint is configured for the grid dividers that onDraw draws.
        prepareForDrawing();
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(dividerColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Shows the backplate in the scroll mode.
     */
    public void showScrollBackplate() {
        // A running fade is cancelled and restarted below. The scroll backplate is created lazily
        // on first show.
        if (mScrollBackplateAnimationRunning) {
            mScene.removeTask(mScrollBackplateAnimation);
        } else if (mScrollBackplate == null) {
            mScrollBackplate = createNinePatchImage(mScene, R.drawable.desktop_scroll_backplate);
            mScrollBackplate.setContentSize(getWidth(), getHeight());
            mScrollBackplate.setAlpha(0f);

            // Inserted directly after mBackplate, so it draws above the regular backplate and
            // below the other content.
            mContent.addChildAfter(mBackplate, mScrollBackplate);
            Layouter.place(mScrollBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);

            mScrollBackplateAnimation = new ComponentAnimation(mScrollBackplate);
            mScrollBackplateAnimation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    mScrollBackplateAnimationRunning = false;
                }
            });
        }

        mScrollBackplateAnimation.reset();
        mScrollBackplateAnimation.setDuration(50L);
        // Starts from the current alpha, so restarting mid-fade continues without a jump.
        mScrollBackplateAnimation.setAlpha(mScrollBackplate.getAlpha(), 1f);
        mScene.addTask(mScrollBackplateAnimation);
        mScrollBackplateAnimationRunning = true;
    }

    /**
     * Hides the scroll mode backplate.
     * @param duration duration of the hide animation
     */
    public void hideScrollBackplate(long duration) {
        // Cancels any fade-in still in progress before fading out.
        if (mScrollBackplateAnimationRunning) {
            mScene.removeTask(mScrollBackplateAnimation);
        }
        if (mScrollBackplate != null) {
            float alpha = mScrollBackplate.getAlpha();
            // A fully hidden backplate needs no animation.
            if (alpha != 0f) {
                mScrollBackplateAnimation.reset();
                mScrollBackplateAnimation.setDuration(duration);
                mScrollBackplateAnimation.setAlpha(alpha, 0f);
                mScene.addTask(mScrollBackplateAnimation);
                mScrollBackplateAnimationRunning = true;
            }
        }
    }

    /**
     * @param width The width of the backplate
     * @param height The height of the backplate in rows.
     * @param rowHeight Row height as percent of the height.
     * @param yOffsetInRows Number of rows to move the backplate up.
     * @param tinyDistance Backplate padding.
     */
    public void updatePageSize(float width, float height, float rowHeight, float yOffsetInRows,
            float tinyDistance) {
        mBackplate.setSize(width + tinyDistance * 2f, rowHeight * height + tinyDistance * 2f);
        Layouter.place(mBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        mBackplate.move(0f, yOffsetInRows);
        // The focus holder uses the unpadded size, unlike the backplate.
        mEmptyPageViewFocusHolder.setSize(width, height);
        Layouter.place(mSelectHomePageView, 0f, 0f, mBackplate, 0f, 0f);
        Layouter.place(mDeletePageButton, 1f, 0f, mBackplate, 1f, 0f);

        if (mScrollBackplate != null) {
            mScrollBackplate.setContentSize(width, height);
            // Resizing always leaves the scroll backplate hidden until showScrollBackplate runs
            // again.
            mScrollBackplate.setAlpha(0f);
            Layouter.place(mScrollBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

    /**
     * @param alpha The alpha value to set on the select home page button.
     */
    public void setButtonsAlpha(float alpha) {
        mSelectHomePageView.setAlpha(alpha);
        mDeletePageButton.setAlpha(alpha);

    }

    /**
     * @param alpha The alpha value to set on the backplate.
     */
    @Override
    public void setBackplateAlpha(float alpha) {
        super.setBackplateAlpha(alpha);
        mSelectHomePageView.setDescendantAlpha(alpha);
        mDeletePageButton.setDescendantAlpha(alpha);
    }

    /**
     * Creates a {@link NinePatchImage} for the backplate.
     *
     * @param scene The scene.
     * @param resId The resource identifier for the backplate.
     * @return The nine patch image.
     */
    private static NinePatchImage createNinePatchImage(Scene scene, int resId) {
        return new NinePatchImage(scene, resId);
    }

    /**
     * Overridden here so that we can add the resizable frames just below the select home page view.
     *
     * @param child The child component to add.
     */
    @Override
    public void addChild(Component child) {
        if (child instanceof ResizableFrame) {
            // Inserting at the select-home button's index puts frames under both buttons. The
            // touch overrides keep those buttons usable where a frame overlaps them.
            mContent.addChildAt(mSelectHomePageView.getIndexInParent(), child);
            ResizableFrame resizableFrame = (ResizableFrame) child;
            // Add the resizable frame's touch overrides as needed
            resizableFrame.addTouchOverride(mSelectHomePageView);
            resizableFrame.addTouchOverride(mDeletePageButton);
        } else {
            super.addChild(child);
        }
    }

    /**
     * Adds the PageItemView to the 'pageItems' Component.
     *
     * @param item The PageItemView Component to add.
     */
    @Override
    public void add(PageItemView item) {
        super.add(item);
        updateEmptyPageViewHolderVisibility();
    }

    @Override
    public void removeAllItems() {
        super.removeAllItems();
        updateEmptyPageViewHolderVisibility();
    }

    /**
     * Updates the focus holder's visibility. It will be visible if the PageItemViews count inside
     * of 'pageItems' is 0, since we then want to maintain focus on the empty view.
     */
    private void updateEmptyPageViewHolderVisibility() {
        // Visible only with zero items, so an empty page still has something to hold focus.
        boolean visible = (mPageItems.getNbrChildren() == 0);
        if (visible) {
            mEmptyPageViewFocusHolder.setVisible(true);
        } else {
            mEmptyPageViewFocusHolder.setVisible(false);
        }
    }

    /**
     * Enables drawing grid dividers to be shown on the page. This does not add the components for
     * the grid dividers.
     * @param width the width of the grid divider cells
     * @param height the height of the grid divider cells
     */
    public void enableGridDividers(int width, int height) {
        mEnableGridDividers = true;
        mGridDividerWidth = width;
        mGridDividerHeight = height;
        // Triggers onDraw so the new divider spacing takes effect.
        mScene.invalidateComponent(this);
    }

    /**
     * Disables grid dividers from being shown on the page.
     */
    public void disableGridDividers() {
        mEnableGridDividers = false;
        mScene.invalidateComponent(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Non-positive cell sizes draw nothing instead of stepping by zero.
        if (mEnableGridDividers && mGridDividerWidth > 0 && mGridDividerHeight > 0) {
            // Only interior lines are drawn. A width of 400 with cells of 100 gives 4 - 1 = 3
            // columns of crosses.
            int countX = Math.round(getWidth() / mGridDividerWidth) - 1;
            int countY = Math.round(getHeight() / mGridDividerHeight) - 1;
            // Each cross arm is 2% of the shorter side. A 400 px side gives 8 px arms, so crosses
            // are 16 px across.
            int dividerLength = (int) (Math.min(getWidth(), getHeight()) * 0.02f);
            for (int lx = 0, x = 0; lx < countX; lx++) {
                x += mGridDividerWidth;
                for (int ly = 0, y = 0; ly < countY; ly++) {
                    y += mGridDividerHeight;
                    canvas.drawLine(x - dividerLength, y, x + dividerLength, y, mPaint);
                    canvas.drawLine(x, y - dividerLength, x, y + dividerLength, mPaint);
                }
            }
        }

        // Dividers are drawn first, so whatever super draws appears on top of them.
        super.onDraw(canvas);
    }
}
