package com.velnenor.grid;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A grid span (size) with columns and rows.
 */
public final class GridSpan {

    /**
     * Pattern describing grid span string values, e.g. 3x4.
     */
    private static final Pattern GRID_SPAN_PATTERN = Pattern.compile("(\\d+)x(\\d+)");

    /**
     * The number of columns in this grid span.
     */
    public final int columns;

    /**
     * The number of rows in this grid span.
     */
    public final int rows;

    /**
     * @param columns The number of columns.
     *
     * @param rows The number of rows.
     */
    public GridSpan(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Parse a grid span based on the provided <code>gridSpanStr</code>.
     *
     * @param gridSpanStr The grid span string.
     *
     * @return The parsed grid span object, or <code>null</code> if the span could not be parsed.
     */
    public static GridSpan parseGridSpan(String gridSpanStr) {
        // find accepts the pattern anywhere in the string, and only the first match is used.
        // "a12x3b" parses as 12x3, and "-3x4" parses as 3x4.
        Matcher m = GRID_SPAN_PATTERN.matcher(gridSpanStr);
        if (m.find()) {
            try {
                // Digits that overflow an int, such as "99999999999x2", are logged and give null.
                int columns = Integer.parseInt(m.group(1));
                int rows = Integer.parseInt(m.group(2));
                return new GridSpan(columns, rows);
            } catch (NumberFormatException e) {
                // The matched digits do not fit into an int
                Log.w("GridSpan", "Grid span parsing failed for \"" + gridSpanStr + "\"");
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        return "GridSpan{" +
                "columns=" + columns +
                ", rows=" + rows +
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

        GridSpan gridSpan = (GridSpan) o;

        if (columns != gridSpan.columns) {
            return false;
        }
        return rows == gridSpan.rows;
    }

    @Override
    public final int hashCode() {
        // Uses both fields, consistent with equals.
        int result = columns;
        result = 31 * result + rows;
        return result;
    }
}
