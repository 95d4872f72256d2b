package com.sonyericsson.grid;

import android.graphics.Rect;

/**
 * A utility class to help calculating objects on a grid. The grid is defined by
 * the class {@link GridSize} in a constructor parameter.
 */
public class Grid {
    /**
     * Kept by reference, so later changes to rows or cols are seen by every method.
     */
    private GridSize mGridSize;
    private final int mCellHeight;
    private final int mCellWidth;

    /**
     * Create the grid by defining the grid size.
     * @param cellWidth The width of a cell in the grid.
     * @param cellHeight The height of a cell in the grid.
     * @param gridSize The size of the entire grid.
     */
    public Grid(final int cellWidth, final int cellHeight, final GridSize gridSize) {
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mGridSize = gridSize;
    }

    /**
     * Get the number of rows on the grid.
     * 
     * @return The number of rows.
     */
    public int getNumRows() {
        return mGridSize.rows;
    }
    
    /**
     * Get the number of columns on the grid.
     * 
     * @return The number of columns.
     */
    public int getNumCols() {
        return mGridSize.cols;
    }
    
    /**
     * Get the cell width.
     * 
     * @return The cell width.
     */
    public int getCellWidth() {
        return mCellWidth;
    }
    
    /**
     * Get the cell height.
     * 
     * @return The cell height.
     */
    public int getCellHeight() {
        return mCellHeight;
    }

    /**
     * Calculate how many columns the given width will span.
     * 
     * @param width The width (in pixels).
     * 
     * @return The number of columns the width will span.
     */
    public int getColSpan(int width) {
        // Ceiling division. Width 150 with cell 64 gives 149/64 + 1 = 3 columns, and width 128
        // gives 2. Width 0 gives 1, because -1/64 truncates to 0.
        return ((width - 1) / mCellWidth + 1);
    }

    /**
     * Calculate how many rows the given height will span.
     * 
     * @param height The height (in pixels).
     * 
     * @return The number of rows the height will span.
     */
    public int getRowSpan(int height) {
        return ((height - 1) / mCellHeight + 1);
    }

    /**
     * Calculate the grid location for a given pixel location.
     * 
     * @param x The X pixel position.
     * @param y The Y pixel position.
     * @param outGridLocation The {@link GridLocation} object to get the result
     *            stored in.
     */
    public void calculateGridLocation(int x, int y, GridLocation outGridLocation) {
        // Integer division truncates toward zero, so pixels -63..63 all map to cell 0.
        outGridLocation.col = x / mCellWidth;
        outGridLocation.row = y / mCellHeight;
    }

    /**
     * Fit a {@link Rect} to the nearest {@link GridRect}.
     * 
     * @param rect The {@link Rect} to fit.
     * @param outGridRect The {@link GridRect} where the result will be stored.
     * 
     * @return True if the fitting was successful. False if it failed to fit within the grid bounds.
     * 
     * @throws IllegalArgumentException if the rect is invalid (right must be >= left,
     *             and bottom must be >= top).
     */
    public boolean fitRectToGridRect(Rect rect, GridRect outGridRect) {
        if (rect.right < rect.left || rect.bottom < rect.top)
            throw new IllegalArgumentException();

        final int colspan = getColSpan(rect.right - rect.left);
        final int rowspan = getRowSpan(rect.bottom - rect.top);

        // Make sure the rect fits on the grid
        if (colspan > mGridSize.cols || rowspan > mGridSize.rows) {
            // outGridRect is left untouched when the rect is larger than the grid.
            return false;
        }

        outGridRect.colSpan = colspan;
        outGridRect.rowSpan = rowspan;
        // Centre in cells minus half the span, then truncated. Left 100, right 228, cell 64:
        // 328/128 = 2.5625, minus 0.5 is 2.06, so col is 2.
        outGridRect.col = (int)(((rect.left + rect.right) / (mCellWidth * 2.0f) - (outGridRect.colSpan - 1.0f) / 2));
        outGridRect.row = (int)(((rect.top + rect.bottom) / (mCellHeight * 2.0f) - (outGridRect.rowSpan - 1.0f) / 2));

        // Shift back inside the grid. The span check above guarantees the shifted col stays at 0
        // or more.
        if (outGridRect.col < 0) outGridRect.col = 0;
        else if (outGridRect.col + outGridRect.colSpan > mGridSize.cols) {
            outGridRect.col -= outGridRect.col + outGridRect.colSpan - mGridSize.cols;
        }

        if (outGridRect.row < 0) outGridRect.row = 0;
        else if (outGridRect.row + outGridRect.rowSpan > mGridSize.rows) {
            outGridRect.row -= outGridRect.row + outGridRect.rowSpan - mGridSize.rows;
        }

        return true;
    }

    /**
     * Adds a {@link Rect} to a grid size.
     * 
     * @param deltaRect
     * @param outGridRect 
     */
    public void addDeltaToGridRect(final Rect deltaRect, final GridRect outGridRect) {
        // deltaRect holds cell counts for each side. Growing left or top moves the origin back and
        // widens the span. No grid bounds are applied.
        outGridRect.col -= deltaRect.left;
        outGridRect.colSpan += deltaRect.left;
        outGridRect.colSpan += deltaRect.right;

        outGridRect.row -= deltaRect.top;
        outGridRect.rowSpan += deltaRect.top;
        outGridRect.rowSpan += deltaRect.bottom;
    }

    /**
     * Calculates a screen {@link Rect} metrics for a grid size.
     * @param gridRect The grid size to convert.
     * @param outRect The {@link Rect} where the result will be stored.
     */
    public void calculateRect(GridRect gridRect, Rect outRect) {
        // Right and bottom fall on the first pixel past the last cell, matching Rect's exclusive
        // edges.
        outRect.left = gridRect.col * mCellWidth;
        outRect.top = gridRect.row * mCellHeight;
        outRect.right = (gridRect.col + gridRect.colSpan) * mCellWidth;
        outRect.bottom = (gridRect.row + gridRect.rowSpan) * mCellHeight;
    }

    /**
     * Calculate the square distance from a pixel point to the center of a
     * {@link GridRect}.
     * 
     * @param x The X pixel coordinate of the point.
     * @param y The Y pixel coordinate of the point.
     * @param rect The rect to calculate distance to.
     * @return The square distance.
     */
    public int calculateDistance(final int x, final int y, final GridRect rect) {
        // Pixel centre computed as (2*col + span) * cell / 2 to delay the division. For col 1,
        // span 3, cell 64 this gives 5*64/2 = 160.
        int rectX = (rect.col * 2 + rect.colSpan) * mCellWidth / 2;
        int rectY = (rect.row * 2 + rect.rowSpan) * mCellHeight / 2;
        int distX = rectX - x;
        int distY = rectY - y;
        // Squared distance, without a square root; it is only good for comparing distances.
        return distX * distX + distY * distY;
    }

    /**
     * Calculate the square distance between two {@link GridRect}s.
     * 
     * @param rect1 Rect to calculate distance from.
     * @param rect2 Rect to calculate distance to.
     * @return The square distance.
     */
    public int calculateDistance(final GridRect rect1, final GridRect rect2) {
        int rect1X = (rect1.col * 2 + rect1.colSpan) * mCellWidth / 2;
        int rect1Y = (rect1.row * 2 + rect1.rowSpan) * mCellHeight / 2;
        return calculateDistance(rect1X, rect1Y, rect2);
    }
    
    /**
     * Center a grid rect on a given col & row coordinate.
     * 
     * @param col The column coordinate of the point.
     * @param row The row coordinate of the point.
     * @param outGridRect An existing {@link GridRect} object where the result
     *            will be stored.
     */
    public void centerGridRect(final int col, final int row, GridRect outGridRect) {
        // The span is kept and the top-left is moved to (col, row), then fitted. The fitted col is
        // col + 0.5 truncated, clamped into the grid. A zero span becomes 1. When the span exceeds
        // the grid, outGridRect is unchanged.
        int width = outGridRect.colSpan * mCellWidth;
        int height = outGridRect.rowSpan * mCellHeight;
        int left = col * mCellWidth;
        int top = row * mCellHeight;
        Rect rect = new Rect(left, top, left + width, top + height);
        fitRectToGridRect(rect, outGridRect);
    }
}
