package com.velnenor.home.stage.dynamic;

import android.content.Context;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.storage.Storage;

import java.util.Collections;

/**
 * The dynamic stage model. It contains the items that are placed on the stage.
 */
public final class DynamicStageModel extends StageModel {

    /**
     * Integer.MIN_VALUE means no hole is set; it compares below every position.
     */
    private int mHolePosition = Integer.MIN_VALUE;

    /**
     * Constructor.
     * @param storage Persistent storage of the model data.
     * @param packageHandler The package handler.
     * @param badgeManager The badge manager.
     * @param folderManager The folder manager.
     * @param itemCreator A module for creating new items.
     * @param context The current context.
     * @see Context
     */
    public DynamicStageModel(Storage storage, PackageHandler packageHandler, BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator, Context context) {
        super(context, "stage", storage, packageHandler, badgeManager, folderManager, itemCreator, context.getResources().getInteger(R.integer.max_stage_items_dynamic));
    }

    @Override
    protected boolean removeGaps() {
        return packItems(-1, false);
    }

    /**
     * Move all items to eliminate positional overlapses if there are such.
     * The items are sorted before moving them.
     * @param skipPosition Position that should not be allowed to be filled.
     * @param notifyOrderChanged Notify that the model order has changed.
     * @return <code>true</code> if the positions of the items in the current
     *         model has changed, <code>false</code> otherwise.
     */
    @Override
    public boolean packItems(int skipPosition, boolean notifyOrderChanged) {
        // Sorting first makes the new positions follow sort order. Items get 0..n-1, and
        // skipPosition is jumped over. For example, 0, 2, 5 with skip 1 become 0, 2, 3. A skip of
        // -1 never matches because the target starts at 0.
        Collections.sort(mItems, mItemSorter);
        int target = 0;
        boolean changed = false;
        for (int i = 0, n = mItems.size(); i < n; i++, target++) {
            if (target == skipPosition) {
                target++;
            }
            ItemLocation l = mItems.get(i).mLocation;
            if (l.position != target) {
                l.position = target;
                changed = true;
            }
        }
        // The notification is sent whenever requested, even if no position changed.
        if (notifyOrderChanged) {
            notifyOnModelOrderChanged();
        }
        return changed;
    }

    @Override
    public void setHolePosition(int pos) {
        mHolePosition = pos;
    }

    @Override
    public int getHolePosition() {
        return mHolePosition;
    }

    @Override
    protected int getCenterPosition() {
        if (mItems.isEmpty()) {
            return 0;
        }
        // Packs silently, with no order notification, so the middle index maps to a contiguous
        // position. For example, 4 items give index 2 and position 2.
        packItems(-1, false);
        int i = mItems.size() / 2;
        ItemLocation location = mItems.get(i).mLocation;
        return location.position;
    }

    @Override
    public int getMaximumMovementRange() {
        return mItems.size();
    }

    @Override
    public void configureModel(Config config,
            OnConfigCompletedCallback callback) throws ConfigException {
        // Only a StageConfig is accepted for the stage.
        if (!(config instanceof StageConfig)) {
            ConfigExceptionHandler.logAndThrowException("Wrong config type", "DynamicStageModel", config);
        }
        configureModel(config.getItems(), new Model.ModelConfigurator() {

            @Override
            public void onPreConfigure() { }

            @Override
            public void onPostConfigure() {
                // Configured items may arrive with gaps or overlaps, so they are packed once
                // configuration ends.
                packItems(-1, false);
            }
        }, callback);
    }

    @Override
    public void onPackageSyncItemsRemoved() {
        // Removed packages leave gaps, and listeners are told the order changed.
        packItems(-1, true);
    }
}
