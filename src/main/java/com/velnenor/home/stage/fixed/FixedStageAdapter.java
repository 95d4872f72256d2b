/*
 * Maps a grid cell to a position on the stage's default page, using the column in portrait and the
 * row counted from the bottom in landscape.
 */
package com.velnenor.home.stage.fixed;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.ui.pageview.PageItemViewListener;

public class FixedStageAdapter extends StageAdapter {
    public FixedStageAdapter(StageModel model, Scene scene, PageItemViewListener pageItemListener,
            Grid grid) {
        super(model, scene, pageItemListener, grid);
    }

    @Override
    public ItemLocation getLocationForColRow(int col, int row) {
        int coord;
        if (mLandscape) {
            // Counts rows from the bottom: with 5 rows, row 4 maps to 0 and row 0 maps to 4. For
            // rows inside the grid the difference is never positive, so abs only flips its sign.
            coord = Math.abs(row - (mGrid.getNumRows() - 1));
        } else {
            coord = col;
        }
        return new ItemLocation(getDefaultPage(), coord);
    }
}
