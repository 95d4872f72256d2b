package com.velnenor.home.stage.dynamic;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * A dynamic stage adapter.
 */
public final class DynamicStageAdapter extends StageAdapter {

    /**
     * Constructor.
     * @param context The user settings.
     * @param model The data model.
     * @param scene The current scene.
     * @param itemViewListener A listener for item view events.
     * @param grid A grid.
     */
    public DynamicStageAdapter(UserSettings context, StageModel model, Scene scene, PageItemViewListener itemViewListener, Grid grid) {
        super(context, model, scene, itemViewListener, grid);
    }

    @Override
    public int getRowOffset() {
        // Returns 1 only when the hole lies past every item's position, otherwise 0. An unset hole
        // stays below any position, so it gives no offset.
        int maxPos = getMaxRowPosition();
        if (mModel.getHolePosition() > maxPos) {
            return 1;
        }
        // Else
        return 0;
    }

    @SuppressWarnings("hiding")
    @Override
    public ItemLocation getLocationForColRow(int col, int row) {
        // In landscape the position grows against the row. For example, 4 items with a non-full
        // stage and row 1 give col 3; when full, the same row gives col 2.
        if (mLandscape) {
            // The model contains locations in portrait orientation, so the row actually represents
            // the position
            // Change the direction in which the position grows
            col = getItemCount();
            if (isFull()) {
                col--;
            }
            col = col - row;
        }

        // Clamps to 0..item count; a col equal to the item count means append at the end.
        if (col > getItemCount()) {
            // If we are after the end add at the end
            col = getItemCount();
        } else if (col < 0) {
            col = 0;
        }
        return new ItemLocation(0, col);
    }

    @Override
    public int getMaxRowPosition() {
        // The locations aren't necessarily packed, so look for the highest position
        int maxPos = 0;
        // Positions may have gaps, so every item is scanned. With no items, or only negative
        // positions, the result is 0.
        for (int i = 0, n = getItemCount(); i < n; i++) {
            int pos = mModel.getItem(i).mLocation.position;
            if (pos > maxPos) {
                maxPos = pos;
            }
        }
        return maxPos;
    }

}
