/*
 * Adapts a platform LauncherActivityInfo to the LauncherActivityInfoCompat interface by holding
 * one instance and returning each of its values unchanged, so code written against the compat type
 * can read an activity's component, user, label, icons and install time.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

/**
 * A {@link LauncherActivityInfoCompat} that hands each call to a platform
 * {@link LauncherActivityInfo}.
 */
@TargetApi(21)
public final class LauncherActivityInfoCompatV21 implements LauncherActivityInfoCompat {

    /**
     * The wrapped platform info, set once in the constructor; every getter reads from it.
     */
    private final LauncherActivityInfo mInfo;

    public LauncherActivityInfoCompatV21(LauncherActivityInfo info) {
        mInfo = info;
    }

    @Override
    public ComponentName getComponentName() {
        return mInfo.getComponentName();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return mInfo.getApplicationInfo();
    }

    @Override
    public String getName() {
        return mInfo.getName();
    }

    @Override
    public UserHandle getUser() {
        return mInfo.getUser();
    }

    @Override
    public CharSequence getLabel() {
        return mInfo.getLabel();
    }

    @Override
    public Drawable getIcon(int density) {
        return mInfo.getIcon(density);
    }

    @Override
    public Drawable getBadgedIcon(int density) {
        return mInfo.getBadgedIcon(density);
    }

    @Override
    public long getFirstInstallTime() {
        return mInfo.getFirstInstallTime();
    }

    @Override
    public LauncherActivityInfo getLauncherActivityInfo() {
        // Gives back the wrapped object itself, for callers that need the platform type.
        return mInfo;
    }
}
