package com.velnenor.home.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemInsideFolder;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseBase;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderContent;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.replacements.ReplacementManagerFactory;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.HomeDebug;
import com.velnenor.home.util.MutableInt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base model. Subclasses are responsible of updating the model data when stuff changes.
 */
public abstract class Model {

    /**
     * This flag is static, so disabling folder removal affects every model at once.
     */
    private static boolean sIsRemovalOfFoldersTemporarilyDisabled;
    private final List<ModelObserver> mModelObservers = new ArrayList<>();
    protected final String mPageViewName;
    protected final Context mContext;
    protected final Handler mMainThreadHandler;
    protected PackageHandler mPackageHandler;
    protected final Storage mStorage;
    protected ResourceHandler mResourceHandler;
    protected final FolderManager mFolderManager;
    protected final ItemCreator mItemCreator;
    public final ArrayList<Item> mItems;
    protected final boolean mIsSafeMode;
    protected FolderManager.FolderChangeListener mFolderChangeListener;
    protected BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;
    protected OnPackageChangeListener mOnPackageChangedListener;
    protected PackageHandler.OnPackagesLoadedListener mOnPackagesLoadedListener;
    protected ResourceHandler.OnResourceLoadedCallback mOnResourceLoadedCallback;
    protected BadgeManager mBadgeManager;
    protected final ModelSynchronizer mSynchronizer;
    protected final AtomicBoolean mIsLoaded = new AtomicBoolean(false);
    private ArrayList<Runnable> mOnLoadedRunnables;
    public boolean mIsDestroyed = false;
    private AsyncTask<Void, Void, List<Item>> mReadModelTask;
    private final PackageInstallerHandler.PackageInstallerListener mPackageInstallerListener;

    /**
     * @param context Context
     * @param pageViewName The name of the associated page view
     * @param storage The storage
     * @param packageHandler The package handler
     * @param resourceHandler The resource handler
     * @param badgeManager The badge manager
     * @param folderManager The folder manager
     * @param itemCreator The item creator
     */
    public Model(Context context, String pageViewName, Storage storage,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator) {
        mContext = context;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mPackageHandler = packageHandler;
        mStorage = storage;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mItems = new ArrayList<>();
        mBadgeManager = badgeManager;
        mItemCreator = itemCreator;
        mPageViewName = pageViewName;
        // packageHandler must be non-null here. Safe mode is fixed for the lifetime of the model.
        mIsSafeMode = mPackageHandler.mIsSafeMode;
        // These run from the base constructor before subclass fields are initialized, so overrides
        // must not depend on those fields.
        createBadgeListener();
        createFolderChangeListener();
        mPackageInstallerListener = new PackageInstallerHandler.PackageInstallerListener() {
            @Override
            public final void onProgressChanged(PackageInstallerHandler.InstallSession session) {
            }

            @Override
            public final void onResourcesChanged(PackageInstallerHandler.InstallSession session) {
            }

            @Override
            public final void onInstallSessionReplaced(
                    PackageInstallerHandler.InstallSession oldSession,
                    PackageInstallerHandler.InstallSession newSession) {
                Model.this.onInstallSessionReplaced(oldSession, newSession);
            }

            @Override
            public final void onInstallStarted(PackageInstallerHandler.InstallSession session) {
                Model.this.onInstallStarted(session);
            }

            @Override
            public final void onInstallFinished(
                    PackageInstallerHandler.InstallSession session, boolean success,
                    boolean packageInstalled) {
                Model.this.onInstallFinished(session, success, packageInstalled);
            }
        };

        // createSynchronizer is also called before subclass fields are initialized. It is called
        // last so that every base field is already set.
        mSynchronizer = createSynchronizer();
    }

    /* --- Life cycle stuff --- */

    /**
     * Creates a sub class implementation of a ModelSynchronizer to be used in sync method. See
     * {@link #syncItems(Collection)}, {@link #syncFolders(Collection)}
     * @return the ModelSynchronizer
     */
    public abstract ModelSynchronizer createSynchronizer();

    /**
     * Called when the activity is being destroyed.
     */
    public void onDestroy() {
        // Cancel any running task
        if (mReadModelTask != null) {
            // Cancelling prevents onPostExecute from running, so the load result is never added
            // after destruction.
            mReadModelTask.cancel(true);
            mReadModelTask = null;
        }

        // Remove listeners
        if (mOnPackageChangedListener != null) {
            mPackageHandler.removeOnPackageChangeListener(mOnPackageChangedListener);
        }
        if (mOnPackagesLoadedListener != null) {
            mPackageHandler.removeOnPackagesLoadedListener(mOnPackagesLoadedListener);
        }
        mPackageHandler.mPackageInstallerHandler.removePackageInstallerListener(
                mPackageInstallerListener);
        // This is nulled only after all package listeners are removed. Any later code that touches
        // it must first check mIsDestroyed.
        mPackageHandler = null;
        if (mResourceHandler != null && mOnResourceLoadedCallback != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }
        // This drops any pending runOnLoadedRunnables post.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        mModelObservers.clear();

        // Folder caches are removed while mItems still lists the folders.
        removeCachedFolders(mItems);
        mItems.clear();

        // TODO Does mBadgeManager need to be a field?
        mBadgeManager.mOnBadgeChangeListeners.unregisterObserver(mOnBadgeChangeListener);
        mBadgeManager = null;
        // TODO Does mFolderManager need to be a field?
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
        // This is set last. Asynchronous callbacks check this flag before touching the model.
        mIsDestroyed = true;
    }

    protected void removeCachedFolders(List<Item> targetItems) {
        for (Item item : targetItems) {
            if (item instanceof FolderItem) {
                mFolderManager.removeCachedFolder((FolderItem) item);
            }
        }
    }

    /**
     * @return True if the model is loaded and ready to use.
     */
    public final boolean isLoaded() {
        return mIsLoaded.get();
    }

    /**
     * Sets the model to loaded state.
     */
    protected final void setModelLoaded() {
        mIsLoaded.set(true);
        // The flag is set before the runnables are posted. An addOnLoadedRunnable call made
        // between these two steps runs inline, ahead of runnables that were queued earlier.
        mMainThreadHandler.post(this::runOnLoadedRunnables);
    }

    final void runOnLoadedRunnables() {
        if (!mIsDestroyed && mOnLoadedRunnables != null) {
            for (final Runnable runnable : mOnLoadedRunnables) {
                runnable.run();
            }
        }
        // The list is dropped even when the model is destroyed, so each queued runnable runs at
        // most once.
        mOnLoadedRunnables = null;
    }

    /**
     * Sets the model to unload state.
     */
    protected final void setModelUnloaded() {
        mIsLoaded.set(false);
    }

    /* --- Models items --- */

    /**
     * Adds item to the model and sets its page view name.
     *
     * @param item Item to be added
     * @return true if item successfully added
     */
    public boolean addItem(Item item) {
        boolean result = false;
        // A null or overlapping location rejects the item, and the page view name is then left
        // unchanged.
        if (isVacant(item.mLocation)) {
            item.setPageViewName(mPageViewName);
            mItems.add(item);
            result = true;
        }
        return result;
    }

    /**
     * Add items to the model.
     *
     * @param itemsToAdd Items to add
     * @return Items that could NOT be added
     */
    public final List<Item> addItems(List<Item> itemsToAdd) {
        List<Item> itemsNotAdded = new ArrayList<>();
        for (final Item item : itemsToAdd) {
            final boolean added = addItem(item);
            if (!added) {
                itemsNotAdded.add(item);
            }
        }
        return itemsNotAdded;
    }

    /**
     * Add a collection of items to the model and write model changes to storage. Changes to
     * the model in memory will happen synchronous and changes to storage async.
     *
     * @param items to be added
     * @param callback to be notified when model has been added to storage
     * @param <E> Type of items
     * @return true if any item has been added, false otherwise
     *
     * @see #notifyOnModelChanged()
     */
    protected final <E extends Item> boolean addItemsAndUpdatePersistentStorage(
            Collection<E> items, OnWriteCompletedCallback callback) {
        boolean changed = false;
        for (Item item : items) {
            changed |= addItem(item);
        }
        if (changed) {
            notifyOnModelChanged();
            // An empty removed list is passed because this call only adds items.
            writeModelToStorage(Collections.emptyList(), callback);
        }
        return changed;
    }

    /**
     * Removes item from model, does not delete it from storage so the item must be
     * deleted manually to not exist after a reboot.
     *
     * @param uniqueId Unique id of item to remove
     * @return Removed item or null if id not found
     */
    public Item removeItemWithId(long uniqueId) {
        // Only the first item with this id is removed, and the method returns immediately, so the
        // cached size is never stale.
        final int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Item item = mItems.get(i);
            if (item.mUniqueId == uniqueId) {
                return mItems.remove(i);
            }
        }
        return null;
    }

    /**
     * Removes item from model, does not delete it from storage so the item must be
     * deleted manually to not exist after a reboot.
     *
     * @param item Item to remove
     * @return true if was removed
     */
    public final boolean removeItem(Item item) {
        return removeItemWithId(item.mUniqueId) != null;
    }

    /**
     * Removes a list of items from model.
     *
     * @param items Items to remove
     * @return true if list was modified
     */
    public final boolean removeAll(List<Item> items) {
        boolean modified = false;
        for (Item item : items) {
            modified |= removeItemWithId(item.mUniqueId) != null;
        }
        return modified;
    }

    /**
     * Makes sure that an item is removed from the model list.
     * The removed list will be synched to the database.
     * Will notify ModelObservers.
     *
     * @param item The item to remove.
     */
    public final void removeItemAndUpdate(Item item) {
        boolean modelWasChanged = false;
        // This removes by equals rather than uniqueId, and it removes every equal occurrence.
        while (mItems.remove(item)) {
            modelWasChanged = true;
        }
        if (modelWasChanged) {
            List<Item> removedList = new ArrayList<>();
            removedList.add(item);
            // Storage is written before observers are notified. Observers only see the in-memory
            // change.
            writeModelToStorage(removedList, null);
            notifyOnModelChanged();
        }
    }

    /**
     * Removes the item from the model and deletes its associated resource if no longer in use.
     *
     * @param item Item to delete
     * @see #removeItem(Item)
     */
    public final void deleteItem(Item item) {
        // The item must leave this model before deleteItemResource runs. That method keeps the
        // resource whenever any model still holds an equal item, and this model would otherwise
        // count.
        removeItemWithId(item.mUniqueId);
        deleteItemResource(item);
    }

    /**
     * Overridden in sub class to handle what happens when folder items are replaced.
     *
     * @param folderId The folder id
     */
    public void handleOnFolderItemsReplaced(long folderId) {
    }

    /**
     * @param item Item to check
     * @return true if the item is in the model, regardless of location
     */
    public boolean contains(Item item) {
        return mItems.contains(item);
    }

    /**
     * Check if the item exists (appears to exist in the model by the use of equals, not uniqueId).
     *
     * @param item The item to check
     * @return  True if the exact item exists already in the Model
     *          or if an item with the same contents exists inside a folder in the Model
     *          (Note, uniqueID may differ).
     */
    public final boolean existsInItemListOrInFolder(final Item item) {
        boolean exists = false;
        FolderItem folder;
        FolderManager folderMgr;
        // The search stops at the first top-level match or folder match.
        for (int i = 0, s = mItems.size(); !exists && i < s; i++) {
            Item itemToCheck = mItems.get(i);
            if (itemToCheck.equals(item)) {
                exists = true;
            } else if (itemToCheck instanceof FolderItem) {
                folder = (FolderItem) itemToCheck;
                folderMgr = mFolderManager;
                if (folderMgr.folderContainsItem(folder, item, false)) {
                    exists = true;
                }
            }
        }
        return exists;
    }

    /**
     * @param index Index in model
     * @return Item at specified index
     */
    public final Item getItem(int index) {
        return mItems.get(index);
    }

    /**
     * @return An unmodifiable list of items in this model.
     */
    public final List<Item> getItems() {
        // This is a read-only view, so later changes to mItems show through it.
        return Collections.unmodifiableList(mItems);
    }

    /**
     * @param page The page to return items from
     * @return Copy of items on the page
     */
    public final List<Item> getItemsOnPage(int page) {
        List<Item> items = new ArrayList<>();
        for (int i = 0, s = mItems.size(); i < s; i++) {
            Item item = mItems.get(i);
            if (item.mLocation.page == page) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns the item with the unique id. This search is performed by item id and not
     * {@link Item#equals(Object)} result.
     *
     * @param uniqueId The unique id
     * @return The item
     */
    public final Item getItemWithId(long uniqueId) {
        for (int i = 0, s = mItems.size(); i < s; i++) {
            Item item = mItems.get(i);
            if (uniqueId == item.mUniqueId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Searches the model and gets all occurrences of the given item. Folders will be searched as
     * well as all the items inside folders.
     *
     * @param match The item to match
     * @param items The found items will be added to this list
     * @param folderItems The found items inside folders will be added to this map
     */
    public final void getAllOccurrences(Item match,
            ArrayList<Item> items, ArrayMap<FolderItem, ArrayList<ItemInsideFolder>> folderItems) {
        for (Item item : mItems) {
            if (areItemsEqual(item, match)) {
                items.add(item);
            } else if (item instanceof FolderItem) {
                FolderItem folder = (FolderItem) item;
                List<Item> containedItems = mFolderManager.getFolderItems(folder);
                for (Item containedItem : containedItems) {
                    if (areItemsEqual(containedItem, match)) {
                        FolderContent content = mFolderManager.getFolderContent(folder);
                        int iconIndex = content.getIndexForItemInFolder(containedItem);
                        // An index of -1 means the folder content has no position for the item,
                        // and such items are skipped.
                        if (iconIndex != -1) {
                            ArrayList<ItemInsideFolder> itemsInFolder =
                                    folderItems.get(folder);
                            if (itemsInFolder == null) {
                                itemsInFolder = new ArrayList<>();
                            }
                            ItemInsideFolder itemInFolder =
                                    new ItemInsideFolder(containedItem, iconIndex, folder);
                            itemsInFolder.add(itemInFolder);
                            folderItems.put(folder, itemsInFolder);
                        }
                    }
                }
            }
        }
    }

    /**
     * A shortcut counts as equal to the activity item it launches, in either argument order.
     */
    private static boolean areItemsEqual(Item a, Item b) {
        if (Objects.equals(a, b)) {
            return true;
        } else {
            if (a instanceof ShortcutItem && b instanceof ActivityItem) {
                ActivityItem fromShortcut = ShortcutUtils
                        .createLauncherActivityFromShortcutItem((ShortcutItem)a);
                if (fromShortcut != null && fromShortcut.equals(b)) {
                    return true;
                }
            } else if (a instanceof ActivityItem && b instanceof ShortcutItem){
                ActivityItem fromShortcut = ShortcutUtils
                        .createLauncherActivityFromShortcutItem((ShortcutItem)b);
                if (fromShortcut != null && fromShortcut.equals(a)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param page The page to check if it is empty.
     * @return true if the page is empty.
     */
    public final boolean isPageEmpty(int page) {
        final List<Item> itemsOnPage = getItemsOnPage(page);
        return itemsOnPage.isEmpty();
    }

    /**
     * @param location The location to check.
     * @return Item at the location, null if none exists
     */
    public Item getItemAtLocation(ItemLocation location) {
        Item result = null;
        if (location != null) {
            int size = mItems.size();
            for (int i = 0; i < size; i++) {
                Item item = mItems.get(i);
                // This matches an exact location. isVacant tests overlap instead.
                if (location.equals(item.mLocation)) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get the item that is at the highest location [page, cellX, cellY]. This can be used to
     * determine the next free location on that page to be used by a new item.
     *
     * @return The item that is at the highest current location
     */
    protected final Item getItemAtHighestLocation() {
        // Collections.max throws on an empty collection, which is why the empty case returns null
        // first.
        if (mItems.isEmpty()) {
            return null;
        }
        return Collections.max(mItems, new AppComparators.LocationComparator());
    }

    /**
     * Checks if the location given by other items is within bounds for this model.
     *
     * @param itemLocation The location to check for
     * @return True if the location is possible within this model
     */
    public abstract boolean isWithinBounds(ItemLocation itemLocation);

    /* --- Resources --- */

    /**
     * @param index Index in model
     * @return the resource associated with the item at the given index
     */
    public ResourceItem getResource(int index) {
        // This returns null until the model is loaded. An index outside mItems still throws.
        if (mIsLoaded.get() && mResourceHandler != null) {
            final Item item = mItems.get(index);
            if (item != null) {
                return mResourceHandler.getResource(item);
            }
        }
        return null;
    }

    /**
     * @param item Item to get resource for
     * @return The resource associated with the item
     */
    public ResourceItem getResource(Item item) {
        if (mIsLoaded.get() && mResourceHandler != null) {
            return mResourceHandler.getResource(item);
        }
        return null;
    }

    /* --- Model observers --- */

    public final void addModelObserver(ModelObserver observer) {
        mModelObservers.add(observer);
    }

    public final void removeModelObserver(ModelObserver observer) {
        mModelObservers.remove(observer);
    }

    /**
     * Notifies observers that the model has changed.
     */
    public final void notifyOnModelChanged() {
        // The list is copied, so an observer can remove itself from inside its callback.
        for (ModelObserver observer : new ArrayList<>(mModelObservers)) {
            observer.onModelChanged();
        }
    }

    /**
     * Notifies observers that a model item has changed.
     *
     * @param item The item that has changed
     */
    protected final void notifyOnModelItemChanged(Item item) {
        // Only items that equal a top-level item of this model produce a callback.
        if (contains(item)) {
            for (ModelObserver observer : mModelObservers) {
                observer.onModelItemChanged(item);
            }
        }
    }

    /**
     * Notifies observers that items in the model have changed order.
     */
    protected final void notifyOnModelOrderChanged() {
        for (ModelObserver observer : mModelObservers) {
            observer.onModelOrderChanged();
        }
    }

    /* --- Persist --- */

    /**
     * Load this model.
     */
    @SuppressLint("StaticFieldLeak")
    public void load() {
        mReadModelTask = new AsyncTask<Void, Void, List<Item>>() {

            @Override
            protected final List<Item> doInBackground(Void... params) {
                return doLoadModel();
            }

            @Override
            protected final void onPostExecute(List<Item> items) {
                // After onDestroy, mPackageHandler is null, so nothing here may run once the model
                // is destroyed.
                if (!mIsDestroyed) {
                    if (items == null) {
                        // If the background task fails, go on and continue setting up
                        // with an empty list to not cause an endless loading state.
                        items = new ArrayList<>();
                    }
                    // Filter out invalid items
                    List<Item> filteredOut = addItems(items);
                    if (filteredOut.size() > 0) {
                        clearItemsFromModel(filteredOut);
                    }
                    // Start listening to package changes once the loaded items are added.
                    if (mOnPackagesLoadedListener != null) {
                        mPackageHandler.addOnPackagesLoadedListener(mOnPackagesLoadedListener,
                                mMainThreadHandler);
                    }
                    if (mOnPackageChangedListener != null) {
                        mPackageHandler.addOnPackageChangeListener(mOnPackageChangedListener,
                                mMainThreadHandler);
                    }
                    mPackageHandler.mPackageInstallerHandler.addPackageInstallerListener(
                            mPackageInstallerListener);
                    // The task reference is cleared only on the normal path. The loaded state is
                    // not set here; setModelLoaded has to be called separately.
                    mReadModelTask = null;
                }
            }

        };
        mReadModelTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    final void clearItemsFromModel(final List<Item> filteredOut) {
        // Remove all items from model
        removeAll(filteredOut);
        // Delete database entries on background
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected final Void doInBackground(Void... params) {
                deletePageViewItems();
                return null;
            }

            private void deletePageViewItems() {
                for (Item item : filteredOut) {
                    try {
                        // Each item gets its own try block, so one failed delete does not stop the
                        // remaining deletions.
                        mStorage.deletePageViewItem(item);
                    } catch (Throwable e) {
                        Log.e("Model", "Problem cleaning item: " + item);
                    }
                }
            }

            @Override
            protected final void onPostExecute(Void v) {
                // Resources are deleted on the main thread, only after the storage rows have been
                // deleted.
                if (!mIsDestroyed) {
                    for (Item item : filteredOut) {
                        deleteItemResource(item);
                    }
                }
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Writes the model to the database.
     */
    public final void writeModelToStorage() {
        writeModelToStorage(Collections.emptyList(), null);
    }

    /**
     * Writes the model to the database.
     *
     * @param itemsRemovedFromModel Items that have been removed from the model
     */
    public final void writeModelToStorage(List<Item> itemsRemovedFromModel) {
        writeModelToStorage(itemsRemovedFromModel, null);
    }

    /**
     * Writes the model to the database.
     *
     * @param itemsRemovedFromModel Items to be removed from this model
     * @param callback to be notified when model has been written to storage
     */
    public final void writeModelToStorage(List<Item> itemsRemovedFromModel,
            OnWriteCompletedCallback callback) {
        // This snapshot is taken on the calling thread. doStoreModel then works on a fixed copy
        // while mItems may keep changing on the main thread.
        final List<Item> modelItems = new ArrayList<>(mItems);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected final Void doInBackground(Void... params) {
                List<Item> removed = itemsRemovedFromModel;
                // In safe mode only widget and tip removals are written. If none are present,
                // doStoreModel is not called at all. For example, removing a single ActivityItem
                // in safe mode writes nothing.
                if (mIsSafeMode) {
                    // In safe mode only widget and tip removals are stored
                    removed = new ArrayList<>();
                    for (Item item : itemsRemovedFromModel) {
                        if (item instanceof WidgetItem || item instanceof AdvWidgetItem
                                || item instanceof TipItem) {
                            removed.add(item);
                        }
                    }
                }
                if (!mIsSafeMode || removed.size() > 0) {
                    doStoreModel(modelItems, removed);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                // The callback fires after the background step even if safe mode skipped the
                // write.
                if (callback != null) {
                    callback.onWriteCompleted();
                }
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Called from within an AsyncTask to load the model from persistence.
     *
     * @return The list of items to add to the model
     */
    public abstract List<Item> doLoadModel();

    /**
     * Called from within an AsyncTask to store the model.
     *
     * @param items The items to store in the model
     * @param removed The items to be removed from the model
     */
    public abstract void doStoreModel(List<Item> items, List<Item> removed);

    /**
     * Runs through all items that should be replaced if outdated
     * and triggers the final replacing changes.
     *
     * @param listener Set this listener if you want to be notified when the replacement is made
     *                 and able to check what's been replaced
     */
    protected final void replaceItemsIfNeededAsync(
            final List<Item> itemsToReplace,
            ReplacementManager.ReplacementListener listener) {
        ReplacementManager replacementManager = ReplacementManagerFactory.createReplacementManager(
                mContext, mPackageHandler, this, mPageViewName);
        if (replacementManager != null) {
            replaceItemsIfNeededAsync(itemsToReplace, replacementManager, listener);
        }
    }

    /**
     * Runs through all items that should be replaced if outdated
     * and triggers the final replacing changes.
     *
     * @param replacementManager The replacement manager to use
     * @param listener Set this listener if you want to be notified when the replacement is made
     *                 and able to check what has been replaced
     */
    protected final void replaceItemsIfNeededAsync(
            final List<Item> itemsToReplace,
            ReplacementManager replacementManager,
            ReplacementManager.ReplacementListener listener) {
        if (replacementManager != null && !mIsDestroyed) {
            replacementManager.findReplacingItems(itemsToReplace, listener, true);
            // shutdown lets tasks that were already submitted finish but accepts no new ones.
            if (replacementManager.mThreadExecutor != null) {
                replacementManager.mThreadExecutor.shutdown();
            }
        }
    }

    /**
     * Overridden in sub class to handle onPackageChanged event from PackageHandler.
     *
     * @return onPackageChangeListener
     */
    public abstract OnPackageChangeListener createOnPackageChangeListener();

    /**
     * Callbacks to be used when resource(s) have been loaded.
     *
     * @return onResourceLoadedCallback
     */
    public abstract ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks();

    /**
     * Overridden in sub class to handle onPackagesLoaded event from PackageHandler.
     *
     * @return packagesLoadedListener
     */
    public abstract PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener();

    /**
     * Checks to see if the items in the targetItems collection are up to date. Items that have
     * outdated information will be replaced.
     *
     * @param targetItems Items to check
     * @return boolean, true if there is any item that's been replaced.
     */
    public abstract boolean syncItems(Collection<Item> targetItems);

    /**
     * Creates a listener that will handle updating the badges.
     */
    protected void createBadgeListener() {
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {
            @Override
            public final void onSonyBadgeChanged(Item item) {
                // Shortcut badges are updated even when the changed item is not in this model,
                // because a shortcut here may launch it.
                if (contains(item)) {
                    updateDynamicResource(item);
                    notifyOnModelItemChanged(item);
                }
                updateShortcutBadges(item);
            }

            @Override
            public final void onDotBadgeChanged(UserPackage userPackage) {
                // In case of dot badge update on user package, we have to iterate
                // through the whole model and update every item.
                for (Item item : mItems) {
                    // Folder contents are checked only when the folder item itself did not match.
                    if (BadgeManager.canHaveBadge(item)
                            && userPackage.equals(item.getPackageName(), item.getUser())) {
                        updateDynamicResource(item);
                        notifyOnModelItemChanged(item);
                    } else if (item instanceof FolderItem) {
                        FolderItem folder = (FolderItem) item;
                        for (Item folderItem : getFolderItems(folder)) {
                            if (BadgeManager.canHaveBadge(folderItem)
                                    && userPackage.equals(folderItem.getPackageName(),
                                    folderItem.getUser())) {
                                updateDynamicResource(folderItem);
                                notifyOnModelItemChanged(folderItem);
                            }
                        }
                    }
                }
            }
        };

        // Badge callbacks are delivered on the main thread.
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener, mMainThreadHandler);
    }

    /**
     * Updates the dot badge value for the shortcut items. All {@link ShortcutItem} in this Model
     * will be checked and its badge updated if the provided item represents the same package as the
     * shortcut item.
     *
     * @param updatedItem Item whose badge value has been updated.
     */
    final void updateShortcutBadges(Item updatedItem) {
        for (Item item : mItems) {
            if (item instanceof ShortcutItem) {
                ShortcutItem shortcut = (ShortcutItem) item;
                ActivityItem activityItem =
                        ShortcutUtils.createLauncherActivityFromShortcutItem(shortcut);
                if (activityItem != null && activityItem.equals(updatedItem)) {
                    updateDynamicResource(shortcut);
                    notifyOnModelItemChanged(shortcut);
                }
            }
        }
    }

    /**
     * Updates the dynamic resource for the provided item.
     *
     * @param item Item whose dynamic resource is about to be updated.
     */
    final void updateDynamicResource(Item item) {
        if (mResourceHandler != null) {
            mResourceHandler.updateDynamicResource(item);
        }
    }

    /**
     * Removes the function icon from the model.
     *
     * @param functionItemId Type of the function item to be removed
     * @return true if the function item was removed.
     */
    public boolean removeFunctionIcon(String functionItemId) {
        Item functionIconItem = null;
        for (Item item : mItems) {
            if (item instanceof InternalFunctionItem) {
                if (((InternalFunctionItem) item).mType.equals(functionItemId)) {
                    functionIconItem = item;
                    break;
                }
            }
        }
        if (functionIconItem == null) {
            return false;
        }
        deleteItem(functionIconItem);
        // The removed item is passed on so storage deletes its row.
        updateModel(Collections.singletonList(functionIconItem));
        return true;
    }

    /**
     * This method should be called every time when an item
     * is added, modified or removed from a page model.
     *
     * @param itemsRemovedFromModel Items that have been removed from the model
     */
    public void updateModel(List<Item> itemsRemovedFromModel) {
        notifyOnModelChanged();
        writeModelToStorage(itemsRemovedFromModel, null);
    }

    /**
     * Default implementation of the FolderChangeListener interface.
     */
    public void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {
            @Override
            public final void onFolderChanged(long folderId) {
                Item item = getItemWithId(folderId);
                if (item instanceof FolderItem) {
                    // Short-circuit evaluation means the icon is refreshed only when the folder
                    // was kept.
                    if (!removeFolderIfUnderpopulated((FolderItem) item, null, true)
                            && mResourceHandler != null) {
                        // Start updating the icon for the folder.
                        mResourceHandler.updateResource(item);
                    }
                }
            }

            @Override
            public final void onFolderNameChanged(long folderId, String name) {
                final Item item = getItemWithId(folderId);
                if (item instanceof FolderItem) {
                    final FolderItem folder = (FolderItem) item;
                    // The name is changed in memory first. It is persisted asynchronously, except
                    // in safe mode.
                    folder.mName = name;
                    notifyOnModelItemChanged(folder);
                    if (!mIsSafeMode) {
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected final Void doInBackground(Void... params) {
                                mStorage.updateItem(folder);
                                return null;
                            }

                        }.executeOnExecutor(StorageManager.getStorageExecutor());
                    }
                }
            }

            @Override
            public final void onFolderItemsReplaced(long folderId) {
                handleOnFolderItemsReplaced(folderId);
            }

            @Override
            public final void onFolderAdded(String pageViewName) {
                // Only folders added to this page view trigger a change notification.
                if (mPageViewName.equals(pageViewName)) {
                    notifyOnModelChanged();
                }
            }
        };
    }

    /**
     * This method will remove the folder if it doesn't contain any items or if it contains only
     * one item, unless folder removal is temporarily disabled. It has a parameter to be able to
     * append information on an existing list. It's not always the case that an existing list with
     * items to remove is available.
     *
     * @param folder The folder to check.
     * @param existingItemsToRemove A list of items to update with the item to be removed. (Can be
     *                              null).
     * @param updateModel If the model will be updated immediately or not.
     * @return True if the folder has been removed.
     */
    private boolean removeFolderIfUnderpopulated(FolderItem folder,
            Collection<Item> existingItemsToRemove, boolean updateModel) {
        boolean removed = false;
        int size = mFolderManager.getNumberOfItemsInFolder(folder);
        // An empty folder is always removed, even while folder removal is temporarily disabled. A
        // folder with one item is removed only when isBelowMinimumNumberOfItemsInFolder allows it.
        // Two or more items leave the folder untouched.
        switch (size) {
            case 0:
                removed = true;
                if (existingItemsToRemove != null) {
                    existingItemsToRemove.add(folder);
                }
                deleteItem(folder);
                if (updateModel) {
                    updateModel(Collections.singletonList((Item) folder));
                }
                break;
            case 1:
                if (isBelowMinimumNumberOfItemsInFolder(size)) {
                    removed = true;
                    if (existingItemsToRemove != null) {
                        existingItemsToRemove.add(folder);
                    }
                    List<Item> children = mFolderManager.getFolderItems(folder);
                    // This re-checks the actual child list, because the count above comes from a
                    // separate FolderManager query. The folder is unwrapped only when exactly one
                    // child is present.
                    if (children.size() == 1) {
                        Item child = children.get(0);
                        Item copy = mItemCreator.createItem(child);
                        if (copy != null) {
                            // The order matters here. The child leaves the folder first, so
                            // deleteItem(folder) does not recurse into it and delete the child's
                            // resource. The folder is then removed before addItem(copy), because
                            // the copy takes the folder's location and isVacant would reject it
                            // while the folder still occupies that spot.
                            copy.setLocation(folder.mLocation);
                            copy.setPageViewName(mPageViewName);
                            mFolderManager.removeFolderItem(folder, child.mUniqueId);
                            deleteItem(folder);
                            addItem(copy);
                            if (updateModel) {
                                updateModel(Collections.singletonList((Item) folder));
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return removed;
    }

    /**
     * Returns the number of items contained in the folder.
     *
     * @param folder The folder to check.
     * @return Number of items in folder items
     */
    public final int getNumberOfItemsInFolder(FolderItem folder) {
        int size = 0;
        if (mFolderManager != null) {
            size = mFolderManager.getNumberOfItemsInFolder(folder);
        }
        return size;
    }

    /**
     * Returns true if the number of items contained in a folder is below the minimum number.
     * Always false while folder removal is temporarily disabled.
     *
     * @param numberOfItems The number of items contained in the folder.
     * @return True if the number of items is below the minimum number.
     */
    public static boolean isBelowMinimumNumberOfItemsInFolder(int numberOfItems) {
        // The minimum is 2, so a folder holding 0 or 1 item counts as below it unless removal is
        // disabled.
        return !sIsRemovalOfFoldersTemporarilyDisabled && numberOfItems < 2;
    }

    /**
     * @param disabled True to temporarily disable folder removal, false to enable it
     */
    public static void setIsRemovalOfFoldersTemporarilyDisabled(boolean disabled) {
        sIsRemovalOfFoldersTemporarilyDisabled = disabled;
    }

    /**
     * Check if the selected location is free of other items.
     *
     * @param location The location to check
     * @param items List of items to check against
     * @return  True if there is an empty space,
     *          but false if other items are occupying the space
     *          or if the parameters are wrong.
     */
    public static boolean isVacant(ItemLocation location, List<Item> items) {
        if (location == null || items == null) {
            return false;
        }
        // Any non-null location is vacant when there are no items.
        if (items.size() == 0) {
            return true;
        }
        for (Item other : items) {
            ItemLocation otherLocation = other.mLocation;
            // Items without a location are ignored. An item in the list overlaps its own location.
            if (otherLocation != null && location.overlaps(otherLocation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the selected location is free of other items.
     * The other items are the items in this model.
     *
     * @param location The location to check
     * @return True if the location is free of other items.
     */
    public final boolean isVacant(ItemLocation location) {
        return isVacant(location, mItems);
    }

    /**
     * Get the number of items.
     *
     * @return The number of items.
     */
    public int getCount() {
        // This reports 0 until the model is loaded, even if mItems already holds items.
        return mIsLoaded.get() ? mItems.size() : 0;
    }

    /* --- Configuration --- */

    /**
     * Overridden in subclass to populate the model from a config object.
     *
     * @param config Config object to read data from.
     * @param onConfigCompletedCallback The callback to know config has completed
     * @throws ConfigException If something could not be applied.
     */
    public abstract void configureModel(Config config,
            OnConfigCompletedCallback onConfigCompletedCallback) throws ConfigException;

    /**
     * Overridden in subclass to create a config for this model.
     *
     * @return config object
     */
    public Config createConfig() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return Copy of model items for use when configuring
     */
    public final List<Item> getConfigItems() {
        // This is a shallow copy. Folders are replaced by copies that carry their contents, while
        // other items are shared with the model.
        final ArrayList<Item> itemsCopy = new ArrayList<>(mItems);
        for (int size = itemsCopy.size(), i = 0; i < size; i++) {
            Item item = itemsCopy.get(i);
            if (item instanceof FolderItem) {
                FolderItem folder = (FolderItem) item;
                FolderItem folderCopy = new FolderItem(folder);
                List<Item> folderItems = mFolderManager.getFolderItems(folder);
                folderCopy.addTemporaryItems(folderItems);
                itemsCopy.set(i, folderCopy);
            }
        }
        return itemsCopy;
    }

    /**
     * @return The associated page view name
     */
    public final String getPageViewName() {
        return mPageViewName;
    }

    public boolean acceptItem(Item item) {
        return item != null;
    }

    /**
     * @param item Item used to check
     * @param insertAroundItem The item we potentially can merge with
     * @return true if the items can be put in a folder
     */
    public static boolean canCreateContainer(Item item, Item insertAroundItem) {
        return FolderManager.canBePutInFolder(item) && FolderManager.canBePutInFolder(
                insertAroundItem);
    }

    /**
     * Checks if item can be accepted by model
     * regarding the provided items at the destination.
     *
     * @param item The item to check
     * @param insertAroundItem The item that is in the destination location
     * @return True if the item can be added to a folder.
     */
    public static boolean acceptItem(Item item, Item insertAroundItem) {
        // Only a folder can be dropped onto an item that itself can be put in a folder.
        return item instanceof FolderItem
                && FolderManager.canBePutInFolder(insertAroundItem);
    }

    /**
     * Adds a runnable that will be run once the model has been fully loaded. If the model is
     * loaded when calling this, it will be run immediately.
     *
     * @param runnable Runnable that will run when the model is loaded.
     */
    public final void addOnLoadedRunnable(Runnable runnable) {
        // If the model is already loaded, the runnable runs inline on the caller's thread.
        // Otherwise it runs later on the main thread via runOnLoadedRunnables.
        if (mIsLoaded.get()) {
            runnable.run();
        } else {
            if (mOnLoadedRunnables == null) {
                mOnLoadedRunnables = new ArrayList<>();
            }
            mOnLoadedRunnables.add(runnable);
        }
    }

    /**
     * Removes a runnable that was set for when the model has been loaded.
     *
     * @param runnable The runnable that was set with {@link #addOnLoadedRunnable(Runnable)}.
     */
    public final void removeOnLoadedRunnable(Runnable runnable) {
        if (mOnLoadedRunnables != null) {
            mOnLoadedRunnables.remove(runnable);
        }
    }

    /**
     * Deletes the item's associated resource if no longer in use.
     * Will NOT remove the item from the model.
     *
     * @param item Item to delete
     * @see #deleteItem(Item)
     */
    protected final void deleteItemResource(Item item) {
        HomeApplication app = (HomeApplication) mContext.getApplicationContext();
        List<Model> models = app.peekModels();
        if (app.mAppTrayModel != null) {
            models.add(app.mAppTrayModel);
        }
        boolean inUse = false;
        for (Model model : models) {
            // The check uses equals, not uniqueId. An equal item in any model, at top level or
            // inside a folder, keeps the resource alive.
            if (model.existsInItemListOrInFolder(item)) {
                inUse = true;
                break;
            }
        }
        if (!inUse) {
            // The contents of a folder are checked recursively, so each child's resource is
            // deleted only if nothing else holds it.
            if (item instanceof FolderItem) {
                for (Item folderItem : mFolderManager.getFolderItems((FolderItem) item)) {
                    deleteItemResource(folderItem);
                }
            }
            if (mResourceHandler != null) {
                ResourceCacheItem cachedResource =
                        mResourceHandler.mResourceCache.getResource(item);
                if (cachedResource != null) {
                    ResourceLoader loader = mResourceHandler.mLoaderFactory
                            .getResourceLoader(cachedResource.mLoaderId);
                    // Drop the cached resource only if its loader deleted it
                    if (loader != null && loader.deleteResource(item,
                            cachedResource.getResource(), mResourceHandler.mPreloader)) {
                        mResourceHandler.mResourceCache.removeResource(item);
                    }
                } else {
                    ResourceLoader loader =
                            mResourceHandler.mLoaderFactory.getResourceLoader(item.getClass());
                    if (loader != null) {
                        loader.deleteResource(item, null, mResourceHandler.mPreloader);
                    }
                }
            } else {
                // Without a resource handler, the item is destroyed through the item creator
                // instead of through a resource loader.
                mItemCreator.destroyItem(item);
            }
        }
    }

    /**
     * @param item Item to load
     */
    public final void loadItemResource(Item item) {
        if (mResourceHandler != null && item != null) {
            mResourceHandler.loadResource(item);
        }
    }

    /**
     * Called by subclasses to replace all items in this model.
     *
     * @param newItems New set of items to replace old set with
     * @return Old items that has been replaced
     */
    protected final List<Item> replaceModelItems(List<Item> newItems) {
        // Old items are copied before the list is cleared, so they can be compared against the new
        // set and returned.
        final ArrayList<Item> oldItems = new ArrayList<>(mItems);
        removeCachedFolders(mItems);
        mItems.clear();

        // First add all new items
        for (Item newItem : newItems) {
            // The model is empty at this point, so a rejection means the new item has no location
            // or overlaps an earlier new item.
            if (!addItem(newItem)) {
                // Not able to add item, delete it
                deleteItemResource(newItem);
            }
            // Widget items release their bound resource whether or not they were added.
            if (newItem instanceof WidgetItem) {
                // Tell resource handler to release any bound widget
                if (mResourceHandler != null) {
                    mResourceHandler.releaseResource(newItem, false);
                }
            }
        }

        // Now remove all old items that should not exist anymore
        for (Item oldItem : oldItems) {
            // Containment uses equals. An old item equal to a new one is kept, and its
            // resource is not deleted.
            if (!mItems.contains(oldItem)) {
                deleteItemResource(oldItem);
            }
        }
        // Folders are synced before items. Both calls append what they remove to oldItems, which
        // the caller then persists as removed.
        syncFolders(oldItems);
        syncItems(oldItems);
        return oldItems;
    }

    /**
     * Configures this model with provided newItems.
     *
     * @param newItems List of items that will be accepted by this {@link Model}
     * @param modelConfigurator Configuration interface that contains methods which will be called
     *                          before and after the configuration takes place. Can be null
     * @param onConfigCompletedCallback The callback to know config has completed
     */
    @SuppressLint("StaticFieldLeak")
    protected void configureModel(final List<Item> newItems,
            final ModelConfigurator modelConfigurator,
            final OnConfigCompletedCallback onConfigCompletedCallback) {
        // Both arguments are required. The callback is always invoked once the storage write
        // finishes.
        if (newItems == null || onConfigCompletedCallback == null) {
            throw new IllegalArgumentException();
        }

        /* Create the new items in the background, then replace the model items. */
        new AsyncTask<Void, Void, List<Item>>() {
            @Override
            protected final List<Item> doInBackground(Void... params) {
                // New items are created on the storage executor thread, and replacement happens on
                // the main thread in onPostExecute.
                return mItemCreator.createItemsSync(newItems);
            }

            @Override
            protected final void onPostExecute(final List<Item> newItemsToAdd) {
                if (modelConfigurator != null) {
                    modelConfigurator.onPreConfigure();
                }
                // The pre and post callbacks bracket only the in-memory replacement. Storage is
                // written after both, and the config callback fires only once that write
                // completes.
                List<Item> replacedItems = replaceModelItems(newItemsToAdd);
                if (modelConfigurator != null) {
                    modelConfigurator.onPostConfigure();
                }
                notifyOnModelChanged();
                writeModelToStorage(replacedItems, onConfigCompletedCallback::onConfigCompleted);
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Checks if the item needs to be replaced.
     *
     * @param item Item to be checked
     * @param removedItems Items removed from the model will be added here if updating
     * @return true if item was replaced
     */
    protected final boolean syncItem(Item item, List<Item> removedItems) {
        // With no synchronizer, nothing is synced and false is returned.
        if (mSynchronizer == null) {
            return false;
        }
        List<Item> toSync = Collections.singletonList(item);
        return SyncHelper.sync(
                mSynchronizer, toSync, mPackageHandler, mFolderManager, removedItems, false);
    }

    /**
     * Compare folder items to the available packages and remove folders that are now empty or have
     * less items than supported.
     *
     * @param folderItemsReplacedInWorkspace Items removed from the Model are added here if updating
     * @return true if folder update has taken place
     */
    protected final boolean syncFolders(Collection<Item> folderItemsReplacedInWorkspace) {
        boolean folderWasUpdated = false;
        ArrayList<FolderItem> foldersToRemove = new ArrayList<>();
        // This pass only collects the underpopulated folders. The removal happens in the loop
        // below because removeFolderIfUnderpopulated changes mItems through deleteItem and
        // addItem, and doing that inside this for-each would throw
        // ConcurrentModificationException.
        for (Item item : mItems) {
            if (item instanceof FolderItem) {
                FolderItem folder = (FolderItem) item;
                mFolderManager.syncFolderAndReplaceObsoleteItems(folder);
                if (isBelowMinimumNumberOfItemsInFolder(
                        mFolderManager.getNumberOfItemsInFolder(folder))) {
                    foldersToRemove.add(folder);
                }
            }
        }
        for (FolderItem folder : foldersToRemove) {
            // Each removed folder is appended to the caller's collection. In replaceModelItems
            // that collection is oldItems, so removed folders reach storage as removed items.
            if (removeFolderIfUnderpopulated(folder, folderItemsReplacedInWorkspace, false)) {
                folderWasUpdated = true;
            }
        }
        return folderWasUpdated;
    }

    /**
     * Compare folder items to the available packages and replace obsolete items.
     *
     * @param folder The folder to check
     */
    public final void syncFolder(FolderItem folder) {
        mFolderManager.syncFolderAndReplaceObsoleteItems(folder);
    }

    /* --- Folders --- */

    /**
     * Loads the items associated with the folders.
     *
     * @param newItems List of items to take folder items from
     */
    protected final void loadFolders(List<Item> newItems) {
        for (Item item : newItems) {
            if (item instanceof FolderItem) {
                FolderItem folder = (FolderItem) item;
                // Folder contents are read from storage, so this must run off the main thread.
                if (HomeDebug.DEBUG_PLATFORM) {
                    HomeDebug.verifyWeAreNotInMainThread();
                }
                // Drop any cached content of the same stored folder
                long storageId = folder.mStorageId;
                Iterator<FolderContent> iterator =
                        mFolderManager.mFolderMap.values().iterator();
                while (iterator.hasNext()) {
                    Item cachedFolder = iterator.next().getFolder();
                    // A storage id of -1 never matches. At most one cached entry per stored folder
                    // is dropped before it is rebuilt under the folder's unique id.
                    if (storageId != -1L && cachedFolder.mStorageId == storageId) {
                        iterator.remove();
                        break;
                    }
                }
                FolderContent content = mFolderManager.createFolderContent(
                        mFolderManager.mStorage.getFolderItems(folder), folder);
                mFolderManager.mFolderMap.put(folder.mUniqueId, content);
            }
        }
    }

    public final boolean existsInFolder(Item item) {
        FolderItem folder;
        for (int i = 0, s = mItems.size(); i < s; i++) {
            Item candidate = mItems.get(i);
            if (candidate instanceof FolderItem) {
                folder = (FolderItem) candidate;
                if (mFolderManager.folderContainsItem(folder, item, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param item The folder item to search the contained items from
     * @return The items contained within the folder.
     */
    public final List<Item> getFolderItems(FolderItem item) {
        return mFolderManager.getFolderItems(item);
    }

    /**
     * @return This model's FolderManager.
     */
    public final FolderManager getFolderManager() {
        return mFolderManager;
    }

    /**
     * @return The item creator.
     */
    public final ItemCreator getItemCreator() {
        return mItemCreator;
    }

    /**
     * Waits for the models to be loaded before running the supplied Runnable.
     *
     * @param models The models to be loaded
     * @param runnable The Runnable to be run when the models are loaded
     */
    public static void waitForModelsToBeLoaded(List<Model> models, final Runnable runnable) {
        // The runnable fires when the last model reports loaded. For example, with 3 models the
        // counter goes 3, 2, 1, 0 and the runnable runs on the third callback. With an empty list
        // the runnable never runs.
        final MutableInt counter = new MutableInt(models.size());
        for (Model model : models) {
            model.addOnLoadedRunnable(() -> {
                counter.value--;
                if (counter.value == 0) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Sets the resource handler for this model.
     *
     * @param resourceHandler The resource handler
     */
    public void setResourceHandler(ResourceHandler resourceHandler) {
        mResourceHandler = resourceHandler;
    }

    /**
     * @return The resource handler for this model.
     */
    public final ResourceHandler getResourceHandler() {
        return mResourceHandler;
    }

    protected final void onInstallSessionReplaced(
            PackageInstallerHandler.InstallSession oldSession,
            PackageInstallerHandler.InstallSession newSession) {
        // Each old promise is removed before its replacement is added. This frees its location, so
        // the vacancy check in addItem can pass for the new item.
        ArrayList<Item> promiseIcons = getPromiseIcons(oldSession);
        if (promiseIcons != null && !promiseIcons.isEmpty()) {
            for (Item item : promiseIcons) {
                removeItem(item);

                Item toAdd =
                        ((PromiseBase) item).createReplacement(newSession.mSessionInfo.
                                getSessionId());

                addItem(toAdd);
            }
            // The old promise icons are passed as removed so their stored rows are dropped.
            updateModel(promiseIcons);
        }
    }

    protected final void onInstallFinished(
            PackageInstallerHandler.InstallSession session,
            boolean success,
            boolean packageInstalled) {
        // Promise icons are removed when the install fails or the package got installed. A
        // successful session without an installed package leaves them in place.
        if (!success || packageInstalled) {
            ArrayList<Item> promiseIcons = getPromiseIcons(session);
            if (promiseIcons != null && !promiseIcons.isEmpty()) {
                removeAll(promiseIcons);
                updateModel(promiseIcons);
            }
        }
    }

    public void onInstallStarted(PackageInstallerHandler.InstallSession session) {
    }

    /**
     * This returns null, not an empty list, when nothing matches. Matching is by package name
     * only, so every promise icon for that package is collected.
     */
    private ArrayList<Item> getPromiseIcons(PackageInstallerHandler.InstallSession session) {
        ArrayList<Item> promiseIcons = null;
        for (Item item : mItems) {
            if (item instanceof PromiseBase) {
                // The item's package name must be non-null.
                if (item.getPackageName().equals(session.mSessionInfo.getAppPackageName())) {
                    if (promiseIcons == null) {
                        promiseIcons = new ArrayList<>();
                    }
                    promiseIcons.add(item);
                }
            }
        }
        return promiseIcons;
    }

    /**
     * Callback to run before and after config.
     *
     */
    public interface ModelConfigurator {

        /**
         * Will be called before config begins.
         *
         */
        void onPreConfigure();

        /**
         * Will be called after config has finished.
         *
         */
        void onPostConfigure();
    }
}
