package com.velnenor.home.compat;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

/**
 * Compat of a packageManager.resolveActivities intent result
 */
public interface LauncherActivityInfoCompat {
    /**
     * Returns the corresponding {@link android.content.ComponentName} for the
     * {@link android.content.pm.LauncherActivityInfo} intent result
     */
    ComponentName getComponentName();

    /**
     * Returns the corresponding {@link android.content.pm.ApplicationInfo} for the
     * {@link android.content.pm.LauncherActivityInfo} intent result
     */
    ApplicationInfo getApplicationInfo();

    /**
     * Returns the corresponding name for the {@link android.content.pm.LauncherActivityInfo} intent result
     */
    String getName();

    /**
     * Returns the corresponding {@link UserHandle} for the {@link android.content.pm.LauncherActivityInfo}
     * intent result
     */
    UserHandle getUser();

    /**
     * Returns the corresponding label for the {@link android.content.pm.LauncherActivityInfo} intent result
     */
    CharSequence getLabel();

    /**
     * Returns the corresponding icon for the {@link android.content.pm.LauncherActivityInfo} intent result
     * @param density the desired density of the icon, e.g. {@link android.util.DisplayMetrics#DENSITY_XXXHIGH}
     * @return the icon requested
     */
    Drawable getIcon(int density);

    /**
     * Returns the corresponding badged icon for the {@link android.content.pm.LauncherActivityInfo} intent result
     * @param density the desired density of the icon, e.g. {@link android.util.DisplayMetrics#DENSITY_XXXHIGH}
     * @return the badged icon
     */
    Drawable getBadgedIcon(int density);

    /**
     * Returns the corresponding first install time for the {@link android.content.pm.LauncherActivityInfo} result
     */
    long getFirstInstallTime();

    /**
     * Returns the corresponding {@link LauncherActivityInfo} for the {@link android.content.pm.LauncherActivityInfo}
     * intent result
     */
    LauncherActivityInfo getLauncherActivityInfo();
}
