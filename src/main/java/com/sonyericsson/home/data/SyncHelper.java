package com.sonyericsson.home.data;

import android.content.ComponentName;

import com.sonyericsson.home.resourceload.PackageLoader;

import java.util.Collection;
import java.util.Iterator;

/**
 * Helper class to synchronize an in-memory data model with the installed applications and widgets.
 */
public abstract class SyncHelper {

    /**
     * Interface for the in-memory data model to be synchronized with installed applications and
     * widgets.
     */
    public interface Syncable {
        /**
         * Called during synchronization when an item existing in this model isn't installed.
         *
         * @param info The item to be removed.
         * @return true if the item was actually removed; false if not.
         */
        boolean removeDuringSync(Info info);

        /**
         * Called during synchronization when an item exists on the device, but not in this model.
         *
         * @param info The item to be added.
         * @return true if the item was actually added; false if not.
         */
        boolean addDuringSync(Info info);
    }

    /**
     * Adds applications to shortcuts that are present in the installed packages but not in the
     * shortcuts.
     *
     * @param shortcuts The current shortcuts.
     * @param activityInfoList A list of the installed packages.
     * @return true if packages have been added to the shortcuts; false if not.
     */
    public static boolean syncPackageAdded(Syncable syncable, Collection<Info> shortcuts,
            Collection<ActivityInfo> activityInfoList) {
        // Returns true if at least one addDuringSync call reported a change. With an empty
        // activity list nothing is added and the result is false.
        boolean shortcutsChanged = false;

        for (ActivityInfo info : activityInfoList) {
            // Membership is decided by equals on the elements of shortcuts, so an activity equal
            // to an existing item is not offered again.
            if (!shortcuts.contains(info)) {
                // The |= operator does not short-circuit, so every missing activity is offered to
                // the syncable even after an earlier add already set the flag.
                shortcutsChanged |= syncable.addDuringSync(info);
            }
        }
        return shortcutsChanged;
    }

    /**
     * Updates shortcuts based on the package loader.
     *
     * @param shortcutsCollection The shortcuts to update.
     * @param packageLoader The package loader with data about installed packages.
     * @param changedPackage The package which changed.
     * @return true if the shortcuts have been changed, false if not.
     */
    public static boolean syncPackageChanged(Syncable syncable, Collection<Info> shortcutsCollection,
            PackageLoader packageLoader, String changedPackage) {
        // Only this package's activities are fetched, so the add loop in the overload below offers
        // nothing from other packages.
        Collection<ActivityInfo> activitySet = packageLoader
                .getActivityInfoSet(changedPackage);
        Collection<ComponentName> widgetSet = packageLoader.getWidgetSet();
        return syncPackageChanged(syncable, shortcutsCollection, activitySet, widgetSet, changedPackage);
    }

    /**
     * Updates shortcuts based on the activity data.
     *
     * @param shortcuts The shortcuts to update.
     * @param activitySet Set of activity info.
     * @param widgetSet Set of widget component names.
     * @param changedPackage The package which changed.
     * @return true if the shortcuts have been changed, false if not.
     */
    public static boolean syncPackageChanged(Syncable syncable, Collection<Info> shortcuts,
            Collection<ActivityInfo> activitySet, Collection<ComponentName> widgetSet, String changedPackage) {
        boolean shortcutsChanged = false;
        // Check if existing activities have been removed
        Iterator<Info> shortcutItr = shortcuts.iterator();

        // The iterator only reads. Removal is left entirely to the syncable.
        while (shortcutItr.hasNext()) {
            Info info = shortcutItr.next();
            if (info instanceof ActivityInfo) {
                ActivityInfo shortcut = (ActivityInfo)info;
                // We only care about the package that has changed
                if (shortcut.getPackageName().equals(changedPackage)) {
                    if (!activitySet.contains(shortcut)) {
                        shortcutsChanged |= syncable.removeDuringSync(info);
                    }
                }
            } else if (info instanceof WidgetInfo) {
                WidgetInfo widget = (WidgetInfo)info;
                String name = widget.getPackageName();
                String className = widget.getName();
                // A widget with a null class name is never removed on a package change.
                if (className != null) {
                    ComponentName cn = new ComponentName(name, className);
                    // We only care about the package that has changed
                    if (name.equals(changedPackage)) {
                        if (!widgetSet.contains(cn)) {
                            shortcutsChanged |= syncable.removeDuringSync(info);
                        }
                    }
                }
            }
        }

        // Adds run after all removals. An activity that is in activitySet and already in shortcuts
        // is neither removed nor re-added.
        for (ActivityInfo info : activitySet) {
            // Add new activities
            if (!shortcuts.contains(info)) {
                shortcutsChanged |= syncable.addDuringSync(info);
            }
        }
        return shortcutsChanged;
    }

    /**
     * Removes shortcuts for a removed package.
     *
     * @param shortcuts The shortcuts to update.
     * @param removedPackage The package which was removed.
     * @return true if the shortcuts have been changed, false if not.
     */
    public static boolean syncPackageRemoved(Syncable syncable, Collection<Info> shortcuts, String removedPackage) {
        boolean shortcutsChanged = false;
        // Search for shortcuts for which this package is related to
        Iterator<Info> itr = shortcuts.iterator();
        while (itr.hasNext()) {
            Info info = itr.next();
            // Comparison is made on removedPackage, so removedPackage must not be null. Items
            // whose package name is null never match.
            if (removedPackage.equals(info.getPackageName())) {
                shortcutsChanged |= syncable.removeDuringSync(info);
            }
        }
        return shortcutsChanged;
    }

    /**
     * Updates shortcuts based on the package loader.
     *
     * @param shortcuts The shortcuts to update.
     * @param packageLoader The package loader with data about installed packages.
     * @return true if the shortcuts have been changed, false if not.
     */
    public static boolean sync(Syncable syncable, Collection<Info> shortcuts, PackageLoader packageLoader) {
        Collection<ActivityInfo> installedActivityInfos = packageLoader.getActivityInfoSet();
        Collection<String> installedPackages = packageLoader.getPackageSet();
        Collection<String> pendingPackages = packageLoader.getPendingPackageSet();
        Collection<String> unavailableApps = packageLoader.getUnavailablePackageSet();
        Collection<ComponentName> installedWidgets = packageLoader.getWidgetSet();
        boolean safeMode = packageLoader.isSafeMode();
        return sync(syncable, shortcuts, installedActivityInfos, installedPackages, pendingPackages, unavailableApps,
                installedWidgets, safeMode);
    }

    /**
     * Updates shortcuts based on the activity data.
     *
     * @param shortcuts The shortcuts to update.
     * @param installedActivityInfos Set of activity info.
     * @param installedPackages Set of installed package names.
     * @param pendingPackages Set of package names that is pending installation.
     * @param unavailableApps Set of packages currently unavailable.
     * @param installedWidgets Set of widget component names.
     * @param safeMode If Launcher is in safe mode or not.
     * @return true if the shortcuts have been changed, false if not.
     */
    public static boolean sync(Syncable syncable, Collection<Info> shortcuts,
            Collection<ActivityInfo> installedActivityInfos,
            Collection<String> installedPackages, Collection<String> pendingPackages,
            Collection<String> unavailableApps, Collection<ComponentName> installedWidgets, boolean safeMode) {
        // This is a full sync. Every item in shortcuts is checked against the whole installed
        // state, not just one package.
        boolean shortcutsChanged = false;
        // Check if existing activities have been removed
        Iterator<Info> shortcutItr = shortcuts.iterator();

        while (shortcutItr.hasNext()) {
            Info info = shortcutItr.next();
            // Null entries in shortcuts are skipped rather than checked, so they are never passed
            // to removeDuringSync.
            if (info == null){
                continue;
            }
            if (shouldInfoBeRemovedAtSync(info, installedPackages, installedActivityInfos,
                    pendingPackages, unavailableApps, installedWidgets, safeMode)) {
                shortcutsChanged |= syncable.removeDuringSync(info);
            }
        }

        // As in syncPackageChanged, removals happen before adds. Installed activities missing from
        // shortcuts are offered one by one, and the result is the OR of all the calls.
        for (ActivityInfo info : installedActivityInfos) {
            // Add new activities
            if (!shortcuts.contains(info)) {
                shortcutsChanged |= syncable.addDuringSync(info);
            }
        }
        return shortcutsChanged;
    }

    /**
     * Checks if an info is a candidate for removal.
     * <p>
     * Removal means for example that an item is an activity and the activity is not installed, or
     * a widget which widget is not installed.
     *
     * @param info the info to check
     * @param installedPackages Set of installed package names.
     * @param installedActivityInfos Set of activity info.
     * @param pendingPackages Set of package names that is pending installation.
     * @param unavailableApps Set of packages currently unavailable.
     * @param installedWidgets Set of widget component names.
     * @param safeMode If Launcher is in safe mode or not.
     * @return true if the info should be removed, false if not.
     */
    private static boolean shouldInfoBeRemovedAtSync(Info info, Collection<String> installedPackages,
            Collection<ActivityInfo> installedActivityInfos, Collection<String> pendingPackages,
            Collection<String> unavailableApps, Collection<ComponentName> installedWidgets,
            boolean safeMode) {
        // The checks are ordered. Pending beats everything for activities and widgets. An activity
        // is decided entirely inside its own branch. A widget or other item can fall through to
        // the package check at the end.
        String infoPackage = info.getPackageName();
        // Keep shortcuts and widgets for package if they are pending
        if ((info instanceof ActivityInfo || info instanceof WidgetInfo)
                && pendingPackages.contains(infoPackage)) {
            return false;
        } else if (info instanceof ActivityInfo) {
            // An activity of an unavailable package is kept even if it is absent from
            // installedActivityInfos.
            if (unavailableApps != null && unavailableApps.contains(infoPackage)) {
                return false;
            }
            return !installedActivityInfos.contains(info);
        } else if (info instanceof WidgetInfo) {
            WidgetInfo widget = (WidgetInfo) info;
            String name = widget.getPackageName();
            String className = widget.getName();
            // A widget with a null class name skips the component check and is judged only by its
            // package below. For example, it is kept if its package is installed.
            if (className != null) {
                ComponentName cn = new ComponentName(name, className);
                if (!installedWidgets.contains(cn)) {
                    return true;
                }
            }
        }

        if (info instanceof ShortcutInfo) {
            ShortcutInfo shortcutInfo = (ShortcutInfo)info;
            // In safe mode, a launcher-category shortcut is removed before the unavailable check,
            // so an unavailable package does not keep it.
            if (safeMode && shortcutInfo.isLauncherCategory()) {
                return true;
            } else {
                if (unavailableApps != null && unavailableApps.contains(infoPackage)) {
                    return false;
                }
            }
        }
        // Remove items if its package is not installed
        return infoPackage != null && !installedPackages.contains(infoPackage);
    }
}
