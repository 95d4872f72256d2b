package com.velnenor.home.desktop.search;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.Model;

import java.util.List;

/**
 * This class finds the first vacant location available. It can search for the first vacant location
 * iteratively in either the current page, or the next page.
 *
 */
public final class LinearVacantLocationSearcher {
    /**
     * mSearchForward is always true, so every search runs top-down.
     */
    protected final PageIterator mPageIterator;
    protected final int mSpanX;
    protected final int mSpanY;
    protected final int mGridSpanX;
    protected final int mGridSpanY;
    protected final List<Item> mItems;
    protected final boolean mSearchForward;

    /**
     * Default Constructor
     *
     * @param gridSpanX How many columns wide the grid is, which we search in.
     * @param gridSpanY How many rows high the grid is, which we search in.
     * @param items The {@link com.velnenor.home.data.Item}s to match {@link com.velnenor
     *        .home.data.ItemLocation}s against when searching available locations.
     * @param spanX Tells how many columns wide the item which we try to find a vacant location for
     *        needs to be.
     * @param spanY Tells how many rows high the item which we try to find a vacant location for
     *        needs to be.
     * @param pageIterator The iterator that iterates through the desktop pages.
     */
    public LinearVacantLocationSearcher(
            int gridSpanX,
            int gridSpanY,
            List<Item> items,
            int spanX,
            int spanY,
            PageIterator pageIterator) {

        mGridSpanX = gridSpanX;
        mGridSpanY = gridSpanY;
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;

        // Set the default searching direction to be always from the top down.
        mSearchForward = true;
    }

    /**
     * Search the page that is next in line for a vacant location. Note that only the first found
     * {@link ItemLocation} will be returned.
     * @return The first vacant {@link ItemLocation} in the next page with an available spot.
     *         Returns null if no spot is available at all.
     */
    public ItemLocation getVacantLocation() {

        // The iterator is not reset, so later calls continue with the pages this call has not yet
        // visited.
        while (mPageIterator.hasNext()) {
            int page = mPageIterator.next();
            // A new object per page, returned directly to the caller.
            ItemLocation currentLoc = new ItemLocation(page, -1);
            boolean vacantLocationFound = false;

            if (mSearchForward) { // Search for a vacant location from the top.

                //Set constant values for this iteration
                int spanX = mSpanX;
                int spanY = mSpanY;
                int gridSpanX = mGridSpanX;
                int gridSpanY = mGridSpanY;
                List<Item> items = mItems;
                // Last origin column and row that keep the item inside the grid. If the item is
                // wider or taller than the grid, this is negative and the page is skipped.
                int endX = gridSpanX - spanX;
                int endY = gridSpanY - spanY;

                // The outer loop condition together with the inner break leaves both loops at the
                // first vacant cell, the top-most then left-most one.
                for (int y = 0; y <= endY && !vacantLocationFound; y++) {
                    for (int x = 0; x <= endX; x++) {
                        currentLoc.grid.col = x;
                        currentLoc.grid.row = y;
                        currentLoc.grid.colSpan = spanX;
                        currentLoc.grid.rowSpan = spanY;
                        currentLoc.page = page;
                        currentLoc.position = -1;

                        if (Model.isVacant(currentLoc, items)) {
                            vacantLocationFound = true;
                            break;
                        }
                    }
                }

            } else { // Search for a vacant location from the bottom.

                //Set constant values for this iteration
                int spanX = mSpanX;
                int spanY = mSpanY;
                int gridSpanX = mGridSpanX;
                int gridSpanY = mGridSpanY;
                List<Item> items = mItems;
                int endX = gridSpanX - spanX;
                int endY = gridSpanY - spanY;

                ItemLocation itemLocation = new ItemLocation(page, endX, endY, spanX, spanY);
                for (int y = endY; y >= 0 && !vacantLocationFound; y--) {
                    for (int x = endX; x >= 0; x--) {
                        itemLocation.grid.col = x;
                        itemLocation.grid.row = y;

                        if (Model.isVacant(itemLocation, items)) {
                            currentLoc.set(page, -1, x, y, spanX, spanY);
                        } else {
                            vacantLocationFound = true;
                            break;
                        }
                    }
                }
            }

            if (vacantLocationFound) {
                return currentLoc;
            }
        }

        return null;
    }
}
