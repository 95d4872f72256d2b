/*
 * Process-wide registry, created lazily by getFactory, that maps an Item class to its
 * ResourceLoader and finds loaders by exact class or by loader id.
 */
package com.velnenor.home.model;

import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton factory for the application to access loaders.
 */
public final class ResourceLoaderFactory {

    /**
     * Keyed by exact class, so a loader registered for a superclass is not found for a subclass.
     * Registering the same class again replaces the earlier loader.
     */
    public final ConcurrentHashMap<Class<? extends Item>, ResourceLoader> mLoaders =
            new ConcurrentHashMap<Class<? extends Item>, ResourceLoader>();
    private static ResourceLoaderFactory sFactory;

    private ResourceLoaderFactory() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ResourceLoaderFactory getFactory() {
        if (sFactory == null) {
            sFactory = new ResourceLoaderFactory();
        }
        return sFactory;
    }

    public final void registerLoader(Class<? extends Item> clazz, ResourceLoader loader) {
        mLoaders.put(clazz, loader);
    }

    public final ResourceLoader getResourceLoader(Class<? extends Item> clazz) {
        return mLoaders.get(clazz);
    }

    /**
     * Linear scan over the values that returns null when nothing matches. With duplicate ids,
     * whichever loader the map iterates first is returned.
     */
    public final ResourceLoader getResourceLoader(int loaderId) {
        Collection<ResourceLoader> loaderValues = mLoaders.values();
        for (ResourceLoader loader: loaderValues) {
            if (loader.getLoaderId() == loaderId) {
                return loader;
            }
        }
        return null;
    }

    public final List<ResourceLoader> getResourceLoaders() {
        // Returns a copy, so callers can change the list without touching the registry.
        return new ArrayList<ResourceLoader>(mLoaders.values());
    }
}
