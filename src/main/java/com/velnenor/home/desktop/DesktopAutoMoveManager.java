/*
 * Keeps the other items on a desktop page out of the way of an item being dragged or resized. A
 * drag or resize start snapshots the page's items, largest area first, and copies their locations;
 * later updates record the dragged rectangle and a direction, and post delayed messages to
 * AutoMoveHandler. The handler either pushes overlapping items aside (trying their saved spots
 * first), returns displaced items to saved spots once those are free, or, after a page switch,
 * restores everything and snapshots the new page. Items' live ItemLocation objects are changed in
 * place and listeners hear of it through notifyItemsAutoMoved; reset and onDestroy drop pending
 * messages and snapshots.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.ViewConfiguration;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.itemorganizer.ItemMoveManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager for taking care of auto-moving items on the {@link Desktop}.
 */
public final class DesktopAutoMoveManager extends ItemMoveManager {

    /**
     * Orders by descending area so bigger items are handled first: for a 2x2 and a 1x1 item it
     * returns 1 - 4 = -3, putting the 2x2 first. Items without a location compare as equal.
     */
    private static final Comparator<Item> sAreaComparator = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            ItemLocation loc1 = item1.mLocation;
            ItemLocation loc2 = item2.mLocation;

            if (loc1 == null || loc2 == null) {
                return 0;
            }

            // Compare sizes
            GridRect size1 = loc1.grid;
            GridRect size2 = loc2.grid;
            int area1 = size1.colSpan * size1.rowSpan;
            int area2 = size2.colSpan * size2.rowSpan;

            return area2 - area1;
        }
    };

    /**
     * Message codes for AutoMoveHandler; each send is preceded by removing pending messages of
     * that code, so at most one of each kind is queued.
     */
    private static final int DRAG_UPDATE_AUTO_MOVE = 0;
    private static final int DRAG_UPDATE_RESTORE = 1;
    private static final int DRAG_UPDATE_PACK = 2;

    public static final class DragDirection {
        public static final int UP = 1;
        public static final int DOWN = 2;
        public static final int LEFT = 3;
        public static final int RIGHT = 4;
    }

    private final Grid mGrid;
    private final DesktopModel mModel;
    private final DesktopAutoMover mAutoMover;
    private AutoMoveHandler mHandler;
    /**
     * Saved locations keyed by item unique id, copied at snapshot time so later in-place moves
     * leave them unchanged.
     */
    private final LongSparseArray<ItemLocation> mItemLocationMap;
    /**
     * Owned copy that is updated through set and never reassigned, so the handler always reads the
     * latest dragged rectangle; its page tells the pack step which page to snapshot.
     */
    final ItemLocation mDraggedItemLocation;
    /**
     * Snapshot of the current page's items in descending area order; both move passes and the
     * handler iterate only these.
     */
    final List<Item> mItemsOnPage;
    private final int mTouchSlop;

    private boolean mHasMovedItems = false;
    /**
     * Last inferred direction, handed to DesktopAutoMover; neither reset nor a new drag clears it.
     */
    private int mDragDirection = DragDirection.UP;

    private int mPreviousX;
    private int mPreviousY;

    /**
     * @param grid The default grid.
     * @param model The desktop model to save items in.
     */
    public DesktopAutoMoveManager(Context context, Grid grid, DesktopModel model) {
        mGrid = grid;
        mModel = model;

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();

        mDraggedItemLocation = ItemLocation.copy(INVALID_ITEM_LOCATION);

        mAutoMover = new DesktopAutoMover(mGrid);
        mItemLocationMap = new LongSparseArray<>();
        mItemsOnPage = new ArrayList<>();
        // Holds the manager weakly, so queued delayed messages do not keep it alive.
        mHandler = new AutoMoveHandler(this);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending message, so no delayed move runs after teardown.
        mHandler.removeCallbacksAndMessages(null);
        mItemLocationMap.clear();
        mItemsOnPage.clear();
        mListeners.clear();
    }

    @Override
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);

        mHasMovedItems = false;
        mPreviousX = 0;
        mPreviousY = 0;

        mItemLocationMap.clear();
        mItemsOnPage.clear();
    }

    @Override
    public boolean hasMovedItems() {
        return mHasMovedItems;
    }

    @Override
    public void cancelAutoMove() {
        // Drops pending moves and restores, then queues an immediate restore pass that returns
        // displaced items whose saved spots are free.
        mHandler.removeMessages(DRAG_UPDATE_AUTO_MOVE);
        mHandler.removeMessages(DRAG_UPDATE_RESTORE);
        mHandler.sendEmptyMessage(DRAG_UPDATE_RESTORE);
    }

    /**
     * Stores item locations for all items currently on the given page in the
     * desktop, sorted by descending area. These are used to restore item positions
     * later on.
     */
    final void saveLocations(int page) {
        // The snapshot is rebuilt completely, so items and saved locations from a previous page
        // are forgotten.
        mItemsOnPage.clear();
        mItemsOnPage.addAll(mModel.getItemsOnPage(page));
        Collections.sort(mItemsOnPage, sAreaComparator);

        mItemLocationMap.clear();

        for (Item item : mItemsOnPage) {
            mItemLocationMap.put(item.mUniqueId, ItemLocation.copy(item.mLocation));
        }
    }

    @Override
    public void restoreLocationsIfNeeded(boolean wasDroppedOnDesktop) {
        List<Item> affectedItems = new ArrayList<>();

        for (Item item : mItemsOnPage) {
            // Attempt to restore the item's location in case it was affected by auto-move
            ItemLocation savedLoc = mItemLocationMap.get(item.mUniqueId);
            ItemLocation currentLoc = item.mLocation;

            // Items without a saved entry, or already at their saved spot, need nothing.
            if (savedLoc == null || savedLoc.equals(currentLoc)) {
                continue;
            }

            // A drop, or a page switch through the pack message, returns every displaced item
            // unconditionally.
            if (wasDroppedOnDesktop) {
                // Restore any moved ItemLocations affected by auto-move
                currentLoc.set(savedLoc);
                affectedItems.add(item);
            } else {
                // During a drag, an item whose saved or current spot touches the dragged rectangle
                // is left where it is.
                if (savedLoc.overlaps(mDraggedItemLocation) || currentLoc.overlaps(
                        mDraggedItemLocation)) {
                    continue;
                }

                // We check if the previous position is vacant, and if it is
                // then we go ahead and move items there
                List<ItemLocation> occupiedLocations = new ArrayList<>(mItemsOnPage.size());
                for (Item itemLoc : mItemsOnPage) {
                    occupiedLocations.add(itemLoc.mLocation);
                }

                // Remove our current ItemLocation since we are going to move it to the saved one
                occupiedLocations.remove(item.mLocation);
                // The dragged rectangle is not in this list, but the overlap check above already
                // keeps savedLoc clear of it.
                if (DesktopAutoMover.isLocationVacant(savedLoc, occupiedLocations, null, mGrid)) {
                    currentLoc.set(savedLoc);
                    affectedItems.add(item);
                }
                occupiedLocations.clear();
            }
        }

        if (!affectedItems.isEmpty()) {
            notifyItemsAutoMoved(affectedItems);
        }
    }

    @Override
    public void onItemDragStarted(int x, int y, int page, Item draggedItem) {
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);
        // Only the page comes from the start; the rectangle is filled in by the first
        // onItemDragged update.
        mDraggedItemLocation.page = page;
        mHasMovedItems = false;
        mPreviousX = x;
        mPreviousY = y;
        saveLocations(page);
    }

    @Override
    public void onItemDragged(int x, int y, ItemLocation draggedItemLocation, int orientation) {
        // Handled once per new rectangle: a new page posts a pack after 5 ms, a move within the
        // page posts an immediate restore pass.
        if (!mDraggedItemLocation.equals(draggedItemLocation)) {
            int oldPage = mDraggedItemLocation.page;
            mDraggedItemLocation.set(draggedItemLocation);
            if (oldPage != draggedItemLocation.page) {
                // Just switched page.
                mHandler.removeMessages(DRAG_UPDATE_PACK);
                mHandler.sendEmptyMessageDelayed(DRAG_UPDATE_PACK, 5);
            } else {
                mHandler.removeMessages(DRAG_UPDATE_RESTORE);
                mHandler.sendEmptyMessage(DRAG_UPDATE_RESTORE);
            }
        }

        int dx = Math.abs(x - mPreviousX);
        int dy = Math.abs(y - mPreviousY);
        // The direction changes only on small steps, with both deltas under the touch slop; larger
        // jumps keep the old direction. A step of dx 3, dy 1 to the right gives RIGHT, and ties go
        // to the vertical axis.
        if (dx < mTouchSlop && dy < mTouchSlop) {
            if (dx > dy) {
                mDragDirection = (x > mPreviousX)
                        ? DragDirection.RIGHT : DragDirection.LEFT;
            } else {
                mDragDirection = (y > mPreviousY)
                        ? DragDirection.DOWN : DragDirection.UP;
            }
        }

        // We now need to iterate through our items to check if something needs to be moved,
        // which is done after a delay
        int magnitudeThreshold = Math.max(mTouchSlop / 20, 1);
        // Each such move restarts the 200 ms timer, so auto-move runs only after 200 ms without
        // one; with a touch slop of 24 px the threshold is max(24 / 20, 1) = 1 px.
        if (dx > magnitudeThreshold || dy > magnitudeThreshold) {
            mHandler.removeMessages(DRAG_UPDATE_AUTO_MOVE);
            mHandler.sendEmptyMessageDelayed(DRAG_UPDATE_AUTO_MOVE, 200);
        }

        mPreviousX = x;
        mPreviousY = y;
    }

    @Override
    public void onResizeFramePressed(Item item, int page) {
        // Same snapshot as a drag start, but the dragged rectangle begins as the item's own
        // location.
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(item.mLocation);
        mHasMovedItems = false;

        saveLocations(page);

        // The resized item is taken out of both the map and the list, so it is never moved or
        // restored itself.
        mItemLocationMap.remove(item.mUniqueId);
        mItemsOnPage.remove(item);
    }

    @Override
    public void onResizeFrameResized(ItemLocation location) {
        if (!mDraggedItemLocation.equals(location)) {
            GridRect currentGridLoc = mDraggedItemLocation.grid;
            GridRect resizedToGridLoc = location.grid;

            // Only the greatest change, either in rows or in columns, decides the direction.
            boolean changedPosition = resizedToGridLoc.col != currentGridLoc.col
                    || resizedToGridLoc.row != currentGridLoc.row;
            if (changedPosition) {
                // Row 2 to 3 and col 4 to 3 give rowChange 1 and colChange -1; equal magnitudes
                // favour rows, so the direction becomes DOWN.
                int rowChange = resizedToGridLoc.row - currentGridLoc.row;
                int colChange = resizedToGridLoc.col - currentGridLoc.col;
                if (rowChange != 0 && Math.abs(rowChange) >= Math.abs(colChange)) {
                    mDragDirection = (rowChange > 0)
                            ? DragDirection.DOWN : DragDirection.UP;
                } else if (colChange != 0 && Math.abs(colChange) >= Math.abs(rowChange)) {
                    mDragDirection = (colChange > 0)
                            ? DragDirection.RIGHT : DragDirection.LEFT;
                }
            } else {
                // With the corner unchanged, span changes decide: growing rowSpan from 1 to 3
                // gives DOWN, shrinking colSpan from 3 to 1 with rowSpan unchanged gives LEFT.
                int rowSpanChange = resizedToGridLoc.rowSpan - currentGridLoc.rowSpan;
                int colSpanChange = resizedToGridLoc.colSpan - currentGridLoc.colSpan;
                if (rowSpanChange != 0 && Math.abs(rowSpanChange) >= Math.abs(colSpanChange)) {
                    mDragDirection = (rowSpanChange > 0)
                            ? DragDirection.DOWN : DragDirection.UP;
                } else if (colSpanChange != 0 && Math.abs(colSpanChange) >= Math.abs(rowSpanChange)) {
                    mDragDirection = (colSpanChange > 0)
                            ? DragDirection.RIGHT : DragDirection.LEFT;
                }
            }

            mDraggedItemLocation.set(location);

            // The restore at 50 ms is due before the auto-move at 200 ms, so items the resize no
            // longer covers go home before new overlaps are resolved.
            mHandler.removeMessages(DRAG_UPDATE_AUTO_MOVE);
            mHandler.sendEmptyMessageDelayed(DRAG_UPDATE_AUTO_MOVE, 200);

            mHandler.removeMessages(DRAG_UPDATE_RESTORE);
            mHandler.sendEmptyMessageDelayed(DRAG_UPDATE_RESTORE, 50);
        }
    }

    /**
     * Moves all items currently overlapping the dragged item back to their saved locations
     * if these are vacant, otherwise out of the way of the dragged item, if possible.
     *
     * @return true if one or more items were moved.
     */
    final boolean autoMoveOverlappedItems(List<Item> items) {
        // Occupied set: every snapshot item's current spot plus the dragged rectangle, minus the
        // overlapping items placed in this pass.
        List<ItemLocation> occupiedLocations = new ArrayList<>();
        for (Item item : mItemsOnPage) {
            occupiedLocations.add(item.mLocation);
        }
        occupiedLocations.add(mDraggedItemLocation);
        // Remove the items we've affected in case we can restore their loc
        for (Item item : items) {
            occupiedLocations.remove(item.mLocation);
        }

        boolean moved = false;
        boolean restored = false;

        Map<ItemLocation, ItemLocation> originalToTargetLocations = new HashMap<>();

        for (Item item : items) {
            // Attempt to restore the item's saved location if it is vacant
            ItemLocation originalLoc = item.mLocation;
            ItemLocation savedLoc = mItemLocationMap.get(item.mUniqueId);

            // A restored item is added back to the occupied set at once, so later items in the
            // same pass cannot claim its spot.
            if (savedLoc != null && !savedLoc.equals(originalLoc)
                    && DesktopAutoMover.isLocationVacant(savedLoc, occupiedLocations, null, mGrid)) {
                originalLoc.set(savedLoc);
                occupiedLocations.add(originalLoc);
                restored = true;
            } else {
                // Items that cannot go home are moved on copies keyed by their live location; the
                // live objects change only if the whole move succeeds.
                originalToTargetLocations.put(originalLoc, ItemLocation.copy(originalLoc));
            }
        }

        // The list of items we got contained items that we cannot restore.
        if (!originalToTargetLocations.isEmpty()) {
            List<ItemLocation> originalLocations =
                    new ArrayList<>(originalToTargetLocations.values());

            boolean success = true;
            switch (originalLocations.size()) {
                case 0:
                    // Not getting here, there must be at least one overlapping item to get here
                    break;
                case 1:
                    // Single overlapping item is moved out of the way of the dragged
                    // item's target location.
                    ItemLocation targetLocation = originalLocations.get(0);
                    // A lone item is shifted away from the dragged rectangle in the drag
                    // direction, avoiding occupied spots.
                    success = mAutoMover.move(targetLocation, mDraggedItemLocation, mDragDirection,
                            occupiedLocations, null);
                    break;
                default:
                    // More than one overlapping item; if moving them together fails, the
                    // overlapping items are moved one by one.
                    success = mAutoMover.move(mDraggedItemLocation, mDragDirection,
                            occupiedLocations, originalLocations);
                    if (!success) {
                        for (ItemLocation itemLocation : originalLocations) {
                            success = mAutoMover.move(itemLocation, mDraggedItemLocation,
                                    mDragDirection, occupiedLocations, null);
                            if (success) {
                                occupiedLocations.add(itemLocation);
                            } else {
                                break;
                            }
                        }
                    }
                    break;
            }

            // On failure no live location changes, though restorations made earlier in this pass
            // stay in place.
            if (success) {
                moved = true;
                for (Map.Entry<ItemLocation, ItemLocation> entry
                        : originalToTargetLocations.entrySet()) {
                    entry.getKey().set(entry.getValue());
                }
            }

            originalLocations.clear();
        }

        // Stays true until reset, onItemDragStarted or onResizeFramePressed clears it.
        mHasMovedItems |= moved || restored;

        occupiedLocations.clear();
        originalToTargetLocations.clear();

        return moved || restored;
    }

    /**
     * Handler to handle messages to update items.
     */
    public static final class AutoMoveHandler extends Handler {

        private final WeakReference<DesktopAutoMoveManager> mManager;

        public AutoMoveHandler(DesktopAutoMoveManager manager) {
            mManager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            DesktopAutoMoveManager manager = mManager.get();
            // Messages still queued after the manager has been collected are ignored.
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case DRAG_UPDATE_AUTO_MOVE:
                    // Overlap is checked against every snapshot item; listeners get the whole
                    // overlapping list only when something was actually moved or restored.
                    List<Item> overlappingItems = new ArrayList<>();
                    for (Item item : manager.mItemsOnPage) {
                        ItemLocation itemLocation = item.mLocation;
                        if (manager.mDraggedItemLocation.overlaps(itemLocation)) {
                            overlappingItems.add(item);
                        }
                    }
                    if (!overlappingItems.isEmpty()) {
                        if (manager.autoMoveOverlappedItems(overlappingItems)) {
                            manager.notifyItemsAutoMoved(overlappingItems);
                        }
                    }
                    break;

                case DRAG_UPDATE_RESTORE:
                    manager.restoreLocationsIfNeeded(false);
                    break;

                case DRAG_UPDATE_PACK:
                    // The old page's items are returned first, then the snapshot is retaken for
                    // the page now under the dragged rectangle.
                    manager.restoreLocationsIfNeeded(true);
                    manager.saveLocations(manager.mDraggedItemLocation.page);
                    break;

                default:
                    break;
            }
        }
    }
}
