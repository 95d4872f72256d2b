/*
 * Stage model stored under the key "stage", whose capacity comes from the max_stage_items
 * resource. It always shifts items when inserting and reserves one static button. It centres on
 * half the capacity and allows movement across all but one slot. packItems shifts the consecutive
 * run of items starting at the given index one position forward, opening a slot.
 */
package com.velnenor.home.stage.fixed;

import android.content.Context;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.storage.Storage;

import java.util.Collections;

public class FixedStageModel extends StageModel {

    public FixedStageModel(Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator, Context context) {
        super(context, "stage", storage, packageHandler, resourceHandler, badgeManager,
                folderManager, itemCreator,
                context.getResources().getInteger(R.integer.max_stage_items));
    }

    @Override
    protected boolean getForceShiftOnInsert() {
        return true;
    }

    @Override
    protected int getCenterPosition(boolean upgrading) {
        // Integer division: with a capacity of 5 the centre is 2, and with 4 it is also 2.
        return mMaxNbrOfItems / 2;
    }

    @Override
    public int getMaximumMovementRange() {
        // Example: a capacity of 5 allows movement over positions 0 to 4.
        return getMaxNumberOfItems() - 1;
    }

    @Override
    protected int getNumberOfStaticButtons() {
        return 1;
    }

    @Override
    public boolean packItems(int packFrom, boolean animate) {
        // Packing is refused for a negative index, for animated packing, or when the stage is full
        // and there is no free slot to shift into.
        if (packFrom < 0 || animate || isFull()) {
            return false;
        }

        // Sort to make sure items are in right order.
        Collections.sort(mItems, mItemSorter);
        int lastPos = -1;
        // Positions [0,1,2,4] with packFrom 0 become [1,2,3,4]: each item moves up by one until
        // the item at position 4 sits past the previous one's new position, which is a hole, and
        // the loop stops.
        for (int i = packFrom; i < mItems.size(); i++) {
            ItemLocation location = mItems.get(i).getLocation();
            if (lastPos != -1 && lastPos < location.position) {
                // Hole found.
                break;
            }
            lastPos = ++location.position;
        }
        return true;
    }
}
