package com.velnenor.home.apptray;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.sonyericsson.home.R;
import com.velnenor.home.apptray.AppTrayDrawerAdapter.AppTrayDrawerItemData;
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.settings.UserSettings.IconType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads all item data for the app tray drawer.
 */
public class AppTrayDrawerLoadHelper {

    /**
     * The different types of drawer items.
     */
    public enum AppTrayDrawerItemType {
        /**
         * Type for uninstall.
         */
        APPTRAY_DRAWER_ITEM_TYPE_UNINSTALL,

        /**
         * Type for own order categories.
         */
        APPTRAY_DRAWER_ITEM_TYPE_OWN_ORDER,

        /**
         * Type for alphabetical categories.
         */
        APPTRAY_DRAWER_ITEM_TYPE_ALPHABETICAL,

        /**
         * Type for most used categories.
         */
        APPTRAY_DRAWER_ITEM_TYPE_MOST_USED,

        /**
         * Type for downloaded filter.
         */
        APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED,

        /**
         * Type for first app item.
         */
        APPTRAY_DRAWER_ITEM_TYPE_GET_APP_1,

        /**
         * Type for second app item.
         */
        APPTRAY_DRAWER_ITEM_TYPE_GET_APP_2,

        /**
         * Type for undefined item.
         */
        APPTRAY_DRAWER_ITEM_TYPE_UNDEFINED,
        /**
         * Type for android work filter.
         */
        APPTRAY_DRAWER_ITEM_TYPE_WORK
    }

    /**
     * Section titles are map keys in loadItemData. If two titles are equal, the later section
     * replaces the earlier one.
     */
    private final String mCategoriesTitle;

    private final String mFiltersTitle;

    private final String mAppsTitle;

    private final Context mContext;

    private final Drawable mSelectedBackgroundDrawable;

    private final UserSettings mUserSettings;

    /**
     * Constructor for App Tray Drawer load helper.
     * @param context Android context.
     * @param userSettings User settings.
     */
    public AppTrayDrawerLoadHelper(Context context, UserSettings userSettings) {
        mContext = context;
        Resources res = context.getResources();
        mCategoriesTitle = res.getString(R.string.app_tray_drawer_categories_title);
        mFiltersTitle = res.getString(R.string.app_tray_drawer_filters_title);
        mAppsTitle = res.getString(R.string.app_tray_drawer_get_apps_title);
        // This drawable is only exposed through the getter. loadItemData loads its own copy.
        mSelectedBackgroundDrawable = res.getDrawable(R.drawable.drawer_list_selected);
        mUserSettings = userSettings;
    }

    /**
     * Loads item data for all categories in the app tray drawer.
     * @param currentSortMode the current sort mode of the app tray.
     * @param numberOfDownloadedItems The number of downloaded items in the tray.
     * @param numberOfAndroidWorkItems The number of android work items in the tray.
     * @param outItemDataMap a map containing a title String as key and a list of item data as value.
     * The item data list is the actual list of items to be displayed in the app tray drawer.
     * @param isAndroidWorkEnabled if true, check and load information for android work.
     */
    public void loadItemData(SortMode currentSortMode, int numberOfDownloadedItems,
            int numberOfAndroidWorkItems,
            Map<String, List<AppTrayDrawerItemData>> outItemDataMap,
            boolean isAndroidWorkEnabled) {
        // Sections are put in the order actions, categories, filters, apps. A map that keeps
        // insertion order shows them in that order.
        Resources res = mContext.getResources();
        List<AppTrayDrawerItemData> currentList;
        String title;

        // 1. Actions
        title = getActionsTitle();
        currentList = new ArrayList<AppTrayDrawerItemData>();
        int size = res.getDimensionPixelSize(R.dimen.apptray_drawer_icon_size);
        // Uninstall shortcut is not shown in safe mode
        boolean accessSafeMode = mContext.getPackageManager().isSafeMode();
        // In safe mode the actions section is still put, but with an empty list.
        if (!accessSafeMode) {
            String text = res.getString(R.string.app_tray_drawer_list_item_uninstall);
            Drawable icon = res.getDrawable(R.drawable.drawer_icn_uninstall);
            icon.setBounds(0, 0, size, size);
            currentList.add(new AppTrayDrawerItemData(
                    text, icon, null, null, AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_UNINSTALL
                    , null, null, null));
        }
        outItemDataMap.put(title, currentList);

        // 2. Categories
        title = mCategoriesTitle;
        currentList = new ArrayList<AppTrayDrawerAdapter.AppTrayDrawerItemData>();

        // One drawable is shared by the three category rows. The sort mode can match at most one
        // of them, so only that row shows it.
        Drawable selectedBackground = res.getDrawable(R.drawable.drawer_list_selected);
        String text = res.getString(R.string.app_tray_drawer_list_item_categories_own_order);
        Drawable icon = res.getDrawable(R.drawable.drawer_icn_own_order);
        icon.setBounds(0, 0, size, size);
        Drawable background = null;
        if (currentSortMode == SortMode.OWN_ORDER) {
            background = selectedBackground;
        }
        currentList.add(new AppTrayDrawerItemData(text, icon, background, null,
                AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_OWN_ORDER, null, null, null));

        text = res.getString(R.string.app_tray_drawer_list_item_categories_alphabetical);
        icon = res.getDrawable(R.drawable.drawer_icn_own_alphabetical);
        icon.setBounds(0, 0, size, size);
        background = null;
        if (currentSortMode == SortMode.ALPHABETICAL) {
            background = selectedBackground;
        }
        currentList.add(new AppTrayDrawerItemData(text, icon, background, null,
                AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_ALPHABETICAL, null, null, null));

        text = res.getString(R.string.app_tray_drawer_list_item_categories_most_used);
        icon = res.getDrawable(R.drawable.drawer_icn_own_most_used);
        icon.setBounds(0, 0, size, size);
        background = null;
        if (currentSortMode == SortMode.MOST_USED) {
            background = selectedBackground;
        }
        currentList.add(new AppTrayDrawerItemData(text, icon, background, null,
                AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_MOST_USED, null, null, null));
        outItemDataMap.put(title, currentList);

        // 3. Filters
        title = mFiltersTitle;
        currentList = new ArrayList<AppTrayDrawerAdapter.AppTrayDrawerItemData>();
        text = res.getString(R.string.app_tray_pagination_title_downloaded);
        // The count is always shown as a badge, even when it is 0. It is formatted with the
        // default locale's digits.
        String badgeText = String.format(Locale.getDefault(), "%" + "d",
                numberOfDownloadedItems);
        icon = res.getDrawable(R.drawable.drawer_icn_own_downloaded);
        icon.setBounds(0, 0, size, size);
        background = null;
        // The downloaded filter is highlighted by the RECENTLY_INSTALLED sort mode.
        if (currentSortMode == SortMode.RECENTLY_INSTALLED) {
            background = selectedBackground;
        }
        currentList.add(new AppTrayDrawerItemData(text, icon, background, badgeText,
                AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED, null, null, null));

        // The work row comes after the downloaded row, and only when work is enabled.
        if (isAndroidWorkEnabled) {
            AppTrayDrawerItemData workData = loadAndroidWorkItemData(currentSortMode,
                    numberOfAndroidWorkItems);
            currentList.add(workData);
        }
        outItemDataMap.put(title, currentList);

        // 4. Get app variations
        title = mAppsTitle;
        currentList = new ArrayList<AppTrayDrawerAdapter.AppTrayDrawerItemData>();

        // Each app entry is named by a package and an activity class, both taken from string
        // resources.
        String packageNameApp1 = res.getString(R.string.home_apptraydrawer_package_name_app_1);
        String packageNameApp2 = res.getString(R.string.home_apptraydrawer_package_name_app_2);
        String infoNameApp1 = res.getString(R.string.home_apptraydrawer_info_name_app_1);
        String infoNameApp2 = res.getString(R.string.home_apptraydrawer_info_name_app_2);

        AppTrayDrawerItemData itemDataApp1 = getAppItemData(packageNameApp1, infoNameApp1,
                AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_GET_APP_1, size);
        if (itemDataApp1 != null) {
            currentList.add(itemDataApp1);
        }

        AppTrayDrawerItemData itemDataApp2 = getAppItemData(packageNameApp2, infoNameApp2,
                AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_GET_APP_2, size);
        if (itemDataApp2 != null) {
            currentList.add(itemDataApp2);
        }

        // Unlike the other sections, the apps section is left out of the map when neither app
        // resolves.
        if (!currentList.isEmpty()) {
            outItemDataMap.put(title, currentList);
        }
    }

    /**
     * Loads item data for android work category in the app tray drawer.
     * @param currentSortMode the current sort mode of the App tray.
     * @param numberOfAndroidWorkItems The number of android work items in the tray.
     *
     * @return the created AppTrayDrawerItemData.
     */
    public AppTrayDrawerItemData loadAndroidWorkItemData(SortMode currentSortMode,
            int numberOfAndroidWorkItems) {
        Resources res = mContext.getResources();

        int size = res.getDimensionPixelSize(R.dimen.apptray_drawer_icon_size);

        String text = res.getString(R.string.app_tray_pagination_title_work);
        String badgeText = String.format(Locale.getDefault(), "%" + "d",
                numberOfAndroidWorkItems);
        Drawable icon = res.getDrawable(R.drawable.drawer_icn_android_work);
        icon.setBounds(0, 0, size, size);
        Drawable background = null;
        if (currentSortMode == SortMode.WORK) {
            Drawable selectedBackground = res.getDrawable(R.drawable.drawer_list_selected);
            background = selectedBackground;
        }
        AppTrayDrawerItemData itemData = new AppTrayDrawerItemData(text, icon,
                background, badgeText,
                AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_WORK, null, null, null);
        return itemData;
    }

    /**
     * Returns null unless a launcher activity with exactly className resolves and yields an icon.
     * The intent is kept in the item data for launching.
     */
    private AppTrayDrawerItemData getAppItemData(String packageName, String className,
            AppTrayDrawerItemType type, int defaultIconSize) {
        String title = null;
        Drawable icon = null;

        AppTrayDrawerItemData itemData = null;

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName, className));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> resolveList = packageManager.queryIntentActivities(intent, 0);
        int iconSize = mUserSettings.getDefaultIconSize(IconType.DESKTOP_ICON);
        // The icon is loaded at a density that suits the desktop icon size, then resized through
        // its bounds to the drawer size.
        int iconDpi = IconUtilities.getIconDpi(mContext, iconSize);

        for (ResolveInfo resolveInfo : resolveList) {
            // Only an activity whose name equals className is used. The first match wins.
            if (resolveInfo.activityInfo.name.equals(className)) {
                ActivityInfo info = resolveInfo.activityInfo;
                icon = IconUtilities.loadIcon(mContext, resolveInfo, iconDpi);
                CharSequence cs = info.loadLabel(packageManager);
                if (cs != null) {
                    title = cs.toString();
                } else {
                    // The class name is used as the title when the activity has no label.
                    title = info.name;
                }
                break;
            }
        }

        if (title != null && icon != null) {
            // The bounds are set here because loadIcon's result carries no drawer size.
            icon.setBounds(0, 0, defaultIconSize, defaultIconSize);
            itemData = new AppTrayDrawerItemData(title, icon, null,
                    null, type, intent, null, null);
        }
        return itemData;
    }

    /**
     * @return the title of the action section.
     */
    public String getActionsTitle() {
        return "";
    }

    /**
     * @return the title of the categories section.
     */
    public String getCategoriesTitle() {
        return mCategoriesTitle;
    }

    /**
     * @return the title of the filters section.
     */
    public String getFiltersTitle() {
        return mFiltersTitle;
    }

    /**
     * @return the title of the apps section.
     */
    public String getAppsTitle() {
        return mAppsTitle;
    }

    /**
     * @return selected background drawable.
     */
    public Drawable getSelectedBackgroundDrawable() {
        return mSelectedBackgroundDrawable;
    }
}
