package com.velnenor.home.data;

import com.velnenor.grid.GridRect;

/**
 * This is a description of an item position and grid location.
 * The position is the index from which the item is located on the page.
 * The position is used as the first order on the page. If the position is
 * not set, the grid location will be used instead for overlap detections.
 */
public final class ItemLocation {
    /** The page this item location belongs to. */
    public int page;
    /** The position on the page. */
    public int position;

    /**
     * The grid location of the item, only used if the position is not set (-1).
     */
    public final GridRect grid;

    /**
     * Create a new Location with a position and an unset grid location
     * @param page the item page
     * @param pos the item position
     */
    public ItemLocation(int page, int pos) {
        // Position-based location; the grid is unset at col -1, row -1 with a 1x1 span.
        this(page, pos, -1, -1, 1, 1);
    }

    /**
     * Create a new Location with an unset position (-1)
     * @param page the item page
     * @param col the item grid column
     * @param row the item grid row
     * @param colSpan the item grid colSpan
     * @param rowSpan the item grid rowSpan
     */
    public ItemLocation(int page, int col, int row, int colSpan, int rowSpan) {
        // Position -1 makes overlaps() use the grid rectangle.
        this(page, -1, col, row, colSpan, rowSpan);
    }

    /**
     * Create a new Location
     * @param page the item page
     * @param pos the item position
     * @param col the item grid column
     * @param row the item grid row
     * @param colSpan the item grid column span
     * @param rowSpan the item grid row span
     */
    public ItemLocation(int page, int pos, int col, int row, int colSpan, int rowSpan) {
        this.page = page;
        position = pos;
        // Each location owns its GridRect, and the final field is updated in place by set() and
        // union().
        grid = new GridRect();
        grid.col = col;
        grid.row = row;
        grid.colSpan = colSpan;
        grid.rowSpan = rowSpan;
    }

    /**
     * Set the data for this ItemLocation from another location.
     * @param otherLocation other location holding the data
     */
    public final void set(ItemLocation otherLocation) {
        page = otherLocation.page;
        position = otherLocation.position;
        grid.col = otherLocation.grid.col;
        grid.row = otherLocation.grid.row;
        grid.colSpan = otherLocation.grid.colSpan;
        grid.rowSpan = otherLocation.grid.rowSpan;
    }

    /**
     * Set the data for this ItemLocation.
     *
     * @param pg the item page
     * @param pos the item position
     * @param col the item grid column
     * @param row the item grid row
     * @param colSpan the item grid column span
     * @param rowSpan the item grid row span
     */
    public final void set(int pg, int pos, int col, int row, int colSpan, int rowSpan) {
        page = pg;
        position = pos;
        grid.col = col;
        grid.row = row;
        grid.colSpan = colSpan;
        grid.rowSpan = rowSpan;
    }

    /**
     * Check if two locations overlaps.
     * @param other the other location
     * @return true if they are considered as overlapping, false otherwise.
     */
    public final boolean overlaps(ItemLocation other) {
        // If either side has no position, the grid rectangles decide. Right and bottom edges are
        // exclusive: col 0 span 2 overlaps col 1 span 1 (0 < 2 and 1 < 2), but not col 2 span 1.
        if (position == -1 || other.position == -1) {
            boolean outLap = page == other.page;
            // The grid rectangles overlap when they intersect on both axes.
            outLap = outLap
                    && grid.col < other.grid.col + other.grid.colSpan
                    && other.grid.col < grid.col + grid.colSpan
                    && grid.row < other.grid.row + other.grid.rowSpan
                    && other.grid.row < grid.row + grid.rowSpan;

            return outLap;
        } else {
            // Two positioned locations overlap only on the same page and position; the grid is
            // ignored.
            return position == other.position && page == other.page;
        }
    }

    /**
     * Copy a location.
     * @param other the location to be copied
     * @return a copy of the other.
     */
    public static ItemLocation copy(ItemLocation other) {
        // Null in gives null out; otherwise a new independent grid is built.
        if (other == null) {
            return null;
        }
        return new ItemLocation(other.page, other.position, other.grid.col, other.grid.row,
                other.grid.colSpan, other.grid.rowSpan);
    }

    /**
     * Make a union of two locations. the result will be an area covering both locations.
     * @param other the other location
     */
    public final void union(ItemLocation other) {
        // Locations on different pages are left unchanged. Page and position are never changed by
        // a union.
        if (page != other.page) {
            return;
        }

        GridRect myGrid = grid;
        GridRect otherGrid = other.grid;

        if (otherGrid.colSpan == 0 || otherGrid.rowSpan == 0) {
            // If the other area does not cover any area return.
            return;
        }

        if (myGrid.colSpan == 0 || myGrid.rowSpan == 0) {
            // If this area does not cover any area set this area
            // grid.
            myGrid.set(otherGrid);
        } else {
            // We have two grids that are valid, create a bounding box.
            int otherRight = otherGrid.col + otherGrid.colSpan;
            int otherBottom = otherGrid.row + otherGrid.rowSpan;

            // Need to save right bounds before setting col.
            int myRight = myGrid.col + myGrid.colSpan;
            // Right and bottom edges are taken before col and row change, since the spans are
            // rebuilt from the new top-left.
            int myBottom = myGrid.row + myGrid.rowSpan;

            // Update the grid cell with as the upper left (topLeft) corner of the
            // maximal bounds between "this" and "other".
            myGrid.col = myGrid.col > otherGrid.col ? otherGrid.col : myGrid.col;
            myGrid.row = myGrid.row > otherGrid.row
                       ? otherGrid.row
                       : myGrid.row;

            // myGrid.right = maxBounds.right
            myRight = myRight >= otherRight ? myRight : otherRight;

            // myGrid.bottom = maxBounds.bottom
            myBottom = myBottom >= otherBottom ? myBottom : otherBottom;

            // Example: col 1 span 2 joined with col 4 span 1 gives col 1, right max(3, 5) = 5,
            // span 4.
            myGrid.colSpan = myRight - myGrid.col;
            myGrid.rowSpan = myBottom - myGrid.row;
        }
    }

    /**
     * All six fields are mutable and hashed. Changing them while the location is in a hashed
     * collection loses it.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + grid.col;
        result = prime * result + grid.colSpan;
        result = prime * result + page;
        result = prime * result + grid.row;
        result = prime * result + grid.rowSpan;
        result = prime * result + position;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ItemLocation other = (ItemLocation) obj;
        if (page != other.page) {
            return false;
        }
        if (position != other.position) {
            return false;
        }
        if (grid.col != other.grid.col) {
            return false;
        }
        if (grid.colSpan != other.grid.colSpan) {
            return false;
        }
        if (grid.row != other.grid.row) {
            return false;
        }
        if (grid.rowSpan != other.grid.rowSpan) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ItemLocation [page=").append(page).append(", pos=").append(position)
          .append(", col=").append(grid.col).append(", row=").append(grid.row)
          .append(", colSpan=").append(grid.colSpan).append(", rowSpan=").append(grid.rowSpan)
          .append("]");
        return sb.toString();
    }

}
