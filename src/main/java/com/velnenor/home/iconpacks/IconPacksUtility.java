package com.velnenor.home.iconpacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.velnenor.home.R;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.FolderIconUtils;

/*
    A collection of functions for theme and icon packs compatability
 */
public class IconPacksUtility {

    /**
     * Store an icon pack package name inside preferences.
     *
     * @param context the context
     * @param packageName The package name of the icon pack, or null for no icon pack
     * @param isFromThemeChange If true, we try to change icon pack based on theme package name
     * @return true if the icon pack was updated, false otherwise.
     */
    public static boolean setIconPackPreferences(Context context,
            String packageName, boolean isFromThemeChange) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Starts true, so a call that is not from a theme change always stores the package and
        // reports a change.
        boolean iconPackChanged = true;
        boolean themeChanged = false;
        if (isFromThemeChange) {
            String currentTheme = sharedPref.getString("user_settings_current_theme", null);
            String currentIconPack = sharedPref.getString("current_icon_pack", null);
            boolean newIconPackIsSet = IconPacksUtility.doesThemeContainIconPack(
                    context, packageName);
            boolean didThemeContainIconPack;
            // The theme counts as changed when the stored name differs, including a change between
            // null and non-null. Null to null is not a change.
            if ((packageName == null && currentTheme != null)
                    || (packageName != null && !packageName.equals(currentTheme))) {
                editor.putString("user_settings_current_theme", packageName);
                editor.putBoolean("current_theme_has_icon_pack", newIconPackIsSet);
                themeChanged = true;
            } else {
                // With the same theme, only the flag for whether it bundles an icon pack can
                // change.
                didThemeContainIconPack = sharedPref.getBoolean(
                        "current_theme_has_icon_pack", false);
                if (newIconPackIsSet != didThemeContainIconPack) {
                    editor.putBoolean("current_theme_has_icon_pack", newIconPackIsSet);
                    themeChanged = true;
                }
            }
            if (newIconPackIsSet) {
                editor.putString("current_icon_pack", packageName);
            } else if (currentTheme != null && currentTheme.equals(currentIconPack)) {
                editor.putString("current_icon_pack", null);
            } else {
                // No icon pack change is reported, although theme keys may still be saved below.
                iconPackChanged = false;
            }
        } else {
            editor.putString("current_icon_pack", packageName);
        }
        // apply() writes asynchronously, and only when something actually changed.
        if (iconPackChanged || themeChanged) {
            editor.apply();
        }
        return iconPackChanged;
    }

    /**
     * Checks if the theme bundles an icon pack.
     *
     * @param context The context
     * @param packageName The package name of the theme.
     * @return True if the theme bundles an icon pack, false otherwise.
     */
    public static boolean doesThemeContainIconPack(Context context, String packageName) {
        boolean containsIconPack = false;

        if (packageName != null) {
            // Used as the resource name when the string resource lookup throws.
            String appFilterIconXmlFile = "appfilter";

            try {
                appFilterIconXmlFile = context.getResources()
                        .getString(R.string.definition_app_filter_icon_file);
            } catch (Exception e) {
                // Keep appFilterIconXmlFile as "appfilter"
            }

            Resources appResources;
            try {
                appResources = context.getPackageManager().getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be found counts as having no icon pack.
                return containsIconPack;
            }

            // getIdentifier returns 0 when the package has no xml resource with that name.
            int identifierValue = appResources.getIdentifier(
                    appFilterIconXmlFile, "xml", packageName);
            containsIconPack = identifierValue != 0;
        }

        return containsIconPack;
    }

    /**
     * Checks whether the built-in icon pack in the current theme has changed at any point.
     *
     * @param context The context
     * @param iconPacksPackageName The current theme package name.
     * @return Returns true if the built-in icon pack in the current theme has changed at any
     * point, false otherwise.
     */
    public static boolean hasIconPackChangedInCurrentTheme(Context context,
            String iconPacksPackageName) {
        boolean hasChanged = false;
        // True only when the package is the stored theme and its icon pack presence differs from
        // the stored flag.
        if (iconPacksPackageName != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String storedThemePackageName = sharedPref.getString("user_settings_current_theme", null);
            if (iconPacksPackageName.equals(storedThemePackageName)) {
                boolean storedContainIconPack = sharedPref.getBoolean(
                        "current_theme_has_icon_pack", false);
                boolean containsIconPack = doesThemeContainIconPack(
                        context, iconPacksPackageName);
                if (storedContainIconPack != containsIconPack) {
                    hasChanged = true;
                }
            }
        }
        return hasChanged;
    }

    /**
     * Returns the name of the currently selected icon pack, based on if a theme
     * has changed and if it bundles an icon pack or not, as well as whether the
     * built-in icon pack has changed or not.
     *
     * @param context The context
     * @param userSettings the UserSettings
     * @return A string containing the package name of the icon pack. Null if no icon pack is
     * selected.
     */
    public static String getIconPackToLoad(Context context, UserSettings userSettings) {
        String currentIconPacksPackageName = ThemeUtils.getCurrentThemePackageName(context);
        boolean themeChanged = userSettings.hasThemeChanged(currentIconPacksPackageName);
        // Folder icon data is refreshed before the icon pack is chosen.
        if (themeChanged) {
            // Refresh the folder icon data for the new theme
            FolderIconUtils folderIconUtils = FolderIconUtils.getInstance(context, userSettings);
            folderIconUtils.updateIconData(true);
        }

        boolean updateIconPack = themeChanged
                || hasIconPackChangedInCurrentTheme(context, currentIconPacksPackageName);
        String newIconPack = null;
        // There are three outcomes. Update needed and the theme bundles a pack gives the theme
        // package. Update needed with no bundled pack gives null. No update needed gives the
        // stored preference.
        if (updateIconPack
                && doesThemeContainIconPack(context, currentIconPacksPackageName)) {
            newIconPack = currentIconPacksPackageName;
        } else if (!updateIconPack) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            newIconPack = sharedPref.getString("current_icon_pack", null);
        }

        return newIconPack;
    }

    /**
     * Updates the iconpack in the preferences, if needed.
     * @param context the context
     * @param userSettings the UserSettings
     */
    public static void updateIconPackFromThemeIfNeeded(Context context,
            UserSettings userSettings) {
        String currentThemePackageName = ThemeUtils.getCurrentThemePackageName(context);
        boolean themeChangedSinceLastRun = userSettings
                .hasThemeChanged(currentThemePackageName);

        boolean updateIconPackPreferences = themeChangedSinceLastRun
                || hasIconPackChangedInCurrentTheme(context, currentThemePackageName);

        // Preferences are rewritten only when the theme changed or its bundled pack appeared or
        // disappeared.
        if (updateIconPackPreferences) {
            setIconPackPreferences(context, currentThemePackageName, true);
        }
    }
}
