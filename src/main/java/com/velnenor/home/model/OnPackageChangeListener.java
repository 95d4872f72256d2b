package com.velnenor.home.model;

import android.os.UserHandle;

import java.util.ArrayList;

/**
 * A listener for events regarding applications/packages.
 *
 */
public interface OnPackageChangeListener {

    /**
     * Called when a package has been removed from the system.
     * @param packageName The package name of the package that was removed.
     * @param user The user.
     */
    void onPackageRemoved(String packageName, UserHandle user);

    /**
     * Called when a package has been changed.
     * @param packageName The package name of the package that was changed.
     * @param user The user.
     */
    void onPackageChanged(String packageName, UserHandle user);

    /**
     * Called when a package has been added to the system.
     * @param packageName The package name of the new package.
     * @param user The user.
     */
    void onPackageAdded(String packageName, UserHandle user);

    /**
     * Called when widgets has been added for specified package.
     * @param packageName The package name of the package.
     * @param user The user.
     */
    void onWidgetsAdded(String packageName, UserHandle user);

    /**
     * Called when a package has become unavailable. For instance when an external SD card
     * is removed.
     *
     * @param packageNames The package names of the packages being affected
     * @param user The user.
     */
    void onPackagesUnavailable(String[] packageNames, UserHandle user);

    /**
     * Called when a package has become available when it was previously marked
     * as unavailable. For instance when an external SD is inserted.
     *
     * @param packageNames The package names of the packages being affected
     * @param user The user.
     */
    void onPackagesAvailable(String[] packageNames, UserHandle user);

    /**
     * Called when a package has been suspended.
     *
     * @param packageNames The package names of the packages being affected
     * @param user The user.
     */
    void onPackagesSuspended(String[] packageNames, UserHandle user);

    /**
     * Called when a package has been unsuspended.
     *
     * @param packageNames The package names of the packages being affected
     * @param user The user.
     */
    void onPackagesUnsuspended(String[] packageNames, UserHandle user);

    /**
     * Called when shortcuts have been deleted.
     */
    void onShortcutsDeleted(ArrayList<ShortcutKey> shortcutDeleted);
}
