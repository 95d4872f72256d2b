package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * An interface used for syncing items.
 */
public interface AddSyncableCallback {

    /**
     * Adds an item.
     *
     * @param item The item to add.
     * @return <code>true</code> if the item was added.
     */
    public boolean addItem(Item item);

}
