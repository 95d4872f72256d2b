/*
 * Handles replacement of desktop items. For widget targets, it registers a fresh app widget id for
 * the target provider and builds a WidgetItem at the old item's location. Other targets go to
 * AppsReplacementManager. validateItems then fits each new widget to its provider's minimum span
 * and resize mode: the span is shrunk in place, moved to a vacant location, or the widget is
 * dropped and its id removed. unregisterItems releases the widget ids of removed items, and
 * isItemReplaceable limits replacement to widget, adv widget and activity items.
 */
package com.velnenor.home.desktop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.UserHandle;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.replacements.AppsReplacementManager;
import com.velnenor.home.replacements.ReplacementsXmlParser;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DesktopReplacementManager extends AppsReplacementManager {
    private final HomeAdvWidgetManager mAdvWidgetManager;
    private final HomeAppWidgetManager mAppWidgetManager;
    private final DesktopModel mDesktopModel;

    public DesktopReplacementManager(Context context, PackageHandler packageHandler, ReplacementsXmlParser xmlParser, HomeAppWidgetManager appWidgetManager, HomeAdvWidgetManager advWidgetManager, DesktopModel desktopModel) {
        // The superclass receives the model's page view name, and new widget items get the same
        // name.
        super(context, packageHandler, desktopModel.getPageViewName(), xmlParser);
        this.mAppWidgetManager = appWidgetManager;
        this.mAdvWidgetManager = advWidgetManager;
        this.mDesktopModel = desktopModel;
    }

    @Override
    public final Item getNewItemFromReplacementMap(Map<Item, Item> replacementMap, Item oldItem, ItemLocation location) {
        // A target that is not a WidgetItem, including a missing mapping, goes to the superclass.
        Item newItem = replacementMap.get(oldItem);
        if (!(newItem instanceof WidgetItem)) {
            return super.getNewItemFromReplacementMap(replacementMap, oldItem, location);
        }
        UserHandle user;
        // Replacing an AdvWidgetItem always uses the package handler's main user. Any other old
        // item keeps its own user.
        if (oldItem instanceof AdvWidgetItem) {
            user = this.mPackageHandler.mMainUser;
        } else {
            user = oldItem.getUser();
        }
        WidgetItem widgetItem = null;
        String targetPackage = newItem.getPackageName();
        String targetClass = getClassNameFromItem(newItem);
        // A missing package, class, user or location makes the method return null without
        // registering anything.
        if (!(targetPackage == null || targetClass == null || user == null || location == null)) {
            // The new widget is registered with the span of the slot it replaces, for example 4x2
            // for a 4-column, 2-row location.
            int colSpan = location.grid.colSpan;
            int rowSpan = location.grid.rowSpan;
            UserComponentName componentName = new UserComponentName(targetPackage, targetClass, user);
            // If the provider is not installed, no id is registered and the result is null.
            if (this.mPackageHandler.isWidgetInstalled(componentName)) {
                int newAppWidgetId = this.mAppWidgetManager.registerAppWidgetIdSync(targetPackage, targetClass, user, colSpan, rowSpan);
                // An invalid id means registration failed, and no item is made.
                if (newAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    widgetItem = new WidgetItem(newAppWidgetId, targetPackage, targetClass, user);
                }
            }
            if (widgetItem != null) {
                widgetItem.setPageViewName(this.mDesktopModel.getPageViewName());
                // The location object is shared with the caller, not copied, so later span changes
                // in validateLocation affect it.
                widgetItem.setLocation(location);
                return widgetItem;
            }
        }
        return null;
    }

    @Override
    public final List<Item> validateItems(List<Item> newItems) {
        // Input order is kept, and non-widget items pass through unchanged.
        List<Item> keepItems = new ArrayList<>(newItems.size());
        for (Item item : newItems) {
            if (item instanceof WidgetItem) {
                WidgetItem widgetItem = (WidgetItem) item;
                // Only widgets accepted earlier in this list count as occupants when checking
                // space, so later widgets cannot block earlier ones.
                if (validateLocation(widgetItem, keepItems)) {
                    keepItems.add(widgetItem);
                } else {
                    // A rejected widget is not returned, and its registered app widget id is
                    // removed with it.
                    this.mAppWidgetManager.removeAppWidget(widgetItem.mAppWidgetId);
                }
            } else {
                keepItems.add(item);
            }
        }
        return keepItems;
    }

    /**
     * Returns false when the provider info cannot be read, or when the widget must grow and no
     * vacant location fits. On success, the widget's location may have been shrunk in place or
     * replaced.
     */
    private boolean validateLocation(WidgetItem widgetItem, List<Item> newItems) {
        boolean success = true;
        int appWidgetId = widgetItem.mAppWidgetId;
        GridSpan minimumSpan;
        try {
            AppWidgetProviderInfo appWidgetInfo = this.mAppWidgetManager.mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            // A null provider info is thrown as IllegalArgumentException so that it shares the
            // catch with any such exception from the size calls. All of them end in false.
            if (appWidgetInfo == null) {
                throw new IllegalArgumentException("invalid appWidgetId");
            }
            WidgetSizeCalculator sizeCalculator = this.mAppWidgetManager.mWidgetSizeCalculator;
            minimumSpan = sizeCalculator.getMinimumSpan(appWidgetInfo,
                    WidgetSizeCalculator.getWidgetPadding(sizeCalculator.mContext, appWidgetInfo));
        } catch (IllegalArgumentException e) {
            return false;
        }
        ItemLocation location = widgetItem.mLocation;
        int newColSpan;
        int newRowSpan;
        // RESIZE_HORIZONTAL lets the width stay larger than the minimum, RESIZE_VERTICAL the
        // height, RESIZE_BOTH both. Any other axis, and any other mode, snaps to the minimum.
        // Example: minimum 2x1, location 3x3, RESIZE_HORIZONTAL gives 3x1.
        switch (this.mAppWidgetManager.getResizeMode(appWidgetId)) {
            case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
                newColSpan = Math.max(minimumSpan.columns, location.grid.colSpan);
                newRowSpan = minimumSpan.rows;
                break;
            case AppWidgetProviderInfo.RESIZE_VERTICAL:
                newColSpan = minimumSpan.columns;
                newRowSpan = Math.max(minimumSpan.rows, location.grid.rowSpan);
                break;
            case AppWidgetProviderInfo.RESIZE_BOTH:
                newColSpan = Math.max(minimumSpan.columns, location.grid.colSpan);
                newRowSpan = Math.max(minimumSpan.rows, location.grid.rowSpan);
                break;
            default:
                newColSpan = minimumSpan.columns;
                newRowSpan = minimumSpan.rows;
                break;
        }
        // When the span already matches, the result is true and the location is left alone.
        if (!(newColSpan == location.grid.colSpan && newRowSpan == location.grid.rowSpan)) {
            // Growth on either axis leads to relocation, even when the other axis shrinks. For
            // example, location 2x2 with a new span of 3x1 relocates, because the columns grow.
            if (newColSpan > location.grid.colSpan || newRowSpan > location.grid.rowSpan) {
                // The widget needs more room, so look for a vacant location that fits the new span
                ItemLocation newLocation = ItemLocation.copy(location);
                newLocation.grid.colSpan = newColSpan;
                newLocation.grid.rowSpan = newRowSpan;
                // All model items plus the accepted new items, minus this widget, so the widget
                // cannot block its own old cells.
                List<Item> allItems = new ArrayList<>(this.mDesktopModel.getItems());
                allItems.addAll(newItems);
                allItems.remove(widgetItem);
                // The same spot with the larger span is tried first. Otherwise the search starts
                // at the widget's page using distance order, and without page positions it fails.
                if (!Model.isVacant(newLocation, allItems)) {
                    int[] pagePositions = this.mDesktopModel.getPagePositions();
                    newLocation = pagePositions != null ? SearchUtil.getFirstVacantLocation(newColSpan, newRowSpan, allItems, location.page, pagePositions, this.mDesktopModel.getColumnSpan(), this.mDesktopModel.getRowSpan(), SearchUtil.PageIteratorType.DISTANCE) : null;
                }
                if (newLocation != null) {
                    widgetItem.setLocation(newLocation);
                } else {
                    // A false result makes validateItems drop the widget and remove its id.
                    success = false;
                }
            } else {
                // Neither axis grows here, so the span shrinks in place. For example, a 1x1
                // minimum with no resize mode turns a 3x2 location into 1x1.
                location.grid.colSpan = newColSpan;
                location.grid.rowSpan = newRowSpan;
            }
        }
        return success;
    }

    @Override
    public final void unregisterItems(List<Item> items) {
        for (Item item : items) {
            // AdvWidgetItem is checked first, so such an item always goes to the adv widget
            // manager. Items of other types are skipped.
            if (item instanceof AdvWidgetItem) {
                this.mAdvWidgetManager.removeWidget(((AdvWidgetItem) item).mAdvWidgetId);
            } else if (item instanceof WidgetItem) {
                this.mAppWidgetManager.removeAppWidget(((WidgetItem) item).mAppWidgetId);
            }
        }
    }

    @Override
    public final boolean isItemReplaceable(Item item) {
        // Only widget, adv widget and activity items take part in replacement.
        return (item instanceof WidgetItem) || (item instanceof AdvWidgetItem) || (item instanceof ActivityItem);
    }
}
