package com.velnenor.home.model;

import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This ListModel is used with PageView models where a limited amount of items
 * can fit on the page.
 * <p>
 * When all packages have been loaded, the model is synced with the package
 * handler content and observers are notified.
 * </p>
 * <p>
 * Thereafter the ListModel gets updated each time a package is added, removed
 * or changed.
 * </p>
 */
public abstract class ListModel extends Model {

    protected final int mMaxNbrOfItems;

    private static final String STK_PACKAGE = "com.android.stk";

    @Override
    public final ModelSynchronizer createSynchronizer() {
        return new ModelSynchronizer() {
            @Override
            public final boolean removeDuringSync(Item item) {
                // Items from STK_PACKAGE are never removed by sync; false is returned without
                // touching the model.
                return !STK_PACKAGE.equals(item.getPackageName()) && removeItem(item);
            }

            @Override
            public final boolean replaceDuringSync(Item existing, Item candidate) {
                // The existing item must already be in the model, or sync fails with
                // IllegalStateException. Removal happens before the candidate is checked.
                if (!removeItem(existing)) {
                    throw new IllegalStateException("Removing an item not in the model: "
                            + existing);
                }
                if (!candidate.supportsSimpleCreate()) {
                    throw new IllegalArgumentException("Unsupported item: " + candidate);
                }
                // A fresh instance is built from the candidate and given the old location, so the
                // replacement keeps the same slot.
                Item item = candidate.create();
                item.setLocation(existing.mLocation);
                addItem(item);
                return true;
            }

            @Override
            public final boolean addDuringSync(Item item) {
                // Sync never adds items to this model; only items already present can be removed
                // or replaced.
                return false;
            }
        };
    }

    /**
     * @param context The context for this model.
     * @param name The name for the page view.
     * @param storage {@link Storage}.
     * @param packageHandler The {@link PackageHandler} to check package items
     *            validity.
     * @param badgeManager {@link BadgeManager}.
     * @param folderManager {@link FolderManager}.
     * @param itemCreator The {@link ItemCreator} to be able to create items.
     * @param maxNbrOfItems The maximum number of items which can be placed in
     *            the model.
     */
    public ListModel(Context context, String name, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator,
            int maxNbrOfItems) {
        super(context, name, storage, packageHandler, null, badgeManager, folderManager,
                itemCreator);
        mMaxNbrOfItems = maxNbrOfItems;
        // These run during construction, so a subclass override of a create method runs before the
        // subclass constructor body.
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    /*
     * Syncs the model with the loaded packages and marks the model as loaded.
     */
    @Override
    public PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public final void onPackagesLoaded() {
                List<Item> itemsToUpdate = new ArrayList<Item>();
                // Folders sync before items, and both add to itemsToUpdate. The non-short-circuit
                // |= makes syncItems run even when folders changed.
                boolean modified = syncFolders(itemsToUpdate);
                modified |= syncItems(itemsToUpdate);
                if (!itemsToUpdate.isEmpty()) {
                    // Replacement finishes later, after this method has marked the model loaded
                    // and notified observers.
                    replaceItemsIfNeededAsync(itemsToUpdate,
                            new ReplacementManager.ReplacementListener() {
                        @Override
                        public final void onReplacingItemsSearchComplete(List<Item> items) {
                            // The callback can arrive after the model is destroyed; nothing may be
                            // touched then.
                            if (mIsDestroyed) {
                                return;
                            }
                            boolean gapsRemoved = false;
                            // With no replacements, observers are updated only if removing gaps
                            // changed something.
                            if (items.isEmpty()) {
                                gapsRemoved = removeGaps();
                                if (gapsRemoved) {
                                    updateModel(Collections.<Item> emptyList());
                                }
                            } else {
                                // And we replace everything.
                                items.removeAll(addItems(items));
                                if (mResourceHandler != null) {
                                    mResourceHandler.loadResources(new ArrayList<Item>(items));
                                }
                                removeGaps();
                                updateModel(Collections.<Item> emptyList());
                            }
                        }
                    });
                } else {
                    // Gaps are removed here only when there is nothing to replace; otherwise the
                    // replacement callback removes them.
                    modified |= removeGaps();
                }
                // The callback is registered before loading, so every loaded resource reaches
                // notifyOnModelItemChanged.
                if (mResourceHandler != null) {
                    mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                            mMainThreadHandler);
                    loadAllResources();
                }
                // The model is marked loaded before observers are notified. Storage is written
                // only when sync changed something.
                setModelLoaded();
                mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
                notifyOnModelChanged();
                if (modified) {
                    writeModelToStorage(itemsToUpdate);
                }
            }
        };
    }

    public void loadAllResources() {
        // A copy is passed, so the loader iterates a snapshot rather than the live item list.
        mResourceHandler.loadResources(new ArrayList<Item>(mItems));
    }

    @Override
    public final OnPackageChangeListener createOnPackageChangeListener() {
        return new PackageChangeListener();
    }

    @Override
    public final ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public final void onResourceLoaded(Item item, ResourceItem resource) {
                notifyOnModelItemChanged(item);
            }
        };
    }

    /**
     * Sync items in page view.
     *
     * @param itemsToUpdate items to sync.
     * @return true if sync made any changes.
     */
    @Override
    public final boolean syncItems(Collection<Item> itemsToUpdate) {
        return SyncHelper.sync(mSynchronizer, mItems, mPackageHandler, mFolderManager,
                itemsToUpdate, false);
    }

    /**
     * Get the maximum number of items that can be put in this model.
     * @return the max number of items.
     */
    public final int getMaxNumberOfItems() {
        return mMaxNbrOfItems;
    }

    @Override
    public final boolean isWithinBounds(ItemLocation loc) {
        // Valid positions are 0 to mMaxNbrOfItems - 1. With a maximum of 20, positions 0..19 pass
        // and 20 fails.
        return loc.position >= 0 && loc.position < mMaxNbrOfItems;
    }

    @Override
    public List<Item> doLoadModel() {
        return mStorage.getPageViewItems(mPageViewName);
    }

    @Override
    public final void doStoreModel(List<Item> itemsIn, List<Item> itemsOut) {
        mStorage.syncPageViewItems(mPageViewName, itemsIn, itemsOut);
    }

    /*
     * Should be overridden if a different removal strategy is needed.
     */
    protected boolean removeGaps() {
        // The base strategy removes nothing and reports no change, so it triggers no storage
        // write.
        return false;
    }

    /*
     * Should be overridden if a different removal strategy is needed.
     */
    public void onPackageSyncItemsRemoved() {
        // Do nothing.
    }

    /**
     * Listens to package changes and keeps the list consistent with them.
     */
    protected final class PackageChangeListener implements OnPackageChangeListener {

        @Override
        public final void onPackageRemoved(String packageName, UserHandle user) {
            List<Item> outItems = new ArrayList<Item>();
            boolean modified = SyncHelper.syncPackageRemoved(packageName, user,
                    mSynchronizer, mItems, outItems);
            // Observers and storage are touched only if an item was removed.
            if (modified) {
                onPackageSyncItemsRemoved();
                notifyOnModelChanged();
                writeModelToStorage(outItems);
            }
        }

        @Override
        public final void onPackageChanged(String packageName, UserHandle user) {
            Set<ActivityItem> inActivityItems = mPackageHandler.getVisibleActivityItemSet(
                    packageName, user);
            // A read-only view is passed so sync cannot change the handler's unavailable set.
            Set invalidPackages =
                    Collections.unmodifiableSet(mPackageHandler.mUnavailableApps);
            // This model passes empty grid and blocked sets to the sync.
            Set<UserComponentName> gridActivities = Collections.emptySet();
            Set<ComponentName> blockedActivities = Collections.emptySet();
            List<Item> itemsToUpdate = new ArrayList<Item>();
            boolean modified = SyncHelper.syncPackageChanged(packageName, user, mSynchronizer,
                    mItems, inActivityItems, invalidPackages, gridActivities, blockedActivities,
                    itemsToUpdate, false);
            // Observers are notified even when nothing changed; storage is written only on change.
            notifyOnModelChanged();
            if (modified) {
                onPackageSyncItemsRemoved();
                writeModelToStorage(itemsToUpdate);
            }
        }

        @Override
        public final void onPackageAdded(String packageName, UserHandle user) {
            List<Item> itemsToUpdate = new ArrayList<Item>();
            Set<ActivityItem> inActivityItems = mPackageHandler.getVisibleActivityItemSet(
                    packageName, user);
            boolean modified = SyncHelper.syncPackageAdded(packageName, user, mSynchronizer,
                    mItems, inActivityItems, null, itemsToUpdate, false);
            if (modified) {
                onPackageSyncItemsRemoved();
                // On change, updateModel receives the items to update instead of a direct notify
                // and write.
                updateModel(itemsToUpdate);
            }
        }

        @Override
        public final void onPackagesUnavailable(String[] packageNames, UserHandle user) {
            // Availability and suspension events keep the items in place and only ask observers to
            // refresh.
            notifyOnModelChanged();
        }

        @Override
        public final void onPackagesAvailable(String[] packageNames, UserHandle user) {
            notifyOnModelChanged();
        }

        @Override
        public final void onWidgetsAdded(String packageName, UserHandle user) {
            // No implementation
        }

        @Override
        public final void onPackagesSuspended(String[] packages, UserHandle user) {
            notifyOnModelChanged();
        }

        @Override
        public final void onPackagesUnsuspended(String[] packages, UserHandle user) {
            notifyOnModelChanged();
        }

        @Override
        public final void onShortcutsDeleted(ArrayList<ShortcutKey> shortcutDeleted) {
            List<Item> itemsToUpdate = new ArrayList<Item>();
            boolean modified = SyncHelper.syncShortcutsRemoved(shortcutDeleted, mSynchronizer,
                    mItems, itemsToUpdate);
            if (modified) {
                onPackageSyncItemsRemoved();
                notifyOnModelChanged();
                writeModelToStorage(itemsToUpdate);
            }
        }
    }
}
