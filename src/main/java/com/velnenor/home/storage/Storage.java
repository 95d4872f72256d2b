package com.velnenor.home.storage;

import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;

import java.util.List;
import java.util.Map;

/**
 * Provides access to data from persistent storage.
 */
public interface Storage {

    /**
     * Returns whether database is newly created.
     *
     * @return whether database is newly created.
     */
    boolean isNewDatabase();

    /**
     * Inserts the supplied items into the specified page view.
     *
     * @param pageView name of page view.
     * @param items items to insert into the specified page view.
     * @return uri to the inserted items.
     */
    long insertPageViewItems(String pageView, List<Item> items);

    /**
     * Inserts the supplied items into the specified page view with specified
     * number of columns and rows.
     *
     * @param pageView name of page view.
     * @param items items to insert into the specified page view.
     * @param numberOfCells number of cells.
     * @return uri to the inserted items.
     */
    long insertPageViewItems(
            String pageView, List<Item> items, int numberOfCells);


    /**
     * Inserts the supplied items into the specified page view with specified
     * grid data.
     *
     * @param pageView name of page view.
     * @param items items to insert into the specified page view.
     * @param gridData data describing grid of the cells.
     * @return uri to the inserted items.
     */
    long insertPageViewItems(
            String pageView, List<Item> items, GridData gridData);

    /**
     * Clears stored page view but keeps the default occupied and reserved
     * cells.
     *
     * @param pageView the name of the page view to clear.
     */
    void clearPageView(String pageView);

    /**
     * Returns the items in the specified page view.
     *
     * @param pageView name of page view.
     * @return items in the specified page view.
     */
    List<Item> getPageViewItems(String pageView);

    /**
     * Synchronizes a page view with the supplied items. Differences is
     * applied so that any item in oldItems which is not included in newItems
     * is deleted from persistent storage. Items in the new collection is
     * inserted into the database if they has not yet been stored or updated
     * if changes been made to the item.
     *
     * @param pageView name of page view.
     * @param oldItems the items at the time of last update.
     * @param newItems the current collection of items to persist.
     */
    void syncPageViewItems(String pageView, List<Item> oldItems, List<Item> newItems);

    /**
     * Synchronizes a page view with the supplied items describing the provided grid. Differences
     * is applied so that any item in oldItems which is not included in newItems
     * is deleted from persistent storage. Items in the new collection is
     * inserted into the database if they has not yet been stored or updated
     * if changes been made to the item.
     *
     * @param pageView name of page view.
     * @param oldItems the items at the time of last update.
     * @param newItems the current collection of items to persist.
     * @param gridData description of the current grid.
     */
    void syncPageViewItems(
            String pageView, List<Item> oldItems, List<Item> newItems, GridData gridData);

    /**
     * Synchronizes a page view with the supplied items on a grid of fixed size. Differences
     * is applied so that any item in oldItems which is not included in newItems
     * is deleted from persistent storage. Items in the new collection is
     * inserted into the database if they has not yet been stored or updated
     * if changes been made to the item.
     *
     * @param pageView name of page view.
     * @param oldItems the items at the time of last update.
     * @param newItems the current collection of items to persist.
     * @param numberOfCells number of cells.
     */
    void syncPageViewItems(String pageView, List<Item> oldItems, List<Item> newItems,
                           int numberOfCells);

    /**
     * Returns the supplied page views occupied cells and reserved occupied cells
     * as a {@link GridData} instance.
     *
     * @param pageView name of page view.
     * @return an instance of {@link GridData}.
     */
    GridData getGridData(String pageView);

    /**
     * Returns the number of cells on the supplied page view.
     *
     * @param pageView name of page view.
     * @return the number of cells on the page view.
     */
    int getNumberOfCellsOnPage(String pageView);

    /**
     * Returns the dismissed recommendations.
     *
     * @return a list of the packages whose recommended app was dismissed by
     *         the user.
     */
    List<String> getDismissedRecommendations();

    /**
     * Insert a package dismissed from recommended apps.
     *
     * @param packageName of package dismissed from recommended apps.
     */
    void insertDismissedRecommendation(String packageName);

    /**
     * Returns the badge data.
     *
     * @return a map with the items and its badge data.
     */
    Map<Item, BadgeData> getBadges();

    /**
     * Inserts badge data for an item.
     *
     * @param badgeData The badge data that will be inserted.
     */
    void insertBadge(BadgeData badgeData);

    /**
     * Deletes any badge data for an item.
     *
     * @param packageName the package name of the item to delete the badge for.
     * @param componentName the component name of item to delete the badge for.
     * @return the number of rows affected.
     */
    int deleteBadge(String packageName, String componentName);

    /**
     * Inserts an item to be used for statistics.
     *
     * @param item the item to insert.
     * @return the URI of the inserted item.
     */
    long insertStatisticsItem(StatisticsItem item);

    /**
     * Deletes an item used for statistics.
     *
     * @param item the item to delete.
     */
    void deleteStatisticsItem(StatisticsItem item);

    /**
     * Returns the logged statistics items.
     *
     * @return a list of statistics items.
     */
    List<StatisticsItem> getApplicationStatistics();

    /**
     * Deletes the statistics rows for a specified user handle for applications
     * with the specified package.
     *
     * @param packageName the package name of the applications whose statistics
     *            should be deleted.
     * @param userHandle the user handle whose statistics should be deleted.
     */
    void deleteStatistics(String packageName, UserHandle userHandle);

    /**
     * Updates an item based on its persisted data in storage.
     *
     * @param item the item to update.
     * @return the number of table rows affected by the update.
     */
    int updateItem(Item item);

    /**
     * Deletes an item belonging to a page view.
     *
     * @param item the item to delete.
     * @return the number of rows affected.
     */
    int deletePageViewItem(Item item);

    /**
     * Deletes an item belonging to a folder.
     *
     * @param item the item to delete.
     */
    void deleteFolderItem(Item item);

    /**
     * Inserts multiple items to the specified folder item.
     *
     * @param folderItem the folder item that the other items will be added to.
     * @param items items to be added to the specified folder item.
     */
    void insertFolderItems(FolderItem folderItem, List<Item> items);

    /**
     * Updates the most popular genre.
     *
     * @param genre the most popular genre.
     */
    void updateGenre(String genre);

    /**
     * Return a {@link List} of items in the loaded folder items.
     *
     * @param folderItem the folderItem to get all children items.
     * @return a {@link List} of items with data about an item.
     */
    List<Item> getFolderItems(FolderItem folderItem);
}
