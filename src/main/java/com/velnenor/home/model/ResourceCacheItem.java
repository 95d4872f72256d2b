package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Internal class for holding a resource fetched from a provider.
 * Instance of this class is put in the ResourceCache.
 */
public final class ResourceCacheItem {

    private ResourceItem mResource;

    /**
     * Used at release time to look the loader up again through ResourceLoaderFactory.
     */
    final int mLoaderId;

    volatile boolean mInvalid = false;

    public ResourceCacheItem(ResourceItem resource, int loaderId) {
        mResource = resource;
        mLoaderId = loaderId;
    }

    public synchronized ResourceItem getResource() {
        return mResource;
    }

    /**
     * Returns false when no registered loader has mLoaderId. hasSuspended is always passed as
     * false here.
     */
    public synchronized boolean releaseResource(Item item, ResourceLoaderFactory
            resourceLoaderFactory, ResourcePreloader preloader) {
        ResourceLoader resourceLoader = resourceLoaderFactory.getResourceLoader(mLoaderId);
        return resourceLoader != null && resourceLoader.releaseResource(false, item, mResource,
                preloader);
    }
}
