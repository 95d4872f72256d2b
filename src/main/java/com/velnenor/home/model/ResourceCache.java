package com.velnenor.home.model;

import com.velnenor.home.data.Item;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resource cache for Item resources to handle resource loading and releasing.
 * This cache implementation is internally thread-safe, but still leaves synchronization of compound
 * operations to the caller.
 */
public final class ResourceCache {

    /**
     * Initial capacity is 100. Lookups depend on Item equals and hashCode.
     */
    public final ConcurrentHashMap<Item, ResourceCacheItem> mResources =
            new ConcurrentHashMap<Item, ResourceCacheItem>(100);

    ResourceCache() {
    }

    public final ResourceCacheItem removeResource(Item item) {
        return mResources.remove(item);
    }

    public final ResourceCacheItem getResource(Item item) {
        return mResources.get(item);
    }

    /**
     * The walk is weakly consistent: entries added or removed during it may or may not be seen,
     * and it never throws ConcurrentModificationException.
     */
    public final void forEach(IteratorAction action) {
        for (Map.Entry<Item, ResourceCacheItem> cacheEntry : mResources.entrySet()) {
            action.executeAction(cacheEntry.getKey(), cacheEntry.getValue());
        }
    }

    /**
     * This is a live view of the map, so removing a key here also removes its cache entry.
     */
    public final Set<Item> keySet() {
        return mResources.keySet();
    }

    public interface IteratorAction {
        void executeAction(Item item, ResourceCacheItem resourceCacheItem);
    }
}
