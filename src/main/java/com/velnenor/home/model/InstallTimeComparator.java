package com.velnenor.home.model;

import com.velnenor.home.data.Item;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders items by install time, the most recently installed first. Items installed at the same
 * time are ordered by the fallback comparator. An item with no known install time, such as an app
 * still being installed, counts as the newest.
 */
public final class InstallTimeComparator implements Comparator<Item> {

    private final Map<? extends Item, Long> mInstallTimes;
    private final Comparator<Item> mFallback;

    /**
     * @param installTimes the install time of each activity
     * @param fallback the comparator for items with the same install time
     */
    public InstallTimeComparator(Map<? extends Item, Long> installTimes, Comparator<Item> fallback) {
        mInstallTimes = installTimes;
        mFallback = fallback;
    }

    @Override
    public int compare(Item item1, Item item2) {
        int result = Long.compare(getInstallTime(item2), getInstallTime(item1));
        return result != 0 ? result : mFallback.compare(item1, item2);
    }

    private long getInstallTime(Item item) {
        Long time = mInstallTimes.get(item);
        return time != null ? time : Long.MAX_VALUE;
    }
}
