package com.velnenor.home.ui.pageview;

/**
 * A listener for PageViewGroup.
 */
public interface PageViewGroupListener {

    /**
     * Called when the number of pages changes.
     *
     * @param itemPosition The position.
     * @param gridSize The grid size.
     */
    void onNbrPagesChanged(int itemPosition, float gridSize);

    /**
     * Called when the pages are scrolled.
     *
     * @param scrollAmountX The amount scrolled horizontally.
     * @param scrollAmountY The amount scrolled vertically.
     */
    void onScroll(float scrollAmountX, float scrollAmountY);
}
