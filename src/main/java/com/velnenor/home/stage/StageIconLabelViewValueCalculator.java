package com.velnenor.home.stage;

import android.content.res.Resources;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.util.LayoutUtils;

/**
 * Returns values to use in {@link StageView}. This can be values from user settings, or values from
 * {@link Resources}.
 */
public final class StageIconLabelViewValueCalculator {

    /**
     * Returns the icon size to use in {@link StageView}.
     *
     * @param grid The grid for the {@link StageView}.
     * @param desktopGridData The grid data for the desktop grid.
     * @param gridSizeSetting Setting for the user.
     * @param defaultSize Default size to use.
     * @param scene The scene.
     * @return The icon size to use.
     */
    public static int getIconSize(Grid grid, GridData desktopGridData,
            GridSizeSetting gridSizeSetting, int defaultSize, Scene scene) {

        // The size from the user setting applies only in portrait and only when all three grid
        // inputs are non-null. Otherwise defaultSize is returned unchanged.
        int size = defaultSize;

        if (grid != null && gridSizeSetting != null && desktopGridData != null
                && !LayoutUtils.isLandscapeScene(scene)) {
            size = gridSizeSetting.getStageIconSizeInPortrait(grid, desktopGridData);
        }
        return size;
    }

    /**
     * Returns the text size to use in {@link StageView}.
     *
     * @param grid The grid for the {@link StageView}.
     * @param desktopGridData The grid data for the desktop grid.
     * @param gridSizeSetting Setting for the user.
     * @param defaultSize Default size to use.
     * @param res A resource instance.
     * @param scene The scene.
     * @return The text size to use.
     */
    public static int getTextSize(Grid grid, GridData desktopGridData, GridSizeSetting gridSizeSetting,
            int defaultSize, Resources res, Scene scene) {

        // Same rule as the icon size: defaultSize is used unless in portrait with grid, setting
        // and desktop grid data all present. res is only passed to the setting's calculation.
        int size = defaultSize;

        if (grid != null && gridSizeSetting != null && desktopGridData != null
                && !LayoutUtils.isLandscapeScene(scene)) {
            size = gridSizeSetting.getStageTextSizeInPortrait(res, grid, desktopGridData);
        }
        return size;
    }
}
