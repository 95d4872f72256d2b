/*
 * Builds the desktop page view's item list from customization tags, adjusts it and persists it.
 * handleKey turns widget and advanced-widget tags into items or removes matching ones, and every
 * add, remove and overlap step works on the shared mCache list. preCustomization can first tear
 * down the existing app widget host. applyCustomization then re-registers app widget ids, places
 * an optional tip item and derives the page count. postCustomization loads each advanced widget
 * that has customization values, and finalizeCustomization then looks those widgets up and hands
 * them their values, so the two must run in that order. store writes the items, the preferences
 * and, when allowed, the grid size settings.
 */
package com.velnenor.home.desktop;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.grid.GridRect;
import com.velnenor.grid.GridSizeIndexUtils;
import com.velnenor.grid.GridSpan;
import com.velnenor.grid.GridSpanUtils;
import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.ConstrainedFirstVacantLocationSearcher;
import com.velnenor.home.desktop.search.DistanceBasedPageIterator;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.presenter.view.DesktopCellSizeCalculator;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.ConfigurationPreferenceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Desktop customization.
 *
 * This class is used within a Customizable Desktop. It contains
 * base-functionality to allow Customization of desktops.
 *
 */
public abstract class DesktopCustomization extends PageViewCustomization {

    /**
     * Tags reported through supportsGroup; handleKey itself acts only on widgets, remove-widgets,
     * advanced-widgets and remove-advanced-widgets and returns false for every other tag.
     */
    private static final String[] SUPPORTED_TAGS = {
        "activities",
        "remove-activities",
        "widgets",
        "remove-widgets",
        "advanced-widgets",
        "remove-advanced-widgets",
        "shortcuts",
        "remove-shortcuts",
        "internal-functions",
        "folders",
        "remove-folders",
    };

    /**
     * Target of store and clearData, always addressed by mPageViewName.
     */
    private final Storage mStorage;
    private final String mPageViewName;
    /**
     * Holds the page count and the left and home page positions; read before tip placement, set at
     * the end of applyCustomization and written in store.
     */
    private final DesktopPreferenceManager mPreferences;
    /**
     * True when the resources supply a customized grid span; store then also records the screen
     * width and grid size index.
     */
    private final boolean mHasOverlayGridSpan;

    /**
     * Grid size in cells, used for bounds checks, tip placement and the cell size passed to
     * storage.
     */
    protected final int mColSpan;
    protected final int mRowSpan;

    /**
     * Lower limit for the page count written by applyCustomization; it grows when an item sits on
     * a later page.
     */
    private final int mDefaultNumberOfPages;
    private final int mHomePage;
    /**
     * Exclusive page limit for isWithinBounds, fixed at 20 by the constructor.
     */
    private final int mMaxNumberOfPages;

    /**
     * Working item list shared by all steps; getItems returns this same list, so callers see later
     * changes. The capacity of 50 is only an initial size hint.
     */
    private final ArrayList<Item> mCache = new ArrayList<Item>(50);

    /**
     * When true, preCustomization discards the existing app widget host state before new items are
     * built.
     */
    private boolean mRemoveOldWidgets = false;

    /**
     * Instantiates a new desktop customization.
     *
     * @param context Context.
     * @param packageHandler PackageHandler.
     * @param folderManager FolderManager.
     * @param storage {@link Storage} instance.
     * @param defaultNumberOfPages Default number of pages.
     * @param homePage Home page.
     * @param pageViewName Name of the page view to customize.
     * @param preferences The desktop preference manager.
     * @param removeOldWidgets If old widgets should be removed.
     */
    public DesktopCustomization(Context context,
                                PackageHandler packageHandler,
                                FolderManager folderManager,
                                Storage storage,
                                int defaultNumberOfPages,
                                int homePage,
                                String pageViewName,
                                DesktopPreferenceManager preferences,
                                boolean removeOldWidgets) {
        super(context, packageHandler, folderManager);
        mStorage = storage;
        mPageViewName = pageViewName;
        mPreferences = preferences;

        Resources resources = context.getResources();
        // A non-null customized span overrides the default column and row integers from resources.
        GridSpan customizedGridSpan = GridSpanUtils.getCustomizedGridSpan(resources);
        mHasOverlayGridSpan = customizedGridSpan != null;
        if (mHasOverlayGridSpan) {
            mColSpan = customizedGridSpan.columns;
            mRowSpan = customizedGridSpan.rows;
        } else {
            mColSpan = resources.getInteger(R.integer.desktop_default_grid_columns);
            mRowSpan = resources.getInteger(R.integer.desktop_default_grid_rows);
        }
        mDefaultNumberOfPages = defaultNumberOfPages;
        mHomePage = homePage;
        mRemoveOldWidgets = removeOldWidgets;
        // The page limit does not depend on any constructor argument.
        mMaxNumberOfPages = 20;
    }

    @Override
    public final void preCustomization(int flags) {
        super.preCustomization(flags);
        HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        // Teardown only runs when a manager exists and old widgets are to be removed; listening
        // stops before registrations, host and auto-advance widgets are discarded.
        if (homeAppWidgetManager != null && mRemoveOldWidgets) {
            homeAppWidgetManager.stopListening();
            homeAppWidgetManager.mRegisteredWidgets.clear();
            homeAppWidgetManager.mHomeAppWidgetHost.deleteHost();
            homeAppWidgetManager.mWidgetAutoAdvanceManager.removeAllWidgets();
        }
    }

    @Override
    public final boolean applyCustomization() {
        // Only the superclass result is returned; the steps below never change it.
        boolean customizationMade = super.applyCustomization();

        // Find a new ID for the widgets for the new session of the widget id host.
        if (mCheckIfInstalled) {
            HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (homeAppWidgetManager != null) {
                ListIterator<Item> iterator = mCache.listIterator();
                while (iterator.hasNext()) {
                    Item item = iterator.next();
                    if (item instanceof WidgetItem) {
                        WidgetItem widgetItem = (WidgetItem) item;
                        int newWidgetId = homeAppWidgetManager.registerAppWidgetIdSync(
                                widgetItem.mPackageName, widgetItem.mClassName, widgetItem.mUser,
                                widgetItem.mLocation.grid.colSpan, widgetItem.mLocation.grid.rowSpan);
                        if (newWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            item = new WidgetItem(newWidgetId, widgetItem.mPackageName,
                                    widgetItem.mClassName, widgetItem.mUser);
                            item.setLocation(widgetItem.mLocation);
                            item.setPageViewName(widgetItem.getPageViewName());
                            iterator.set(item);
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        if (mContext.getResources().getBoolean(R.bool.enable_desktop_tip_item)) {
            int colSpan = mColSpan;
            int rowSpan = mRowSpan;
            // Tip width is 4 for an even column count and 5 for an odd one, capped at the grid
            // width, so the centering below splits leftover columns evenly. For 7 columns: width
            // 5, start column (7-5)/2 = 1. For 3 columns: min(5, 3) = 3.
            int tipWidgetColSpan = Math.min(4 + (colSpan % 2), colSpan);
            // Tip height is two rows, or fewer on a shorter grid.
            int tipWidgetRowSpan = Math.min(2, rowSpan);

            ItemLocation tipLocation = null;

            // Prefer a horizontally centered location for the tip item.
            GridRect bounds = new GridRect();
            bounds.col = (colSpan - tipWidgetColSpan) / 2;
            bounds.colSpan = tipWidgetColSpan;
            bounds.row = 0;
            bounds.rowSpan = rowSpan;

            // Preferences are loaded first so the home page position and page positions below
            // reflect the stored state.
            mPreferences.read();

            ArrayList<Item> items = mCache;
            int firstPage = mPreferences.mHomePagePosition;
            int[] pagePositions = DesktopModel.getPagePositions(mPreferences);
            // The constrained search runs only when there are page positions; it visits pages by
            // distance from the start page and keeps the tip inside bounds.
            if (pagePositions.length != 0) {
                int startPage = SearchUtil.getPageStartIndex(firstPage, pagePositions);
                DistanceBasedPageIterator pageIterator = new DistanceBasedPageIterator(startPage, pagePositions);
                ConstrainedFirstVacantLocationSearcher searcher = new ConstrainedFirstVacantLocationSearcher(
                        items, tipWidgetColSpan, tipWidgetRowSpan, pageIterator, bounds, colSpan, rowSpan);
                tipLocation = searcher.getVacantLocation();
            }
            // If no centered spot is found, any vacant spot of the tip size is searched, again by
            // page distance; if that also fails, no tip item is added.
            if (tipLocation == null) {
                tipLocation = SearchUtil.getFirstVacantLocation(tipWidgetColSpan, tipWidgetRowSpan,
                        items, firstPage, pagePositions, colSpan, rowSpan,
                        SearchUtil.PageIteratorType.DISTANCE);
            }

            if (tipLocation != null) {
                TipItem tipItem = new TipItem(0);
                tipItem.setPageViewName(mPageViewName);
                tipItem.setLocation(tipLocation);
                addItem(tipItem);
            }
        }

        // The page count starts at the default and is raised to one past the highest page any item
        // uses. With a default of 3 and an item on page 4, the count becomes 5; null items and
        // items without a location are ignored.
        int numberOfPages = mDefaultNumberOfPages;

        for (Item item : mCache) {
            if (item == null) {
                continue;
            }
            ItemLocation location = item.mLocation;
            if (location != null && location.page >= numberOfPages) {
                numberOfPages = location.page + 1;
            }
        }
        mPreferences.setNumberOfPages(numberOfPages);
        // The leftmost page position is reset to 0 and the home page to the constructor value.
        mPreferences.setLeftPagePosition(0);
        mPreferences.setHomePagePosition(mHomePage);

        return customizationMade;
    }

    /**
     * Rejects empty or negative spans, negative positions, boxes running past the grid edge and
     * pages outside 0 to mMaxNumberOfPages - 1. On a 4-column grid, col 2 with colSpan 3 ends at 5
     * > 4 and is rejected.
     */
    @Override
    public final boolean isWithinBounds(ItemLocation itemLocation) {
        // Negative and zero width/height boxes can't be added.
        // Check if the location is negative
        return !(itemLocation.grid.row < 0
                || itemLocation.grid.col < 0
                || itemLocation.grid.rowSpan <= 0
                || itemLocation.grid.colSpan <= 0
                || itemLocation.grid.row + itemLocation.grid.rowSpan > mRowSpan
                || itemLocation.grid.col + itemLocation.grid.colSpan > mColSpan
                || itemLocation.page < 0
                || itemLocation.page >= mMaxNumberOfPages);
    }

    @Override
    public final void postCustomization() {
        super.postCustomization();
        // Only advanced widgets with customization values are loaded. Any exception while loading
        // is logged and tracked rather than rethrown, so one failing widget does not stop the
        // loop; a null result only logs a warning.
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (homeAdvWidgetManager != null) {
            for (Item item : mCache) {
                if (!(item instanceof AdvWidgetItem)) {
                    continue;
                }
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                if (advWidgetItem.mCustomizationMap == null) {
                    // Only load the widget if it should receive any customization.
                    continue;
                }
                String packageName = advWidgetItem.mPackageName;
                String className = advWidgetItem.mClassName;
                HomeAdvWidget widget = null;
                try {
                    widget = homeAdvWidgetManager.loadWidgetSync(packageName, className,
                            advWidgetItem.mAdvWidgetId);
                } catch (Exception e) {
                    // Trap all exceptions that might occur when attempting to load the widget.
                    AdvWidgetExceptionHandler.logAndTrackException(mContext, packageName,
                            className, "Error loading advanced widget", e);
                }
                if (widget == null) {
                    Log.w("DesktopCustomization", "Failed loading advanced widget " + packageName
                            + " / " + className);
                }
            }
        }
    }

    @Override
    public final void clearData() {
        // Wipes both the stored items of this page view and all desktop preferences.
        mStorage.clearPageView(mPageViewName);
        mPreferences.clearAll();
    }

    @Override
    public final void finalizeCustomization() {
        // For each advanced widget item with customization values, the string pairs are copied
        // into a Bundle and delivered through onCustomize after the widget is initialized.
        super.finalizeCustomization();
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory
                .sHomeAdvWidgetManager;
        if (homeAdvWidgetManager != null) {
            for (Item item : mCache) {
                if (!(item instanceof AdvWidgetItem)) {
                    continue;
                }
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                HashMap<String, String> customizationMap = advWidgetItem.mCustomizationMap;
                if (customizationMap == null) {
                    continue;
                }
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : customizationMap.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                // The widget must already be registered under the item's id, as postCustomization
                // loads these widgets; otherwise an IllegalStateException ends finalization.
                HomeAdvWidget widget = homeAdvWidgetManager.mRegisteredWidgets.get(advWidgetItem.mAdvWidgetId);
                if (widget == null) {
                    throw new IllegalStateException(
                            "HomeAdvWidget was not loaded before trying to customize");
                }
                homeAdvWidgetManager.initializeWidget(widget);
                widget.onCustomize(bundle);
            }
        }
    }

    @Override
    public final void store(List<Item> itemArray) {
        // Items are stored with a cell size computed from the grid dimensions.
        mStorage.insertPageViewItems(mPageViewName, itemArray,
                DesktopCellSizeCalculator.calculateSize(mContext, mColSpan, mRowSpan));
        mPreferences.store(true);
        Resources resources = mContext.getResources();
        // When grid size changes are allowed, the current grid is recorded as the default grid
        // size setting.
        if (resources.getBoolean(R.bool.allow_grid_size_change)) {
            int colSpan = mColSpan;
            int rowSpan = mRowSpan;
            GridSizeSetting gridSize = GridSizeSetting.fromColsAndRows(colSpan, rowSpan);
            UserSettings.writeValue(mContext, UserSettings.Setting.GRID_SIZE, UserSettings.Source.DEFAULT,
                    gridSize.getString(resources));
            if (mHasOverlayGridSpan) {
                int smallestWidth = resources.getConfiguration().smallestScreenWidthDp;
                // On screens at least 360dp at their smallest width, the original smallest width
                // and the clamped grid size index are kept both on the manager instance and in its
                // shared preferences; apply writes each asynchronously.
                if (smallestWidth >= 360) {
                    // Remember the original smallest width and the overlay grid size index.
                    ConfigurationPreferenceManager configurationPreferenceManager = new ConfigurationPreferenceManager(mContext);
                    configurationPreferenceManager.mOriginalSmallestWidthDp = smallestWidth;
                    SharedPreferences.Editor editor = configurationPreferenceManager.getSharedPreferences().edit();
                    editor.putInt("key_original_smallest_width_dp", smallestWidth);
                    editor.apply();
                    int index = GridSizeIndexUtils.clampIndex(gridSize.mIndex, resources);
                    configurationPreferenceManager.mOverlayGridSizeIndex = index;
                    SharedPreferences.Editor overlayEditor = configurationPreferenceManager.getSharedPreferences().edit();
                    overlayEditor.putInt("key_overlay_grid_size_index", index);
                    overlayEditor.apply();
                }
            }
        }
    }

    @Override
    public final void removeOverlappingItems(Item item) {
        // Removes every cached item whose location overlaps the given item's location; for app
        // widgets the widget id is also released through the manager when one exists. Removal goes
        // through the iterator so the loop stays valid.
        Iterator<Item> iterator = mCache.iterator();
        HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        while (iterator.hasNext()) {
            Item currentItem = iterator.next();
            if (currentItem.mLocation.overlaps(item.mLocation)) {
                if (currentItem instanceof WidgetItem && homeAppWidgetManager != null) {
                    WidgetItem widgetItem = (WidgetItem) currentItem;
                    homeAppWidgetManager.removeAppWidget(widgetItem.mAppWidgetId);
                }
                iterator.remove();
            }
        }
    }

    @Override
    public final boolean onAddItem(Item item) {
        // Always appends without a duplicate check and always reports success.
        mCache.add(item);
        return true;
    }

    @Override
    public final boolean onRemoveItem(Item item) {
        // Removes only the first equal element and reports whether one was found.
        return mCache.remove(item);
    }

    @Override
    public final List<Item> getItems() {
        return mCache;
    }

    @Override
    public final boolean handleKey(String tag, HashMap<String, String> attributes) {
        // Missing or unparsable numbers default to 0. Installed widgets, or any widget when
        // install checks are off, become WidgetItems with id 0 that applyCustomization later
        // re-registers. Otherwise a pending install session yields a PromiseWidgetItem with that
        // session id, and without one nothing is added. The tag is consumed either way.
        if ("widgets".equals(tag)) {
            Item item = null;
            String packageName = attributes.get("package-name");
            String className = attributes.get("name");
            int page = StringUtil.parseInt(
                    attributes.get("pane"), 0);
            int x = StringUtil.parseInt(attributes.get("x"), 0);
            int y = StringUtil.parseInt(attributes.get("y"), 0);
            int width = StringUtil.parseInt(attributes.get("width"), 0);
            int height = StringUtil.parseInt(attributes.get("height"), 0);

            className = CustomizationUtils.getQualifiedName(className, packageName);

            UserComponentName widgetInfo = new UserComponentName(packageName, className, mPackageHandler.mMainUser);
            if (!mCheckIfInstalled || mPackageHandler.isWidgetInstalled(widgetInfo)) {
                item = new WidgetItem(0, packageName, className, mPackageHandler.mMainUser);
            } else {
                PackageInstallerHandler.InstallSession validMapping = mPackageHandler.mPackageInstallerHandler
                        .getInstallSession(packageName);
                if (validMapping != null) {
                    item = new PromiseWidgetItem(packageName, className,
                            validMapping.mSessionInfo.getSessionId());
                }
            }
            if (item != null) {
                item.setLocation(new ItemLocation(page, x, y, width, height));
                item.setPageViewName(mPageViewName);
                addItem(item);
            }
            return true;
        } else if ("remove-widgets".equals(tag)) {
            String packageName = attributes.get("package-name");
            String className = attributes.get("name");
            className = CustomizationUtils.getQualifiedName(className, packageName);

            HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (homeAppWidgetManager != null) {
                if (mCheckIfInstalled) {
                    boolean removed = false;
                    int removedWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
                    Set<Map.Entry<Integer, AppWidget>> allWidgets =
                            homeAppWidgetManager.mRegisteredWidgets.entrySet();
                    Iterator<Map.Entry<Integer, AppWidget>> iterator = allWidgets.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, AppWidget> entry = iterator.next();
                        int widgetId = entry.getKey();
                        AppWidget appWidget = entry.getValue();
                        if (packageName.equals(appWidget.mPackageName)
                                && className.equals(appWidget.mClassName)) {
                            homeAppWidgetManager.mHomeAppWidgetHost.deleteAppWidgetId(widgetId);
                            removed = true;
                            removedWidgetId = widgetId;
                            break;
                        }
                    }
                    // An invalid id is treated as no match.
                    if (removed && removedWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        AppWidget mapping = homeAppWidgetManager.mRegisteredWidgets
                                .remove(removedWidgetId);
                        if (mapping != null) {
                            homeAppWidgetManager.removeWidgetFromAutoAdvance(mapping.mAppWidgetHostView);
                            mapping.mAppWidgetHostView = null;
                        }
                    }
                }

                // Traverse cache and remove matching widgets.
                ArrayList<Item> cache = mCache;
                // Matches are collected first and removed afterwards, so the cache is not changed
                // while it is being iterated.
                List<Item> itemsToBeRemoved = new ArrayList<Item>();
                for (Item item : cache) {
                    if ((item instanceof WidgetItem || item instanceof PromiseWidgetItem)
                            && item.getPackageName().equals(packageName)
                            && className.equals(item.getClassName())) {
                        itemsToBeRemoved.add(item);
                    }
                }
                for (Item item : itemsToBeRemoved) {
                    onRemoveItem(item);
                }
            }
            return true;
        } else if ("advanced-widgets".equals(tag)) {
            // Position attributes fill the location, and every other attribute goes into the
            // customization map. The map is created lazily and stays null when there are none,
            // which makes postCustomization and finalizeCustomization skip the widget.
            String packageName = attributes.get("package-name");
            String className = attributes.get("name");
            className = CustomizationUtils.getQualifiedName(className, packageName);

            HashMap<String, String> customizationMap = null;

            int page = 0;
            int x = 0;
            int y = 0;
            int width = 0;
            int height = 0;

            Set<Map.Entry<String, String>> attributeSet = attributes.entrySet();
            for (Map.Entry<String, String> entry : attributeSet) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("package-name".equals(key)
                        || "name".equals(key)) {
                // this need no code, since we have package names and
                // class names already

                } else if ("pane".equals(key)) {
                    page = StringUtil.parseInt(value, 0);
                } else if ("x".equals(key)) {
                    x = StringUtil.parseInt(value, 0);
                } else if ("y".equals(key)) {
                    y = StringUtil.parseInt(value, 0);
                } else if ("width".equals(key)) {
                    width = StringUtil.parseInt(value, 0);
                } else if ("height".equals(key)) {
                    height = StringUtil.parseInt(value, 0);
                } else {
                    if (customizationMap == null) {
                        customizationMap = new HashMap<String, String>();
                    }
                    customizationMap.put(key, value);

                }
            }

            // An empty class name is replaced by a default name formed from the package name and a
            // fixed suffix.
            if (TextUtils.isEmpty(className)) {
                className = packageName + ".SemcWidget";
            }

            // The item is added only when an advanced widget manager exists and the package
            // handler lists the component. Each item gets a random UUID.
            if (HomeWidgetManagerFactory.sHomeAdvWidgetManager != null) {
                ComponentName component = new ComponentName(packageName, className);
                Set<ComponentName> allWidgets = Collections.unmodifiableSet(mPackageHandler.mAllAdvWidgets);
                if (allWidgets.contains(component)) {
                    ItemLocation location = new ItemLocation(page, -1, x, y, width, height);
                    UUID uuid = UUID.randomUUID();
                    AdvWidgetItem advancedWidget =
                            new AdvWidgetItem(packageName, className, uuid, customizationMap);
                    advancedWidget.setLocation(location);
                    advancedWidget.setPageViewName(mPageViewName);
                    addItem(advancedWidget);
                }
            }
            return true;
        } else if ("remove-advanced-widgets".equals(tag)) {
            // Uses the same default class name rule as the advanced-widgets tag, so additions and
            // removals match the same component.
            String packageName = attributes.get("package-name");
            String className =
                    CustomizationUtils.getQualifiedName(attributes.get("name"), packageName);
            if (TextUtils.isEmpty(className)) {
                className = packageName + ".SemcWidget";
            }
            removeAdvWidget(packageName, className);
            return true;
        }
        return false;
    }

    @Override
    public final String getPageViewName() {
        return mPageViewName;
    }

    @Override
    public final boolean supportsGroup(String tag) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, tag);
    }

    @Override
    public final boolean supportsGooglePlayContainer(String type) {
        // A missing container type counts as a desktop type.
        return type == null || "desktop".equals(type);
    }

    /**
     * A null class name matches every advanced widget item of the package; otherwise both names
     * must match. Matches are collected before being removed from the cache.
     */
    private void removeAdvWidget(String packageName, String className) {
        ArrayList<Item> cache = mCache;
        List<AdvWidgetItem> itemsToBeRemoved = new ArrayList<AdvWidgetItem>();
        for (Item item : cache) {
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem advancedWidgetItem = (AdvWidgetItem) item;
                if (className == null) {
                    if (advancedWidgetItem.mPackageName.equals(packageName)) {
                        itemsToBeRemoved.add(advancedWidgetItem);
                    }
                } else if (advancedWidgetItem.mPackageName.equals(packageName)
                        && className.equals(advancedWidgetItem.mClassName)) {
                    itemsToBeRemoved.add(advancedWidgetItem);
                }
            }
        }
        for (AdvWidgetItem item : itemsToBeRemoved) {
            onRemoveItem(item);
        }
    }
}
