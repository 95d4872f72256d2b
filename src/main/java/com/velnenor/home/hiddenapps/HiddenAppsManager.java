/*
 * Collects activities to hide by running two XML-backed providers inside LoadHiddenAppsRunnable,
 * keeps only entries whose trigger package is installed as a system app, and publishes the result
 * as an unmodifiable map in mAlwaysHiddenApps. The runnable holds the manager weakly, so a result
 * finished after the manager is collected is dropped. Each provider must be loaded before its map
 * is read, and run() keeps that order for every provider.
 */
package com.velnenor.home.hiddenapps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.ArrayMap;

import com.sonyericsson.home.R;
import com.velnenor.home.data.ActivityItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Retrieves a list of hidden apps from all contributing classes.
 */
public final class HiddenAppsManager {

    public final Context mContext;

    /**
     * Null until a LoadHiddenAppsRunnable run completes; it is replaced whole rather than mutated,
     * and volatile lets other threads see the finished map.
     */
    public volatile Map<ActivityItem, String> mAlwaysHiddenApps;

    /**
     * @param context the context.
     */
    public HiddenAppsManager(Context context) {
        mContext = context;
    }

    /**
     * The provider must already be loaded, or getHiddenApps throws IllegalStateException. Because
     * put replaces existing keys, a later provider overwrites an earlier one's trigger for the
     * same activity.
     */
    static void addAllAlwaysHiddenAppsFromProvider(
            HiddenAppsProvider provider, PackageManager packageManager,
            Map<ActivityItem, String> inoutHiddenAppsMap) {
        Map<ActivityItem, String> providerHiddenAppsMap = provider.getHiddenApps();
        for (Map.Entry<ActivityItem, String> entry : providerHiddenAppsMap.entrySet()) {
            String triggerPackage = entry.getValue();
            if (isPackagePreinstalled(packageManager, triggerPackage)) {
                inoutHiddenAppsMap.put(entry.getKey(), triggerPackage);
            }
        }
    }

    /**
     * True only for an installed package with FLAG_SYSTEM set; an unknown package yields false
     * instead of an exception, so one missing trigger does not abort the whole load.
     */
    private static boolean isPackagePreinstalled(
            PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            return (appInfo != null && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static final class LoadHiddenAppsRunnable implements Runnable {
        /**
         * Weak so that a queued or running load does not keep the manager reachable.
         */
        private final WeakReference<HiddenAppsManager> mHiddenAppsManagerWeakReference;
        private final Context mContext;

        public LoadHiddenAppsRunnable(HiddenAppsManager hiddenAppsManager, Context context) {
            mHiddenAppsManagerWeakReference = new WeakReference<>(hiddenAppsManager);
            mContext = context;
        }

        @Override
        public void run() {
            List<HiddenAppsProvider> providers = getAllAvailableProviders(mContext);
            PackageManager packageManager = mContext.getPackageManager();
            ArrayMap<ActivityItem, String> alwaysHiddenApps = new ArrayMap<>();
            for (HiddenAppsProvider provider : providers) {
                provider.load();
                provider.isMutable();
                // Providers are merged in list order, so for the same activity the custom
                // resource's entry replaces the default one.
                addAllAlwaysHiddenAppsFromProvider(provider, packageManager, alwaysHiddenApps);
            }
            // If the manager has been collected, the merged map is simply discarded.
            HiddenAppsManager hiddenAppsManager = mHiddenAppsManagerWeakReference.get();
            if (hiddenAppsManager != null) {
                hiddenAppsManager.mAlwaysHiddenApps = Collections.unmodifiableMap(alwaysHiddenApps);
            }
        }

        private static List<HiddenAppsProvider> getAllAvailableProviders(Context context) {
            List<HiddenAppsProvider> returnList = new ArrayList<>();
            // Default settings come first so custom settings can override them in the merge.
            returnList.add(new XmlHiddenAppsProvider(context, R.xml.default_settings_hidden_apps));
            returnList.add(new XmlHiddenAppsProvider(context, R.xml.custom_settings_hidden_apps));
            return Collections.unmodifiableList(returnList);
        }
    }
}
