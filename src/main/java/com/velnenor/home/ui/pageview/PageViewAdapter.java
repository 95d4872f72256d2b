package com.velnenor.home.ui.pageview;

import com.velnenor.home.data.Item;

/**
 * A bridge between a data model and the PageViewGroup view.
 */
public interface PageViewAdapter {

    /**
     * Returns the number of pages this adapter serves.
     *
     * @return The number of pages this adapter serves.
     */
    int getPageCount();

    /**
     * Returns the maximum number of pages the adapter can serve.
     *
     * @return The maximum number of pages this adapter can serve.
     */
    int getMaximumNumberOfPages();

    /**
     * @return The positions of the pages served by the adapter.
     */
    int[] getPagePositions();

    /**
     * Returns total number of items this adapter representing.
     *
     * @return The total number of items.
     */
    int getItemCount();

    /**
     * Returns the index which currently have the specified item.
     *
     * @param itemId The item id to get the index for.
     * @return The index to the item.
     */
    int getIndex(long itemId);

    /**
     * Returns the id for the item at the specified index.
     *
     * @param index The index of the item to return id for.
     * @return The id of the item at the specified index.
     */
    long getItemId(int index);

    /**
     * Returns the view that should represent the item currently at the specified index.
     *
     * @param index The item index.
     * @return The view to use.
     */
    PageItemView getItemView(int index);

    /**
     * Provides the logic necessary to update the provided view to represent the item at the
     * given index.
     *
     * @param pageItemView The view to be updated.
     * @param index The new index.
     */
    void updateItemView(PageItemView pageItemView, int index);

    /**
     * Gets the location for a specific item index.
     *
     * @param index The index of the item to get location from.
     * @param location The pre allocated location object to populate.
     */
    void getLocation(int index, PageLocation location);

    /**
     * Notifies the adapter that an item view has been released.
     *
     * @param pageItemView The item view released.
     */
    void releaseView(PageItemView pageItemView);

    /**
     * Register a listener for adapter events.
     *
     * @param pageViewObserver The observer to register.
     */
    void registerObserver(PageViewObserver pageViewObserver);

    /**
     * Unregister a listener for adapter events.
     *
     * @param pageViewObserver The observer to unregister.
     */
    void unregisterObserver(PageViewObserver pageViewObserver);

    /**
     * Returns the default page position.
     *
     * @return Returns the default page position.
     */
    int getDefaultPagePosition();

    /**
     * Returns the home page position.
     *
     * @return Returns the home page position.
     */
    int getHomePagePosition();

    /**
     * Checks if a specific page is empty or not.
     *
     * @param pageIndex The index of the page to check.
     * @return True if the page is empty.
     */
    boolean isPageEmpty(int pageIndex);

    /**
     * Checks whether the item is being picked up.
     *
     * @param item The item to be checked.
     * @return True if the item is being picked up.
     */
    boolean isItemPickedUp(Item item);

    /**
     * Returns whether there are any non-removable items located on the page.
     *
     * @param pageIndex The page to check for non-removable items.
     * @return True if the page contains any non-removable items.
     */
    boolean containsNonRemovableItems(int pageIndex);
}
