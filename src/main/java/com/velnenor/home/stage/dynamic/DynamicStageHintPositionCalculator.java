/*
 * Places a drop hint on the dynamic stage along one axis and leaves the other coordinate at zero.
 * Both coordinate methods centre the hint using the same offset from getItemOffset, which is taken
 * from the adapter's item count. In portrait the hint moves along X with the position; in
 * landscape it moves along Y, counting positions from the far end.
 */
package com.velnenor.home.stage.dynamic;

import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageHintPositionCalculator;

/**
 * Calculate hint location on the stage.
 */
public final class DynamicStageHintPositionCalculator implements StageHintPositionCalculator {

    private final StageAdapter mStageAdapter;

    /**
     * Constructs the calculator with adapter for the stage.
     * @param stageAdapter The stage adapter
     */
    public DynamicStageHintPositionCalculator(StageAdapter stageAdapter) {
        mStageAdapter = stageAdapter;
    }

    @Override
    public float getHintLocationX(Grid grid, ItemLocation location, boolean landscape) {
        if (landscape) {
            return 0;
        } else {
            // Centres the hint on the row: with 3 items on a stage that is not full and a cell
            // width of 100, position 1 gives 100 * (1 - 1.5) = -50.
            return Math.round(grid.mCellWidth * (location.position - 0.5f * getItemOffset()));
        }
    }

    @Override
    public float getHintLocationY(Grid grid, ItemLocation location, boolean landscape) {
        if (landscape) {
            // Landscape counts positions from the opposite end, so position 0 with an offset of 3
            // lands at index 3, which gives 3 - 1.5 = 1.5 cells.
            int columnIndex = Math.abs(location.position - getItemOffset());
            return Math.round(grid.mCellHeight * (columnIndex - 0.5f * getItemOffset()));
        } else {
            return 0;
        }
    }

    /**
     * This is the item count, minus one when the stage is full; for example 4 items on a full
     * stage give 3.
     */
    private int getItemOffset() {
        int w = mStageAdapter.getItemCount();
        if (mStageAdapter.isFull()) {
            w--;
        }
        return w;
    }
}
