package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.home.R;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.util.LayoutUtils;

/**
 * The cell size calculator is used to calculate the size for a cell in a grid that
 * is placed in the PageView of the App Tray.
 */
public final class AppTrayCellSizeCalculator {

    /**
     * Calculate the cell size for the PageView specified by the grid.
     *
     * @param context The context.
     * @param cols The number of items in a row.
     * @param rows The number of items in a column.
     * @param landscape Whether it's in landscape or not.
     * @return The grid for this PageView.
     */
    public static Grid calculateSize(Context context, int cols, int rows, boolean landscape) {
        // Calculate the size for the cells
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Update the sizes of the cells
        float widthRatio = 1;
        float heightRatio;
        // The landscape flag and the actual orientation can differ. In landscape orientation the
        // grid uses 80% of the width. With only the landscape flag set, it uses 95% of the height.
        // Portrait uses the full display.
        boolean isLandscapeOrientation = LayoutUtils.isLandscapeOrientation(context);
        if (landscape) {
            if (isLandscapeOrientation) {
                heightRatio = 1;
                widthRatio = 0.8f;
            } else {
                heightRatio = 0.95f;
            }
        } else {
            heightRatio = 1;
        }

        Resources res = context.getResources();
        float availableWidth = size.x * widthRatio;
        availableWidth -= res.getDimension(R.dimen.apptray_grid_left_margin);
        availableWidth -= res.getDimension(R.dimen.apptray_grid_right_margin);
        float availableHeight = size.y * heightRatio;
        availableHeight -= res.getDimension(R.dimen.apptray_grid_top_margin);
        availableHeight -= res.getDimension(R.dimen.apptray_grid_bottom_margin);
        // The top inset is subtracted only in an actual landscape layout.
        if (landscape && isLandscapeOrientation) {
            availableHeight -= DisplayData.getTopInset();
        }
        // Each cell is rounded separately, so cols × cellWidth can differ from the available width
        // by up to about half a pixel per column. For example, 1536 / 5 = 307.2 rounds to 307. A
        // count of 0 gives an infinite float, which Math.round turns into Integer.MAX_VALUE.
        int cellHeight = Math.round(availableHeight / rows);
        int cellWidth = Math.round(availableWidth / cols);

        return new Grid(cols, rows, cellWidth, cellHeight);
    }

}
