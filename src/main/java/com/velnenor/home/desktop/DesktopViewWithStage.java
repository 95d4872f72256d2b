/*
 * Places the desktop's page indicator and search bar when the stage is shown. The page indicator
 * goes to one of three positions picked by mPageIndicatorLayout, and the search bar is sized to
 * the scene's inner area and docked by orientation.
 */
package com.velnenor.home.desktop;

import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.util.LayoutUtils;

/**
 * View for the main desktop pages when the stage is available.
 */
public class DesktopViewWithStage extends DesktopView {
    /**
     * Constructor
     *
     * @param scene Component scene.
     * @param grid Scene grid.
     */
    public DesktopViewWithStage(Scene scene, Grid grid) {
        super(scene, grid);
    }

    @Override
    protected void layoutPageIndicator() {
        float topAnchor = 0;
        Component anchorComponent = null;
        float anchorPointY = 0;
        int anchor = 0;
        // Layout 0 hangs the indicator from the bottom of the scrollable content, layout 1 aligns
        // it to the top of this view, and layout 2 puts its vertical middle at the top offset
        // within this view; any other value throws.
        switch (mPageIndicatorLayout) {
            case 0:
                anchorComponent = mScrollableContent;
                anchorPointY = 1f;
                // The offset is subtracted from the anchor: with an offset of 0.1, landscape uses
                // 0.9 and portrait uses -0.1.
                topAnchor = mScene.isLandscape() ? 1f - mPageIndicatorBottomVerticalOffset
                        : 0f - mPageIndicatorBottomVerticalOffset;
                anchor = 0;
                break;
            case 1:
                topAnchor = 0.0f;
                anchorComponent = this;
                anchorPointY = 0f;
                anchor = 2;
                break;
            case 2:
                topAnchor = 0.5f;
                anchorComponent = this;
                anchorPointY = 0f + mPageIndicatorTopVerticalOffset;
                anchor = 2;
                break;
            default:
                throw new IllegalArgumentException("Unknown page indicator layout "
                        + mPageIndicatorLayout);
        }
        Layouter.place(mPageIndicatorView, 0.5f, topAnchor, anchorComponent, 0.5f, anchorPointY, anchor);
    }

    @Override
    protected void layoutSearchBar() {
        RectF margin = mScene.getInnerMargin();
        // The bar gets the scene size minus the inner margins; a 1080-wide scene with left and
        // right margins of 32 gives 1016.
        float searchBarWidth = mScene.getWidth() - margin.left - margin.right;
        float searchBarHeight = mScene.getHeight() - margin.top
                - margin.bottom;
        mSearchBarView.layout(searchBarWidth, searchBarHeight);
        // Landscape docks the bar's left middle to this view's left middle; otherwise its top
        // center goes to this view's top center.
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(mSearchBarView, 0, 0.5f, this, 0, 0.5f,
                    2);
        } else {
            Layouter.place(mSearchBarView, 0.5f, 0, 0,
                    this, 0.5f, 0, 2);
        }
    }
}
