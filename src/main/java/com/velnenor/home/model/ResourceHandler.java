/*
 * Caches display resources, such as icons, that pluggable loaders produce for each item, hands out
 * defaults while the real ones load, and keeps the cache in step with package, shortcut and
 * settings changes. Callers go through getResource, loadResources or fetchResource; asynchronous
 * work is queued as ResourceItemsLoader tasks on a single-thread executor, and each task calls
 * doLoad per item. doLoad asks the loader for the item's class, takes the item out of
 * mPendingItems, stores the result in mResourceCache and notifies OnResourceLoadedCallback
 * observers. A LoadRequest is posted once all of its items have left the pending map.
 * mPendingItems is guarded by this object's monitor and mDirtyLoaderId by mDirtyLock; replaced
 * cache entries are released back to their loader on the main thread.
 */
package com.velnenor.home.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.presenter.resource.IconNormalizer;
import com.velnenor.home.presenter.resource.IconResource;
import com.velnenor.home.presenter.resource.IconResourceLoader;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.FolderIconUtils;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.NamingThreadFactory;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Listens to the package handler for package, suspension and shortcut events, and to user settings
 * for icon changes; icon-size and icon-pack rebuilds share mExecutor with resource loads, so they
 * run one after another with them.
 */
public final class ResourceHandler
        implements OnPackageChangeListener, PackageHandler.OnPrepareForPackageChangeListener,
                   PackageHandler.OnShortcutsChangeListener {
    /**
     * Recreated for the new size in updateIconSize and handed to each IconResourceLoader through
     * its IconInfo.
     */
    private IconNormalizer mIconNormalizer;
    /**
     * Written from the executor thread by updateIconSize and updateIconPack and read on other
     * threads, hence volatile; null when no pack name is set.
     */
    volatile IconPack mIconPack;
    /**
     * Last size applied by updateIconSize; it starts at 0, so the first call with any nonzero size
     * runs the rebuild.
     */
    volatile int mIconSize;
    /**
     * Observers registered with a Handler; notifyResourceLoaded dispatches each resource stored by
     * doLoad or updateDynamicResource to them.
     */
    public final ObserverList<OnResourceLoadedCallback> mResourceLoadedCallbacks = new ObserverList();
    /**
     * One core and one maximum thread over an unbounded queue, so loader batches and the icon
     * AsyncTasks run one at a time in submission order; with an unbounded queue, execute rejects
     * work only once the executor is shut down, which startLoading handles.
     */
    public final ThreadPoolExecutor mExecutor;
    final Context mContext;
    final ResourceLoaderFactory mLoaderFactory;
    public final PackageHandler mPackageHandler;
    /**
     * Maps each Item to a ResourceCacheItem; each entry records the id of the loader that produced
     * it, so a release goes back to that same loader.
     */
    public final ResourceCache mResourceCache = new ResourceCache();
    private final FolderManager mFolderManager;
    /**
     * Passed to every loader call in this class so a loader can obtain or release other items'
     * resources synchronously through fetchResource and the cache.
     */
    final ResourcePreloader mPreloader = new ResourceHandlerPreloader();
    // Id of the loader whose resources are currently being released; its results are not cached meanwhile.
    private int mDirtyLoaderId = Integer.MIN_VALUE;
    /**
     * Guards mDirtyLoaderId and makes the check-then-cache step in doLoad and
     * updateDynamicResource atomic with respect to releaseAllResourcesForLoader setting and
     * clearing it.
     */
    private final Object mDirtyLock = new Object();
    public final UserSettings mUserSettings;
    public final UserSettings.UserSettingsListener mUserSettingsListener;
    /**
     * Maps each LoadRequest to the items it still waits for; all access goes through synchronized
     * methods, and addPendingItems leaves out items already pending under another request.
     */
    private final HashMap<LoadRequest, List<Item>> mPendingItems = new HashMap();

    /**
     * Invoked once every item of a request has left the pending map, through a post on the
     * request's handler.
     */
    public static interface OnResourceBatchLoadedCallback {
        public void onResourceBatchLoaded();
    }

    /**
     * Called through the handler given at registration for each resource stored by doLoad or
     * updateDynamicResource.
     */
    public static interface OnResourceLoadedCallback {
        public void onResourceLoaded(Item item, ResourceItem resourceItem);
    }

    /**
     * Handle for one batch load, keyed by identity because it defines no equals, so two requests
     * with the same callback are separate map keys. It is itself the Runnable posted to mHandler,
     * which lets clearPendingItems cancel it with removeCallbacks.
     */
    public static final class LoadRequest
    implements Runnable {
        

        final OnResourceBatchLoadedCallback mCallback;
        final Handler mHandler;

        public LoadRequest(OnResourceBatchLoadedCallback onResourceBatchLoadedCallback, Handler handler) {
            this.mCallback = onResourceBatchLoadedCallback;
            this.mHandler = handler;
        }

        @Override
        public final void run() {
            // Only posted when both callback and handler are non-null, so mCallback is set
            // whenever this runs.
            this.mCallback.onResourceBatchLoaded();
        }
    }
    /**
     * getResource loads synchronously through fetchResource when the cache holds nothing usable,
     * and falls back to the item's default if that yields null.
     */
    private final class ResourceHandlerPreloader
    implements ResourcePreloader {
        

        @Override
        public ResourceItem getResource(Item item) {
            ResourceItem resourceItem = ResourceHandler.this.fetchResource(item);
            return resourceItem == null ? ResourceHandler.this.getDefaultResource(item) : resourceItem;
        }

        @Override
        public void releaseResource(Item item) {
            ResourceCacheItem resourceCacheItem = ResourceHandler.this.mResourceCache.getResource(item);
            // The cache entry decides, with the loader factory and this preloader, whether the
            // item's resource may go; the entry is dropped only when it reports true.
            if (resourceCacheItem != null && resourceCacheItem.releaseResource(item, ResourceHandler.this.mLoaderFactory, this)) {
                ResourceHandler.this.mResourceCache.removeResource(item);
            }
        }
    }
    /**
     * Background task for one batch; it runs on mExecutor and loads its items one at a time.
     */
    private final class ResourceItemsLoader
    implements Runnable {
        

        final ArrayList<Item> mItems;

        public ResourceItemsLoader(List<Item> list) {
            // Copies the list because callers pass a subList view of their own list.
            this.mItems = new ArrayList<Item>(list);
        }

        @Override
        public final void run() {
            for (Item item : this.mItems) {
                // After an interrupt the remaining items are not loaded but are still removed from
                // the pending map, so their requests can complete.
                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        ResourceHandler.this.doLoad(item);
                    }
                    catch (Throwable throwable) {
                        // A failing item is dropped from pending so waiting batch requests are not
                        // held forever; the loop continues with the next item.
                        ResourceHandler.this.removePendingItem(item);
                        Log.w("ResourceHandler", "Couldn't load item " + item.getPackageName() + " - " + throwable.toString());
                    }
                    continue;
                }
                ResourceHandler.this.removePendingItem(item);
            }
        }
    }

    public ResourceHandler(Context context, PackageHandler packageHandler, ResourceLoaderFactory resourceLoaderFactory, UserSettings userSettings, FolderManager folderManager) {
        this.mContext = context;
        this.mLoaderFactory = resourceLoaderFactory;
        this.mExecutor = new ThreadPoolExecutor(1, 1, 120000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new NamingThreadFactory(this.getClass().getSimpleName()));
        this.mPackageHandler = packageHandler;
        // Package and shortcut callbacks are registered with a main-looper handler; the
        // prepare-for-change listener is registered without one.
        Handler handler = new Handler(Looper.getMainLooper());
        this.mPackageHandler.addOnPackageChangeListener(this, handler);
        this.mPackageHandler.addOnPrepareForPackageChangeListener(this);
        this.mPackageHandler.addOnShortcutsChangeListener(this, handler);
        this.mFolderManager = folderManager;
        this.mUserSettings = userSettings;
        userSettings = this.mUserSettings;
        // Only the icon size, back plate and icon pack callbacks touch resources here; every other
        // settings callback does nothing.
        this.mUserSettingsListener = new UserSettings.UserSettingsListener(){

            @Override
            public final void onAllowRotateChanged() {
            }

            @Override
            public final void onAutoArrangeItemsChanged() {
            }

            @Override
            public final void onGoogleNowPageOnDesktopChanged(boolean enabled, boolean animate) {
            }

            @Override
            public final void onGridSizeChanged() {
            }

            @Override
            public final void onHideAppTrayIconChanged(boolean hide) {
            }

            @Override
            public final void onIconSizeChanged() {
                // Passes true so cached icons are reloaded once the new size is applied.
                ResourceHandler.this.updateIconSize(true);
            }

            @Override
            public final void onIconBackPlateChanged() {
                // A back plate change affects every icon, so all cached icons are marked invalid
                // and queued again.
                ResourceHandler.this.reloadIcons();
            }

            @Override
            public final void onIconPackChanged() {
                ResourceHandler.this.updateIconPack(true);
            }

            @Override
            public final void onIconScalingChanged() {
            }

            @Override
            public final void onOnlineSuggestionsStatusChanged(boolean enabled) {
            }

            @Override
            public final void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
            }

            @Override
            public final void onResourcesChanged() {
            }

            @Override
            public final void onShowLabelsInStageChanged() {
            }

            @Override
            public final void onUserSettingsLoaded() {
            }
        };
        userSettings.addUserSettingsListener(this.mUserSettingsListener);
    }

    /**
     * Copies the entries first, because updateResource and the loads it queues can change the
     * cache during the walk. Only entries whose current resource is an IconResource are refreshed,
     * and each keeps its old icon until doLoad replaces it.
     */
    final synchronized void reloadIcons() {
        Iterator<Map.Entry<Item, ResourceCacheItem>> iterator = new ArrayList<Map.Entry<Item, ResourceCacheItem>>(this.mResourceCache.mResources.entrySet()).iterator();
        while (iterator.hasNext()) {
            Map.Entry<Item, ResourceCacheItem> entry = iterator.next();
            if (!(entry.getValue().getResource() instanceof IconResource)) continue;
            this.updateResource(entry.getKey());
        }
    }

    /**
     * Never blocks: returns the cached resource, or the item's default while an asynchronous load
     * is queued. An entry marked invalid is still returned as is, because only a missing resource
     * triggers a load here; a null item gives null.
     */
    public final ResourceItem getResource(Item item) {
        if (item == null) {
            return null;
        }
        ResourceCacheItem resourceCacheItem = this.mResourceCache.getResource(item);
        ResourceItem resourceItem = resourceCacheItem != null ? resourceCacheItem.getResource() : null;
        if (resourceItem == null) {
            resourceItem = this.getDefaultResource(item);
            // Skips queuing when any request already waits for this item, so repeated calls create
            // only one load.
            if (!this.hasItemPendingResourceLoad(item)) {
                this.loadResource(item);
            }
        }
        return resourceItem;
    }

    /**
     * Synchronous counterpart of getResource, run on the calling thread; it reloads when there is
     * no entry, when the entry holds the default, or when the entry is marked invalid.
     */
    public final ResourceItem fetchResource(Item item) {
        if (item == null) {
            return null;
        }
        ResourceCacheItem resourceCacheItem = this.mResourceCache.getResource(item);
        ResourceItem resourceItem = resourceCacheItem != null ? resourceCacheItem.getResource() : null;
        boolean needsLoad = resourceItem == null || resourceItem.isDefault() || resourceCacheItem.mInvalid;
        if (!needsLoad) return resourceItem;
        try {
            // doLoad caches the result only if the item was pending, so an item nobody queued is
            // loaded and returned but not stored.
            resourceItem = this.doLoad(item);
            return resourceItem;
        }
        catch (Throwable throwable) {
            // On failure the earlier cached value is returned: possibly a default, an invalid
            // entry, or null.
            Log.w("ResourceHandler", "Couldn't fetch item:" + item.mStorageId);
            return resourceItem;
        }
    }

    /**
     * Releases, without forcing, every cached resource produced by the given loader id. While this
     * runs, mDirtyLoaderId stops doLoad and updateDynamicResource from caching new results of that
     * loader, so a load that finishes mid-release is not stored.
     */
    public final void releaseAllResourcesForLoader(final int loaderId) {
        synchronized (this.mDirtyLock) {
            this.mDirtyLoaderId = loaderId;
        }
        final ArrayList<Item> loaderItems = new ArrayList<Item>();
        this.mResourceCache.forEach(new ResourceCache.IteratorAction(){

            @Override
            public final void executeAction(Item item, ResourceCacheItem resourceCacheItem) {
                if (resourceCacheItem.mLoaderId == loaderId) {
                    loaderItems.add(item);
                }
            }
        });
        if (!loaderItems.isEmpty()) {
            // Removing these from pending first means an in-flight load for them sees removed as
            // false in doLoad and does not cache; their batch requests still complete.
            this.removePendingItems(loaderItems);
            for (Item item : loaderItems) {
                this.releaseResource(item, false);
            }
        }
        synchronized (this.mDirtyLock) {
            // Clears the marker so results of this loader are cached again.
            this.mDirtyLoaderId = Integer.MIN_VALUE;
            return;
        }
    }

    public final void addOnResourceLoadedCallback(OnResourceLoadedCallback onResourceLoadedCallback, Handler handler) {
        this.mResourceLoadedCallbacks.registerObserver(onResourceLoadedCallback, handler);
    }

    public final void removeOnResourceLoadedCallback(OnResourceLoadedCallback onResourceLoadedCallback) {
        this.mResourceLoadedCallbacks.unregisterObserver(onResourceLoadedCallback);
    }

    /**
     * Returns the LoadRequest; with no callback or handler it is never posted.
     */
    public final LoadRequest loadResource(Item item) {
        return this.loadResources(Collections.singletonList(item), (OnResourceBatchLoadedCallback)null, null);
    }

    public final LoadRequest loadResources(Collection<Item> collection) {
        return this.loadResources(collection, (OnResourceBatchLoadedCallback)null, null);
    }

    /**
     * Queues loading for items without a valid cache entry and returns the request that is posted
     * to handler once all of them are done. Example: 5 items, with 2 cached and 1 pending
     * elsewhere, leave 2; batchSize is 2 / 1 = 2, the loop runs once with batchEnd 2, one loader
     * takes both items, and the remainder check 2 < 2 is false. With nothing left to load,
     * addPendingItems has already posted the request or stored it with an empty list, and no
     * loader starts.
     */
    public final LoadRequest loadResources(Collection<Item> collection, OnResourceBatchLoadedCallback onResourceBatchLoadedCallback, Handler handler) {
        LoadRequest loadRequest = new LoadRequest(onResourceBatchLoadedCallback, handler);
        List<Item> list = this.addPendingItems(collection, loadRequest);
        // Split the items into loader batches; any remainder goes into a final batch.
        int batchSize = list.size() / 1;
        int batchEnd = 0;
        if (batchSize > 0) {
            for (int i = 0; i <= 0; ++i) {
                batchEnd = 0 + batchSize;
                List<Item> batch = list.subList(0, batchEnd);
                this.startLoading(new ResourceItemsLoader(batch));
            }
        }
        if (batchEnd < list.size()) {
            List<Item> remainder = list.subList(batchEnd, list.size());
            this.startLoading(new ResourceItemsLoader(remainder));
        }
        return loadRequest;
    }

    /**
     * Force-releases each item first, so where the loader agrees the entry is gone and
     * addPendingItems reloads it; an item whose loader keeps a valid entry is skipped by the load.
     */
    public final LoadRequest updateResources(Collection<Item> collection, OnResourceBatchLoadedCallback onResourceBatchLoadedCallback, Handler handler) {
        for (Item item : collection) {
            this.releaseResource(item, true);
        }
        return this.loadResources(collection, onResourceBatchLoadedCallback, handler);
    }

    /**
     * Marks the entry invalid instead of removing it, so getResource keeps returning the old
     * resource until the new one replaces it, while addPendingItems still accepts the item.
     */
    public final void updateResource(Item item) {
        ResourceCacheItem resourceCacheItem = this.mResourceCache.getResource(item);
        if (resourceCacheItem != null) {
            resourceCacheItem.mInvalid = true;
        }
        this.loadResource(item);
    }

    /**
     * Asks the item's loader to refresh an already cached resource, on the calling thread; items
     * with no cached resource or no loader are ignored.
     */
    public final void updateDynamicResource(Item item) {
        ResourceLoader resourceLoader = this.mLoaderFactory.getResourceLoader(item.getClass());
        ResourceCacheItem resourceCacheItem = this.mResourceCache.getResource(item);
        ResourceItem resourceItem = resourceCacheItem != null ? resourceCacheItem.getResource() : null;
        if (resourceLoader != null && resourceItem != null) {
            resourceItem = resourceLoader.updateResource(item, resourceItem);
            synchronized (this.mDirtyLock) {
                int loaderId = resourceLoader.getLoaderId();
                // Observers are notified only when an entry existed just before the put; null is
                // passed as the old entry, so the replaced resource is not released here.
                if (resourceItem != null && this.mDirtyLoaderId != loaderId && this.updateResourceCache(item, resourceItem, loaderId) != null) {
                    this.notifyResourceLoaded(item, resourceItem, null);
                }
                return;
            }
        }
    }

    /**
     * Uses the loader recorded in the cache entry, not the one for the item's class; forceRelease
     * is passed on, and the entry is removed only when that loader reports the release.
     */
    final void releaseResource(Item item, boolean forceRelease) {
        ResourceCacheItem resourceCacheItem = this.mResourceCache.getResource(item);
        if (resourceCacheItem != null) {
            ResourceLoader resourceLoader = this.mLoaderFactory.getResourceLoader(resourceCacheItem.mLoaderId);
            if (resourceLoader != null && resourceLoader.releaseResource(forceRelease, item, resourceCacheItem.getResource(), this.mPreloader)) {
                this.mResourceCache.removeResource(item);
            }
        }
    }

    /**
     * Null when no loader is registered for the item's class.
     */
    final ResourceItem getDefaultResource(Item item) {
        ResourceLoader resourceLoader = this.mLoaderFactory.getResourceLoader(item.getClass());
        if (resourceLoader != null) {
            return resourceLoader.getDefaultResource(this.mContext, item);
        }
        return null;
    }

    /**
     * If the executor rejects the task, its items leave the pending map, which also posts the
     * callbacks of any requests left empty.
     */
    private void startLoading(ResourceItemsLoader resourceItemsLoader) {
        try {
            this.mExecutor.execute(resourceItemsLoader);
            return;
        }
        catch (Exception exception) {
            this.removePendingItems(resourceItemsLoader.mItems);
            return;
        }
    }

    /**
     * Returns the items that need a load: those without a cache entry or with an invalid one,
     * minus items already pending under any request. Example: for A, B and C, where A is cached
     * and valid and B is pending elsewhere, it returns [C] and maps the request to a copy of [C].
     * If everything is pending elsewhere, a request with a callback and handler is stored with an
     * empty list, and removePendingItem posts it the next time any pending item is removed.
     */
    private synchronized List<Item> addPendingItems(Collection<Item> collection, LoadRequest loadRequest) {
        ArrayList<Item> itemsToLoad = new ArrayList<Item>();
        for (Item item : collection) {
            ResourceCacheItem resourceCacheItem = this.mResourceCache.getResource(item);
            if (resourceCacheItem != null && !resourceCacheItem.mInvalid) continue;
            itemsToLoad.add(item);
        }
        if (!itemsToLoad.isEmpty()) {
            itemsToLoad.removeAll(this.getPendingItems());
            if (!itemsToLoad.isEmpty()) {
                this.mPendingItems.put(loadRequest, new ArrayList<Item>(itemsToLoad));
            } else if (loadRequest.mCallback != null && loadRequest.mHandler != null) {
                this.mPendingItems.put(loadRequest, new ArrayList<Item>(itemsToLoad));
            }
        } else {
            // Nothing needed loading, so the request is posted at once.
            ResourceHandler.notifyResourceBatchLoaded(loadRequest);
        }
        return itemsToLoad;
    }

    private synchronized void removePendingItems(List<Item> list) {
        for (Item item : list) {
            this.removePendingItem(item);
        }
    }

    /**
     * Removes the item from every request's list and completes each request whose list is now
     * empty, including those stored empty earlier. It returns whether the item was found, which
     * doLoad uses to decide whether to cache.
     */
    final synchronized boolean removePendingItem(Item item) {
        boolean removed = false;
        HashSet<LoadRequest> emptiedRequests = new HashSet<LoadRequest>();
        for (Map.Entry<LoadRequest, List<Item>> entry : this.mPendingItems.entrySet()) {
            List<Item> list = entry.getValue();
            removed |= list.remove(item);
            if (!list.isEmpty()) continue;
            emptiedRequests.add(entry.getKey());
        }
        // Requests are removed after the entry loop, because removing them inside it would break
        // the iteration.
        for (LoadRequest loadRequest : emptiedRequests) {
            ResourceHandler.notifyResourceBatchLoaded(loadRequest);
            this.mPendingItems.remove(loadRequest);
        }
        return removed;
    }

    /**
     * Cancels completion callbacks already posted but not yet run, then forgets all pending work;
     * loads still running afterwards find their item missing and are not cached.
     */
    public final synchronized void clearPendingItems() {
        Iterator<LoadRequest> iterator = this.mPendingItems.keySet().iterator();
        while (iterator.hasNext()) {
            LoadRequest loadRequest = iterator.next();
            if (loadRequest.mHandler == null) continue;
            loadRequest.mHandler.removeCallbacks(loadRequest);
        }
        this.mPendingItems.clear();
    }

    /**
     * Flat copy of all pending items across requests, so callers can use it after the lock is
     * released.
     */
    private synchronized List<Item> getPendingItems() {
        ArrayList<Item> pendingItems = new ArrayList<Item>();
        Iterator iterator = this.mPendingItems.values().iterator();
        while (iterator.hasNext()) {
            pendingItems.addAll((List<? extends Item>)iterator.next());
        }
        return pendingItems;
    }

    /**
     * Linear scan over every pending list.
     */
    private synchronized boolean hasItemPendingResourceLoad(Item item) {
        boolean found = false;
        Iterator<List<Item>> iterator = this.mPendingItems.values().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().contains(item)) continue;
            found = true;
            break;
        }
        return found;
    }

    /**
     * Loads one item on the calling thread through the loader for its class and returns the result
     * even when it is not cached. The result is stored and broadcast only if the item was still
     * pending, the result is non-null and its loader is not being released; the entry it replaces
     * is then released after notification. With no loader, the item just leaves the pending map
     * and null is returned.
     */
    final ResourceItem doLoad(Item item) {
        boolean removed = false;
        ResourceLoader resourceLoader = this.mLoaderFactory.getResourceLoader(item.getClass());
        ResourceItem resourceItem = null;
        if (resourceLoader != null) {
            resourceItem = resourceLoader.getResource(this.mContext, item, this.mPreloader);
            // Done before caching, so batch requests complete even when the result is null or
            // discarded.
            removed = this.removePendingItem(item);
            synchronized (this.mDirtyLock) {
                int loaderId = resourceLoader.getLoaderId();
                if (removed && resourceItem != null && this.mDirtyLoaderId != loaderId) {
                    ResourceCacheItem resourceCacheItem = this.updateResourceCache(item, resourceItem, loaderId);
                    this.notifyResourceLoaded(item, resourceItem, resourceCacheItem);
                }
            }
        } else {
            this.removePendingItem(item);
        }
        return resourceItem;
    }

    /**
     * Observers receive the new resource through the handlers they registered with.
     */
    private void notifyResourceLoaded(final Item item, final ResourceItem resourceItem, final ResourceCacheItem resourceCacheItem) {
        this.mResourceLoadedCallbacks.notifyObservers(new ObserverList.DispatchRunnable(){

            @Override
            public final void run(Object observer) {
                OnResourceLoadedCallback onResourceLoadedCallback = (OnResourceLoadedCallback)observer;
                onResourceLoadedCallback.onResourceLoaded(item, resourceItem);
            }
        });
        // Release the resource that was replaced in the cache, once, on the main thread after the
        // observers posted above have received the new one.
        if (resourceCacheItem != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable(){

                @Override
                public final void run() {
                    ResourceLoader resourceLoader = ResourceHandler.this.mLoaderFactory.getResourceLoader(resourceCacheItem.mLoaderId);
                    if (resourceLoader != null) {
                        resourceLoader.releaseResource(true, item, resourceCacheItem.getResource(), ResourceHandler.this.mPreloader);
                    }
                }
            });
        }
    }

    /**
     * Replaces the item's entry with a fresh valid one and returns the previous entry, or null if
     * there was none, as Map.put does.
     */
    private ResourceCacheItem updateResourceCache(Item item, ResourceItem resourceItem, int loaderId) {
        ResourceCacheItem resourceCacheItem = new ResourceCacheItem(resourceItem, loaderId);
        return this.mResourceCache.mResources.put(item, resourceCacheItem);
    }

    /**
     * Requests without both a callback and a handler have nobody to tell and are skipped.
     */
    private static void notifyResourceBatchLoaded(LoadRequest loadRequest) {
        if (loadRequest.mCallback != null && loadRequest.mHandler != null) {
            loadRequest.mHandler.post(loadRequest);
        }
    }

    /**
     * For each cached item matching both the user and one of packageNames, tells the loader for
     * the item's class that its resource is unavailable; cache entries are kept.
     */
    @Override
    public final void onPackagesUnavailable(final String[] packageNames, final UserHandle userHandle) {
        this.mResourceCache.forEach(new ResourceCache.IteratorAction(){

            @Override
            public final void executeAction(Item item, ResourceCacheItem resourceCacheItem) {
                if (Objects.equals(userHandle, item.getUser()) && HomeUtils.arrayContains(packageNames, item.getPackageName())) {
                    ResourceLoader resourceLoader = ResourceHandler.this.mLoaderFactory.getResourceLoader(item.getClass());
                    if (resourceLoader != null) {
                        resourceLoader.resourceUnavailable(resourceCacheItem.getResource());
                    }
                }
            }
        });
    }

    /**
     * Same matching as onPackagesUnavailable, but it reports suspension to the loader.
     */
    @Override
    public final void onPackagesSuspended(final String[] packageNames, final UserHandle userHandle) {
        this.mResourceCache.forEach(new ResourceCache.IteratorAction(){

            @Override
            public final void executeAction(Item item, ResourceCacheItem resourceCacheItem) {
                if (Objects.equals(userHandle, item.getUser()) && HomeUtils.arrayContains(packageNames, item.getPackageName())) {
                    ResourceLoader resourceLoader = ResourceHandler.this.mLoaderFactory.getResourceLoader(item.getClass());
                    if (resourceLoader != null) {
                        resourceLoader.resourceSuspended(resourceCacheItem.getResource());
                    }
                }
            }
        });
    }

    /**
     * Before a package changes, every cached item of that package, for any user, leaves the
     * pending map and is force-released through its loader.
     */
    @Override
    public final void onPrepareForPackageChange(final String packageName) {
        final ArrayList<Item> packageItems = new ArrayList<Item>();
        this.mResourceCache.forEach(new ResourceCache.IteratorAction(){

            @Override
            public final void executeAction(Item item, ResourceCacheItem resourceCacheItem) {
                if (packageName.equals(item.getPackageName())) {
                    packageItems.add(item);
                }
            }
        });
        if (!packageItems.isEmpty()) {
            this.removePendingItems(packageItems);
            for (Item item : packageItems) {
                this.releaseResource(item, true);
            }
        }
    }

    /**
     * These package callbacks need no cache work here and are empty.
     */
    @Override
    public final void onWidgetsAdded(String packageName, UserHandle userHandle) {
    }

    @Override
    public final void onPackagesAvailable(String[] packageNames, UserHandle userHandle) {
    }

    @Override
    public final void onPackageAdded(String packageName, UserHandle userHandle) {
    }

    @Override
    public final void onPackageChanged(String packageName, UserHandle userHandle) {
    }

    @Override
    public final void onPackageRemoved(String packageName, UserHandle userHandle) {
    }

    @Override
    public final void onPackagesUnsuspended(String[] packageNames, UserHandle userHandle) {
    }

    /**
     * Reloads shortcut items of this package and user, plus folders that the folder manager
     * reports as showing a shortcut item of this package in their miniature, each with a forced
     * release.
     */
    @Override
    public final void onShortcutsChanged(String packageName, UserHandle userHandle) {
        ArrayList<Item> itemsToUpdate = new ArrayList<Item>();
        for (Item item : this.mResourceCache.keySet()) {
            if (item instanceof ShortcutItem) {
                if (!userHandle.equals(item.getUser()) || !packageName.equals(item.getPackageName())) continue;
                itemsToUpdate.add(item);
                continue;
            }
            if (!(item instanceof FolderItem) || !this.mFolderManager.isAnyFolderMiniatureShortcutItem((FolderItem)item, packageName)) continue;
            itemsToUpdate.add(item);
        }
        this.updateResources(itemsToUpdate, null, null);
    }

    @Override
    public final void onShortcutsDeleted(ArrayList<ShortcutKey> shortcutKeys) {
    }

    /**
     * Like onShortcutsChanged but across all packages: every shortcut item, and every folder whose
     * miniature holds any shortcut item.
     */
    @Override
    public final void onShortcutsReloaded() {
        ArrayList<Item> itemsToUpdate = new ArrayList<Item>();
        for (Item item : this.mResourceCache.keySet()) {
            if (!(item instanceof ShortcutItem) && (!(item instanceof FolderItem) || !this.mFolderManager.isAnyFolderMiniatureShortcutItem((FolderItem)item))) continue;
            itemsToUpdate.add(item);
        }
        this.updateResources(itemsToUpdate, null, null);
    }

    /**
     * Applies mIconBitmapSize only when it differs from the last applied size. Icon loaders get a
     * new IconInfo and have their loading, default and back-plate bitmaps cleared under their own
     * lock; the icon pack and folder icon data are then updated on mExecutor, and when reloadIcons
     * is true, onPostExecute refreshes the cached icons.
     */
    @SuppressLint("StaticFieldLeak")
    public final void updateIconSize(final boolean reloadIcons) {
        final int iconSize = this.mUserSettings.mIconBitmapSize;
        if (this.mIconSize != iconSize) {
            this.mIconSize = iconSize;
            this.mIconNormalizer = new IconNormalizer(this.mContext, iconSize);
            final IconNormalizer iconNormalizer = this.mIconNormalizer;
            for (ResourceLoader resourceLoader : this.mLoaderFactory.getResourceLoaders()) {
                if (!(resourceLoader instanceof IconResourceLoader)) continue;
                IconResourceLoader iconResourceLoader = (IconResourceLoader)resourceLoader;
                synchronized (iconResourceLoader.mIconLock) {
                    iconResourceLoader.mIconInfo = new IconResourceLoader.IconInfo(iconSize, iconNormalizer);
                    iconResourceLoader.mLoadingBitmap = null;
                    iconResourceLoader.mDefaultBitmap = null;
                    iconResourceLoader.mBackPlateIcon = null;
                }
            }
            // Running on mExecutor places this after loads already queued and before any queued
            // later.
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected final Void doInBackground(Void ... params) {
                    IconPack iconPack = ResourceHandler.this.mIconPack;
                    if (iconPack != null) {
                        // Recreate the icon pack only if it was loaded for another icon size
                        ResourceHandler.this.mIconPack = iconSize != iconPack.mIconSize ? new IconPack(iconPack.mContext, iconPack.mResources, iconPack.mPackageName, iconPack.mIconMap, iconPack.mIconBacks, iconPack.mIconMasks, iconPack.mIconUpons, iconPack.mIconScale, iconSize, iconPack.mFolderBack, iconPack.mFolderMask, iconPack.mFolderUpon, iconPack.mFolderScale, iconPack.mFolderLayout) : iconPack;
                    }
                    FolderIconUtils.getInstance(ResourceHandler.this.mContext).updateIconData(iconSize, false);
                    return null;
                }

                @Override
                protected final void onPostExecute(Void result) {
                    // onPostExecute runs on the main thread, so reloadIcons is invoked from there.
                    if (reloadIcons) {
                        ResourceHandler.this.reloadIcons();
                    }
                }

            }.executeOnExecutor(this.mExecutor, new Void[0]);
        }
    }

    /**
     * Reads the chosen pack name from settings on mExecutor; an empty or missing name clears the
     * pack. The pack, loaded at the current mIconSize, is given to this handler, to each
     * IconResourceLoader and to FolderIconUtils under their locks before folder icon data is
     * recomputed; then reloadIcons refreshes cached icons if asked.
     */
    @SuppressLint("StaticFieldLeak")
    public final void updateIconPack(final boolean reloadIcons) {
        new AsyncTask<Void, Object, Void>(){

            @Override
            protected final Void doInBackground(Void ... params) {
                String iconPackName = UserSettings.readString(ResourceHandler.this.mContext, UserSettings.Setting.CURRENT_ICON_PACK);
                final int iconSize = ResourceHandler.this.mIconSize;
                final IconPack iconPack = !TextUtils.isEmpty(iconPackName) ? IconPack.load(ResourceHandler.this.mContext, iconPackName, iconSize) : null;
                ResourceHandler.this.mIconPack = iconPack;
                for (ResourceLoader resourceLoader : ResourceHandler.this.mLoaderFactory.getResourceLoaders()) {
                    if (!(resourceLoader instanceof IconResourceLoader)) continue;
                    IconResourceLoader iconResourceLoader = (IconResourceLoader)resourceLoader;
                    synchronized (iconResourceLoader.mIconLock) {
                        iconResourceLoader.mIconPack = iconPack;
                    }
                }
                FolderIconUtils folderIconUtils = FolderIconUtils.getInstance(ResourceHandler.this.mContext);
                synchronized (folderIconUtils.mLock) {
                    folderIconUtils.mIconPack = iconPack;
                }
                folderIconUtils.updateIconData(iconSize, true);
                return null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                if (reloadIcons) {
                    ResourceHandler.this.reloadIcons();
                }
            }

        }.executeOnExecutor(this.mExecutor, new Void[0]);
    }

    /**
     * Snapshot of every cached item with its resource, using the item's default where the entry
     * holds none; list stays null, so no item is filtered out.
     */
    public final Map<Item, ResourceItem> getResources() {
        final HashMap<Item, ResourceItem> resources = new HashMap<Item, ResourceItem>();
        final List<Item> list = null;
        this.mResourceCache.forEach(new ResourceCache.IteratorAction(){

            @Override
            public final void executeAction(Item item, ResourceCacheItem resourceCacheItem) {
                if (item == null) {
                    return;
                }
                if (list != null && !list.contains(item)) {
                    return;
                }
                ResourceItem resourceItem = resourceCacheItem.getResource();
                resources.put(item, resourceItem != null ? resourceItem : ResourceHandler.this.getDefaultResource(item));
            }
        });
        return resources;
    }
}
