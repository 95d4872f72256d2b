/*
 * Collects the App Tray's customized items into a paged cache and persists them together with a
 * sort mode read from the customization. handleKey reads the sort order from the "app-tray" group,
 * while onAddItem, onRemoveItem, addActivity and addFolder edit the cache. The cache's page
 * capacity is the number of grid cells on a page. getItems flattens the cache into a list,
 * dropping empty cells, and store writes that list under "apptray" along with the parsed sort
 * mode.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.sonyericsson.home.R;
import com.velnenor.grid.GridSpan;
import com.velnenor.grid.GridSpanUtils;
import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.PagedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible for parsing the customization resources and prepare the settings for
 * the apptray page.
 */
public final class AppTrayCustomization extends PageViewCustomization {
    /**
     * supportsGroup returns false for any group name not in this array.
     */
    private static final String[] SUPPORTED_TAGS = {
            "activities",
            "app-tray",
            "folders",
            "remove-folders"
    };

    /**
     * The sort mode from the customization, own order by default.
     */
    private AppTrayPreferenceManager.SortMode mSortMode = AppTrayPreferenceManager.SortMode.OWN_ORDER;

    /**
     * The storage to use when storing the items from the data file.
     */
    private final Storage mStorage;
    /**
     * Cache used while parsing the customization resources.
     */
    private final PagedList<Item> mCache;
    /**
     * The number of cells on the page.
     */
    private final int mNumberOfCellsOnPage;

    /**
     * Creates the customization for the app tray.
     */
    public AppTrayCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage) {
        super(context, packageHandler, folderManager);

        // Calculate the number of cells on the page
        int size = 0;
        // A customized grid span takes precedence; only when it is null are the default column and
        // row resources used, so 5 columns by 4 rows gives 20 cells per page.
        GridSpan gridSpan = GridSpanUtils.getCustomizedGridSpan(context.getResources());
        if (gridSpan != null) {
            size = gridSpan.columns * gridSpan.rows;
        } else {
            Resources res = context.getResources();
            final int cols = res.getInteger(R.integer.apptray_default_grid_columns);
            final int rows = res.getInteger(R.integer.apptray_default_grid_rows);
            size = cols * rows;
        }
        mNumberOfCellsOnPage = size;

        mStorage = storage;
        // Pages hold at most mNumberOfCellsOnPage items, the same limit onAddItem clamps positions
        // to and store passes to storage.
        mCache = new PagedList<Item>(mNumberOfCellsOnPage);
    }

    @Override
    public void clearData() {
        // Wipes both the stored "apptray" items and the App Tray preferences, which include the
        // sort mode that store writes.
        mStorage.clearPageView("apptray");
        AppTrayPreferenceManager.clearPreferences(mContext);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.apptray_customization_id);
    }

    @Override
    protected boolean supportsGroup(String group) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, group);
    }

    @Override
    protected boolean handleKey(String group, HashMap<String, String> attributes) {
        // Any group other than "app-tray" returns false here.
        if ("app-tray".equals(group)) {
            String setOrder = attributes.get("sorting-order");
            if (setOrder != null) {
                // An unknown sorting-order value throws IllegalArgumentException and falls back to
                // own order; a missing attribute leaves the current mode unchanged.
                try {
                    mSortMode = AppTrayPreferenceManager.SortMode.getSortMode(setOrder);
                } catch (IllegalArgumentException ex) {
                    // For an invalid app tray sort order mode fall back to OWN ORDER.
                    mSortMode = AppTrayPreferenceManager.SortMode.OWN_ORDER;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // Since && binds tighter than ||, this accepts 0 up to mNumberOfCellsOnPage - 1, or
        // exactly -1, which onAddItem treats as having no fixed place and appends.
        return location.position >= 0 && location.position < mNumberOfCellsOnPage ||
                location.position == -1;
    }

    @Override
    protected boolean onAddItem(Item item) {
        // Items with no location, or with position -1, skip placement and go to the end of the
        // cache through addLast.
        if (item.mLocation != null && item.mLocation.position != -1) {
            PagedList<Item> pageViewCache = mCache;
            int page = item.mLocation.page;
            int pos = item.mLocation.position;

            // Pages are appended until the requested page index exists, so page 3 on an empty
            // cache creates four pages.
            while (page >= pageViewCache.mPages.size()) {
                pageViewCache.addPageLast();
            }

            // Positions are clamped into the page, so with 20 cells a position of 25 becomes 19.
            if (pos >= pageViewCache.mMaxPageSize) {
                pos = pageViewCache.mMaxPageSize - 1;
            } else if (pos < 0) {
                pos = 0;
            }

            int itemsOnPage = pageViewCache.getPageSize(page);

            // For example, with 2 items on the page and pos 5, nulls fill indices 2 to 4 and the
            // item lands at index 5; these nulls are gaps that getItems later skips.
            if (pos > itemsOnPage) {
                // The Items placed in the page is not consecutive (no hole or the hole begins later)
                // Fill in the missing nulls first
                for (int i = itemsOnPage; i <= pos - 1; i++) {
                    pageViewCache.addToPage(page, null);
                }

                pageViewCache.addToPage(page, item);
            } else if (pos < itemsOnPage && pageViewCache.get(page, pos) == null) {
                // Place in existing hole
                pageViewCache.set(page, pos, item);
            } else {
                // The cell is occupied, or pos equals the page's item count, so insert places the
                // item at pos; an occupied cell's item is not replaced.
                pageViewCache.insert(page, pos, item);
            }
        } else {
            mCache.addLast(item);
        }

        return true;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        boolean result = false;

        // Removal repeats until nothing matches, so every occurrence leaves the cache; the result
        // is true if at least one was removed.
        while (mCache.remove(item)) {
            result = true;
        }

        return result;
    }

    @Override
    protected boolean supportsGooglePlayContainer(String container) {
        // Only entries with no container are supported.
        return container == null;
    }

    @Override
    protected XmlResourceParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_apptray);
    }

    @Override
    protected XmlResourceParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_apptray);
    }

    @Override
    protected void removeOverlappingItems(Item item) {
    }

    @Override
    protected boolean addActivity(int containerType, int containerId, int page, int position,
            String sortByTitle, String packageName, String className) {
        removeActivityItem(packageName, className);

        // Any earlier entry for this activity is removed first, so listing it again does not leave
        // two copies in the cache.
        return super.addActivity(containerType, containerId, page, position, sortByTitle,
                packageName, className);
    }

    @Override
    protected boolean addFolder(int containerType, int containerId, int page, int position,
            String id, String title, String sortByTitle) {
        FolderItem folderItem = new FolderItem(title, id);
        folderItem.setPageViewName("apptray");
        // Remove if present as this will overwrite previous located folder entries.
        onRemoveItem(folderItem);
        return super.addFolder(containerType, containerId, page, position, id, title, sortByTitle);
    }

    @Override
    protected List<Item> getItems() {
        List<Item> items = new ArrayList<Item>();
        final PagedList<Item> itemStore = mCache;
        int maxPageSize = itemStore.mMaxPageSize;

        for (int i = 0; i < itemStore.mPages.size(); i++) {
            List<Item> page = itemStore.mPages.get(i);

            if (page == null) {
                continue;
            }

            // Walking each page and skipping nulls closes the gaps onAddItem created. Each kept
            // item is stamped with the page and index it holds in the cache, and its grid column
            // and row are reset to 0.
            for (int j = 0; j < maxPageSize; j++) {
                if (j >= page.size()) {
                    break;
                }

                Item item = itemStore.get(i, j);

                if (item != null) {
                    item.mLocation.page = i;
                    item.mLocation.position = j;
                    item.mLocation.grid.col = 0;
                    item.mLocation.grid.row = 0;
                    items.add(item);
                }
            }
        }

        return items;
    }

    @Override
    protected void store(List<Item> items) {
        // The cell count is stored with the items, then the sort mode parsed in handleKey is
        // written synchronously.
        mStorage.insertPageViewItems("apptray", items, mNumberOfCellsOnPage);

        // Store the sort mode.
        AppTrayPreferenceManager.storeCustomizationSortOrderSync(mContext, mSortMode);
    }

    @Override
    protected String getPageViewName() {
        // The same name is used for storage in clearData and store, and for folders in addFolder.
        return "apptray";
    }
}
