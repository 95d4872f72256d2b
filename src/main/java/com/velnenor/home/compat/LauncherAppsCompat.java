package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.ArrayMap;

import com.velnenor.home.util.CompatUtils;

import java.util.List;

/**
 * Helper for accessing the features in {@link LauncherApps} in a backward compatible fashion.
 */
public abstract class LauncherAppsCompat {
    /**
     * Callback interface for receiving events about package changes.
     */
    public interface Callback {
        /**
         * A package {@code packageName} was removed for {@code user}.
         * @param packageName The name of the package removed.
         * @param user The user for whom this package was removed.
         */
        void onPackageRemoved(String packageName, UserHandle user);

        /**
         * A package {@code packageName} was added for {@code user}.
         * @param packageName The name of the package added.
         * @param user The user for whom this package was added.
         */
        void onPackageAdded(String packageName, UserHandle user);

        /**
         * A package {@code packageName} was changed for {@code user}.
         * @param packageName The name of the package changed.
         * @param user The user for whom this package was changed.
         */
        void onPackageChanged(String packageName, UserHandle user);

        /**
         * One or more packages became available.
         *
         * @param packageNames The names of the packages that became available.
         * @param user The user for whom the packages were available.
         * @param replacing Indicates whether these packages are replacing existing copies.
         */
        void onPackagesAvailable(
                String[] packageNames, UserHandle user, boolean replacing);

        /**
         * One or more packages became unavailable.
         *
         * @param packageNames The names of the packages that became unavailable.
         * @param user The user for whom the packages were available.
         * @param replacing Indicates whether these packages are replacing existing copies.
         */
        void onPackagesUnavailable(
                String[] packageNames, UserHandle user, boolean replacing);

        /**
         * Called when packages are suspended.
         *
         * @param packageNames The names of the suspended packages.
         * @param user The user for which these packages were suspended.
         */
        void onPackagesSuspended(String[] packageNames, UserHandle user);

        /**
         * Called when packages are unsuspended.
         *
         * @param packageNames The names of the unsuspended packages.
         * @param user The user for which these packages were unsuspended.
         * @see Callback#onPackagesSuspended(String[], UserHandle)
         */
        void onPackagesUnsuspended(String[] packageNames, UserHandle user);

        /**
         * Called when shortcuts are changed.
         * @param packageName which has shortcuts changed.
         * @param user for which these shortcuts were changed.
         */
        void onShortcutsChanged(String packageName, UserHandle user);
    }

    protected LauncherApps mLauncherApps;
    /**
     * Maps each caller callback to its platform wrapper so the wrapper can be looked up again.
     * Registering the same callback twice replaces the entry, and the older wrapper is
     * unregistered from LauncherApps.
     */
    protected final ArrayMap<Callback, LauncherApps.Callback> mCallbacks =
            new ArrayMap<Callback, LauncherApps.Callback>();

    /**
     * Written only under the class lock in getInstance, which also reads it under that lock.
     */
    private static volatile LauncherAppsCompat sInstance;

    /**
     * Leaves mLauncherApps null, so any subclass using this constructor must assign it before
     * registerCallback or any delegating method runs.
     */
    protected LauncherAppsCompat() {
    }

    LauncherAppsCompat(Context context) {
        mLauncherApps =
                (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    /**
     * One instance per process. The first caller's application context is kept, so an activity
     * passed in is not retained. Later contexts are ignored.
     */
    public static LauncherAppsCompat getInstance(Context context) {
        synchronized (LauncherAppsCompat.class) {
            if (sInstance == null) {
                // Checks run from the newest API level down. Each newer class extends the older
                // one, so testing a lower level first would pick a wrapper missing the newer
                // overrides.
                if (CompatUtils.hasOreoOrHigher()) {
                    sInstance = new LauncherAppsCompatV26(context.getApplicationContext());
                } else if (CompatUtils.hasNougatMR1OrHigher()) {
                    sInstance = new LauncherAppsCompatV25(context.getApplicationContext());
                } else if (CompatUtils.hasNougatOrHigher()) {
                    sInstance = new LauncherAppsCompatV24(context.getApplicationContext());
                } else {
                    sInstance = new LauncherAppsCompatV21(context.getApplicationContext());
                }
            }
            return sInstance;
        }
    }

    /**
     * Subclasses implement this per API level.
     */
    public abstract List<LauncherActivityInfoCompat> getActivityList(String packageName,
            UserHandle user);

    protected abstract LauncherApps.Callback createWrappedCallback(Callback callback);

    public final void registerCallback(Callback callback) {
        // The wrapper is built outside the lock; only the map update is guarded. Platform
        // registration happens after the entry is stored.
        LauncherApps.Callback wrappedCallback = createWrappedCallback(callback);
        LauncherApps.Callback previous;
        synchronized (mCallbacks) {
            previous = mCallbacks.put(callback, wrappedCallback);
        }
        if (previous != null) {
            mLauncherApps.unregisterCallback(previous);
        }
        mLauncherApps.registerCallback(wrappedCallback);
    }

    public abstract boolean isPackageEnabled(String packageName, UserHandle user);

    public abstract void startAppDetailsActivity(ComponentName componentName, UserHandle user);

    public abstract void startMainActivity(ComponentName component, UserHandle user,
            Rect sourceBounds, Bundle opts);

    /**
     * This and the following shortcut, pin and config methods throw UnsupportedOperationException
     * here. Only the API 25 and 26 subclasses override them, so callers must check the platform
     * level before calling.
     */
    @TargetApi(25)
    public void startShortcut(ShortcutInfo shortcutInfo, Rect sourceBounds,
            Bundle startActivityOptions) throws IllegalStateException,
            ActivityNotFoundException {
        throw new UnsupportedOperationException(
                "LauncherApps#startShortcut() is not supported until API level 25");
    }

    @TargetApi(25)
    public Drawable getShortcutBadgedIconDrawable(ShortcutInfo shortcutInfo, int density)
            throws IllegalStateException {
        throw new UnsupportedOperationException(
                "LauncherApps#getShortcutBadgedIconDrawable() is not supported until API level 25");
    }

    @TargetApi(25)
    public List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query,
            UserHandle user) throws IllegalStateException {
        throw new UnsupportedOperationException(
                "LauncherApps#getShortcuts() is not supported until API level 25");
    }

    @TargetApi(25)
    public boolean hasShortcutHostPermission() throws IllegalStateException {
        throw new UnsupportedOperationException(
                "LauncherApps#hasShortcutHostPermission() is not supported until API level " +
                        "25");
    }

    @TargetApi(25)
    public Drawable getShortcutIconDrawable(ShortcutInfo shortcutInfo, int density)
            throws IllegalStateException {
        throw new UnsupportedOperationException(
                "LauncherApps#getShortcutIconDrawable() is not supported until API level 25");
    }

    @TargetApi(26)
    public LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        throw new UnsupportedOperationException(
                "LauncherApps#getPinItemRequest() is not supported until API level 26");
    }

    @TargetApi(25)
    public void pinShortcuts(String packageName, List<String> shortcutIds, UserHandle user) {
        throw new UnsupportedOperationException(
                "LauncherApps#pinShortcuts() is not supported until API level 25");
    }

    @TargetApi(26)
    public List<LauncherActivityInfoCompat> getShortcutConfigActivityList(UserHandle user) {
        throw new UnsupportedOperationException(
                "LauncherApps#getShortcutConfigActivityList() is not supported until API level 26");
    }

    @TargetApi(26)
    public IntentSender getShortcutConfigActivityIntent(LauncherActivityInfoCompat info) {
        throw new UnsupportedOperationException(
                "LauncherApps#getShortcutConfigActivityIntent() is not supported until API level 26");
    }
}
