/*
 * Finds replacements for the all-apps, stage and folder views, where only activity items can be
 * replaced. The base class's chain-following loop calls getNewItemFromReplacementMap once per
 * mapped old item. This class builds a new ActivityItem from the mapped target and accepts it only
 * if that activity is installed, stamping it with the view name and the old item's location.
 * Validation and unregistration do no extra work.
 */
package com.velnenor.home.replacements;

import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.PackageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ReplacementManager implementation for All Apps, Stage and Folders.
 */
public class AppsReplacementManager extends ReplacementManager {

    /**
     * The view name given by the factory ("apptray", "stage" or "folder"), stamped on every
     * accepted replacement.
     */
    protected final String mPageViewName;

    public AppsReplacementManager(Context context, PackageHandler packageHandler, String pageViewName, ReplacementsXmlParser parser) {
        super(context, packageHandler, parser);
        mPageViewName = pageViewName;
    }

    @Override
    public Item getNewItemFromReplacementMap(Map<Item, Item> map, Item oldItem, ItemLocation location) {
        Item newItem = map.get(oldItem);
        Item item = null;
        if (newItem instanceof ActivityItem) {
            // The user comes from the old item, so the replacement lands in the same profile as
            // the item it replaces.
            UserHandle userHandle = oldItem.getUser();
            String packageName = newItem.getPackageName();
            String className = getClassNameFromItem(newItem);
            if (userHandle != null && packageName != null && className != null) {
                ActivityItem replacement = new ActivityItem(packageName, className, userHandle);
                // Returning null here, for a null location or an activity that is not installed,
                // makes the caller move on to the next link in the replacement chain.
                if (location != null && mPackageHandler.isActivityInstalled(replacement)) {
                    replacement.setPageViewName(mPageViewName);
                    replacement.setLocation(location);
                    item = replacement;
                }
            }
        }
        return item;
    }

    /**
     * Returns a new list with the same items, so the result never shares the list passed in.
     */
    @Override
    public List<Item> validateItems(List<Item> items) {
        //noop
        return new ArrayList<Item>(items);
    }

    @Override
    public boolean isItemReplaceable(Item item) {
        return item instanceof ActivityItem;
    }

    @Override
    public void unregisterItems(List<Item> items) {
        //noop
    }
}
