package com.velnenor.home.cui;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.Log;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.AdvWidgetSizeCalculator;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetProviderLoader;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for loading Android and Adv widgets for use with CUI.
 */
public final class CuiWidgetLoadHelper {
    private static final String LOG_TAG = "CuiWidgetLoadHelper";

    private final PackageManager mPackageManager;
    private final WidgetSizeCalculator mWidgetSizeCalculator;
    private final AdvWidgetSizeCalculator mAdvWidgetSizeCalculator;
    final HomeAppWidgetProviderLoader mHomeAppWidgetProviderLoader;
    final UserHandle mMainUser;

    /**
     * Constructor.
     * @param context the context.
     * @param packageManager the package manager.
     * @param widgetSizeCalculator the Android widget size calculator.
     * @param advWidgetSizeCalculator the Adv widget size calculator.
     */
    public CuiWidgetLoadHelper(final Context context,
            final PackageManager packageManager,
            final WidgetSizeCalculator widgetSizeCalculator,
            final AdvWidgetSizeCalculator advWidgetSizeCalculator) {
        mPackageManager = packageManager;
        mWidgetSizeCalculator = widgetSizeCalculator;
        mAdvWidgetSizeCalculator = advWidgetSizeCalculator;
        // Adv widgets are always attributed to the user this process runs as, unlike Android
        // widgets, which keep their provider's profile.
        mMainUser = android.os.Process.myUserHandle();
        mHomeAppWidgetProviderLoader = new HomeAppWidgetProviderLoader(context);
    }

    /**
     * Called when an Adv widget is found for a particular package. If possible, the widget
     * will be added to the existing category group item in the map.
     * @param leafItems the array list of items in this group, non-categorized items will be added
     * to this in order.
     * @param componentName the name of the widget to be added.
     * @param selfTagCategoryGroupItems the map of cached category group items.
     */
    final void appendAdvWidget(final ArrayList<CuiGridWidgetBaseItem> leafItems,
            final ComponentName componentName,
            final Map<String, CuiGridWidgetGroupItem> selfTagCategoryGroupItems) {
        ActivityInfo info;
        // Null here (not an Adv package, package not found, or unsupported version) means nothing
        // is added at all.
        info = loadAdvWidgetActivityInfo(componentName);
        if (info != null) {
            boolean categorized = false;
            // Without a category map, every usable widget goes straight into leafItems in call
            // order.
            if (selfTagCategoryGroupItems != null) {
                categorized = categorizeWidget(info, selfTagCategoryGroupItems, mMainUser);
            }
            if (!categorized) {
                CuiGridWidgetLeafItem item = createAdvWidgetLeafItem(info);
                if (item != null) {
                    leafItems.add(item);
                }
            }
        }
    }

    /**
     * Looks up the size of the specified Adv widget and creates a leaf item for it.
     * @param info the activity info of the Adv widget to load.
     * @return the leaf item that references this widget, or null if the specified widget
     * cannot be used.
     */
    final CuiGridWidgetLeafItem createAdvWidgetLeafItem(final ActivityInfo info) {
        CuiGridWidgetLeafItem item = null;
        GridSpan span;
        // A null span means the widget cannot fit on the grid, so no item is created.
        span = mAdvWidgetSizeCalculator.getResizedWidgetSpan(info);
        if (span == null) {
            return item;
        }

        ComponentName componentName = new ComponentName(info.packageName, info.name);
        CharSequence labelSequence = info.loadLabel(mPackageManager);
        // An empty string stands in for a missing label so the item never receives null.
        String label = labelSequence != null ? labelSequence.toString() : "";
        // This class passes 2 for Adv widgets and 1 for Android widgets.
        item = new CuiGridWidgetLeafItem(2, componentName,
                mMainUser, label, info.icon);
        item.setSpan(span);
        return item;
    }

    /**
     * Called when an Android widget is found for a particular package.
     * @param leafItems the array list of items in this group, non-categorized items will be added
     * to this in order.
     * @param providerInfo the widget to be added.
     */
    final void appendWidget(final ArrayList<CuiGridWidgetBaseItem> leafItems,
            final AppWidgetProviderInfo providerInfo) {
        // Widgets outside the home screen category are skipped silently.
        if (HomeAppWidgetManager.isHomeScreenCategory(providerInfo)) {
            CuiGridWidgetLeafItem item = createAppWidgetLeafItem(providerInfo);
            if (item != null) {
                leafItems.add(item);
            }
        }
    }

    /**
     * Looks up the size of the specified Android widget and creates a leaf item for it.
     * @param providerInfo the provider info of the Android widget to load.
     * @return the leaf item that references this widget, or null if the specified widget
     * cannot be used.
     */
    final CuiGridWidgetLeafItem createAppWidgetLeafItem(final AppWidgetProviderInfo providerInfo) {
        CuiGridWidgetLeafItem item = null;
        WidgetSizeCalculator widgetSizeCalculator = mWidgetSizeCalculator;
        // The same padding is used for both the default and the minimum span so the two can be
        // compared.
        Rect padding = WidgetSizeCalculator.getWidgetPadding(widgetSizeCalculator.mContext,
                providerInfo);
        GridSpan span = widgetSizeCalculator.getDefaultWidgetSpan(providerInfo, padding);
        // If the default span is too big in either direction, the minimum span decides. If it also
        // overflows, the widget is rejected. Otherwise the default span is clamped to the grid.
        // Example: grid 4x5, default 5x2, minimum 3x1 gives 4x2.
        if (span.columns > widgetSizeCalculator.mGridData.columns
                || span.rows > widgetSizeCalculator.mGridData.rows) {
            GridSpan minimumSpan = widgetSizeCalculator.getMinimumSpan(providerInfo, padding);
            if (minimumSpan.columns > widgetSizeCalculator.mGridData.columns
                    || minimumSpan.rows > widgetSizeCalculator.mGridData.rows) {
                span = null;
            } else {
                span = new GridSpan(Math.min(widgetSizeCalculator.mGridData.columns, span.columns),
                Math.min(widgetSizeCalculator.mGridData.rows, span.rows));
            }
        }
        if (span == null) {
            return item;
        }

        String label = providerInfo.loadLabel(mPackageManager);
        int iconRes = providerInfo.icon;
        // A non-zero preview image takes precedence over the plain icon.
        if (providerInfo.previewImage != 0) {
            iconRes = providerInfo.previewImage;
        }
        item = new CuiGridWidgetLeafItem(1, providerInfo.provider,
                providerInfo.getProfile(), label, iconRes);
        item.setSpan(span);
        return item;
    }

    /**
     * Checks if the specified activity has a self tag, and if so adds it to the specified
     * tag category map.
     * @param info activity info that may contain self tag meta data.
     * @param catMap an map of all categories that are currently available from the
     * self tag meta data in app widgets.
     * @param packageUser User for the packages we perform widget categorization
     * @return True if the activity has self tag meta data and was added to a category.
     */
    private boolean categorizeWidget(final ActivityInfo info,
            final Map<String, CuiGridWidgetGroupItem> catMap, UserHandle packageUser) {
        // Returns true only when a category id is present. The widget then belongs to a group and
        // must not also become a leaf.
        Bundle metaData = info.metaData;
        if (metaData != null) {
            String id = metaData.getString("com.sonyericsson.widget.category.id");

            if (id != null) {
                // Locale.US keeps the lower-casing independent of the device locale, so ids
                // differing only in case share one group.
                id = id.toLowerCase(Locale.US);

                CuiGridWidgetGroupItem item = catMap.get(id);
                if (item == null) {
                    item = new CuiGridWidgetGroupItem(id);
                    catMap.put(id, item);
                }
                // The first widget in a category that supplies a label or preview wins. Later
                // widgets never overwrite them.
                if (item.mLabel == null) {
                    int resId = metaData.getInt("com.sonyericsson.widget.category.label");
                    // Bundle.getInt returns 0 for a missing key, so 0 means no label was declared.
                    if (resId != 0) {
                        CharSequence label = mPackageManager
                                .getText(info.packageName, resId, info.applicationInfo);
                        if (label != null) {
                            item.mLabel = label.toString();
                        }
                    }
                }
                if (item.mIconResourceId == 0) {
                    int resId = metaData.getInt("com.sonyericsson.widget.category.preview");
                    if (resId != 0) {
                        item.mIconResourceId = resId;
                        // The package name is stored with the id because the resource id only
                        // resolves against that package's resources.
                        item.mIconPackageName = info.packageName;
                    }
                }
                UserComponentName userCompName =
                        new UserComponentName(info.packageName, info.name, packageUser);
                // Every categorized widget is recorded under its group, including duplicates seen
                // again.
                item.mWidgetProviders.add(userCompName);
                return true;
            }
        }
        return false;
    }

    /**
     * Generates a bitmap of the wanted size for the given widget item.
     * @param context the application context.
     * @param packageManager the package manager.
     * @param width desired width.
     * @param height desired height.
     * @param widgetItem the widget item to load bitmap from.
     * @param appsUser user for the running apps.
     * @return bitmap instance for the widget.
     */
    public static Bitmap getWidgetPreviewBitmap(final Context context,
            final PackageManager packageManager,
            final int width, final int height, final CuiGridWidgetBaseItem widgetItem,
            UserHandle appsUser) {
        return CuiWidgetPreviewLoader.loadWidgetPreviewBitmap(
                context, packageManager, width, height, widgetItem, appsUser);
    }

    /**
     * This function adds the Android widgets into groups based on category, if a categorized widget
     * is encountered multiple times the existing group item will be used.
     * Non-categorized items will be added on the top level.
     * @param leafItems the array list of items in this group, non-categorized items will be added
     * to this in order.
     * @param target the target user to load widgets for.
     * @param selfTagCategoryGroupItems the map of cached category group items.
     */
    final void appendCategorizedAppWidgets(final ArrayList<CuiGridWidgetBaseItem> leafItems,
            final UserHandle target,
            final Map<String, CuiGridWidgetGroupItem> selfTagCategoryGroupItems) {
        for (AppWidgetProviderInfo providerInfo
                : mHomeAppWidgetProviderLoader.getAppWidgetProviderInfoList(target)) {
            if (HomeAppWidgetManager.isHomeScreenCategory(providerInfo)) {
                ComponentName componentName = providerInfo.provider;
                boolean categorized = false;
                if (selfTagCategoryGroupItems != null) {
                    String packageName = componentName.getPackageName();
                    // Only these package prefixes are checked for category meta-data. All other
                    // widgets always become leaves.
                    if (packageName.startsWith("com.sonyericsson.") ||
                            packageName.startsWith("com.velnenor.")) {
                        // Receiver info is fetched with GET_META_DATA because categorizeWidget
                        // reads its metaData. If lookup fails, the widget falls back to a leaf.
                        ActivityInfo activityInfo = loadAppWidgetReceiverInfo(componentName);
                        if (activityInfo != null) {
                            categorized = categorizeWidget(activityInfo,
                                    selfTagCategoryGroupItems, target);
                        }
                    }
                }
                if (!categorized) {
                    CuiGridWidgetLeafItem firstWidget = createAppWidgetLeafItem(providerInfo);
                    if (firstWidget != null) {
                        leafItems.add(firstWidget);
                    }
                }
            }
        }
    }

    /**
     * Helper method to retrieve an AppWidgetProviderInfo instance for the particular package name
     * and class name.
     * @param componentName the provider component name info.
     * @param packageUser User for the package we are looking widget for
     * @return an AppWidgetProviderInfo instance matching the specified component, or null.
     */
    final AppWidgetProviderInfo loadAppWidgetProviderInfo(final ComponentName componentName,
            UserHandle packageUser) {
        for (AppWidgetProviderInfo providerInfo
                : mHomeAppWidgetProviderLoader.getAppWidgetProviderInfoListForPackage(
                        componentName.getPackageName(), packageUser)) {
            // Both conditions must hold. A matching provider outside the home screen category
            // still yields null.
            if (HomeAppWidgetManager.isHomeScreenCategory(providerInfo)
                    && componentName.equals(providerInfo.provider)) {
                return providerInfo;
            }
        }
        return null;
    }

    /**
     * Helper method to retrieve an ActivityInfo instance for the particular package name and
     * class name for an App Widget.
     * @param componentName the receiver component name info.
     * @return an ActivityInfo instance matching the specified component, or null.
     */
    final ActivityInfo loadAppWidgetReceiverInfo(final ComponentName componentName) {
        ActivityInfo info = null;
        try {
            // A missing component is logged and reported as null rather than thrown.
            info = mPackageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            String message = "loadAppWidgetReceiverInfo " + e.getMessage();
            Log.w(LOG_TAG, message);
        }
        return info;
    }

    /**
     * Helper method to retrieve an ActivityInfo instance for the particular package name and
     * class name for an Adv widget.
     * @param componentName the activity component name info.
     * @return an ActivityInfo instance matching the specified component, or null.
     */
    public final ActivityInfo loadAdvWidgetActivityInfo(final ComponentName componentName) {
        ActivityInfo info = null;
        // Non-Adv package names return null without querying the package manager.
        if (PackageHandler.isAdvWidgetPackageName(componentName.getPackageName())) {
            try {
                info = mPackageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
                // A component that exists but has an unsupported version is treated as absent.
                if (!AdvWidgetProviderHelper.isVersionSupported(info)) {
                    info = null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                String message = "loadAdvWidgetActivityInfo " + e.getMessage();
                Log.w(LOG_TAG, message);
            }
        }
        return info;
    }
}
