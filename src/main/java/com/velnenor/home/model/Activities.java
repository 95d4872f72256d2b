package com.velnenor.home.model;

import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.PackageHandler.AppInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The visible launcher activities that PackageHandler knows, with their app info. It is read and
 * written from several threads, so each call locks and each query returns a copy.
 */
final class Activities {

    private final HashMap<ActivityItem, AppInfo> mActivities = new HashMap<>();

    /**
     * Replaces all activities with the loaded ones.
     */
    synchronized void initVisibleActivities(HashMap<ActivityItem, AppInfo> activities) {
        mActivities.clear();
        mActivities.putAll(activities);
    }

    synchronized void putAll(Map<ActivityItem, AppInfo> activities) {
        mActivities.putAll(activities);
    }

    /**
     * Removes the activities of a package of a user.
     */
    synchronized void removeActivities(String packageName, UserHandle user) {
        Iterator<ActivityItem> iterator = mActivities.keySet().iterator();
        while (iterator.hasNext()) {
            ActivityItem item = iterator.next();
            if (packageName.equals(item.mPackageName) && user.equals(item.mUser)) {
                iterator.remove();
            }
        }
    }

    synchronized Collection<AppInfo> getVisibleActivityResolveInfos() {
        return new ArrayList<>(mActivities.values());
    }

    synchronized Set<ActivityItem> getVisibleActivityItemSet() {
        return new HashSet<>(mActivities.keySet());
    }

    synchronized Set<ActivityItem> getVisibleActivityItemSet(String packageName, UserHandle user) {
        Set<ActivityItem> items = new HashSet<>();
        for (ActivityItem item : mActivities.keySet()) {
            if (packageName.equals(item.mPackageName) && user.equals(item.mUser)) {
                items.add(item);
            }
        }
        return items;
    }

    synchronized AppInfo getActivityResolveInfo(ActivityItem item) {
        return mActivities.get(item);
    }

    /**
     * @return the first install time of each activity.
     */
    synchronized Map<ActivityItem, Long> getInstallTimes() {
        Map<ActivityItem, Long> installTimes = new HashMap<>();
        for (Map.Entry<ActivityItem, AppInfo> entry : mActivities.entrySet()) {
            installTimes.put(entry.getKey(), entry.getValue().getInstallTime());
        }
        return installTimes;
    }

    /**
     * @param quietModeUsers profiles in quiet mode, all of whose packages count as suspended.
     * @return the suspended packages: those of the given users and those suspended on their own.
     */
    synchronized Set<UserPackage> getSuspendedPackages(List<UserHandle> quietModeUsers) {
        Set<UserPackage> suspended = new HashSet<>();
        for (Map.Entry<ActivityItem, AppInfo> entry : mActivities.entrySet()) {
            ActivityItem item = entry.getKey();
            if (quietModeUsers.contains(item.mUser) || entry.getValue().isSuspended()) {
                suspended.add(new UserPackage(item.mPackageName, item.mUser));
            }
        }
        return suspended;
    }

    synchronized int getTotalNumberOfActivities() {
        return mActivities.size();
    }
}
