package com.velnenor.home.model;

import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.statistics.StatisticsManager;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders items by their number of starts, the most used first. Items started equally often are
 * ordered by the fallback comparator.
 */
public final class MostUsedComparator implements Comparator<Item> {

    private final Map<StatisticsManager.StatisticsKey, StatisticsItem> mStatisticsItems;
    private final Comparator<Item> mFallback;

    /**
     * @param statisticsItems the start counts, by activity
     * @param fallback the comparator for items with the same start count
     */
    public MostUsedComparator(Map<StatisticsManager.StatisticsKey, StatisticsItem> statisticsItems,
            Comparator<Item> fallback) {
        mStatisticsItems = statisticsItems;
        mFallback = fallback;
    }

    @Override
    public int compare(Item item1, Item item2) {
        int result = Integer.compare(StatisticsManager.getStartCount(item2, mStatisticsItems),
                StatisticsManager.getStartCount(item1, mStatisticsItems));
        return result != 0 ? result : mFallback.compare(item1, item2);
    }
}
