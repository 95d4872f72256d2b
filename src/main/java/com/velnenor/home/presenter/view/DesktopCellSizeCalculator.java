/*
 * Computes the desktop cell sizes and the stage grids for both orientations from the display's
 * size range, the margin dimensions and the desktop column and row counts. calculateSize first
 * splits the landscape space into cells, shrinking it by a zoom factor from calculateZoomDepth
 * when the rows cannot fit at the minimum cell height. It then gets the portrait stage grid from
 * calculateStageGridPortrait and subtracts that grid's cell height from the portrait height before
 * splitting it into rows. A landscape stage grid from calculateHorizontalStageGridLandscape is
 * added only when the portrait layout is used in landscape orientation.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.util.LayoutUtils;

/**
 * Helper class for calculating cell sizes for the desktop and stage grids.
 */
public final class DesktopCellSizeCalculator {

    /**
     * Helper method that calculates the Desktop grid section of the GridData object.
     *
     * @param context The application context.
     * @param currentDesktopColumns The current amount of columns.
     * @param currentDesktopRows The current amount of rows.
     * @return The updated GridData with the new desktop grid values.
     */
    public static GridData calculateSize(
            final Context context, final int currentDesktopColumns, final int currentDesktopRows) {

        final Resources res = context.getResources();
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        Point smallestSize = new Point();
        Point largestSize = new Point();
        // getCurrentSizeRange fills the smallest and largest width and height the app can see
        // across orientations, so smallestSize.y is the short-side height and largestSize.x the
        // long-side width.
        display.getCurrentSizeRange(smallestSize, largestSize);
        // Example: smallestSize.y 1000 with landscape margins of 40 and 60 leaves 900 px for the
        // rows.
        float usableGridHeightPort = smallestSize.y
                - res.getDimension(R.dimen.desktop_grid_bottom_margin_land)
                - res.getDimension(R.dimen.desktop_grid_top_margin_land);
        float usableGridWidthPort = largestSize.x
                - res.getDimension(R.dimen.desktop_grid_left_margin_land)
                - res.getDimension(R.dimen.desktop_grid_right_margin_land);

        // A depth of 0 means the rows fit at their minimum height, and the first branch below is
        // taken.
        float widgetDepth = DesktopCellSizeCalculator.calculateZoomDepth(
                context,
                usableGridHeightPort,
                currentDesktopRows);

        int cellWidthPortrait;
        int cellWidthLandscape;
        int cellHeightPortrait;
        int cellHeightLandscape;

        if (Utils.equals(widgetDepth, 0f)) {
            // no text zoom
            cellWidthLandscape = LayoutUtils.roundToDpPx(res,
                    usableGridWidthPort / currentDesktopColumns);
            // Example: 900 px over 4 rows gives 225, which is then passed through
            // LayoutUtils.roundToDpPx.
            cellHeightLandscape = LayoutUtils.roundToDpPx(res,
                    usableGridHeightPort / currentDesktopRows);
        } else {
            // text zoom
            float densityMultiplier = LayoutUtils.getScreenDensity(context);
            // Multiplies back the same 163.2 × density factor that calculateZoomDepth divided out,
            // so getScalingFromZ gets the z that calculateZoomDepth got from getZFromScaling.
            float z = widgetDepth * (163.2f * densityMultiplier);
            float scalingFactor = LayoutUtils.getScalingFromZ(context, z);

            // Each cell size is the usable size divided by the scaling factor and then by the cell
            // count.
            cellWidthLandscape = LayoutUtils.roundToDpPx(res,
                    usableGridWidthPort / scalingFactor / currentDesktopColumns);
            cellHeightLandscape = LayoutUtils.roundToDpPx(res,
                    usableGridHeightPort / scalingFactor / currentDesktopRows);
        }

        Grid horizontalDefaultLandscapeGrid = null;

        // The landscape stage grid stays null unless this is true, and a null grid is never set on
        // stageData.
        boolean usePortraitLayout = LayoutUtils.usePortraitLayoutInLandscapeOrientation(context);

        if (usePortraitLayout) {
            // Uses the total of the rounded cell widths, not the raw usable width, so the stage
            // columns span exactly the desktop columns.
            int width = cellWidthLandscape * currentDesktopColumns;
            horizontalDefaultLandscapeGrid = calculateHorizontalStageGridLandscape(context, width);
        }

        // The variable is reused for portrait: the smallest width minus the portrait side margins.
        usableGridWidthPort = smallestSize.x
                - res.getDimension(R.dimen.desktop_grid_left_margin_port)
                - res.getDimension(R.dimen.desktop_grid_right_margin_port);

        cellWidthPortrait = LayoutUtils.roundToDpPx(res,
                usableGridWidthPort / currentDesktopColumns);

        // Must run before the portrait cell height is computed, because its cell height is taken
        // out of the available height below.
        Grid horizontalDefaultPortraitGrid = calculateStageGridPortrait(
                context, currentDesktopColumns, currentDesktopRows,
                cellWidthPortrait * currentDesktopColumns, largestSize.y);

        // Example: largestSize.y 1800, a stage cell height of 200 and portrait margins of 50 and
        // 50 leave 1500, which gives 300 per row with 5 rows.
        float usableGridHeightLand = largestSize.y - horizontalDefaultPortraitGrid.mCellHeight
                - res.getDimension(R.dimen.desktop_grid_bottom_margin_port)
                - res.getDimension(R.dimen.desktop_grid_top_margin_port);

        cellHeightPortrait = LayoutUtils.roundToDpPx(res,
                usableGridHeightLand / currentDesktopRows);

        // Create the grid data with the new values

        GridData gridData = new GridData(currentDesktopColumns, currentDesktopRows,
                cellWidthPortrait, cellHeightPortrait,
                cellWidthLandscape, cellHeightLandscape);

        gridData.stageData.setHorizontalDefaultPortraitGrid(horizontalDefaultPortraitGrid);

        if (horizontalDefaultLandscapeGrid != null) {
            gridData.stageData.setHorizontalDefaultLandscapeGrid(horizontalDefaultLandscapeGrid);
        }

        return gridData;
    }

    /**
     * Builds the portrait stage grid with the stage column and row counts from resources and a
     * column width of usable width / columns. It computes an adapted width and cell height only
     * when resources allow grid size changes and GridSizeSetting supports this column and row
     * combination; otherwise it uses a fixed cell height.
     */
    public static Grid calculateStageGridPortrait(final Context context,
            final int currentDesktopColumns, final int currentDesktopRows,
            final float usableGridWidthTotal, int largestY) {

        int stageHorizontalGridCellHeight;
        final Resources res = context.getResources();

        int columns = res.getInteger(R.integer.stage_horizontal_grid_columns);

        boolean allowGridSizeChange = res
                .getBoolean(R.bool.allow_grid_size_change);
        boolean hasSettingsForDesktopGridSize = GridSizeSetting.supportsColsAndRows(
                currentDesktopColumns, currentDesktopRows);
        boolean hasOptimizedStage = allowGridSizeChange && hasSettingsForDesktopGridSize;

        int margins;
        int rows = res.getInteger(R.integer.stage_horizontal_grid_rows);

        if (hasOptimizedStage) {
            GridSizeSetting c = GridSizeSetting.fromColsAndRows(
                    currentDesktopColumns, currentDesktopRows);

            float usableGridWidth = usableGridWidthTotal;
            // Shrinks the width only when the desktop has fewer columns than the stage. Example: 5
            // stage columns and 4 desktop columns give a skip ratio of (1.25 − 1) / 4 = 0.0625.
            if (currentDesktopColumns < columns) {
                float forigColumns = 1f * columns;
                float stageEmptySkipRatio = (forigColumns / currentDesktopColumns - 1f)
                        / (forigColumns - 1f);
                // Stages with 5 or fewer columns use the small modifier ratio, and wider stages
                // use the large one.
                float stageMarginRatio = columns <= 5 ?
                        c.mStageMarginPortraitSmallModifierRatio
                        : c.mStageMarginPortraitLargeModifierRatio;

                // Capped at 1, so the width can only shrink. With the example skip ratio and a
                // margin ratio of 0.03, the modifier is 0.9675.
                float stageSpaceModifierRatio = Math.min(1f - stageEmptySkipRatio + stageMarginRatio,
                        1);
                usableGridWidth *= stageSpaceModifierRatio;
            }

            // The stage column width is stored as margins and also serves as the base for the cell
            // height.
            margins = Math.round(usableGridWidth / columns);
            float stageDefaultWidth = margins;

            Display display =
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point smallestSize = new Point();
            Point largestSize = new Point();
            display.getCurrentSizeRange(smallestSize, largestSize);
            Resources r = context.getResources();
            // Height-to-width ratio of the portrait content area: largest height minus the top and
            // bottom margins over smallest width minus the side margins.
            float contentAspectRatio = (largestSize.y
                    - r.getDimension(R.dimen.desktop_grid_bottom_margin_port)
                    - r.getDimension(R.dimen.desktop_grid_top_margin_port))
                    / (smallestSize.x
                            - r.getDimension(R.dimen.desktop_grid_left_margin_port)
                            - r.getDimension(R.dimen.desktop_grid_right_margin_port));
            float bestAspectRatio = 1.5536723f;
            // A content area with a higher ratio than the fixed reference gives a factor above 1,
            // and so taller stage cells.
            float aspectRatioDiff = contentAspectRatio / bestAspectRatio;
            float stageColumnsCount = r.getInteger(R.integer.stage_horizontal_grid_columns);
            float stageColumnsRatioDiff = stageColumnsCount / 5f;
            // The default height-to-width ratio is scaled by the aspect factor and by the stage
            // column count relative to 5.
            float cellHeightRatio = c.mStageCellHeightToCellWidthPortraitDefaultRatio
                    * aspectRatioDiff * stageColumnsRatioDiff;

            // Height left after the desktop rows take their minimum cell height.
            float maxHeightMargins = largestY
                    - res.getDimension(R.dimen.desktop_grid_bottom_margin_port)
                    - res.getDimension(R.dimen.desktop_grid_top_margin_port)
                    - res.getDimension(R.dimen.min_cell_height) * currentDesktopRows;
            // The cap is never lower than the column width, even when the rows leave little or
            // negative room.
            float maxHeight = Math.max(maxHeightMargins, stageDefaultWidth);
            // Example: a width of 200 and a ratio of 1.2 give 240; with maxHeightMargins at 150
            // the cap becomes 200, so the height is 200.
            float height = Math.min(stageDefaultWidth * cellHeightRatio, maxHeight);
            stageHorizontalGridCellHeight = Math.round(height);
        } else {
            // Default portrait stage grid
            margins = Math.round(usableGridWidthTotal / columns);
            stageHorizontalGridCellHeight = res.getDimensionPixelSize(
                R.dimen.stage_horizontal_default_portrait_cell_height);
        }

        // Arguments are in the same order as in the landscape grid: columns, rows, column width,
        // cell height.
        return new Grid(columns, rows,
                margins, stageHorizontalGridCellHeight);
    }

    /**
     * Splits the given total width evenly over the stage columns and takes the cell height from a
     * fixed landscape dimension, with no adaptation to the grid size setting.
     */
    public static Grid calculateHorizontalStageGridLandscape(final Context context,
            final float usableGridWidthTotal) {

        final Resources res = context.getResources();

        int columns = res.getInteger(R.integer.stage_horizontal_grid_columns);

        // Example: 1000 px over 4 columns gives 250 per column.
        int margins = Math.round(usableGridWidthTotal / columns);

        int rows = res.getInteger(R.integer.stage_horizontal_grid_rows);

        int height = res.getDimensionPixelSize(
                R.dimen.stage_horizontal_default_landscape_cell_height);

        return new Grid(columns, rows, margins, height);
    }

    /**
     * Calculates the 'depth' of a text zoom widget based on the input parameters.
     *
     * @param context
     *            the application context.
     * @param usableGridHeightPort
     *            the space, in pixels, that is available for a vertical amount of cells.
     * @param currentDesktopRows
     *            amount of rows.
     * @return the depth, or 0 if the rows fit at their minimum cell height.
     */
    public static float calculateZoomDepth(final Context context,
            final float usableGridHeightPort, final int currentDesktopRows) {

        final Resources res = context.getResources();

        // Target cell height is the minimum cell height plus 5%, rounded through roundToDpPx.
        float cellHeight = res.getDimension(R.dimen.min_cell_height) * 1.05f;
        cellHeight = LayoutUtils.roundToDpPx(res, cellHeight);

        // Ratio of the available height to the height the rows need. Example: 900 px and 4 rows of
        // 250 give 0.9.
        float usableHeightPart = usableGridHeightPort / (cellHeight * currentDesktopRows);

        // Rows that fit, with a ratio of 1 or more, need no zoom.
        if (usableHeightPart >= 1f) {
            return 0;
        }

        float z = LayoutUtils.getZFromScaling(context, usableHeightPart);
        float screenZ = 163.2f;

        // Divides by 163.2 × screen density; calculateSize multiplies by the same factor before it
        // calls getScalingFromZ.
        z /= screenZ * LayoutUtils.getScreenDensity(context);
        return z;
    }
}
