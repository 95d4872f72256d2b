package com.velnenor.home.stage;

import com.velnenor.grid.Grid;

/**
 * A class that contains the values needed for creating the stage grid.
 */
public final class StageGridData {

    /**
     * The horizontal default grid in portrait.
     */
    public final Grid mHorizontalDefaultPortraitGrid = new Grid(1, 1, 1, 1);

    /**
     * The horizontal default grid in landscape.
     */
    public final Grid mHorizontalDefaultLandscapeGrid = new Grid(1, 1, 1, 1);

    /**
     * Sets the currently known horizontal default grid for portrait.
     *
     * @param grid The grid (required).
     */
    public void setHorizontalDefaultPortraitGrid(Grid grid) {
        // The field is final, so new values are applied to the existing instance through set.
        mHorizontalDefaultPortraitGrid.set(grid);
    }

    /**
     * Sets the currently known horizontal default grid for landscape.
     *
     * @param grid The grid (required).
     */
    public void setHorizontalDefaultLandscapeGrid(Grid grid) {
        mHorizontalDefaultLandscapeGrid.set(grid);
    }

    @Override
    public String toString() {
        return "Horizontal default portrait grid=" + mHorizontalDefaultPortraitGrid +
                ", horizontal default landscape grid=" + mHorizontalDefaultLandscapeGrid;
    }

}
