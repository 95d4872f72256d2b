/*
 * Loads labels and icons for internal function items from each item's own context. It falls back
 * to the launcher icon when the item has no icon id or the drawable fails to load. Placeholders
 * use the loading icon with an empty label. Updates return the resource unchanged, and the
 * unavailable and suspended callbacks do nothing.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;

/**
 * A class that will handle loading and unloading of internal function icons.
 */
public final class InternalFunctionResourceLoader extends IconResourceLoader {

    public InternalFunctionResourceLoader(Context context) {
        super(context);
    }

    @Override
    public int getLoaderId() {
        return R.id.internal_function_resource_loader;
    }

    @Override
    protected Bitmap loadDefaultIcon(IconInfo iconInfo) {
        // Load default application icon
        return IconUtilities.createIconFromDrawable(mContext, R.mipmap.homescreen_application_launcher, iconInfo.dpi, iconInfo.size);
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader resourcePreloader) {
        InternalFunctionItem internalItem = (InternalFunctionItem)item;
        // The label and icon resource ids belong to the item's context, not this loader's.
        Context packContext = internalItem.mContext;
        String label = packContext.getResources().getString(internalItem.mLabelResourceId);
        Bitmap icon = null;
        // An icon id of 0 means the item has no icon, so the drawable load is skipped.
        if (internalItem.mIconResourceId != 0) {
            IconInfo iconInfo = getIconInfo();
            icon = IconUtilities.createIconFromDrawable(packContext, internalItem.mIconResourceId, iconInfo.dpi, iconInfo.size);
        }
        boolean isDefault = false;
        // Also covers a drawable load that returned null. The fallback is flagged as default so
        // callers can tell it apart from a real icon.
        if (icon == null) {
            icon = getDefaultIcon();
            isDefault = true;
        }
        return new InternalFunctionResource(label, icon, isDefault);
    }

    @Override
    public ResourceItem updateResource(Item item, ResourceItem resourceItem) {
        return resourceItem;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Use an empty name and the loading icon to start with.
        return new InternalFunctionResource("", getLoadingIcon(), true);
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem, ResourcePreloader
            resourcePreloader) {
        // Reports false, unlike the folder and promise loaders, which report true.
        return false;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
    }

    @Override
    public void resourceSuspended(ResourceItem resourceItem) {
    }

    @Override
    public boolean releaseResource(boolean deleted, Item item, ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        // Returns the caller's flag unchanged, since nothing is held per item.
        return deleted;
    }
}
