package com.velnenor.home.folder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler.InstallSession;
import com.velnenor.home.model.PackageInstallerHandler.PackageInstallerListener;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.replacements.ReplacementManager.ReplacementListener;
import com.velnenor.home.replacements.ReplacementManagerFactory;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.ObserverList;
import com.velnenor.home.util.ObserverList.DispatchRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The FolderManager keeps the folder content and notifies listeners about when the
 * folder content has changed.
 */
public final class FolderManager implements FolderContent.Callback, FolderContent.StorageProvider {

    /** A Context passed on to the replacement manager factory. */
    private final Context mContext;

    /** The storage where the content of the folders are written to. */
    public final Storage mStorage;

    /** Cache map of folder items */
    public final ConcurrentMap<Long, FolderContent> mFolderMap = new ConcurrentHashMap<Long, FolderContent>();

    /** The manager responsible for badge data. */
    private BadgeManager mBadgeManager;

    private final PackageHandler mPackageHandler;

    /** The object holding the list of all folder change observers. */
    final ObserverList<FolderChangeListener> mFolderChangeListeners = new ObserverList<FolderChangeListener>();

    private final PackageInstallerListener mPackageInstallerListener;

    /** The maximum number of miniatures a Folder icon will ever show. */
    private final int mMaxNumberOfMiniatures;

    /** Handler that dispatches messages to the main Looper thread. */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Instantiates a folder manager
     *
     * @param context A Context instance.
     * @param storage A {@link Storage} instance to write folder contents.
     * @param packageHandler A {@link PackageHandler} to listen to package changes.
     * @param badgeManager A {@link BadgeManager} to read badge data from.
     * @param maxMiniatures The maximum number of miniatures to show in a folder icon.
     */
    public FolderManager(Context context, Storage storage, PackageHandler packageHandler, BadgeManager badgeManager, int maxMiniatures) {
        // The Context is used only when a ReplacementManager is created during folder sync.
        mContext = context;
        mStorage = storage;
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mMaxNumberOfMiniatures = maxMiniatures;

        // Every package callback fans out to all folders in mFolderMap. Folders not cached there
        // are not updated.
        OnPackageChangeListener onPackageChangeListener = new OnPackageChangeListener() {

            @Override
            public void onPackageAdded(final String packageName, final UserHandle user) {
                // Iterating ConcurrentHashMap values never throws ConcurrentModificationException.
                // Folders added or removed during the loop may or may not be visited.
                for (FolderContent folderContent : mFolderMap.values()) {
                    folderContent.syncFolderItemsPackageAdded(packageName, user);
                }
            }

            @Override
            public void onPackageChanged(final String packageName, final UserHandle user) {
                for (FolderContent folderContent : mFolderMap.values()) {
                    folderContent.syncFolderItemsPackageChanged(packageName, user);
                }
            }

            @Override
            public void onPackageRemoved(final String packageName, final UserHandle user) {
                for (FolderContent folderContent : mFolderMap.values()) {
                    folderContent.syncFolderItemsPackageRemoved(packageName, user);
                }
            }

            @Override
            public void onPackagesAvailable(final String[] packageNames, final UserHandle user) {
                // The user is not passed on. Each folder is told the package name only, so
                // matching items of every user are handled alike.
                for (String packageName : packageNames) {
                    handleAvailabilityChange(packageName);
                }
            }

            @Override
            public void onPackagesUnavailable(final String[] packageNames, final UserHandle user) {
                for (String packageName : packageNames) {
                    handleAvailabilityChange(packageName);
                }
            }

            private void handleAvailabilityChange(String packageName) {
                for (FolderContent folderContent : mFolderMap.values()) {
                    folderContent.handleAvailabilityChange(packageName);
                }
            }

            // Suspend and unsuspend both go through the same handler. FolderContent is expected to
            // read the current state itself.
            @Override
            public void onPackagesSuspended(final String[] packageNames, final UserHandle user) {
                for (String packageName : packageNames) {
                    handleSuspendedChange(packageName);
                }
            }

            @Override
            public void onPackagesUnsuspended(final String[] packageNames, final UserHandle user) {
                for (String packageName : packageNames) {
                    handleSuspendedChange(packageName);
                }
            }

            private void handleSuspendedChange(String packageName) {
                for (FolderContent folderContent : mFolderMap.values()) {
                    folderContent.handleSuspendedChange(packageName);
                }
            }

            @Override
            public void onWidgetsAdded(String packageName, UserHandle user) {
                // OK to ignore
            }

            @Override
            public void onShortcutsDeleted(final ArrayList<ShortcutKey> keys) {
                for (FolderContent folderContent : mFolderMap.values()) {
                    folderContent.syncShortcutsDeleted(keys);
                }
            }
        };

        // Passing the main thread handler makes these callbacks run on the main thread, whichever
        // thread reported the change.
        mPackageHandler.addOnPackageChangeListener(onPackageChangeListener, mMainThreadHandler);

        mPackageInstallerListener = new PackageInstallerListener() {
            @Override
            public void onInstallStarted(final InstallSession installSession) {
                // Not used.
            }

            @Override
            public void onInstallFinished(final InstallSession installSession,
                                          boolean success, final boolean active) {
                for (FolderContent folderContent : mFolderMap.values()) {
                    folderContent.onInstallFinished(installSession, success, active);
                }
            }

            @Override
            public void onInstallSessionReplaced(final InstallSession oldInstallSession,
                                                 final InstallSession newInstallSession) {
                for (FolderContent folderContent : mFolderMap.values()) {
                    folderContent.onInstallSessionReplace(oldInstallSession, newInstallSession);
                }
            }

            @Override
            public void onProgressChanged(final InstallSession installSession) {
                // Not used.
            }

            @Override
            public void onResourcesChanged(final InstallSession installSession) {
                // Not used.
            }
        };
        // No Handler is passed here, unlike the package and badge listeners. These callbacks run
        // on whatever thread the installer handler uses.
        mPackageHandler.mPackageInstallerHandler.addPackageInstallerListener(mPackageInstallerListener);

        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {
            @Override
            public void onSonyBadgeChanged(Item changes) {
                for (FolderContent folderContent : mFolderMap.values()) {
                    if (folderContent != null) {
                        folderContent.notifyBadgeChanged(changes);
                    }
                }
            }

            @Override
            public void onDotBadgeChanged(UserPackage changes) {
                for (FolderContent folderContent : mFolderMap.values()) {
                    if (folderContent != null) {
                        folderContent.notifyBadgeChanged(changes);
                    }
                }
            }
        };
        // Badge callbacks are also delivered on the main thread through mMainThreadHandler.
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener, mMainThreadHandler);
    }

    /** The OnBadgeChangeListener that receives badge changes and propagate them to our users. */
    private BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;

    /**
     * Checks if an item can be put in a Folder. Activity, shortcut and promise items can.
     *
     * @param item The item to add.
     */
    public static boolean canBePutInFolder(Item item) {
        // Only these three item types may be put in a folder. Folders and any other item type
        // return false.
        return (item instanceof ActivityItem || item instanceof ShortcutItem || item instanceof PromiseItem);
    }

    /**
     * Observer interface for when there are changes to the contents of one or more folders.
     */
    public static interface FolderChangeListener {

        /**
         * Notifies observers that a folder was added to a page.
         *
         * @param folderPageViewName Name of page in which the folder was added.
         */
        void onFolderAdded(String folderPageViewName);

        /**
         * Notifies observers that the contents of a folder have changed.
         *
         * @param folderId The ID of the folder whose contents have changed.
         */
        void onFolderChanged(long folderId);

        /**
         * Notifies observers that items of a folder have been replaced.
         *
         * @param folderId The ID of the folder whose items have been replaced.
         */
        void onFolderItemsReplaced(long folderId);

        /**
         * Notifies observers that the name of a folder has changed.
         *
         * @param folderId The ID of the folder whose name has changed.
         * @param newName The new folder name.
         */
        void onFolderNameChanged(long folderId, String newName);
    }

    /**
     * Gets the items that should be shown on the miniatures for a folder.
     *
     * @param folderItem The folder item to get miniatures for.
     * @return The list of items that should be shown as miniatures, if any.
     */
    public List<Item> getFolderItemMiniatures(FolderItem folderItem) {
        // A folder that is not cached yields an empty list here, so no miniatures.
        final List<Item> items = getFolderItems(folderItem);
        // Example: 7 items with a maximum of 4 gives items 0 to 3, and 2 items gives both. The
        // result is a subList view of the list from getItems.
        return items.subList(0, Math.min(items.size(), mMaxNumberOfMiniatures));
    }


    /**
     * Checks whether any of the miniature items of the folder is a shortcut item.
     *
     * @param folderItem The folder item contents.
     * @param otherAppPackageName If not null, only shortcut items of this package are considered.
     * @return True if a matching shortcut item is among the miniatures.
     */
    public boolean isAnyFolderMiniatureShortcutItem(FolderItem folderItem, String otherAppPackageName) {
        List<Item> miniatures= getFolderItemMiniatures(folderItem);
        for (Item item : miniatures) {
            if (item instanceof ShortcutItem) {
                // A null package name matches a shortcut of any package.
                if(otherAppPackageName == null || otherAppPackageName.equals(item.getPackageName())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether any of the miniature items of the folder is a shortcut item.
     *
     * @param folderItem The folder item contents.
     * @return True if a shortcut item is among the miniatures.
     */
    public boolean isAnyFolderMiniatureShortcutItem(FolderItem folderItem) {
        return isAnyFolderMiniatureShortcutItem(folderItem, null);
    }

    /**
     * Checks whether the folder contains a certain item or not.
     *
     * @param folderItem The folder item contents to check.
     * @param itemToCheck The item to check for.
     * @param considerPromiseItemEqualToActivityItem if set to true, a PromiseItem located in the
     * folder will be considered to be of the same identity as the provided ActivityItem.
     * @return True if the folder contains the provided item.
     */
    public boolean folderContainsItem(FolderItem folderItem, Item itemToCheck, boolean considerPromiseItemEqualToActivityItem) {
        List<Item> items = getFolderItems(folderItem);
        for (Item itemInFolder : items) {
            // && binds tighter than ||. A match is either plain equality, or the whole
            // promise/activity condition with equal package names. itemToCheck must not be null.
            if (itemToCheck.equals(itemInFolder)
                    || considerPromiseItemEqualToActivityItem
                    && itemToCheck instanceof ActivityItem
                    && itemInFolder instanceof PromiseItem
                    && itemToCheck.getPackageName().equals(itemInFolder.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the items contained in the folder.
     *
     * @param folderItem The folder item to get items in.
     * @return The list of items in the folder.
     */
    public List<Item> getFolderItems(FolderItem folderItem) {
        // An unknown folder gives the items of a fresh empty content, not null.
        return getFolderContent(folderItem).getItems();
    }

    /**
     * Gets the number of items inside a folder.
     *
     * @param folderItem The folder item to get the number of items in for.
     * @return The number of items in the folder.
     */
    public int getNumberOfItemsInFolder(FolderItem folderItem) {
        return getFolderContent(folderItem).getSize();
    }

    /**
     * Inserts a folder along with its content into the model.
     *
     * @param folderItem The folder to insert.
     * @param itemsInFolder The items in the folder.
     */
    public void insertFolder(final FolderItem folderItem, final List<Item> itemsInFolder) {
        // The cache is updated first, so readers see the new folder before its storage write has
        // run. An existing entry with the same id is overwritten.
        mFolderMap.put(folderItem.mUniqueId, createFolderContent(itemsInFolder, folderItem));
        // In safe mode nothing is written to storage. The folder then lives only in the cache.
        if (!mPackageHandler.mIsSafeMode) {
            // On the main thread the write is moved to the storage executor. On other threads it
            // runs inline, so it has finished before listeners are notified.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                StorageManager.getStorageExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        storeFolder(folderItem, itemsInFolder);
                    }
                });
            } else {
                storeFolder(folderItem, itemsInFolder);
            }
        }
        // When called on the main thread, listeners may be notified before the folder has reached
        // storage.
        final String pageViewName = folderItem.getPageViewName();
        mFolderChangeListeners.notifyObservers(new DispatchRunnable() {
            @Override
            public void run(Object listener) {
                ((FolderChangeListener) listener).onFolderAdded(pageViewName);
            }
        });
    }

    /**
     * The folder is written into its page before its items. Holding the mStorage lock keeps both
     * writes together relative to other blocks that lock mStorage.
     */
    final void storeFolder(FolderItem folderItem, List<Item> itemsInFolder) {
        synchronized (mStorage) {
            mStorage.insertPageViewItems(folderItem.getPageViewName(),
                    Collections.<Item>singletonList(folderItem));
            mStorage.insertFolderItems(folderItem, itemsInFolder);
        }
    }

    /**
     * Remove a folder from the memory cache.
     */
    public void removeCachedFolder(FolderItem folderItem) {
        // Only the cache entry is dropped. Storage is not touched and no listener is notified.
        mFolderMap.remove(folderItem.mUniqueId);
    }

    /**
     * Adds an item to a folder.
     *
     * @param folderItem The folder to add the item to.
     * @param item The item to add to the folder.
     */
    public void addItem(FolderItem folderItem, Item item) {
        // For a folder missing from mFolderMap, the item goes into an uncached empty content and
        // is not kept. Listeners are still notified.
        getFolderContent(folderItem).addItem(item);
        notifyFolderChanged(folderItem.mUniqueId);
    }

    /**
     * Removes a folder item from the model.
     *
     * @param folderItem The actual folder.
     * @param itemId The ID of the folderItem to remove.
     */
    public void removeFolderItem(FolderItem folderItem, long itemId) {
        long folderId = folderItem.mUniqueId;
        FolderContent folderContent = mFolderMap.get(folderId);
        // Unknown folders are ignored silently, unlike addItem, which falls back to an uncached
        // empty content.
        if (folderContent == null) {
            // This folder doesn't exist in the model.
            return;
        }
        // No listener notification is sent from this method.
        folderContent.removeFolderItem(itemId);
    }

    /**
     * Adds a listener to receive updates to folder content.
     *
     * @param listener The listener to add.
     * @param handler The handler to notify the listener on.
     */
    public void addFolderChangeListener(FolderChangeListener listener, Handler handler) {
        mFolderChangeListeners.registerObserver(listener, handler);
    }

    /**
     * Removes a listener receiving updates to folder content.
     *
     * @param listener The listener to remove.
     */
    public void removeFolderChangeListener(FolderChangeListener listener) {
        mFolderChangeListeners.unregisterObserver(listener);
    }

    /**
     * Gets the BadgeData for the specified folder.
     *
     * @param folderId The ID of the folder we want the badge data to.
     * @return The {@link BadgeData} for the specified folder or null if the folder id is incorrect.
     */
    public BadgeData getBadgeData(long folderId) {
        FolderContent folderContent = mFolderMap.get(folderId);
        if (folderContent == null) {
            return null;
        }

        return folderContent.getBadgeData();
    }

    /**
     * Retrieves the cached folder content, or a new empty content that is not cached if the
     * folder isn't in the cache map.
     */
    public synchronized FolderContent getFolderContent(FolderItem folderItem) {
        // The lock serializes callers of this method only. mFolderMap is concurrent on its own and
        // is read elsewhere without this lock.
        long folderId = folderItem.mUniqueId;
        FolderContent folderContent = mFolderMap.get(folderId);
        if (folderContent != null) {
            return folderContent;
        }
        // The empty content is not put into mFolderMap, so each call for an unknown folder returns
        // a new instance.
        return createFolderContent(Collections.<Item>emptyList(), folderItem);
    }

    /**
     * Removes obsolete item(s) in the folder and attempt to replace it with another item. If no
     * replacement item can be found, it will not be replaced.
     *
     * @param folderItem to sync and replace items in.
     */
    public void syncFolderAndReplaceObsoleteItems(FolderItem folderItem) {
        ArrayList<Item> removed = new ArrayList<>();
        final FolderContent folderContent = getFolderContent(folderItem);
        // syncFolder fills removed with the items it dropped. If removed stays empty, no
        // replacement is searched for.
        folderContent.syncFolder(removed);
        if (!removed.isEmpty()) {
            // The factory may return null. Removed items then stay removed with no replacement.
            ReplacementManager replacements = ReplacementManagerFactory.createReplacementManager(mContext, mPackageHandler, null, "folder");
            if (replacements != null) {
                replacements.findReplacingItems(removed, new ReplacementListener() {
                    @Override
                    public void onReplacingItemsSearchComplete(List<Item> replacingItems) {
                        // An empty result leaves the folder as syncFolder left it, with no write
                        // and no notification.
                        if (replacingItems.isEmpty()) {
                            return;
                        }
                        folderContent.insertItems(replacingItems);
                        // replace only acts while the folder is still cached. A folder removed in
                        // the meantime is not re-added.
                        mFolderMap.replace(folderItem.mUniqueId, folderContent);
                        // Passing null as the removed list means positions are not renumbered and
                        // nothing is deleted from storage.
                        writeModelToStorage(folderItem.mUniqueId, folderContent.getItems(), null);
                        final long folderId = folderItem.mUniqueId;
                        mFolderChangeListeners.notifyObservers(new DispatchRunnable() {
                            @Override
                            public void run(Object listener) {
                                ((FolderChangeListener) listener).onFolderItemsReplaced(folderId);
                            }
                        });
                    }
                }, false);
            }
        }
    }

    /**
     * Calls {@link FolderChangeListener#onFolderChanged(long)} for all added folder change
     * listeners if items or configuration of the folder has changed.
     *
     * @param folderId The ID of the folder for which to notify the change.
     */
    @Override
    public void notifyFolderChanged(final long folderId) {
        DispatchRunnable runnable = new DispatchRunnable() {
            @Override
            public void run(Object listener) {
                ((FolderChangeListener) listener).onFolderChanged(folderId);
            }
        };
        mFolderChangeListeners.notifyObservers(runnable);
    }

    /**
     * Notifies the badge change.
     *
     * @param folderId The ID of the folder for which to notify badge change.
     */
    @Override
    public void notifyFolderBadgeChanged(final long folderId) {
        // The badge change is delivered through onFolderChanged, so listeners cannot tell it apart
        // from a content change.
        DispatchRunnable runnable = new DispatchRunnable() {
            @Override
            public void run(Object listener) {
                ((FolderChangeListener) listener).onFolderChanged(folderId);
            }
        };
        mFolderChangeListeners.notifyObservers(runnable);
    }

    /**
     * Writes the updated model to storage. Inserts the whole list to the storage and removes the
     * rejected items.
     *
     * @param itemList The whole list that should be inserted into the storage.
     * @param itemsRemoved The removed items to be deleted from storage.
     */
    @Override
    public void writeModelToStorage(final long FolderId, List<Item> itemList,
            List<Item> itemsRemoved) {
        // Folders not in the cache are neither rebuilt nor written.
        FolderContent folderContent = mFolderMap.get(FolderId);
        if (folderContent == null) {
            return; // the folder is not cached
        }

        // The copies keep the background write independent of later changes to the caller's lists.
        // The Item objects themselves are shared.
        final List<Item> items = new ArrayList<Item>(itemList);
        final List<Item> rejected;
        if (itemsRemoved != null) {
            rejected = new ArrayList<Item>(itemsRemoved);
        } else {
            rejected = null;
        }

        // Positions are rewritten only when a removed list is given. Example: items at positions
        // 0, 2 and 3 after removing 1 become 0, 1 and 2. The same Item objects are changed, so
        // itemList sees the new positions too.
        if (rejected != null) {
            int position = 0;
            for (Item item : items) {
                item.mLocation.position = position++;
            }
        }

        FolderItem folderItem = folderContent.getFolder();
        // The new content is built from itemList, not from the copy, and replaces the cached one.
        FolderContent newFolderContent = createFolderContent(itemList, folderItem);
        mFolderMap.replace(FolderId, newFolderContent);
        // Listeners are notified before the storage write has run.
        notifyFolderChanged(FolderId);
        // In safe mode only the cache is updated.
        if (!mPackageHandler.mIsSafeMode) {
            final FolderItem finalFolderItem = folderItem;
            StorageManager.getStorageExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Deletions run before the insert, in one task on the storage executor.
                    if (rejected != null) {
                        for (Item item : rejected) {
                            mStorage.deleteFolderItem(item);
                        }
                    }
                    mStorage.insertFolderItems(finalFolderItem, items);
                }
            });
        }
    }

    @Override
    public void insertFolderItems(FolderItem folderItem, List<Item> items) {
        // This writes on the calling thread, without the mStorage lock or the safe-mode check used
        // elsewhere.
        mStorage.insertFolderItems(folderItem, items);
    }

    /**
     * Creates a new instance of {@link FolderContent}.
     *
     * @param folderItems The items that should be inserted
     * @param folderItem The folder the items belongs to.
     * @return The new instance.
     */
    public FolderContent createFolderContent(List<Item> folderItems, FolderItem folderItem) {
        // This manager is passed both as the change callback and as the storage provider for the
        // content.
        return new FolderContent(folderItems, mPackageHandler, mBadgeManager, this, this, folderItem);
    }
}
