/*
 * Lets a loader fetch and release an Item's resource through the preloader passed into
 * ResourceLoader calls.
 */
package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Resource cache preloader.
 */
public interface ResourcePreloader {

    ResourceItem getResource(Item item);

    void releaseResource(Item item);

}
