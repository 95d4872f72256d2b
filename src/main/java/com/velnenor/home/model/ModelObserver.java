package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Interface for receiving notifications about changes to the Model.
 */
public interface ModelObserver {

    /**
     * Called when the model has been updated.
     */
    void onModelChanged();

    /**
     * Called when an item in the model has been updated.
     * @param item The changed item.
     */
    void onModelItemChanged(Item item);

    /**
     * Called when the order of the items has been changed.
     * Will not be called if {@link #onModelChanged()} also is called.
     */
    void onModelOrderChanged();
}
