package com.velnenor.grid;

import android.content.res.Resources;
import android.text.TextUtils;

import com.sonyericsson.home.R;
import com.velnenor.home.settings.GridSizeSetting;

/**
 * Utility methods for grid span related logic.
 */
public final class GridSpanUtils {

    /**
     * Gets the default grid span from the desktop customization, or from the
     * default grid resources if there is none.
     *
     * @param resources The application's resources.
     *
     * @return The default grid span.
     */
    public static GridSpan getDefaultGridSpan(Resources resources) {
        // A desktop customization takes precedence over the default grid resources.
        GridSizeSetting gridSize = GridSizeSetting.fromDesktopCustomization(resources);
        int defaultNumOfColumns;
        int defaultNumOfRows;

        if (gridSize != null) {
            defaultNumOfColumns = gridSize.mNumberOfColumns;
            defaultNumOfRows = gridSize.mNumberOfRows;
        } else {
            defaultNumOfColumns = resources.getInteger(R.integer.desktop_default_grid_columns);
            defaultNumOfRows = resources.getInteger(R.integer.desktop_default_grid_rows);
        }

        return new GridSpan(defaultNumOfColumns, defaultNumOfRows);
    }

    /**
     * Gets the customized default grid span as specified in the provided
     * application's resources. If grid size change is not allowed or the
     * customized span cannot be parsed, <code>null</code> is returned.
     *
     * @param resources The application's resources.
     *
     * @return The grid span specified in resources or <code>null</code>.
     */
    public static GridSpan getCustomizedGridSpan(Resources resources) {
        // Also null when the customized size string does not parse.
        if (resources.getBoolean(R.bool.allow_grid_size_change)) {
            return GridSpan.parseGridSpan(getCustomizedGridSize(resources));
        }
        return null;
    }

    public static String getCustomizedGridSize(Resources resources) {
        String gridSize = "";

        int rawColumns = resources.getInteger(R.integer.desktop_grid_columns);
        // A value of -1 means no customized column count. All checks are skipped and the
        // customized default size is used.
        if (rawColumns != -1) {
            // Job 1: Check if gridSize is specified, if not, see job 2.
            gridSize = resources.getString(R.string.customized_grid_size);
            if (TextUtils.isEmpty(gridSize)) {
                int defaultRows = resources.getInteger(R.integer.desktop_default_grid_rows);

                // Job 2: Try specified dimensions instead of customized gridSize
                if (GridSizeSetting.supportsColsAndRows(rawColumns, defaultRows)) {
                    // Combines the customized column count with the default row count.
                    gridSize = GridSizeSetting.fromColsAndRows(rawColumns, defaultRows)
                            .getString(resources);
                } else {
                    // Job 3: Default dimensions of grid if specified combination failed.
                    int defaultColumns = resources.getInteger(R.integer.desktop_default_grid_columns);
                    // If this combination is not supported either, gridSize stays empty and the
                    // fallback below applies.
                    if (GridSizeSetting.supportsColsAndRows(defaultColumns, defaultRows)) {
                        gridSize = GridSizeSetting.fromColsAndRows(defaultColumns, defaultRows)
                                .getString(resources);
                    }
                }
            }
        }

        if (TextUtils.isEmpty(gridSize)) {
            // Fall back to the customized default grid size.
            gridSize = resources.getString(R.string.customized_default_grid_size);
        }

        // The result may still be empty or unparseable, in which case getCustomizedGridSpan
        // returns null.
        return gridSize;
    }
}
