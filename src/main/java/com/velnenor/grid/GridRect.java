package com.velnenor.grid;

/**
 * The grid rect class holds a position in a grid as well as an area.
 *
 * The position is top left of the area and the area is colSpan and rowSpan  from there.
 */
public final class GridRect {

    /**
     * The location of the column.
     */
    public int col;

    /**
     * The column span of the grid cell.
     */
    public int colSpan;

    /**
     * The row of the position.
     */
    public int row;

    /**
     * The row span of the grid cell.
     */
    public int rowSpan;

    /**
     * Create a grid rectangle with default values.
     *
     * note: the colspan and rowspan are invalid.
     */
    public GridRect() {
    }

    /**
     * Create a grid rectangle with the provided values.
     *
     * @param grid The grid rect to copy.
     */
    public GridRect(GridRect grid) {
        set(grid);
    }

    /**
     * Sets all values from the provided grid rect.
     *
     * @param grid The grid rect to copy.
     */
    public final void set(GridRect grid) {
        // Copies values only; grid must be non-null.
        col = grid.col;
        row = grid.row;
        colSpan = grid.colSpan;
        rowSpan = grid.rowSpan;
    }

    @Override
    public final String toString() {
        // For example, col 2, row 3 and spans 1 by 2 give "(2, 3) + (1, 2)".
        return "(" + col + ", " +
                row + ") + (" +
                colSpan + ", " +
                rowSpan + ")";
    }

    @Override
    public final int hashCode() {
        // Covers all four fields, matching equals. Changing a GridRect while it is a hash key
        // makes it unreachable.
        int result = 1;
        result = 31 * result + col;
        result = 31 * result + colSpan;
        result = 31 * result + row;
        result = 31 * result + rowSpan;
        return result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        GridRect other = (GridRect) o;
        if (col != other.col) {
            return false;
        }
        if (colSpan != other.colSpan) {
            return false;
        }
        if (row != other.row) {
            return false;
        }
        if (rowSpan != other.rowSpan) {
            return false;
        }
        return true;
    }
}
