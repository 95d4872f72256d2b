package com.sonyericsson.home.layer.desktop;

import android.content.Intent;
import android.util.Log;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.WidgetInfo;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * CustomizationUtils for DesktopLayer. Some static methods.
 */
public class DesktopCustomizationUtils {

    /**
     * Only used as the log tag for URI parse failures.
     */
    private static final String TAG = "CustomizationUtils";

    /**
     * Finds the item referencing the Activity with the specified name and package name,
     * or null if no such item could be found.
     * @param model the model
     * @param packageName the package name
     * @param name the class name of the Activity
     * @return the DesktopItem referencing the specified Activity, or null if no such item could
     * be found
     */
    public static DesktopItem findActivityItem(ArrayList<DesktopItem> model, String packageName,
            String name) {
        // Returns the first match in model order. Null arguments never match, because equals is
        // called on the stored values.
        for (DesktopItem item : model) {
            if (item.getInfo() instanceof ActivityInfo) {
                ActivityInfo info = (ActivityInfo) item.getInfo();
                if (info.getName().equals(name) && info.getPackageName().equals(packageName)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Finds the items referencing AdvancedWidgets from the specified package name and
     * with an optional class name. Note that null may be passed as class name in which
     * case all widgets from the specified package will be returned. If no item could
     * be found an empty list is returned.
     * @param model the model
     * @param packageName the package name
     * @param className the optional class name of the AdvancedWidget
     * @return the list with all DesktopItems referencing the specified widgets
     */
    public static ArrayList<DesktopItem> findAdvWidgets(ArrayList<DesktopItem> model,
            String packageName, String className) {
        // A new list is always returned and is empty when nothing matches, so callers can test
        // isEmpty instead of null.
        ArrayList<DesktopItem> foundItems = new ArrayList<DesktopItem>();
        for (DesktopItem item : model) {
            if (item.getInfo() instanceof AdvWidgetInfo) {
                AdvWidgetInfo info = (AdvWidgetInfo) item.getInfo();
                if (className == null) {
                    // If no class name is specified match any item with matching package name
                    if (info.getPackageName().equals(packageName)) {
                        foundItems.add(item);
                    }
                } else {
                    // If a class name is specified then both package and class name must match
                    if (info.getPackageName().equals(packageName)
                            && className.equals(info.getClassName())) {
                        foundItems.add(item);
                    }
                }
            }
        }
        return foundItems;
    }

    /**
     * Finds the item referencing the Widget with the specified name and package name,
     * or null if no such item could be found.
     * @param model the model
     * @param packageName the package name
     * @param name the class name of the Widget
     * @return the DesktopItem referencing the specified Widget, or null if no such item could
     * be found
     */
    public static DesktopItem findWidget(ArrayList<DesktopItem> model, String packageName,
            String name) {
        // Returns the first match in model order. Later duplicates are not reported.
        for (DesktopItem item : model) {
            if (item.getInfo() instanceof WidgetInfo) {
                WidgetInfo info = (WidgetInfo) item.getInfo();
                if (info.getPackageName().equals(packageName) && info.getName().equals(name)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Finds the item referencing the Shortcut with the specified label and intent URI,
     * or null if no such item could be found.
     * @param model the model
     * @param name the label of the Shortcut
     * @param uri the intent uri
     * @return the DesktopItem referencing the specified shortcut, or null if no such item could
     * be found
     */
    public static DesktopItem findShortcut(ArrayList<DesktopItem> model, String name, String uri) {
        try {
            // The URI is parsed once, outside the loop. A malformed URI returns null, the same
            // result as "not found".
            Intent intent = Intent.parseUri(uri, 0);
            for (DesktopItem item : model) {
                if (item.getInfo() instanceof ShortcutInfo) {
                    ShortcutInfo info = (ShortcutInfo) item.getInfo();
                    // filterEquals compares action, data, type, class, package and categories but
                    // not extras. Shortcuts that differ only in extras therefore match.
                    if (info.getLabel().equals(name) && info.getIntent().filterEquals(intent)) {
                        return item;
                    }
                }
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, "Shorcut URI parsing failed", e);
        }

        return null;
    }

}
