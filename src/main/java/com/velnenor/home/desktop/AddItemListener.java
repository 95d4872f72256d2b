package com.velnenor.home.desktop;

import com.velnenor.home.data.Item;

/**
 * A listener for adding an item
 */
public interface AddItemListener {

    /**
     * Called when an item should be added to the desktop.
     *
     * @param item The item to add.
     */
    void onAddItem(Item item);
}
