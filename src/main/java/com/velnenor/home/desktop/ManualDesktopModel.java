/*
 * Runs the desktop model under the name "desktop" and adds a one-time upgrade step.
 * prepareForHomeV8UpgradeIfNeeded runs two migrations, each gated by an upgrade preference flag.
 * The first moves every item down one row on pages whose bottom row is empty. The second registers
 * the first search widget provider that yields a valid id and places it near the top of the home
 * page. Each flag is marked complete after its step has run, and the method returns whether any
 * item moved, so the caller knows a re-layout is needed.
 */
package com.velnenor.home.desktop;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;

import com.velnenor.grid.GridRect;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.customization.LateCustomizationHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AppUpdateChecker;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.UpgradePreferenceManager;
import com.velnenor.home.storage.UpgradePreferences;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.List;

/**
 * This is the base class for handling the model for the Desktop.
 */
public class ManualDesktopModel extends DesktopModel {

    /**
     * Providers are tried in array order, and the first one that registers successfully is used.
     */
    private static final ComponentName[] SEARCH_WIDGETS = {
            new ComponentName(
                    "com.google.android.googlequicksearchbox",
                    "com.google.android.googlequicksearchbox.SearchWidgetProvider"),
            new ComponentName(
                    "com.baidu.searchbox",
                    "com.baidu.searchbox.widget.TransSearchWidgetProvider")};

    public ManualDesktopModel(Context context, Storage storage,
            PackageHandler packageHandler, BadgeManager badgeManager, FolderManager folderManager,
            TipManager tipManager, ItemCreator itemCreator, UserSettings userSettings,
            AppUpdateChecker appUpdateChecker, LateCustomizationHandler lateCustomizationHandler) {
        // This shorter constructor passes a null resource handler and builds the default desktop
        // preference and upgrade preference objects.
        this(
                context, storage, packageHandler, null, badgeManager, folderManager, tipManager,
                itemCreator, userSettings, appUpdateChecker, lateCustomizationHandler,
                new ManualDesktopPreferenceManager(context), UpgradePreferenceManager.getInstance(context));
    }

    public ManualDesktopModel(Context context, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager, FolderManager folderManager,
            TipManager tipManager, ItemCreator itemCreator, UserSettings userSettings,
            AppUpdateChecker appUpdateChecker, LateCustomizationHandler lateCustomizationHandler,
            DesktopPreferenceManager preferenceManager, UpgradePreferences upgradePreferences) {
        super(context, storage, packageHandler, resourceHandler, badgeManager, folderManager,
                tipManager, itemCreator, "desktop", preferenceManager, userSettings,
                appUpdateChecker, upgradePreferences, lateCustomizationHandler);
    }

    @Override
    protected boolean prepareForHomeV8UpgradeIfNeeded() {
        boolean needsLayouting = false;

        if (mUpgradePreferences.shouldShiftDesktopItemsDownwards()) {
            // Each stored page position is checked on its own. needsLayouting collects the result
            // across all pages.
            int[] pagePositions = getPagePositions(mPreferences);

            for (int page : pagePositions) {
                boolean hasMovedItems = false;

                // This location spans the whole last row: row rows-1, every column, one row high.
                // With 5 rows it checks row 4, and every item on the page shifts down only if that
                // row is vacant.
                ItemLocation itemLocation = new ItemLocation(page, 0, mGridData.rows - 1, mGridData.columns, 1);
                if (isVacant(itemLocation)) {
                    List<Item> itemsOnPage = getItemsOnPage(page);
                    for (Item item : itemsOnPage) {
                        item.mLocation.grid.row ++;
                        hasMovedItems = true;
                    }
                }
                needsLayouting |= hasMovedItems;
            }

            // The step is marked complete whether or not anything moved, so it runs only once.
            mUpgradePreferences.completeShiftDesktopItemsDownwards();
        }

        if (mUpgradePreferences.shouldAddSearchWidget()) {
            WidgetItem item = null;

            // When the static widget manager is null, no widget is created, but the flag below is
            // still completed.
            final HomeAppWidgetManager widgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;

            if (widgetManager != null) {
                final UserHandle mainUser = mPackageHandler.mMainUser;

                for (ComponentName widgetComponent : SEARCH_WIDGETS) {
                    // Asks for a widget that is as wide as the grid and one row high, matching the
                    // slot searched for later.
                    int widgetId = widgetManager.registerAppWidgetIdSync(
                            widgetComponent.getPackageName(),
                            widgetComponent.getClassName(),
                            mainUser,
                            mGridData.columns,
                            1);

                    // An invalid id means registration failed, so the next provider is tried.
                    if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        item = new WidgetItem(
                                widgetId,
                                widgetComponent.getPackageName(),
                                widgetComponent.getClassName(),
                                mainUser);
                        // The page view name is set before placement.
                        item.setPageViewName(getPageViewName());
                        break;
                    }
                }
            }

            if (item != null) {
                boolean hasMovedItems = false;
                // Looks for the first vacant slot that is full width and one row high, searching
                // from the home page position.
                ItemLocation location = getFirstVacantLocation(mGridData.columns, 1, getHomePagePosition());
                if (location != null) {
                    // When the vacant full-width row is below the top, items are pushed down and
                    // the widget takes row 0. Otherwise the widget is placed at the found location
                    // as it is.
                    if (location.grid.row > 0 && isVacant(location) && location.grid.colSpan == mGridData.columns) {

                        // Vacant full row further down the page, so move the items above it down
                        // and place the widget at the top
                        List<Item> itemsOnPage = getItemsOnPage(location.page);
                        // Example with 4 columns and a vacant row 2: vacantPos is 8. An item at
                        // row 1, column 3 has index 7 and moves to row 2. An item at row 3, column
                        // 0 has index 12 and stays where it is.
                        int vacantPos = gridToIndex(location.grid);
                        for (Item itemOnPage : itemsOnPage) {
                            // Make sure we only move items that are placed before the first vacant spot
                            int pos = gridToIndex(itemOnPage.mLocation.grid);
                            // The lower bound excludes negative indices, and the upper bound
                            // limits the shift to items that come before the vacant slot in
                            // row-major order.
                            if (pos >= 0 && pos <= vacantPos) {
                                itemOnPage.mLocation.grid.row += location.grid.rowSpan;
                            }
                        }

                        location.grid.row = 0;
                    }
                    item.setLocation(location);
                    // Whatever addItemToDesktop returns counts as movement and feeds into
                    // needsLayouting.
                    hasMovedItems |= addItemToDesktop(item);
                }
                needsLayouting |= hasMovedItems;
            }

            // Also completed when no provider registered, so registration is not retried on later
            // runs.
            mUpgradePreferences.completeAddSearchWidget();
        }

        return needsLayouting;
    }

    /**
     * Calculates an index, given an {@link GridRect}. The index will be the same
     * that an {@link Item} with this grid position will be stored in a list.
     * The index is not checked to be within boundaries of the data.
     *
     * @param grid The grid rectangle.
     * @return A valid index in a linear list that representes an grid in a desktop page.
     */
    private int gridToIndex(GridRect grid) {
        // Row-major index: row 2, column 1 on a 4-column grid gives 9.
        return grid.row * mGridData.columns + grid.col;
    }
}
