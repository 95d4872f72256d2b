/*
 * Builds the app tray's starting layout from product customization XML, using a default settings
 * resource and a custom settings resource. Activities and folders are collected into a paged
 * in-memory cache, where each page holds columns × rows items. The overridden hooks accept only
 * the listed groups, read the app-tray sorting-order attribute, check positions against one page's
 * cell count, and place or remove items in the cache. store() then turns the cache into a flat
 * list in page and index order, writes it to storage under the apptray key, and saves the chosen
 * sort mode.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.customization.ProductCustomizationView;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.PagedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * A class that handles product customization specific to AppTray.
 */
public class AppTrayProductCustomization extends ProductCustomizationView {

    /**
     * Group names that supportsGroup accepts through inArray; any other group name is reported as
     * unsupported.
     */
    private static final String[] SUPPORTED_TAGS = new String[] {
            "activities",
            "app-tray",
            "folders",
            "remove-folders"
    };

    private final Storage mStorage;
    /**
     * Starts as OWN_ORDER and changes only when an app-tray group carries a sorting-order
     * attribute; store() persists whatever value it holds at that point.
     */
    private AppTrayPreferenceManager.SortMode mSortMode;
    private final int mColSpan;
    private final int mRowSpan;
    private final PagedList<Item> mCache;

    /**
     * Creates an AppTrayProductCustomization instance.
     *
     * @param context The context to use.
     * @param packageHandler The package handler to use.
     * @param folderManager The folder manager to use.
     * @param storage The storage to use.
     * @param resources The resources to use.
     */
    public AppTrayProductCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resources) {
        super(context, packageHandler, folderManager);
        mSortMode = SortMode.OWN_ORDER;
        mColSpan = resources.getInteger(R.integer.apptray_grid_columns);
        mRowSpan = resources.getInteger(R.integer.apptray_grid_rows);
        mStorage = storage;
        // The page capacity is the grid cell count, so a 4-column, 5-row grid gives 20 items per
        // page.
        mCache = new PagedList<Item>(mColSpan * mRowSpan);
    }

    @Override
    public String getName() {
        return "Apptray product customization";
    }

    @Override
    public void clearData() {
        // Clears both the stored apptray item list and the app tray preferences, so no earlier
        // sort mode survives alongside an emptied layout.
        mStorage.clear("apptray");
        AppTrayPreferenceManager.clearPreferences(mContext);
    }

    /**
     * Returns the customization id of the resources used by this class.
     *
     * @param context the context to use.
     * @return The customization id.
     */
    public static int getCustomizationId(Context context) {
        return context.getResources().getInteger(R.integer.apptray_customization_id);
    }

    @Override
    public int getCustomizationIdentifier() {
        return getCustomizationId(mContext);
    }

    @Override
    protected boolean supportsGroup(String groupName) {
        return inArray(SUPPORTED_TAGS, groupName);
    }

    @Override
    protected boolean handleKey(String groupName, HashMap<String, String> attributes) {
        // Returns true for app-tray even when it has no sorting-order attribute, so the group
        // still counts as handled. Every other group returns false.
        if ("app-tray".equals(groupName)) {
            String sortingString = attributes.get("sorting-order");
            if (sortingString != null) {
                // Unknown values fall back to OWN_ORDER inside convertSortMode rather than keeping
                // the earlier mode.
                mSortMode = convertSortMode(sortingString);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void removeOverlappingItems(Item item) {
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // The page number is not checked here, only the position within a page. With 20 cells,
        // positions 0 to 19 pass, 20 fails, and -1 passes because it means no fixed slot.
        return (location.position >= 0 && location.position < mColSpan * mRowSpan)
                || location.position == -1;
    }

    @Override
    protected boolean onAddItem(Item item) {
        ItemLocation location = item.getLocation();

        // An item with an explicit position is inserted at its page and position. An item with no
        // location or with position -1 goes to the end, because addNewItemsLast always returns
        // true.
        if (location != null && item.getLocation().position != -1) {
            mCache.expandInsert(location.page, location.position, item);
        } else {
            if (addNewItemsLast()) {
                mCache.addLast(item);
            } else {
                mCache.addInFirstAvailableLocation(item);
            }
        }
        return true;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        boolean ret = false;
        // remove is repeated until it returns false, so every occurrence is dropped. The result is
        // true if at least one call succeeded.
        while (mCache.remove(item)) {
            ret = true;
        }
        return ret;
    }

    @Override
    protected String getPageViewName() {
        return "apptray";
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        XmlPullParser xml = null;
        try {
            // Returns null after logging a warning when the resource is missing.
            xml = HomeApplication.getResourceManager(mContext).getXml(
                    R.xml.default_settings_apptray);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        XmlPullParser xml = null;
        try {
            // Returns null after logging a warning when the resource is missing.
            xml = HomeApplication.getResourceManager(mContext).getXml(
                    R.xml.custom_settings_apptray);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected boolean addActivity(int page, int pos, int col, int row, String id, String activityName,
            String packageName) {
        // A lookup item is built from the package and activity names so that existing occurrences
        // in the tray and in folders are removed before super adds it at the new place.
        ActivityItem activityItem = new ActivityItem(packageName, activityName);
        // Remove existing occurrences
        removeItem(activityItem);
        removeItemFromFolders(activityItem);
        return super.addActivity(page, pos, col, row, id, activityName, packageName);
    }

    @Override
    protected boolean addFolder(int page, int pos, int col, int row, String id, String title, String folderType) {
        FolderItem folderItem = new FolderItem(title, id);
        // The page view name is set to apptray before removeItem, so the lookup item carries the
        // same view as items added here.
        folderItem.setPageViewName(getPageViewName());
        removeItem(folderItem);
        return super.addFolder(page, pos, col, row, id, title, folderType);
    }

    @Override
    protected List<Item> getItems() {
        List<Item> itemList = new ArrayList<Item>();

        // Each item's location is overwritten in place with its cache page and index, and the grid
        // cell is reset to 0,0. For example, the fourth slot of page 1 becomes page 1, position 3.
        // Null slots are skipped, so the stored positions can have gaps.
        int maxPageSize = mCache.getMaxPageSize();

        for (int page = 0; page < mCache.getNumberOfPages(); page++) {
            List<Item> currentPage = mCache.getPage(page);
            if (currentPage != null) {
                // The index is bounded by both the page capacity and the page's actual size.
                for (int itemIndex = 0; itemIndex < maxPageSize
                        && itemIndex < currentPage.size(); itemIndex++) {
                    Item item = mCache.get(page, itemIndex);
                    if (item != null) {
                        ItemLocation itemLocation = item.getLocation();
                        itemLocation.page = page;
                        itemLocation.position = itemIndex;
                        itemLocation.grid.col = 0;
                        itemLocation.grid.row = 0;
                        itemList.add(item);
                    }
                }
            }
        }

        return itemList;
    }

    @Override
    protected void store() {
        // The items are written first, then the sort mode is saved synchronously.
        mStorage.insertPageViewItems("apptray", getItems());
        storeSortOrder(mSortMode);
    }

    private void storeSortOrder(SortMode sortMode) {
        AppTrayPreferenceManager.storeSortOrderSync(mContext, sortMode);
    }

    /**
     * Both "free" and any unrecognized string map to OWN_ORDER.
     */
    private SortMode convertSortMode(String sorting) {
        SortMode sortMode = SortMode.OWN_ORDER;
        if ("free".equals(sorting)) {
            sortMode = SortMode.OWN_ORDER;
        } else if ("alpha".equals(sorting)) {
            sortMode = SortMode.ALPHABETICAL;
        } else if ("most-used".equals(sorting)) {
            sortMode = SortMode.MOST_USED;
        } else if ("recent-inst".equals(sorting)) {
            sortMode = SortMode.RECENTLY_INSTALLED;
        } else if ("work".equals(sorting)) {
            sortMode = SortMode.WORK;
        }
        return sortMode;
    }

    /**
     * Controls whether new items should be put at the end of the app-tray.
     * @return True if new items should be added last in the apptray.
     */
    private boolean addNewItemsLast() {
        // Always true, so the addInFirstAvailableLocation branch in onAddItem is never taken.
        return true;
    }

}
