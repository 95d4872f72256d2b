/*
 * Builds folder resources. For each folder it asks the folder manager for the miniature items,
 * resolves each one through the resource preloader, collects their icon bitmaps and hands them
 * with the badge to a FolderResource, which composes the folder icon on its first getBitmap call.
 * Updates replace the badge in place. Releasing the folder releases each child item's resource
 * through the same preloader, and deleting also drops the folder manager's cached folder.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderUtil;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.resources.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that will handle loading and unloading of folders and folder icons.
 */
public final class FolderResourceLoader extends IconResourceLoader {

    /**
     * Source of the miniature items and badges, and owner of the cached folder that is removed on
     * delete.
     */
    private final FolderManager mFolderManager;

    /**
     * Constructs a folder resource loader.
     *
     * @param context the Android context.
     * @param folderManger a folder manager.
     */
    public FolderResourceLoader(Context context, FolderManager folderManger) {
        super(context);
        mFolderManager = folderManger;
    }

    @Override
    public int getLoaderId() {
        return R.id.folder_resource_loader;
    }

    @Override
    protected Bitmap loadDefaultIcon(IconInfo iconInfo) {
        int folderBackgroundRes;
        // Picks the folder background drawable from the resources. getDefaultIcon caches the
        // result in mDefaultBitmap, so this runs only while that field is empty.
        if (FolderUtil.hasFolderBackgroundV2(ResourceUtils.getResources(mContext))) {
            folderBackgroundRes = R.drawable.home_folder_folder_v2;
        } else {
            folderBackgroundRes = R.drawable.home_folder_folder_v3;
        }
        return IconUtilities.createIconFromDrawable(mContext, folderBackgroundRes, iconInfo.dpi, iconInfo.size);
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader resourcePreloader) {
        // The cast throws ClassCastException for any item that is not a FolderItem.
        FolderItem folder = (FolderItem)item;
        List<Item> folderItems = mFolderManager.getFolderItemMiniatures(folder);
        List<Bitmap> folderIcons = null;
        // A null or empty miniature list leaves folderIcons null, so FolderResource keeps its
        // copied default background instead of composing an icon.
        if (folderItems != null && folderItems.size() > 0) {
            List<ResourceItem> resources = new ArrayList<>(folderItems.size());
            for (Item folderItem : folderItems) {
                // Children the preloader returns null for are skipped, so the composed icon can
                // use fewer bitmaps than there are miniatures.
                ResourceItem resource = resourcePreloader.getResource(folderItem);
                if (resource != null) {
                    resources.add(resource);
                }
            }

            folderIcons = getBitmaps(resources);
        }

        // The badge is looked up by the folder's unique id, the same key updateResource uses
        // later.
        BadgeData badge = mFolderManager.getBadgeData(item.mUniqueId);
        // The full miniature list is stored in the resource so releaseResource can release each of
        // these children later, including any that were skipped above.
        return new FolderResource(context, folder.mName, folderIcons, folderItems, badge);
    }

    @Override
    public ResourceItem updateResource(Item item, ResourceItem resourceItem) {
        if (resourceItem instanceof FolderResource) {
            FolderResource folderResource = (FolderResource) resourceItem;
            // Default resources are built without a badge and are left untouched. Only real folder
            // resources get their badge replaced with the manager's current data.
            if (!resourceItem.isDefault()) {
                folderResource.mBadge = mFolderManager.getBadgeData(item.mUniqueId);
            }
        }
        return resourceItem;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        FolderItem folder = (FolderItem)item;
        return new FolderResource(context, folder.mName, getDefaultIcon());
    }

    @Override
    public boolean releaseResource(boolean releasePersistedResources, Item item,
            ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        FolderResource folderResource = (FolderResource) resourceItem;

        // A null resource is tolerated and releases nothing. Otherwise each miniature item stored
        // at build time is released through the preloader.
        List<Item> folderItems = folderResource != null ? folderResource.mFolderItems : null;
        if (folderItems != null) {
            for (Item folderItem : folderItems) {
                resourcePreloader.releaseResource(folderItem);
            }
        }

        // Always reports success, whether or not anything was released.
        return true;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem,
            ResourcePreloader resourcePreloader) {
        FolderItem folder = (FolderItem)item;
        // Children are released first, then the folder is evicted from the manager's cache.
        releaseResource(true, folder, resourceItem, resourcePreloader);
        mFolderManager.removeCachedFolder(folder);
        return true;
    }

    @Override
    public void resourceUnavailable(ResourceItem resourceItem) {
        // No cache so nothing to do
    }

    @Override
    public void resourceSuspended(ResourceItem resourceItem) {
        // No cache so nothing to do
    }

    /**
     * Go through the list of {@link ResourceItem}'s and pick out their bitmaps.  Returned list will
     * have same size or smaller as the input list.
     */
    private static List<Bitmap> getBitmaps(List<ResourceItem> resources) {
        // Example: given three resources, where one is not an IconResource and one returns a null
        // bitmap, the result is a one-element list. The remaining bitmaps keep their input order.
        List<Bitmap> favoriteAppsBmp = new ArrayList<>(resources.size());
        for (ResourceItem resource : resources) {
            Bitmap iconBmp = null;
            if (resource instanceof IconResource) {
                iconBmp = ((IconResource) resource).getBitmap();
            }
            if (iconBmp != null) {
                favoriteAppsBmp.add(iconBmp);
            }
        }
        return favoriteAppsBmp;
    }
}
