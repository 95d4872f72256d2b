/*
 * Builds ContentValues keyed by page_view, with columns that match page_view_data_table. One form
 * writes the full grid geometry and the other writes only a cell count. Cell sizes pass through
 * LayoutUtils.pxToDp before they are stored, and the cell total is derived from rows times
 * columns.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;

import com.velnenor.home.util.LayoutUtils;

/**
 * Creates {@link ContentValues} for writing grid data to the database.
 */

public final class GridSerializer {

    public static ContentValues createContentValues(Context context, String name, GridData gridData) {
        // A null grid yields null rather than values, so callers must check before writing.
        if (gridData == null) {
            return null;
        }
        Resources res = context.getResources();

        ContentValues values = new ContentValues();
        values.put("page_view", name);
        values.put("columns", gridData.columns);
        values.put("rows", gridData.rows);
        // For example, 4 columns and 3 rows store cells = 12.
        values.put("cells", (gridData.rows * gridData.columns));
        values.put("cell_width_port", LayoutUtils.pxToDp(res, gridData.cellWidthPort));
        values.put("cell_height_port", LayoutUtils.pxToDp(res, gridData.cellHeightPort));
        values.put("cell_width_land", LayoutUtils.pxToDp(res, gridData.cellWidthLand));
        values.put("cell_height_land", LayoutUtils.pxToDp(res, gridData.cellHeightLand));

        return values;
    }

    /**
     * Carries only the key and the count, so writing these values leaves the geometry columns
     * untouched.
     */
    public static ContentValues createContentValues(String name, int cellCount) {
        ContentValues values = new ContentValues();
        values.put("page_view", name);
        values.put("cells", cellCount);
        return values;
    }
}
