/*
 * Pools grid placement records (page, cell, spans and z order) so they can be reused instead of
 * allocated. obtain takes the most recently recycled instance or creates a new one. recycle zeroes
 * all fields and returns the instance to a shared static list. A caller must stop using an
 * instance after recycling it, because a later obtain may hand it out again.
 */
package com.velnenor.home.ui.pageview;

import java.util.ArrayList;

/**
 * Hold local location information about items being placed and laid out in a grid.
 */
public final class PageLocation {

    private static final ArrayList<PageLocation> mRecycledLocations = new ArrayList<>();
    public int zOrder;
    public int page;
    public int col;
    public int row;
    public int colSpan;
    public int rowSpan;

    private PageLocation() {
        zOrder = page = col = row = colSpan = rowSpan = 0;
    }

    public static PageLocation obtain() {
        if (mRecycledLocations.isEmpty()) {
            return new PageLocation();
        } else {
            // Taking from the end of the list avoids shifting the remaining elements.
            return mRecycledLocations.remove(mRecycledLocations.size() - 1);
        }
    }

    public final void recycle() {
        zOrder = page = col = row = colSpan = rowSpan = 0;
        mRecycledLocations.add(this);
    }

    @Override
    public int hashCode() {
        // hashCode always throws, so instances cannot be used as keys in hash-based collections,
        // even though equals compares all six fields.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        PageLocation that = (PageLocation) o;
        return zOrder == that.zOrder
                && page == that.page
                && col == that.col
                && colSpan == that.colSpan
                && row == that.row
                && rowSpan == that.rowSpan;
    }

    @Override
    public String toString() {
        return "PageLocation{"
                + "page=" + page
                + ", col=" + col
                + ", row=" + row
                + ", colSpan=" + colSpan
                + ", rowSpan=" + rowSpan
                + ", zOrder=" + zOrder
                + "}";
    }
}
