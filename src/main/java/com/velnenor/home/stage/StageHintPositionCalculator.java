package com.velnenor.home.stage;

import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;

/**
 * Draw position hint from stage model.
 */
public interface StageHintPositionCalculator {

    /**
     * Calculate the x position for hint view.
     *
     * @param stageGrid The stage grid.
     * @param currentHint Hint item location
     * @param isLandscape If it is in landscape mode.
     *
     * @return final calculated value of x Location
     */
    float getHintLocationX(Grid stageGrid, ItemLocation currentHint, boolean isLandscape);

    /**
     * Calculate the y position for hint view.
     *
     * @param stageGrid The stage grid.
     * @param currentHint Hint item location
     * @param isLandscapeMode Flag to indicate if it is in landscape mode.
     *
     * @return final calculated value of y Location
     */
    float getHintLocationY(Grid stageGrid, ItemLocation currentHint, boolean isLandscapeMode);
}
