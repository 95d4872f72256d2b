package com.velnenor.home.stage;

import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.util.LayoutUtils;

/**
 * A class that can create a grid for the stage based on the orientation
 * set for the stage currently.
 */
public final class StageGridHandler {

    /**
     * Returns a new instance of the default grid for the stage which takes
     * the orientation into account. If the desktop grid size is known
     * then the stage grid will be set to based on that.
     *
     * @param scene The scene.
     * @param gridData The current grid data from the desktop.
     * @return A new instance of a grid.
     */
    public static Grid getDefaultStageGrid(Scene scene, GridData gridData) {
        // Stored desktop-derived grids are used only when gridData exists and the stage
        // orientation is 1. A new Grid is built from the stored one rather than returned directly.
        if (gridData != null
                && StageUtils.getCurrentStageOrientation(scene) == 1) {
            boolean landscape = LayoutUtils.isLandscapeScene(scene);
            if (landscape) {
                return new Grid(gridData.stageData.mHorizontalDefaultLandscapeGrid);
            } else {
                return new Grid(gridData.stageData.mHorizontalDefaultPortraitGrid);
            }
        } else {
            int gridCols;
            int gridRows;
            int cellWidth;
            int cellHeight;
            Resources res = scene.getContext().getResources();

            // Orientation 0 reads the vertical resources; any other value reads the horizontal
            // ones. Horizontal cell height depends on whether the scene is landscape.
            if (StageUtils.getCurrentStageOrientation(scene) == 0) {
                gridCols = res.getInteger(R.integer.stage_vertical_grid_columns);
                gridRows = res.getInteger(R.integer.stage_vertical_grid_rows);
                cellWidth = res.getDimensionPixelSize(R.dimen.stage_vertical_cell_width);
                cellHeight = res.getDimensionPixelSize(R.dimen.stage_vertical_cell_height);
            } else {
                gridCols = res.getInteger(R.integer.stage_horizontal_grid_columns);
                gridRows = res.getInteger(R.integer.stage_horizontal_grid_rows);
                cellWidth = res.getDimensionPixelSize(R.dimen.stage_horizontal_default_cell_width);
                cellHeight = LayoutUtils.isLandscapeScene(scene)
                        ? res.getDimensionPixelSize(R.dimen.stage_horizontal_default_landscape_cell_height)
                        : res.getDimensionPixelSize(R.dimen.stage_horizontal_default_portrait_cell_height);
            }
            return new Grid(gridCols, gridRows, cellWidth, cellHeight);
        }
    }

}
