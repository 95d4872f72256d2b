/*
 * Places the desktop's page indicator and search bar when no stage is shown, always using the
 * portrait-style top-center docking for the bar.
 */
package com.velnenor.home.desktop;

import android.graphics.RectF;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;

/**
 * View for the main desktop pages when no stage is shown.
 */
public class DesktopViewWithoutStage extends DesktopView {

    /**
     * Constructor
     *
     * @param scene Component scene.
     * @param grid Scene grid.
     */
    public DesktopViewWithoutStage(Scene scene, Grid grid) {
        super(scene, grid);
    }

    @Override
    protected void layoutPageIndicator() {
        // Hangs the indicator from the bottom center of the scrollable content, raised or lowered
        // by mPageIndicatorTopVerticalOffset.
        Layouter.place(mPageIndicatorView, 0.5f, 0 - mPageIndicatorTopVerticalOffset,
                mScrollableContent, 0.5f, 1);
    }

    @Override
    protected void layoutSearchBar() {
        RectF margin = mScene.getInnerMargin();
        // The bar's size is the scene size minus the inner margin on each side.
        float searchBarWidth = mScene.getWidth() - margin.left - margin.right;
        float searchBarHeight = mScene.getHeight() - margin.top
                - margin.bottom;
        mSearchBarView.layout(searchBarWidth, searchBarHeight);

        Layouter.place(mSearchBarView, 0.5f, 0, 0,
                this, 0.5f, 0, 2);
    }

}
