package com.velnenor.home.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.sonyericsson.home.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides attributes for packages.
 */
public final class PackageAttributes {

    /**
     * The category of the attribute. The attribute can be set on or added to an application,
     * and then used when for example checking if an application has an internet permission.
     */
    protected enum PackageAttribute {
        /** Applications on a disable whitelist. */
        DISABLE_WHITE_LISTED,
        /** Applications on a disable blacklist. */
        DISABLE_BLACK_LISTED,
        /** Applications with internet permission. */
        INTERNET_PERMISSION
    }

    private final Context mContext;
    private final PackageManager mPackageManager;
    /**
     * Maps package name to its attributes. Empty sets are removed, so a missing key means no
     * attributes.
     */
    private Map<String, EnumSet<PackageAttribute>> mPackageAttributes;

    public PackageAttributes(Context context, PackageManager packageManager) {
        mContext = context;
        mPackageManager = packageManager;
        mPackageAttributes = new HashMap<String, EnumSet<PackageAttribute>>();
    }

    /**
     * Attributes accumulate across calls; nothing is cleared first.
     */
    protected final synchronized void loadPackageAttributes(boolean internetPermission) {
        Resources settingsRes;
        // If the Settings package is missing, every list in this block is skipped, including this
        // app's own blacklist.
        try {
            settingsRes = mPackageManager.getResourcesForApplication("com.android.settings");
            addAttributeToPackages(
                    getStringArrayFromSettings(settingsRes, "config_manufacturerDisableAppWhitelist"),
                    PackageAttribute.DISABLE_WHITE_LISTED);
            addAttributeToPackages(
                    getStringArrayFromSettings(settingsRes, "config_operatorDisableAppWhitelist"),
                    PackageAttribute.DISABLE_WHITE_LISTED);
            addAttributeToPackages(
                    getStringArrayFromSettings(settingsRes, "config_manufacturerDisableAppBlacklist"),
                    PackageAttribute.DISABLE_BLACK_LISTED);
            addAttributeToPackages(
                    getStringArrayFromSettings(settingsRes, "config_operatorDisableAppBlacklist"),
                    PackageAttribute.DISABLE_BLACK_LISTED);
            addAttributeToPackages(
                    mContext.getResources().getStringArray(R.array.disable_blacklist),
                    PackageAttribute.DISABLE_BLACK_LISTED);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        // System apps that answer the HOME intent are always blacklisted, whatever the Settings
        // lists say.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = mPackageManager.queryIntentActivities(homeIntent, 0);
        for (ResolveInfo resolveInfo : list) {
            if ((resolveInfo.activityInfo.applicationInfo.flags
                    & ApplicationInfo.FLAG_SYSTEM) != 0) {
                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                addAttributeToPackage(packageName, PackageAttribute.DISABLE_BLACK_LISTED);
            }
        }

        if (internetPermission) {
            loadAllInternetPermissions();
        }
    }

    private synchronized void addAttributeToPackages(String[] packageNames,
                                                     PackageAttribute attribute) {
        // Null means the array was not found; nothing is added.
        if (packageNames == null) {
            return;
        }

        for (String packageName : packageNames) {
            addAttributeToPackage(packageName, attribute);
        }
    }

    /**
     * Add the specified attribute to the specified application/package.
     * @param packageName The package name of the application/package.
     * @param attribute The attribute that should be added to the package.
     */
    protected final synchronized void addAttributeToPackage(
            String packageName, PackageAttribute attribute) {
        EnumSet<PackageAttribute> attributes = mPackageAttributes.get(packageName);
        if (attributes == null) {
            // EnumSet.of returns a mutable set, so later attributes can be added to it in place.
            attributes = EnumSet.of(attribute);
            mPackageAttributes.put(packageName, attributes);
        } else {
            attributes.add(attribute);
        }
    }

    /**
     * Remove the specified attribute from the package/application.
     * @param packageName The package name of the application/package.
     * @param attribute The attribute that should be removed for the package.
     */
    protected final synchronized void removeAttributeFromPackage(
            String packageName, PackageAttribute attribute) {
        EnumSet<PackageAttribute> attr = mPackageAttributes.get(packageName);
        if (attr != null) {
            attr.remove(attribute);
            // Empty sets are dropped so the map holds only packages with at least one attribute.
            if (attr.isEmpty()) {
                mPackageAttributes.remove(packageName);
            }
        }
    }

    private static String[] getStringArrayFromSettings(Resources settingsRes, String name) {
        try {
            // getIdentifier returns 0 when no array has that name in Settings.
            int id = settingsRes.getIdentifier(name, "array", "com.android.settings");
            if (id != 0) {
                return settingsRes.getStringArray(id);
            }
        } catch (Resources.NotFoundException e) {
            // ignore
        }
        return null;
    }

    /**
     * Check whether the specified package has the specified attribute or not.
     *
     * @param packageName The package name of the application/package
     * @param attribute The attribute to check for
     * @return true if the package has the attribute, false otherwise
     */
    protected final synchronized boolean hasAttribute(
            String packageName, PackageAttribute attribute) {
        EnumSet<PackageAttribute> attr = mPackageAttributes.get(packageName);
        return attr != null && attr.contains(attribute);
    }

    /**
     * Loads all the packages which declare the internet permission.
     */
    private void loadAllInternetPermissions() {
        String[] internetPermission = { "android.permission.INTERNET" };
        List<PackageInfo> packageList = mPackageManager.getPackagesHoldingPermissions(
                internetPermission,
                PackageManager.GET_PERMISSIONS);

        // A null result is treated as no packages holding the permission.
        if (packageList != null) {
            for (PackageInfo packageInfo : packageList) {
                addAttributeToPackage(packageInfo.packageName,
                        PackageAttribute.INTERNET_PERMISSION);
            }
        }
    }
}
