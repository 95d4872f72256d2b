package com.velnenor.home.search;

import android.content.Context;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.ListModel;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Model to manage a cached set of the most recently launched searchable items.
 *
 * A searchable item, in this case, could be an activity item or a shortcut item.
 */
public final class SearchSuggestionsModel extends ListModel {
    /**
     * Stores the lowest position of the items in SearchSuggestionsModel.
     * This can be used to assign position to newly added items, so that they will be set as index 0.
     */
    private int mLowestPosition = Integer.MAX_VALUE;

    /**
     * A comparator for comparing the position of two searchable items in the model.
     */
    private final Comparator<Item> mPositionComparator =
            (lhs, rhs) -> Integer.compare(lhs.mLocation.position, rhs.mLocation.position);

    /**
     * Constructs a SearchSuggestionsModel which is stored as a separate xml file.
     *
     * @param context The application context.
     * @param storageManager The {@link Storage}.
     * @param packageHandler The {@link PackageHandler}.
     * @param badgeInfoManager The {@link BadgeManager}.
     * @param folderManager The {@link FolderManager}.
     * @param itemCreator The {@link ItemCreator}.
     */
    public SearchSuggestionsModel(Context context,
            Storage storageManager, PackageHandler packageHandler,
            BadgeManager badgeInfoManager, FolderManager folderManager,
            ItemCreator itemCreator) {
        // Persisted under the name "search_suggestions"; the item cap comes from a resource and is
        // enforced by trimToMaxSize.
        super(context, "search_suggestions", storageManager, packageHandler, badgeInfoManager,
                folderManager, itemCreator,
                context.getResources().getInteger(R.integer.search_max_suggested_items_in_storage));
    }

    /**
     * This is not a configurable model so this method is not supported.
     */
    @Override
    public final void configureModel(Config config, OnConfigCompletedCallback callback)
            throws ConfigException {
        // Always throws, so this model is never filled from a configuration.
        throw new UnsupportedOperationException("This is not a configurable model.");
    }

    /**
     * Adds an item to the model. Only activity items or shortcuts are supported.
     * If the item already exists, its position is updated.
     *
     * @param item The item to add.
     * @return True if the item was successfully added/replaced.
     */
    @Override
    public final boolean addItem(Item item) {
        boolean result = false;
        if (item instanceof ActivityItem || item instanceof ShortcutItem) {
            // Lookup relies on Item equality. A match keeps the stored instance and copies only
            // the new position; page and other fields stay as stored.
            int index = mItems.indexOf(item);
            if (index >= 0) {
                ItemLocation oldLoc = mItems.get(index).mLocation;
                ItemLocation newLoc = item.mLocation;
                oldLoc.position = newLoc.position;
            } else {
                // New items are tagged with this model's page view name before being stored.
                item.setPageViewName(getPageViewName());
                mItems.add(item);
            }
            result = true;
        }
        return result;
    }

    /**
     * Notifies the model that the specific item has been launched.
     * If the item was added for this model, this would put the item on top of the other items.
     * Otherwise the item is added and considered launched.
     *
     * @param item Item that has been launched.
     */
    public final void notifyAppLaunched(Item item) {
        Item savedItem = null;
        int index = mItems.indexOf(item);
        if (index >= 0) {
            savedItem = mItems.get(index);
        } else {
            if (item instanceof ActivityItem || item instanceof ShortcutItem) {
                // Stores item.copy() rather than the caller's item, so the location written below
                // goes to the instance held by the model.
                savedItem = item.copy();
            }
            if (savedItem != null) {
                savedItem.setPageViewName(getPageViewName());
                mItems.add(savedItem);
            }
        }
        if (savedItem != null) {
            ItemLocation location = savedItem.mLocation;
            if (location == null) {
                location = new ItemLocation(0, 0);
                savedItem.setLocation(location);
            }
            location.page = 0;
            // Takes a position below every tracked one, so the ascending comparator puts this item
            // first. If the lowest is 0, the item gets -1. On a model that has never been
            // renumbered, the first launch gets Integer.MAX_VALUE - 1.
            location.position = --mLowestPosition;
        }

        // Trims and writes after every launch; the list holds only items trimmed here and may be
        // empty.
        List<Item> toTrim = new ArrayList<>();
        trimToMaxSize(toTrim);
        writeModelToStorage(toTrim);
    }

    @Override
    public final Item removeItemWithId(long itemId) {
        final Item item = super.removeItemWithId(itemId);
        // Only a removed item at or below the cached lowest position can affect it.
        if (item != null && item.mLocation.position <= mLowestPosition) {
            // Removed an item that influenced the lowest position.
            updateLowestPosition();
        }
        return item;
    }

    /**
     * Calculates and stores the lowest position in the model.
     */
    final void updateLowestPosition() {
        // Only ever lowers mLowestPosition; a cached value already below every item is kept.
        for (Item item : mItems) {
            final int pos = item.mLocation.position;
            if (pos < mLowestPosition) {
                mLowestPosition = pos;
            }
        }
    }

    /**
     * Gets a maximum of {@code maxNumber} of items and sorts them by the last inserted.
     *
     *
     * @param maxNumber    The max number of items to return.
     * @return a list with a maximum of {@code maxNumber} of items.
     */
    public final List<Item> getAvailableItems(int maxNumber) {
        List<Item> result;
        // An empty model returns an immutable empty list.
        if (mItems.size() > 0) {
            // Ascending order puts the most recently launched items first. Renumbering to 0..n-1
            // keeps positions from drifting downward with each launch; for example -3, -1, 5
            // become 0, 1, 2, and the next launch gets -1.
            Collections.sort(mItems, mPositionComparator);
            // Renumber the positions after sorting.
            int pos = 0;
            for (Item item : mItems) {
                item.mLocation.position = pos++;
            }
            mLowestPosition = 0;
            result = new ArrayList<>(maxNumber);
            for (Item item : mItems) {
                boolean add = true;
                if (item.getPackageName() != null) {
                    // Items whose package is unavailable for their user are skipped but stay in
                    // the model. Items with no package name are always offered.
                    add = !mPackageHandler.isPackageUnavailable(item.getPackageName(),
                            item.getUser());
                }
                if (add) {
                    result.add(item);
                    if (result.size() >= maxNumber) {
                        break;
                    }
                }
            }
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Removes all shortcut items that are not searchable within a specified search model wrapper.
     *
     * @param searchableModelsWrapper the search models to check non searchable items against
     */
    public final void removeNonSearchableShortcutItems(
            SearchableModelsWrapper searchableModelsWrapper) {
        // Removed items are collected so that storage is written once, and only if something was
        // removed.
        List<Item> items = new ArrayList<>();
        final Iterator<Item> iterator = mItems.iterator();
        while (iterator.hasNext()) {
            final Item item = iterator.next();
            // Only shortcuts are pruned; activity items stay even if the helper does not contain
            // them.
            if (item instanceof ShortcutItem && !searchableModelsWrapper.mSearchAdapterHelper.containsItem(item)) {
                iterator.remove();
                items.add(item);
            }
        }
        if (!items.isEmpty()) {
            writeModelToStorage(items);
        }
    }

    /**
     * Removes too old items if the model has become to big.
     *
     * @param removedItems Any removed items will be added to this list.
     * @return true if items have been removed
     */
    private boolean trimToMaxSize(List<Item> removedItems) {
        boolean removedItem = false;
        // Sorting moves the oldest items (highest positions) to the tail, which is cut first. With
        // a cap of 20 and 22 items, the last two are removed.
        if (mItems.size() > mMaxNbrOfItems) {
            Collections.sort(mItems, mPositionComparator);
            while (mItems.size() > mMaxNbrOfItems) {
                Item removed = mItems.remove(mItems.size() - 1);
                if (removedItems != null) {
                    removedItems.add(removed);
                }
                removedItem = true;
            }
        }
        return removedItem;
    }

    @Override
    public final PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public final void onPackagesLoaded() {
                // Recomputes the cached lowest position from the loaded items before any launch
                // derives a new one from it.
                updateLowestPosition();
                List<Item> outOfSync = new ArrayList<>();
                boolean changeOccurred = SyncHelper.sync(mSynchronizer, mItems,
                        mPackageHandler, mFolderManager, outOfSync, false);
                // Sync and trim share outOfSync, so a single write covers both. The model is
                // marked loaded and observers are notified even when nothing changed.
                changeOccurred |= trimToMaxSize(outOfSync);
                setModelLoaded();
                notifyOnModelChanged();

                if (changeOccurred) {
                    writeModelToStorage(outOfSync);
                }
            }
        };
    }
}
