/*
 * Caches one resource per item in a concurrent map, so add, lookup, removal and clearing may run
 * on different threads; entries can be walked either through a per-entry callback or through a key
 * iterator.
 */
package com.velnenor.home.model;

import com.velnenor.home.data.Item;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link ConcurrentHashMap} implementation of {@link ResourceCache}.
 */
public class ResourceCacheImpl implements ResourceCache {

    private final ConcurrentHashMap<Item, ResourceCacheItem> mResources;

    /**
     * Creates a new instance.
     *
     * @param initialCapacity The initial capacity for the cache.
     */
    ResourceCacheImpl(int initialCapacity) {
        mResources = new ConcurrentHashMap<>(initialCapacity);
    }

    @Override
    public boolean addResource(Item item, ResourceCacheItem resource) {
        // Returns true only when an earlier resource for the item was replaced, so a first add
        // returns false; a null item or resource throws NullPointerException.
        return mResources.put(item, resource) != null;
    }

    @Override
    public ResourceCacheItem removeResource(Item item) {
        return mResources.remove(item);
    }

    @Override
    public void clear() {
        mResources.clear();
    }

    @Override
    public ResourceCacheItem getResource(Item item) {
        return mResources.get(item);
    }

    @Override
    public boolean containsResource(Item item) {
        return mResources.containsKey(item);
    }

    @Override
    public void iterate(IteratorAction iteratorAction) {
        Set<Map.Entry<Item, ResourceCacheItem>> entrySet = mResources.entrySet();
        // The entry view is weakly consistent: it never throws ConcurrentModificationException and
        // may or may not reflect changes made during the loop.
        for (Map.Entry<Item, ResourceCacheItem> entry : entrySet) {
            iteratorAction.executeAction(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Iterator<Item> itemIterator() {
        // The key set is a live view, so removing through this iterator also removes the item's
        // resource from the cache.
        return mResources.keySet().iterator();
    }

}
