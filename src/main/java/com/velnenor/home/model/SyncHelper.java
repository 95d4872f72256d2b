/*
 * Keeps a collection of launcher items in step with installed packages, widgets, shortcuts and
 * install sessions. Promise placeholders are replaced with the real activity or widget items once
 * their package is ready. Newly visible activities and widgets are added, and items whose package,
 * component, shortcut or install session is gone are removed. Every change goes through
 * ModelSynchronizer's addDuringSync, removeDuringSync and replaceDuringSync, and each public
 * method returns whether any of those calls reported a change. Removed items are appended to the
 * caller's removedItems collection.
 */
package com.velnenor.home.model;

import android.content.ComponentName;
import android.os.Process;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseBase;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.util.HomeDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds only static methods and no state, so each call depends only on its arguments and the
 * synchronizer it is given.
 */
public final class SyncHelper {

    /**
     * Handles a newly installed package for one user. It first swaps matching promise items for
     * real items, then adds activities that are neither already present nor just used as
     * replacements. Widget items are only used to replace promise widgets and are never added
     * here. Either update collection may be null, which skips that kind of replacement. Returns
     * true if any synchronizer call reported a change.
     */
    public static boolean syncPackageAdded(String packageName, UserHandle user,
            ModelSynchronizer synchronizer, Collection<Item> allItems,
            Collection<ActivityItem> updatedActivityItems,
            Collection<WidgetItem> updatedWidgetItems,
            Collection<Item> removedItems, boolean addItems) {
        // The loops and contains checks below work on this copy, so they see the items as they
        // were before this call even if the synchronizer changes allItems meanwhile.
        Collection<Item> allItemsBeforeChange = new ArrayList<Item>(allItems);

        boolean itemsChanged = false;
        // Promises are replaced only for the process's own user, and only when at least one
        // collection of real items is available to replace them with.
        boolean iterateOverPendingApps = (updatedActivityItems != null || updatedWidgetItems != null)
                && user.equals(Process.myUserHandle());
        // Collects the real items that took a promise's place, so the add step does not add the
        // same item a second time.
        ArrayList<Item> replacementItems = new ArrayList<Item>();

        // Replace promise items that are part of a newly installed package
        // Replace promise shadow items that are part of a newly installed package
        if (iterateOverPendingApps) {
            for (Item item : allItemsBeforeChange) {
                // A PromiseItem with no activity collection falls through to the widget test,
                // which it fails, so it is left untouched.
                if (updatedActivityItems != null && item instanceof PromiseItem) {
                    String pendingPackageName = item.getPackageName();

                    if (packageName.equals(pendingPackageName)) {
                        itemsChanged |= replacePromiseBase(synchronizer, (PromiseItem) item,
                                updatedActivityItems, replacementItems, removedItems);
                    }
                } else if (updatedWidgetItems != null && item instanceof PromiseWidgetItem) {
                    String pendingPackageName = item.getPackageName();

                    if (packageName.equals(pendingPackageName)) {
                        itemsChanged |= replacePromiseBase(synchronizer, (PromiseWidgetItem) item,
                                updatedWidgetItems, replacementItems, removedItems);
                    }
                }
            }
        }

        // Add all new items
        if (addItems && updatedActivityItems != null) {
            for (Item item : updatedActivityItems) {
                // Both contains checks rely on Item equality, so an activity already on the list
                // or just used as a replacement is skipped.
                if (!allItemsBeforeChange.contains(item)
                        && !replacementItems.contains(item)) {
                    itemsChanged |= synchronizer.addDuringSync(item);
                }
            }
        }
        return itemsChanged;
    }

    /**
     * Handles a package update for one user in three steps: replace its promise items, remove
     * items whose component no longer exists, then optionally add new activities.
     * updatedActivityItems is used without a null check in each step, so it must be non-null.
     * Unlike syncPackageAdded, only PromiseItem placeholders are replaced here, not promise
     * widgets.
     */
    public static boolean syncPackageChanged(String packageName, UserHandle user,
            ModelSynchronizer synchronizer,
            Collection<Item> allItems,
            Collection<ActivityItem> updatedActivityItems,
            Collection<UserPackage> updatedUserPackages,
            Collection<UserComponentName> updatedUserComponentNames,
            Collection<ComponentName> updatedAdvWidgets,
            Collection<Item> removedItems, boolean addItems) {
        Collection<Item> allItemsBeforeChange = new ArrayList<Item>(allItems);
        boolean itemsChanged = false;

        // Replace promise items that are part of a newly installed package
        ArrayList<Item> replacementItems = new ArrayList<Item>();
        // Promise replacement is limited to the process user. Removal below still runs for any
        // user.
        if (user.equals(Process.myUserHandle())) {
            for (Item item : allItemsBeforeChange) {
                if (item instanceof PromiseItem) {
                    String pendingPackageName = item.getPackageName();

                    if (packageName.equals(pendingPackageName)) {
                        itemsChanged |= replacePromiseBase(synchronizer, (PromiseItem) item,
                                updatedActivityItems, replacementItems, removedItems);
                    }
                }
            }
        }

        // Removal is tested against the snapshot taken before replacement, not against the live
        // collection.
        itemsChanged |= syncPackageChangedRemove(packageName, user, synchronizer,
                allItemsBeforeChange, updatedActivityItems, updatedUserPackages,
                updatedUserComponentNames, updatedAdvWidgets, removedItems);

        if (addItems) {
            itemsChanged |= syncPackageChangedAdd(synchronizer, allItemsBeforeChange,
                    updatedActivityItems, replacementItems);
        }

        return itemsChanged;
    }

    /**
     * Removes the given package's items for the given user when their component is missing from
     * the updated collections. The test depends on the item type: activities, launcher shortcuts,
     * widgets and advanced widgets each have one. Items of other types, and items with a null
     * package or another user, are never removed here.
     */
    private static boolean syncPackageChangedRemove(String packageName, UserHandle user,
            ModelSynchronizer synchronizer,
            Collection<Item> allItemsBeforeChange,
            Collection<ActivityItem> updatedActivityItems,
            Collection<UserPackage> updatedUserPackages,
            Collection<UserComponentName> updatedUserComponentNames,
            Collection<ComponentName> updatedAdvWidgets,
            Collection<Item> removedItems) {
        boolean itemsChanged = false;

        for (Item item : allItemsBeforeChange) {
            String itemPackage = item.getPackageName();
            if (itemPackage == null || !itemPackage.equals(packageName)) {
                continue;
            } else if (!user.equals(item.getUser())) {
                continue;
            }

            boolean removed = false;
            // An activity is kept if either it is still listed or its whole package appears in
            // updatedUserPackages. For example, package p listed for this user keeps every p
            // activity, even ones missing from updatedActivityItems.
            if (item instanceof ActivityItem) {

                // Remove only if the application doesn't exist.
                if (!updatedActivityItems.contains(item)
                        && !updatedUserPackages.contains(new UserPackage(itemPackage, user))) {

                    removed |= synchronizer.removeDuringSync(item);
                    if (removed) {
                        removedItems.add(item);
                    }
                }

            } else if (item instanceof ShortcutItem
                    && ((ShortcutItem) item).isLauncherShortcut()) {
                if (!updatedUserPackages.contains(new UserPackage(itemPackage, user))) {
                    String itemClassName = item.getClassName();
                    if (itemClassName != null) {
                        if (!updatedActivityItems.contains(
                                new ActivityItem(packageName, itemClassName))) {
                            removed |= synchronizer.removeDuringSync(item);
                            if (removed) {
                                removedItems.add(item);
                            }
                        }
                    }
                }

            } else if (item instanceof WidgetItem) {

                // Widgets are matched by package, class and the widget's own user field. A widget
                // with a null class name is kept.
                WidgetItem widget = (WidgetItem) item;
                String widgetClassName = widget.mClassName;

                UserHandle userHandle = widget.mUser;

                if (widgetClassName != null && !updatedUserComponentNames.contains(
                        new UserComponentName(itemPackage, widgetClassName, userHandle))) {

                    removed |= synchronizer.removeDuringSync(widget);
                    if (removed) {
                        removedItems.add(item);
                    }
                }

            } else if (item instanceof AdvWidgetItem) {

                // Advanced widgets are matched by package and class only, with no user, because
                // updatedAdvWidgets holds plain ComponentNames.
                AdvWidgetItem widget = (AdvWidgetItem) item;
                String widgetClassName = widget.mClassName;

                if (widgetClassName != null && !updatedAdvWidgets.contains(
                        new ComponentName(itemPackage, widgetClassName))) {

                    removed |= synchronizer.removeDuringSync(widget);
                    if (removed) {
                        removedItems.add(item);
                    }
                }
            }
            // The flag is set only when the synchronizer actually removed the item.
            itemsChanged |= removed;
        }

        return itemsChanged;
    }

    /**
     * Adds each updated activity that was neither present before the change nor used to replace a
     * promise.
     */
    private static boolean syncPackageChangedAdd(ModelSynchronizer synchronizer,
            Collection<Item> allItemsBeforeChange,
            Collection<ActivityItem> updatedActivityItems,
            Collection<Item> replacementItems) {
        boolean itemsChanged = false;
        for (Item item : updatedActivityItems) {
            if (!allItemsBeforeChange.contains(item)
                    && !replacementItems.contains(item)) {
                itemsChanged |= synchronizer.addDuringSync(item);
            }
        }
        return itemsChanged;
    }

    /**
     * Removes every item of the package that belongs to the given user or has no user at all. An
     * item with a null package never matches, because equals on the given name returns false for
     * null. Returns true if at least one removal succeeded.
     */
    public static boolean syncPackageRemoved(String packageName, UserHandle user,
            ModelSynchronizer synchronizer,
            Collection<Item> allItems, Collection<Item> removedItems) {
        Collection<Item> allItemsBeforeChange = new ArrayList<Item>(allItems);
        boolean itemsChanged = false;

        for (Item item : allItemsBeforeChange) {
            if (packageName.equals(item.getPackageName())) {
                UserHandle itemUser = item.getUser();
                if (itemUser == null || user.equals(itemUser)) {
                    boolean removed = synchronizer.removeDuringSync(item);
                    if (removed) {
                        removedItems.add(item);
                    }
                    itemsChanged |= removed;
                }
            }
        }
        return itemsChanged;
    }

    /**
     * Removes shortcut items whose ShortcutKey equals one of the given keys, comparing each
     * shortcut against every key in the list. Non-shortcut items are never touched.
     */
    public static boolean syncShortcutsRemoved(ArrayList<ShortcutKey> shortcutKeys,
            ModelSynchronizer synchronizer, List<Item> allItems, List<Item> removedItems) {
        boolean itemsChanged = false;
        List<Item> allItemsBeforeChange = new ArrayList<Item>(allItems);

        for (Item item : allItemsBeforeChange) {
            if (item instanceof ShortcutItem) {
                ShortcutKey sk = new ShortcutKey((ShortcutItem) item);
                for (ShortcutKey removedShortcut : shortcutKeys) {
                    if (removedShortcut.equals(sk)) {
                        boolean removed = synchronizer.removeDuringSync(item);
                        if (removed) {
                            removedItems.add(item);
                        }
                        itemsChanged |= removed;
                    }
                }
            }
        }
        return itemsChanged;
    }

    /**
     * Same as the full sync with syncWidgets set to false, so no missing widget items are added.
     */
    public static boolean sync(ModelSynchronizer synchronizer, Collection<Item> allItems,
            PackageHandler packageHandler, FolderManager folderManager,
            Collection<Item> removedItems, boolean partialSync) {
        return sync(synchronizer, allItems, packageHandler, folderManager,
                removedItems, partialSync, false);
    }

    /**
     * Runs a full reconciliation in four steps: replace finished promises, optionally add missing
     * activities and promises, optionally add missing widgets, then remove invalid items.
     * syncRemove is given the live allItems rather than the snapshot and copies it again itself.
     * That way it judges the collection as it stands after the earlier steps, including any items
     * just added or swapped in.
     */
    public static boolean sync(ModelSynchronizer synchronizer, Collection<Item> allItems,
            PackageHandler packageHandler, FolderManager folderManager,
            Collection<Item> removedItems, boolean partialSync, boolean syncWidgets) {
        Collection<Item> allItemsBeforeChange = new ArrayList<Item>(allItems);
        boolean itemsChanged = false;

        // Replace promise items
        ArrayList<Item> replacementItems = new ArrayList<Item>();
        PackageInstallerHandler promiseHandler = packageHandler.mPackageInstallerHandler;
        for (Item item : allItemsBeforeChange) {
            if (item instanceof PromiseBase) {

                String packageName = item.getPackageName();
                // A promise is replaced only when its package is enabled and its install session
                // no longer exists, so a promise whose install is still running stays in place.
                if (packageHandler.isPackageEnabled(packageName, item.getUser())) {
                    PackageInstallerHandler.InstallSession session =
                            promiseHandler.getInstallSession(((PromiseBase) item).mSessionId);
                    if (session == null) {
                        // Promise activities are matched against the package's visible activities,
                        // and promise widgets against the package's widgets. In both cases the
                        // placeholder is removed if no candidate is found.
                        if (item instanceof PromiseItem) {
                            Set<ActivityItem> updatedActivityItems =
                                    packageHandler.getVisibleActivityItemSet(packageName,
                                            item.getUser());

                            itemsChanged |= replacePromiseBase(synchronizer, (PromiseItem) item,
                                    updatedActivityItems, replacementItems, removedItems);
                        } else if (item instanceof PromiseWidgetItem) {
                            List<WidgetItem> updatedWidgetItems =
                                    packageHandler.getWidgets(packageName,
                                            item.getUser());

                            itemsChanged |= replacePromiseBase(synchronizer,
                                    (PromiseWidgetItem) item, updatedWidgetItems,
                                    replacementItems, removedItems);
                        }
                    }
                }
            }
        }

        // Add all new activities that are not installing
        if (partialSync) {
            // With partialSync, every visible activity not already present and not just used as a
            // replacement is added.
            Set<ActivityItem> updated = packageHandler.getVisibleActivityItemSet();
            for (Item item : updated) {
                if (!allItemsBeforeChange.contains(item)
                        && !replacementItems.contains(item)) {
                    itemsChanged |= synchronizer.addDuringSync(item);
                }
            }
            // Re-add package installer promise items that are missing.
            for (Item promiseItem : promiseHandler.getPromiseItems()) {
                // Missing promise items are checked only against the snapshot, not against
                // replacementItems.
                if (!allItemsBeforeChange.contains(promiseItem)) {
                    itemsChanged |= synchronizer.addDuringSync(promiseItem);
                }
            }
        }

        if (syncWidgets) {
            // For each known widget component, a new WidgetItem is added unless the list already
            // has one with the same package, class and user. The cost grows with the number of
            // widgets times the number of widget items.
            Set<UserComponentName> allWidgets =
                    Collections.unmodifiableSet(packageHandler.mAllWidgets);
            List<WidgetItem> allWidgetItems = new ArrayList<WidgetItem>();
            for (Item item : allItemsBeforeChange) {
                if (item instanceof WidgetItem) {
                    allWidgetItems.add((WidgetItem) item);
                }
            }
            for (UserComponentName name : allWidgets) {
                boolean alreadyExists = false;
                for (WidgetItem widgetItem : allWidgetItems) {
                    // TextUtils.equals treats two null strings as equal, so null package or class
                    // names still compare without throwing.
                    if (TextUtils.equals(widgetItem.mPackageName, name.getPackageName())
                            && TextUtils.equals(widgetItem.mClassName, name.getClassName())
                            && name.user.equals(widgetItem.mUser)) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (!alreadyExists) {
                    itemsChanged |= synchronizer.addDuringSync(new WidgetItem(name));
                }
            }
        }

        // Remove items that are no longer valid
        itemsChanged |= syncRemove(synchronizer, allItems, packageHandler, folderManager,
                removedItems);

        return itemsChanged;
    }

    /**
     * Decides for each item whether it should go, using a test chosen by its type. Several
     * branches fall back to a package check instead, by setting checkPackage. An activity marked
     * for removal is replaced with a PromiseItem when an install session exists for its package;
     * otherwise it is removed. Returns true if anything was replaced or removed.
     */
    private static boolean syncRemove(ModelSynchronizer synchronizer,
           Collection<Item> allItems, PackageHandler packageHandler,
           FolderManager folderManager, Collection<Item> removedItems) {
       boolean itemsChanged = false;

       // The reference sets are read once before the loop, so every item is judged against the
       // same package state.
       final Set<ActivityItem> allActivityItems = packageHandler.getVisibleActivityItemSet();
       final Set<UserComponentName> allWidgetItems
               = Collections.unmodifiableSet(packageHandler.mAllWidgets);
       final Set<ComponentName> allAdvWidgetItems
               = Collections.unmodifiableSet(packageHandler.mAllAdvWidgets);
       final Set<UserPackage> unavailableApps
               = Collections.unmodifiableSet(packageHandler.mUnavailableApps);
       // Iterates a fresh copy so that removal and replacement calls cannot disturb the loop.
       for (Item item : new ArrayList<Item>(allItems)) {
           boolean shouldBeRemoved = false;
           // A null entry is never removed.
           if (item != null) {
               String packageName = item.getPackageName();
               // Set when the item is only valid as long as its package is enabled
               boolean checkPackage = false;
               if (item instanceof PromiseBase) {
                   PromiseBase promise = (PromiseBase) item;
                   PackageInstallerHandler.InstallSession session =
                           packageHandler.mPackageInstallerHandler.getInstallSession(
                                   promise.mSessionId);
                   // Any promise whose install session has ended is removed here. This includes a
                   // promise that sync skipped because its package was not enabled.
                   shouldBeRemoved = session == null;
               } else if (item instanceof ActivityItem) {
                   // Keep visible and temporarily unavailable applications
                   UserHandle user = item.getUser();
                   // A null user always removes the activity. Otherwise it is kept when it is
                   // visible or its package is only temporarily unavailable.
                   shouldBeRemoved = user == null
                           || !(unavailableApps.contains(new UserPackage(packageName, user))
                                   || allActivityItems.contains(item));
               } else if (item instanceof WidgetItem) {
                   // In safe mode every widget is kept, whatever its state.
                   if (packageHandler.mIsSafeMode) {
                       shouldBeRemoved = false;
                   } else {
                       WidgetItem widgetItem = (WidgetItem) item;
                       UserHandle user = widgetItem.mUser;
                       if (user == null) {
                           shouldBeRemoved = true;
                       } else {
                           String className = widgetItem.mClassName;
                           if (className != null) {
                               // A widget whose component is still installed is removed only if
                               // HomeAppWidgetManager reports it cannot be shown.
                               shouldBeRemoved = !allWidgetItems.contains(new UserComponentName(
                                       packageName, className, user));

                               // Check if widget can be added to homescreen
                               if (!shouldBeRemoved) {
                                   boolean isValid = HomeAppWidgetManager.isValidAppWidget(
                                           packageHandler.mContext, widgetItem);
                                   if (!isValid) {
                                       shouldBeRemoved = true;
                                       // An id of zero is reported as "invalid". For example, id 0
                                       // for package p and class c gives "Invalid widget: id
                                       // invalid, p/c", which is both tracked and logged.
                                       String id = widgetItem.mAppWidgetId == 0
                                               ? "invalid" : "" + widgetItem.mAppWidgetId;
                                       String message = "Invalid widget: id " + id + ", "
                                               + widgetItem.mPackageName + "/"
                                               + widgetItem.mClassName;
                                       GaTracking.sendEvent("General", "ErrorLoadingWidget",
                                               message, 0L);
                                       Log.w("SyncHelper", message);
                                   }
                               }
                           } else {
                               // With no class name there is no component to look up, so only the
                               // package state decides.
                               checkPackage = true;
                           }
                       }
                   }
               } else if (item instanceof AdvWidgetItem) {
                   AdvWidgetItem widgetItem = (AdvWidgetItem) item;
                   String className = widgetItem.mClassName;
                   if (className != null) {
                       shouldBeRemoved = !allAdvWidgetItems.contains(new ComponentName(
                               packageName, className));
                   } else {
                       checkPackage = true;
                   }
               } else if (item instanceof ShortcutItem) {
                   ShortcutItem shortcutItem = (ShortcutItem) item;
                   UserHandle user = item.getUser();
                   if (user == null) {
                       shouldBeRemoved = true;
                   } else if (shortcutItem.mId != null) {
                       // A shortcut with an id is removed only when the launcher holds shortcut
                       // host permission and the lookup returns nothing. Without the permission it
                       // is kept.
                       shouldBeRemoved = packageHandler.hasShortcutHostPermission()
                               && packageHandler.getPinnedShortcut(shortcutItem) == null;
                   } else if (packageName != null
                           && unavailableApps.contains(new UserPackage(packageName, user))) {
                       // Shortcuts of a temporarily unavailable package are kept, like activities.
                       shouldBeRemoved = false;
                   } else {
                       checkPackage = true;
                       // A launcher shortcut with both package and class is checked against the
                       // visible activities for its user instead of the package state. Other
                       // shortcuts fall back to the package check.
                       if (shortcutItem.isLauncherShortcut()) {
                           String className = shortcutItem.getClassName();
                           if (packageName != null && className != null) {
                               checkPackage = false;
                               shouldBeRemoved = !allActivityItems.contains(
                                       new ActivityItem(packageName, className, user));
                           }
                       }
                   }
               } else if (item instanceof FolderItem) {
                   // A folder is removed only when it is empty. A null folderManager keeps every
                   // folder.
                   shouldBeRemoved = folderManager != null
                           && folderManager.getFolderContent((FolderItem) item).isEmpty();
               } else if (item instanceof TipItem) {
                   // Tip items and internal function items are always kept.
                   shouldBeRemoved = false;
               } else if (item instanceof InternalFunctionItem) {
                   shouldBeRemoved = false;
               } else {
                   // Any other item type is kept only while its package is enabled.
                   checkPackage = true;
               }

               // The package check overrides the result above. In safe mode it runs only for
               // system packages, so items of other packages are kept. An item with no user is
               // checked against the main user.
               if (checkPackage && packageName != null && (!packageHandler.mIsSafeMode
                               || packageHandler.isSystemApplication(packageName))) {
                   UserHandle user = item.getUser();
                   if (user == null) {
                       user = packageHandler.mMainUser;
                   }
                   shouldBeRemoved = !packageHandler.isPackageEnabled(packageName, user);
               }
           }

           if (shouldBeRemoved) {
               // Replace the item if we have an install session started for the package.
               boolean replaced = false;
               // An activity marked for removal whose package has an install session under way is
               // swapped for a PromiseItem built from that session. It stays on screen as a
               // placeholder instead of disappearing.
               if (item instanceof ActivityItem) {
                   String pkgName = item.getPackageName();
                   PackageInstallerHandler.InstallSession session =
                           packageHandler.mPackageInstallerHandler.getInstallSession(pkgName);
                   if (session != null) {
                       PromiseItem promise = new PromiseItem(session);
                       boolean replacedItem = synchronizer.replaceDuringSync(item, promise);
                       if (replacedItem) {
                           itemsChanged = true;
                           replaced = true;
                           removedItems.add(item);

                           if (HomeDebug.DEBUG_PLATFORM) {
                               Log.d("SyncHelper", "Replaced during sync: " + item
                                       + ", replacement: "
                                       + promise);
                           }
                       }
                   }
               }

               // Removal is tried whenever no replacement happened, including when the replace
               // call reported no change.
               if (!replaced && synchronizer.removeDuringSync(item)) {
                   itemsChanged = true;
                   removedItems.add(item);

                   if (HomeDebug.DEBUG_PLATFORM) {
                       Log.d("SyncHelper", "Removed during sync: " + item);
                   }
               }
           }
       }
       return itemsChanged;
   }

    /**
     * Replaces a promise with a matching real item from the candidates, or removes the promise
     * when none matches. A promise with an empty class name takes whichever candidate the
     * collection's iterator yields first. Otherwise the first candidate with an equal class name
     * wins. For example, class x.Main against [x.Settings, x.Main] picks x.Main, while against
     * [x.Settings] alone it finds no match and the promise is removed. On success the new item
     * goes to replaced and the promise to removed, and true is returned. If the synchronizer
     * reports no change, neither collection is touched.
     */
    private static boolean replacePromiseBase(ModelSynchronizer synchronizer, PromiseBase promiseItem,
            Collection<? extends Item> activityItems, Collection<Item> replaced,
            Collection<Item> removed) {
        // Replace the promise item with one of the items with the same class name.
        Item replacementItem = null;
        if (!activityItems.isEmpty()) {
            String itemClassName = promiseItem.mClassName;
            if (TextUtils.isEmpty(itemClassName)) {
                // If promiseItem doesn't have className we just use first item
                replacementItem = activityItems.iterator().next();
            } else {
                for (Item activityItem : activityItems) {
                    String activityItemClassName = activityItem.getClassName();
                    if (activityItemClassName != null
                            && activityItemClassName.equals(
                                    itemClassName)) {
                        replacementItem = activityItem;
                        break;
                    }
                }
            }
        }
        if (replacementItem != null) {
            // If this was successful, track the destroyed and
            // created items for synchronization.
            if (synchronizer.replaceDuringSync(promiseItem,
                    replacementItem)) {
                replaced.add(replacementItem);
                removed.add(promiseItem);
                return true;
            }
        } else {
            // If this was successful, track the removed
            // item for synchronization.
            if (synchronizer.removeDuringSync(promiseItem)) {
                removed.add(promiseItem);
                return true;
            }
        }
        return false;
    }
}
