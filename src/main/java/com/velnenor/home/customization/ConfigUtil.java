/*
 * Finds the package that declares a broadcast receiver for a given intent action, accepting only
 * receivers that belong to system-flagged applications.
 */
package com.velnenor.home.customization;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class ConfigUtil {

    /**
     * Walks the receivers in the order the package manager returns them and takes the first whose
     * application has FLAG_SYSTEM set. Returns null when the manager is null, nothing matches, or
     * every match is a non-system app.
     */
    public static String getConfigApkPackageName(String action, PackageManager packageManager) {
        if (packageManager != null) {
            List<ResolveInfo> receiversInfo = packageManager.queryBroadcastReceivers(new Intent(
                    action), 0);
            if (receiversInfo != null && receiversInfo.size() > 0) {
                for (ResolveInfo resolveInfo : receiversInfo) {
                    if (resolveInfo.activityInfo != null
                            && ((resolveInfo.activityInfo.applicationInfo.flags &
                                    ApplicationInfo.FLAG_SYSTEM) != 0)) {
                        return resolveInfo.activityInfo.packageName;
                    }
                }
            }
        }
        return null;
    }
}
