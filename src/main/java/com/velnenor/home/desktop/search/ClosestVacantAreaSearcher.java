package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * This class finds the closest vacant location to a specific location (column, row) in a page,
 * or the other pages iteratively.
 */
public final class ClosestVacantAreaSearcher {

    /**
     * Kept only to read mCols and mRows and to measure distance; spans are fixed per searcher, so
     * each span size needs its own instance.
     */
    private final Grid mGrid;
    public final List<Item> mItems;
    public final PageIterator mPageIterator;
    private final int mSpanX;
    private final int mSpanY;

    /**
     * Default Constructor
     *
     * @param grid The structural reference of the grid that we want to search for free space
     *        within.
     * @param items The {@link com.velnenor.home.data.Item}s to match {@link com.velnenor
     *        .home.data.ItemLocation}s against when searching available locations.
     * @param spanX How many columns wide a free space has to be to be deemed free.
     * @param spanY How many rows high a free space has to be to be deemed free.
     * @param pageIterator The iterator that iterates through the desktop pages.
     */
    public ClosestVacantAreaSearcher(
            Grid grid,
            List<Item> items,
            int spanX,
            int spanY,
            PageIterator pageIterator) {

        mGrid = grid;
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
    }

    /**
     * Get a free area which has enough space ({@link #mSpanX} by {@link #mSpanY})
     * that is closest to the passed in column and row.
     *
     * NOTE: It will search in the first page given by the page iterator, if no free place is
     * found then it will search in the following pages given by the page iterator.
     *
     * @param column The column to search from.
     * @param row The row to search from.
     * @param vacantArea An out value which is set with the page, column, row, colSpan and rowSpan
     *        values of the free space (if a free space is found).
     * @return Whether there was a free location available.
     */
    public boolean getClosestVacantLocation(int column, int row, ItemLocation vacantArea) {
        // The iterator is rewound on every call, so repeated calls search the same pages in the
        // same order.
        mPageIterator.reset();
        // Cleared up front so that a false return leaves these values rather than a stale result.
        vacantArea.set(0, 0, 0, 0, 0, 0);

        while (mPageIterator.hasNext()) {
            int page = mPageIterator.next();

            boolean vacantAreaFound = false;
            // Starts at MAX_VALUE so the first vacant cell on a page always becomes the best so
            // far.
            int smallestManhattanDistance = Integer.MAX_VALUE;

            ItemLocation currentLoc = null;

            // Last origin column and row at which the span still fits, used inclusively below.
            // With 4 columns and a span of 2, origins 0 to 2 are tried. If the span exceeds the
            // grid this is negative and the page is skipped.
            int maxColumns = mGrid.mCols - mSpanX;
            int maxRows = mGrid.mRows - mSpanY;

            for (int r = 0; r <= maxRows; r++) {
                for (int c = 0; c <= maxColumns; c++) {

                    // Reuse current location as much as possible.
                    if (currentLoc == null) {
                        currentLoc = new ItemLocation(page, c, r, mSpanX, mSpanY);
                    } else {
                        currentLoc.grid.col = c;
                        currentLoc.grid.row = r;
                        currentLoc.grid.colSpan = mSpanX;
                        currentLoc.grid.rowSpan = mSpanY;
                        currentLoc.page = page;
                    }

                    // The location is vacant if no item overlaps it.
                    boolean isVacant = true;
                    for (Item item : mItems) {
                        if (item.mLocation.overlaps(currentLoc)) {
                            isVacant = false;
                            break;
                        }
                    }

                    if (isVacant) {
                        int distance = mGrid.calculateDistance(column, row,
                                currentLoc.grid.col, currentLoc.grid.row,
                                currentLoc.grid.colSpan, currentLoc.grid.rowSpan);

                        // Strict comparison: on equal distances the earlier cell in row-major
                        // order, top-most then left-most, is kept.
                        if (smallestManhattanDistance > distance) {
                            vacantAreaFound = true;
                            smallestManhattanDistance = distance;
                            vacantArea.set(currentLoc);
                        }
                    }
                }
            }

            // Returns after the first page with any vacancy, even if a later page has a closer
            // cell.
            if (vacantAreaFound) {
                return true;
            }
        }

        return false;
    }

    /**
     * Note: may not give you a location in the passed in page.
     * Uses linear search.
     *
     * @param fromLoc The location to search from.
     * @param result An out value which is set with the page, col, row, colSpan and rowSpan
     *        values of the free space (if a free space is found).
     * @param direction The direction to search up, down, left or right.
     * @return Whether there was a free location available.
     *
     */
    public boolean getVacantLocationLinearSearch(ItemLocation fromLoc, ItemLocation result,
            int direction) {

        int gridSize = mGrid.mCols * mGrid.mRows;
        int[] gridSpan = new int[] {mGrid.mCols, mGrid.mRows};

        int page = fromLoc.page;
        // Indexed [column][row], matching the loops below.
        boolean[][] isTaken = new boolean[gridSpan[0]][gridSpan[1]];

        for (Item item : mItems) {
            if (item.mLocation.page != page) {
                continue;
            }

            GridRect grid = item.mLocation.grid;
            // Cells beyond the grid edge are ignored so an item reaching past it cannot index
            // outside the array.
            for (int xx = grid.col; (xx < grid.col + grid.colSpan) && (xx < gridSpan[0]); xx++) {
                for (int yy = grid.row; (yy < grid.row + grid.rowSpan) && (yy < gridSpan[1]); yy++) {
                    isTaken[xx][yy] = true;
                }
            }
        }

        GridRect cellXY = new GridRect();
        cellXY.set(fromLoc.grid);
        // Row-major index of the start cell. With 4 columns, column 1 row 2 gives 9.
        int pos = cellXY.row * gridSpan[0] + cellXY.col;
        // cellXY keeps the span copied from fromLoc; each check only rewrites its column and row.
        boolean found = isLocationFree(isTaken, cellXY, pos);

        // For these directions, try the position just before the start position first.
        if (!found && pos > 0 && (direction == 1
                || direction == 2
                || direction == 3)) {

            // The pos > 0 guard keeps this index from going negative.
            found = isLocationFree(isTaken, cellXY, pos - 1);
        }

        // Scans forward to the end of the grid first, then backward from the start index to 0.
        for (int i = pos; !found && i < gridSize; ++i) {
            found = isLocationFree(isTaken, cellXY, i);
        }

        for (int i = pos; !found && i >= 0; --i) {
            found = isLocationFree(isTaken, cellXY, i);
        }

        // cellXY holds the last index checked, which is the free one only when found is true.
        if (found) {
            result.set(fromLoc);
            result.grid.set(cellXY);
        }

        return found;
    }

    /**
     * Checks if the location in the grid matrix specified by index is free.
     *
     * @param isTaken The grid matrix.
     * @param cellXY An out value set to the place specified by index.
     * @param index The index in the grid matrix to check.
     * @return Whether there was a free location available.
     */
    private boolean isLocationFree(boolean[][] isTaken, GridRect cellXY, int index) {
        // Inverse of the row-major index. With 4 columns, index 9 gives column 1, row 2.
        cellXY.col = index % mGrid.mCols;
        cellXY.row = index / mGrid.mCols;

        // A location that does not fit inside the grid is never free.
        if (cellXY.col + cellXY.colSpan > mGrid.mCols
                || cellXY.row + cellXY.rowSpan > mGrid.mRows) {
            return false;
        }

        // The bounds check above already passed, so the fit conditions in these loops always hold
        // here.
        boolean notTaken = true;
        for (int x = cellXY.col; (x < (cellXY.col + cellXY.colSpan)) && (cellXY.col
                + cellXY.colSpan <= mGrid.mCols) && notTaken; x++) {

            for (int y = cellXY.row; (y < (cellXY.row + cellXY.rowSpan)) && (cellXY.row
                    + cellXY.rowSpan <= mGrid.mRows) && notTaken; y++) {

                if (isTaken[x][y]) {
                    notTaken = false;
                }
            }
        }
        return notTaken;
    }
}
