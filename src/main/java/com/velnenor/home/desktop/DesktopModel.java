package com.velnenor.home.desktop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.home.R;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.grid.GridSizeIndexUtils;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.UpgradeChangeGridSizeDialogFragment;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.customization.CustomizedLocationFinder;
import com.velnenor.home.customization.LateCustomization;
import com.velnenor.home.customization.LateCustomizationHandler;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.itemorganizer.GroupItemMover;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.AppUpdateChecker;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ModelSynchronizer;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.presenter.resource.AppWidgetResource;
import com.velnenor.home.presenter.view.DesktopCellSizeCalculator;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.replacements.ReplacementManagerFactory;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.storage.ConfigurationPreferenceManager;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.storage.UpgradePreferences;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetHost;
import com.velnenor.home.ui.widget.HomeAppWidgetHostView;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;
import com.velnenor.home.util.WeakListenerList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * This class contains the functionality common to the model operations operating on the
 * Desktop grid.
 *
 * The model data is modified here and the modifications are written to the storage.
 */
public abstract class DesktopModel extends Model
        implements LateCustomizationHandler.LateCustomizationListener {

    private static final String TAG = "DesktopModel";

    /**
     * Limits appending, prepending, inserting pages and the page count read from a configuration.
     */
    private static final int MAX_NUMBER_OF_PAGES = 20;

    /**
     * A PageChangeListener is notified of added and deleted pages.
     */
    public interface PageChangeListener {

        /**
         * Called when a new page is created and added.
         *
         * @param pageId The page id for the newly created page.
         */
        void onPageAdded(int pageId);

        /**
         * Called when a page is deleted.
         *
         * @param index The index of the deleted page.
         */
        void onPageDeleted(int index);
    }

    /**
     * Only called from updateAppWidgetIds, and only when at least one id was remapped.
     */
    public interface UpdateAppWidgetIdsListener {

        /**
         * Called when the update of App Widget Ids has started.
         */
        void onUpdateWidgetIdsStarted();
    }

    /**
     * GridSizeChangeListener notifies of grid size changes.
     */
    public interface GridSizeChangeListener {

        /**
         * Called when the grid size has changed.
         */
        void onGridSizeChanged();
    }

    /**
     * Notified when all the home page resources has been loaded.
     */
    public interface OnHomePageResourcesBatchLoadedCallback {

        /**
         * Will be called when all the resources on the home page has been loaded.
         */
        void onHomePageResourcesLoaded();
    }

    protected GridData mGridData;

    /**
     * Remember if we have already clamped the grid size
     * index after a FOTA update.
     */
    private boolean mGridSizeClampedAfterFotaUpgrade = false;

    /**
     * Remember if we need to update the resources when the load request is complete.
     */
    private boolean mNeedsResourceUpdate = false;

    protected final DesktopPreferenceManager mPreferences;
    final WeakListenerList<PageChangeListener> mPageChangeListeners =
            new WeakListenerList<PageChangeListener>();
    private final WeakListenerList<GridSizeChangeListener> mGridSizeChangeListeners =
            new WeakListenerList<GridSizeChangeListener>();
    final ArrayList<UpdateAppWidgetIdsListener> mUpdateWidgetIdsListeners;

    /**
     * Listeners which will be notified when all the resources on the home page
     * has been loaded. May be {@code null}.
     */
    public ArrayList<OnHomePageResourcesBatchLoadedCallback> mOnHomePageResourcesBatchLoadedListeners;
    final AppUpdateChecker mAppUpdateChecker;
    private final UserSettings mUserSettings;
    final LateCustomizationHandler mLateCustomizationHandler;
    protected final UpgradePreferences mUpgradePreferences;
    private final TipManager mTipManager;
    private final ConfigurationPreferenceManager mConfigurationPreferences;
    /**
     * Non-null while a full load or update of all resources is in flight.
     */
    private ResourceHandler.LoadRequest mPendingLoadRequest;
    private final ResourceHandler.OnResourceBatchLoadedCallback mOnHomePageResourcesBatchLoadedCallback =
            new ResourceHandler.OnResourceBatchLoadedCallback() {
                @Override
                public void onResourceBatchLoaded() {
                    if (mOnHomePageResourcesBatchLoadedListeners != null) {
                        // The listener list is copied, so a listener can remove itself from inside
                        // its callback without breaking the iteration.
                        ArrayList<OnHomePageResourcesBatchLoadedCallback> list =
                                new ArrayList<OnHomePageResourcesBatchLoadedCallback>(
                                        mOnHomePageResourcesBatchLoadedListeners);
                        Iterator<OnHomePageResourcesBatchLoadedCallback> iter = list.iterator();
                        while (iter.hasNext()) {
                            OnHomePageResourcesBatchLoadedCallback listener = iter.next();
                            listener.onHomePageResourcesLoaded();
                        }
                    }
                }
            };
    private final ResourceHandler.OnResourceBatchLoadedCallback mOnAllResourcesBatchLoadedCallback =
            new ResourceHandler.OnResourceBatchLoadedCallback() {
                @Override
                public void onResourceBatchLoaded() {
                    // The pending request is cleared before the flag is checked, so
                    // updateResources below starts a new request instead of deferring again.
                    mPendingLoadRequest = null;
                    // All updateResources calls made while a request was in flight are merged into
                    // this single update.
                    if (mNeedsResourceUpdate) {
                        mNeedsResourceUpdate = false;
                        updateResources();
                    }
                }
            };

    public DesktopModel(Context context, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager, FolderManager folderManager,
            TipManager tipManager, ItemCreator itemCreator,
            String pageViewName, DesktopPreferenceManager preferences,
            UserSettings userSettings, AppUpdateChecker appUpdateChecker,
            UpgradePreferences upgradePreferences,
            LateCustomizationHandler lateCustomizationHandler) {

        super(context, pageViewName, storage, packageHandler, resourceHandler, badgeManager,
                folderManager, itemCreator);

        mPreferences = preferences;
        mUpgradePreferences = upgradePreferences;
        mTipManager = tipManager;
        mConfigurationPreferences = new ConfigurationPreferenceManager(context);
        // These factory calls run during construction, so subclass overrides of the non-final ones
        // must not rely on subclass fields.
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
        mUserSettings = userSettings;
        mUpdateWidgetIdsListeners = new ArrayList<UpdateAppWidgetIdsListener>();
        mAppUpdateChecker = appUpdateChecker;
        mLateCustomizationHandler = lateCustomizationHandler;
    }

    /**
     * Creates the synchronizer to be used when synchronizing data between the database (storage)
     * and the data currently visible on the UI.
     * @return The {@link ModelSynchronizer}.
     */
    @Override
    public final ModelSynchronizer createSynchronizer() {
        // Items are inserted through insertOnCustomizedLocation, which adds and syncs them through
        // addItemToDesktop. Because of this, addDuringSync always returns false.
        return new ModelSynchronizer() {
            @Override
            public boolean addDuringSync(Item item) {
                if (item instanceof WidgetItem) {
                    int installReason = mPackageHandler.getInstallReason(item.getPackageName());
                    // Widgets are only inserted when the package's install reason is neither -1
                    // nor 4.
                    if (installReason != -1 && installReason != 4) {
                        insertOnCustomizedLocation(item); // widget
                    }
                } else {
                    // Items already inside a folder are not placed on the desktop a second time.
                    if (!existsInFolder(item)) {
                        if (item instanceof PromiseItem) {
                            PromiseItem promiseItem = (PromiseItem)item;
                            // Promise items are inserted whatever their install reason is.
                            insertOnCustomizedLocation(promiseItem);
                        } else {
                            int installReason =
                                    mPackageHandler.getInstallReason(item.getPackageName());
                            if (installReason != -1 && installReason != 4) {
                                // A fresh instance from mItemCreator is inserted, not the synced
                                // item itself.
                                insertOnCustomizedLocation(mItemCreator.createItem(item));
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean removeDuringSync(Item item) {
                // Items from this package are never removed during sync.
                if ("com.android.stk".equals(item.getPackageName())) {
                    return false;
                }
                return removeItem(item);
            }

            @Override
            public boolean replaceDuringSync(Item oldItem, Item newItem) {
                boolean ret = false;
                if (newItem instanceof WidgetItem) {
                    // Without a widget manager no new id can be registered, so the old widget is
                    // left untouched.
                    HomeAppWidgetManager manager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
                    if (manager == null) {
                        return false;
                    }

                    // The old item is removed before the new id is registered. If registration
                    // fails, false is returned and the old item has already been removed.
                    ret = removeItem(oldItem);

                    WidgetItem newWidgetItem = (WidgetItem) newItem;

                    // The new widget is registered with the old item's span, so it keeps the
                    // footprint it had on the page.
                    int widgetId = manager.registerAppWidgetIdSync(
                            newWidgetItem.mPackageName,
                            newWidgetItem.mClassName,
                            newWidgetItem.mUser,
                            oldItem.mLocation.grid.colSpan,
                            oldItem.mLocation.grid.rowSpan);
                    if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        newItem = new WidgetItem(widgetId,
                                newWidgetItem.mPackageName,
                                newWidgetItem.mClassName,
                                newWidgetItem.mUser);
                        newItem.setLocation(oldItem.mLocation);
                        newItem.setPageViewName(oldItem.getPageViewName());
                        ret = addItem(newItem);
                    } else {
                        ret = false;
                    }
                } else if (newItem.supportsSimpleCreate()) {
                    // For simple-create items, nothing changes if the old item cannot be removed.
                    // The new instance takes the old location.
                    if (!removeItem(oldItem)) {
                        return false;
                    }
                    newItem = newItem.create();
                    newItem.setLocation(oldItem.mLocation);
                    ret = addItem(newItem);
                }
                return ret;
            }
        };
    }

    /**
     * Returns all page positions for this {@link DesktopModel}.
     *
     * @return An array with all the page positions, or {@code null} if the model isn't loaded.
     * @see DesktopModel#getPagePositions(DesktopPreferenceManager)
     */
    public final int[] getPagePositions() {
        // Returns null until the model is loaded. The static overload works at any time.
        int[] pagePositions = null;
        if (isLoaded()) {
            pagePositions = getPagePositions(mPreferences);
        }
        return pagePositions;
    }

    /**
     * Gets the left-most page position in this model.
     *
     * @return The left-most page position.
     */
    public final int getLeftPagePosition() {
        return mPreferences.mLeftmostPagePosition;
    }

    /**
     * Gets the right-most page position in this model.
     *
     * @return The right-most page position.
     */
    public final int getRightPagePosition() {
        return mPreferences.getRightPagePosition();
    }

    /**
     * Returns amount of columns on a page.
     *
     * @return current amount of columns on a page.
     */
    public final int getColumnSpan() {
        return mGridData.columns;
    }

    /**
     * Returns amount of rows on a page.
     *
     * @return current amount of rows on a page.
     */
    public final int getRowSpan() {
        return mGridData.rows;
    }

    /**
     * @return the currently used grid data
     */
    public final GridData getGridData() {
        return mGridData;
    }

    /**
     * Returns whether the wallpaper hint is needed.
     *
     * @return True if the wallpaper hint is needed.
     */
    public final boolean isWallpaperHintNeeded() {
        return mPreferences.mIsWallpaperHintNeeded;
    }

    /**
     * Indicating to the model that the wallpaper hint is no longer needed.
     */
    public final void setWallpaperHintNeeded() {
        // mChanged becomes true only if the hint was actually needed. Clearing an already-cleared
        // hint does not mark the preferences changed, and a true value is kept.
        mPreferences.mChanged.set(mPreferences.mChanged.get()
                || mPreferences.mIsWallpaperHintNeeded);
        mPreferences.mIsWallpaperHintNeeded = false;
        writeModelToStorage();
    }

    /**
     * Returns the current selected grid size.
     *
     * @return The selected grid size.
     */
    public GridSizeSetting getGridSizeSetting() {
        return mUserSettings.getGridSize();
    }

    /**
     * Updates the number of columns and rows of the grid from the user settings.
     * @param showUpgradeDialog If the upgrade change grid size dialog should be shown, if needed.
     * @param notify If we should notify that the grid size has changed
     * @param force If the grid size update should be enforced regardless if the grid size changed
     */
    public final void updateGridSize(boolean showUpgradeDialog, boolean notify,
            boolean force) {
        // Icon sizes are always updated on this path.
        updateGridSize(
                mUserSettings.getNumberOfDesktopGridColumns(),
                mUserSettings.getNumberOfDesktopGridRows(),
                showUpgradeDialog, notify, true, force);
    }

    /**
     * Updates the number of columns and rows of the grid.
     * If the layout contains items outside the new bounds they will be compressed or moved
     * to the right.
     * @param columns The number of columns.
     * @param rows The number of rows.
     * @param showUpgradeDialog If the upgrade change grid size dialog should be shown,
     *                          if needed.
     * @param notify If we should notify that the grid size has changed
     * @param updateIconSize If the icon sizes should be updated
     * @param force If the grid size update should be enforced regardless if the grid size changed
     */
    public final void updateGridSize(int columns, int rows, boolean showUpgradeDialog,
            boolean notify, boolean updateIconSize, boolean force) {

        // The old grid is captured before updateGridData replaces mGridData, because compression
        // needs both grids.
        GridData oldGridData = mGridData;
        if (updateGridData(columns, rows, notify, updateIconSize, force)) {
            ArrayList<Item> itemsToSync = new ArrayList<Item>();
            compressItemsIfNeeded(itemsToSync, oldGridData, mGridData, showUpgradeDialog);
            updateModel(itemsToSync);
        }
    }

    private boolean updateGridData(int columns, int rows, boolean notify, boolean updateIconSize,
            boolean force) {
        GridData oldGrid = mGridData;
        GridData newGrid = DesktopCellSizeCalculator.calculateSize(mContext, columns, rows);

        boolean changed = false;

        // force re-applies the grid even when the calculated size equals the current one.
        if (!newGrid.equals(oldGrid) || force) {
            Log.i(TAG, "Grid size changed from " + oldGrid + " to " + newGrid);
            if (updateIconSize) {
                mUserSettings.updateIconSizesAndClearIconCacheIfNeededAsync(newGrid);
            }
            mGridData = newGrid;
            changed = true;
            if (notify) {
                notifyGridSizeChanged();
            }
        }

        // Widget managers get the new cell dimensions even when the grid is unchanged.
        HomeAppWidgetManager widgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (widgetManager != null) {
            widgetManager.updateCellDimensions(newGrid);
        }

        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (advWidgetManager != null) {
            advWidgetManager.updateCellDimensions(newGrid);
        }

        return changed;
    }

    /**
     * Checks if the smallest screen width has changed since the last startup.
     * If it has, the most appropriate grid size setting for the new smallest screen width
     * is set as an override to the user setting, and the new smallest screen width is stored.
     * <p>
     * If no smallest screen width has been stored yet, or after an app update that has
     * not been handled yet, a grid size which is not possible on this device is clamped
     * to a possible one.
     */
    public final void validateGridSizeOnStartup() {

        // When the grid size setting is disabled, nothing is validated and the smallest width is
        // not stored.
        if (!mUserSettings.mIsGridSizeSettingEnabled) {
            return;
        }

        // readPreferences must have run first. It fills the width and index fields this method
        // reads.
        if (!mConfigurationPreferences.mInitialized) {
            throw new IllegalStateException("Attempt to read data before initialization");
        }

        int previousSW = mConfigurationPreferences.mCurrentSmallestWidthDp;
        int currentSW = mContext.getResources().getConfiguration().smallestScreenWidthDp;
        boolean smallestWidthChanged = previousSW != currentSW;

        // The width-change path runs only when a width was stored before and no unhandled app
        // update is pending. Otherwise the current setting is just clamped to a size this device
        // supports.
        if (previousSW != -1
                && (!mAppUpdateChecker.mIsAppUpdate || mGridSizeClampedAfterFotaUpgrade)) {
            // Nothing is overridden when the width is unchanged. The stored width is also left as
            // it is.
            if (smallestWidthChanged) {
                Resources resources = mContext.getResources();

                // Use a 4x4 grid on small screens, otherwise the configured default grid size.
                GridSizeSetting defaultSetting;
                // Screens narrower than 360dp always default to 4x4, whatever the configured
                // default grid size is.
                if (currentSW < 360) {
                    defaultSetting = GridSizeSetting.fromColsAndRows(4, 4);
                } else {
                    defaultSetting = GridSizeSetting.fromString(resources.getString(
                            R.string.default_grid_size), resources);
                }
                int defaultIndex = GridSizeIndexUtils.clampIndex(defaultSetting.mIndex, resources);

                int originalSW = mConfigurationPreferences.mOriginalSmallestWidthDp;
                int originalIndex = mConfigurationPreferences.mOverlayGridSizeIndex;

                // If there is no original grid size, use the default.
                int overrideIndex = defaultIndex;
                // Without both a stored original width and an original grid index, the clamped
                // default is used.
                if (originalSW != -1 && originalIndex != -1) {
                    // Else get the next smaller or larger grid size on this device.
                    if (currentSW > originalSW) {
                        int largerIndex =
                                GridSizeIndexUtils.getNextLargerIndex(originalIndex, resources);
                        if (largerIndex != -1) {
                            overrideIndex = Math.max(largerIndex, defaultIndex);
                        } else {
                            overrideIndex = GridSizeIndexUtils.getLargestIndex(resources);
                        }
                    } else if (currentSW < originalSW) {
                        int smallerIndex =
                                GridSizeIndexUtils.getNextSmallerIndex(originalIndex, resources);
                        if (smallerIndex != -1) {
                            overrideIndex = Math.min(smallerIndex, defaultIndex);
                        } else {
                            overrideIndex = GridSizeIndexUtils.getSmallestIndex(resources);
                        }
                    } else {
                        overrideIndex = GridSizeIndexUtils.clampIndex(originalIndex, resources);
                    }
                }

                GridSizeSetting newSetting = GridSizeSetting.fromIndex(overrideIndex);
                GridSizeSetting oldSetting = mUserSettings.getGridSize();

                // If the currently selected grid size is more suitable for this resolution,
                // keep that one instead.
                int oldIndex = oldSetting.mIndex;
                // The user's current size is kept if it is possible here and already at least as
                // large as the override (screen got wider) or at most as large (screen got
                // narrower). Example: widened screen, override index 3, current index 5: the
                // current size stays. The direction compares with the previously stored width, not
                // the original one.
                if (mUserSettings.isGridSizeSettingPossible(oldSetting)
                        && (previousSW < currentSW
                                ? oldIndex >= overrideIndex
                                : oldIndex <= overrideIndex)) {
                    newSetting = oldSetting;
                }

                // This is an identity comparison. It is false only when the current setting was
                // kept just above.
                if (oldSetting != newSetting) {
                    mUserSettings.setOverrideGridSize(newSetting);
                }
            }
        } else {
            // First start, or first start after an app update: an impossible index is clamped.
            // Example: a stored index above the largest possible one becomes the largest possible
            // one.
            int index = mUserSettings.getGridSize().mIndex;
            int clampedIndex = GridSizeIndexUtils.clampIndex(index, mContext.getResources());
            if (index != clampedIndex) {
                mUserSettings.setOverrideGridSize(GridSizeSetting.fromIndex(clampedIndex));
            }
            // Set so that later calls in this process take the width-change path, even while
            // mIsAppUpdate stays true.
            mGridSizeClampedAfterFotaUpgrade = true;
        }

        // A width that differs from the stored one is always saved, including on first start when
        // the stored value is -1. apply() writes asynchronously, so the field is updated first for
        // reads within this process.
        if (smallestWidthChanged) {
            // Remember the new smallest screen width.
            mConfigurationPreferences.mCurrentSmallestWidthDp = currentSW;
            SharedPreferences.Editor editor =
                    mConfigurationPreferences.getSharedPreferences().edit();
            editor.putInt("key_smallest_width_dp", currentSW);
            editor.apply();
        }
    }

    /**
     * Return the current page positions for this grid.
     *
     * @param preferences The {@link DesktopPreferenceManager}.
     * @return An array with all the page positions.
     */
    public static int[] getPagePositions(DesktopPreferenceManager preferences) {
        // At least one position is always returned, even when the stored page count is 0.
        // Positions are consecutive from the leftmost page. Example: leftmost -1 and 3 pages give
        // [-1, 0, 1].
        final int numberOfPages = Math.max(1, preferences.mNumberOfPages);
        final int leftMostPagePosition = preferences.mLeftmostPagePosition;
        int[] pagePositions = new int[numberOfPages];
        for (int i = 0; i < pagePositions.length; i++) {
            int pagePosition = leftMostPagePosition + i;
            pagePositions[i] = pagePosition;
        }
        return pagePositions;
    }

    /**
     * Sets the home page position to the page at the specified position.
     *
     * @param position The new home page position.
     */
    public final void setHomePagePosition(int position) {
        mPreferences.setHomePagePosition(position);
        storePreferencesAsync();
    }

    /**
     * Gets the current home page position.
     *
     * @return The current home page position.
     */
    public final int getHomePagePosition() {
        return mPreferences.mHomePagePosition;
    }

    /**
     * Gets the page count.
     *
     * @return The page count.
     */
    public final int getPageCount() {
        return mPreferences.mNumberOfPages;
    }

    /**
     * Returns the {@link DesktopPreferences} for this model.
     *
     * @return The preferences handler for this model.
     */
    public final DesktopPreferences getPreferences() {
        return mPreferences;
    }

    /**
     * Appends a page, should only be called from the GUI thread.
     * This function will notify all the listeners through the listener interface
     * which implements onPageAdded.
     *
     * @return pageIndex of the newly created page,
     * Integer.MAX_VALUE if there was no page created
     */
    public final int appendPage() {
        int newPageIndex = Integer.MAX_VALUE;
        if (canAppendNewPage()) {
            // The new page takes the position right after the current rightmost page. Returns
            // Integer.MAX_VALUE once MAX_NUMBER_OF_PAGES pages exist.
            int pageCount = mPreferences.mNumberOfPages;
            pageCount++;
            mPreferences.setNumberOfPages(pageCount);
            newPageIndex = mPreferences.getRightPagePosition();
            notifyPageAdded(newPageIndex);
            storePreferencesAsync();
        }
        return newPageIndex;
    }

    /**
     * Appends a page to the left, should only be called from the GUI thread.
     * This function will notify all the listeners through the listener interface
     * which implements onPageAdded.
     *
     * @return pageIndex of the newly created page,
     * Integer.MAX_VALUE if there was no page created
     */
    public final int prependPage() {
        int newPageIndex = Integer.MAX_VALUE;
        if (canPrependNewPage()) {
            int pageCount = mPreferences.mNumberOfPages;
            pageCount++;
            // The new page takes the position left of the current leftmost page. Example: leftmost
            // 0 gives a new page at -1.
            newPageIndex = mPreferences.mLeftmostPagePosition;
            newPageIndex--;

            mPreferences.setLeftPagePosition(newPageIndex);
            mPreferences.setNumberOfPages(pageCount);

            notifyPageAdded(newPageIndex);
            storePreferencesAsync();
        }
        return newPageIndex;
    }

    /**
     * Returns true if a new page can be added.
     *
     * @return true if a page can be created
     */
    public final boolean canAppendNewPage() {
        int nofPages = mPreferences.mNumberOfPages;
        return nofPages < MAX_NUMBER_OF_PAGES;
    }

    /**
     * Returns true if a new page can be be placed before leftmost page.
     *
     * @return true if a page can be created.
     */
    public final boolean canPrependNewPage() {
        // Prepending is never allowed while this user setting is enabled, whatever the page count
        // is.
        if (!mUserSettings.isGoogleNowPageOnDesktopEnabled()) {
            int nofPages = mPreferences.mNumberOfPages;
            return nofPages < MAX_NUMBER_OF_PAGES;
        }
        return false;
    }

    /**
     * Read preferences like home page position, left most page etc.
     */
    protected void readPreferences() {
        mPreferences.read();
        mUpgradePreferences.read();
        SharedPreferences sharedPreferences = mConfigurationPreferences.getSharedPreferences();
        // -1 means no value stored. validateGridSizeOnStartup treats it as first start.
        mConfigurationPreferences.mCurrentSmallestWidthDp =
                sharedPreferences.getInt("key_smallest_width_dp", -1);
        mConfigurationPreferences.mOriginalSmallestWidthDp =
                sharedPreferences.getInt("key_original_smallest_width_dp", -1);
        mConfigurationPreferences.mOverlayGridSizeIndex =
                sharedPreferences.getInt("key_overlay_grid_size_index", -1);
        // Set last. validateGridSizeOnStartup throws until this is true.
        mConfigurationPreferences.mInitialized = true;
    }

    /**
     * Writes preferences to persistent storage. Will not persist the database changes.
     *
     * @see #storePreferencesAsync()
     */
    protected void storePreferences() {
        mPreferences.store();
        mUpgradePreferences.store();
    }

    /**
     * Same as {@link #storePreferences()}, but performed on the storage executor.
     */
    public void storePreferencesAsync() {
        // Preferences are stored off the calling thread, on the storage executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                storePreferences();
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Checks that the right-, left- and home page position match the page items.
     * If not, preferences are set to match the items.
     *
     * @return {@code true} if preferences were changed.
     */
    private boolean syncPreferences() {
        // The page range is widened so that every item lies on a page. The home page is re-centred
        // if it falls outside the range.
        int leftMostPagePosition = mPreferences.mLeftmostPagePosition;
        int rightMostPagePosition = mPreferences.getRightPagePosition();

        // With no items the sentinels stay at their extremes, so only the home page check can
        // change anything.
        int leftMostItemPosition = Integer.MAX_VALUE;
        int rightMostItemPosition = Integer.MIN_VALUE;
        for (Item item : mItems) {
            int itemPosition = item.mLocation.page;
            if (itemPosition < leftMostItemPosition) {
                leftMostItemPosition = itemPosition;
            }
            if (itemPosition > rightMostItemPosition) {
                rightMostItemPosition = itemPosition;
            }
        }

        boolean prefsChanged = false;
        // Example: leftmost 0 with 3 pages, so rightmost is 2, and items on pages -1 and 4.
        // Leftmost becomes -1 with 4 pages (rightmost stays 2). The next step raises the count to
        // 5, so rightmost becomes 4.
        if (leftMostItemPosition < leftMostPagePosition) {
            // There are items left of the leftmost page
            mPreferences.setLeftPagePosition(leftMostItemPosition);
            // Shift page count with the page count difference
            mPreferences.setNumberOfPages(mPreferences.mNumberOfPages
                    + leftMostPagePosition - leftMostItemPosition);
            leftMostPagePosition = leftMostItemPosition;
            prefsChanged = true;
        }
        if (rightMostPagePosition < rightMostItemPosition) {
            // There are items right of the rightmost page
            mPreferences.setNumberOfPages(mPreferences.mNumberOfPages
                    + rightMostItemPosition - rightMostPagePosition);
            rightMostPagePosition = rightMostItemPosition;
            prefsChanged = true;
        }

        int homePosition = mPreferences.mHomePagePosition;
        // The middle uses integer division. Example: range -1..4 gives (4 + -1) / 2 = 1.
        if (homePosition < leftMostPagePosition || homePosition > rightMostPagePosition) {
            mPreferences.setHomePagePosition(
                    (rightMostPagePosition + leftMostPagePosition) / 2);
            prefsChanged = true;
        }
        return prefsChanged;
    }

    /**
     * Creates the callback notified when a resource has been loaded.
     * @return ResourceHandler.OnResourceLoadedCallback
     */
    @Override
    public final ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {

            @Override
            public void onResourceLoaded(Item item, ResourceItem resourceItem) {
                notifyOnModelItemChanged(item);
            }

        };
    }

    /**
     * Creates the listener notified when the packages have been loaded.
     * @return PackageHandler.OnPackagesLoadedListener
     */
    @Override
    public PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new DesktopOnPackagesLoadedListener();
    }

    /**
     * Ensures that widgets which have requested a specific orientation before warmup will
     * be updated after warmup, if needed.
     */
    public final void warmUpWidgets() {
        if (mResourceHandler != null && isLoaded()) {
            Configuration configuration = mContext.getResources().getConfiguration();
            int orientation = configuration.orientation;
            for (Item item : mItems) {
                if (item instanceof WidgetItem) {
                    ResourceItem resource = mResourceHandler.getResource(item);
                    if (resource instanceof AppWidgetResource) {
                        AppWidget widget = ((AppWidgetResource) resource).mWidget;
                        if (widget != null) {
                            HomeAppWidgetHostView hostView =
                                    (HomeAppWidgetHostView) widget.mAppWidgetHostView;
                            // Only views that asked for a specific orientation different from the
                            // current one are reloaded.
                            if (hostView != null
                                    && hostView.getUpdateOrientation()
                                        != Configuration.ORIENTATION_UNDEFINED
                                    && hostView.getUpdateOrientation() != orientation) {
                                mResourceHandler.updateResource(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs the items on the pages where the given items are placed.
     *
     * @param items The items packed.
     * @return True if the layout has changed.
     */
    public final boolean packItems(List<Item> items) {
        // Does nothing when auto-packing is disabled.
        if (!UserSettings.isAutoPackItemsEnabled()) {
            return false;
        }

        // Only pack pages once.
        List<Integer> packedPages = new ArrayList<Integer>();
        List<Item> itemsOnPage = null;
        int currentPage = Integer.MAX_VALUE;
        boolean updatedLayout = false;
        for (Item item : items) {
            int pageIndex = item.mLocation.page;

            // Items on a page are fetched again only when the page changes between consecutive
            // items.
            if (pageIndex != currentPage || itemsOnPage == null) {
                itemsOnPage = getItemsOnPage(pageIndex);
                currentPage = pageIndex;
            }

            // Each page is packed only once, around the first given item on that page.
            if (!packedPages.contains(pageIndex)) {
                GridRect rect = item.mLocation.grid;
                GroupItemMover mover = new GroupItemMover(mGridData.columns, mGridData.rows);

                mover.resetWidgetAndIconLocations(itemsOnPage, rect);

                updatedLayout |= (mover.restore(itemsOnPage, null) != null);
                packedPages.add(pageIndex);
            }
        }
        return updatedLayout;
    }

    /**
     * Places item at first available location on the pages after the item's page.
     * If there is no available spot, creates and appends a new page and places the item there.
     * Items spilling over are moved on to the following pages. If nowhere can place an item,
     * places it at the first vacant location.
     *
     * @param item The item to move
     * @return The items that moved when the changed was done.
     */
    public final List<Item> moveItemToNextPage(Item item) {
        GroupItemMover mover = new GroupItemMover(mGridData.columns, mGridData.rows);
        int itemPage = item.mLocation.page;
        List<Item> movedItems = new ArrayList<Item>();

        // If the item's page is not in the current range, the item goes to the first vacant
        // location found from its page.
        int pageIndex = getPageIndex(itemPage);
        if (pageIndex < 0) {
            setFirstVacantLocationFor(item, movedItems);
            return movedItems;
        }

        List<Item> itemsOnPage = setFirstAvailableLocation(mover, pageIndex + 1, item.mLocation);
        if (itemsOnPage == null) {
            setFirstVacantLocationFor(item, movedItems);
            return movedItems;
        }
        movedItems.add(item);
        pageIndex = getPageIndex(item.mLocation.page);

        mover.packItems(itemsOnPage, true);

        // Packing a page can push out one item. That item is carried to the next page, and pages
        // are appended up to the cap. If no page can be added, it goes to the first vacant
        // location instead.
        Item spillOver = mover.removeSpillOverItem();
        while (spillOver != null) {
            pageIndex++;
            if (pageIndex >= getPageCount()) {
                int index = appendPage();
                if (index == Integer.MAX_VALUE) {
                    setFirstVacantLocationFor(spillOver, movedItems);
                    return movedItems;
                }
                pageIndex = getPageCount() - 1;
            }

            itemsOnPage = setFirstAvailableLocation(mover, pageIndex, spillOver.mLocation);
            if (itemsOnPage == null) {
                setFirstVacantLocationFor(spillOver, movedItems);
                return movedItems;
            }
            movedItems.add(spillOver);

            mover.packItems(itemsOnPage, true);

            spillOver = mover.removeSpillOverItem();
        }

        return movedItems;
    }

    /**
     * Returns false and leaves the item where it was when no location with its span is free
     * anywhere.
     */
    private boolean setFirstVacantLocationFor(Item item, List<Item> affectedItems) {
        GridRect srcGrid = item.mLocation.grid;
        ItemLocation location = getFirstVacantLocation(srcGrid.colSpan, srcGrid.rowSpan,
                item.mLocation.page);
        if (location != null) {
            item.mLocation.set(location);
            affectedItems.add(item);
            return true;
        }
        return false;
    }

    /**
     * Scans row by row for a free 1x1 cell. Example: with row 0 full on a 4-column grid, the first
     * free cell found is col 0, row 1. The reservation stays in the mover for the following
     * packItems call.
     */
    private GridRect reserveFirstAvailableLocationOnPage(GroupItemMover mover,
            List<Item> itemsOnPage) {
        // Reserve all occupied locations on the whole page.
        mover.resetWidgetAndIconLocations(itemsOnPage, null);

        GridRect rect = new GridRect();
        rect.col = 0;
        rect.row = 0;
        rect.colSpan = 1;
        rect.rowSpan = 1;

        // Find the first available location on page.
        for (int row = 0; row < mGridData.rows; row++) {
            for (int col = 0; col < mGridData.columns; col++) {
                rect.col = col;
                rect.row = row;
                if (mover.reserveLocation(rect, false)) {
                    return rect;
                }
            }
        }
        return null;
    }

    /**
     * The chosen page and cell are written into location. The method returns that page's items, or
     * null if the model is not loaded or there is no space even after appending a page.
     */
    private List<Item> setFirstAvailableLocation(GroupItemMover mover, int pageIndex,
            ItemLocation location) {
        int[] pagePositions = getPagePositions();
        if (pagePositions == null) {
            return null;
        }

        GridRect grid = null;
        List<Item> itemsOnPage = null;
        for (int index = pageIndex; index < pagePositions.length; index++) {
            itemsOnPage = getItemsOnPage(pagePositions[index]);
            grid = reserveFirstAvailableLocationOnPage(mover, itemsOnPage);
            if (grid != null) {
                // Found a spot.
                location.page = pagePositions[index];
                location.grid.set(grid);
                break;
            }
        }

        // A page is appended only if no page from pageIndex onwards had a free cell.
        if (grid == null && appendPage() != Integer.MAX_VALUE) {
            // No locations were free. Try to fit item on the appended page.
            int pagePosition = mPreferences.getRightPagePosition();
            itemsOnPage = getItemsOnPage(pagePosition);
            grid = reserveFirstAvailableLocationOnPage(mover, itemsOnPage);
            if (grid != null) {
                location.page = pagePosition;
                location.grid.set(grid);
            }
        }

        return (grid == null) ? null : itemsOnPage;
    }

    /**
     * Returns the index within the current positions, or -1 if the model is not loaded or the page
     * is not in range. Example: leftmost -2, page 0 gives index 2.
     */
    private int getPageIndex(int page) {
        int[] pagePositions = getPagePositions();
        if (pagePositions != null) {
            for (int index = 0; index < pagePositions.length; index++) {
                if (pagePositions[index] == page) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Places item at closest available location and packs out all the items
     * on the currently displayed page if a new location for the moved item can be found.
     *
     * @param movedItem The item to move
     * @return A {@link GridRect} describing the next closest location if a new location
     * for the moved item can be found, {@code null} otherwise.
     */
    public final GridRect reserveLocationAndPackItems(Item movedItem) {
        GridRect nearestLocation = null;
        if (movedItem == null || movedItem.mLocation == null) {
            return null;
        }
        GridRect srcGrid = movedItem.mLocation.grid;
        int pageIndex = movedItem.mLocation.page;

        GroupItemMover mover = new GroupItemMover(mGridData.columns, mGridData.rows);
        List<Item> itemsOnPage = getItemsOnPage(pageIndex);

        // The moved item's own cell is reserved before packing, so other items pack around it.
        mover.resetWidgetAndIconLocations(itemsOnPage, null);

        // Reserve the spot currently occupied by the moved item.
        mover.reserveLocation(srcGrid, false);

        // Create a shifted layout.
        mover.packItems(itemsOnPage, false);

        if (srcGrid == null) {
            return null;
        }

        // The nearest vacant cell is searched from the moved item's cell. Only the column and row
        // change, and the span stays that of the moved item.
        final int destIndex = mover.gridToIndex(srcGrid);
        GroupItemMover.GroupItem nearestGridItem = mover.getClosestVacantLocation(mover.mGridMap,
                destIndex, mover.mItems);

        if (nearestGridItem != null) {
            nearestLocation = new GridRect();
            nearestLocation.set(srcGrid);

            // Convert to grid location.
            int col = mover.indexToCol(nearestGridItem.itemIndex);
            int row = mover.indexToRow(nearestGridItem.itemIndex);
            nearestLocation.col = col;
            nearestLocation.row = row;
        }

        return nearestLocation;
    }

    /**
     * The order matters. Compression and page-range sync happen before resources load, and the
     * model is marked loaded only after every item change, so listeners never see a half-built
     * layout.
     */
    private void continueInitilization(ArrayList<Item> itemsToSync,
            boolean compressedItemsOnGridSizeChange, GridData oldGrid) {
        boolean removedItems = false;
        ArrayList<Item> removedItemList = new ArrayList<Item>();
        removedItems |= compressedItemsOnGridSizeChange;
        // Compressing against the grid from before onPackagesLoaded covers grid changes that
        // happened while the model was stored. A dialog is shown only after an app update.
        removedItems |= compressItemsIfNeeded(removedItemList, oldGrid, mGridData,
                mAppUpdateChecker.mIsAppUpdate);
        // Runs after compression because compression can append pages or move items beyond the
        // stored page range.
        removedItems |= syncPreferences();

        // Items which couldn't be placed on the new grid are removed.
        if (!removedItemList.isEmpty()) {
            // Sync with a synchronizer which only removes the items from the removed list.
            SyncHelper.sync(new ModelSynchronizer() {

                @Override
                public boolean removeDuringSync(Item item) {
                    return removedItemList.remove(item);
                }

                @Override
                public boolean replaceDuringSync(Item oldItem, Item newItem) {
                    return false;
                }

                @Override
                public boolean addDuringSync(Item item) {
                    return false;
                }
            }, removedItemList, mPackageHandler, mFolderManager, itemsToSync, false);

            itemsToSync.addAll(removedItemList);

            // Destroying removed items runs on a separate thread so it does not block
            // initialization. The list is not touched again in this method after the thread
            // starts.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Iterator<Item> iter = removedItemList.iterator();
                    while (iter.hasNext()) {
                        Item removedItem = iter.next();
                        mItemCreator.destroyItem(removedItem);
                    }
                }
            }).start();
        }

        // Without a resource handler, loading is deferred until setResourceHandler is called on
        // the loaded model.
        if (mResourceHandler != null) {
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                    mMainThreadHandler);
            loadAllResources();
        }
        for (Item item : mItems) {
            if (item instanceof TipItem) {
                TipItem tipItem = (TipItem) item;
                mTipManager.mTipItems.put(tipItem.mTipId, tipItem);
            }
        }

        // The subclass result is merged in so that any upgrade change is also written at the end.
        removedItems |= prepareForHomeV8UpgradeIfNeeded();

        mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);

        // If the customization is not ready yet, or is only a stub, this model registers as a
        // listener. onLateCustomizationStarted then adds the items, and onDestroy unregisters the
        // listener.
        if (!mPreferences.mLateCustomizationDone) {
            LateCustomization lateCustomization =
                    mLateCustomizationHandler.getLateCustomization();
            if (lateCustomization != null && !lateCustomization.mIsStub) {
                addLateCustomizationItems();
            } else {
                mLateCustomizationHandler.mLateCustomizationListeners.add(this);
            }
        }

        // Marked loaded before notifying, because getPagePositions() and updateResources return
        // nothing until isLoaded() is true.
        setModelLoaded();
        notifyOnModelChanged();

        // Storage is written only if something changed during initialization.
        if (removedItems) {
            writeModelToStorage(itemsToSync);
        }
    }

    @Override
    public void onDestroy() {
        if (mLateCustomizationHandler != null) {
            mLateCustomizationHandler.mLateCustomizationListeners.remove(this);
        }
        super.onDestroy();
    }

    @Override
    public final void onLateCustomizationStarted() {
        addLateCustomizationItems();
    }

    private void addLateCustomizationItems() {
        LateCustomization lateCustomization =
                mLateCustomizationHandler.getLateCustomization();
        if (lateCustomization == null) {
            return;
        }
        PackageInstallerHandler installerHandler = mPackageHandler.mPackageInstallerHandler;
        ArrayList<Item> promiseItems = new ArrayList<Item>();
        // Only packages with an active install session get a promise item.
        for (String packageName : lateCustomization.mPackageNames) {
            PackageInstallerHandler.InstallSession session =
                    installerHandler.getInstallSession(packageName);
            if (session != null) {
                PromiseItem promiseItem = new PromiseItem(session);
                promiseItems.add(promiseItem);
            }
        }
        // Several promises go into one folder named after the customization. A single one is
        // placed directly, and none adds nothing.
        if (promiseItems.size() > 1) {
            FolderItem folderItem = mItemCreator.createFolder(promiseItems);
            folderItem.mName = lateCustomization.mFolderName;
            addLateCustomizationItem(folderItem);
        } else if (promiseItems.size() == 1) {
            addLateCustomizationItem(promiseItems.get(0));
        }
    }

    private void addLateCustomizationItem(Item lateCustomizationItem) {
        lateCustomizationItem.setPageViewName(getPageViewName());
        Resources resources = mContext.getResources();
        int pane = resources.getInteger(R.integer.late_customization_folder_location_pane);
        int row = resources.getInteger(R.integer.late_customization_folder_location_row);
        int col = resources.getInteger(R.integer.late_customization_folder_location_col);

        // Ensure location is valid.
        pane = MathUtil.clamp(pane, mPreferences.mLeftmostPagePosition,
                mPreferences.getRightPagePosition());
        row = MathUtil.clamp(row, 0, mGridData.rows - 1);
        col = MathUtil.clamp(col, 0, mGridData.columns - 1);

        ItemLocation location = new ItemLocation(pane, col, row, 1, 1);
        List<Item> movedItems = new ArrayList<Item>();

        // To make sure any overlapping item at the late customization location is
        // either moved to vacant location or is removed.
        Item currentItemAtLocation = getItemOverlappingLocation(location);
        // An item already at the location is moved to the first vacant spot found from that page.
        // If no spot is free, it is removed.
        if (currentItemAtLocation != null) {
            ItemLocation vacantLocation = getFirstVacantLocation(
                    currentItemAtLocation.mLocation.grid.colSpan,
                    currentItemAtLocation.mLocation.grid.rowSpan, location.page);
            if (vacantLocation != null) {
                currentItemAtLocation.setLocation(vacantLocation);
            } else {
                // An InternalFunctionItem is never removed. Without a free spot the customization
                // is abandoned, and mLateCustomizationDone stays false.
                if (currentItemAtLocation instanceof InternalFunctionItem) {
                    Log.e(TAG, "Failed to create folder for late customization: "
                            + "no vacant place to move apptray button");
                    return;
                }
                if (removeItem(currentItemAtLocation)) {
                    movedItems.add(currentItemAtLocation);
                }
            }
        }

        lateCustomizationItem.setLocation(location);
        addItem(lateCustomizationItem);

        // mChanged is set so that the next preference store saves the done flag.
        if (!mPreferences.mLateCustomizationDone) {
            mPreferences.mLateCustomizationDone = true;
            mPreferences.mChanged.set(true);
        }

        updateModel(movedItems);
    }

    private Item getItemOverlappingLocation(ItemLocation location) {
        int itemCount = mItems.size();
        for (int i = 0; i < itemCount; i++) {
            Item item = mItems.get(i);
            if (location.overlaps(item.mLocation)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public final void onInstallStarted(PackageInstallerHandler.InstallSession session) {
        // Installs started by the user get no promise item on the desktop.
        if (session.isStartedByUser()) {
            return;
        }
        PromiseItem promiseItem = new PromiseItem(session);
        insertOnCustomizedLocation(promiseItem);
    }

    private void insertOnCustomizedLocation(Item itemToInsert) {
        ManualDesktopCustomization customization = new ManualDesktopCustomization(
                mContext, mPackageHandler, mFolderManager, mStorage, false);
        CustomizedLocationFinder.findLocation(itemToInsert.getPackageName(), customization,
                customizedItem -> {
                    // Items with no customized location are not inserted.
                    if (customizedItem == null) {
                        return;
                    }
                    if (customizedItem instanceof FolderItem) {
                        FolderItem folderItem = (FolderItem) customizedItem;
                        Item item = getItemAtLocation(folderItem.mLocation);
                        if (item instanceof FolderItem) {
                            FolderItem existingFolderItem = (FolderItem) item;
                            // A folder location only accepts the item when an existing folder with
                            // the same name sits there. Otherwise the item is dropped.
                            if (existingFolderItem.mName.equals(folderItem.mName)) {
                                mFolderManager.addItem(existingFolderItem, itemToInsert);
                                syncFolder(existingFolderItem);
                            }
                        }
                    } else {
                        if (itemToInsert instanceof WidgetItem
                                && customizedItem instanceof WidgetItem) {
                            HomeAppWidgetManager manager =
                                    HomeWidgetManagerFactory.sHomeAppWidgetManager;
                            if (manager == null) {
                                return;
                            }

                            WidgetItem customizedLocationWidgetItem = (WidgetItem) customizedItem;

                            // The widget gets a new id with the customized span. A failed
                            // registration drops the item.
                            int widgetId = manager.registerAppWidgetIdSync(
                                    customizedLocationWidgetItem.mPackageName,
                                    customizedLocationWidgetItem.mClassName,
                                    customizedLocationWidgetItem.mUser,
                                    customizedLocationWidgetItem.mLocation.grid.colSpan,
                                    customizedLocationWidgetItem.mLocation.grid.rowSpan);
                            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                WidgetItem widgetItem = new WidgetItem(widgetId,
                                        customizedLocationWidgetItem.mPackageName,
                                        customizedLocationWidgetItem.mClassName,
                                        customizedLocationWidgetItem.mUser);

                                widgetItem.setLocation(customizedLocationWidgetItem.mLocation);

                                addItemToDesktop(widgetItem);
                            }

                        } else if (itemToInsert instanceof PromiseItem
                                && customizedItem instanceof WidgetItem) {
                            PromiseItem promiseItem = (PromiseItem) itemToInsert;
                            // A promise whose customized location holds a widget becomes a promise
                            // widget tied to the session id.
                            PromiseWidgetItem promiseWidgetItem = new PromiseWidgetItem(
                                    customizedItem.getPackageName(),
                                    customizedItem.getClassName(),
                                    promiseItem.mSessionId);
                            promiseWidgetItem.setLocation(customizedItem.mLocation);
                            addItemToDesktop(promiseWidgetItem);
                        } else {
                            itemToInsert.setLocation(customizedItem.mLocation);
                            // addItemToDesktop rejects locations outside the grid or page range.
                            addItemToDesktop(itemToInsert);
                        }
                    }
                });
    }

    /**
     * Home page items are loaded in their own batch. Its callback is the only trigger for the
     * home-page-loaded listeners.
     */
    private void loadAllResources() {
        ArrayList<Item> restOfTheIcons = new ArrayList<Item>();
        ArrayList<Item> firstPageIcons = new ArrayList<Item>();

        int homePosition = mPreferences.mHomePagePosition;
        for (Item listItem : mItems) {
            if (listItem.mLocation.page == homePosition) {
                firstPageIcons.add(listItem);
            } else {
                restOfTheIcons.add(listItem);
            }
        }

        mResourceHandler.loadResources(firstPageIcons, mOnHomePageResourcesBatchLoadedCallback,
                mMainThreadHandler);

        final int firstPage = mPreferences.mHomePagePosition;

        // Load the pages closest to the home page first.
        Collections.sort(restOfTheIcons, new Comparator<Item>() {

            @Override
            public int compare(Item lhs, Item rhs) {
                int distance1 = Math.abs(lhs.mLocation.page - firstPage);
                int distance2 = Math.abs(rhs.mLocation.page - firstPage);

                return Integer.compare(distance1, distance2);
            }
        });

        // Stored so that updateResources defers until this batch has finished.
        mPendingLoadRequest = mResourceHandler.loadResources(restOfTheIcons,
                mOnAllResourcesBatchLoadedCallback, mMainThreadHandler);
    }

    @Override
    public OnPackageChangeListener createOnPackageChangeListener() {
        return new DesktopOnPackageChangeListener();
    }

    @Override
    public final void setResourceHandler(ResourceHandler resourceHandler) {
        // The callback is removed from the old handler so it is not notified twice.
        if (mResourceHandler != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }
        mResourceHandler = resourceHandler;
        // Before the model is loaded, continueInitilization registers the callback and loads
        // resources instead.
        if (mResourceHandler != null && isLoaded()) {
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
            loadAllResources();
        }
    }

    /**
     * Updates all the resources on the desktop pages.
     * If a resource handler exists and the model data is loaded this method
     * will create a new {@link ResourceHandler.LoadRequest} for updating all resources,
     * or update them when the pending request is complete.
     */
    public final void updateResources() {
        // Calls made before loading, after destruction, or without a handler are dropped, not
        // deferred.
        if (isLoaded() && !mIsDestroyed && mResourceHandler != null) {
            if (mPendingLoadRequest == null) {
                List<Item> items = new ArrayList<Item>();
                // Activity items have no view, so no need to reload resources
                for (Item item : mItems) {
                    if (!(item instanceof ActivityItem)) {
                        items.add(item);
                    }
                }
                // With nothing to update no request is started, so mPendingLoadRequest stays null.
                if (!items.isEmpty()) {
                    mPendingLoadRequest = mResourceHandler.updateResources(items,
                            mOnAllResourcesBatchLoadedCallback, mMainThreadHandler);
                }
            } else {
                // Only one follow-up update is remembered. It runs from
                // mOnAllResourcesBatchLoadedCallback.
                mNeedsResourceUpdate = true;
            }

        }
    }

    /**
     * Removes a listener notified when the home page resources have been loaded.
     *
     * @param listener The listener to be removed.
     */
    public final void removeOnResourceBatchLoadedListener(
            OnHomePageResourcesBatchLoadedCallback listener) {
        if (mOnHomePageResourcesBatchLoadedListeners != null) {
            mOnHomePageResourcesBatchLoadedListeners.remove(listener);
        }
    }

    /**
     * Returns if a there's space available on the desktop.
     *
     * @return {@code true} if a space is available.
     */
    public final boolean canItemBeAdded() {
        // True whenever a page can still be appended, even if every existing page is full.
        return canAppendNewPage() || isSpaceAvailable();
    }

    /**
     * Returns if there's a vacant 1x1 location on any page.
     *
     * @return {@code true} if a vacant location is available
     */
    public final boolean isSpaceAvailable() {
        int[] pagePositions = getPagePositions();
        ItemLocation location = null;
        if (pagePositions != null) {
            // The search starts at the leftmost page and covers all pages.
            location = SearchUtil.getFirstVacantLocation(1, 1, mItems,
                    pagePositions[0], /* startPosition */ pagePositions, mGridData.columns,
                    mGridData.rows, SearchUtil.PageIteratorType.DISTANCE);
        }
        return location != null;
    }

    /**
     * Adds an item to the first vacant location if possible. If not possible appends a new page
     * and tries again.
     *
     * @param item The item to add.
     * @param spanX The horizontal span of the item.
     * @param spanY The vertical span of the item.
     * @return {@code true} if the addition was successful.
     */
    public final boolean addItemAtFirstVacantLocationOrNewPage(Item item, int spanX, int spanY) {
        final int pageId = 0;
        // The search starts at page position 0 and covers all pages by distance, so a newly
        // appended page is reached on the retry.
        if (addItemAtFirstVacantLocation(item, spanX, spanY, pageId)) {
            return true;
        } else {
            int index = appendPage();
            if (index == Integer.MAX_VALUE) {
                return false;
            }

            return addItemAtFirstVacantLocation(item, spanX, spanY, pageId);
        }
    }

    /**
     * Adds an item to the first vacant location on a page.
     *
     * @param item The item to add.
     * @param spanX The horizontal span of the item.
     * @param spanY The vertical span of the item.
     * @param startAtPageId The page to start looking for a location on as a page ID.
     * @return {@code true} if the addition was successful.
     */
    public final boolean addItemAtFirstVacantLocation(Item item, int spanX, int spanY,
            int startAtPageId) {
        boolean res = false;
        int[] pagePositions = getPagePositions();
        if (pagePositions != null) {
            ItemLocation location = getFirstVacantLocation(spanX, spanY, startAtPageId);
            if (location != null) {
                item.setLocation(location);
                res = addItemToDesktop(item);
            }
        }
        return res;
    }

    /**
     * Finds and returns the first vacant location where the specified span fits starting from
     * the specified page.
     * @param spanX The horizontal span
     * @param spanY The vertical span
     * @param pageId The starting page id.
     * @return The first vacant location.
     */
    protected final ItemLocation getFirstVacantLocation(int spanX, int spanY, int pageId) {
        // Uses the static page positions, so this also works before the model is loaded.
        return SearchUtil.getFirstVacantLocation(spanX, spanY, mItems, pageId,
                        getPagePositions(mPreferences), mGridData.columns, mGridData.rows,
                        SearchUtil.PageIteratorType.DISTANCE);
    }

    /**
     * Updates the App Widget Ids based on the mapping between <code>oldIds</code>
     * and <code>newIds</code>. This updates the local copies of the widget items as well
     * as the persistent data.
     * <p>
     * Must be called from the GUI thread.
     *
     * @param oldIds The old App Widget Ids.
     * @param newIds The new App Widget Ids.
     * @param callback The {@link OnWriteCompletedCallback} to be invoked when done.
     */
    public final void updateAppWidgetIds(int[] oldIds, int[] newIds,
            OnWriteCompletedCallback callback) {
        ArrayList<WidgetItem> currentWidgetItems = new ArrayList<WidgetItem>();
        for (Item item : mItems) {
            if (item instanceof WidgetItem) {
                currentWidgetItems.add((WidgetItem) item);
            }
        }
        boolean changed = false;

        List<Item> updatedWidgetItems = mapOldWidgetsToNewWidgets(oldIds, newIds,
                currentWidgetItems);

        // Listeners are only told when at least one id was remapped.
        if (!updatedWidgetItems.isEmpty()) {
            notifyWidgetUpdateStarted();
            changed = true;
        }

        // Only sync the items when the package handler is initialized.
        if (mPackageHandler.mInitialized.get()) {
            changed |= syncItems(updatedWidgetItems);
        }

        // The callback is always invoked, either after the write or immediately when nothing
        // changed.
        if (changed) {
            notifyOnModelChanged();
            writeModelToStorage(updatedWidgetItems, callback);
        } else {
            callback.onWriteCompleted();
        }
    }

    /**
     * Maps the old widget generation id to the new widget generation id and returns
     * a list of all items updated in the model.
     *
     * @param oldIds The old widget generation ids
     * @param newIds The new widget generation ids
     * @param currentWidgets All widgets currently in the model
     * @return All items updated in the model
     */
    private List<Item> mapOldWidgetsToNewWidgets(int[] oldIds, int[] newIds,
            ArrayList<WidgetItem> currentWidgets) {
        List<Item> updatedWidgetItems = new ArrayList<Item>();
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        // oldIds and newIds are parallel arrays, and newIds must be at least as long as oldIds.
        for (int i = 0; i < oldIds.length; i++) {
            int oldId = oldIds[i];
            int newId = newIds[i];
            WidgetItem oldItem = findWidgetById(currentWidgets, oldId);

            if (oldItem != null) {
                AppWidgetProviderInfo newWidgetInfo = manager.getAppWidgetInfo(newId);
                boolean same = false;
                // An id is remapped only when the new id belongs to the same provider package and
                // class. Otherwise the old widget is kept.
                if (newWidgetInfo != null) {
                    same = oldItem.mPackageName
                            .equals(newWidgetInfo.provider.getPackageName())
                            && oldItem.mClassName.equals(newWidgetInfo.provider
                                    .getClassName());
                }
                if (same) {
                    WidgetItem newItem = new WidgetItem(newId,
                            oldItem.mPackageName, oldItem.mClassName, oldItem.mUser);
                    newItem.setLocation(oldItem.mLocation);
                    newItem.setPageViewName(oldItem.getPageViewName());

                    // The matched item is removed from the candidates, so a repeated old id can
                    // match another widget with that id.
                    currentWidgets.remove(oldItem);

                    // Execute remove/add item in a synchronous way since a
                    // subsequent call to syncItems (if delayed) will sync based on
                    // the wrong appWidgetId (old one).
                    removeItem(oldItem);
                    // The returned list holds the replaced old items, not the new ones.
                    updatedWidgetItems.add(oldItem);
                    addItem(newItem);
                }
            }
        }
        return updatedWidgetItems;
    }

    /**
     * Finds the widget with the specified widget ID.
     *
     * @param widgetItems The list of widget items to search.
     * @param appWidgetId The widget ID.
     * @return The found {@link WidgetItem} or {@code null} if no match is found.
     */
    private static WidgetItem findWidgetById(List<WidgetItem> widgetItems, int appWidgetId) {
        for (WidgetItem item : widgetItems) {
            if (item.mAppWidgetId == appWidgetId) {
                return item;
            }
        }
        return null;
    }

    private void notifyWidgetUpdateStarted() {
        for (UpdateAppWidgetIdsListener listener : mUpdateWidgetIdsListeners) {
            listener.onUpdateWidgetIdsStarted();
        }
    }

    /**
     * Adds an {@link Item} at its location. This will write to the persistent database.
     * Will only add the item if it is within the bounds of the current grid,
     * and only within the page bounds currently set up.
     *
     * @param item The item to add.
     * @return {@code true} if the add is successful, {@code false} otherwise.
     */
    public final boolean addItemToDesktop(Item item) {
        // Out-of-bounds items are never added, and nothing is synced for them.
        boolean res = isWithinBounds(item.mLocation) && addItem(item);
        if (res) {
            ArrayList<Item> itemsToSync = new ArrayList<Item>();
            syncItem(item, itemsToSync);
            updateModel(itemsToSync);
        }
        return res;
    }

    /**
     * Moves all pages left of the home page to the right side of the home page, and makes
     * the home page the left-most page at position 0.
     */
    public final void moveAllPagesToRightSideOfHomePage() {
        int homePagePosition = mPreferences.mHomePagePosition;
        int leftMostPagePosition = mPreferences.mLeftmostPagePosition;
        if (homePagePosition == leftMostPagePosition) {
            // Nothing to do.
            return;
        }
        int newHomePosition = mPreferences.mHomePagePosition;
        int pageCount = mPreferences.mNumberOfPages;

        boolean removedEmptyPages = false;
        int pagePosition = mPreferences.getRightPagePosition();
        // Remove empty pages at the right end, but not the home page.
        while (isPageEmpty(pagePosition) && pageCount > 1
                && pagePosition > newHomePosition) {
            pageCount--;
            pagePosition--;
            removedEmptyPages = true;
        }
        if (removedEmptyPages) {
            mPreferences.setNumberOfPages(pageCount);
        }

        int previousPagePosition = mPreferences.getRightPagePosition();

        // Pages left of home are appended after the rightmost page, the one nearest to home first.
        // Empty ones are skipped.
        for (pagePosition = homePagePosition - 1; pagePosition >= leftMostPagePosition;
                pagePosition--) {
            List<Item> pageItemsList = getItemsOnPage(pagePosition);
            if (pageItemsList.isEmpty()) {
                continue;
            }
            previousPagePosition++;
            for (Item item : pageItemsList) {
                item.mLocation.page = previousPagePosition;
            }
        }

        if (removedEmptyPages) {
            // Offset for the already removed page.
            previousPagePosition++;
        }
        mPreferences.setLeftPagePosition(homePagePosition);
        mPreferences.setNumberOfPages(previousPagePosition - homePagePosition + 1);
        int offset = mPreferences.mLeftmostPagePosition;
        // Example: leftmost -2, home -1, pages -2..0, all in use. Page -2 moves to 1, then
        // everything shifts by +1. Home becomes 0, old page 0 becomes 1 and old page -2 becomes 2.
        if (offset != 0) {
            for (Item item : mItems) {
                item.mLocation.page -= offset;
            }
            mPreferences.setLeftPagePosition(0);
            mPreferences.setHomePagePosition(
                    mPreferences.mHomePagePosition - offset);
        }

        notifyOnModelChanged();
        writeModelToStorage();
    }

    /**
     * Deletes an entire page. Removes all items present on the page and removes any vacant space.
     * @param pageId The position of the page to delete.
     */
    public final void deletePage(int pageId) {
        List<Item> itemsOnPage = getItemsOnPage(pageId);

        for (Item item : itemsOnPage) {
            deleteItem(item);
        }

        // Items are renumbered only for an interior page. Removing an end page just narrows the
        // range.
        if (pageId != mPreferences.mLeftmostPagePosition
                && pageId != mPreferences.getRightPagePosition()) {
            // Fill the "hole" that we just left.
            for (Item item : mItems) {
                int itemPageId = item.mLocation.page;
                if (itemPageId > pageId) {
                    item.mLocation.page = itemPageId - 1;
                }
            }
        }

        int leftPage = mPreferences.mLeftmostPagePosition;
        int homePage = mPreferences.mHomePagePosition;
        // Deleting the leftmost page moves the range start right, and the home page follows only
        // if it was deleted.
        if (pageId == leftPage) {

            mPreferences.setLeftPagePosition(leftPage + 1);

            if (pageId == homePage) {
                // Shift the homePage only if is was removed.
                setHomePagePosition(homePage + 1);
            }
        } else if (homePage >= pageId) {
            setHomePagePosition(homePage - 1);
        }

        int numberOfPages = mPreferences.mNumberOfPages;
        mPreferences.setNumberOfPages(numberOfPages - 1);

        for (PageChangeListener listener : mPageChangeListeners.getListeners()) {
            // Listeners receive the deleted page's position.
            listener.onPageDeleted(pageId);
        }

        writeModelToStorage(itemsOnPage);
    }

    @Override
    public final boolean isWithinBounds(ItemLocation location) {
        // Spans must be positive and fit inside the grid. Example: on a 4-column grid, col 3 with
        // colSpan 2 ends at 5 and is rejected.
        return location.grid.row >= 0 && location.grid.col >= 0
                && location.grid.rowSpan > 0 && location.grid.colSpan > 0
                && location.grid.row + location.grid.rowSpan <= mGridData.rows
                && location.grid.col + location.grid.colSpan <= mGridData.columns

                && location.page >= mPreferences.mLeftmostPagePosition
                && location.page <= mPreferences.getRightPagePosition();
    }

    /**
     * Syncs the current model items with the items passed in as an argument.
     * @param items The items to be synced with the model.
     * @return True if the model was changed in any way.
     */
    @Override
    public final boolean syncItems(Collection<Item> items) {
        return SyncHelper.sync(mSynchronizer, mItems, mPackageHandler, mFolderManager, items,
                true, true);
    }

    private boolean removeDuplicateWidgets(Collection<Item> outList) {
        boolean modelChanged = false;
        ArrayList<WidgetItem> currentWidgets = new ArrayList<WidgetItem>();
        for (Item item : mItems) {
            if (item instanceof WidgetItem) {
                currentWidgets.add((WidgetItem) item);
            }
        }

        List<Integer> widgetIds = new ArrayList<Integer>();
        for (WidgetItem widgetItem : currentWidgets) {
            int currentWidgetId = widgetItem.mAppWidgetId;

            // The first widget with an id is kept, and later ones with the same id go through the
            // synchronizer. Its rules, such as the package it never removes, still apply.
            if (widgetIds.contains(currentWidgetId)) {
                // Duplicate found. Remove one database entry.
                if (mSynchronizer.removeDuringSync(widgetItem)) {
                    outList.add(widgetItem);
                    modelChanged = true;
                }

            } else {
                widgetIds.add(currentWidgetId);
            }
        }

        return modelChanged;
    }

    /**
     * Notifies the page change listeners that a page was added.
     * @param pageIndex The position of the added page.
     */
    private void notifyPageAdded(int pageIndex) {
        for (PageChangeListener listener : mPageChangeListeners.getListeners()) {
            listener.onPageAdded(pageIndex);
        }
    }

    /**
     * Attaches a grid size change listener.
     *
     * @param listener The listener to be added.
     */
    public final void addGridSizeChangeListener(GridSizeChangeListener listener) {
        mGridSizeChangeListeners.addListener(listener);
    }

    /**
     * Detaches a grid size change listener.
     *
     * @param listener The listener to be removed.
     */
    public final void removeGridSizeChangeListener(GridSizeChangeListener listener) {
        mGridSizeChangeListeners.removeListener(listener);
    }

    private void notifyGridSizeChanged() {
        for (GridSizeChangeListener listener : mGridSizeChangeListeners.getListeners()) {
            listener.onGridSizeChanged();
        }
    }

    @Override
    public List<Item> doLoadModel() {
        // Preferences are read first, since the page range and stored widths are needed by
        // everything that follows.
        readPreferences();

        GridData grid = mStorage.getGridData(mPageViewName);
        if (grid != null) {
            Context context = mContext;

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point thinPoint = new Point();
            Point widePoint = new Point();
            display.getCurrentSizeRange(thinPoint, widePoint);

            // The portrait stage grid is derived from the stored portrait cell width times the
            // column count, and from the largest display height reported by getCurrentSizeRange.
            Grid hsgPortrait = DesktopCellSizeCalculator.calculateStageGridPortrait(context,
                    grid.columns, grid.rows, grid.cellWidthPort * grid.columns, widePoint.y);
            grid.stageData.setHorizontalDefaultPortraitGrid(hsgPortrait);

            if (LayoutUtils.usePortraitLayoutInLandscapeOrientation(mContext)) {

                int gridHeightLandscape = grid.cellWidthLand * grid.columns;
                Grid hsgLandscape = DesktopCellSizeCalculator.calculateHorizontalStageGridLandscape(
                        mContext, gridHeightLandscape);
                grid.stageData.setHorizontalDefaultLandscapeGrid(hsgLandscape);
            }
        }

        // This stays null when storage has no grid data for this page view. onPackagesLoaded then
        // sets it.
        mGridData = grid;

        if (mStorage.isNewDatabase()) {
            // In case of a new database there's no need to let the
            // compressor compress the items.
            mUpgradePreferences.setShouldCompressDesktopItems();
            mUpgradePreferences.store();
        }

        List<Item> items = mStorage.getPageViewItems(mPageViewName);
        loadFolders(items);

        // Host ids are cleaned against the loaded items before anything new is registered.
        deleteWidgetsNotInModel(items);

        return items;
    }

    private static void deleteWidgetsNotInModel(List<Item> items) {
        // Delete app widget ids in the host which no widget item in the model uses
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            HashSet<Integer> allWidgetItems = new HashSet<Integer>();
            for (Item item : items) {
                if (item instanceof WidgetItem) {
                    int appWidgetId = ((WidgetItem)item).mAppWidgetId;
                    allWidgetItems.add(appWidgetId);
                }
            }

            // Only do this work if there exists widgets
            if (allWidgetItems.size() > 0) {
                HomeAppWidgetHost host =
                        HomeWidgetManagerFactory.sHomeAppWidgetManager.mHomeAppWidgetHost;
                int[] appWidgetIds = host.getAppWidgetIds();

                for (int id : appWidgetIds) {
                    if (!allWidgetItems.contains(id)) {
                        host.deleteAppWidgetId(id);
                    }
                }
            }
        }
    }

    /**
     * Scans through all the items and, if needed, compresses and moves
     * the items to the right.
     *
     * @param removedItems A list to populate with items that are removed.
     * @param oldGrid The grid size before the change
     * @param newGrid The grid size after the change
     * @param showDialog If true, show dialog after compression.
     *
     * @return True if any items changed location or were removed.
     */
    private boolean compressItemsIfNeeded(List<Item> removedItems, GridData oldGrid, GridData newGrid,
            boolean showDialog) {

        // Only oldGrid and newGrid are compared here. Every later bounds check reads mGridData, so
        // callers must already have set mGridData to newGrid. Both updateGridSize and the
        // packages-loaded path do that.
        final boolean gridSizeDidntChange = oldGrid != null && oldGrid.equals(newGrid);
        if (gridSizeDidntChange) {
            return false;
        }

        // With no previous grid, items are only compressed when the upgrade preferences ask for
        // it. With a previous grid, a changed size always compresses.
        boolean shouldCompress = (oldGrid != null ||
                mUpgradePreferences.shouldCompressDesktopItems());

        if (!shouldCompress) {
            return false;
        }
        mUpgradePreferences.setShouldCompressDesktopItems();

        ArrayList<Item> addedTemporarily = new ArrayList<Item>();
        DesktopGridSizeChangeHelper helper =
                new DesktopGridSizeChangeHelper(mItems, oldGrid, newGrid);
        boolean changed = false;
        int[] pagePositions = getPagePositions(mPreferences);

        for (int pagePosition : pagePositions) {
            List<Item> itemsList = getItemsOnPage(pagePosition);
            if (!itemsList.isEmpty()) {
                ArrayList<DesktopGridSizeChangeHelper.ResizableItem> resizables =
                        new ArrayList<DesktopGridSizeChangeHelper.ResizableItem>();
                changed |= helper.calculateNeededSpaceAndScaleFixedSizeWidgets(itemsList,
                        addedTemporarily, resizables);
                changed |= helper.compressAndResizeItems(itemsList, addedTemporarily, resizables);
            }
        }

        // Remove uncompressable items.
        Iterator<Item> iter = mItems.iterator();
        // Items still outside the new bounds after compression leave mItems here. They are either
        // placed again below or reported through removedItems.
        while (iter.hasNext()) {
            Item item = iter.next();
            if (!isWithinBounds(item.mLocation)) {
                addedTemporarily.add(item);
                iter.remove();
            }
        }

        // Items which are too large for the new grid are discarded.
        iter = addedTemporarily.iterator();
        while (iter.hasNext()) {
            Item item = iter.next();

            ItemLocation loc = item.mLocation;
            GridRect rect = loc.grid;

            // An item wider or taller than the whole new grid cannot be placed on any page, so it
            // is discarded at once. For example, a 5x2 widget on a 4-column grid goes straight to
            // removedItems.
            if (rect.colSpan > mGridData.columns || rect.rowSpan > mGridData.rows) {
                removedItems.add(item);
                iter.remove();
            }
        }

        // The dialog appears when any item moved or needs a new place, even if every item is later
        // placed successfully.
        if (showDialog && (changed || !addedTemporarily.isEmpty())) {
            DialogFactory.showDialog(DialogFactory.Action.UPGRADE_CHANGE_GRID_SIZE.mDialogTag,
                    new UpgradeChangeGridSizeDialogFragment());
        }

        // Upgrade preferences are stored only on this early return path.
        if (addedTemporarily.isEmpty()) {
           mUpgradePreferences.store();

           // Return early when there are no more items to add for later positioning.
           return changed;
        }

        // Attempt to place items at original page.
        int[] changedPage = new int[1];
        Iterator<Item> removedIt = addedTemporarily.iterator();
        while (removedIt.hasNext()) {
            Item item = removedIt.next();

            ItemLocation oldLocation = item.mLocation;
            // The one-element array is the entire page list for the search, so this pass only
            // looks at the item's original page.
            changedPage[0] = oldLocation.page;

            ItemLocation location = SearchUtil.getFirstVacantLocation(
                    oldLocation.grid.colSpan, oldLocation.grid.rowSpan, mItems,
                    changedPage[0], changedPage, mGridData.columns, mGridData.rows,
                    SearchUtil.PageIteratorType.DISTANCE);
            if (location != null) {
                // Found at original page. Just add the item to the model.
                item.setLocation(location);
                mItems.add(item);
                removedIt.remove();
            }
        }

        if (addedTemporarily.isEmpty()) {
            return true;
        }

        // addItemsOnPageInsertedOnRightSide expects its input ordered by original page from left
        // to right. This sort must provide that order before the call.
        Collections.sort(addedTemporarily, new AppComparators.PageComparator());

        // Place the remaining items on new pages inserted to the right of their original pages.
        addItemsOnPageInsertedOnRightSide(addedTemporarily);

        if (addedTemporarily.isEmpty()) {
            return true;
        }

        // Attempt to place the remaining items on any page, closest to their original page.
        removedIt = addedTemporarily.iterator();
        // Page positions are read again because inserting pages above has changed the page count.
        pagePositions = getPagePositions(mPreferences);
        while (removedIt.hasNext()) {
            Item item = removedIt.next();

            ItemLocation oldLocation = item.mLocation;
            int currentPage = oldLocation.page;
            ItemLocation location = SearchUtil.getFirstVacantLocation(
                    oldLocation.grid.colSpan, oldLocation.grid.rowSpan, mItems,
                    currentPage, pagePositions, mGridData.columns, mGridData.rows,
                    SearchUtil.PageIteratorType.DISTANCE);
            if (location != null) {
                // Found a vacant location. Just add the item to the model.
                item.setLocation(location);
                mItems.add(item);
                removedIt.remove();
            }
        }

        // Items that fit nowhere, even after pages were inserted, end up in removedItems. The
        // caller destroys them.
        if (!addedTemporarily.isEmpty()) {
            removedIt = addedTemporarily.iterator();
            while (removedIt.hasNext()) {
                // Adding the rest to discarded items.
                Item item = removedIt.next();
                removedItems.add(item);
                removedIt.remove();
            }
        }

        // Reaching this point means at least one item had to be relocated, so the layout always
        // counts as changed.
        return true;
    }

    /**
     * Adds the {@code itemsOnPages} at new pages on right side. Items of one old page will be added
     * to one new page.
     * Also updates the page positions of all the items present on pages right side if a page is
     * inserted.
     *
     * @param itemsOnPages The items which are removed from the model,
     * arranged linearly from left to right.
     */
    private void addItemsOnPageInsertedOnRightSide(ArrayList<Item> itemsOnPages) {

        // Two snapshots are kept. currentModelPagePositions finds each item's original page index.
        // temporarilyUpdatedPages is refreshed after every insertion and is used for searching.
        int[] currentModelPagePositions = getPagePositions(mPreferences);
        int[] temporarilyUpdatedPages = getPagePositions(mPreferences);
        int pageCount = 0;
        int previousItemsPage = Integer.MIN_VALUE;
        Iterator<Item> removedIt = itemsOnPages.iterator();
        while (removedIt.hasNext()) {
            Item newItem = removedIt.next(); // Items on page, stored from left to right order.
            ItemLocation location = newItem.mLocation;

            int pagePositionIndex = -1;
            // Find the index of item's old page from current model.
            for (int index = 0; index < currentModelPagePositions.length; index++) {
                if (currentModelPagePositions[index] == location.page) {
                    pagePositionIndex = index;
                    break;
                }
            }
            // If an item's page is outside the current range, the method stops. That item and all
            // later ones stay in the list for the caller.
            if (pagePositionIndex == -1) {
                return;
            }

            // pageCount counts pages already inserted to the left, which shift the original index.
            // Example: the original index is 1 and one page was inserted earlier, so the item's
            // page is now at index 2.
            pagePositionIndex += pageCount;
            // One new page is inserted per distinct original page, so items from different old
            // pages never share a new page.
            if (location.page != previousItemsPage) {
                // Insert a new page to the right when the items' page changes.
                previousItemsPage = location.page;
                if (canAppendNewPage()) {
                    int newlyAppendedPageIndex =
                            insertPageOnRightSide(pagePositionIndex, temporarilyUpdatedPages);
                    if (newlyAppendedPageIndex == Integer.MAX_VALUE) {
                        // Hitting the page cap also stops the method and leaves the remaining
                        // items to the caller's next pass.
                        return;
                    }
                    pagePositionIndex++;
                    pageCount++;
                    temporarilyUpdatedPages = getPagePositions(mPreferences);
                } else {
                    return;
                }
            }

            while (newItem != null) {
                // LINEAR search starts at the freshly inserted page. Items from one old page
                // therefore fill that page before moving further right.
                ItemLocation firstVacantLocation = SearchUtil.getFirstVacantLocation(
                        location.grid.colSpan, location.grid.rowSpan, mItems,
                        temporarilyUpdatedPages[pagePositionIndex], temporarilyUpdatedPages,
                        mGridData.columns, mGridData.rows,
                        SearchUtil.PageIteratorType.LINEAR);
                if (firstVacantLocation != null) {
                    newItem.setLocation(firstVacantLocation);
                    mItems.add(newItem); // Add item to model
                    removedIt.remove();
                    break;
                } else {
                    // When the inserted page is full, another page is inserted after it. At
                    // MAX_NUMBER_OF_PAGES the item is left in the list and the loop moves on to
                    // the next item.
                    if (canAppendNewPage()) {
                        int currentPage = insertPageOnRightSide(pagePositionIndex,
                                temporarilyUpdatedPages);
                        if (currentPage == Integer.MAX_VALUE) {
                            return;
                        }
                        pagePositionIndex++;
                        pageCount++;
                        temporarilyUpdatedPages = getPagePositions(mPreferences);
                    } else {
                        newItem = null;
                    }
                }
            }
        }
    }

    /**
     * Adds a page on the right side of the page at the index that is passed in the arguments.
     *
     * @param index The index of page, on the right of which a new page will be inserted.
     * @param pagePositions The page positions of the model, before new page was inserted.
     * @return The page position of the new page after it has been added to the model,
     * or Integer.MAX_VALUE if no page was inserted.
     */
    private int insertPageOnRightSide(int index, int[] pagePositions) {
        int position = Integer.MAX_VALUE;
        // Returns Integer.MAX_VALUE without changing anything when the page cap is reached or
        // index is past the end of pagePositions.
        if (canAppendNewPage() && index < pagePositions.length) {
            // Increment number of pages by one and increase the page positions after the insertion
            // index by one.
            int pageCount = mPreferences.mNumberOfPages;
            pageCount++;
            mPreferences.setNumberOfPages(pageCount);

            int[] updatedPagePositions = DesktopModel.getPagePositions(mPreferences);
            // This walks from the right end, so each page's items move into a page whose own items
            // have already moved on. Walking left to right would pick up shifted items again and
            // move them twice. Example: positions [0, 1, 2] and index 0. The count becomes 4,
            // items on 2 move to 3, items on 1 move to 2, and 1 is returned as the empty new page.
            for (int ix = pagePositions.length -1; ix > index; ix--) {
                List<Item> pageItemsList = getItemsOnPage(pagePositions[ix]);
                if (pageItemsList.isEmpty()) {
                    continue;
                }
                for (Item item : pageItemsList) {
                    item.mLocation.page++;
                }
            }
            position = updatedPagePositions[index + 1];
        }
        return position;
    }

    @Override
    public void doStoreModel(List<Item> updatedItems, List<Item> removedItems) {
        // Preferences are stored before the items, and items are written with the current grid.
        storePreferences();
        mStorage.syncPageViewItems(mPageViewName, updatedItems, removedItems,
                mGridData);
    }

    /**
     * Configures the model from a configuration.
     * @param config The configuration, must be a {@link DesktopConfig}.
     * @param callback The callback invoked when the configuration is completed.
     * @throws ConfigException if the config is not for a desktop.
     */
    @Override
    public void configureModel(Config config, OnConfigCompletedCallback callback)
            throws ConfigException {
        if (!(config instanceof DesktopConfig)) {
            ConfigExceptionHandler.logAndThrowException("Wrong config type", TAG, config);
        }

        final DesktopConfig desktopConfig = (DesktopConfig) config;
        configureModel(desktopConfig.getItems(), new ModelConfigurator() {
            @Override
            public void onPreConfigure() {
                // Set number of pages and home page
                int nbrOfPages = MathUtil.clamp(desktopConfig.mNumberOfPages, 1, MAX_NUMBER_OF_PAGES);
                mPreferences.setNumberOfPages(nbrOfPages);
                mPreferences.setLeftPagePosition(0);
                mPreferences.setHomePagePosition(MathUtil.clamp(desktopConfig.mDefaultPage, 0, nbrOfPages -1));

                // Set grid size
                updateGridData(desktopConfig.mColSpan, desktopConfig.mRowSpan, true, true, false);
            }

            @Override
            public void onPostConfigure() {
                // Find the possible grid size closest to the configured grid size.
                GridSizeSetting setting = null;
                if (mUserSettings.mIsGridSizeSettingEnabled) {
                    String[] gridSizes = mUserSettings.mContext.getResources()
                            .getStringArray(R.array.possible_sorted_grid_sizes);
                    List<GridSpan> possibleSpans = new ArrayList<GridSpan>(gridSizes.length);
                    for (String gridSize : gridSizes) {
                        GridSpan span = GridSpan.parseGridSpan(gridSize);
                        if (span != null) {
                            possibleSpans.add(span);
                        }
                    }

                    GridSpan closestSpan = null;
                    int closestDistance = Integer.MAX_VALUE;
                    for (GridSpan span : possibleSpans) {
                        int columnDiff = span.columns - desktopConfig.mColSpan;
                        int rowDiff = span.rows - desktopConfig.mRowSpan;
                        // The closest size uses squared distance over columns and rows. Example: a
                        // 5x6 configuration is 1 away from 5x5 and 2 away from 4x5, so 5x5 wins.
                        // On a tie the earlier entry of the sorted array is kept.
                        int distance = columnDiff * columnDiff + rowDiff * rowDiff;
                        if (distance < closestDistance) {
                            closestSpan = span;
                            closestDistance = distance;
                        }
                    }

                    if (closestSpan != null) {
                        setting = GridSizeSetting.fromSpan(closestSpan);
                    } else {
                        setting = mUserSettings.mDefaultGridSizeSetting;
                    }
                }

                int columns;
                int rows;
                if (setting != null) {
                    columns = setting.mNumberOfColumns;
                    rows = setting.mNumberOfRows;
                } else {
                    Resources resources = mContext.getResources();
                    columns = resources.getInteger(R.integer.desktop_default_grid_columns);
                    rows = resources.getInteger(R.integer.desktop_default_grid_rows);
                }

                // The layout is refitted only when the chosen size differs from the configured
                // one.
                if (columns != desktopConfig.mColSpan || rows != desktopConfig.mRowSpan) {
                    updateGridSize(columns, rows, false, true, true, false);
                }

                if (setting != null) {
                    mUserSettings.setOverrideGridSize(setting);
                }
            }
        }, callback);
    }

    /**
     * @return The {@link DesktopConfig} representing the current desktop.
     */
    @Override
    public final Config createConfig() {
        DesktopConfig config = new DesktopConfig(mPreferences.mNumberOfPages,
                mPreferences.mHomePagePosition, mGridData.columns, mGridData.rows,
                mPreferences.mLeftmostPagePosition, getPageViewName());

        config.addItems(getConfigItems());
        return config;
    }

    public final AdvWidgetItem findAdvWidgetItemWithUuid(UUID uuid) {
        for (Item item : mItems) {
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                if (advWidgetItem.mAdvWidgetId.equals(uuid)) {
                    return advWidgetItem;
                }
            }
        }
        return null;
    }

    /**
     * Deletes an item from the model and database.
     *
     * @param item The item to delete.
     * @param callback The callback to invoke when the data has been written in persistent storage.
     */
    public final void deleteItem(Item item, OnWriteCompletedCallback callback) {
        // A null item writes nothing and never invokes the callback.
        if (item != null) {
            List<Item> removedItems = new ArrayList<Item>();
            deleteItem(item);
            notifyOnModelChanged();
            removedItems.add(item);
            writeModelToStorage(removedItems, callback);
        }
    }

    /**
     * Deletes multiple items from the model and database.
     *
     * @param items The items to delete.
     */
    public final void deleteItems(List<Item> items) {
        for (Item item : items) {
            deleteItem(item);
        }
        notifyOnModelChanged();
        // The given list itself is written as the removed items, with no callback.
        writeModelToStorage(items, null);
    }

    /**
     * Attempts to add a new shortcut to home.
     * @param shortcutItem The shortcut to pin.
     * @param force Launcher should force pin the shortcut even if it exists already
     * @param callback The callback to call when the data has been written to storage.
     * If the pinning process fails before attempted to write no callback will be made.
     * @return reason for the creation status.
     */
    public final ShortcutManager.CreationStatus addShortcutToDesktop(
            ShortcutItem shortcutItem, boolean force, OnWriteCompletedCallback callback) {
        ShortcutManager.CreationStatus creationStatus = ShortcutManager.CreationStatus.CREATED;
        Item newItem = ShortcutUtils.findShortcutDuplicate(shortcutItem, mItems);
        int page = mPreferences.mHomePagePosition;

        // An invalid package is reported before duplicates are checked. force skips only the
        // duplicate check.
        if (!ShortcutUtils.isPackageValid(mPackageHandler, shortcutItem)) {
            creationStatus = ShortcutManager.CreationStatus.UNDEFINED_ERROR;
        } else if (force || newItem == null) {
            newItem = shortcutItem;
            // The search starts at the home page. If every page is full, one page is appended and
            // searched.
            ItemLocation nextLocation = getFirstVacantLocation(1, 1, page);
            if (nextLocation == null) {
                int spareId  = appendPage();
                if (spareId != Integer.MAX_VALUE) {
                    nextLocation = getFirstVacantLocation(1, 1, spareId);
                }
            }
            if (nextLocation != null) {
                newItem.setLocation(nextLocation);
                newItem.setPageViewName(mPageViewName);
                if (!addItemsAndUpdatePersistentStorage(Collections.singletonList(newItem), callback)) {
                    creationStatus = ShortcutManager.CreationStatus.UNDEFINED_ERROR;
                }
            } else {
                creationStatus = ShortcutManager.CreationStatus.NO_SPACE;
            }
        } else {
            creationStatus = ShortcutManager.CreationStatus.EXISTS;
        }
        return creationStatus;
    }

    /**
     * For a given exception, the class names in the stack will be extracted and
     * used to look up ADW items whose package name prefixes a class name in the stack.
     *
     * @param e The exception thrown
     * @return List of ADW items matching one of the
     * class names found in the stack of the exception.
     */
    public final List<Item> getAllAdvWidgetItemsInPackageCausingException(Throwable e) {
        List<Item> ret = new ArrayList<Item>();
        StackTraceElement[] stack = e.getStackTrace();

        // Look-up against current adw items:
        for (Item widgetItem : mItems) {
            if (!(widgetItem instanceof AdvWidgetItem)) {
                continue;
            }

            AdvWidgetItem advWidgetItem = (AdvWidgetItem)widgetItem;
            String pkgName = widgetItem.getPackageName();

            // Search in exception stack:
            for (StackTraceElement elem : stack) {
                String className = elem.getClassName();

                // Prefix matching means a package name also matches classes of any longer name
                // that starts with it. Each item is added at most once.
                if (className != null &&
                    className.startsWith(pkgName)) {
                    ret.add(advWidgetItem);
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Allows subclasses to prepare the model for an upgrade during initialization.
     * @return True if the model changed and needs to be written to storage.
     */
    protected boolean prepareForHomeV8UpgradeIfNeeded() {
        // The default makes no change. Subclasses return true to have the model written after
        // initialization.
        return false;
    }

    private final class DesktopOnPackageChangeListener implements OnPackageChangeListener {

        @Override
        public void onPackageAdded(String aPackageName, UserHandle user) {
            Set<ActivityItem> activities =
                    mPackageHandler.getVisibleActivityItemSet(aPackageName, user);
            ArrayList<Item> itemsToSync = new ArrayList<Item>();
            boolean updatedModel = SyncHelper.syncPackageAdded(aPackageName, user,
                    mSynchronizer, mItems, activities, null, itemsToSync, false);
            if (updatedModel) {
                // Pages touched by the change are packed before the model is updated.
                packItems(itemsToSync);
                updateModel(itemsToSync);
            }
        }

        @Override
        public void onPackageRemoved(String aPackageName, UserHandle user) {
            ArrayList<Item> itemsToSync = new ArrayList<Item>();
            boolean updatedModel = SyncHelper.syncPackageRemoved(aPackageName, user,
                    mSynchronizer, mItems, itemsToSync);
            if (updatedModel) {
                packItems(itemsToSync);
                updateModel(itemsToSync);
            }
        }

        @Override
        public void onPackageChanged(String aPackageName, UserHandle user) {
            ArrayList<Item> updatedItems = new ArrayList<Item>();
            boolean updatedModel = syncPackageChange(aPackageName, user, updatedItems, mSynchronizer);
            if (updatedModel) {
                packItems(updatedItems);
                writeModelToStorage(updatedItems);
            }
            notifyOnModelChanged();
        }

        @Override
        public void onPackagesAvailable(String[] aPackageNames, UserHandle user) {
            notifyOnModelChanged();
        }

        @Override
        public void onPackagesUnavailable(String[] aPackageNames, UserHandle user) {
            ArrayList<Item> itemsToUpdateInDB = new ArrayList<Item>();
            boolean syncChanged = false;
            ModelSynchronizer synchronizer = mSynchronizer;
            for (String packageName : aPackageNames) {
                ArrayList<Item> updatedItems = new ArrayList<Item>();
                syncChanged |= syncPackageChange(packageName, user, updatedItems, synchronizer);
                itemsToUpdateInDB.addAll(updatedItems);
            }
            // Listeners are notified even when nothing was synced.
            notifyOnModelChanged();
            if (syncChanged) {
                writeModelToStorage(itemsToUpdateInDB);
            }
        }

        private boolean syncPackageChange(String aPackageName, UserHandle user,
                List<Item> outUpdatedItems, ModelSynchronizer synchronizer) {
            return SyncHelper.syncPackageChanged(aPackageName, user, synchronizer, mItems,
                    mPackageHandler.getVisibleActivityItemSet(aPackageName, user),
                    Collections.unmodifiableSet(mPackageHandler.mUnavailableApps),
                    Collections.unmodifiableSet(mPackageHandler.mAllWidgets),
                    Collections.unmodifiableSet(mPackageHandler.mAllAdvWidgets),
                    outUpdatedItems, false);
        }

        @Override
        public void onPackagesSuspended(String[] aPackageNames, UserHandle user) {
            notifyOnModelChanged();
        }

        @Override
        public void onPackagesUnsuspended(String[] aPackageNames, UserHandle user) {
            notifyOnModelChanged();
        }

        @Override
        public void onWidgetsAdded(String aPackageName, UserHandle user) {
            List<WidgetItem> widgets = mPackageHandler.getWidgets(aPackageName, user);
            ArrayList<Item> itemsToSync = new ArrayList<Item>();
            boolean updatedModel = SyncHelper.syncPackageAdded(aPackageName, user,
                    mSynchronizer, mItems, null, widgets, itemsToSync, false);
            if (updatedModel) {
                packItems(itemsToSync);
                updateModel(itemsToSync);
            }
        }

        @Override
        public void onShortcutsDeleted(ArrayList<ShortcutKey> shortcuts) {
            ArrayList<Item> itemsToUpdateInDB = new ArrayList<Item>();
            if (SyncHelper.syncShortcutsRemoved(shortcuts, mSynchronizer, mItems,
                    itemsToUpdateInDB)) {
                packItems(itemsToUpdateInDB);
                updateModel(itemsToUpdateInDB);
            }
        }
    }

    private final class DesktopOnPackagesLoadedListener
            implements PackageHandler.OnPackagesLoadedListener {
        @Override
        public void onPackagesLoaded() {
            // syncPreferences runs first, so the page range covers every stored item before grid
            // data and items are synced.
            ArrayList<Item> itemsToSync = new ArrayList<Item>();
            boolean updatedModel = syncPreferences();
            // The grid from storage is captured before updateGridData replaces it.
            // continueInitilization compresses from this old grid to the new one.
            GridData oldGrid = mGridData;
            int columns = mUserSettings.getNumberOfDesktopGridColumns();
            int rows = mUserSettings.getNumberOfDesktopGridRows();
            // Listeners are not notified here because the model is not loaded yet. Icon sizes are
            // still updated.
            updatedModel |= updateGridData(columns, rows, false, true, false);

            updatedModel |= syncFolders(itemsToSync);
            updatedModel |= syncItems(itemsToSync);
            updatedModel |= removeDuplicateWidgets(itemsToSync);

            ReplacementManager replacementManager = null;
            // A replacement manager is only created when syncing produced items to process.
            if (!itemsToSync.isEmpty()) {
                replacementManager = ReplacementManagerFactory
                        .createReplacementManager(mContext, mPackageHandler,
                                DesktopModel.this, getPageViewName());
            }

            if (replacementManager != null) {
                final ArrayList<Item> finalItems = itemsToSync;
                // Any change so far, not only compression, makes continueInitilization write the
                // model to storage.
                final boolean compressedItems = updatedModel;
                final ReplacementManager manager = replacementManager;
                final GridData finalOldGrid = oldGrid;
                replaceItemsIfNeededAsync(itemsToSync, replacementManager,
                        replacedItems -> {
                            if (!replacedItems.isEmpty()) {
                                // If the model was destroyed during the replacement, the replaced
                                // items are only unregistered and never added. Initialization
                                // still continues below.
                                if (mIsDestroyed) {
                                    manager.unregisterItems(replacedItems);
                                } else {
                                    // Items returned by addItems are dropped from replacedItems
                                    // and unregistered from the manager. Resources are loaded only
                                    // for the rest.
                                    List<Item> added = addItems(replacedItems);
                                    if (!added.isEmpty()) {
                                        replacedItems.removeAll(added);
                                        manager.unregisterItems(added);
                                    }
                                    if (mResourceHandler != null) {
                                        mResourceHandler.loadResources(
                                                new ArrayList<Item>(replacedItems));
                                    }
                                }
                            }
                            // Both branches end in continueInitilization, so the model is always
                            // marked loaded.
                            continueInitilization(finalItems, compressedItems,
                                    finalOldGrid);
                        });
            } else {
                continueInitilization(itemsToSync, updatedModel, oldGrid);
            }
        }
    }
}
