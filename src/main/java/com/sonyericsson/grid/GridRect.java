package com.sonyericsson.grid;

/**
 * Simple class that represents a rectangular area on a grid. The
 * dimensions are measured in cells (rather than pixels).
 */
public class GridRect {
    /**
     * Origin cell of the rect. Right and bottom edges are exclusive, at col + colSpan and row +
     * rowSpan.
     */
    public int col;

    public int row;

    public int colSpan;

    public int rowSpan;

    public GridRect() {
    }

    public GridRect(GridRect src) {
        set(src);
    }

    /**
     * Check if the shape overlaps the supplied rect.
     * 
     * @param rhs The supplied rect.
     * 
     * @return True if the shape overlaps the rect.
     */
    public boolean overlaps(GridRect rhs) {
        // Half-open test, so rects that only share an edge do not overlap, and a rect with a zero
        // span overlaps nothing.
        return rhs.col < col + colSpan && col < rhs.col + rhs.colSpan
                && rhs.row < row + rowSpan && row < rhs.row + rhs.rowSpan;
    }

    /**
     * Copies that rect to this rect.
     * 
     * @param gridRect The rect to copy.
     */
    public void set(GridRect gridRect) {
        col = gridRect.col;
        row = gridRect.row;
        colSpan = gridRect.colSpan;
        rowSpan = gridRect.rowSpan;
    }

    /**
     * Adds another rect to this GridRect. This may increase the dimensions of
     * the rect.
     * 
     * @param rect The rect to add.
     */
    public void union(GridRect rect) {
        // A rect with a zero span adds nothing. If this rect is empty, it takes the other rect
        // wholesale, including its position.
        if (rect.colSpan == 0 || rect.rowSpan == 0)
            return;
        if (colSpan == 0 || rowSpan == 0) {
            set(rect);
            return;
        }

        int right1 = rect.col + rect.colSpan;
        int bottom1 = rect.row + rect.rowSpan;
        int right2 = col + colSpan;
        int bottom2 = row + rowSpan;
        if (col > rect.col)
            col = rect.col;
        if (row > rect.row)
            row = rect.row;
        if (right2 < right1)
            right2 = right1;
        if (bottom2 < bottom1)
            bottom2 = bottom1;
        // Spans are recomputed from the larger right and bottom edges after col and row may have
        // moved.
        colSpan = right2 - col;
        rowSpan = bottom2 - row;
    }

    /**
     * Sets the size of the rect to zero.
     */
    public void reset() {
        col = 0;
        row = 0;
        colSpan = 0;
        rowSpan = 0;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "(" + col + ", " + row + ") + (" + colSpan + ", " + rowSpan + ")";
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal rects have equal hash codes.
        int result = 17;
        result = 31 * result + col;
        result = 31 * result + row;
        result = 31 * result + colSpan;
        result = 31 * result + rowSpan;
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GridRect other = (GridRect)obj;
        if (col != other.col) {
            return false;
        }
        if (row != other.row) {
            return false;
        }
        if (colSpan != other.colSpan) {
            return false;
        }
        if (rowSpan != other.rowSpan) {
            return false;
        }
        return true;
    }
}
