/*
 * Decides what the process on the other end of a binder call may do with badges. Each check maps
 * Binder.getCallingUid through PackageManager to the packages that share that uid, so the answers
 * describe the current IPC caller. A permission check passes when any one of those packages holds
 * the permission. hasInsertBadgeImagePermission also requires the named package to be on a fixed
 * list and to belong to the caller.
 */
package com.velnenor.home.resourceprovider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.UserHandle;
import android.text.TextUtils;

import com.velnenor.home.compat.LauncherActivityInfoCompat;
import com.velnenor.home.compat.LauncherAppsCompat;

import java.util.List;

/**
 * Helper class for checking the permissions of the calling packages.
 */
public final class PermissionValidator {
    /**
     * Names are matched exactly against the package name supplied by the caller.
     */
    private static final String[] BADGE_IMAGE_WHITELIST = {
            "com.velnenor.hometest",
            "com.velnenor.assist"
    };

    public static boolean hasInsertBadgeProxyPermission(Context context) {
        return hasPermission(context,
                "com.velnenor.home.permission.PROVIDER_INSERT_BADGE_PROXY");
    }

    /**
     * A grant to any package under the calling uid is enough. An unknown uid gives a null package
     * list and therefore false.
     */
    static boolean hasPermission(Context context, String permission) {
        String[] packages = getCallerPackages(context);
        if (packages != null) {
            for (String pkg: packages) {
                if (context.getPackageManager()
                        .checkPermission(permission, pkg) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean verifyPackageBelongsToCallingUid(
            Context context, String packageName) {
        String[] packages = getCallerPackages(context);
        // A null package name, or no packages for the uid, gives false.
        if (packages != null && packageName != null) {
            for (String pkg : packages) {
                if (packageName.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String[] getCallerPackages(Context context) {
        // Outside a binder transaction this returns the provider process's own uid.
        int callingUid = Binder.getCallingUid();
        return context.getPackageManager().getPackagesForUid(callingUid);
    }

    public static boolean isLauncherActivity(Context context, String packageName,
            String activityName, UserHandle user) {
        LauncherAppsCompat laCompat = LauncherAppsCompat.getInstance(context);
        List<LauncherActivityInfoCompat> appList = laCompat.getActivityList(
                packageName, user);
        // A null activity list is treated as "not a launcher activity".
        if (appList == null) {
            return false;
        }
        for (LauncherActivityInfoCompat appInfo: appList) {
            // Compares the full activity class name exactly; a short name such as ".Main" does not
            // match.
            if (appInfo.getName().equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a packageName has both specific permission and matches the whitelist.
     *
     * @param context A context.
     * @param packageName The package name.
     * @return True if the package has permission to set the image, false otherwise.
     */
    public static boolean hasInsertBadgeImagePermission(Context context,
        String packageName) {
        boolean inWhiteList = false;
        for (String packageNameFromWhiteList : BADGE_IMAGE_WHITELIST) {
            // TextUtils.equals accepts null, so a null package name simply fails this check
            // without throwing.
            if (TextUtils.equals(packageName, packageNameFromWhiteList)) {
                inWhiteList = true;
                break;
            }
        }
        // The && chain stops at the first false, so PackageManager is queried only for whitelisted
        // names.
        return inWhiteList
            && verifyPackageBelongsToCallingUid(context, packageName)
            && hasPermission(context,
                "com.velnenor.home.permission.PROVIDER_INSERT_BADGE_IMAGE");
    }
}
