/*
 * Sends the API 25 shortcut operations straight to the platform LauncherApps service, replacing
 * the base versions that throw UnsupportedOperationException. It also supplies its own callback
 * wrapper, which registerCallback in the base class registers with LauncherApps, so platform
 * shortcut-change events reach the compat Callback. getInstance picks this class on Nougat MR1,
 * and the Oreo class extends it.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.List;

@TargetApi(25)
class LauncherAppsCompatV25 extends LauncherAppsCompatV24 {

    LauncherAppsCompatV25(Context context) {
        super(context);
    }

    /**
     * Platform exceptions such as ActivityNotFoundException are not caught and reach the caller
     * unchanged.
     */
    public final void startShortcut(ShortcutInfo shortcutInfo, Rect sourceBounds,
            Bundle startActivityOptions) {
        mLauncherApps.startShortcut(shortcutInfo, sourceBounds, startActivityOptions);
    }

    public final List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user)
            throws IllegalStateException {
        return mLauncherApps.getShortcuts(query, user);
    }

    public final boolean hasShortcutHostPermission() throws IllegalStateException {
        return mLauncherApps.hasShortcutHostPermission();
    }

    public final Drawable getShortcutIconDrawable(ShortcutInfo shortcutInfo, int density)
            throws IllegalStateException {
        return mLauncherApps.getShortcutIconDrawable(shortcutInfo, density);
    }

    public final Drawable getShortcutBadgedIconDrawable(
            ShortcutInfo shortcutInfo, int density) throws IllegalStateException {
        return mLauncherApps.getShortcutBadgedIconDrawable(shortcutInfo, density);
    }

    public final void pinShortcuts(String packageName, List<String> shortcutIds, UserHandle user)
            throws IllegalStateException {
        mLauncherApps.pinShortcuts(packageName, shortcutIds, user);
    }

    @Override
    protected final LauncherApps.Callback createWrappedCallback(final Callback callback) {
        return new WrappedCallback(callback);
    }

    protected static final class WrappedCallback extends LauncherAppsCompatV24.WrappedCallback {

        public WrappedCallback(final Callback callback) {
            super(callback);
        }

        /**
         * The shortcut list the platform passes is dropped and only the package and user are
         * forwarded, so a receiver that needs the shortcuts has to query them again.
         */
        public final void onShortcutsChanged(final String packageName,
                final List<ShortcutInfo> shortcuts, final UserHandle user) {
            mCallback.onShortcutsChanged(packageName, user);
        }
    }
}
