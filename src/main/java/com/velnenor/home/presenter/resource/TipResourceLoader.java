/*
 * Supplies a single kind of tip resource whose title and info strings are read from the app's
 * string resources. getResource and getDefaultResource both build it the same way, so the loaded
 * state and the default state look the same. The other lifecycle hooks do nothing: updates return
 * the resource unchanged, and deletion and release always report true.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;

/**
 * A {@link ResourceLoader} implementation for tips.
 */
public final class TipResourceLoader implements ResourceLoader {

    /** {@inheritDoc} */
    @Override
    public int getLoaderId() {
        return R.id.tip_resource_loader;
    }

    /** {@inheritDoc} */
    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader value) {
        // The item and preloader are ignored; every call creates a new TipResource from the
        // current resources.
        return createResource(context);
    }

    /** {@inheritDoc} */
    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        return createResource(context);
    }

    private static ResourceItem createResource(Context context) {
        ResourceItem resource;
        Resources res = context.getResources();
        String title = res.getString(R.string.home_hint_my_home_screen_title);
        String info = res.getString(R.string.home_hint_my_home_screen_info);
        resource = new TipResource(title, info);
        return resource;
    }

    /** {@inheritDoc} */
    @Override
    public ResourceItem updateResource(Item item, ResourceItem resource) {
        return resource;
    }

    /** {@inheritDoc} */
    @Override
    public boolean deleteResource(Item item, ResourceItem resource, ResourcePreloader value) {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean releaseResource(boolean referenced, Item item, ResourceItem resource,
            ResourcePreloader value) {
        // Returns true no matter the referenced flag, since the resource holds only two strings.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void resourceUnavailable(ResourceItem item) {
    }

    /** {@inheritDoc} */
    @Override
    public void resourceSuspended(ResourceItem item) {
    }

}
