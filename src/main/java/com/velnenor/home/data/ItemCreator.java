package com.velnenor.home.data;

import android.os.Handler;

import java.util.List;

/**
 * Interface for creating/copying items.
 */
public interface ItemCreator {

    /**
     * Listener for result upon a possibly asynchronous creation/copying of an item.
     */
    public interface ResultListener {
        /**
         * Result is ready.
         * @param item the item result
         */
        public void onResult(Item item);

        /**
         * Creation failed.
         * @param error an integer representing the failure
         */
        public void onFailure(int error);
    }

    /**
     * Creates an item with a new id. If there is an already stored version of the item then a copy
     * of that item will be copied into the storage. Otherwise the item will be created if possible.
     *
     * If the item needs to be created/fetched asynchronously this method will return false.
     * The listener will be called upon result. Otherwise the listener will be called and item result
     * returned.
     *
     * @param item The item to be created
     * @param listener The listener to be notified.
     * @param handler The handler to be used for posting the result.
     * @return True if the result is ready when returning, false if the listener will be
     * called asynchronously.
     */
    public boolean create(Item item,
            ResultListener listener, Handler handler);

    /**
     * Creates a copy of an item with a new id. If no copy exists then a new instance will be created
     * instead.
     *
     * This method is always executed synchronously.
     *
     * @param item the item to be created
     * @return The copied item.
     */
    public Item createItem(Item item);

    /**
     * Copy method that returns a new instance to the same content/class of the item.
     *
     * This method is always executed synchronously.
     *
     * @param item The item to be copied
     * @return A copy the item without an id.
     */
    public Item copyItem(Item item);

    /**
     * Creates a list of items with new ids, reuses items in the database where possible.
     *
     * This method is always executed synchronously.
     *
     * @param items The items list to be created.
     * @return The created items or null.
     */
    public List<Item> createItemsSync(List<Item> items);

    /**
     * Copy an item, the returned item will have the same id as the item passed as argument.
     *
     * @param item The item to be copied.
     * @param listener To be notified if the copy must be done asynchronously.
     * @param handler Optional, for posting the result of copy async.
     * @return True if the result is ready when returning, false otherwise.
     */
    public boolean copy(Item item, ResultListener listener, Handler handler);

    /**
     * Create a FolderItem with new id from a list of other items.
     *
     * This method is always executed synchronously.
     *
     * @param items Page ordered items
     * @return FolderItem created
     */
    public FolderItem createFolder(List<Item> items);

    /**
     * Add the item into a folder.
     *
     * @param item The item to add.
     * @param folder the folder hold the folder id.
     * @param listener The listener to be notified upon result.
     * @param handler The handler to be used for posting the result.
     * @return true upon success. False if the notification will be asynchronous or the creation
     * failed.
     */
    public boolean addItemToFolder(Item item, Item folder, ResultListener listener, Handler handler);

    /**
     * Permanently destroys an item, deleting all data of the item.
     * This operation is not possible to undo.
     * @param item The item to destroy.
     */
    public void destroyItem(Item item);
}
