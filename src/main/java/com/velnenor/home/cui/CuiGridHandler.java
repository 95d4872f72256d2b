/*
 * Maps a CUI grid type number to a Grid of columns, rows and cell width and height in pixels, all
 * read from resources. Type 5 sizes itself from the grid-size array and folds into two columns in
 * landscape. Type 4 derives one cell side from the other with a 1.6 ratio. Type 6 derives its
 * column count from the number of page transitions. Any other type gets the main menu grid.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.grid.Grid;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.LayoutUtils;

/**
 * Provides the grid dimensions for the different CUI grid types.
 */
public final class CuiGridHandler {

    /**
     * @param type of grid
     * @param context
     * @return CUI grid of type defined by grid_type
     */
    public static Grid getGrid(int type, Context context) {

        // Every branch, default included, assigns all four values before the return.
        int columns;
        int rows;
        int width;
        int height;

        Resources res = context.getResources();

        switch (type) {

            case 5: {
                String[] gridSizes = res.getStringArray(
                        R.array.possible_sorted_grid_sizes);
                // By default all grid sizes sit in a single row, one column each.
                columns = gridSizes.length;
                rows = 1;
                if (LayoutUtils.isLandscapeOrientation(context)
                        && !res.getBoolean(R.bool.portrait_layout_in_landscape)) {
                    // Rounds rows up in landscape: 5 sizes gives x = 1 and rows = 2 + 1 = 3 in two
                    // columns, while 4 sizes gives 2 rows.
                    int x = (columns % 2) == 0 ? 0 : 1;
                    rows = (columns / 2) + x;
                    columns = 2;
                }

                width = res.getDimensionPixelSize(R.dimen.cui_grid_size_cell_width);
                height = res.getDimensionPixelSize(R.dimen.cui_grid_size_cell_height);
                break;
            }

            case 4: {
                columns = res.getInteger(R.integer.cui_wallpaper_grid_columns);
                rows = res.getInteger(R.integer.cui_wallpaper_grid_rows);
                if (LayoutUtils.isLandscapeOrientation(context)) {
                    // Landscape fixes the width and derives the height: a 320 px width gives
                    // round(320 / 1.6) = 200.
                    width = res.getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper);
                    // Use limited precision as it should be enough, no need to
                    // have a big aspect-ration.
                    height = Math.round(width / 1.6f);
                } else {
                    height = res.getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper);
                    // Portrait removes the button container from the available height before
                    // deriving the width: 500 - 100 = 400 gives a width of 250.
                    height -= res.getDimensionPixelSize(R.dimen.cui_wallpaper_button_container_height);
                    // Use limited precision as it should be enough, no need to
                    // have a big aspect-ration.
                    width = Math.round(height / 1.6f);
                }
                break;
            }

            // Placed before cases 3, 2 and 6, but matching goes by label, so those types still
            // reach their own branches.
            default: {
                columns = res.getInteger(R.integer.cui_main_menu_grid_columns);
                rows = res.getInteger(R.integer.cui_main_menu_grid_rows);
                width = res.getDimensionPixelSize(R.dimen.cui_main_menu_cell_width);
                height = res.getDimensionPixelSize(R.dimen.cui_main_menu_cell_height);
                break;
            }

            case 3: {
                columns = res.getInteger(R.integer.cui_shortcuts_grid_columns);
                rows = res.getInteger(R.integer.cui_shortcuts_grid_rows);
                width = res.getDimensionPixelSize(R.dimen.cui_shortcuts_cell_width);
                height = res.getDimensionPixelSize(R.dimen.cui_shortcuts_cell_height);
                break;
            }

            case 2: {
                columns = res.getInteger(R.integer.cui_widget_grid_columns);
                rows = res.getInteger(R.integer.cui_widget_grid_rows);
                width = res.getDimensionPixelSize(R.dimen.cui_widget_cell_width);
                height = res.getDimensionPixelSize(R.dimen.cui_widget_cell_height);
                break;
            }

            case 6: {
                int totalItems = UserSettings.PageTransition.values().length;
                rows = res.getInteger(R.integer.cui_transition_grid_rows);
                // Columns rounded up so every transition fits: 10 transitions in 3 rows gives 4
                // columns.
                columns = (int) Math.ceil((double) totalItems / rows);
                width = res.getDimensionPixelSize(R.dimen.cui_transition_cell_width);
                height = res.getDimensionPixelSize(R.dimen.cui_transition_cell_height);
                break;
            }
        }
        return new Grid(columns, rows, width, height);
    }
}
