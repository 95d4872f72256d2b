package com.velnenor.home.apptray;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;

/**
 * An AdapterEnabledChecker based on if the ActivityItem is uninstallable.
 */
public class AppTrayUninstallStateEnabledChecker implements AppTrayAdapter.AdapterEnabledChecker {

    private final PackageHandler mPackageHandler;

    /**
     * Creates a new instance.
     *
     * @param packageHandler
     *            The {@link PackageHandler} to determine if items are
     *            uninstallable.
     */
    public AppTrayUninstallStateEnabledChecker(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    /**
     * An activity is enabled if it can be uninstalled or is no longer installed. Folders are
     * always enabled, and any other item type is disabled.
     */
    @Override
    public boolean isEnabled(Item item) {
        if (item instanceof ActivityItem) {
            ActivityItem activityItem = (ActivityItem) item;
            return mPackageHandler.isActivityUninstallable(activityItem)
                    || !mPackageHandler.isActivityInstalled(activityItem);

        } else if (item instanceof FolderItem) {
            // Folder items are always enabled.
            return true;
        }

        return false;
    }

}
