package com.velnenor.home.desktop.search;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.Model;
import com.velnenor.home.util.MathUtil;

import java.util.List;

/**
 * This class finds the first available vacant location within the constraints of
 * the incoming search area.
 */
public final class ConstrainedFirstVacantLocationSearcher {
    /**
     * The iterator is never reset here, so each call continues with the pages left over from the
     * previous call.
     */
    protected final PageIterator mPageIterator;
    protected final int mSpanX;
    protected final int mSpanY;
    protected final List<Item> mItems;
    protected final GridRect mSearchArea;

    /**
     * Default Constructor
     *
     * @param items The {@link com.velnenor.home.data.Item}s to match {@link com.velnenor
     *        .home.data.ItemLocation}s against when searching available locations.
     * @param spanX The horizontal size, in cells, of the item which we need
     *        to locate a vacant place for.
     * @param spanY The vertical size, in cells, of the item which we need
     *        to locate a vacant place for.
     * @param pageIterator The iterator that iterates through the desktop pages.
     * @param searchArea A sub region, defined by column, row, columnSpan and rowSpan, of the grid
     *        to search for free space within
     * @param gridColumns The number of columns in the grid.
     * @param gridRows The number of rows in the grid.
     */
    public ConstrainedFirstVacantLocationSearcher(
            List<Item> items,
            int spanX,
            int spanY,
            PageIterator pageIterator,
            GridRect searchArea,
            int gridColumns,
            int gridRows) {

        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
        // The passed GridRect is clamped in place, so the caller's object is changed too.
        mSearchArea = searchArea;

        // Clamps the origin into the grid and trims the span to end at the grid edge. With 4
        // columns, a column of 3 and a span of 3 give a span of 1.
        mSearchArea.col = MathUtil.clamp(mSearchArea.col, 0, gridColumns - 1);
        mSearchArea.colSpan = Math.min(mSearchArea.colSpan, gridColumns - mSearchArea.col);

        mSearchArea.row = MathUtil.clamp(mSearchArea.row, 0, gridRows - 1);
        mSearchArea.rowSpan = Math.min(mSearchArea.rowSpan, gridRows - mSearchArea.row);
    }

    /**
     * Search the page that is next in line for a vacant location. Note that only the first found
     * {@link ItemLocation} will be returned.
     *
     * @return The first vacant {@link ItemLocation} in the next page with an available location.
     *         Returns null if no location is available in any remaining page.
     */
    public ItemLocation getVacantLocation() {
        while (mPageIterator.hasNext()) {
            int page = mPageIterator.next();
            // A new object per page; the returned location is this one, not shared with later
            // calls.
            ItemLocation itemLocation = new ItemLocation(page, -1);

            int left = mSearchArea.col;
            int top = mSearchArea.row;
            // Last origin that keeps the item inside the search area. If the item is larger than
            // the area, the range is empty and the page is skipped.
            int right = mSearchArea.col + mSearchArea.colSpan - mSpanX;
            int bottom = mSearchArea.row + mSearchArea.rowSpan - mSpanY;

            boolean locationFound = false;
            // The outer loop condition together with the inner break leaves both loops. The first
            // hit is top-most, then left-most.
            for (int y = top; y <= bottom && !locationFound; y++) {
                for (int x = left; x <= right; x++) {
                    itemLocation.grid.col = x;
                    itemLocation.grid.row = y;
                    itemLocation.grid.colSpan = mSpanX;
                    itemLocation.grid.rowSpan = mSpanY;
                    itemLocation.page = page;
                    itemLocation.position = -1;

                    if (Model.isVacant(itemLocation, mItems)) {
                        locationFound = true;
                        break;
                    }
                }
            }

            if (locationFound) {
                return itemLocation;
            }
        }

        return null;
    }
}
