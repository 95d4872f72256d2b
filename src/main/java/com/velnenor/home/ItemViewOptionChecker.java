package com.velnenor.home;

import android.content.Context;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.util.PackageManagerUtils;

/**
 * Tells which options an item's long-press menu offers.
 */
public final class ItemViewOptionChecker {

    private ItemViewOptionChecker() {
    }

    /**
     * An app, or a shortcut to an app's launcher activity, offers uninstall (or disable) when
     * its package can be uninstalled or disabled, or is an app stub that can drop its updates.
     *
     * @return true when the menu offers the uninstall or disable option
     */
    public static boolean hasUninstallOptionEnabled(Context context, PackageHandler packageHandler,
            Item item) {
        Item launchableItem = item instanceof ShortcutItem
                ? ShortcutUtils.createLauncherActivityFromShortcutItem((ShortcutItem) item) : item;
        if (!(launchableItem instanceof ActivityItem)) {
            return false;
        }
        ActivityItem activityItem = (ActivityItem) launchableItem;
        return packageHandler.isActivityUninstallable(activityItem)
                || packageHandler.isActivityDisableable(activityItem)
                || PackageManagerUtils.hasKddiAppStubPermission(activityItem.mPackageName, context);
    }
}
