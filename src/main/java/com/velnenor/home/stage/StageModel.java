package com.velnenor.home.stage;

import android.content.Context;
import android.util.Log;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.ListModel;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The model for a stage that have a max number of items. In addition to all
 * the methods provided by {@link ListModel}, there are some operations
 * available. For instance, the model can be packed using
 * {@link #packItems(int, boolean)}, allowing for items to be placed in specific
 * positions in the model. Set which position should leave empty for hole using
 * {@link #setHolePosition(int)}.
 *
 * @see Item
 * @see ItemLocation
 */
public abstract class StageModel extends ListModel {

    /**
     * Interface definition for callback that will be invoked when resources for
     * all stage items have been loaded.
     */
    public static interface OnStageResourcesBatchLoadedCallback {
        /**
         * Called when resources for all stage items have been loaded.
         */
        public void onStageResourcesLoaded();
    }

    public ArrayList<OnStageResourcesBatchLoadedCallback> mOnStageResourcesBatchLoadedListeners;
    private final ResourceHandler.OnResourceBatchLoadedCallback mOnStageResourcesBatchLoadedCallback =
            new ResourceHandler.OnResourceBatchLoadedCallback() {
                @Override
                public final void onResourceBatchLoaded() {
                    // The listener list may never have been created, so null means no listeners.
                    if (mOnStageResourcesBatchLoadedListeners != null) {
                        for (OnStageResourcesBatchLoadedCallback callback
                                : new ArrayList<OnStageResourcesBatchLoadedCallback>(mOnStageResourcesBatchLoadedListeners)) {
                            callback.onStageResourcesLoaded();
                        }
                    }
                }
            };

    /**
     * Orders items by ascending position. An item that is null or has no location sorts before any
     * item that has one.
     */
    protected final Comparator<Item> mItemSorter = new Comparator<Item>() {
        public int compare(Item lhs, Item rhs) {
            if (lhs == null || lhs.mLocation == null) {
                return -1;
            }
            if (rhs == null || rhs.mLocation == null) {
                return 1;
            }
            return Integer.compare(lhs.mLocation.position, rhs.mLocation.position);
        }
    };

    public StageModel(Context context, String pageViewName, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator, int maxNbrOfItems) {
        super(context, pageViewName, storage, packageHandler, badgeManager, folderManager, itemCreator, maxNbrOfItems);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean removeFunctionIcon(String key) {
        // A hole position of -1 packs the stage with no hole. Storage is written only if packing
        // changed the model.
        boolean itemRemoved = super.removeFunctionIcon(key);
        if (itemRemoved) {
            if (packItems(-1, true)) {
                writeModelToStorage();
            }
        }
        return itemRemoved;
    }

    /**
     * Implementations should call this method whenever the order in this model
     * has been modified.
     */
    public final void notifyOrderChanged() {
        notifyOnModelOrderChanged();
    }

    /**
     * Adds the item to the stage and generates a model update to add the item
     * to the UI.
     *
     * @param item the item to be added to the stage.
     *
     * @return true if the item could be added, false otherwise
     */
    public final boolean addItemToStage(Item item) {
        boolean success = addItem(item);
        if (success) {
            ArrayList<Item> toRemove = new ArrayList<Item>();
            syncItem(item, toRemove);
            updateModel(toRemove);
        }
        return success;
    }

    /**
     * Adds the supplied items to this model, sorted by position, each at its
     * own position. Nothing is added if the items don't fit in the stage.
     *
     * @param items the list of items to add to this model.
     *
     * @return {@code true} if the items fit in the stage, {@code false} otherwise.
     */
    public final boolean addItemsToStage(ArrayList<Item> items) {
        boolean itemsAdded = false;
        // All-or-nothing capacity check: if the whole batch would exceed mMaxNbrOfItems, nothing
        // is added and false is returned.
        if (mItems.size() + items.size() <= mMaxNbrOfItems) {
            // Adding in ascending position order means each packItems call opens its hole in front
            // of the items not yet placed.
            Collections.sort(items, mItemSorter);
            for (Item item : items) {
                itemsAdded = addItemInPosition(item, item.mLocation.position, true);
            }
            itemsAdded = true;
        }
        return itemsAdded;
    }

    /**
     * Check whether this stage has reach the maximum number of items
     * @return {@code true} if stage is full, {@code false} otherwise
     */
    public final boolean isFull() {
        // Uses >= so a model holding more than its maximum also counts as full.
        return mItems.size() >= mMaxNbrOfItems;
    }

    /**
     * Check whether this stage is empty
     * @return {@code true} if it is empty, {@code false} otherwise
     */
    public final boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Checks if it is possible to add the AppTray icon and if so this stage will compress it self
     * and move the last two non-folder items, by sort order, to a new folder. Nothing is done if
     * the stage holds fewer than two non-folder items.
     * @return the list of items that were removed from the stage if the AppTray icon may be added
     * or an empty list if no more items could be removed.
     */
    public final List<Item> compressModelForAddingApptrayIcon() {
        // Compression only happens on a full stage. If there is still room, an empty list comes
        // back and nothing is moved.
        if (!isFull()) {
            return Collections.emptyList();
        }

        List<Item> models = new ArrayList<Item>(mItems.size());
        for (Item item : mItems) {
            if (!(item instanceof FolderItem)) {
                models.add(item);
            }
        }

        if (models.size() < 2) {
            return Collections.emptyList();
        }

        Collections.sort(models, new AppComparators.LocationComparator());
        // After sorting, the last two entries are the ones folded. With five non-folder items
        // these are indices 3 and 4.
        Item firstToNonFolder = models.get(models.size()-2);
        Item secondToNonFolder = models.get(models.size()-1);

        List<Item> itemsToFolder = new ArrayList<Item>(2);
        itemsToFolder.add(firstToNonFolder);
        itemsToFolder.add(secondToNonFolder);

        // Create folder and adjust it's location.
        FolderItem folder = mItemCreator.createFolder(itemsToFolder);
        // The folder takes the last item's slot, which becomes free when that item is removed
        // below.
        folder.setLocation(secondToNonFolder.mLocation);

        // Removes items from stage model and add the new folder
        removeItem(firstToNonFolder);
        // Removing two items and adding one folder leaves the stage one below its maximum. For
        // example, a full stage of 5 drops to 4, leaving a slot for the AppTray icon.
        removeItem(secondToNonFolder);
        addItem(folder);

        return itemsToFolder;
    }

    @Override
    public final void setResourceHandler(ResourceHandler newResourceHandler) {
        // Unregisters from the old handler first so it stops delivering loads to this model.
        if (mResourceHandler != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }
        mResourceHandler = newResourceHandler;
        // Loading and registration wait until the model is loaded; before that, only the reference
        // is stored.
        if (mResourceHandler != null && isLoaded()) {
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
            loadAllResources();
        }
    }

    @Override
    public final void loadAllResources() {
        // The handler is given a snapshot, so later changes to mItems do not affect this batch.
        ArrayList<Item> allItems = new ArrayList<Item>(mItems);
        mResourceHandler.loadResources(allItems, mOnStageResourcesBatchLoadedCallback, mMainThreadHandler);
    }

    /**
     * Remove the callback directly.
     *
     * @param callback the callback to remove.
     */
    public final void removeOnResourceBatchLoadedListener(OnStageResourcesBatchLoadedCallback callback) {
        if (mOnStageResourcesBatchLoadedListeners != null) {
            mOnStageResourcesBatchLoadedListeners.remove(callback);
        }
    }

    /**
     * Packs the items around the given hole position.
     *
     * @param holePosition the new position of the hole.
     * @param pack if true moves other items around in the stage model so no hole is left
     * @return true if the model changed as a result of the call.
     */
    public abstract boolean packItems(int holePosition, boolean pack);

    /**
     * Return where the stage intentionally leaves a hole for the user to put an
     * item.
     *
     * @return the position of the hole or {@link Integer#MIN_VALUE} if not set.
     */
    public int getHolePosition() {
        // Integer.MIN_VALUE means no hole. Subclasses that support a hole override this together
        // with setHolePosition.
        return Integer.MIN_VALUE;
    }

    /**
     * Sets the position where the stage should leave a hole, that is an empty
     * position for the user to put an item in. Does nothing by default.
     *
     * @param holePosition the position of the hole, or {@link Integer#MIN_VALUE}
     * to reset the hole.
     */
    public void setHolePosition(int holePosition) {
    }

    @Override
    public final Item getItemAtLocation(ItemLocation location) {
        for (int i = 0, n = mItems.size(); i < n; i++) {
            Item item = mItems.get(i);
            // Matches on both page and position. Every item in mItems must have a non-null
            // mLocation.
            if (item.mLocation.page == location.page && item.mLocation.position == location.position) {
                return item;
            }
        }
        return null;
    }

    /**
     * Get the maximum movement range of the stage.
     *
     * @return the maximum movement range.
     */
    public abstract int getMaximumMovementRange();

    /**
     * Get the center position of the stage model.
     *
     * @return the center position.
     */
    protected abstract int getCenterPosition();

    /**
     * {@inheritDoc}
     */
    @Override
    public void configureModel(Config config, OnConfigCompletedCallback callback) throws ConfigException {
        if (config instanceof StageConfig) {
            StageConfig stageConfig = (StageConfig) config;
            // Only the items from the stage config are used. No second configuration argument is
            // passed.
            configureModel(stageConfig.getItems(), null, callback);
        } else {
            // Any config that is not a StageConfig is rejected through the exception handler.
            ConfigExceptionHandler.logAndThrowException("Wrong config type", StageModel.class.getSimpleName(), config);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Config createConfig() {
        // The config records the capacity and the page view name along with the current items.
        StageConfig stageConfig = new StageConfig(mMaxNbrOfItems, getPageViewName());
        stageConfig.addItems(getConfigItems());
        return stageConfig;
    }

    /**
     * Checks if an item of this type can be placed in the stage.
     *
     * @param item the item to check.
     * @return {@code true} if the stage accepts the item, {@code false} otherwise.
     */
    @Override
    public final boolean acceptItem(Item item) {
        // Only these item types may be placed on the stage. Every other type is refused.
        return item instanceof ActivityItem || item instanceof ShortcutItem || item instanceof FolderItem
                || item instanceof InternalFunctionItem || item instanceof PromiseItem;
    }

    /**
     * Add internal function item to stage model. Make sure to
     * place the item in center position. The center position is denoted by
     * {@link #getCenterPosition()}. If a item already occupies that position the items
     * at or after it will be moved one step to make room.
     *
     * @param item the item to be added.
     * @return True if succeed adding the item.
     */
    public final boolean addInternalFunctionAtCenterPosition(InternalFunctionItem item) {
        boolean internalFunctionAdded = false;
        // Tries the center first. If that add fails, every other item at or after the center moves
        // up one and the add is retried. For example, with center 2, items at 2 and 3 move to 3
        // and 4.
        if (!isFull()) {
            final int centerPosition = getCenterPosition();
            item.mLocation.position = centerPosition;

            internalFunctionAdded = addItem(item);
            if (!internalFunctionAdded) {
                for (Item next : mItems) {
                    // The item itself is skipped so its own position stays at the center for the
                    // retry.
                    if (next != item && next.mLocation.position >= item.mLocation.position) {
                        next.mLocation.position++;
                    }
                }
            }

            if (!internalFunctionAdded) {
                internalFunctionAdded = addItem(item);
            }

            // remove overflowing items from stage
            if (internalFunctionAdded) {
                // Overflow is trimmed from the end of the list, after the center item has been
                // placed.
                for (int i = mItems.size() - 1; i > mMaxNbrOfItems; i--) {
                    mItems.remove(i);
                }
            }

        }
        if (!internalFunctionAdded) {
            Log.e(StageModel.class.getSimpleName(), "Failed to add item at center of stage. Item missing in stage now!.");
        }
        return internalFunctionAdded;
    }

    /**
     * Added the item in the given position (within the mMaxNbrOfItems-limit) and writes
     * the model to storage.
     *
     * @param item the item to add.
     * @param position the position in which the item should be.
     * @param notify passed on as the pack argument of {@link #packItems(int, boolean)}.
     * @return true if the item was added in the given position, false otherwise.
     */
    public final boolean addItemInPosition(Item item, int position, boolean notify) {
        boolean success = false;
        // Valid positions are 0 to mMaxNbrOfItems - 1, and the stage must have a free slot.
        if (!isFull() && (position >= 0 && position < 0 + mMaxNbrOfItems)) {
            // Make room at the given position, then place the item there.
            packItems(position, notify);
            // The position is set after packItems, so the item fills the hole that was just
            // opened.
            item.mLocation.position = position;
            success = addItem(item);
            if (!success) {
                // Adding the item didn't work so we move the items back again.
                packItems(-1, true);
            }
            // Listeners and storage are updated even when the add fails, because packItems may
            // already have moved other items.
            notifyOnModelOrderChanged();
            writeModelToStorage();
        }
        if (!success) {
            Log.e(StageModel.class.getSimpleName(), "Failed to add item in stage" + " at position " + position);
        }
        return success;
    }

    /**
     * Add a item to stage in a unused position.
     *
     * @param item the item to be added.
     * @return True if succeed adding the item.
     */
    public final boolean addItemInNextAvailablePosition(Item item) {
        boolean success = false;
        // Each position is tried at most once. Positions wrap modulo mMaxNbrOfItems, so with a
        // maximum of 5 and a start of 3 the order is 3, 4, 0, 1, 2.
        int numToRemove = mMaxNbrOfItems;
        while (numToRemove > 0 && !success) {
            success = addItem(item);
            if (!success) {
                // On failure the item keeps the last position it was given.
                item.mLocation.position = (item.mLocation.position + 1) % mMaxNbrOfItems;
            }
            numToRemove--;
        }
        // Order listeners are notified whether or not the add succeeded.
        notifyOnModelOrderChanged();
        if (!success) {
            Log.e(StageModel.class.getSimpleName(), "Failed to add item back to stage. Item missing now!.");
        }
        return success;
    }

    @Override
    public final List<Item> doLoadModel() {
        List<Item> items = mStorage.getPageViewItems(mPageViewName);
        // Folder contents are loaded before the items are handed back.
        loadFolders(items);
        return items;
    }
}
