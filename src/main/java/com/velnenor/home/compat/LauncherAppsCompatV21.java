/*
 * Implements LauncherAppsCompat on top of the platform LauncherApps held in the base class's
 * mLauncherApps field. Activity lists are wrapped one by one in LauncherActivityInfoCompatV21, and
 * enabled checks and activity starts go straight to the platform. Package event callbacks are
 * adapted through WrappedCallback, so listeners written against the compat callback receive the
 * platform's events unchanged.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * The API 21 {@link LauncherAppsCompat}: each call goes to {@link LauncherApps}.
 */
@TargetApi(21)
class LauncherAppsCompatV21 extends LauncherAppsCompat {

    LauncherAppsCompatV21(Context context) {
        super(context);
    }

    /**
     * @return the launcher activities of the package for the user, or null if the platform gives
     *         none.
     */
    @Override
    public List<LauncherActivityInfoCompat> getActivityList(String packageName, UserHandle user) {
        List<LauncherActivityInfo> infos = mLauncherApps.getActivityList(packageName, user);
        // A null list from the platform is passed on as null rather than turned into an empty
        // list, so callers must check for it.
        if (infos == null) {
            return null;
        }
        // Sized to the platform list so it never has to grow; the activities keep the order the
        // platform gives.
        List<LauncherActivityInfoCompat> compatInfos = new ArrayList<>(infos.size());
        for (LauncherActivityInfo info : infos) {
            compatInfos.add(new LauncherActivityInfoCompatV21(info));
        }
        return compatInfos;
    }

    @Override
    protected LauncherApps.Callback createWrappedCallback(LauncherAppsCompat.Callback callback) {
        // Each call builds a new adapter around the given compat callback; nothing here keeps or
        // reuses it.
        return new WrappedCallback(callback);
    }

    @Override
    public boolean isPackageEnabled(String packageName, UserHandle user) {
        return mLauncherApps.isPackageEnabled(packageName, user);
    }

    @Override
    public void startAppDetailsActivity(ComponentName componentName, UserHandle user) {
        // No source bounds and no launch options are given for the details screen.
        mLauncherApps.startAppDetailsActivity(componentName, user, null, null);
    }

    @Override
    public void startMainActivity(ComponentName component, UserHandle user, Rect sourceBounds,
            Bundle opts) {
        mLauncherApps.startMainActivity(component, user, sourceBounds, opts);
    }

    /**
     * Hands the platform's package events to a {@link LauncherAppsCompat.Callback}.
     */
    protected static class WrappedCallback extends LauncherApps.Callback {

        /**
         * The compat listener that each of the five platform events below is forwarded to, with
         * its arguments unchanged.
         */
        protected final LauncherAppsCompat.Callback mCallback;

        public WrappedCallback(LauncherAppsCompat.Callback callback) {
            mCallback = callback;
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            mCallback.onPackageRemoved(packageName, user);
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            mCallback.onPackageAdded(packageName, user);
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            mCallback.onPackageChanged(packageName, user);
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user,
                boolean replacing) {
            mCallback.onPackagesAvailable(packageNames, user, replacing);
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user,
                boolean replacing) {
            mCallback.onPackagesUnavailable(packageNames, user, replacing);
        }
    }
}
