/*
 * Static helpers for building home-screen items from customization data. They expand relative
 * class names, map a folder key to a folder reference, and create shortcut and internal-function
 * items. When item creation fails, the error is reported and the helper returns null.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.statistics.TrackingUtil;

import java.net.URISyntaxException;

public final class CustomizationUtils {

    private static final String TAG = "CustomizationUtils";

    /**
     * A name starting with '.' is appended to the prefix: ".Main" with the prefix "com.a" gives
     * "com.a.Main". An empty name throws from charAt.
     */
    public static String getQualifiedName(String name, String prefix) {
        if (prefix != null && name != null && name.charAt(0) == '.') {
            return prefix + name;
        }
        return name;
    }

    /**
     * Looks up the key case-insensitively in folderNames and returns the reference at the same
     * index of folderRefs. For example, names {"Games","Tools"} with the key "tools" return
     * folderRefs[1]. A null or unmatched key falls back to index 0.
     */
    public static String getFolderName(String[] folderNames, String[] folderRefs,
            String folderKey) {
        int index = 0;
        if (folderKey != null) {
            for (int i = 0; i < folderNames.length; i++) {
                if (folderNames[i].equalsIgnoreCase(folderKey)) {
                    index = i;
                    break;
                }
            }
        }
        return folderRefs[index];
    }

    public static ShortcutItem createShortcutItem(String title, String intentUri,
            String packageNameFromIconRef, String className, String iconRef) {
        ShortcutItem shortcutItem = null;
        try {
            // The intent's own package takes priority; otherwise the package from the icon
            // reference is used. With an icon reference the icon is loaded from a file; without
            // one, the package and class name are stored instead. A malformed URI is reported and
            // the method returns null.
            Intent intent = Intent.parseUri(intentUri, 0);
            String packageName = intent.getPackage();
            if (packageName == null) {
                packageName = packageNameFromIconRef;
            }
            shortcutItem = new ShortcutItem(packageName, title, intent);
            if (iconRef != null) {
                shortcutItem.setShortcutData(getIconFromPackage(iconRef), null, null);
            } else {
                shortcutItem.setShortcutData(null, packageNameFromIconRef, className);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }
        return shortcutItem;
    }

    private static Bitmap getIconFromPackage(String iconRef) {
        // Resolves iconRef under a fixed customization content directory. A file that cannot be
        // decoded gives null, and a decoded bitmap is padded before it is returned.
        StringBuilder builder = new StringBuilder().append("/etc/customization/content/" +
                "com/sonyericsson/home/").append(iconRef);
        Bitmap icon = null;
        if (iconRef != null) {
            icon = BitmapFactory.decodeFile(builder.toString());
            if (icon != null) {
                icon = IconUtilities.createPaddedBitmap(icon, 1);
            }
        }
        return icon;
    }

    public static InternalFunctionItem createInternalFunctionItem(String pageViewName, int column,
            int row, int colSpan, int rowSpan, String function,
            Context context) {
        InternalFunctionItem internalFunctionItem = null;
        try {
            // If the item constructor throws IllegalArgumentException, a warning is logged and the
            // method returns null.
            internalFunctionItem = new InternalFunctionItem(function, context);
            internalFunctionItem.setLocation(
                    new ItemLocation(column, row,
                            colSpan, rowSpan, 1, 1));
            internalFunctionItem.setPageViewName(pageViewName);
        } catch (IllegalArgumentException iae) {
            Log.w(TAG, iae);
        }
        return internalFunctionItem;
    }

}
