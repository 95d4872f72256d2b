package com.velnenor.home.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps.ShortcutQuery;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ShortcutInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.ExternalStoragePreferenceManager;
import com.velnenor.home.compat.LauncherActivityInfoCompat;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.hiddenapps.HiddenAppsManager;
import com.velnenor.home.model.PackageAttributes.PackageAttribute;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetProviderLoader;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.NamingThreadFactory;
import com.velnenor.home.util.ObserverList;
import com.velnenor.home.util.ObserverList.DispatchRunnable;
import com.velnenor.home.util.PackageManagerUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PackageHandler handles actions for application and widget packages. It hold all
 * installed packages that should be available in the UI and also manages starting
 * applications. Initialization happens in the background with observers to
 * get notified when packages are loaded and on application changes.
 */
public class PackageHandler {

    private static final String TAG = "PackageHandler";

    private static final String ADVANCED_WIDGET_PACKAGE_PREFIX =
            "com.sonyericsson.advancedwidget.";

    private static final String CONFIG_CLASS_METHOD = "isAvailable";

    private static final String SONY_WIDGET_ASSOCIATED_APP =
            "com.velnenor.widget.associated_app";

    private static final String SONY_ASSOCIATE_WIDGET_PERMISSION =
            "com.velnenor.home.permission.ASSOCIATE_WIDGET";

    /**
     * Register an listener for receiving updates to the package handler, such
     * as application installations, removals and updates.
     *
     * @param observer the object that will listen for updates.
     * @param handler the thread handler on which the updates will be received.
     */
    public final void addOnPackageChangeListener(OnPackageChangeListener observer, Handler handler) {
        mPackageUpdateObservers.registerObserver(observer, handler);
    }

    /**
     * Unregister a previously registered object using addOnPackageChangeListener
     */
    public final void removeOnPackageChangeListener(OnPackageChangeListener observer) {
        mPackageUpdateObservers.unregisterObserver(observer);
    }

    public final void addOnShortcutsChangeListener(OnShortcutsChangeListener observer,
            Handler handler) {
        mShortcutsChangeObservers.registerObserver(observer, handler);
    }

    /**
     * Register an observer to listen for when packages are loaded.
     * If all packages have already loaded, the observer will be updated on the given handler.
     *
     * @param observer the observer to be notified
     * @param handler on which thread handler the observer will be notified
     */
    public final synchronized void addOnPackagesLoadedListener(final OnPackagesLoadedListener
            observer, Handler handler) {
        // Once loading is done the listener is posted to directly, because the loader notifies its
        // registered listeners only once and then drops them.
        if (mInitialized.get()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onPackagesLoaded();
                }
            });
        } else {
            mPackageLoadObservers.registerObserver(observer, handler);
        }
    }

    /**
     * Unregister a previously registered object using addOnPackagesLoadedListener
     */
    public final void removeOnPackagesLoadedListener(OnPackagesLoadedListener observer) {
        mPackageLoadObservers.unregisterObserver(observer);
    }

    /**
     * Register a listener to be notified before a package change is dispatched.
     *
     * @param listener the listener to call
     */
    public final void addOnPrepareForPackageChangeListener(
            OnPrepareForPackageChangeListener listener) {
        mPrepareForPackageChangeListeners.add(listener);
    }

    /**
     * Unregister a previously registered task using addOnPrepareForPackageChangeListener
     */
    public final void removeOnPrepareForPackageChangeListener(
            OnPrepareForPackageChangeListener listener) {
        mPrepareForPackageChangeListeners.remove(listener);
    }

    /**
     * Send a PrepareForPackageChange message to registered listeners.
     *
     * @param packageName the name of the package we are about to start modifying
     */
    final void notifyPrepareForPackageChange(String packageName) {
        // Runs on the calling thread; the package tasks call it from the main handler before
        // dispatching the change.
        for (OnPrepareForPackageChangeListener listener : mPrepareForPackageChangeListeners) {
            listener.onPrepareForPackageChange(packageName);
        }
    }

    /**
     * Check if the advanced widget is associated to the given package through
     * its metadata.
     *
     * @return true if the widget's associated app equals the given package name
     */
    public final boolean isAdvWidgetAssociatedToPackage(
            String packageName, ComponentName widgetComponentName) {
        ActivityInfo activityInfo;
        try {
            // Advanced widgets are listed from a package's activities, so the activity info is
            // looked up here. A missing component gives false.
            activityInfo = mPackageManager.getActivityInfo(widgetComponentName,
                    PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }

        String associatedApp = getAssociatedAppNameFromMetadata(activityInfo);

        return packageName.equals(associatedApp);
    }

    /**
     * Returns a package name if the widget is associated to any package
     * otherwise null.
     *
     * @param widgetComponentName The component name of the widget.
     * @return The package name for the associated application.
     */
    private String getAssociatedAppNameFromMetadata(ComponentName widgetComponentName) {
        ActivityInfo receiverInfo = null;
        try {
            // App widget providers are broadcast receivers, so their metadata sits on the receiver
            // info.
            receiverInfo = mPackageManager.getReceiverInfo(widgetComponentName,
                    PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }

        return getAssociatedAppNameFromMetadata(receiverInfo);
    }

    /**
     * Returns the package name stored under the associated-app metadata key of the component, or
     * null when the info is null, the component's package lacks SONY_ASSOCIATE_WIDGET_PERMISSION,
     * or no such metadata exists. The stored value is a string resource resolved in the widget
     * package's own resources.
     */
    private String getAssociatedAppNameFromMetadata(ActivityInfo receiverInfo) {
        if (receiverInfo != null) {
            // Check if caller is allowed to associate to a package other than itself.
            int perm = mPackageManager
                    .checkPermission(SONY_ASSOCIATE_WIDGET_PERMISSION, receiverInfo.packageName);
            // Without the permission the metadata is ignored even when present, so a widget cannot
            // claim an association to another app.
            if (perm != PackageManager.PERMISSION_GRANTED) {
                // The widget does not seem to have the right to associate.
                return null;
            }

            // Data holding the metadata
            Bundle metadata = receiverInfo.metaData;
            if (metadata != null) {
                // 0 is returned when the key is missing. A resource ID of 0 is never valid, so it
                // means no association.
                int stringResId = metadata.getInt(SONY_WIDGET_ASSOCIATED_APP, 0);

                if (stringResId != 0) {
                    // Load the string from the package's resources.
                    ApplicationInfo broadcastReceiverInfo = receiverInfo.applicationInfo;
                    return mPackageManager.getText(receiverInfo.packageName, stringResId,
                            broadcastReceiverInfo).toString();
                }
            }
        }
        return null;
    }

    /**
     * @return the package name of the associated application package for the widget.
     */
    public final String getAssociatedApp(UserComponentName userComponentName) {
        return mAssociatedWidgetMap.get(userComponentName);
    }

    /**
     * Check if a package is currently enabled for a specific user.
     *
     * @param packageName The package to check.
     * @param user The user to check as an Android user handle.
     * @return true if the package is enabled, false otherwise
     */
    public final boolean isPackageEnabled(String packageName, UserHandle user) {
        return mLauncherApps.isPackageEnabled(packageName, user);
    }

    /**
     * @return true if the package is installed, false otherwise
     */
    public final boolean isPackageInstalled(String packageName) {
        PackageInfo info;
        try {
            info = mPackageManager.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            return false;
        }
        return info != null;
    }

    /**
     * @return true if the package of the given activity is not found, false
     * otherwise.
     */
    public final boolean isActivityUnloadable(ActivityItem activityItem) {
        try {
            // The item is unloadable only when the package manager has no record of the package
            // under the flags from PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES.
            mPackageManager.getPackageInfo(activityItem.mPackageName,
                    PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES);
            return false;
        } catch (NameNotFoundException e) {
            return true;
        }
    }

    /**
     * @return true if the application for the given package name is a
     * system application, false otherwise or if the package is not found
     */
    public final boolean isSystemApplication(String packageName) {
        ApplicationInfo app;
        try {
            app = mPackageManager.getApplicationInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            return false;
        }
        return isSystemApplication(app);
    }

    /**
     * Check if an installed system application has been updated.
     *
     * @param packageName the package name for the application to check
     * @return true if the application is considered an updated system app, false otherwise
     */
    public final boolean isUpdatedSystemApp(String packageName) {
        ApplicationInfo app;
        try {
            app = mPackageManager.getApplicationInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            return false;
        }
        return (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * @return a collection of all visible app resolve infos.
     */
    public final Collection<AppInfo> getVisibleActivityResolveInfos() {
        return mActivities.getVisibleActivityResolveInfos();
    }

    /**
     * @return a set of all visible app items.
     */
    public final Set<ActivityItem> getVisibleActivityItemSet() {
        return mActivities.getVisibleActivityItemSet();
    }

    /**
     * @return a set of all app items of the specified package and user.
     */
    public final Set<ActivityItem> getVisibleActivityItemSet(String packageName, UserHandle user) {
        return mActivities.getVisibleActivityItemSet(packageName, user);
    }

    /**
     * Get the app info for the given activity item.
     *
     * @return the AppInfo for the app, or null if not found
     */
    public final AppInfo getActivityResolveInfo(ActivityItem activityItem) {
        if (activityItem == null) {
            return null;
        }

        return mActivities.getActivityResolveInfo(activityItem);
    }

    /**
     * Check if an application is installed for the package name, class name and user.
     *
     * @return true if found, false otherwise
     */
    public final boolean isActivityInstalled(String packageName, String className, UserHandle user) {
        return getActivityResolveInfo(new ActivityItem(packageName, className, user)) != null;
    }

    /**
     * Check if an application is installed for the given activity item
     *
     * @param activityItem the data holding package name and component name
     * @return true if found, false otherwise
     */
    public final boolean isActivityInstalled(ActivityItem activityItem) {
        return getActivityResolveInfo(activityItem) != null;
    }

    /**
     * Check whether an application can be uninstalled using normal operations
     * or not.
     * @param activityItem the data holding package name and component name
     * @return true if the application can be uninstalled using normal
     * operations, false if the application is unloadable or a system app.
     */
    public final boolean isActivityUninstallable(ActivityItem activityItem) {
        AppInfo appInfo = mActivities.getActivityResolveInfo(activityItem);
        // A known app is uninstallable unless it is a system app. An app missing from the activity
        // map still counts when it is listed as unavailable or suspended for that user; otherwise
        // the answer is false.
        if (appInfo != null) {
            return !appInfo.isSystemApplication() && isUninstallAppsAllowed(activityItem.mUser);
        } else {
            UserPackage userPackage = new UserPackage(activityItem.mPackageName,
                    activityItem.mUser);

            if (mUnavailableApps.contains(userPackage) ||
                    mSuspendedApps.contains(userPackage)) {
                return isUninstallAppsAllowed(activityItem.mUser);
            }

            return false;
        }
    }

    public final boolean isActivityDisableable(ActivityItem activityItem) {
        AppInfo appInfo = mActivities.getActivityResolveInfo(activityItem);
        UserHandle user = activityItem.mUser;

        // Disabling is offered only for the main user, and only when the app is known, marked
        // disableable, not blocked by the apps-control restriction, not an active device admin,
        // and neither device nor profile owner.
        return appInfo != null
                && appInfo.isDisableable()
                && mMainUser.equals(user)
                && isMainUserUninstallAppAllowed(user)
                && !isActivatedDeviceManagerApp(activityItem)
                && !isProfileOrDeviceOwner(activityItem.mPackageName);
    }

    /**
     * A null restriction bundle counts as allowed here, while isMainUserUninstallAppAllowed counts
     * it as not allowed. Either restriction alone blocks uninstalling.
     */
    @SuppressLint("InlinedApi")
    private boolean isUninstallAppsAllowed(UserHandle user) {
        Bundle restrictionsBundle = mUserManager.getUserRestrictions(user);
        if (restrictionsBundle == null) {
            return true;
        }
        return !restrictionsBundle.getBoolean(UserManager.DISALLOW_UNINSTALL_APPS, false)
                && !restrictionsBundle.getBoolean(UserManager.DISALLOW_APPS_CONTROL, false);
    }

    /**
     * @return true if the user restrictions are known and don't disallow controlling apps
     */
    @SuppressLint("InlinedApi")
    private boolean isMainUserUninstallAppAllowed(UserHandle user) {
        Bundle restrictionsBundle = mUserManager.getUserRestrictions(user);
        if (restrictionsBundle == null) {
            return false;
        }
        return !restrictionsBundle.getBoolean(UserManager.DISALLOW_APPS_CONTROL, false);
    }

    /**
     * @return true if the package is granted full internet access, false otherwise
     */
    public final boolean isInternetPermissionGranted(String packageName) {
        // In this class the attribute is added only when mIsWifiOffloadEnabled is set.
        return mPackageAttributes.hasAttribute(packageName,
                PackageAttribute.INTERNET_PERMISSION);
    }

    /**
     * @return the application label for the given package name
     */
    public final String getApplicationLabel(String packageName) {
        // Stays null when the package is not found or has no label.
        String label = null;
        try {
            ApplicationInfo app = mPackageManager.getApplicationInfo(packageName, 0);
            CharSequence pkgLabel = mPackageManager.getApplicationLabel(app);
            if (pkgLabel != null) {
                label = pkgLabel.toString();
            }
        } catch (NameNotFoundException nnfe) {
        }
        return label;
    }

    /**
     * @return all activity items' first install time
     */
    public final Map<ActivityItem, Long> getInstallTimes() {
        return mActivities.getInstallTimes();
    }

    /**
     * @return true if the icon and label should be visualized as work Applications, i.e
     * having a badge from the specified user.
     */
    public final boolean isWorkActivityItem(ActivityItem activityItem) {
        AppInfo appInfo = mActivities.getActivityResolveInfo(activityItem);
        // Any user other than the main user counts as work; an item not in the activity map does
        // not.
        return appInfo != null ? !appInfo.getUser().equals(mMainUser) : false;
    }

    /**
     * Check if package is currently unavailable.
     *
     * @param packageName the package name
     * @param user the user handle identifying the user
     * @return true if unavailable, false if available or removed
     */
    public final boolean isPackageUnavailable(String packageName, UserHandle user) {
        return mUnavailableApps.contains(new UserPackage(packageName, user));
    }

    /**
     * Check if package is currently suspended.
     *
     * @param packageName the package name
     * @param user the user handle identifying the user
     * @return true if suspended, false if not suspended, not found
     */
    public final boolean isPackageSuspended(String packageName, UserHandle user) {
        return mSuspendedApps.contains(new UserPackage(packageName, user));
    }

    /**
     * Check if package is used by profile owner or device owner
     *
     * @param packageName the package name
     * @return true if the package: is device owner, is profile owner
     */
    public final boolean isProfileOrDeviceOwner(String packageName) {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName);
    }

    /**
     * Check if the given application info is a system application.
     *
     * @param appInfo the application information to check
     * @return true if the given appInfo represents a system application
     */
    private static boolean isSystemApplication(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Create all unavailable packages from processed packages.
     *
     * !! This must not be executed in the main thread.
     *
     * @param processedPackages a list of all processed packages
     * @return a set of all pairs of package name and user handle for the processed
     *         packages that have no visible activity
     */
    @SuppressWarnings("javadoc")
    final HashSet<UserPackage> getUnavailablePackages(Set<String> processedPackages,
            List<UserHandle> users) {
        // Example: users u0 and u10 with processed packages {a, b} give four pairs. A visible
        // activity of package a then removes (a, u0) and (a, u10), leaving (b, u0) and (b, u10).
        // Matching uses the package name only.
        HashSet<UserPackage> unavailablelist = new HashSet<UserPackage>();
        if (!processedPackages.isEmpty()) {
            for (UserHandle user : users) {
                for (String packageName : processedPackages) {
                    unavailablelist.add(new UserPackage(packageName, user));
                }
            }
        }

        // Remove packages that has at least one installed component.
        if (!unavailablelist.isEmpty()) {
            List<UserPackage> listToRemove = new ArrayList<UserPackage>();
            Set<ActivityItem> activitySet = mActivities.getVisibleActivityItemSet();
            for (ActivityItem item : activitySet) {
                for (UserPackage unavailable : unavailablelist) {
                    if (item.mPackageName.equals(unavailable.packageName)) {
                        listToRemove.add(new UserPackage(unavailable.packageName, unavailable.user));
                    }
                }
            }
            unavailablelist.removeAll(listToRemove);
        }
        return unavailablelist;
    }

    @TargetApi(24)
    final Set<UserPackage> getSuspendedPackages(List<UserHandle> users) {
        // Quiet mode is checked only from Nougat; older releases report no suspended packages.
        if (!CompatUtils.hasNougatOrHigher()) {
            return Collections.emptySet();
        }
        ArrayList<UserHandle> quietModeUsers = new ArrayList<UserHandle>(users.size());
        for (UserHandle user : users) {
            // The main user is never treated as being in quiet mode; only other profiles
            // contribute.
            if (!mMainUser.equals(user) && mUserManager.isQuietModeEnabled(user)) {
                quietModeUsers.add(user);
            }
        }
        return mActivities.getSuspendedPackages(quietModeUsers);
    }

    public static boolean isAdvWidgetPackageName(String packageName) {
        // Both prefixes are accepted; packageName must not be null.
        return packageName.startsWith(ADVANCED_WIDGET_PACKAGE_PREFIX)
                || packageName.startsWith("com.velnenor.advancedwidget.");
    }

    /**
     * Get pinned shortcuts for a given app and user.
     *
     * @param packageName the package name or null for all packages
     * @param user The user to load the shortcuts from as an Android user handle.
     * @return a map with all shortcuts for the app
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public final Map<ShortcutKey, ShortcutInfo> getPinnedShortcuts(String packageName,
            UserHandle user) {
        // A null result means a platform error or no permission, which callers keep apart from an
        // empty map meaning no pins.
        if (!CompatUtils.hasNougatMR1OrHigher()) {
            // should not be called anyway
            return null;
        }

        if (!hasShortcutHostPermission()) {
            return null;
        }

        // If packageName is null, the shortcuts of all packages are retrieved.
        ShortcutQuery query = new ShortcutQuery();
        query.setQueryFlags(ShortcutQuery.FLAG_GET_PINNED);
        if (packageName != null) {
            query.setPackage(packageName);
        }

        List<ShortcutInfo> shortcuts;
        try {
            shortcuts = mLauncherApps.getShortcuts(query, user);
        } catch (IllegalStateException | SecurityException e) {
            Log.e(TAG, "getShortcuts failed, " + e);
            shortcuts = null;
        }
        if (shortcuts == null) {
            return null;
        }

        // Two shortcuts with equal keys keep the later one.
        HashMap<ShortcutKey, ShortcutInfo> shortcutsByKey = new HashMap<>();
        for (ShortcutInfo si : shortcuts) {
            shortcutsByKey.put(new ShortcutKey(si), si);
        }

        return shortcutsByKey;
    }

    /**
     * Get the static and dynamic shortcuts of this {@code packageName}
     * in the specified {@code user}.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public final List<ShortcutInfo> getShortcuts(String packageName, UserHandle user) {
        // Without host permission, or on a platform error, an empty list is returned, never null.
        if (!hasShortcutHostPermission()) {
            return Collections.emptyList();
        }

        ShortcutQuery query = new ShortcutQuery();
        query.setQueryFlags(ShortcutQuery.FLAG_GET_DYNAMIC | ShortcutQuery.FLAG_GET_MANIFEST);
        query.setPackage(packageName);

        try {
            return mLauncherApps.getShortcuts(query, user);
        } catch (IllegalStateException | SecurityException e) {
            Log.d(TAG, "get app shortcuts failed, " + e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns whether this launcher app has the permission to access shortcuts information.
     *
     * @return {@code true} if the caller has the permission.
     * @see #getPinnedShortcuts
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public final boolean hasShortcutHostPermission() {
        if (!CompatUtils.hasNougatMR1OrHigher()) {
            // should not be called anyway
            return false;
        }

        // The permission is not cached; it is asked for on every call. An IllegalStateException
        // from the platform counts as no permission.
        boolean hasPermission;
        try {
            hasPermission = mLauncherApps.hasShortcutHostPermission();
        } catch (IllegalStateException e) {
            Log.e(TAG, "hasShortcutHostPermission failed, " + e);
            hasPermission = false;
        }
        return hasPermission;
    }

    /**
     * Add the given pinned shortcut to mAllPinnedShortcuts.
     *
     * @return true if the shortcut is successfully added to mAllPinnedShortcuts.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public final boolean addPinnedShortcut(String shortcutId, String packageName,
            UserHandle user) {
        if (!CompatUtils.hasNougatMR1OrHigher()) {
            // should not be called anyway
            return false;
        }

        if (!hasShortcutHostPermission()) {
            return false;
        }

        ShortcutQuery query = new ShortcutQuery();
        query.setQueryFlags(ShortcutQuery.FLAG_GET_PINNED);
        query.setPackage(packageName);
        query.setShortcutIds(Collections.singletonList(shortcutId));

        List<ShortcutInfo> shortcuts;
        try {
            shortcuts = mLauncherApps.getShortcuts(query, user);
        } catch (IllegalStateException | SecurityException e) {
            Log.e(TAG, "getShortcuts failed, " + e);
            shortcuts = null;
        }
        if (shortcuts == null) {
            return false;
        }

        // A query for one ID must return exactly one pinned shortcut. Zero or several results
        // leave the cache unchanged and return false.
        if (shortcuts.size() != 1) {
            Log.e(TAG, "The returned result from LauncherApps.getShortcuts contained "
                    + shortcuts.size() + " items. Expected one.");
            return false;
        }

        ShortcutInfo si = shortcuts.get(0);
        mAllPinnedShortcuts.put(new ShortcutKey(si), si);
        return true;
    }

    /** @return shortcut with same info as {@code shortcutItem} or null if not found. */
    @TargetApi(Build.VERSION_CODES.O)
    public final ShortcutInfo getPinnedShortcut(ShortcutItem shortcutItem) {
        // The key built from the item must equal the key built from the ShortcutInfo when the
        // entry was stored, or the lookup returns null.
        ShortcutKey shortcutKey = new ShortcutKey(shortcutItem);
        return mAllPinnedShortcuts.get(shortcutKey);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final List<AppInfo> getShortcutConfigActivityList(UserHandle user) {
        List<LauncherActivityInfoCompat> platformCompatInfos =
                mLauncherApps.getShortcutConfigActivityList(user);
        // These entries are never disableable; icon badging follows whether the user is the main
        // profile.
        ArrayList<AppInfo> compatInfos = new ArrayList<>(platformCompatInfos.size());
        boolean isMainProfile = user.equals(mMainUser);

        for (LauncherActivityInfoCompat platformCompatInfo : platformCompatInfos) {
            compatInfos.add(
                    new LauncherActivityAppInfo(platformCompatInfo, false, isMainProfile));
        }

        return compatInfos;
    }

    /**
     * @param packageName if set, filter by package name
     * @return a list of all installed widgets on the device
     */
    final List<UserComponentName> getInstalledWidgets(String packageName,
            UserHandle user) {
        // The check uses the main user's unlock state even when another user is asked for. While
        // locked, an empty list is returned.
        if (!CompatUtils.isUserUnlocked(mUserManager, mMainUser)) {
            // Widgets can't be read while the user is locked.
            return Collections.emptyList();
        }

        List<AppWidgetProviderInfo> infos;
        if (packageName == null) {
            infos = mAppWidgetProviderLoader.getAppWidgetProviderInfoList(user);
        } else {
            infos = mAppWidgetProviderLoader.getAppWidgetProviderInfoListForPackage(
                    packageName, user);
        }

        ArrayList<UserComponentName> widgetList = new ArrayList<>();
        if (packageName == null) {
            // A call with packageName null clears the whole association map before refilling it; a
            // per-package call only adds or overwrites entries.
            mAssociatedWidgetMap.clear();
        }

        for (AppWidgetProviderInfo info : infos) {
            // Only providers that can be placed on the home screen are listed and associated.
            if (HomeAppWidgetManager.isHomeScreenCategory(info)) {
                UserComponentName widget = new UserComponentName(info.provider, user);
                widgetList.add(widget);

                String associatedApp = getAssociatedAppNameFromMetadata(info.provider);

                if (associatedApp != null) {
                    mAssociatedWidgetMap.put(widget, associatedApp);
                }
            }
        }

        return widgetList;
    }

    /**
     * @return a list of all installed widgets on the device
     */
    final ArrayList<UserComponentName> getAllInstalledWidgets(List<UserHandle> users) {
        ArrayList<UserComponentName> widgetList = new ArrayList<>();

        for (UserHandle user : users) {
            widgetList.addAll(getInstalledWidgets(null, user));
        }

        return widgetList;
    }

    /**
     * Returns a list of all known Widget components from the specified package name and user.
     *
     * @param packageName The package name to search for.
     * @param user The user to search for.
     * @return List of all WidgetItems in Home having the given package and user.
     */
    public final List<WidgetItem> getWidgets(String packageName, UserHandle user) {
        ArrayList<WidgetItem> widgetList = new ArrayList<>();
        // Built from the cached mAllWidgets only; the package manager is not asked.
        for (UserComponentName widget : mAllWidgets) {
            if (widget.hasPackageName(packageName) && widget.hasUser(user)) {
                WidgetItem widgetItem = new WidgetItem(widget);
                widgetList.add(widgetItem);
            }
        }
        return widgetList;
    }

    /**
     * Synchronously check if the widget is installed.
     * That is, check if it's in mAllWidgets or PackageManager.
     *
     * @param userComponentName The userComponentName to test for.
     * @return true if the widget is installed. False otherwise.
     */
    public final boolean isWidgetInstalled(UserComponentName userComponentName) {
        // On a miss the package manager is asked for that widget's package. Every widget found
        // there is added to mAllWidgets as a side effect, so later lookups hit the cache.
        boolean installed = mAllWidgets.contains(userComponentName);
        if (!installed) {
            // Check PackageManager for updated data.
            List<UserComponentName> widgetList = getInstalledWidgets(
                    userComponentName.getPackageName(), userComponentName.user);
            if (!widgetList.isEmpty()) {
                installed = widgetList.contains(userComponentName);
                mAllWidgets.addAll(widgetList);
            }
        }
        return installed;
    }

    /**
     * @param packageName if set, filter by package name
     * @return a set of all installed advanced widgets on the device
     */
    final List<ComponentName> getInstalledAdvancedWidgets(String packageName,
            UserHandle user) {
        // Advanced widgets are handled for the main user only.
        if (mMainUser.equals(user) &&
                (packageName.startsWith(ADVANCED_WIDGET_PACKAGE_PREFIX)
                        || packageName.startsWith("com.velnenor.advancedwidget."))) {
            return getAdvancedWidgetComponentsFromPackage(packageName);
        }

        // Non-main users and packages outside the two prefixes get an empty list. packageName must
        // not be null.
        return Collections.emptyList();
    }

    final ArrayList<ComponentName> getAdvancedWidgetComponentsFromPackage(String packageName) {
        ArrayList<ComponentName> widgetList = new ArrayList<>();
        // Only packages whose signature matches this app's are inspected, because the availability
        // check loads and runs a class from that package.
        if (!hasHomeSignature(packageName)) {
            return widgetList;
        }
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_META_DATA);
            // A disabled package, or one whose activities were not returned, yields an empty list.
            if (packageInfo != null && packageInfo.applicationInfo != null
                    && packageInfo.applicationInfo.enabled
                    && packageInfo.activities != null) {

                for (ActivityInfo info : packageInfo.activities) {
                    if (info.metaData != null) {
                        // An activity is listed only when it has metadata, a supported version and
                        // passes its own availability check.
                        if (AdvWidgetProviderHelper.isVersionSupported(info)) {
                            if (isAdvancedWidgetAvailable(info)) {
                                widgetList.add(new ComponentName(info.packageName, info.name));
                            }
                        }
                    }
                }
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException " + e.getMessage());
        }
        return widgetList;
    }

    private boolean hasHomeSignature(String packageName) {
        return mPackageManager.checkSignatures(mContext.getPackageName(), packageName)
                == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Without metadata or without a config class name the widget is available. With a config
     * class, that class is loaded from the widget package, created through its no-argument
     * constructor, and its isAvailable(Context, ComponentName) result is used. Any failure,
     * including a missing method, a non-Boolean result or a null result on unboxing, makes the
     * widget unavailable.
     */
    private boolean isAdvancedWidgetAvailable(ActivityInfo info) {
        boolean isSupported = true;
        Bundle meta = info.metaData;
        if (meta != null) {
            final String configClassName = meta.getString("com.sonyericsson.advwidget.configclass");
            if (configClassName != null) {
                try {
                    Context context = mContext.createPackageContext(info.packageName,
                            Context.CONTEXT_INCLUDE_CODE);
                    Class<?> clazz = context.getClassLoader().loadClass(configClassName);
                    Object configObject = clazz.getDeclaredConstructor().newInstance();
                    Method method = clazz.getMethod(CONFIG_CLASS_METHOD,
                            new Class[] {Context.class, ComponentName.class});

                    isSupported =
                            (Boolean) method.invoke(configObject, context,
                                    new ComponentName(info.packageName, info.name));

                } catch (Exception ex) {
                    Log.w(TAG, "Cannot load or call Config class " + ex.getMessage());
                    isSupported = false;
                }
            }
        }
        return isSupported;
    }

    /**
     * @return a hash map with component name as key and application info as value.
     */
    final HashMap<ActivityItem, AppInfo> getAllActivities(List<UserHandle> userHandles) {
        HashMap<ActivityItem, AppInfo> activityResolveInfos = new HashMap<ActivityItem,
                AppInfo>();
        for (UserHandle user : userHandles) {
            // A null package name asks for every launcher activity of the user. A null list is
            // skipped.
            List<LauncherActivityInfoCompat> list = mLauncherApps.getActivityList(null, user);
            if (list != null) {
                populateActivityMap(activityResolveInfos, list, user);
            }
        }

        return activityResolveInfos;
    }

    final HashMap<ActivityItem, AppInfo> getAllActivities(UserHandle userhandle) {
        return getAllActivities(Collections.singletonList(userhandle));
    }

    /**
     * Fills the map with the info in the list.
     *
     * @param list the list with the info
     */
    private void populateActivityMap(HashMap<ActivityItem, AppInfo> map,
            List<LauncherActivityInfoCompat> list, UserHandle userHandle) {
        boolean isMainProfile = userHandle.equals(mMainUser);
        for (LauncherActivityInfoCompat info : list) {
            // Null entries in the platform list are skipped.
            if (info == null) {
                continue;
            }

            ActivityItem activityItem = new ActivityItem(info.getComponentName(), userHandle);
            // Always-hidden apps never enter the map, so they are neither visible nor counted
            // anywhere that reads the activity map.
            Map<ActivityItem, String> alwaysHiddenApps = mHiddenAppsManager.mAlwaysHiddenApps;
            if (alwaysHiddenApps != null && alwaysHiddenApps.containsKey(activityItem)) {
                continue;
            }

            ApplicationInfo application = info.getApplicationInfo();
            String packageName =  application.packageName;

            // A system app is disableable unless its package carries DISABLE_BLACK_LISTED.
            // Non-system apps are never disableable here.
            boolean disableable = isSystemApplication(application)
                    && !mPackageAttributes.hasAttribute(
                    packageName, PackageAttribute.DISABLE_BLACK_LISTED);

            if (disableable) {
                // The platform signature is fetched once and cached. If the lookup fails it stays
                // null and is tried again for the next system app.
                if (mSystemSignature == null) {
                    mSystemSignature = getFirstSignature("android");
                }

                // Apps signed with the same first signature as the android package need
                // DISABLE_WHITE_LISTED instead. This result overrides the black-list check above.
                if (mSystemSignature != null
                        && mSystemSignature.equals(getFirstSignature(packageName))) {
                    // Signed with the platform signature, disableable only if white listed.
                    disableable = mPackageAttributes.hasAttribute(packageName,
                            PackageAttribute.DISABLE_WHITE_LISTED);
                }
            }

            LauncherActivityAppInfo appInfo =
                    new LauncherActivityAppInfo(info, disableable, isMainProfile);
            map.put(activityItem, (AppInfo) appInfo);
        }
    }

    /**
     * This will update the map of all activities, and append the widget list with the given
     * installed widget information.
     *
     * !! This must not be executed in the main thread.
     *
     * @param launcherActivityInfoList the activities of the package
     * @param allInstalledUserWidgetList the installed widgets of the package
     * @param allInstalledAdvWidgetList the installed advanced widgets of the package
     * @param packageName the affected package
     * @param user the user handle identifying the user
     */
    final void addPackageInfo(List<LauncherActivityInfoCompat> launcherActivityInfoList,
            List<UserComponentName> allInstalledUserWidgetList,
            List<ComponentName> allInstalledAdvWidgetList, String packageName, UserHandle user) {
        HashMap<ActivityItem, AppInfo> activityInfos = new HashMap<ActivityItem, AppInfo>();
        populateActivityMap(activityInfos, launcherActivityInfoList, user);

        mActivities.putAll(activityInfos);

        // addAll returns true only when at least one widget was new, so observers hear of added
        // widgets only then.
        if (mAllWidgets.addAll(allInstalledUserWidgetList)) {
            mPackageUpdateObservers.notifyObservers(new ObserverList.DispatchRunnable() {
                @Override
                public void run(Object observer) {
                    ((OnPackageChangeListener) observer).onWidgetsAdded(packageName, user);
                }
            });
        }
        mAllAdvWidgets.addAll(allInstalledAdvWidgetList);

        UserPackage unavailablePackage = new UserPackage(packageName, user);

        mUnavailableApps.remove(unavailablePackage);

        // The suspended state is read from the first activity only, since all activities of one
        // package share one ApplicationInfo. A package with no launcher activity is never counted
        // as suspended and is taken out of mSuspendedApps.
        boolean isSuspended = !activityInfos.isEmpty()
                && activityInfos.values().iterator().next().isSuspended();
        if (isSuspended) {
            mSuspendedApps.add(unavailablePackage);
        } else {
            mSuspendedApps.remove(unavailablePackage);
        }

        if (mIsWifiOffloadEnabled && mPackageManager.checkPermission(
                Manifest.permission.INTERNET, packageName)
                == PackageManager.PERMISSION_GRANTED) {
            mPackageAttributes.addAttributeToPackage(
                    packageName, PackageAttribute.INTERNET_PERMISSION);
        }
    }

    /**
     * In this method we remove all package info.
     *
     * !! This must not be executed in the main thread.
     *
     * @param packageName the current name of the package to remove
     */
    final void removePackageInfo(String packageName, UserHandle user) {
        mActivities.removeActivities(packageName, user);

        List<UserComponentName> widgetsToRemove = new ArrayList<UserComponentName>();
        for (UserComponentName cn : mAllWidgets) {
            if (cn.hasPackageName(packageName) && cn.hasUser(user)) {
                widgetsToRemove.add(cn);
            }
        }
        mAllWidgets.removeAll(widgetsToRemove);
        // Advanced widgets carry no user, so they are removed by package name alone.
        removeAdvancedWidgets(packageName);

        UserPackage unavailablePackage = new UserPackage(packageName, user);
        mUnavailableApps.remove(unavailablePackage);
        mSuspendedApps.remove(unavailablePackage);

        // The internet attribute is dropped only when offload is on, matching where addPackageInfo
        // adds it.
        if (mIsWifiOffloadEnabled) {
            mPackageAttributes.removeAttributeFromPackage(
                    packageName, PackageAttribute.INTERNET_PERMISSION);
        }
    }

    private void removeAdvancedWidgets(String packageName) {
        List<ComponentName> widgetsToRemove = new ArrayList<ComponentName>();
        for (ComponentName cn : mAllAdvWidgets) {
            if (cn.getPackageName().equals(packageName)) {
                widgetsToRemove.add(cn);
            }
        }
        mAllAdvWidgets.removeAll(widgetsToRemove);
    }

    final void packageAdded(String packageName, UserHandle user) {
        // Remove the install session of the added package, if any.
        PackageInstallerHandler packageInstallerHandler = mPackageInstallerHandler;
        // The install session is removed even before loading has started, so a finished install no
        // longer counts as a pending promise item.
        PackageInstallerHandler.InstallSession installSession =
                packageInstallerHandler.getInstallSession(packageName);
        if (installSession != null) {
            packageInstallerHandler.removeInstallSession(installSession, true, false);
        }

        // Package events that arrive before loading has started are dropped; the loader reads the
        // full state of every package itself.
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageAddedTask(packageName, user));
        }
    }

    /**
     * In this method we change the package info and update the UI.
     *
     * @param packageName the current name of the package that was changed
     */
    public final void packageChanged(String packageName, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageChangedTask(packageName, user));
        }
    }

    /**
     * In this method we will remove all package info and update the UI.
     *
     * @param packageName the package that was removed
     */
    public final void packageRemoved(String packageName, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageRemovedTask(packageName, user));
        }
    }

    final void packagesSuspended(String[] packageNames, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageSuspendedTask(packageNames, user));
        }
    }

    final void packagesUnsuspended(String[] packageNames, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageUnsuspendedTask(packageNames, user));
        }
    }

    public static boolean isHomeSharedUserId(String packageName, Context context) {
        String homePackageName = context.getPackageName();
        PackageManager manager = context.getPackageManager();
        // A package never counts as sharing a user ID with this app itself. A missing shared ID on
        // either side gives false.
        if (!packageName.equals(homePackageName)) {
            String sharedId = getSharedUserId(packageName, manager);
            return sharedId != null
                    && sharedId.equals(getSharedUserId(homePackageName, manager));
        }
        return false;
    }

    private static String getSharedUserId(String packageName, PackageManager manager) {
        String shared = null;
        try {
            PackageInfo info =
                    manager.getPackageInfo(packageName, 0);
            shared = info.sharedUserId;
        } catch (NameNotFoundException e) {
            Log.e(TAG, packageName + " is not Found. "
                            + e.getMessage());
        }
        return shared;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo;
    }

    /**
     * Start the activity of the given activity item as a new task.
     *
     * @param activityItem the activity to start
     * @param sourceBounds the bounds of the clicked view
     * @param bundle a bundle of the options for starting the intent
     */
    public final void startMainActivity(ActivityItem activityItem, Rect sourceBounds,
            Bundle bundle) {
        Intent intent = activityItem.getIntent();
        if (intent != null) {
            // Main-user activities start through this app's own context with new-task flags. Other
            // profiles go through LauncherApps by component only, so an intent without a component
            // starts nothing there.
            if (mMainUser.equals(activityItem.mUser)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setSourceBounds(sourceBounds);
                mContext.startActivity(intent, bundle);
            } else {
                ComponentName componentName = intent.getComponent();
                if (componentName != null) {
                    mLauncherApps.startMainActivity(componentName, activityItem.mUser, sourceBounds,
                            bundle);
                }
            }
        }
    }

    public final void startAppDetailsActivityForUser(String packageName, UserHandle user) {
        // The class name is left empty; only the package is passed.
        mLauncherApps.startAppDetailsActivity(new ComponentName(packageName, ""), user);
    }

    /**
     * Will start the system app info settings for the given package name.
     */
    public final void startAppDetailsActivity(String packageName) {
        startAppDetailsActivityForUser(packageName, mMainUser);
    }

    public final boolean startShortcut(ShortcutInfo shortcutInfo, Rect sourceBounds,
            Bundle startActivityOptions) {
        // Listed platform errors are logged and reported as false instead of thrown.
        try {
            mLauncherApps.startShortcut(shortcutInfo, sourceBounds, startActivityOptions);
        } catch (IllegalStateException | ActivityNotFoundException e) {
            Log.e(TAG, "startShortcut failed: " + e);
            return false;
        }
        return true;
    }

    private Signature getFirstSignature(String packageName) {
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            // Only the first signature is returned. A package without signatures, or one not
            // found, gives null.
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                return packageInfo.signatures[0];
            }
        } catch (NameNotFoundException e) {
        }
        return null;
    }

    /**
     * @return The total number of AppInfo items and promise items.
     */
    public final int getTotalNumberOfActivityAndPromiseItems() {
        // Pending install sessions are counted as promise items on top of the activities.
        return mActivities.getTotalNumberOfActivities() + mPackageInstallerHandler.mPackageInstallerSessions.size();
    }

    /**
     * @return True if the Google Play application is installed and
     *         enabled; otherwise false
     */
    public static boolean isGooglePlayPackageInstalledAndEnabled(Context context) {
        final PackageInfo packageInfo = getPackageInfo(context, "com.android.vending");
        return packageInfo != null && packageInfo.applicationInfo.enabled;
    }

    /**
     * @return True if the Google Play application is installed; otherwise false.
     */
    public static boolean isGooglePlayPackageInstalled(Context context) {
        return getPackageInfo(context, "com.android.vending") != null;
    }

    /**
     * @return The install reason for the given package, or -1 if not known.
     */
    public final int getInstallReason(String packageName) {
        // -1 means no install reason is recorded for the package.
        int installReason = -1;
        if (mInstallReasons.containsKey(packageName)) {
            installReason = mInstallReasons.get(packageName);
        }
        return installReason;
    }

    public final boolean isActivatedDeviceManagerApp(ActivityItem activityItem) {
        String packageName = activityItem.mPackageName;

        // Any active admin component from the package counts. A null admin list means none.
        List<ComponentName> activeAdmins = mDevicePolicyManager.getActiveAdmins();
        if (activeAdmins != null) {
            for (ComponentName activeAdmin : activeAdmins) {
                if (activeAdmin.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static interface OnPrepareForPackageChangeListener {

        public void onPrepareForPackageChange(String packageName);
    }

    public static interface OnShortcutsChangeListener {
        public void onShortcutsChanged(String packageName, UserHandle user);

        public void onShortcutsReloaded();
    }

    /**
     * Listener to be notified when all packages have been loaded.
     */
    public static interface OnPackagesLoadedListener {
        /**
         * Called when packages have finished loading and the data is available in Home.
         */
        public void onPackagesLoaded();
    }

    /**
     * This interface is to define what information the PackageHandler will
     * represent for an activity.
     */
    public interface AppInfo {

        /**
         * Returns the package and class name that define this AppInfo.
         *
         * @return the ComponentName defined for this app info
         */
        public ComponentName getComponentName();

        /**
         * Returns the user handle defining the user of this AppInfo.
         *
         * @return the user handle
         */
        public UserHandle getUser();

        /**
         * Returns the label to use in UI for this AppInfo.
         *
         * @return the label
         */
        public CharSequence getLabel();

        /**
         * Returns an icon to be used in UI.
         *
         * @param density the preferred density
         * @return a drawable icon in the preferred density
         */
        public Drawable getIcon(int density);

        /**
         * Returns the time in milliseconds when this application was
         * first installed on the device.
         *
         * @return the installation time
         */
        public long getInstallTime();

        /**
         * @return whether the application is a system application.
         */
        public boolean isSystemApplication();

        /**
         * @return whether the application is an updated system app,
         * ie. application is an updated version of a system application.
         */
        public boolean isUpdatedSystemApp();

        /**
         * Check whether the application is considered disableable.
         *
         * @return true if the application is disableable, false otherwise.
         */
        public boolean isDisableable();

        /**
         * @return whether the application is suspended.
         */
        public boolean isSuspended();

        /**
         * Get the target sdk version.
         * @return target sdk version
         */
        public int getTargetSdk();

        /**
         * @return the wrapped {@link LauncherActivityInfoCompat}
         */
        public LauncherActivityInfoCompat getLauncherActivityCompat();
    }

    final class ProfileUnavailableTask implements Runnable {

        final UserHandle mUserHandle;

        public ProfileUnavailableTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            // Every package with a visible activity or a widget in this profile is marked
            // suspended. Activity and widget data stay in place.
            Set<ActivityItem> visibleActivityItems = mActivities.getVisibleActivityItemSet();
            Set<String> profilePackages =
                    new HashSet<String>(visibleActivityItems.size() + mAllWidgets.size());
            for (ActivityItem item : visibleActivityItems) {
                if (mUserHandle.equals(item.mUser)) {
                    String packageName = item.mPackageName;
                    if (packageName != null && item.mUser.equals(mUserHandle)) {
                        profilePackages.add(packageName);
                    }
                }
            }

            for (UserComponentName widgetComponentName : mAllWidgets) {
                if (widgetComponentName.hasUser(mUserHandle)) {
                    String packageName = widgetComponentName.componentName.getPackageName();
                    if (packageName != null && widgetComponentName.user.equals(mUserHandle)) {
                        profilePackages.add(packageName);
                    }
                }
            }

            String[] packageNames = new String[profilePackages.size()];
            profilePackages.toArray(packageNames);

            // packagesSuspended queues a PackageSuspendedTask, which runs after this task on the
            // same thread. It is skipped while loading has not started.
            packagesSuspended(packageNames, mUserHandle);
        }
    }

    final class ProfileAvailableTask implements Runnable {

        final UserHandle mUserHandle;

        public ProfileAvailableTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            // The profile's activities are reloaded before the packages are unsuspended. Packages
            // whose activities all report suspended stay suspended; widget-only packages are
            // always unsuspended.
            Map<ActivityItem, AppInfo> activityList = getAllActivities(mUserHandle);
            mActivities.putAll(activityList);
            List<UserComponentName> widgetList = getInstalledWidgets(null, mUserHandle);

            Set<String> profilePackages = new HashSet<String>(activityList.size()
                    + widgetList.size());
            for (Map.Entry<ActivityItem, AppInfo> entry : activityList.entrySet()) {
                String packageName = entry.getKey().mPackageName;
                if (!entry.getValue().isSuspended()) {
                    profilePackages.add(packageName);
                }
            }

            for (UserComponentName widgetComponentName : widgetList) {
                String packageName = widgetComponentName.componentName.getPackageName();
                if (widgetComponentName.user.equals(mUserHandle)) {
                    profilePackages.add(packageName);
                }
            }

            String[] packageNames = new String[profilePackages.size()];
            profilePackages.toArray(packageNames);

            packagesUnsuspended(packageNames, mUserHandle);
        }
    }

    final class ProfileRemovedTask implements Runnable {

        final UserHandle mUserHandle;

        public ProfileRemovedTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            // Snapshots are taken so the collections stay fixed while removals are queued.
            // Unavailable packages are included so their marks are cleared too.
            Set<ActivityItem> activityItems = mActivities.getVisibleActivityItemSet();
            ArrayList<UserPackage> unavailablePackages = new ArrayList<>(mUnavailableApps);
            ArrayList<UserComponentName> widgets = new ArrayList<>(mAllWidgets);

            Set<String> profilePackages = new HashSet<String>(activityItems.size()
                    + widgets.size() + unavailablePackages.size());
            for (ActivityItem item : activityItems) {
                if (mUserHandle.equals(item.mUser)) {
                    String packageName = item.mPackageName;
                    if (packageName != null) {
                        profilePackages.add(packageName);
                    }

                }
            }

            for (UserPackage userPackage : unavailablePackages) {
                if (mUserHandle.equals(userPackage.user)) {
                    profilePackages.add(userPackage.packageName);
                }
            }

            for (UserComponentName widgetComponentName : widgets) {
                if (widgetComponentName.hasUser(mUserHandle)) {
                    String packageName = widgetComponentName.componentName.getPackageName();
                    if (packageName != null) {
                        profilePackages.add(packageName);
                    }
                }
            }

            // Each removal runs later as its own task on the executor.
            for (String packageName : profilePackages) {
                packageRemoved(packageName, mUserHandle);
            }
        }
    }

    final class ProfileAddedTask implements Runnable {

        final UserHandle mUserHandle;

        public ProfileAddedTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            // The activities are read only to collect package names; each package is then loaded
            // again by its own PackageAddedTask.
            HashMap<ActivityItem, AppInfo> activityList = getAllActivities(mUserHandle);
            List<UserComponentName> widgetList = getInstalledWidgets(null, mUserHandle);
            Set<String> profilePackages = new HashSet<String>(activityList.size()
                    + widgetList.size());

            for (ActivityItem item : activityList.keySet()) {
                profilePackages.add(item.mPackageName);
            }

            for (UserComponentName widgetComponentName : widgetList) {
                String packageName = widgetComponentName.componentName.getPackageName();
                if (packageName != null) {
                    profilePackages.add(packageName);
                }
            }

            for (String packageName : profilePackages) {
                packageAdded(packageName, mUserHandle);
            }
        }
    }

    final class PackageAddedTask implements Runnable {

        final String mPackageName;

        final UserHandle mUser;

        public PackageAddedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            List<LauncherActivityInfoCompat> launcherActivityInfoList =
                    mLauncherApps.getActivityList(mPackageName, mUser);

            // A null list means the package cannot be resolved for this user; nothing is added or
            // announced.
            if (launcherActivityInfoList == null) {
                return;
            }
            List<UserComponentName> allUserWidgetList =
                    getInstalledWidgets(mPackageName, mUser);
            List<ComponentName> allAdvWidgetList =
                    getInstalledAdvancedWidgets(mPackageName, mUser);
            addPackageInfo(launcherActivityInfoList, allUserWidgetList, allAdvWidgetList,
                    mPackageName, mUser);

            if (mNeedExternalPackagesUpdate) {
                ExternalStoragePreferenceManager.getInstance(mContext).update(mPackageName);
            }
            // Model state is updated on the background thread; observers are told on the main
            // thread afterwards.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPackageUpdateObservers.notifyObservers(new ObserverList.DispatchRunnable() {
                        @Override
                        public void run(Object observer) {
                            ((OnPackageChangeListener) observer)
                                    .onPackageAdded(mPackageName, mUser);
                        }
                    });
                }
            });
        }
    }

    public final class ShortcutsReloadTask implements Runnable {

        @Override
        public void run() {
            // The loaded flag is read under the map lock. The shortcuts are then fetched outside
            // the lock, so it is not held during the platform calls.
            synchronized (mAllPinnedShortcuts) {
                if (mAllPinnedShortcutsLoaded) {
                    // already loaded
                    return;
                }
            }

            HashMap<ShortcutKey, ShortcutInfo> newPinnedShortcuts = new HashMap<>();
            for (UserHandle user : mUserManager.getUserProfiles()) {
                Map<ShortcutKey, ShortcutInfo>  pinnedShortcuts;
                pinnedShortcuts = getPinnedShortcuts(null, user);
                if (pinnedShortcuts != null) {
                    newPinnedShortcuts.putAll(pinnedShortcuts);
                } else {
                    // something went wrong, add nothing
                    newPinnedShortcuts = null;
                    // One failing user discards the whole result, so the cache never holds a
                    // partial set of users.
                    break;
                }
            }

            synchronized (mAllPinnedShortcuts) {
                // The old cache is cleared even when the fetch failed. In that case
                // mAllPinnedShortcutsLoaded stays false, so a later reload runs again instead of
                // returning early.
                mAllPinnedShortcuts.clear();
                if (newPinnedShortcuts != null) {
                    mAllPinnedShortcuts.putAll(newPinnedShortcuts);
                    mAllPinnedShortcutsLoaded = true;
                }
            }

            // Observers hear of the reload whether or not it succeeded.
            DispatchRunnable r = new DispatchRunnable() {
                @Override
                public void run(Object observer) {
                    ((OnShortcutsChangeListener) observer).onShortcutsReloaded();
                }
            };
            mShortcutsChangeObservers.notifyObservers(r);
        }
    }

    private final class ShortcutsChangedTask implements Runnable {
        final String mPackageName;
        final UserHandle mUser;

        public ShortcutsChangedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            Map<ShortcutKey, ShortcutInfo> pinnedShortcuts = null;
            pinnedShortcuts = getPinnedShortcuts(mPackageName, mUser);

            final ArrayList<ShortcutKey> deletedShortcuts = new ArrayList<>();
            boolean appPinnedShortcutsChanged = false;
            synchronized (mAllPinnedShortcuts) {
                // The keys are copied first because the loop puts and removes entries of the same
                // map. Only shortcuts already in the cache are updated here; new pins enter
                // through addPinnedShortcut or a reload.
                for (ShortcutKey sk : new ArrayList<>(mAllPinnedShortcuts.keySet())) {
                    if (sk.packageName.equals(mPackageName) && sk.user.equals(mUser)) {
                        ShortcutInfo newShortcut = null;
                        // A null result, from a platform error or missing permission, treats every
                        // cached shortcut of this package and user as deleted.
                        if (pinnedShortcuts != null) {
                            newShortcut = pinnedShortcuts.get(sk);
                        }

                        if (newShortcut != null) {
                            // shortcut updated
                            mAllPinnedShortcuts.put(sk, newShortcut);
                            appPinnedShortcutsChanged = true;
                        } else {
                            // shortcut deleted
                            mAllPinnedShortcuts.remove(sk);
                            deletedShortcuts.add(sk);
                        }
                    }
                }
            }

            if (deletedShortcuts.size() > 0) {
                DispatchRunnable r = new DispatchRunnable() {
                    @Override
                    public void run(Object observer) {
                        OnPackageChangeListener listener = (OnPackageChangeListener) observer;
                        if (listener != null) {
                            listener.onShortcutsDeleted(deletedShortcuts);
                        }
                    }
                };
                mPackageUpdateObservers.notifyObservers(r);
            }

            // The change event is sent only when at least one cached shortcut was replaced with
            // fresh data; deletions alone send only the delete event above.
            if (pinnedShortcuts != null && appPinnedShortcutsChanged) {
                DispatchRunnable r = new DispatchRunnable() {
                    @Override
                    public void run(Object observer) {
                        ((OnShortcutsChangeListener) observer)
                                .onShortcutsChanged(mPackageName, mUser);
                    }
                };
                mShortcutsChangeObservers.notifyObservers(r);
            }
        }
    }

    final class PackageChangedTask implements Runnable {

        final String mPackageName;

        final UserHandle mUser;

        public PackageChangedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            if (!CompatUtils.isUserUnlocked(mUserManager, mMainUser)) {
                // Can't handle packages when user is not unlocked, return.
                return;
            }
            List<LauncherActivityInfoCompat> launcherActivityInfoList =
                    mLauncherApps.getActivityList(mPackageName, mUser);

            if (launcherActivityInfoList == null) {
                return;
            }

            List<UserComponentName> allUserWidgetList =
                    getInstalledWidgets(mPackageName, mUser);
            List<ComponentName> allAdvWidgetList =
                    getInstalledAdvancedWidgets(mPackageName, mUser);
            // Both widget lists are read before the old state is dropped, so the removal and the
            // re-adding follow each other directly. removePackageInfo also clears the unavailable,
            // suspended and internet marks, and addPackageInfo sets them again from the fresh
            // data.
            removePackageInfo(mPackageName, mUser);
            addPackageInfo(launcherActivityInfoList,
                    allUserWidgetList,
                    allAdvWidgetList,
                    mPackageName,
                    mUser);

            if (mNeedExternalPackagesUpdate) {
                ExternalStoragePreferenceManager.getInstance(mContext).update(mPackageName);
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Prepare listeners run before the observers, so they see the package before
                    // the change is dispatched.
                    notifyPrepareForPackageChange(mPackageName);
                    mPackageUpdateObservers.notifyObservers(new ObserverList.DispatchRunnable() {
                        /**
                         * Will push changes to all registered observers in the
                         * listener.
                         *
                         * @param obj the observer
                         */
                        @Override
                        public void run(Object obj) {
                            ((OnPackageChangeListener) obj).onPackageChanged(mPackageName, mUser);
                        }
                    });
                }
            });
        }
    }

    final class PackageRemovedTask implements Runnable {

        final String mPackageName;

        final UserHandle mUser;

        public PackageRemovedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            removePackageInfo(mPackageName, mUser);

            if (mNeedExternalPackagesUpdate) {
                ExternalStoragePreferenceManager.getInstance(mContext)
                        .update(mPackageName);
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyPrepareForPackageChange(mPackageName);
                    mPackageUpdateObservers.notifyObservers(new ObserverList.DispatchRunnable() {
                        @Override
                        public void run(Object obj) {
                            OnPackageChangeListener listener = (OnPackageChangeListener) obj;
                            if (listener != null) {
                                listener.onPackageRemoved(mPackageName, mUser);
                            }
                        }
                    });

                }
            });
        }
    }

    final class PackageAvailableTask implements Runnable {

        final String[] mPackageNames;

        final UserHandle mUser;

        public PackageAvailableTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                List<LauncherActivityInfoCompat> launcherActivityInfoList =
                        mLauncherApps.getActivityList(packageName, mUser);
                // This can be null if the package has already been removed.
                if (launcherActivityInfoList == null) {
                    continue;
                }

                List<UserComponentName> allInstalledUserWidgetList =
                        getInstalledWidgets(packageName, mUser);

                List<ComponentName> allInstalledAdvWidgetList =
                        getInstalledAdvancedWidgets(packageName, mUser);
                addPackageInfo(launcherActivityInfoList,
                        allInstalledUserWidgetList,
                        allInstalledAdvWidgetList,
                        packageName,
                        mUser);
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Prepare listeners are called once per package before the single batch event.
                    if (!mPrepareForPackageChangeListeners.isEmpty()) {
                        for (String packageName : mPackageNames) {
                            notifyPrepareForPackageChange(packageName);
                        }
                    }
                    mPackageUpdateObservers.notifyObservers(new ObserverList.DispatchRunnable() {
                        @Override
                        public void run(Object obj) {
                            OnPackageChangeListener listener = (OnPackageChangeListener) obj;
                            if (listener != null) {
                                listener.onPackagesAvailable(mPackageNames, mUser);
                            }
                        }
                    });
                }
            });
        }
    }

    final class PackageUnavailableTask implements Runnable {

        final String[] mPackageNames;

        final UserHandle mUser;

        public PackageUnavailableTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            // removePackageInfo drops the package from mUnavailableApps. The unavailable mark must
            // be added after it; swapping these two lines would leave the package unmarked.
            for (String packageName : mPackageNames) {
                removePackageInfo(packageName, mUser);
                mUnavailableApps.add(new UserPackage(packageName, mUser));
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPackageUpdateObservers.notifyObservers(new ObserverList.DispatchRunnable() {
                        @Override
                        public void run(Object obj) {
                            OnPackageChangeListener listener = (OnPackageChangeListener) obj;
                            if (listener != null) {
                                listener.onPackagesUnavailable(mPackageNames, mUser);
                            }
                        }
                    });
                }
            });
        }
    }

    final class PackageSuspendedTask implements Runnable {

        final String[] mPackageNames;

        final UserHandle mUser;

        public PackageSuspendedTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                // Only the suspended mark changes; activities and widgets stay loaded.
                mSuspendedApps.add(new UserPackage(packageName, mUser));
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPackageUpdateObservers.notifyObservers(new ObserverList.DispatchRunnable() {
                        @Override
                        public void run(Object obj) {
                            OnPackageChangeListener listener = (OnPackageChangeListener) obj;
                            if (listener != null) {
                                listener.onPackagesSuspended(mPackageNames, mUser);
                            }
                        }
                    });
                }
            });
        }
    }

    final class PackageUnsuspendedTask implements Runnable {

        final String[] mPackageNames;

        final UserHandle mUser;

        public PackageUnsuspendedTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                // Only the suspended mark is cleared; activity data is not reloaded here.
                mSuspendedApps.remove(new UserPackage(packageName, mUser));
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mPrepareForPackageChangeListeners.isEmpty()) {
                        for (String packageName : mPackageNames) {
                            notifyPrepareForPackageChange(packageName);
                        }
                    }
                    mPackageUpdateObservers.notifyObservers(new ObserverList.DispatchRunnable() {
                        @Override
                        public void run(Object obj) {
                            OnPackageChangeListener listener = (OnPackageChangeListener) obj;
                            if (listener != null) {
                                listener.onPackagesUnsuspended(mPackageNames, mUser);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * A wrapper of the LauncherActivityInfoCompat.
     */
    private static final class LauncherActivityAppInfo implements AppInfo {

        private final LauncherActivityInfoCompat mLauncherActivityInfo;

        private final boolean mDisableable;

        private boolean mMainProfile;

        public LauncherActivityAppInfo(LauncherActivityInfoCompat launcherActivityInfo,
                boolean isDisableable, boolean isMainProfile) {
            mLauncherActivityInfo = launcherActivityInfo;
            mDisableable = isDisableable;
            mMainProfile = isMainProfile;
        }

        @Override
        public boolean isSystemApplication() {
            // System App if the ApplicationInfo has the system flag set
            return (mLauncherActivityInfo.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_SYSTEM) != 0;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean isSuspended() {
            // The suspended flag is only checked from Nougat.
            if (CompatUtils.hasNougatOrHigher()
                    && (mLauncherActivityInfo.getApplicationInfo().flags
                            & ApplicationInfo.FLAG_SUSPENDED) == ApplicationInfo.FLAG_SUSPENDED) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean isUpdatedSystemApp() {
            // Updated System App if the ApplicationInfo has the updated system app flag set
            return (mLauncherActivityInfo.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        }

        @Override
        public boolean isDisableable() {
            return mDisableable;
        }

        @Override
        public Drawable getIcon(int density) {
            // Items from other profiles get the badged icon, so work apps stand out.
            if (mMainProfile) {
                return mLauncherActivityInfo.getIcon(density);
            } else {
                return mLauncherActivityInfo.getBadgedIcon(density);
            }
        }

        @Override
        public ComponentName getComponentName() {
            return mLauncherActivityInfo.getComponentName();
        }

        @Override
        public CharSequence getLabel() {
            return mLauncherActivityInfo.getLabel();
        }

        @Override
        public UserHandle getUser() {
            return mLauncherActivityInfo.getUser();
        }

        @Override
        public long getInstallTime() {
            return mLauncherActivityInfo.getFirstInstallTime();
        }

        @Override
        public int getTargetSdk() {
            return mLauncherActivityInfo.getApplicationInfo().targetSdkVersion;
        }

        @Override
        public LauncherActivityInfoCompat getLauncherActivityCompat() {
            return mLauncherActivityInfo;
        }
    }

    /**
     * A runnable that triggers the loading of all the existing apps on the device.
     */
    public final class PackageLoaderTask implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "Running PackageLoaderTask");
            mIsWifiOffloadEnabled = mPackageManager.checkPermission(
                    "com.velnenor.home.permission.WIFIOFFLOAD",
                    "com.velnenor.vzwwifioffload") == PackageManager.PERMISSION_GRANTED;

            // Attributes are loaded before activities because populateActivityMap reads the
            // disable lists.
            mPackageAttributes.loadPackageAttributes(mIsWifiOffloadEnabled);

            List<UserHandle> userList = mUserManager.getUserProfiles();

            // The visible activities must be in place before getUnavailablePackages, which reads
            // them.
            mActivities.initVisibleActivities(getAllActivities(userList));
            Set<String> processedPackages = ExternalStoragePreferenceManager.getInstance(
                    mContext).updateAll();
            HashSet<UserPackage> unavailableApps = getUnavailablePackages(processedPackages,
                    userList);
            Set<UserPackage> suspendedApps = getSuspendedPackages(userList);
            ArrayList<UserComponentName> widgetList = getAllInstalledWidgets(userList);

            // Packages sharing this app's UID are scanned for advanced widgets.
            String[] packages = mPackageManager.getPackagesForUid(
                    mContext.getApplicationInfo().uid);

            ArrayList<ComponentName> widgetsComponentName = new ArrayList<>();

            if (packages != null) {
                for (String packageName : packages) {
                    if (isAdvWidgetPackageName(packageName)) {
                        widgetsComponentName
                                .addAll(getAdvancedWidgetComponentsFromPackage(packageName));
                    }
                }
            }

            HashMap<ShortcutKey, ShortcutInfo> allPinnedShortcuts = new HashMap<>();
            for (UserHandle user : userList) {
                // If any user fails, no shortcuts are stored and mAllPinnedShortcutsLoaded stays
                // false, so ShortcutsReloadTask can load them later.
                Map<ShortcutKey, ShortcutInfo> pinnedShortcuts = getPinnedShortcuts(null, user);
                if (pinnedShortcuts != null) {
                    allPinnedShortcuts.putAll(pinnedShortcuts);
                } else {
                    // something went wrong, add nothing.
                    allPinnedShortcuts = null;
                    break;
                }
            }

            // Results are gathered into locals first and published to the shared sets together
            // here.
            mAllWidgets.addAll(widgetList);
            mAllAdvWidgets.addAll(widgetsComponentName);
            mUnavailableApps.addAll(unavailableApps);
            mSuspendedApps.addAll(suspendedApps);
            if (allPinnedShortcuts != null) {
                synchronized (mAllPinnedShortcuts) {
                    mAllPinnedShortcuts.putAll(allPinnedShortcuts);
                    mAllPinnedShortcutsLoaded = true;
                }
            }

            mPackageInstallerHandler.loadSessions();

            synchronized (PackageHandler.this) {
                // mInitialized is set before notifying. A listener added afterwards then takes the
                // direct post path in addOnPackagesLoadedListener instead of waiting for a
                // notification that has already gone out.
                mInitialized.set(true);
                Log.d(TAG, "onPackagesLoaded");
                mPackageLoadObservers.notifyObservers(new ObserverList.DispatchRunnable() {
                    @Override
                    public void run(Object obj) {
                        ((OnPackagesLoadedListener) obj).onPackagesLoaded();
                    }
                });
            }
            // Load listeners fire only once. Anyone registering later is posted to directly,
            // because mInitialized is already set.
            mPackageLoadObservers.unregisterAll();
        }
    }

    private final class LauncherAppsCompatCallback implements LauncherAppsCompat.Callback {

        LauncherAppsCompatCallback() {
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            packageAdded(packageName, user);
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            packageRemoved(packageName, user);
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            // A package that is now disabled is handled as a removal, so its items go away; an
            // enabled one is reloaded as a change.
            if (isPackageEnabled(packageName, user)) {
                packageChanged(packageName, user);
            } else {
                packageRemoved(packageName, user);
            }
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user,
                boolean replacing) {
            // A package returning as part of a replace is handled as a change of each package, so
            // existing items are refreshed in place rather than added again.
            if (!replacing) {
                if (mHasLoadStarted.get()) {
                    mThreadExecutor.execute(new PackageAvailableTask(packageNames, user));
                }
            } else {
                for (String packageName : packageNames) {
                    packageChanged(packageName, user);
                }
            }
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames,
                UserHandle user, boolean replacing) {
            // Unavailability during a replace is ignored, so items are not dropped while the
            // package is updated. The matching available event with replacing set then reloads it.
            if (!replacing) {
                if (mHasLoadStarted.get()) {
                    mThreadExecutor.execute(new PackageUnavailableTask(packageNames, user));
                }
            }
        }

        @Override
        public void onPackagesSuspended(String[] packageNames, UserHandle user) {
            packagesSuspended(packageNames, user);
        }

        @Override
        public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
            packagesUnsuspended(packageNames, user);
        }

        @Override
        public void onShortcutsChanged(String packageName, UserHandle user) {
            mThreadExecutor.execute(new ShortcutsChangedTask(packageName, user));
        }
    }

    public final class WidgetProvidersChangedTask implements Runnable {
        @Override
        public void run() {
            List<UserHandle> users = mUserManager.getUserProfiles();
            final ArrayList<UserComponentName> installedWidgetComponents =
                    getAllInstalledWidgets(users);
            // mAllWidgets is copied so the comparison uses a fixed snapshot.
            final ArrayList<UserComponentName> currentWidgetComponents =
                    new ArrayList<>(mAllWidgets);
            HashSet<UserPackage> packagesToUpdate =
                    new HashSet<>(installedWidgetComponents.size());

            // Packages are collected from the difference in both directions: widgets new since the
            // last load and widgets no longer installed. Each package is then reloaded once
            // through packageChanged.
            for (UserComponentName userComponent : installedWidgetComponents) {
                if (!currentWidgetComponents.contains(userComponent)) {
                    String packageName = userComponent.componentName.getPackageName();
                    packagesToUpdate.add(new UserPackage(packageName, userComponent.user));
                }
            }
            for (UserComponentName userComponent : currentWidgetComponents) {
                if (!installedWidgetComponents.contains(userComponent)) {
                    String packageName = userComponent.componentName.getPackageName();
                    packagesToUpdate.add(new UserPackage(packageName, userComponent.user));
                }
            }

            for (UserPackage userPackage : packagesToUpdate) {
                packageChanged(userPackage.packageName, userPackage.user);
            }
        }
    }

    /**
     * Set by the loader from whether the offload package holds the offload permission. It gates
     * the internet-permission attribute.
     */
    public boolean mIsWifiOffloadEnabled;

    /**
     * Set once loading has finished; this class never resets it.
     */
    public final AtomicBoolean mInitialized = new AtomicBoolean(false);

    /**
     * Gates package events; while false they are dropped.
     */
    public final AtomicBoolean mHasLoadStarted = new AtomicBoolean(false);

    /**
     * Listeners to notify before a package change is dispatched.
     */
    final ArrayList<OnPrepareForPackageChangeListener> mPrepareForPackageChangeListeners =
            new ArrayList<>();

    final ObserverList<OnPackageChangeListener> mPackageUpdateObservers
            = new ObserverList<OnPackageChangeListener>();

    final ObserverList<OnPackagesLoadedListener> mPackageLoadObservers
            = new ObserverList<>();

    public final ObserverList<OnShortcutsChangeListener>
            mShortcutsChangeObservers = new ObserverList<>();

    /**
     * Contains all unavailable apps.
     */
    public final CopyOnWriteArraySet<UserPackage> mUnavailableApps =
            new CopyOnWriteArraySet<UserPackage>();

    /**
     * Contains all suspended apps.
     */
    final CopyOnWriteArraySet<UserPackage> mSuspendedApps =
            new CopyOnWriteArraySet<UserPackage>();

    /**
     * Copy-on-write sets let other threads iterate a snapshot while background tasks change them,
     * without ConcurrentModificationException.
     */
    public final CopyOnWriteArraySet<UserComponentName> mAllWidgets =
            new CopyOnWriteArraySet<UserComponentName>();

    public final CopyOnWriteArraySet<ComponentName> mAllAdvWidgets =
            new CopyOnWriteArraySet<ComponentName>();

    /**
     * This contains all pinned shortcuts.
     */
    public final Map<ShortcutKey, ShortcutInfo> mAllPinnedShortcuts =
            Collections.synchronizedMap(new HashMap<ShortcutKey, ShortcutInfo>());

    /**
     * Written only while holding the mAllPinnedShortcuts lock.
     */
    public boolean mAllPinnedShortcutsLoaded;

    /**
     * Map from all widgets to which app it is associated to.
     */
    final HashMap<UserComponentName, String> mAssociatedWidgetMap;

    /**
     * Install reason per package name.
     */
    public final HashMap<String, Integer> mInstallReasons = new HashMap<String, Integer>();

    public final Context mContext;

    final LauncherAppsCompatCallback mLauncherAppsCompatCallback;

    final PackageManager mPackageManager;

    private final DevicePolicyManager mDevicePolicyManager;

    /**
     * Posts to the main looper; the package tasks send their observer callbacks through it.
     */
    final Handler mMainHandler;

    /**
     * {@code true} if the device is in safe mode, {@code false} otherwise.
     */
    public final boolean mIsSafeMode;

    /**
     * Every package, profile and shortcut task runs on this single thread. Tasks therefore apply
     * in the order they were queued and never overlap each other, so a removal queued after an add
     * always sees the add's result.
     */
    public final ExecutorService mThreadExecutor =
            Executors.newSingleThreadExecutor(new NamingThreadFactory(
                    "PackageHandler"));

    /**
     * True when the package-changed receiver resource is off; the package tasks then update the
     * external-storage preferences themselves.
     */
    private final boolean mNeedExternalPackagesUpdate;

    /**
     * The user this process runs as; any other user is treated as a work profile.
     */
    public final UserHandle mMainUser;

    public final HiddenAppsManager mHiddenAppsManager;

    final PackageAttributes mPackageAttributes;

    final Activities mActivities;

    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    private final HomeAppWidgetProviderLoader mAppWidgetProviderLoader;

    /**
     * Filled lazily in populateActivityMap.
     */
    private Signature mSystemSignature;

    public final PackageInstallerHandler mPackageInstallerHandler;

    public final UserManager mUserManager;

    public final LauncherAppsCompat mLauncherApps;

    /**
     * Constructor of the package handler. It will initialize all internal handlers and
     * needed resources and register for package changes.
     *
     * @param context the context
     * @param packageManager the package manager instance.
     * @param appWidgetProviderLoader the widget's provider.
     */
    public PackageHandler(Context context, PackageManager packageManager,
            LauncherAppsCompat launcherAppsCompat,
            AdvWidgetProviderHelper advWidgetProviderHelper,
            HomeAppWidgetProviderLoader appWidgetProviderLoader) {
        mContext = context;
        mPackageManager = packageManager;
        mAdvWidgetProviderHelper = advWidgetProviderHelper;
        mAppWidgetProviderLoader = appWidgetProviderLoader;
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE);

        mLauncherApps = launcherAppsCompat;
        mUserManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);

        mLauncherAppsCompatCallback = new LauncherAppsCompatCallback();
        // The callback is registered at once, but its package events are dropped until
        // mHasLoadStarted is set.
        mLauncherApps.registerCallback(mLauncherAppsCompatCallback);
        mMainHandler = new Handler(Looper.getMainLooper());

        mIsSafeMode = packageManager.isSafeMode();
        mNeedExternalPackagesUpdate = !context.getResources()
                .getBoolean(R.bool.enable_package_changed_receiver);
        mMainUser = Process.myUserHandle();
        mHiddenAppsManager = new HiddenAppsManager(mContext);
        mPackageAttributes = new PackageAttributes(mContext, mPackageManager);
        mActivities = new Activities();
        mPackageInstallerHandler = new PackageInstallerHandler(packageManager.getPackageInstaller(),
                this);
        mAssociatedWidgetMap = new HashMap<>();
    }
}
