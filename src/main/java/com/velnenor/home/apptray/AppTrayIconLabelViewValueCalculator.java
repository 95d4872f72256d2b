package com.velnenor.home.apptray;

import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.grid.Grid;
import com.velnenor.home.settings.GridSizeSetting;

/**
 * The {@code AppTrayIconLabelViewValueCalculator} class provides methods to calculate the values for the
 * app tray icon label views.
 */
public final class AppTrayIconLabelViewValueCalculator {

    /**
     * Calculates the default value for the app tray icon label view text size. If the passed in {@link GridSizeSetting}
     * or {@link Grid} is {@code null} {@code defaultValue} will be the returned value.
     *
     * @param grid The {@link Grid} to apply the calculations to.
     * @param gridSizeSetting The {@link GridSizeSetting} to calculate the size from.
     * @param defaultValue The default size to return if {@code gridSizeSettings} is {@code null}.
     * @param resources The {@link Resources} to use when calculating the text size.
     * @param isLandscape {@code true} if the size should be calculated for landscape mode, false for portrait mode.
     * @return The calculated text size in pixels.
     */
    public static int getTextSize(Grid grid, GridSizeSetting gridSizeSetting, int defaultValue,
            Resources resources, boolean isLandscape) {
        // If either argument is null, defaultValue comes back unchanged and no resources are read.
        if (gridSizeSetting == null || grid == null) {
            return defaultValue;
        }
        return getTextSizeFromGrid(grid, gridSizeSetting, resources, isLandscape);
    }

    /**
     * Calculates the maximum size for the app tray icon label view text size.
     *
     * @param grid The {@link Grid} to apply the calculations to.
     * @param gridSizeSetting The {@link GridSizeSetting} to calculate the size from.
     * @param resources The {@link Resources} to use when calculating the text size.
     * @param isLandscape {@code true} if the size should be calculated for landscape mode, false for portrait mode.
     * @return The calculated text size in pixels.
     */
    public static int getMaxTextSize(Grid grid, GridSizeSetting gridSizeSetting, Resources resources,
            boolean isLandscape) {
        if (gridSizeSetting != null && grid != null) {
            return getTextSizeFromGrid(grid, gridSizeSetting, resources, isLandscape);
        } else {
            // Without a grid, the cap comes from the dimension resource. getTextSize instead
            // returns the caller's default.
            return resources.getDimensionPixelSize(R.dimen.apptray_icon_label_max_text_size);
        }
    }

    /**
     * Calculates the size of the app tray icon using a {@link GridSizeSetting}. {@code defaultValue} is used as
     * the base size if {@code gridSizeSetting} or {@code grid} is {@code null}. Two pixels are always added to
     * the resulting size.
     *
     * @param grid The {@link Grid} to apply the calculations to.
     * @param gridSizeSetting The grid size setting to use.
     * @param defaultValue The default value to use if {@code gridSizeSetting} is {@code null}.
     *
     * @param isLandscape {@code true} if the size should be calculated for landscape mode, false for portrait mode.
     * @return The calculated size in pixels.
     */
    public static int getIconSize(Grid grid, GridSizeSetting gridSizeSetting, int defaultValue,
            boolean isLandscape) {
        int iconSize = defaultValue;
        if (gridSizeSetting != null && grid != null) {
            if (isLandscape) {
                // Landscape uses only the cell height. For example, height 100 and ratio 0.6 give
                // 60, or 62 after the final +2.
                iconSize = Math.round(grid.mCellHeight * gridSizeSetting.mApptrayIconToCellHeightLandscapeRatio);
            } else {
                // Portrait also multiplies by a factor computed from both cell width and cell
                // height.
                iconSize = Math.round(grid.mCellHeight * gridSizeSetting.mApptrayIconToCellHeightPortraitDefaultRatio
                        * gridSizeSetting.getApptrayMaxIconWidthFactorInPortrait(
                                grid.mCellWidth, grid.mCellHeight));
            }
        }

        // The two pixels are added in every case, including when defaultValue is returned
        // unchanged.
        return iconSize + 2;
    }

    private static int getTextSizeFromGrid(Grid grid, GridSizeSetting gridSizeSetting,
            Resources resources, boolean isLandscape) {
        int textSize;
        if (isLandscape) {
            textSize = Math.round(grid.mCellHeight * gridSizeSetting.mApptrayTextLineToCellHeightLandscapeRatio
                    * GridSizeSetting.getTextSizeScaleFactor(resources));
        } else {
            float iconWidthRatio = gridSizeSetting.getApptrayMaxIconWidthFactorInPortrait(
                    grid.mCellWidth, grid.mCellHeight) * gridSizeSetting.mApptrayTextLineToCellHeightPortraitDefaultRatio;
            float textSizeScaleFactor = GridSizeSetting.getTextSizeScaleFactor(resources);
            float textLineHeight = grid.mCellHeight * iconWidthRatio;
            // The min lets maxScale cap the text only when the line is wide. Otherwise
            // getScaleFactor returns Float.MAX_VALUE, and textSizeScaleFactor is used as is.
            textSize = Math.round(textLineHeight * Math.min(
                    textSizeScaleFactor, getScaleFactor(textSizeScaleFactor, textLineHeight, grid.mCellWidth,
                            gridSizeSetting.mTextLineMaxScaleFactor)));
        }
        return textSize;
    }

    private static float getScaleFactor(float scaleFactor, float textLineHeight,
            float cellWidth, float maxScale) {
        float textWidth = textLineHeight * scaleFactor;
        if (textWidth / cellWidth > 0.23f) {
            return maxScale;
        }
        // Float.MAX_VALUE never wins under Math.min, so in practice no cap applies.
        return Float.MAX_VALUE;
    }

}
