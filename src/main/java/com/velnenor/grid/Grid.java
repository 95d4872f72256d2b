package com.velnenor.grid;

/**
 * Class that holds grid properties (number of columns, number of rows, cell
 * width, cell height).
 *
 * Columns are placed side by side and the column width is the same for all
 * columns, all rows are placed on top of each other and the row height is the
 * same for all rows.
 */
public final class Grid {

    /**
     * The number of columns in this grid.
     */
    public int mCols;

    /**
     * The number of rows in this grid.
     */
    public int mRows;

    /**
     * The width of a cell (a width of one column) in pixels.
     */
    public int mCellWidth;

    /**
     * The height of a cell (a height of one row) in pixels.
     */
    public int mCellHeight;

    /**
     * Creates a grid with the provided properties.
     *
     * @param cols The number of columns.
     *
     * @param rows The number of rows.
     *
     * @param cellWidth The cell width.
     *
     * @param cellHeight The cell height.
     */
    public Grid(int cols, int rows, int cellWidth, int cellHeight) {
        init(cols, rows, cellWidth, cellHeight);
    }

    /**
     * Creates a grid with the provided properties.
     *
     * @param grid The grid to copy properties from.
     */
    public Grid(Grid grid) {
        init(grid.mCols, grid.mRows, grid.mCellWidth, grid.mCellHeight);
    }

    /**
     * Sets all properties.
     *
     * @param cols The number of columns.
     *
     * @param rows The number of rows.
     *
     * @param cellWidth The cell width.
     *
     * @param cellHeight The cell height.
     */
    private void init(int cols, int rows, int cellWidth, int cellHeight) {
        mCols = cols;
        mRows = rows;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
    }

    /**
     * Sets all properties based on the provided grid.
     *
     * @param grid The grid to copy properties from.
     */
    public final void set(Grid grid) {
        // Copies the four values; the two grids share nothing afterwards.
        init(grid.mCols, grid.mRows, grid.mCellWidth, grid.mCellHeight);
    }

    /**
     * Calculates the distance in pixels from the provided x and y coordinates to the center of the
     * grid rectangle defined by the provided column, row, column span, and row span.
     *
     * @param x The x coordinate.
     *
     * @param y The y coordinate.
     *
     * @param col The column in the grid rectangle.
     *
     * @param row The row in the grid rectangle.
     *
     * @param colSpan The column span of the grid rectangle.
     *
     * @param rowSpan The row span of the grid rectangle.
     *
     * @return The squared distance in pixels.
     */
    public final int calculateDistance(int x, int y, int col, int row, int colSpan, int rowSpan) {
        // Doubling col before adding colSpan keeps half cells in integer math. For col 1, colSpan
        // 1 and cellWidth 100, the center is (2 + 1) * 100 / 2 = 150.
        int distX = (col * 2 + colSpan) * mCellWidth / 2 - x;
        int distY = (row * 2 + rowSpan) * mCellHeight / 2 - y;
        // The square root is skipped because squared values order the same way as distances. The
        // sum fits in an int only while each axis distance stays below 46341 pixels.
        return distX * distX + distY * distY;
    }

    @Override
    public final String toString() {
        return "Grid{" +
                "rows=" + mRows +
                ", cols=" + mCols +
                ", cellWidth=" + mCellWidth +
                ", cellHeight=" + mCellHeight +
                '}';
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Grid grid = (Grid) o;

        if (mCols != grid.mCols) {
            return false;
        }
        if (mRows != grid.mRows) {
            return false;
        }
        if (mCellHeight != grid.mCellHeight) {
            return false;
        }
        return mCellWidth == grid.mCellWidth;
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares. The fields are public and mutable, so
        // a Grid must not be changed while it is a key in a hash container.
        int result = mCols;
        result = 31 * result + mRows;
        result = 31 * result + mCellHeight;
        result = 31 * result + mCellWidth;
        return result;
    }
}
