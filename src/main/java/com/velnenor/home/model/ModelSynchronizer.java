package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Synchronize items with a {@link Model}, during sync operation.
 */
public interface ModelSynchronizer {
    /**
     * Remove items not referenced from package handler. Or any other condition.
     * @param item The item to remove.
     * @return True if the item was removed. False if not.
     */
    boolean removeDuringSync(Item item);

    /**
     * Replace item during sync. Existing item is in Model, and will be replaced by candidate.
     * @param existing The current instance in the Model.
     * @param candidate The replacement.
     * @return True if replace was successful. False if something went wrong.
     */
    boolean replaceDuringSync(Item existing, Item candidate);

    /**
     * Add items not matching existing instance in model. Requires access to matching methods for each instance.
     * @param item The item that should be added to model.
     * @return True if the item was added. False if not.
     */
    boolean addDuringSync(Item item);
}
