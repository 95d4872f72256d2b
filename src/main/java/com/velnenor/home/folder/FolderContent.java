package com.velnenor.home.folder;

import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemInsideFolder;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.ModelSynchronizer;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.shortcut.ShortcutUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A class to keep track of data that is shown in a folder.
 */
public final class FolderContent {
    /**
     * Orders entries by ascending index, so lower slots are filled before higher ones and each
     * later index counts the items already inserted.
     */
    private static final Comparator<ItemInsideFolder> sItemsInsideFolderSorter =
            (lhs, rhs) -> Integer.compare(lhs.index, rhs.index);

    /**
     * Interface for accessing folder data.
     */
    public interface StorageProvider {
        /**
         * Inserts the given items into the specified folder.
         *
         * @param folder The folder to insert items into.
         * @param items The items to insert.
         */
        void insertFolderItems(FolderItem folder, List<Item> items);

        /**
         * Saves the specified model changes in the specified folder.
         *
         * @param folderId The unique identifier of the {@link FolderItem}.
         * @param list The full list of items in the folder after the changes are made.
         * @param changed The items that have been changed, added or removed from the folder.
         */
        void writeModelToStorage(long folderId, List<Item> list, List<Item> changed);
    }

    /**
     * Callback interface for notifying {@link FolderContent} caller about specific changes.
     */
    public interface Callback {
        /**
         * Notifies caller that the folder has changed.
         * @param folderId - the id of the folder that has changed in some way.
         */
        void notifyFolderChanged(long folderId);

        /**
         * Notifies caller that the badge for the folder has changed.
         * @param folderId - the id of the folder that has the changed badge
         */
        void notifyFolderBadgeChanged(long folderId);
    }

    /**
     * Read and changed only inside methods that hold this object's lock, either directly or
     * through mSynchronizer callbacks run from them.
     */
    final ArrayList<Item> mItems = new ArrayList<>();

    private final BadgeManager mBadgeManager;
    private final PackageHandler mPackageHandler;
    private final StorageProvider mStorageProvider;
    private final Callback mCallback;
    private final FolderItem mFolder;

    public FolderContent(List<Item> initialItems, PackageHandler packageHandler,
            BadgeManager badgeManager, StorageProvider storageProvider, Callback callback,
            FolderItem folder) {
        mItems.addAll(initialItems);
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mStorageProvider = storageProvider;
        mCallback = callback;
        mFolder = folder;
    }

    /**
     * Returns a copy of the items in this folder.
     *
     * @return A copy of the items in this folder.
     */
    public synchronized List<Item> getItems() {
        return new ArrayList<>(mItems);
    }

    public synchronized FolderItem getFolder() {
        return mFolder;
    }

    public synchronized boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Adds the specified item to this folder.
     *
     * @param item The item to add to this folder.
     */
    public synchronized void addItem(Item item) {
        item.setPageViewName("folder");
        // The new item goes after the current last one: with 3 items it gets page 0, position 3.
        item.setLocation(new ItemLocation(0, mItems.size()));
        List<Item> added = Collections.singletonList(item);
        // In safe mode the item is kept only in memory and is not written to storage.
        if (!mPackageHandler.mIsSafeMode) {
            mStorageProvider.insertFolderItems(mFolder, added);
        }
        mItems.add(item);
    }

    /**
     * Adds the given list of items to this folder's own ItemsInsideFolder list
     */
    public synchronized void insertItems(List<Item> list) {
        // Existing items are sorted with the same comparator as the incoming list so that
        // positions line up before inserting.
        sortItemsInsideFolder();
        Collections.sort(list, new AppComparators.LocationComparator());
        for (Item item : list) {
            // A position past the end is clamped to append: with 2 items, position 5 inserts at
            // index 2.
            mItems.add(Math.min(mItems.size(), item.mLocation.position), item);
            // Positions are renumbered after every insert, so each item's stored position matches
            // its list index.
            updatePositionsForItemsInsideFolder();
        }
    }

    /**
     * Sorts items inside folder.
     */
    private synchronized void sortItemsInsideFolder() {
        Collections.sort(mItems, new AppComparators.LocationComparator());
    }

    /**
     * Update position index inside folder.
     */
    private synchronized void updatePositionsForItemsInsideFolder() {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            mItems.get(i).mLocation.position = i;
        }
    }

    public synchronized void notifyBadgeChanged(Item itemWithBadgeChanged) {
        //We need to test against the original item object and against the
        //launcher activity for shortcut items
        boolean equalsItemInFolder = false;
        for (Item itemInFolder : mItems) {
            if (itemInFolder.equals(itemWithBadgeChanged)) {
                equalsItemInFolder = true;
                break;
            } else if (itemInFolder instanceof ShortcutItem) {
                ActivityItem launcherActivity =
                        ShortcutUtils.createLauncherActivityFromShortcutItem(
                                (ShortcutItem)itemInFolder);
                if (launcherActivity != null
                        && launcherActivity.equals(itemWithBadgeChanged)) {
                    equalsItemInFolder = true;
                    break;
                }
            }
        }
        if (equalsItemInFolder) {
            mCallback.notifyFolderBadgeChanged(mFolder.mUniqueId);
        }
    }

    public synchronized void notifyBadgeChanged(UserPackage changedUserPackage) {
        // Only items that can carry a badge and match both package and user trigger the callback.
        boolean haveMatchingBadge = false;
        for (Item item : mItems) {
            if (BadgeManager.canHaveBadge(item)
                    && changedUserPackage.equals(item.getPackageName(), item.getUser())) {
                haveMatchingBadge = true;
                break;
            }
        }
        if (haveMatchingBadge) {
            mCallback.notifyFolderBadgeChanged(mFolder.mUniqueId);
        }
    }

    /**
     * Add specified items to the folder's database model.
     *
     * @param items the list of items to be added.
     **/
    public synchronized void addItems(ArrayList<ItemInsideFolder> items) {
        // Sorting a copy leaves the caller's list in its original order.
        ArrayList<ItemInsideFolder> sorterItemList = new ArrayList<>(items);
        if (sorterItemList.size() > 1) {
            // Insert the items in order of their index inside the folder.
            Collections.sort(sorterItemList, sItemsInsideFolderSorter);
        }
        // mItems itself is not modified here; the merged list is passed to storage as the folder's
        // full content.
        LinkedList<Item> newList = new LinkedList<>(mItems);
        ArrayList<Item> addedItems = new ArrayList<>();
        for (ItemInsideFolder item : sorterItemList) {
            addedItems.add(item.item);
            final int index = item.index;
            // An index that is negative or beyond the current size appends instead. With 3 items,
            // index 5 lands at index 3.
            if (index >= 0 && index <= newList.size()) {
                newList.add(index, item.item);
            } else {
                newList.add(item.item);
            }
        }
        mStorageProvider.writeModelToStorage(mFolder.mUniqueId, newList, addedItems);
    }

    public synchronized void handleAvailabilityChange(String packageName) {
        if (containsPackage(packageName)) {
            mCallback.notifyFolderChanged(mFolder.mUniqueId);
        }
    }

    public synchronized void handleSuspendedChange(String packageName) {
        if (containsPackage(packageName)) {
            mCallback.notifyFolderChanged(mFolder.mUniqueId);
        }
    }

    /**
     * Callback from InstallerHandler.
     * @param finishedSession the session that has been installed.
     * @param isAppInstalled true if an applications was installed.
     * @param isPromiseInstalled true if an promise was installed.
     */
    public synchronized void onInstallFinished(PackageInstallerHandler.InstallSession finishedSession,
            boolean isAppInstalled, boolean isPromiseInstalled) {
        // The promise item is removed when no app was installed or when a promise was installed.
        if (!isAppInstalled || isPromiseInstalled) {
            Item promiseItem = getPromiseItemLocked(
                    finishedSession.mSessionInfo.getAppPackageName());
            if (promiseItem != null) {
                removeFolderItem(promiseItem.mUniqueId);
            }
        }
    }

    /**
     * Callback from InstallerHandler.
     * @param oldSession the session that has been replaced.
     * @param newSession the session that replaced old session.
     */
    public synchronized void onInstallSessionReplace(PackageInstallerHandler.InstallSession oldSession,
            PackageInstallerHandler.InstallSession newSession) {
        final Item promiseItem = getPromiseItemLocked(
                oldSession.mSessionInfo.getAppPackageName());
        // replaceDuringSync throws if the item is not in mItems; here it was just found by the
        // lookup above.
        if (promiseItem != null && mSynchronizer.replaceDuringSync(promiseItem,
                new PromiseItem(newSession))) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems,
                    Collections.singletonList(promiseItem));
        }
    }

    /**
     * Finds the promise item for the given package name. Must be called while holding
     * the lock of this object.
     *
     * @param packageName The package name to be found.
     * @return The promise item, or {@code null} if there is none.
     */
    private Item getPromiseItemLocked(String packageName) {
        // Returns the first matching promise item only.
        for (Item item : mItems) {
            if (item instanceof PromiseItem && item.getPackageName().equals(packageName)) {
                return item;
            }
        }
        return null;
    }

    public synchronized void syncFolderItemsPackageRemoved(String packageName, UserHandle user) {
        ArrayList<Item> stateChangedItems = new ArrayList<>();
        if (SyncHelper.syncPackageRemoved(packageName, user, mSynchronizer, mItems,
                stateChangedItems)) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, stateChangedItems);
        }
    }

    public synchronized void syncShortcutsDeleted(ArrayList<ShortcutKey> shortcutsDeleted) {
        ArrayList<Item> stateChangedItems = new ArrayList<>();
        if (SyncHelper.syncShortcutsRemoved(shortcutsDeleted, mSynchronizer, mItems,
                stateChangedItems)) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, stateChangedItems);
        }
    }

    public synchronized void syncFolderItemsPackageChanged(String packageName, UserHandle user) {
        ArrayList<Item> stateChangedItems = new ArrayList<>();
        if (SyncHelper.syncPackageChanged(packageName, user, mSynchronizer, mItems,
                mPackageHandler.getVisibleActivityItemSet(packageName, user),
                Collections.unmodifiableSet(mPackageHandler.mUnavailableApps),
                Collections.emptySet(), Collections.emptySet(),
                stateChangedItems, false)) {
            // When sync reports no change, the folder is still notified if it holds an item from
            // that package.
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, stateChangedItems);
        } else if (containsPackage(packageName)) {
            mCallback.notifyFolderChanged(mFolder.mUniqueId);
        }
    }

    public synchronized void syncFolderItemsPackageAdded(String packageName, UserHandle user) {
        ArrayList<Item> stateChangedItems = new ArrayList<>();
        if (SyncHelper.syncPackageAdded(packageName, user, mSynchronizer, mItems,
                mPackageHandler.getVisibleActivityItemSet(packageName, user),
                null, stateChangedItems, false)) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, stateChangedItems);
        }
    }

    public synchronized int getIndexForItemInFolder(Item itemToFind) {
        int indexOfItem = -1;
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Item item = mItems.get(i);
            // Matches on unique id rather than equals; returns -1 when the item is absent.
            if (item.mUniqueId == itemToFind.mUniqueId) {
                indexOfItem = i;
                break;
            }
        }
        return indexOfItem;
    }

    public synchronized int getSize() {
        return mItems.size();
    }

    /**
     * Storage is written only when sync reports success, and that result is returned to the
     * caller.
     */
    public synchronized boolean syncFolder(List<Item> updatedItems) {
        boolean syncedOk = SyncHelper.sync(mSynchronizer, mItems, mPackageHandler, null,
                updatedItems, false);
        if (syncedOk) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, updatedItems);
        }
        return syncedOk;
    }

    public synchronized void removeFolderItem(long uniqueId) {
        Item item = removeItemWithIdLocked(uniqueId);
        // Nothing is written when no item has that id.
        if (item != null) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems,
                    Collections.singletonList(item));
        }
    }

    /**
     * Removes the item with the given unique identifier.
     *
     * @param uniqueId The unique identifier of the item to remove.
     */
    private Item removeItemWithIdLocked(long uniqueId) {
        int size = mItems.size();
        // Removes the first item with a matching id only.
        for (int i = 0; i < size; i++) {
            if (mItems.get(i).mUniqueId == uniqueId) {
                return mItems.remove(i);
            }
        }
        return null;
    }

    /**
     * Gets the badge data for this folder.
     *
     * @return the {@code BadgeData} or {@code null} if there is no badge.
     */
    public synchronized BadgeData getBadgeData() {
        int badgeCount = 0;
        boolean foundLargeBadge = false;

        BadgeManager badgeManager = mBadgeManager;
        for (Item item : mItems) {
            BadgeData itemBadge;
            // Shortcut badges come from their launcher activity; shortcuts without one are
            // skipped.
            if (item instanceof ShortcutItem) {
                ActivityItem launcherActivity =
                        ShortcutUtils.createLauncherActivityFromShortcutItem(
                                (ShortcutItem)item);
                if (launcherActivity == null) {
                    continue;
                }
                itemBadge = badgeManager.getBadgeData(launcherActivity);
            } else {
                itemBadge = badgeManager.getBadgeData(item);
            }

            if (itemBadge == null) {
                continue;
            }
            // Type 1 badges carry no count and are only remembered; they are shown only when no
            // counted badge exists.
            if (itemBadge.mBadgeType == 1) {
                foundLargeBadge = true;
                continue;
            }
            badgeCount += itemBadge.mBadgeCount;
            //Stop iterating through folder items once the count exceeds 999
            if (badgeCount > 999) {
                break;
            }
        }
        // A positive count takes priority over a large badge; null means the folder has no badge.
        if (badgeCount > 0) {
            return new BadgeData(badgeCount);
        } else if (foundLargeBadge) {
            return new BadgeData();
        }
        return null;
    }

    /**
     * Must be called while holding this object's lock. packageName must not be null; items with a
     * null package just don't match.
     */
    private boolean containsPackage(String packageName) {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            String componentPackageName = mItems.get(i).getPackageName();
            if (packageName.equals(componentPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SyncHelper calls these from the synchronized sync methods, so they change mItems under the
     * lock.
     */
    private final ModelSynchronizer mSynchronizer = new ModelSynchronizer() {
        /**
         * Removes the item from the model.
         *
         * @return true if item was removed.
         */
        @Override
        public boolean removeDuringSync(Item item) {
            // Items from "com.android.stk" are kept unless this folder's page view name is
            // "apptray".
            if ("com.android.stk".equals(item.getPackageName())
                    && !"apptray".equals(mFolder.getPageViewName())) {
                return false;
            } else {
                return removeItemWithIdLocked(item.mUniqueId) != null;
            }
        }

        @Override
        public boolean replaceDuringSync(Item item, Item replacement) {
            // The index is read before removal so the replacement takes the same slot; -1 appends
            // it.
            int oldIndex = getIndexForItemInFolder(item);
            Item removed = removeItemWithIdLocked(item.mUniqueId);
            if (removed == null) {
                throw new IllegalStateException("Removing an item not in the model: "
                        + item);
            }
            if (replacement.supportsSimpleCreate()) {
                Item newReplacement = replacement.create();
                newReplacement.setPageViewName("folder");
                // The replacement keeps the old item's location.
                newReplacement.setLocation(item.mLocation);
                if (oldIndex != -1) {
                    mItems.add(oldIndex, newReplacement);
                } else {
                    mItems.add(newReplacement);
                }
            } else {
                throw new IllegalArgumentException("Unsupported item: " + replacement);
            }

            return true;
        }

        /** We are not adding any items during sync, so return false. */
        @Override
        public boolean addDuringSync(Item item) {
            return false;
        }
    };
}
