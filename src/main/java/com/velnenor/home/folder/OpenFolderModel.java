package com.velnenor.home.folder;

import android.content.Context;
import android.os.Handler;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ModelSynchronizer;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.storage.Storage;

import java.util.Collection;
import java.util.List;

/**
 * The model for the content of an open folder.
 */
public final class OpenFolderModel extends Model {

    FolderItem mClosedFolderItem;

    /**
     * Create a OpenFolderModel that looks at the content in a folder
     *
     * @param context The context.
     * @param storage The storage to store the model in.
     * @param packageHandler The handler for packages.
     * @param resourceHandler The handler for getting resources (icons and labels).
     * @param badgeManager Manager that handles updating badges.
     * @param folderManager The manager that will handle the folders content.
     * @param itemCreator The item creator to use for the model.
     */
    public OpenFolderModel(Context context, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator) {
        super(context, "open_folder", storage, packageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    /**
     * Method for load initialization for the model
     *
     * @param closedFolderItem The FolderItem containing the info for the items
     */
    public final void load(FolderItem closedFolderItem) {
        // Must be set before load(), which reads the folder's items through this field.
        mClosedFolderItem = closedFolderItem;
        load();
        // Both callbacks are delivered on the main thread handler, so item changes happen on that
        // thread.
        mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
        mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
    }

    /**
     * Method for removing the registered listeners
     */
    public final void unload() {
        // Marked unloaded before the listeners are removed.
        setModelUnloaded();
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
    }

    public final void addFolderChangeListener(FolderManager.FolderChangeListener listener, Handler handler) {
        mFolderManager.addFolderChangeListener(listener, handler);
    }

    public final void removeFolderChangeListener(FolderManager.FolderChangeListener listener) {
        mFolderManager.removeFolderChangeListener(listener);
    }

    @Override
    public final ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resourceObject) {
                notifyOnModelItemChanged(item);
            }
        };
    }

    @Override
    public final void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {
            @Override
            public void onFolderAdded(String folderName) {
            }

            @Override
            public void onFolderChanged(long uniqueId) {
                // Changes to any other folder are ignored; this model only mirrors its own folder.
                if (uniqueId == mClosedFolderItem.mUniqueId) {
                    List<Item> newItems = mFolderManager.getFolderItems(mClosedFolderItem);
                    // The whole list is replaced rather than merged, so order matches the folder
                    // manager's list.
                    mItems.clear();
                    mItems.addAll(newItems);
                    notifyOnModelChanged();
                }

            }

            @Override
            public void onFolderNameChanged(long uniqueId, String newName) {

            }

            @Override
            public void onFolderItemsReplaced(long uniqueId) {

            }
        };
    }

    @Override
    public final void load() {
        // Items always come from the folder manager for the folder given to load(FolderItem).
        List<Item> items = mFolderManager.getFolderItems(mClosedFolderItem);
        // Cleared first so items from an earlier folder never remain, even when this folder is
        // empty.
        mItems.clear();
        // An empty folder leaves the model empty and not marked as loaded.
        if (!items.isEmpty()) {
            mItems.addAll(items);
            setModelLoaded();
        }
    }

    @Override
    public final List<Item> doLoadModel() {
        // Items are taken from the folder manager instead
        return null;
    }

    @Override
    public final void doStoreModel(List<Item> items, List<Item> configResetItems) {
        // Not storing anything explicitly.
    }

    @Override
    public final void configureModel(Config config, OnConfigCompletedCallback callback)
            throws ConfigException {
        // Do nothing.
    }

    @Override
    public final ModelSynchronizer createSynchronizer() {
        // Not using the model synchronizer in this model.
        return null;
    }

    @Override
    public final OnPackageChangeListener createOnPackageChangeListener() {
        // This model do not have an Synchronizer that listens for external package changes
        return null;
    }

    @Override
    public final PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        // This model do not have an Synchronizer that listens for initial package list after load
        return null;
    }

    @Override
    public final boolean syncItems(Collection<Item> items) {
        // No synchronization for the OpenFolderModel
        return false;
    }

    /**
     * Items in a folder have no grid bounds to check, so every location is accepted.
     */
    @Override
    public final boolean isWithinBounds(ItemLocation location) {
        // The location is not of interest in this model, so always return true.
        return true;
    }

    @Override
    public final ResourceItem getResource(int position) {
        // The position must be within 0..getCount()-1, or the list access throws. A null entry
        // gives a null resource instead of being passed to the resource handler.
        Item item = mItems.get(position);
        return item != null ? mResourceHandler.getResource(item) : null;
    }

    @Override
    public final ResourceItem getResource(Item item) {
        return mResourceHandler.getResource(item);
    }

    @Override
    public final int getCount() {
        return mItems.size();
    }

    /**
     * Method for setting the name of the folder and notifying the folder listeners
     *
     * @param newName The new name for the folder
     */
    public final void setFolderName(String newName) {
        mClosedFolderItem.mName = newName;
        // Every folder listener is told about the rename, including listeners added through
        // addFolderChangeListener.
        mFolderManager.mFolderChangeListeners.notifyObservers(new FolderNameChangedRunnable(
                mFolderManager, mClosedFolderItem.mUniqueId, newName));
    }

    /**
     * Method for making it possible to give the model new items and update the stored folder items
     *
     * @param newItems A list with the new folder items
     */
    public final void updateModelAndItems(List<Item> newItems) {
        mItems.clear();
        mItems.addAll(newItems);
        // The new list becomes the stored content of this folder, keyed by its unique id.
        mFolderManager.writeModelToStorage(mClosedFolderItem.mUniqueId, newItems, null);
    }

    @Override
    public final Item removeItemWithId(long id) {
        // The folder manager is updated and listeners are notified only when an item was actually
        // removed; otherwise null is returned and nothing else changes.
        Item item = super.removeItemWithId(id);
        if (item != null) {
            mFolderManager.removeFolderItem(mClosedFolderItem, id);
            notifyOnModelChanged();
        }
        return item;
    }
}
