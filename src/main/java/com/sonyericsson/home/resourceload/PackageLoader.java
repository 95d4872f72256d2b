package com.sonyericsson.home.resourceload;

import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;
import com.sonyericsson.util.Worker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * An helper class designed to load all applications available do run on the
 * device.
 */
public class PackageLoader {

    private static final String LOG_TAG = PackageLoader.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String STORAGE_ENTITY_NAME = "packageloader";
    private static final String STORAGE_VERSION_KEY = "version";
    private static final int STORAGE_VERSION_VALUE = 1;

    private Context mContext;
    private final ArrayList<OnPackageUpdateListener> mOnPackageUpdateListeners =
            new ArrayList<OnPackageUpdateListener>();
    private final PackageManager mPackageManager;
    private HashSet<String> mUnavailableApps = new HashSet<String>();
    private LinkedList<Runnable> mOnLoadCompletedCallbacks = new LinkedList<Runnable>();
    private HashMap<ActivityInfo, ResolveInfo> mAllActivities;
    private HashSet<String> mAllPackages;
    private HashSet<ComponentName> mAllWidgets = new HashSet<ComponentName>();
    private final Worker mWorker;
    private boolean mIsSafeMode = false;
    private HashSet<String> mPendingPackages = new HashSet<String>();
    private boolean mUnstoredPendingPackageChanges;
    private HashMap<String, ComponentName> mAliases = new HashMap<String, ComponentName>();

    private static final Intent LAUNCHER_INTENT = new Intent();
    static {
        LAUNCHER_INTENT.setAction(Intent.ACTION_MAIN);
        LAUNCHER_INTENT.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * An interface used for callbacks concerning package updates.
     */
    public interface OnPackageUpdateListener {
        /**
         * @param packageNames Package names for packages that became available.
         */
        void onPackagesAvailable(String[] packageNames);

        /**
         * @param packageNames Package names for packages that became unavailable.
         */
        void onPackagesUnavailable(String[] packageNames);

        /**
         * @param packageName Package name for the package removed.
         */
        void onPackageRemoved(String packageName);

        /**
         * @param packageName Package name for the package updated.
         */
        void onPackageChanged(String packageName);

        /**
         * @param packageName Package name for the added package.
         */
        void onPackageAdded(String packageName);

        /**
         * Called when the pending package set has become empty after an added
         * package was removed from it.
         */
        void onPendingPackagesEmpty();
    }

    /**
     * Constructor of the class.
     *
     * @param context Application context.
     */
    public PackageLoader(Context context) {
        mPackageManager = context.getPackageManager();
        // Safe mode is read once here and not refreshed afterwards.
        mIsSafeMode = mPackageManager.isSafeMode();
        mAliases = getSupportAliases();
        mContext = context.getApplicationContext();
        mWorker = Worker.obtain(1);
        Storage.readRoot(context, STORAGE_ENTITY_NAME, new Storage.OnReadCompletedCallback() {

            @Override
            public void onReadCompleted(Root root) {
                HashSet<String> pendingPackages = null;
                // A missing version reads as -1. Any value other than STORAGE_VERSION_VALUE
                // discards the stored set, so the pending set starts empty.
                if (root != null && root.getInt(STORAGE_VERSION_KEY, -1) == STORAGE_VERSION_VALUE) {
                    pendingPackages = (HashSet<String>) NodeManager.fromNode(HashSet.class,
                            root.getFirstChild(HashSet.class));
                }
                if (pendingPackages != null) {
                    mPendingPackages.addAll(pendingPackages);
                }
                // The full load is posted only after the stored pending set is read. This means
                // the removeAll in LoadAllApplicationsTask sees the restored entries.
                mWorker.postTask(new LoadAllApplicationsTask());
            }
        });
    }

    /**
     * Checks if the package loader has completed the global package set load.
     *
     * @return True if the load has completed, false otherwise.
     */
    public boolean isLoadCompleted() {
        // mAllActivities stays null until LoadAllApplicationsTask.postExecute assigns it. It is
        // the only load-completed flag, and it is never reset to null.
        return mAllActivities != null;
    }

    /**
     * Returns whether the supplied item is removable.
     * <p>
     * An item is removable if it is available in the package loader and not a
     * system app and not activated as device manager application, or if its
     * package is currently unavailable.
     *
     * @param item The item to check.
     * @return True if the item is removable, false otherwise.
     */
    public boolean isUninstallable(ActivityInfo item) {
        boolean isRemovable;

        // Precondition: the load must be complete. Before that, mAllActivities is null and this
        // throws NullPointerException.
        ResolveInfo itemInfo = mAllActivities.get(item);
        if (itemInfo != null) {
            /* Item is available, check if it is a system- or device manager application */
            isRemovable = !(isSystemApplication(itemInfo) ||
                    isActivatedDeviceManagerApplication(item));
        } else if (mUnavailableApps.contains(item.getPackageName())) {
            /* Item is unavailable but still installed, consider it removable */
            isRemovable = true;
        } else {
            /* Item is not known by the package loader, consider it not removable */
            isRemovable = false;
        }
        return isRemovable;
    }

    /**
     * Checks if the provided activity is a package used as an activated device manager for the
     * current user.
     *
     * @param item The item to check.
     * @return True if it is a package used as an activated device manager, false otherwise.
     */
    private boolean isActivatedDeviceManagerApplication(ActivityInfo item) {
        DevicePolicyManager dpm = (DevicePolicyManager)mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An app holding an active device admin is reported as not removable by isUninstallable.
        return dpm.packageHasActiveAdmins(item.getPackageName());
    }

    /**
     * Returns whether <code>resolveInfo</code> is a system application or not.
     *
     * @param resolveInfo the resolve info to check
     * @return true if <code>resolveInfo</code> is a system application, false otherwise.
     */
    private boolean isSystemApplication(ResolveInfo resolveInfo) {
        // True for apps flagged as system apps, which isUninstallable treats as not removable.
        return (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Adds a callback to be executed when the the package loader has been
     * fully loaded. If the package loader has already been fully loaded the
     * callback will be executed immediately.
     * <p>
     * Important! Do NOT use this function to get notified about a specific
     * package instead use {@link #addOnPackageUpdateListener}.
     * </p>
     *
     * @param callback The callback to execute when package load is completed.
     */
    public void addOnLoadCompletedCallback(Runnable callback) {
        if (mAllActivities != null) {
            callback.run();
        } else {
            mOnLoadCompletedCallbacks.add(callback);
        }
    }

    /**
     * Removes all the callback called when the resource loading is completed.
     */
    public void removeOnLoadCompletedCallbacks() {
        // Also discards package events queued before the load finished, such as those from
        // packageAdded or packageRemoved. Those events are then never applied.
        if (mOnLoadCompletedCallbacks != null) {
            mOnLoadCompletedCallbacks.clear();
        }
    }

    /**
     * Gets the filtered activity info set.
     * <p>
     * The package loader must be loaded before calling this function.
     * </p>
     *
     * @return A set of activity infos for all available activities.
     */
    public Set<ActivityInfo> getActivityInfoSet() {
        // Returns a live view of the map's keys, so later package tasks change its contents.
        // Returns null before the load completes.
        return mAllActivities != null ? mAllActivities.keySet() : null;
    }

    /**
     * Get a set containing all applications currently installed on the device.
     *
     * @return A set of all applications currently installed on the device.
     */
    public Set<String> getPackageSet() {
        // Null before the load completes. The full load assigns a new set, so references taken
        // earlier keep the old set.
        return mAllPackages;
    }

    /**
     * Gets a list of all installed widgets.
     *
     * @return A list of all installed widgets currently on the device.
     */
    public Set<ComponentName> getWidgetSet() {
        return mAllWidgets;
    }

    /**
     * Gets a list of all pending packages.
     *
     * @return a set of all pending packages or an empty set if there are none.
     */
    public Set<String> getPendingPackageSet() {
        return mPendingPackages;
    }

    /**
     * Gets a set of all unavailable packages.
     *
     * @return a set of all unavailable packages.
     */
    public Set<String> getUnavailablePackageSet() {
        return mUnavailableApps;
    }


    /**
     * Returns a set of all available activities in the provided package.
     *
     * @param packageName The name of the package to check.
     * @return A set of {@link ActivityInfo} for every available activity in the package.
     */
    public Set<ActivityInfo> getActivityInfoSet(String packageName) {
        // Returns a new set each call, so later package events do not alter it. Throws
        // NullPointerException before the load completes.
        Set<ActivityInfo> itemSubSet = new HashSet<ActivityInfo>();
        Set<ActivityInfo> itemSet = mAllActivities.keySet();
        for (ActivityInfo item : itemSet) {
            if (item.getPackageName().equals(packageName)) {
                itemSubSet.add(item);
            }
        }
        return itemSubSet;
    }

    /**
     * Adds listener for package updates.
     *
     * @param listener Listener to notify when a package event occurs.
     */
    public void addOnPackageUpdateListener(OnPackageUpdateListener listener) {
        mOnPackageUpdateListeners.add(listener);
    }

    /**
     * Removes listener for package updates.
     *
     * @param listener Listener to remove.
     */
    public void removeOnPackageUpdateListener(OnPackageUpdateListener listener) {
        mOnPackageUpdateListeners.remove(listener);
    }

    /**
     * Returns the target component name that a alias name is pointing to.
     * <p>
     * For example if an activity registers an alias
     * "com.sonyericsson.Alpha.AliasActivity" that points to
     * "com.sonyericsson.Beta.TargetActivity" then
     * "com.sonyericsson.Beta.TargetActivity" is returned when requesting
     * "com.sonyericsson.Alpha.AliasActivity".
     *
     * @param aliasName The alias name.
     * @param packageName The name of the package registering the alias.
     *
     * @return the target component name or null if an alias name is not
     *         pointing to the specified package.
     */
    public String getTargetActivityName(String aliasName, String packageName) {
        String targetActivityName = null;
        if (aliasName != null && packageName != null) {
            // Only aliases whose target belongs to packageName resolve. For example, asking for
            // the old HomeActivity name with the youtube package returns the Shell$HomeActivity
            // name, but with any other package it returns null.
            ComponentName targetInfo = mAliases.get(aliasName);
            if (targetInfo != null && targetInfo.getPackageName() != null
                    && targetInfo.getPackageName().equals(packageName)) {
                targetActivityName = getQualifiedName(targetInfo.getClassName(), packageName);
            }
        }
        return targetActivityName;
    }

    private static String getQualifiedName(String name, String packageName) {
        // A class name starting with a dot is relative to the package. For example, ".Main" with
        // "com.example" gives "com.example.Main". Other names are returned unchanged.
        if (packageName != null && name != null && name.startsWith(".")) {
            return packageName + name;
        } else {
            return name;
        }
    }

    /**
     * Returns a map containing supported activity aliases.
     * <p>
     * An activity alias may be registered by stacks or applications for backwards compatibility and
     * must be handled here manually.
     * </p>
     */
    private HashMap<String, ComponentName> getSupportAliases() {
        HashMap<String, ComponentName> aliases = new HashMap<String, ComponentName>();
        /*
         * Map older youtube activity names, which existing widgets may still point to, to the
         * current activity.
         */
        final String YOUTUBE_PACKAGENAME = "com.google.android.youtube";
        // Both old names map to the same current target.
        aliases.put(
                "com.google.android.youtube.HomeActivity",
                new ComponentName(YOUTUBE_PACKAGENAME,
                        "com.google.android.youtube.app.honeycomb.Shell$HomeActivity"));
        aliases.put(
                "com.google.android.youtube.app.froyo.phone.HomeActivity",
                new ComponentName(YOUTUBE_PACKAGENAME,
                        "com.google.android.youtube.app.honeycomb.Shell$HomeActivity"));
        return aliases;
    }

    /**
     * Notify package loader a package has been added.
     *
     * @param packageName The package name for the added application.
     */
    public void packageAdded(final String packageName) {
        // Before the load completes, the task is queued as a callback and posted only once loading
        // finishes. After that, it is posted at once.
        addOnLoadCompletedCallback(new Runnable() {

            @Override
            public void run() {
                mWorker.postTask(new AddPackageTask(packageName));
            }
        });
    }

    /**
     * Notify package loader that a package has changed.
     *
     * @param packageName The package name of the package that was changed.
     */
    public void packageChanged(final String packageName) {
        addOnLoadCompletedCallback(new Runnable() {

            @Override
            public void run() {
                mWorker.postTask(new PackageChangeTask(packageName));
            }
        });
    }

    /**
     * @param packageName The package name of the package that now is available.
     */
    private void packageAvailable(final String packageName) {
        addOnLoadCompletedCallback(new Runnable() {

            @Override
            public void run() {
                mWorker.postTask(new PackageAvailableTask(packageName));
            }
        });
    }

    /**
     * @param packageName The package name of the package that now is unavailable.
     */
    private void packageUnavailable(final String packageName) {
        addOnLoadCompletedCallback(new Runnable() {

            @Override
            public void run() {
                mWorker.postTask(new PackageUnavailableTask(packageName));
            }
        });
    }

    /**
     * Notify package loader that a package has been removed.
     *
     * @param packageName The package name of the package that was removed.
     */
    public void packageRemoved(final String packageName) {
        addOnLoadCompletedCallback(new Runnable() {

            @Override
            public void run() {
                mWorker.postTask(new RemovePackageTask(packageName));
            }
        });

    }

    /**
     * Notify listeners that a set of packages are now available. Typically when
     * an external media is mounted.
     *
     * @param packageNames The names of packages available.
     */
    public void packagesAvailable(String[] packageNames) {
        // Each package gets its own task, so listeners receive one single-element array per
        // package rather than the whole array.
        for (String packageName : packageNames) {
            packageAvailable(packageName);
        }
    }

    /**
     * Notify listeners that a set of packages are now unavailable. Typically
     * onces associated storage device has been unmounted.
     *
     * @param packageNames The names of packages unavailable.
     */
    public void packagesUnavailable(String[] packageNames) {
        for (String packageName : packageNames) {
            packageUnavailable(packageName);
        }
    }

    /**
     * Gets the resolve info that is associated with the provided activity info.
     *
     * @param item The activity info.
     * @return The associated resolve info.
     */
    ResolveInfo getResolveInfo(ActivityInfo item) {
        return mAllActivities.get(item);
    }

    /**
     * Check whether an activity is installed.
     *
     * @param name The activity to check.
     * @param packageName The package to check.
     *
     * @return True if the activity exist and is available.
     */
    public boolean isActivityInstalled(String name, String packageName) {
        // Precondition: the load must be complete. Before that, getActivityInfoSet returns null
        // and the loop throws NullPointerException.
        Set<ActivityInfo> infos = getActivityInfoSet();
        for (ActivityInfo info : infos) {
            if (info.getName().equals(name) && info.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the supplied item is installed.
     *
     * @param item The activity info for the item to check.
     * @return True if the item is installed, false otherwise.
     */
    public boolean isActivityInstalled(ActivityInfo item) {
        // Returns false before the load completes, instead of throwing.
        return mAllActivities != null ? mAllActivities.containsKey(item) : false;
    }

    /**
     * Adds a package to the pending package set.
     *
     * @param packageName The package to add to the pending package set.
     */
    public void addPendingPackage(String packageName) {
        // The flag is only ever ORed. Adding a package that is already pending returns false and
        // leaves the flag as it was.
        mUnstoredPendingPackageChanges |= mPendingPackages.add(packageName);
    }

    /**
     * Removes a package from the pending package set.
     *
     * @param packageName The package to remove from the pending package set.
     */
    public void removePendingPackage(String packageName) {
        // Removing a package that is not pending returns false and leaves the flag unchanged.
        mUnstoredPendingPackageChanges |= mPendingPackages.remove(packageName);
    }

    /**
     * Returns whether safe mode is activated.
     *
     * @return {@code True} if safe mode is activated; {@code false} otherwise.
     */
    public boolean isSafeMode() {
        return mIsSafeMode;
    }

    /**
     * Stores the changes made to the pending package set.
     */
    public void storePendingPackageChanges() {
        if (mUnstoredPendingPackageChanges) {
            if (mPendingPackages.size() > 0) {
                // The version is written so that the constructor accepts the stored set on the
                // next read.
                Root root = new Root(STORAGE_ENTITY_NAME);
                root.put(STORAGE_VERSION_KEY, STORAGE_VERSION_VALUE);
                root.addChild(mPendingPackages.getClass(), NodeManager.toNode(mPendingPackages));
                Storage.write(mContext, root, true);
            } else {
                // An empty pending set deletes the stored root instead of writing an empty one.
                Storage.deleteRoot(mContext, STORAGE_ENTITY_NAME);
            }
            // Cleared only after the write or delete, so a later call does nothing until the set
            // changes again.
            mUnstoredPendingPackageChanges = false;
        }
    }

    /**
     * Gets a list of installed widgets for a package.
     *
     * @param packageName The package name for the package to get widgets from. Pass a
     *            <code>null</code> to get widgets for all installed packages.
     * @return The list of installed widgets for a package.
     */
    private ArrayList<ComponentName> getInstalledWidgets(String packageName) {
        ArrayList<ComponentName> widgetComponents = new ArrayList<ComponentName>();
        // Widget providers are the broadcast receivers for ACTION_APPWIDGET_UPDATE. A null
        // packageName leaves the intent unrestricted, so all packages are queried.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setPackage(packageName);

        List<ResolveInfo> infos = mPackageManager.queryBroadcastReceivers(intent, 0);

        // A null result yields an empty list, never null.
        if (infos != null) {
            for (ResolveInfo info : infos) {
                widgetComponents.add(new ComponentName(info.activityInfo.packageName,
                        info.activityInfo.name));
            }
        }

        return widgetComponents;
    }

    /**
     * A task that removes a package.
     */
    private class RemovePackageTask extends Worker.Task {

        private final String mPackageName;

        public RemovePackageTask(String packageName) {
            super("remove package");
            mPackageName = packageName;
        }

        @Override
        public void execute() {
            /* no-op */
        }

        @Override
        public void postExecute() {
            // Matching items are collected first and removed in a second loop, because removing
            // from the key set while iterating it with for-each would throw
            // ConcurrentModificationException.
            ArrayList<ActivityInfo> itemsToRemove = new ArrayList<ActivityInfo>();
            Set<ActivityInfo> keySet = mAllActivities.keySet();
            for (ActivityInfo item : keySet) {
                if (item.getPackageName().equals(mPackageName))
                    itemsToRemove.add(item);
            }
            for (ActivityInfo item : itemsToRemove)
                mAllActivities.remove(item);
            mAllPackages.remove(mPackageName);
            // Widgets of the package are dropped as well, unlike in PackageUnavailableTask.
            removeWidgets(mPackageName);

            for (OnPackageUpdateListener listener : mOnPackageUpdateListeners) {
                listener.onPackageRemoved(mPackageName);
            }
        }
    }

    /**
     * A task that marks package as unavailable.
     */
    private class PackageUnavailableTask extends Worker.Task {

        private final String mPackageName;

        public PackageUnavailableTask(String packageName) {
            super("package unavailable");
            mPackageName = packageName;
        }

        @Override
        public void execute() {
            /* no-op */
        }

        @Override
        public void postExecute() {
            // Removes the package's activities through the iterator so the key set can shrink
            // during the loop. Widgets are kept, and the package is recorded as unavailable rather
            // than forgotten.
            Iterator<ActivityInfo> iterator = mAllActivities.keySet().iterator();
            while (iterator.hasNext()) {
                ActivityInfo item = iterator.next();
                if (item.getPackageName().equals(mPackageName)) {
                    iterator.remove();
                }
            }
            // The package leaves mAllPackages but stays known through mUnavailableApps, which
            // keeps isUninstallable true for its items.
            mAllPackages.remove(mPackageName);
            mUnavailableApps.add(mPackageName);

            String[] notifyPackageUnavailable = {mPackageName};
            for (OnPackageUpdateListener listener : mOnPackageUpdateListeners) {
                listener.onPackagesUnavailable(notifyPackageUnavailable);
            }
        }
    }

    /**
     * A task that marks package as available.
     */
    private class PackageAvailableTask extends Worker.Task {
        private List<ResolveInfo> mResolveInfos;
        private final String mPackageName;

        public PackageAvailableTask(String packageName) {
            super("package available");
            mPackageName = packageName;
        }

        @Override
        public void execute() {
            // Copies the shared static intent, so that setPackage restricts only this query and
            // leaves LAUNCHER_INTENT unrestricted for later full loads.
            Intent intent = new Intent(LAUNCHER_INTENT).setPackage(mPackageName);
            mResolveInfos = mPackageManager.queryIntentActivities(intent, 0);
            if (mResolveInfos == null) {
                mResolveInfos = new ArrayList<ResolveInfo>();
            }
        }

        @Override
        public void postExecute() {
            for (ResolveInfo resolveInfo : mResolveInfos) {
                mAllActivities.put(new ActivityInfo(resolveInfo), resolveInfo);
            }
            // Widgets are not re-queried here. PackageUnavailableTask kept them in mAllWidgets.
            mUnavailableApps.remove(mPackageName);
            mAllPackages.add(mPackageName);

            String[] notifyPackageAvailable = {mPackageName};
            // Each listener receives onPackageChanged before onPackagesAvailable for the same
            // package.
            for (OnPackageUpdateListener listener : mOnPackageUpdateListeners) {
                listener.onPackageChanged(mPackageName);
                listener.onPackagesAvailable(notifyPackageAvailable);
            }
        }
    }

    /**
     * A task that update applications and widgets for a package.
     */
    private class PackageChangeTask extends Worker.Task {

        private List<ResolveInfo> mResolveInfos;
        private ArrayList<ComponentName> mPackageWidgets;
        private final String mPackageName;

        public PackageChangeTask(String packageName) {
            super("package changed");
            mPackageName = packageName;
        }

        @Override
        public void execute() {
            Intent intent = new Intent(LAUNCHER_INTENT).setPackage(mPackageName);
            mResolveInfos = mPackageManager.queryIntentActivities(intent, 0);
            if (mResolveInfos == null) {
                mResolveInfos = new ArrayList<ResolveInfo>();
            }

            mPackageWidgets = getInstalledWidgets(mPackageName);
        }

        @Override
        public void postExecute() {
            // Every existing entry of the package is dropped before the fresh query results are
            // added, so activities the package no longer declares disappear. Entries that remain
            // are replaced.
            Iterator<ActivityInfo> activityIterator = mAllActivities.keySet().iterator();
            while (activityIterator.hasNext()) {
                ActivityInfo item = activityIterator.next();
                if (item.getPackageName().equals(mPackageName)) {
                    activityIterator.remove();
                }
            }
            for (ResolveInfo resolveInfo : mResolveInfos) {
                mAllActivities.put(new ActivityInfo(resolveInfo), resolveInfo);
            }
            // Replaces the package's widgets with the set queried in execute. Widgets the package
            // dropped are removed.
            removeWidgets(mPackageName);
            mAllWidgets.addAll(mPackageWidgets);
            for (OnPackageUpdateListener listener : mOnPackageUpdateListeners) {
                listener.onPackageChanged(mPackageName);
            }
        }
    }

    /**
     * A task that adds applications and widgets for a package.
     */
    private class AddPackageTask extends Worker.Task {

        private List<ResolveInfo> mResolveInfos;
        private ArrayList<ComponentName> mPackageWidgets;
        private final String mPackageName;

        public AddPackageTask(String packageName) {
            super("add package");
            mPackageName = packageName;
        }

        @Override
        public void execute() {
            Intent intent = new Intent(LAUNCHER_INTENT).setPackage(mPackageName);
            mResolveInfos = mPackageManager.queryIntentActivities(intent, 0);
            if (mResolveInfos == null) {
                mResolveInfos = new ArrayList<ResolveInfo>();
            }

            mPackageWidgets = getInstalledWidgets(mPackageName);
        }

        @Override
        public void postExecute() {
            // Activities already known are overwritten, because put replaces an equal ActivityInfo
            // key.
            for (ResolveInfo resolveInfo : mResolveInfos) {
                mAllActivities.put(new ActivityInfo(resolveInfo), resolveInfo);
            }
            mAllPackages.add(mPackageName);
            mAllWidgets.addAll(mPackageWidgets);
            boolean pendingPackageRemoved = false;
            // A newly added package that was pending is removed from the pending set, and the
            // change is stored at once rather than left for a later store call.
            if (mPendingPackages.remove(mPackageName)) {
                pendingPackageRemoved = true;
                mUnstoredPendingPackageChanges = true;
                storePendingPackageChanges();
            }

            for (OnPackageUpdateListener listener : mOnPackageUpdateListeners) {
                listener.onPackageAdded(mPackageName);
                // Fires only when this add emptied the pending set. If the set was already empty,
                // or the package was not pending, nothing is reported. The check runs once per
                // listener.
                if (mPendingPackages.isEmpty() && pendingPackageRemoved) {
                    listener.onPendingPackagesEmpty();
                }
            }
        }
    }

    /**
     * Removes all widgets belonging to a specific package.
     *
     * @param packageName The package name to remove widgets for.
     */
    private void removeWidgets(String packageName) {
        Iterator<ComponentName> it = mAllWidgets.iterator();
        while (it.hasNext()) {
            ComponentName c = it.next();
            if (c.getPackageName().equals(packageName)) {
                it.remove();
            }
        }
    }

    /**
     * A task that loads all applications from the system.
     */
    private class LoadAllApplicationsTask extends Worker.Task {

        private List<ResolveInfo> mTaskResolveInfos;
        private HashSet<String> mTaskAllAppPackages = new HashSet<String>();
        private HashSet<String> mTaskUnavailableApps = new HashSet<String>();
        private ArrayList<ComponentName> mTaskAllWidgets;

        public LoadAllApplicationsTask() {
            super("load all applications");
        }

        @Override
        public void execute() {
            List<String> potentiallyUnavailableApps = new ArrayList<String>();
            List<ApplicationInfo> allApps = mPackageManager.getInstalledApplications(
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            /* Go over all applications and build a list of available apps */
            for (ApplicationInfo info : allApps) {
                // Disabled packages are neither available nor unavailable, so they end up in no
                // set.
                if (!info.enabled) {
                    // Don't add disabled packages
                    continue;
                }
                File sourceDirFile = new File(info.sourceDir);
                if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                    // Handle external apps separately, since their availability may vary
                    potentiallyUnavailableApps.add(info.packageName);
                } else if (sourceDirFile.exists()) {
                    // Apps on internal storage whose source file is missing are left out of both
                    // sets.
                    mTaskAllAppPackages.add(info.packageName);
                }
            }

            mTaskAllWidgets = getInstalledWidgets(null);
            mTaskResolveInfos = mPackageManager.queryIntentActivities(LAUNCHER_INTENT, 0);
            if (mTaskResolveInfos == null) {
                mTaskResolveInfos = new ArrayList<ResolveInfo>();
            }

            /*
             * An app on external storage is considered available only if a launcher activity
             * resolves to its package, otherwise it is considered unavailable.
             */
            for (String app : potentiallyUnavailableApps) {
                boolean isAppAvailable = false;
                for (ResolveInfo resolveInfo : mTaskResolveInfos) {
                    String apk = resolveInfo.activityInfo.packageName;
                    // Package names are compared ignoring case. The search stops at the first
                    // launcher activity found for the app.
                    if (apk != null && apk.equalsIgnoreCase(app)) {
                        isAppAvailable = true;
                        break;
                    }
                }
                if (isAppAvailable) {
                    mTaskAllAppPackages.add(app);
                } else {
                    mTaskUnavailableApps.add(app);
                }
            }
        }

        @Override
        public void postExecute() {
            // Assigning a new map here is what marks the load as complete.
            mAllActivities = new HashMap<ActivityInfo, ResolveInfo>();
            for (ResolveInfo resolveInfo : mTaskResolveInfos) {
                mAllActivities.put(new ActivityInfo(resolveInfo), resolveInfo);
            }
            // The task's set is handed over rather than copied. Dropping the task's reference
            // leaves mAllPackages as the only reference.
            mAllPackages = mTaskAllAppPackages;
            mTaskAllAppPackages = null;

            // Unavailable apps are added to any already recorded, not replaced.
            mUnavailableApps.addAll(mTaskUnavailableApps);

            // The widget set is cleared and refilled rather than reassigned. References handed out
            // by getWidgetSet keep seeing the current set.
            mAllWidgets.clear();
            mAllWidgets.addAll(mTaskAllWidgets);
            mTaskAllWidgets = null;

            // Pending packages that turn out to be installed by the time the full load finishes
            // are dropped. The flag stays set if it already was, or if anything was removed.
            mUnstoredPendingPackageChanges |= mPendingPackages.removeAll(mAllPackages);
            storePendingPackageChanges();

            // Callbacks run only after mAllActivities is set. A callback that calls
            // addOnLoadCompletedCallback therefore runs immediately instead of adding to the list
            // being iterated. Queued package events run in the order they were queued.
            for (Runnable callback : mOnLoadCompletedCallbacks) {
                callback.run();
            }
            mOnLoadCompletedCallbacks.clear();
        }
    }

    /**
     * A helper method used for getting information about an activity.
     *
     * @param packageName The name of the package that contains the activity.
     * @param className The name of the activity.
     * @return The activity info for the activity or null if no information
     *         exists.
     */
    public ActivityInfo getActivityInfo(String packageName, String className) {
        ActivityInfo item = null;
        // Check so that none of the arguments are null
        if (packageName == null || className == null) {
            // Null arguments are rejected explicitly, even though a null className would otherwise
            // only cause a NullPointerException inside equals.
            throw new NullPointerException("Package/class name may not be null.");
        }
        // Linear scan over all activities. Returns the first match, or null if none is found. This
        // requires the load to be complete.
        Iterator<ActivityInfo> i = mAllActivities.keySet().iterator();
        while (i.hasNext()) {
            ActivityInfo info = i.next();
            if (packageName.equals(info.getPackageName()) && className.equals(info.getName())) {
                item = info;
                break;
            }
        }
        return item;
    }

}
