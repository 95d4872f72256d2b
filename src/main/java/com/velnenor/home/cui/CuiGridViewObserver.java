package com.velnenor.home.cui;

import java.util.List;

/**
 * Observer providing data change callbacks.
 */
public interface CuiGridViewObserver {

    /**
     * Called when the data is changed.
     */
    void onChanged();

    /**
     * Called when an item in the data model is changed.
     * This is a more specific way of getting notified than onChanged().
     *
     * @param index the index of the changed item.
     */
    void onViewChanged(int index);

    /**
     * Called when grid items have been appended.
     *
     * @param items the grid items that is appended.
     */
    void onItemsAppended(List<? extends CuiGridItem> items);
}
