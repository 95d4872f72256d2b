/*
 * Keeps item lists that callers fill while duplicates are taken away, and puts those items back
 * later. restoreDesktopItems re-adds each desktop duplicate at its stored location. If that fails,
 * it uses the nearest vacant area found by SearchUtil, then refreshes the desktop model once.
 * restoreFolderItems appends each folder's saved items to that folder's content. reset empties
 * every container and clears mItem, so a restore after reset does nothing.
 */
package com.velnenor.home;

import android.util.ArrayMap;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemInsideFolder;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * This class manages the removal of duplicate applications.
 */
public final class RemoveDuplicatesManager {

    public final ArrayList<Item> mDesktopDuplicateItems;
    public final ArrayList<Item> mStageDuplicateItems;
    /**
     * Maps each folder to the items to append back into it; restoreFolderItems reads this map but
     * leaves it filled, so calling it twice without reset passes the same items to addItems again.
     */
    public final ArrayMap<FolderItem, ArrayList<ItemInsideFolder>> mFolderDuplicateItems;

    public ActivityItem mItem;

    /**
     * Constructor for RemoveDuplicatesManager.
     */
    public RemoveDuplicatesManager() {
        mDesktopDuplicateItems = new ArrayList<>();
        mStageDuplicateItems = new ArrayList<>();
        mFolderDuplicateItems = new ArrayMap<>();
        mItem = null;
    }

    /**
     * Restores duplicate items on the desktop next to the existing applications.
     *
     * @param desktopModel The model for the desktop apps.
     */
    public void restoreDesktopItems(DesktopModel desktopModel) {
        // Nothing to restore, so the model is not refreshed.
        if (mDesktopDuplicateItems.isEmpty()) {
            return;
        }

        boolean desktopChanged = false;
        for (Item item : mDesktopDuplicateItems) {
            boolean added = desktopModel.addItem(item);
            // A false result from addItem triggers a second try at another location.
            if (!added) {
                // Look for the nearest vacant location instead.
                int[] pagePositions = desktopModel.getPagePositions();
                // Without page positions no search is made and the item stays off the desktop.
                if (pagePositions != null) {
                    ItemLocation itemLocation = item.mLocation;
                    // Searches from the item's own page, ordered by distance, for a free area of
                    // the item's column and row span, against a copy of the current items.
                    ItemLocation nextPageItemLocation =
                            SearchUtil.getFirstVacantLocation(itemLocation.grid.colSpan,
                                    itemLocation.grid.rowSpan,
                                    new ArrayList<>(desktopModel.getItems()),
                                    itemLocation.page, pagePositions,
                                    desktopModel.getColumnSpan(), desktopModel.getRowSpan(),
                                    SearchUtil.PageIteratorType.DISTANCE);

                    if (nextPageItemLocation != null) {
                        // The item's location is overwritten before the retry, so it keeps the new
                        // location even if this second addItem also fails.
                        item.setLocation(nextPageItemLocation);
                        added = desktopModel.addItem(item);
                    }
                }
            }
            desktopChanged |= added;
        }

        if (desktopChanged) {
            // One refresh after the loop covers every added item, instead of one refresh per item.
            desktopModel.updateModel(Collections.emptyList());
        }
    }

    /**
     * Restores duplicate items to their folders.
     *
     * @param folderManager The FolderManager for the folders.
     */
    public void restoreFolderItems(FolderManager folderManager) {
        for (Map.Entry<FolderItem, ArrayList<ItemInsideFolder>> entry : mFolderDuplicateItems.entrySet()) {
            FolderItem folderItem = entry.getKey();
            ArrayList<ItemInsideFolder> duplicateItems = entry.getValue();
            folderManager.getFolderContent(folderItem).addItems(duplicateItems);
        }
    }

    /**
     * Resets the attributes removing the data.
     */
    public void reset() {
        mDesktopDuplicateItems.clear();
        mFolderDuplicateItems.clear();
        mStageDuplicateItems.clear();
        mItem = null;
    }
}
