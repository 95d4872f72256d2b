package com.velnenor.home.stage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.util.LayoutUtils;

/**
 * The view for the desktop screen.
 */
public abstract class StageView extends PageViewGroup {

    /**
     * The view of the actual content to be embedded
     */
    protected PageView mPageView;
    /**
     * Drawn behind the pages: sorting is enabled and its order is -1.
     */
    protected final Image mBackground;
    protected boolean mIsVertical;
    private final UserSettings mUserSettings;
    private final UserSettings.UserSettingsListener mUserSettingsListener;

    public StageView(Scene scene, Grid stageGrid, UserSettings userSettings) {
        super(scene, stageGrid);

        setId(R.id.stage);
        setName(getClass().getSimpleName());
        // Sorting must be enabled for the background's order of -1 to take effect.
        setSortingEnabled(true);

        mBackground = new Image(mScene);
        mBackground.setName("Background");
        addChild(mBackground);
        mBackground.setOrder(-1);
        mUserSettings = userSettings;

        // Only icon scaling changes and show-labels-in-stage changes trigger a content update;
        // every other setting is ignored here.
        mUserSettingsListener = new UserSettings.UserSettingsListener() {
            @Override
            public void onResourcesChanged() {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onIconBackPlateChanged() {
            }

            @Override
            public void onIconScalingChanged() {
                onContentChanged();
            }

            @Override
            public void onGridSizeChanged() {
            }

            @Override
            public void onShowLabelsInStageChanged() {
                onContentChanged();
            }

            @Override
            public void onAllowRotateChanged() {
            }

            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition mPageTransition) {
            }

            @Override
            public void onAutoArrangeItemsChanged() {
            }

            @Override
            public void onHideAppTrayIconChanged(boolean shouldHide) {
            }

            @Override
            public void onUserSettingsLoaded() {
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(boolean newStatus, boolean oldStatus) {
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean enabled) {
            }
        };
        // Registered here and removed only in onDestroy, so the view keeps receiving callbacks
        // until it is destroyed.
        userSettings.addUserSettingsListener(mUserSettingsListener);
        // mIsVertical follows whether the landscape layout is used, not the screen orientation.
        mIsVertical = LayoutUtils.useLandscapeLayout(scene);
    }

    /**
     * Create a new page at this position.
     *
     * @param scene The Scene we're running in.
     * @param pageIndex The index of the page to create.
     * @param x The x-coordinate of the page.
     * @param y The y-coordinate of the page.
     * @param width The width of the page.
     * @param height The height of the page.
     * @return The PageView that was created.
     */
    @Override
    public PageView createPage(Scene scene, int pageIndex,
            float x, float y, float width, float height) {
        // The stage has a single page. Each call replaces mPageView, and getPageView returns the
        // latest one.
        mPageView = new PageView(scene, pageIndex);
        pageViewResized();
        return mPageView;
    }

    /**
     * Update the page view.
     *
     * @param pageView The view of the page to update.
     * @param x The x-coordinate of the page.
     * @param y The y-coordinate of the page.
     * @param width The width of the page.
     * @param height The height of the page.
     * @return The updated PageView.
     */
    @Override
    public PageView updatePage(PageView pageView, float x, float y, float width, float height) {
        // Ignores the passed view and bounds, resizes and returns mPageView.
        pageViewResized();
        return mPageView;
    }

    /**
     * Called when this component has been added to various other
     * components or scene etc.
     */
    @Override
    public void onAddedTo() {
        // Applies the current grid once this component has been added.
        updateConfiguration(mGrid);
    }

    @Override
    public final void updateFromTouch(boolean continueEvent) {
        // This component does not need to do any updates based on touch events.
    }

    public abstract void updateSize();

    public abstract void updateContentSize();

    @Override
    public void updateConfiguration(Grid newGrid) {
        super.updateConfiguration(newGrid);
        Resources resources;

        // Set before the background scaling and placement below, which both read it.
        mIsVertical = LayoutUtils.useLandscapeLayout(mScene);
        updateSize();
        updateContentSize();
        resources = getScene().getContext().getResources();

        // A landscape scene without the landscape layout uses the bottom-in-landscape background.
        int resourceId;
        final boolean tabletInLandscape = !LayoutUtils.useLandscapeLayout(mScene)
                && LayoutUtils.isLandscapeScene(mScene);

        if (tabletInLandscape) {
            resourceId = R.drawable.home_stage_at_bottom_in_landscape_bg;
        } else {
            resourceId = R.drawable.home_stage_bg_v4;
        }

        // If the chosen resource is a null resource, the bitmap is cleared and the background is
        // hidden.
        if (!ResourceUtils.isNullResource(resources, resourceId)) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);

            mBackground.setBitmap(bitmap);
            mBackground.setVisible(true);

            // A vertical stage stretches the background only vertically. For example, a 200 px
            // tall bitmap on a 1600 px stage gives sy = 8. Otherwise it stretches only
            // horizontally, pivoting at the bottom centre.
            if (mIsVertical && !tabletInLandscape) {
                mBackground.setPivotPoint(0.5f, 0.5f);
                float sy = getHeight() / (float) bitmap.getHeight();
                mBackground.setScaling(1, sy);
            } else {
                mBackground.setPivotPoint(0.5f, 1f);
                float sx = getWidth() / (float) bitmap.getWidth();
                mBackground.setScaling(sx, 1);
            }

        } else {
            mBackground.setBitmap(null);
            mBackground.setVisible(false);
        }

        // A vertical stage anchors the background to its right edge, centred vertically. Otherwise
        // it is anchored to the bottom edge, centred horizontally.
        if (mIsVertical) {
            Layouter.place(mBackground, 1.0f, 0.5f, this, 1.0f, 0.5f);
            Layouter.snapToPixelByFloor(this);
        } else {
            Layouter.place(mBackground, 0.5f, 1.0f, this, 0.5f, 1.0f);
            Layouter.snapToPixelByFloor(this);
        }
    }

    /**
     * The contents of the desktop have changed and the surroundings need to be
     * updated.
     */
    @Override
    public final void onContentChangedUpdateFinished() {
        updateContentSize();
    }

    public abstract void pageViewResized();

    /**
     * Cancel touch tracking for all touched items.
     */
    public final void cancelTouchOnTouchedItems() {
        mScene.cancelTouch(mScrollableContent);
    }

    /**
     * Get the page view of the stage.
     */
    public final PageView getPageView() {
        return mPageView;
    }

    /**
     * The stage has a single page, always at position 0.
     */
    @Override
    public final int getCurrentPagePosition() {
        return 0;
    }

    /**
     * Convert a Y coordinate to a row position at the current stage orientation.
     * @param y The Y coordinate to convert.
     * @return The position of the row containing the Y coordinate.
     */
    public final int getRow(float y) {
        // In vertical mode y is offset by the page's world Y minus its Y at point 1; otherwise no
        // offset. The cast truncates toward zero: with a cell height of 100, 250 gives row 2, and
        // -50 gives row 0, not -1.
        float py = mIsVertical ? mPageView.getWorldY() - mPageView.getPointY(1) : 0;
        return (int) ((y + getDrawnTop() - py) / mGrid.mCellHeight);
    }

    /**
     * Convert an X coordinate to a column position at the current stage orientation.
     * @param x The X coordinate to convert.
     * @return The position of the column containing the X coordinate.
     */
    public final int getCol(float x) {
        // In horizontal mode x is offset by the page's world X plus its X at point 0. For example,
        // a cell width of 120 and x - px = 370 give column 3.
        float px = !mIsVertical ? mPageView.getWorldX() + mPageView.getPointX(0) : 0;
        return (int) ((x - px) / mGrid.mCellWidth);
    }

    /**
     * Clean up after a transfer.
     */
    public abstract void cleanupAfterTransfer();

    /**
     * Prepare the view to receive a transfer.
     */
    public abstract void prepareForIncomingTransfer();

    /**
     * Prepare the view for a drop.
     */
    public abstract void prepareForDrop();

    /**
     * Get the x pivot point for the hint.
     */
    public abstract float getHintPivotX();

    /**
     * Get the y pivot point for the hint.
     */
    public abstract float getHintPivotY();

    /**
     * Remove the user settings listener when destroyed.
     */
    @Override
    public void onDestroy() {
        // The superclass is destroyed first, then the settings listener is removed.
        super.onDestroy();
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }
}
