/*
 * Implements Storage as a no-op for the preview desktop. Writes, syncs and deletes do nothing,
 * reads return empty lists or maps, and numeric results are 0. getGridData returns null and
 * isNewDatabase returns false. Handing it to PreviewDesktopModel means persistence calls made
 * through the model have no effect on stored data.
 */
package com.velnenor.home.desktop.preview;

import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.Storage;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The storage for the preview desktop. Stores nothing.
 */
public final class PreviewDesktopStorage implements Storage {

    @Override
    public void clearPageView(String pageIdentifier) {
    }

    @Override
    public List<Item> getPageViewItems(String pageIdentifier) {
        // An empty list means the page has no items.
        return Collections.emptyList();
    }

    @Override
    public int getNumberOfCellsOnPage(String pageIdentifier) {
        // Every page reports zero cells.
        return 0;
    }

    @Override
    public GridData getGridData(String pageIdentifier) {
        // Returns null rather than an empty grid, so callers must handle a missing grid.
        return null;
    }

    @Override
    public List<Item> getFolderItems(FolderItem folder) {
        return Collections.emptyList();
    }

    @Override
    public long insertPageViewItems(String pageIdentifier, List<Item> items) {
        // 0 is returned as the insert result because nothing is inserted.
        return 0;
    }

    @Override
    public long insertPageViewItems(String pageIdentifier, List<Item> items, int oldPageViewId) {
        return 0;
    }

    @Override
    public long insertPageViewItems(String pageIdentifier, List<Item> items, GridData gridData) {
        return 0;
    }

    @Override
    public void insertFolderItems(FolderItem folder, List<Item> items) {
    }

    /**
     * Sync is ignored, so the difference between the item lists is never applied.
     */
    @Override
    public void syncPageViewItems(String pageIdentifier, List<Item> items,
            List<Item> originalItems) {
    }

    @Override
    public void syncPageViewItems(String pageIdentifier, List<Item> items,
            List<Item> originalItems, int oldPageViewId) {
    }

    @Override
    public void syncPageViewItems(String pageIdentifier, List<Item> items,
            List<Item> originalItems, GridData gridData) {
    }

    @Override
    public void deleteFolderItem(Item item) {
    }

    @Override
    public int updateItem(Item item) {
        // Reports zero affected rows.
        return 0;
    }

    @Override
    public int deletePageViewItem(Item item) {
        // Reports zero deleted rows.
        return 0;
    }

    @Override
    public List<StatisticsItem> getApplicationStatistics() {
        // No statistics are kept, so the list is always empty.
        return Collections.emptyList();
    }

    @Override
    public long insertStatisticsItem(StatisticsItem statisticsItem) {
        return 0;
    }

    @Override
    public void deleteStatistics(String packageName, UserHandle user) {
    }

    @Override
    public void deleteStatisticsItem(StatisticsItem statisticsItem) {
    }

    @Override
    public boolean isNewDatabase() {
        // Always false, so nothing is treated as a freshly created database.
        return false;
    }

    @Override
    public void updateGenre(String genre) {
    }

    @Override
    public Map<Item, BadgeData> getBadges() {
        // No badges are ever returned.
        return Collections.emptyMap();
    }

    @Override
    public void insertBadge(BadgeData data) {
    }

    @Override
    public int deleteBadge(String packageName, String className) {
        return 0;
    }

    @Override
    public List<String> getDismissedRecommendations() {
        // No dismissed recommendations are returned.
        return Collections.emptyList();
    }

    @Override
    public void insertDismissedRecommendation(String recommendation) {
    }
}
