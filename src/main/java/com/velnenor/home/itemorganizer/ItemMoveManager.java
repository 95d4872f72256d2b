package com.velnenor.home.itemorganizer;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * ItemMoveManager takes care of calculating a new layout based on what item is moved around.
 */
public abstract class ItemMoveManager {

    public static final ItemLocation INVALID_ITEM_LOCATION = new ItemLocation(Integer.MAX_VALUE, -1);

    protected final List<AutoMoveEventListener> mListeners = new ArrayList<AutoMoveEventListener>();

    /**
     * Register a listener implementing ItemMoveManager.AutoMoveEventListener for receiving auto
     * move related callbacks.
     *
     * @param listener the related callback listener.
     */
    public void registerListener(AutoMoveEventListener listener) {
        // Null is ignored. Adding the same listener twice makes it be called twice.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    protected final void notifyItemsAutoMoved(List<Item> modifiedItems) {
        // A listener registering another listener from this callback makes the for-each iterator
        // throw ConcurrentModificationException.
        for (AutoMoveEventListener listener : mListeners) {
            listener.onItemsAutoMoved(modifiedItems);
        }
    }

    /**
     * Notifies the move handler that a resize frame has been resized or moved.
     *
     * @param location resize frame location
     */
    public abstract void onResizeFrameResized(ItemLocation location);

    public abstract void onItemDragStarted(int screen, int col, int row, Item item);

    public abstract void onItemDragged(int screenIndex, int col, ItemLocation resizedArea, int mode);

    public abstract void onResizeFramePressed(Item item, int mode);

    public abstract void onDestroy();

    public abstract void reset();

    /**
     * Restores items locations if needed.
     *
     * @param dragStopped whether to force restore items.
     */
    public abstract void restoreLocationsIfNeeded(boolean dragStopped);

    /**
     * Replies whether the current state has moved any items.
     */
    public abstract boolean hasMovedItems();

    /**
     * Notify the move handler that an overflow will cause items to be restored.
     *
     * @return true, if the auto move state should be reset by caller,
     *         i.e. call the move handler to restore locations.
     */
    public boolean handleItemOverflow() {
        // By default the caller is never asked to reset, unless a subclass overrides this.
        return false;
    }

    /**
     * Cancels automatic item move actions.
     */
    public abstract void cancelAutoMove();

    /**
     * Notify the move handler that an item folder has been overlapped.
     */
    public void onItemFolderOverlapped() {
    }

    public interface AutoMoveEventListener {

        /**
         * Called when an automatic move has been performed.
         *
         * @param modifiedItems list of affected items
         */
        public void onItemsAutoMoved(List<Item> modifiedItems);

    }
}
