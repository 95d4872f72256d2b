package com.velnenor.home.search;

/**
 * Item container changed listener.
 */
public interface NotifyContainerChanged {

    /**
     * Notify the listeners the whole dataset has changed.
     */
    void dataSetChanged();

    /**
     * Notify the listeners the item at {@code position} has changed.
     * @param position The position of the item in the list that has changed.
     */
    void itemChanged(int position);

    /**
     * Notify the listeners items in the range [{@code fromPosition}, {@code fromPosition + itemCount}) have been inserted.
     * @param fromPosition The position of the first item in the range that has been inserted.
     * @param itemCount The number of items that have been inserted.
     */
    void itemRangeInserted(int fromPosition, int itemCount);

    /**
     * Notify the listeners the item at {@code position} has been removed from the container.
     * @param position The position of the item that has been removed from the container.
     */
    void itemRangeRemoved(int position);
}
