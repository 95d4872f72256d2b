package com.sonyericsson.home.customization;

import android.content.Intent;

import com.sonyericsson.home.data.ShortcutInfo;

import java.net.URISyntaxException;

/**
 * Utility functions shared between the home screen resource customization and the host config
 * customization.
 */
public class CustomizationUtils {
    public static final String IMAGE_PATH = "/etc/customization/content/com/sonyericsson/home/";

    /**
     * Matching ignores case and the first match wins. A null or unlisted category gives index 0,
     * so the first whitelist entry acts as the default.
     */
    private static int getCategoryIndex(String[] categoryWhitelist, String category) {
        int index = 0;
        if (category != null) {
            for (int i = 0; i < categoryWhitelist.length; i++) {
                if (categoryWhitelist[i].equalsIgnoreCase(category)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Creates a {@link com.sonyericsson.home.data.ShortcutInfo} using the specified parameters.
     * @param name The name of the shortcut.
     * @param intentUri The URI of the shortcut's intent.
     * @param iconResourcePackage The package containing the icon resource.
     * @param iconResourceName The resource name of the icon resource.
     * @param iconFileName The name of the icon file.
     * @return The newly created {@link com.sonyericsson.home.data.ShortcutInfo}.
     * @throws URISyntaxException If the intent URI can't be parsed.
     */
    public static ShortcutInfo createShortcutInfo(String name, String intentUri, String iconResourcePackage, String iconResourceName, String iconFileName) throws URISyntaxException {
        Intent.ShortcutIconResource ir = null;
        // An icon resource takes precedence over an icon file. With neither given, the shortcut
        // gets a null icon resource.
        if (iconResourcePackage != null && iconResourceName != null) {
            ir = new Intent.ShortcutIconResource();
            ir.packageName = iconResourcePackage;
            ir.resourceName = iconResourceName;
        } else if (iconFileName != null) {
            // File icons are always looked up under IMAGE_PATH.
            return new ShortcutInfo(name, Intent.parseUri(intentUri, 0), IMAGE_PATH + iconFileName);
        }
        return new ShortcutInfo(name, Intent.parseUri(intentUri, 0), ir);
    }

    /**
     * Returns the name of the folder with the intent category as specified in the category.
     * @param categoryWhitelist The list of the only intent categories that should be used to categorize the applications.
     * @param folderWhitelist The list of the folders where applications belonging to specific intent categories should be inserted into.
     * @param category The intent category of the application we want to add into a folder
     * @return The name of the folder.
     */
    public static String getFolderName(String[] categoryWhitelist, String[] folderWhitelist, String category) {
        int categoryIndex = getCategoryIndex(categoryWhitelist, category);
        // folderWhitelist is indexed in parallel with categoryWhitelist and must have an entry at
        // every index the lookup can return, including 0.
        return folderWhitelist[categoryIndex];
    }

    public static String getQualifiedName(String className, String packageName) {
        // A leading dot means the class name is relative to the package. For example, ".Main" in
        // "com.example" gives "com.example.Main". Any other name is returned unchanged.
        if (packageName != null && className != null && className.startsWith(".")) {
            return packageName + className;
        }
        return className;
    }
}
