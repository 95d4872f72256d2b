package com.velnenor.home.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Utility class for access to Android package manager.
 */
public final class PackageManagerUtils {

    /**
     * Flag value for also matching uninstalled packages.
     */
    public static final int COMPAT_MATCH_UNINSTALLED_PACKAGES = 0x00002000;

    /**
     * Try to pick a reasonable UI name for an app:
     * Start with app name; if that is missing (not set in manifest),
     * then try querying for which activities get triggered by this app.
     * If there is only 1 publicly addressable app available, then it
     * is a very safe bet that the app named <name> is to be associated
     * with this <name> (there are exceptions, but compared to the trouble
     * of packaging multiple labels to the app, this just feels a lot easier).
     * @param appInfo
     *            Information about {@link android.content.pm.ApplicationInfo application}.
     * @param packageManager
     *            The package manager.
     * @return The name
     */
    public static String loadLabel(ApplicationInfo appInfo, PackageManager packageManager) {
        // loadLabel falls back to the package name when no label is set, so equality means the app
        // has no label of its own.
        String name = appInfo.loadLabel(packageManager).toString();
        if (name.equals(appInfo.packageName)) {
            // Try harder finding a better name to use for this type of application.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(appInfo.packageName);

            // Only the package's launcher activities are considered, and the compat flag also
            // includes uninstalled packages.
            List<ResolveInfo> activities =
                    packageManager.queryIntentActivities(intent, COMPAT_MATCH_UNINSTALLED_PACKAGES);
            // The activity label is used only when exactly one launcher activity exists; with none
            // or several, the package name is kept.
            if (activities != null && activities.size() == 1) {
                ResolveInfo activity = activities.get(0);
                CharSequence label = activity.loadLabel(packageManager);
                // Falls back to the activity class name if the label is null.
                name = label != null ? label.toString() : activity.activityInfo.name;
            }
        }
        return name;
    }

    /**
     * Checks if the user has permission to open the activity referenced by
     * {@code intent} based on the intent's required permission.
     * <p>
     * If a callingPackage is missing, always fail the permission check if the
     * activity requires a permission.
     *
     * @param context
     *            The current context.
     * @param intent
     *            The intent to check.
     * @param callingPackage
     *            The package executing the intent.
     * @return True if the package has access.
     */
    public static boolean hasPermissionForActivity(Context context, Intent intent,
            String callingPackage) {
        PackageManager pm = context.getPackageManager();
        // An intent that resolves to no activity passes the check.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        if (resolveInfo == null) {
            // Not a valid shortcut
            return true;
        }
        String permission = resolveInfo.activityInfo.permission;
        // Order matters: an activity without a permission passes even when callingPackage is
        // empty.
        if (TextUtils.isEmpty(permission)) {
            // No permission needed, allow
            return true;
        } else if (TextUtils.isEmpty(callingPackage)) {
            // Permission needed but no package to check, fail
            return false;
        }

        boolean ok = pm.checkPermission(permission, callingPackage) == PackageManager.PERMISSION_GRANTED;

        // The app-op check applies only from Marshmallow on, and only after the install-time grant
        // has succeeded.
        if (ok && CompatUtils.hasMarshmallowOrHigher()) {
            ok = hasPermissionForActivityMarshmallow(pm, resolveInfo, callingPackage);
        }

        return ok;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasPermissionForActivityMarshmallow(PackageManager pm,
            ResolveInfo resolveInfo, String callingPackage) {
        // permissionToOp returns null for permissions not tied to an app op, and those need no
        // further check.
        String appOp = AppOpsManager.permissionToOp(resolveInfo.activityInfo.permission);
        if (TextUtils.isEmpty(appOp)) {
            // not an op where we need to do app permission checks
            return true;
        }

        ApplicationInfo info;
        try {
            // A calling package that is not installed fails the check.
            info = pm.getApplicationInfo(callingPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // Only callers targeting SDK 23 or higher are allowed
        return info.targetSdkVersion >= 23;
    }

    /**
     * Returns true if an application requests the KDDI STUB permission.
     *
     * @param packageName the name of the package.
     * @param context the context to use.
     * @return true if an application requests the STUB permission.
     */
    public static boolean hasKddiAppStubPermission(String packageName,
            Context context) {
        // Returns false for an unknown package (the error is logged) or for one requesting no
        // permissions; the permission name must match exactly.
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageManagerUtils", "Failed to get PackageInfo for " + packageName, e);
        }
        if (info == null || info.requestedPermissions == null) {
            return false;
        }
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (info.requestedPermissions[i].equals("com.kddi.android.app.permission.STUB")) {
                return true;
            }
        }
        return false;
    }
}
