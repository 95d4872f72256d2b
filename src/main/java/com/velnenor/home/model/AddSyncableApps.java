package com.velnenor.home.model;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds ActivityItems to the root of the desktop model, if the item was not
 * previously present inside a folder.
 */
public class AddSyncableApps implements AddSyncable {

    /**
     * The list is kept as passed, not copied, so folders added to it later are seen by each
     * lookup.
     */
    private final List<Item> mItems;
    private final FolderManager mFolderManager;
    private final AddSyncableCallback mAddSyncableCallback;

    /**
     * @param items All model items.
     * @param folderManager The folder manager.
     * @param addSyncableCallback The callback to
     *            {@link AddSyncableCallback#addItem(Item)} to.
     */
    public AddSyncableApps(List<Item> items, FolderManager folderManager,
            AddSyncableCallback addSyncableCallback) {
        mItems = items;
        mFolderManager = folderManager;
        mAddSyncableCallback = addSyncableCallback;
    }

    @Override
    public boolean addDuringSync(Item item) {
        boolean added = false;
        // Any item that is not an ActivityItem is ignored and reported as not added.
        if (item instanceof ActivityItem) {
            // The callback receives a new ActivityItem built from the argument, never the passed
            // instance.
            ActivityItem itemToAdd = new ActivityItem((ActivityItem)item);
            boolean existsInFolder = existsInFolder(itemToAdd);
            if (!existsInFolder) {
                added = mAddSyncableCallback.addItem(itemToAdd);
            }
        }
        return added;
    }

    /**
     * @return A list of all folders among the model items.
     */
    private List<FolderItem> getFolders() {
        List<FolderItem> folders = new ArrayList<FolderItem>();
        for (Item item : mItems) {
            if (item instanceof FolderItem) {
                folders.add((FolderItem)item);
            }
        }
        return folders;
    }

    /**
     * @param item The item.
     * @return <code>true</code> if this app exists in a folder on the desktop.
     */
    private boolean existsInFolder(Item item) {
        boolean found = false;
        // Folders are collected again on every call, so each check scans all model items; with no
        // folders the app counts as not found.
        List<FolderItem> folders = getFolders();
        for (FolderItem folder : folders) {
            if (mFolderManager.folderContainsItem(folder, item)) {
                found = true;
                break;
            }
        }
        return found;
    }

}
