/*
 * Contract for a loader that produces, releases, deletes and updates the ResourceItems of Items,
 * identified by an int loader id. Loaders are registered per Item class in ResourceLoaderFactory,
 * and ResourceCacheItem finds its loader by the stored id to release its resource.
 */
package com.velnenor.home.model;

import android.content.Context;

import com.velnenor.home.data.Item;

/**
 * Provides Resources for Items used by the app.
 */
public interface ResourceLoader {

    /**
     * Should differ between registered loaders, because ResourceLoaderFactory returns the first
     * loader whose id matches.
     */
    int getLoaderId();

    ResourceItem getResource(Context context, Item item, ResourcePreloader preloader);

    /**
     * ResourceCacheItem always passes false for hasSuspended.
     */
    boolean releaseResource(boolean hasSuspended, Item item, ResourceItem resourceItem,
            ResourcePreloader handler);

    boolean deleteResource(Item item, ResourceItem resourceItem, ResourcePreloader handler);

    /**
     * Returns the default resource for the item.
     */
    ResourceItem getDefaultResource(Context context, Item item);

    void resourceSuspended(ResourceItem resourceItem);

    void resourceUnavailable(ResourceItem resourceItem);

    ResourceItem updateResource(Item item, ResourceItem resourceItem);
}
