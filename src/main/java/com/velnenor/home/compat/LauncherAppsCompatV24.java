/*
 * Extends the API 21 launcher-apps wrapper so that a LauncherApps.Callback built for a
 * LauncherAppsCompat.Callback also forwards suspend and unsuspend events, passing the package
 * names and user through unchanged. All other events are handled by the inherited wrapper.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.os.UserHandle;

/**
 * The API 24 {@link LauncherAppsCompat}: registered callbacks also hear of suspended and
 * unsuspended packages.
 */
@TargetApi(24)
class LauncherAppsCompatV24 extends LauncherAppsCompatV21 {

    LauncherAppsCompatV24(Context context) {
        super(context);
    }

    @Override
    protected LauncherApps.Callback createWrappedCallback(LauncherAppsCompat.Callback callback) {
        // Because the factory is overridden, API 21 code that calls it gets this wrapper, which
        // adds the two suspend events.
        return new WrappedCallback(callback);
    }

    /**
     * Adds the suspend events to the API 21 callback.
     */
    protected static class WrappedCallback extends LauncherAppsCompatV21.WrappedCallback {

        public WrappedCallback(LauncherAppsCompat.Callback callback) {
            super(callback);
        }

        @Override
        public void onPackagesSuspended(String[] packageNames, UserHandle user) {
            mCallback.onPackagesSuspended(packageNames, user);
        }

        @Override
        public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
            mCallback.onPackagesUnsuspended(packageNames, user);
        }
    }
}
