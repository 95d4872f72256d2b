/*
 * Places hints relative to the grid's centre by offsetting the cell index by half the row or
 * column count and scaling it by the cell size. It ignores the location and orientation arguments
 * and never positions folder hints.
 */
package com.velnenor.home.stage.fixed;

import com.velnenor.flix.components.Image;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.stage.StageHintPositionCalculator;

/**
 * The hint position calculator for stages that have cells with a fixed size.
 */
public class FixedStageHintPositionCalculator implements StageHintPositionCalculator {

    @Override
    public float getHintLocationX(Grid grid, ItemLocation location, int col,
            boolean vertical) {
        // Example: with 4 columns 100 px wide, column 0 gives 100 * (0 - 2) = -200 and column 2
        // gives 0, the centre.
        return Math.round(grid.getCellWidth() * (col - grid.getNumCols() * 0.5f));
    }

    @Override
    public float getHintLocationY(Grid grid, ItemLocation location, int row,
            boolean vertical) {
        return Math.round(grid.getCellHeight() * (row - grid.getNumRows() * 0.5f));
    }

    @Override
    public boolean positionFolderHint(Image folderHintImpl, Grid grid, ItemLocation location,
            int col, int row, boolean vertical) {
        // Returning false signals that no folder hint position was set.
        return false;
    }
}
