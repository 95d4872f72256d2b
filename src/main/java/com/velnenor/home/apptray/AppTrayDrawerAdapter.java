/*
 * Builds one flat list for the app tray drawer by chaining several section adapters, each preceded
 * by a header row served by TitleAdapter. Nothing is built until the model reports it is loaded;
 * initialize then posts a Worker task whose onExecute fills a title-to-items map through
 * AppTrayDrawerLoadHelper and whose onFinish turns it into sections in a fixed order. After that,
 * model stat changes, sort-mode changes and user-profile changes edit the shared item data in
 * place: badge text, backgrounds and color filters. An item counts as disabled exactly when it
 * carries a disabled color filter, and each flip of that state is reported to the
 * AppTrayDrawerListener.
 */
package com.velnenor.home.apptray;

import static com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_ALPHABETICAL;
import static com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED;
import static com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_GET_APP_1;
import static com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_GET_APP_2;
import static com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_MOST_USED;
import static com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_OWN_ORDER;
import static com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_UNINSTALL;
import static com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_WORK;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType;
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.model.OnUserProfilesChangedListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.settings.UserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter class for the AppTrayDrawerView.
 */
public class AppTrayDrawerAdapter extends BaseAdapter implements ModelObserver,
        OnUserProfilesChangedListener {

    /**
     * Sections keyed by their title. The LinkedHashMap keeps insertion order, which is the display
     * order, and the n-th section must match the n-th title in mTitleAdapter because getView uses
     * the number of skipped sections as the header index.
     */
    private final Map<String, SectionAdapter> mSectionAdapters = new LinkedHashMap<String, SectionAdapter>();
    /**
     * Runs the load tasks posted by initialize and setAndroidWorkItemVisibility; onDestroy calls
     * cancelAll on it.
     */
    private final Worker mWorker = new Worker("AppTrayDrawerWorker", 10);

    private final TitleAdapter mTitleAdapter;
    private final AppTrayDrawerLoadHelper mLoadHelper;
    private final Context mContext;
    private final AppTrayModel mAppTrayModel;
    private final PackageHandler mPackageHandler;

    /**
     * Last downloaded count written to the badge. New stats are compared against it, so the badge
     * and filters change only when the count changes. A zero count draws the downloaded item
     * disabled unless its sort mode is selected.
     */
    private int mNumberOfDownloadedItems;
    /**
     * Last work count written to the badge; a zero count disables the work item in the same way,
     * unless the work sort mode is selected.
     */
    private int mNumberOfWorkItems;
    /**
     * True when the tray has folders or at least one downloaded app; when false the uninstall item
     * gets the disabled filter.
     */
    private boolean mUninstallItemIsEnabled;
    /**
     * Updates from the stat listener and from profile changes are ignored until this reaches
     * STATE_INITIALIZED, which is set only at the end of the load task's onFinish.
     */
    private int mState = STATE_UNINITIALIZED;
    private AppTrayDrawerListener mAppTrayDrawerListener;
    /**
     * Last seen folder state, so onModelChanged acts only when it changes.
     */
    private boolean mAppTrayHasFolders;

    /**
     * The three states are only ever compared for equality, so their numeric values imply no
     * order.
     */
    private static final int STATE_UNINITIALIZED = 3;
    private static final int STATE_INITIALIZING = 4;
    private static final int STATE_INITIALIZED = 2;

    /**
     * Fallback passed to ThemeUtils and the header text color used before setupColorFilters sets
     * the theme color.
     */
    private static final int DEFAULT_THEME_ACCENT_COLOR = 0xFF33B5E5;

    /**
     * Constructor.
     *
     * @param context The context
     * @param appTrayModel The AppTray model
     * @param listener Listener for AppTrayDrawerAdapter
     * @param packageHandler The PackageHandler
     */
    public AppTrayDrawerAdapter(Context context, AppTrayModel appTrayModel,
            AppTrayDrawerListener listener, PackageHandler packageHandler) {
        // The title list stays empty until initialize's onFinish adds titles.
        mContext = context;
        mAppTrayModel = appTrayModel;
        mTitleAdapter = new TitleAdapter(context);

        // The cast requires the application context to be a HomeApplication; any other type throws
        // ClassCastException here.
        HomeApplication app = (HomeApplication) context.getApplicationContext();
        UserSettings userSettings = app.getUserSettings();
        mLoadHelper = new AppTrayDrawerLoadHelper(context, userSettings);

        // Stat updates arrive through mModelListener from now on; onDestroy removes it again.
        mAppTrayModel.addAppTrayModelAppListener(mModelListener);
        mAppTrayDrawerListener = listener;

        mPackageHandler = packageHandler;
        // Lets the adapter add or remove the work item when profiles are added or removed.
        mPackageHandler.addUserProfilesChangedListener(this);
    }

    /**
     * Removes the model listener, clears data structures and cancels ongoing jobs.
     */
    public void onDestroy() {
        mPackageHandler.removeUserProfilesChangedListener(this);
        // The section lists are the same list objects the load helper filled, so clearing them
        // here empties those lists as well.
        for (SectionAdapter sectionAdapter : mSectionAdapters.values()) {
            sectionAdapter.mItemDataList.clear();
        }
        mSectionAdapters.clear();
        mTitleAdapter.clearTitles();
        mAppTrayModel.removeAppTrayModelAppListener(mModelListener);
        mWorker.cancelAll();
        // Later calls to enableColorFilters check for null, so state changes after destruction are
        // no longer reported.
        mAppTrayDrawerListener = null;
    }

    @Override
    public Object getItem(int position) {
        // Each section takes 1 header row plus its items. Example with sections of 3 and 2 items:
        // position 2 is item 1 of the first section; position 4 fails 4 < 4, becomes 0 and returns
        // the second section's title. A position past the end returns null.
        Object object = null;
        for (String key : mSectionAdapters.keySet()) {
            SectionAdapter sectionAdapter = mSectionAdapters.get(key);
            // Add one position for header
            int count = 1 + sectionAdapter.getCount();
            // Position is header
            if (position == 0) {
                object = key;
                break;
            } else if (position < count) {
                // Position is inside SectionAdapter.
                object = sectionAdapter.getItem(position - 1);
                break;
            } else {
                // Position is after this adapter, move on to next
                position -= count;
            }
        }
        return object;
    }

    @Override
    public int getCount() {
        // Headers are counted even when TitleAdapter hides them; with sections of 3 and 2 items
        // the count is 4 + 3 = 7.
        int nbrOfItems = 0;
        for (SectionAdapter sectionAdapter : mSectionAdapters.values()) {
            // Add one item for header
            nbrOfItems += 1 + sectionAdapter.getCount();
        }
        return nbrOfItems;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a header and type 1 is an item, matching TitleAdapter and SectionAdapter.
        // ListView recycles convertView by type, so each sub-adapter only receives views it
        // inflated itself.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays IGNORE_ITEM_VIEW_TYPE for a position past the last section.
        int type = IGNORE_ITEM_VIEW_TYPE;
        for (String key : mSectionAdapters.keySet()) {
            SectionAdapter sectionAdapter = mSectionAdapters.get(key);
            // Add one position for header
            int count = 1 + sectionAdapter.getCount();
            // Position is header
            if (position == 0) {
                type = 0;
                break;
            } else if (position < count) {
                // Position is inside SectionAdapter.
                type = 1;
                break;
            } else {
                // Position is after this adapter, move on to next
                position -= count;
            }
        }
        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows can't be clicked. A position past the end gives IGNORE_ITEM_VIEW_TYPE, which
        // is not 0, so it counts as enabled.
        return getItemViewType(position) != 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Counts the sections already skipped, which gives the index of the header in
        // mTitleAdapter when position lands on a header.
        int headerPosition = 0;
        for (String key : mSectionAdapters.keySet()) {
            SectionAdapter sectionAdapter = mSectionAdapters.get(key);
            // Add one position for header
            int count = 1 + sectionAdapter.getCount();
            // Position is header
            if (position == 0) {
                view = mTitleAdapter.getView(headerPosition, convertView, parent);
                break;
            } else if (position < count) {
                // Position is inside SectionAdapter. Get view from SectionAdapter.
                view = sectionAdapter.getView(position - 1, convertView, parent);
                break;
            } else {
                // Position is after this adapter, move on to next
                position -= count;
                headerPosition++;
            }
        }
        return view;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever sections change size.
        return position;
    }

    /**
     * Returns the current number of downloaded items.
     *
     * @return int The Number of downloaded items
     */
    public int getNumberOfDownloadedItems() {
        return mNumberOfDownloadedItems;
    }

    /**
     * Returns the current number of work items.
     *
     * @return int The Number of work items
     */
    public int getNumberOfWorkItems() {
        return mNumberOfWorkItems;
    }

    private final AppTrayModelAppStatListener mModelListener = new AppTrayModelAppStatListener() {
        @Override
        public void onAppTrayModelStatChanged(int totalNbrOfActivities,
                int totalNbrOfDownloadedActivities, int totalNbrOfWorkActivities) {
            // Forwards the downloaded and work counts; handleApptrayAppStatChange does not use the
            // total number of activities.
            handleApptrayAppStatChange(totalNbrOfActivities, totalNbrOfDownloadedActivities,
                    totalNbrOfWorkActivities);
        }
    };

    private void handleApptrayAppStatChange(int totalNbrOfActivities,
            int totalNbrOfDownloadedActivities, int totalNbrOfWorkActivities) {
        boolean changedDownloaded = updateNumberOfDownloadedItems(totalNbrOfDownloadedActivities);
        boolean changedWork = updateNumberOfWorkItems(totalNbrOfWorkActivities);

        // With a short-circuit OR, a changed downloaded count would skip updateNumberOfWorkItems
        // and leave the work badge stale.
        if (changedDownloaded | changedWork) { // Bitwise OR to call two methods
            notifyDataSetChanged();
            // Runs after the downloaded count is stored, because the uninstall state is derived
            // from that count.
            updateUninstallItemIsEnabled();
        }
    }

    private boolean updateNumberOfDownloadedItems(int totalNbrOfDownloadedActivities) {
        // Before initialization this returns false and stores nothing; initialize's onFinish sets
        // the count itself.
        if (mState == STATE_INITIALIZED
                && totalNbrOfDownloadedActivities != mNumberOfDownloadedItems) {
            mNumberOfDownloadedItems = totalNbrOfDownloadedActivities;
            // Formatted with the default locale, so the badge digits follow the device locale.
            String nbrOfItems = String.format(
                    Locale.getDefault(),
                    "%d",
                    mNumberOfDownloadedItems);
            setBadgeText(
                    nbrOfItems,
                    mLoadHelper.getFiltersTitle(),
                    APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED);
            // The new count may cross zero, which switches the downloaded item's disabled filter
            // on or off.
            applyColorFilterOnDownloadedAndUninstallItemIfNeeded();
            return true;
        }
        return false;
    }

    private boolean updateNumberOfWorkItems(int totalNbrOfWorkActivities) {
        if (mState == STATE_INITIALIZED
                && totalNbrOfWorkActivities != mNumberOfWorkItems) {
            mNumberOfWorkItems = totalNbrOfWorkActivities;
            String workItems = String.format(
                    Locale.getDefault(),
                    "%d",
                    mNumberOfWorkItems);
            setBadgeText(
                    workItems,
                    mLoadHelper.getFiltersTitle(),
                    APPTRAY_DRAWER_ITEM_TYPE_WORK);
            applyColorFilterOnWorkItemIfNeeded();
            return true;
        }
        return false;
    }

    private void setBadgeText(String text, String title, AppTrayDrawerItemType type) {
        // Does nothing if the section or the item is absent, for example when the work item is
        // hidden.
        SectionAdapter sectionAdapter = mSectionAdapters.get(title);
        if (sectionAdapter != null) {
            int position = sectionAdapter.getPosition(type);
            if (position != -1) {
                sectionAdapter.setBadgeText(text, position);
            }
        }
    }

    /**
     * Set up color filters. The get app items are associated with a disabled
     * color filter if disableItem is true. The items of the selected sort mode
     * are associated with a theme accent color filter.
     *
     * @param disableItem If true, items that need to be disabled will be disabled.
     *                    If false, the disabled color filter will be removed from
     *                    these items.
     */
    public void setupColorFilters(boolean disableItem) {
        // When disableItem is false the filter stays null, and passing null below removes any
        // disabled filter from the get-app items.
        LightingColorFilter disabledColorFilter = null;
        if (disableItem) {
            disabledColorFilter = createDisabledColorFilter();
        }

        int themeAccentColor = getThemeAccentColor();
        LightingColorFilter themeAccentColorFilter
                = createThemeAccentColorFilter(themeAccentColor);

        String title = mLoadHelper.getActionsTitle();
        SectionAdapter sectionAdapter = mSectionAdapters.get(title);

        // Set the color filter to the items of the selected sort mode
        SortMode sortMode = mAppTrayModel.getPreferences().getSortMode();
        // The selected sort mode item gets the accent filter and no disabled filter. It sits in
        // either the categories or the filters section; in the other section getPosition returns
        // -1 and the call does nothing.
        AppTrayDrawerItemType itemType = convertSortModeToItemType(sortMode);

        title = mLoadHelper.getCategoriesTitle();
        sectionAdapter = mSectionAdapters.get(title);
        enableColorFilters(itemType, sectionAdapter, null, themeAccentColorFilter);

        title = mLoadHelper.getFiltersTitle();
        sectionAdapter = mSectionAdapters.get(title);
        enableColorFilters(itemType, sectionAdapter, null, themeAccentColorFilter);

        // Runs after the accent step. When downloaded or work is not the selected mode, these
        // calls reset its filters: disabled if its count is zero and no accent. The selected item
        // is skipped, so it keeps its accent.
        applyColorFilterOnDownloadedAndUninstallItemIfNeeded();
        applyColorFilterOnWorkItemIfNeeded();

        title = mLoadHelper.getAppsTitle();
        sectionAdapter = mSectionAdapters.get(title);
        // Only the disabled filter matters for the get-app items; their accent filter is always
        // cleared.
        enableColorFilters(APPTRAY_DRAWER_ITEM_TYPE_GET_APP_1,
                sectionAdapter,
                disabledColorFilter,
                null);
        enableColorFilters(APPTRAY_DRAWER_ITEM_TYPE_GET_APP_2,
                sectionAdapter,
                disabledColorFilter,
                null);

        // The title adapter color must match the current theme accent color.
        mTitleAdapter.setTextColor(themeAccentColor);
        // Filters are read in SectionAdapter.getView, so views must be rebound to show them.
        notifyDataSetChanged();
    }

    /**
     * Set the correct color filter to the work item if necessary.
     */
    public void applyColorFilterOnWorkItemIfNeeded() {
        boolean isWorkSortModeSelected = (mAppTrayModel.getPreferences().getSortMode()
                        == SortMode.WORK);

        // When work is the selected sort mode, the work item keeps its accent filter and stays
        // enabled even at zero items.
        if (!isWorkSortModeSelected) {
            boolean workItemsEnabled = (mNumberOfWorkItems != 0);
            LightingColorFilter disabledColorFilter = createDisabledColorFilter();

            String title = mLoadHelper.getFiltersTitle();
            SectionAdapter sectionAdapter = mSectionAdapters.get(title);
            // A null disabled filter re-enables the item; enableColorFilters reports to the
            // listener only if the enabled state actually flips.
            enableColorFilters(
                    APPTRAY_DRAWER_ITEM_TYPE_WORK,
                    sectionAdapter,
                    workItemsEnabled ? null : disabledColorFilter,
                    null);
        }
    }

    /**
     * Set the correct color filter to the downloaded and uninstall item if necessary.
     */
    public void applyColorFilterOnDownloadedAndUninstallItemIfNeeded() {
        boolean isDownloadedSortModeSelected = (mAppTrayModel.getPreferences().getSortMode()
                == SortMode.RECENTLY_INSTALLED);

        // When recently installed is selected, neither the downloaded item nor the uninstall item
        // is touched here.
        if (!isDownloadedSortModeSelected) {
            boolean downloadedItemsEnabled = (mNumberOfDownloadedItems != 0);
            LightingColorFilter disabledColorFilter = createDisabledColorFilter();

            String title = mLoadHelper.getFiltersTitle();
            SectionAdapter sectionAdapter = mSectionAdapters.get(title);
            enableColorFilters(APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED,
                        sectionAdapter,
                        downloadedItemsEnabled ? null : disabledColorFilter,
                        null);
            title = mLoadHelper.getActionsTitle();
            sectionAdapter = mSectionAdapters.get(title);
            // The uninstall item follows mUninstallItemIsEnabled, which
            // updateUninstallItemIsEnabled or initialize must set first.
            enableColorFilters(APPTRAY_DRAWER_ITEM_TYPE_UNINSTALL,
                        sectionAdapter,
                        mUninstallItemIsEnabled ? null : disabledColorFilter,
                        null);
        }
    }

    private void enableColorFilters(AppTrayDrawerItemType type, SectionAdapter sectionAdapter,
            LightingColorFilter disabledFilter, LightingColorFilter themeAccentFilter) {
        // Replaces both filters of the matching item, and compares the enabled state before and
        // after so the listener hears only transitions. Example: an item with a disabled filter,
        // called with null, goes from false to true, and the listener gets (type, true).
        if (sectionAdapter != null) {
            int position = sectionAdapter.getPosition(type);
            if (position != -1) {
                // An item counts as enabled when it has no disabled color filter.
                boolean wasItemEnabled = !sectionAdapter.hasDisabledColorFilter(position);
                sectionAdapter.setColorFilter(disabledFilter, themeAccentFilter, position);
                boolean isItemEnabled = !sectionAdapter.hasDisabledColorFilter(position);

                if (wasItemEnabled != isItemEnabled) {
                    if (mAppTrayDrawerListener != null) {
                        mAppTrayDrawerListener.onAppTrayDrawerItemStateChanged(type, isItemEnabled);
                    }
                }
            }
        }
    }

    /**
     * Return true, unless an item with the corresponding
     * AppTrayDrawerItemType has a disabled color filter.
     * @param type The type to check.
     * @return True, the item is clickable. False, otherwise.
     */
    public boolean isItemClickable(AppTrayDrawerItemType type) {
        return !hasDisabledColorFilter(type);
    }

    private boolean hasDisabledColorFilter(AppTrayDrawerItemType type) {
        // The first section containing the type decides. A type found in no section counts as
        // having no disabled filter, so isItemClickable returns true for it.
        for (SectionAdapter sectionAdapter : mSectionAdapters.values()) {
            int position = sectionAdapter.getPosition(type);
            if (position != -1) {
                return sectionAdapter.hasDisabledColorFilter(position);
            }
        }
        return false;
    }

    private static LightingColorFilter createDisabledColorFilter() {
        // LightingColorFilter multiplies each color channel by the first argument and adds the
        // second, which is zero here.
        return new LightingColorFilter(0x806E6E6E, 0);
    }

    private static LightingColorFilter createThemeAccentColorFilter(int color) {
        // Multiplying by the accent color tints the drawable it is applied to.
        return new LightingColorFilter(color, 0);
    }

    private int getThemeAccentColor() {
        // DEFAULT_THEME_ACCENT_COLOR is passed to ThemeUtils as the default color.
        return ThemeUtils.getThemeColor(mContext, DEFAULT_THEME_ACCENT_COLOR);
    }

    public void updateSelectedSortModeItem(SortMode oldSortmode, SortMode newSortmode) {
        // Nothing changes when the old and new modes are equal.
        if (oldSortmode != newSortmode) {
            String categoriesTitle = mLoadHelper.getCategoriesTitle();
            SectionAdapter categoriesSectionAdapter = mSectionAdapters.get(categoriesTitle);
            String filtersTitle = mLoadHelper.getFiltersTitle();
            SectionAdapter filtersSectionAdapter = mSectionAdapters.get(filtersTitle);

            // Both sections exist only after initialization, so before it this method does
            // nothing.
            if (categoriesSectionAdapter != null && filtersSectionAdapter != null) {
                // Remove selection of old sort mode
                AppTrayDrawerItemType itemType = convertSortModeToItemType(oldSortmode);
                // The sort mode item lives in categories or filters, so categories is tried first
                // and filters only if the item was not found there. The null arguments remove the
                // selected background and the accent filter.
                if (!setSortModeBackgroundAndColorFilter(categoriesSectionAdapter, itemType,
                        null, null)) {
                    setSortModeBackgroundAndColorFilter(filtersSectionAdapter, itemType, null, null);
                }

                // Set selection to new sort mode
                itemType = convertSortModeToItemType(newSortmode);
                // The newly selected item gets the selected background and the accent filter. It
                // also loses any disabled filter, because enableColorFilters is called with null.
                Drawable drawable = mLoadHelper.getSelectedBackgroundDrawable();
                LightingColorFilter themeAccentColorFilter
                        = createThemeAccentColorFilter(getThemeAccentColor());

                if (!setSortModeBackgroundAndColorFilter(categoriesSectionAdapter, itemType,
                        drawable, themeAccentColorFilter)) {
                    setSortModeBackgroundAndColorFilter(filtersSectionAdapter, itemType, drawable,
                            themeAccentColorFilter);
                }
                // Update the work and downloaded disabled color filter because the item
                // type has changed.
                applyColorFilterOnDownloadedAndUninstallItemIfNeeded();
                // A previously selected downloaded or work item may now need its disabled filter,
                // for example leaving recently installed with zero downloads. Both methods skip
                // the newly selected item, so its accent filter stays.
                applyColorFilterOnWorkItemIfNeeded();
                notifyDataSetChanged();
            }
        }
    }

    private boolean setSortModeBackgroundAndColorFilter(SectionAdapter sectionAdapter,
            AppTrayDrawerItemType itemType,
            Drawable drawable, LightingColorFilter lightingColorFilter) {
        // Returns whether the item was found, which lets the caller fall back to the other
        // section.
        int position = sectionAdapter.getPosition(itemType);
        if (position != -1) {
            sectionAdapter.setBackgroundDrawable(drawable, position);
            enableColorFilters(itemType, sectionAdapter, null, lightingColorFilter);
            return true;
        }
        return false;
    }

    private AppTrayDrawerItemType convertSortModeToItemType(SortMode sortMode) {
        AppTrayDrawerItemType itemType;
        // Any sort mode not listed here, own order included, maps to the own-order item.
        switch (sortMode) {
            case RECENTLY_INSTALLED:
                itemType = APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED;
                break;
            case WORK:
                itemType = APPTRAY_DRAWER_ITEM_TYPE_WORK;
                break;
            case MOST_USED:
                itemType = APPTRAY_DRAWER_ITEM_TYPE_MOST_USED;
                break;
            case ALPHABETICAL:
                itemType = APPTRAY_DRAWER_ITEM_TYPE_ALPHABETICAL;
                break;
            default:
                itemType = APPTRAY_DRAWER_ITEM_TYPE_OWN_ORDER;
                break;
        }
        return itemType;
    }

    /**
     * Update the view with the launcher configuration, e.g., number of downloaded items.
     */
    public void updateConfiguration() {
        // Re-reads the current counts from the model; this also applies changes that arrived
        // before initialization, when the listener was ignoring them.
        handleApptrayAppStatChange(mAppTrayModel.getTotalNumberOfActivities(),
                mAppTrayModel.getNumberOfDownloadedActivities(),
                mAppTrayModel.getNumberOfWorkActivities());
    }

    @Override
    public void onModelChanged() {
        // Notifications before the model is loaded are ignored. The first loaded notification
        // starts initialize; later ones, including any while the load is running, only track the
        // folder state.
        if (mAppTrayModel.isLoaded()) {
            switch(mState) {
                case STATE_UNINITIALIZED:
                    initialize();
                    break;
                default:
                    boolean hasFolders = mAppTrayModel.hasFolders();
                    if (hasFolders != mAppTrayHasFolders) {
                        mAppTrayHasFolders = hasFolders;
                        // Folder state is one of the two inputs to whether the uninstall item is
                        // enabled.
                        updateUninstallItemIsEnabled();
                    }
                    break;
            }
        }
    }

    /**
     * Single item changes are not tracked; the drawer relies only on the aggregate counts and the
     * folder state.
     */
    @Override
    public void onModelItemChanged(Item item) {
    }

    private void initialize() {
        // The state check keeps a second call from starting a second load while the first is
        // pending.
        if (mState == STATE_UNINITIALIZED && mAppTrayModel.isLoaded()) {
            mState = STATE_INITIALIZING;
            // Filled by loadItemData in onExecute and read in onFinish, with one list per section
            // title.
            final Map<String, List<AppTrayDrawerItemData>> itemDataMap
                    = new HashMap<String, List<AppTrayDrawerItemData>>();
            // These values are captured when the task is posted, and onFinish stores these
            // captured counts. Stat changes that arrive while initializing are not applied until a
            // later change or updateConfiguration.
            final SortMode sortMode = mAppTrayModel.getPreferences().getSortMode();
            final int numberOfDownloadedItems
                    = mAppTrayModel.getNumberOfDownloadedActivities();
            final int numberOfWorkItems = mAppTrayModel.getNumberOfWorkActivities();
            mAppTrayHasFolders = mAppTrayModel.hasFolders();
            // Same rule as in updateUninstallItemIsEnabled: folders present, or at least one
            // downloaded item.
            mUninstallItemIsEnabled = mAppTrayHasFolders
                    || numberOfDownloadedItems != 0;
            mWorker.post(new Worker.Task() {
                @Override
                public void onExecute() {
                    // Work support is read when the task executes, not when it is posted.
                    boolean isAndroidWorkEnabled = mPackageHandler.isAndroidWorkEnabled();
                    mLoadHelper.loadItemData(sortMode, numberOfDownloadedItems,
                            numberOfWorkItems, itemDataMap, isAndroidWorkEnabled);
                }

                @Override
                public void onFinish() {
                    String actionsTitle = mLoadHelper.getActionsTitle();
                    String appsTitle = mLoadHelper.getAppsTitle();
                    String categoriesTitle = mLoadHelper.getCategoriesTitle();
                    String filtersTitle = mLoadHelper.getFiltersTitle();

                    // first section
                    List<AppTrayDrawerItemData>
                            itemDataList = itemDataMap.get(actionsTitle);
                    // Sections and titles are added in the same order: actions, categories,
                    // filters, then apps, so header indexes in getView line up. The actions title
                    // is added with showTitle false, so its header row is hidden but still takes
                    // one position.
                    SectionAdapter sectionAdapter = new SectionAdapter(mContext, itemDataList);
                    mSectionAdapters.put(actionsTitle, sectionAdapter);
                    mTitleAdapter.addTitle(actionsTitle, false);

                    // second section
                    itemDataList = itemDataMap.get(categoriesTitle);
                    sectionAdapter = new SectionAdapter(mContext, itemDataList);
                    mSectionAdapters.put(categoriesTitle, sectionAdapter);
                    mTitleAdapter.addTitle(categoriesTitle, true);

                    // third section
                    itemDataList = itemDataMap.get(filtersTitle);
                    sectionAdapter = new SectionAdapter(mContext, itemDataList);
                    mSectionAdapters.put(filtersTitle, sectionAdapter);
                    mTitleAdapter.addTitle(filtersTitle, true);

                    // fourth section
                    itemDataList = itemDataMap.get(appsTitle);
                    // The apps section is optional; when the helper produced no list for it,
                    // neither a section nor a title is added.
                    if (itemDataList != null) {
                        sectionAdapter = new SectionAdapter(mContext, itemDataList);
                        mSectionAdapters.put(appsTitle, sectionAdapter);
                        mTitleAdapter.addTitle(appsTitle, true);
                    }

                    // The counts are stored before setupColorFilters, so zero counts already give
                    // the disabled filters.
                    mNumberOfDownloadedItems = numberOfDownloadedItems;
                    mNumberOfWorkItems = numberOfWorkItems;
                    // Passing false leaves the get-app items enabled.
                    setupColorFilters(false);
                    // Set last, so stat and profile updates are applied only once sections and
                    // filters exist.
                    mState = STATE_INITIALIZED;
                }
            });
        }
    }

    @Override
    public void onUserProfileAdded(UserHandle userHandle) {
        // Shows the work item only if work support is reported as enabled after the profile was
        // added.
        if (mState == STATE_INITIALIZED && mPackageHandler.isAndroidWorkEnabled()) {
            setAndroidWorkItemVisibility(true);
        }
    }

    @Override
    public void onUserProfileRemoved(UserHandle userHandle) {
        // Hides the work item only once work support is no longer reported as enabled.
        if (mState == STATE_INITIALIZED && !mPackageHandler.isAndroidWorkEnabled()) {
            setAndroidWorkItemVisibility(false);
        }
    }

    private void setAndroidWorkItemVisibility(boolean show) {
        final String title = mLoadHelper.getFiltersTitle();
        // The filters section is expected to exist here, since both callers require
        // STATE_INITIALIZED.
        final SectionAdapter sectionAdapter = mSectionAdapters.get(title);
        int position = sectionAdapter.getPosition(APPTRAY_DRAWER_ITEM_TYPE_WORK);
        // Adds only when the item is absent and removes only when it is present, so repeated
        // profile callbacks change nothing.
        if (show && position == -1) {
            final SortMode sortMode = mAppTrayModel.getPreferences().getSortMode();
            final int numberOfWorkItems = mAppTrayModel.getNumberOfWorkActivities();

            mWorker.post(new Worker.Task() {
                // Carries the loaded item from onExecute to onFinish.
                AppTrayDrawerItemData workItemData;

                @Override
                public void onExecute() {
                    workItemData =
                            mLoadHelper.loadAndroidWorkItemData(sortMode, numberOfWorkItems);
                }

                @Override
                public void onFinish() {
                    // Appended at the end of the filters section, so its position can differ from
                    // where the initial load placed it.
                    sectionAdapter.addItem(workItemData);
                    // The new item gets the disabled filter if there are no work activities and
                    // work is not the selected mode.
                    applyColorFilterOnWorkItemIfNeeded();
                    AppTrayDrawerAdapter.this.notifyDataSetChanged();
                }
            });
        } else if (!show && position != -1) {
            // Removal happens directly, without a worker task.
            sectionAdapter.removeItem(position);
            notifyDataSetChanged();
        }
    }

    private void updateUninstallItemIsEnabled() {
        // Example: with no folders and downloads going from 1 to 0, the result is false and
        // differs from the stored true, so the uninstall item is disabled, unless recently
        // installed is the selected mode.
        boolean hasFoldersOrDownloadedItems
                = mAppTrayHasFolders || mNumberOfDownloadedItems != 0;
        if (hasFoldersOrDownloadedItems != mUninstallItemIsEnabled) {
            mUninstallItemIsEnabled = hasFoldersOrDownloadedItems;

            applyColorFilterOnDownloadedAndUninstallItemIfNeeded();
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps a reference to one section's item list rather than a copy. The outer adapter edits the
     * item fields through the setters here and then notifies its own observers.
     */
    private static class SectionAdapter extends BaseAdapter {

        private final List<AppTrayDrawerItemData> mItemDataList;

        private final Context mContext;

        public SectionAdapter(Context context, List<AppTrayDrawerItemData> itemDataList) {
            mContext = context;
            mItemDataList = itemDataList;
        }

        public void setColorFilter(LightingColorFilter disabledColorFilter,
                LightingColorFilter themeAccentColorFilter, int position) {
            // Positions come from getPosition, so an out-of-range value throws instead of silently
            // editing another item.
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException();
            }
            mItemDataList.get(position).mDisabledColorFilter = disabledColorFilter;
            mItemDataList.get(position).mThemeAccentColorFilter = themeAccentColorFilter;
        }

        public boolean hasDisabledColorFilter(int position) {
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException();
            }
            return mItemDataList.get(position).mDisabledColorFilter != null;
        }

        public void setBackgroundDrawable(Drawable drawable, int position) {
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException();
            }
            AppTrayDrawerItemData itemData = mItemDataList.get(position);
            itemData.mBackgroundDrawable = drawable;
        }

        public void setBadgeText(String text, int position) {
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException();
            }
            AppTrayDrawerItemData itemData = mItemDataList.get(position);
            itemData.mBadgeText = text;
        }

        /**
         * Linear scan that returns the first item of the given type, or -1 when the section has
         * none.
         */
        public int getPosition(AppTrayDrawerItemType type) {
            int position = 0;
            while (position < getCount()) {
                AppTrayDrawerItemData itemData = mItemDataList.get(position);
                if (itemData.mItemType == type) {
                    return position;
                }
                ++position;
            }
            return -1;
        }

        public void addItem(AppTrayDrawerItemData itemData) {
            mItemDataList.add(itemData);
            // This notifies only this section's observers; callers also notify the outer adapter.
            notifyDataSetChanged();
        }

        public void removeItem(int position) {
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException();
            }
            mItemDataList.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItemDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Always 1, matching the item type the outer adapter reports.
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when ListView has no recycled item view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.apptraydrawer_list_item, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(
                    R.id.apptray_drawer_item_text);

            final AppTrayDrawerItemData itemData = mItemDataList.get(position);

            // Set on every bind, since a recycled view still shows the previous item's background.
            convertView.setBackground(itemData.mBackgroundDrawable);

            textView.setText(itemData.mText);

            // The disabled filter dims both the label and the icon; null clears any dimming left
            // on a recycled view.
            textView.getPaint().setColorFilter(itemData.mDisabledColorFilter);
            textView.setCompoundDrawablesRelative(itemData.mDrawable, null, null, null);
            if (itemData.mDrawable != null) {
                itemData.mDrawable.setColorFilter(itemData.mDisabledColorFilter);
            }
            if (itemData.mBackgroundDrawable != null) {
                // The accent filter tints only the background, which is the selected-item
                // background set by updateSelectedSortModeItem.
                itemData.mBackgroundDrawable.setColorFilter(itemData.mThemeAccentColorFilter);
            }

            TextView badgeIconTextView = (TextView) convertView.findViewById(
                    R.id.apptray_drawer_item_badge_icon);
            // The badge visibility is set on every bind, so a recycled view never keeps another
            // item's badge; null text hides it.
            if (itemData.mBadgeText != null) {
                badgeIconTextView.setText(itemData.mBadgeText);
                badgeIconTextView.getPaint().setColorFilter(itemData.mDisabledColorFilter);
                badgeIconTextView.setVisibility(View.VISIBLE);
            } else {
                badgeIconTextView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Holds one title per section, in section order; the outer getView indexes it by the number of
     * sections skipped.
     */
    private static class TitleAdapter extends BaseAdapter {

        private final List<AppTrayDrawerTitleData> mTitleDataList;
        private final Context mContext;
        /**
         * Replaced by the theme color in setupColorFilters before the first rows are normally
         * shown.
         */
        private int mTextColor = DEFAULT_THEME_ACCENT_COLOR;

        public TitleAdapter(Context context) {
            mContext = context;
            mTitleDataList = new ArrayList<AppTrayDrawerTitleData>();
        }

        public void addTitle(String title, boolean showTitle) {
            mTitleDataList.add(new AppTrayDrawerTitleData(title, showTitle));
        }

        public void clearTitles() {
            mTitleDataList.clear();
        }

        private void setTextColor(int color) {
            mTextColor = color;
        }

        @Override
        public int getCount() {
            return mTitleDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTitleDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Always 0, the header type in the outer adapter.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.apptraydrawer_list_header, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(
                    R.id.apptraydrawer_list_header_title);

            textView.setTextColor(mTextColor);

            AppTrayDrawerTitleData titleData = mTitleDataList.get(position);
            textView.setText(titleData.mTitle);
            // A hidden header is set to GONE with max height 0 so it takes no space, while still
            // being counted as a row. The other branch restores both values because views are
            // recycled.
            if (!titleData.mShowTitle) {
                convertView.setVisibility(View.GONE);
                textView.setMaxHeight(0);
            } else {
                convertView.setVisibility(View.VISIBLE);
                textView.setMaxHeight(Integer.MAX_VALUE);
            }

            return convertView;
        }
    }

    /**
     * A title plus whether its header row is shown.
     */
    private static class AppTrayDrawerTitleData {

        private final String mTitle;
        private final boolean mShowTitle;

        public AppTrayDrawerTitleData(String title, boolean showTitle) {
            mTitle = title;
            mShowTitle = showTitle;
        }
    }

    /**
     * Represents the data that is associated with one item in the AppTrayDrawerView.
     */
    public static class AppTrayDrawerItemData {

        /**
         * Not read by this adapter.
         */
        public final Intent mIntent;
        public final String mText;
        public final Drawable mDrawable;
        /**
         * Changed by updateSelectedSortModeItem to mark the selected sort mode.
         */
        public Drawable mBackgroundDrawable;
        /**
         * Null hides the badge; set from the downloaded and work counts.
         */
        public String mBadgeText;
        public final AppTrayDrawerItemType mItemType;
        /**
         * Non-null marks the item as disabled; isItemClickable and the listener callbacks depend
         * on this rule.
         */
        public LightingColorFilter mDisabledColorFilter;
        /**
         * Applied only to the background drawable, in SectionAdapter.getView.
         */
        public LightingColorFilter mThemeAccentColorFilter;

        /**
         * Constructor.
         *
         * @param text The icon labels text.
         * @param drawable The icon drawable.
         * @param backgroundDrawable The background drawable
         * @param badgeText The text of the badge drawable.
         * @param itemType The type of the item.
         * @param intent The intent associated with the item.
         * @param disabledColorFilter The disabled color Filter.
         * @param themeAccentColorFilter The Theme Accent Color Filter.
         */
        public AppTrayDrawerItemData(String text, Drawable drawable, Drawable backgroundDrawable,
                String badgeText, AppTrayDrawerItemType itemType, Intent intent,
                LightingColorFilter disabledColorFilter, LightingColorFilter themeAccentColorFilter) {
            this.mText = text;
            this.mDrawable = drawable;
            this.mBackgroundDrawable = backgroundDrawable;
            this.mBadgeText = badgeText;
            this.mItemType = itemType;
            this.mIntent = intent;
            this.mDisabledColorFilter = disabledColorFilter;
            this.mThemeAccentColorFilter = themeAccentColorFilter;
        }
    }
}
