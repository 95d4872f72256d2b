/*
 * Moves the desktop items a dragged item lands on and puts them back later, all by delayed
 * messages on one Handler. reArrangeItems feeds it the pointer and the dragged cell rect, and
 * schedules a move once the pointer rests, a restore when the rect changes within a pane, and a
 * save when it changes pane. Moves read and write items' rects in place, using a snapshot of the
 * pane's locations taken by saveLocations. Each move tries the item's saved spot first, then the
 * strategies in fixed order, and rolls back on failure. init must run before reArrangeItems, and
 * listeners hear of each finished job.
 */
package com.sonyericsson.home.layer.desktop;

import android.os.Handler;
import android.os.Message;
import android.view.ViewConfiguration;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Manages to auto-move desktop items when drag an item.
 * <p>
 * Make sure to use {@link #reset()} where it is needed.
 */
public class DesktopAutoMoveManager {

    /**
     * Delays in milliseconds for sendEmptyMessageDelayed. Restore and save messages are removed
     * before each resend, so bursts of rect changes closer together than these delays collapse
     * into one job.
     */
    private static final int DELAY_MOVE = ViewConfiguration.getLongPressTimeout();
    private static final int DELAY_RESTORE = 50;
    private static final int DELAY_SAVE = 5;

    /**
     * Message codes for mHandler; each is routed in AutoMoveHandler.handleMessage.
     */
    private static final int MSG_MOVE = 0;
    private static final int MSG_RESTORE = 1;
    private static final int MSG_SAVE = 2;

    /**
     * AutoMove tries strategies in this array order and stops at the first success, so this order,
     * not the switch order in AutoMove, sets priority.
     */
    private static final AutoMoveStrategy[] AUTOMOVE_STRATEGIES = new AutoMoveStrategy[] {
        AutoMoveStrategy.BUMP,
        AutoMoveStrategy.YIELD,
        AutoMoveStrategy.SWAP,
        AutoMoveStrategy.NEAREST };

    private final DesktopModelManager mModelManager;
    private final Grid mGrid;
    private final GridSize mGridSize;
    private final int mTouchSlop;

    /**
     * Last cell rect passed to reArrangeItems. A pane of -1 is treated as no earlier position, so
     * the first rect after it schedules neither a restore nor a save.
     */
    private final DesktopRect mDraggedRect;
    private final AutoMove mAutoMove;
    private final AutoMoveHandler mHandler;

    /**
     * Copies of each pane item's location taken by saveLocations. Later in-place moves of the
     * items leave these copies unchanged, so they stay the targets for restoring.
     */
    private final HashMap<DesktopItem, DesktopRect> mLocationMap;
    /**
     * Items of the snapshot pane, sorted largest area first. Every item here has an entry in
     * mLocationMap, because saveLocations and remove update both together.
     */
    private final ArrayList<DesktopItem> mItemsOnPane;
    private final ArrayList<Listener> mListeners;

    /**
     * Pointer position where it last moved at least the touch slop; set by init.
     */
    private int mPreviousX;
    private int mPreviousY;
    /**
     * Null after init until the next reArrangeItems call sets it. MSG_MOVE is only sent after
     * that, so the strategies always get a direction.
     */
    private DragDirection mDragDirection;

    DesktopAutoMoveManager(DesktopModelManager modelManager, Grid grid,
            GridSize gridSize, int touchSlop) {
        mModelManager = modelManager;
        mGrid = grid;
        mGridSize = gridSize;
        mTouchSlop = touchSlop;

        mDraggedRect = new DesktopRect();
        mAutoMove = new AutoMove();
        mHandler = new AutoMoveHandler();

        mLocationMap = new HashMap<DesktopItem, DesktopRect>();
        mItemsOnPane = new ArrayList<DesktopItem>();
        mListeners = new ArrayList<Listener>();
    }

    /**
     * Call at drag start. Clearing the direction makes the next reArrangeItems pick one even when
     * the pointer has not passed the slop.
     */
    public void init(int originalX, int originalY, int currentPane) {
        mPreviousX = originalX;
        mPreviousY = originalY;
        mDragDirection = null;

        saveLocations(currentPane);
    }

    /**
     * On a rect change, the old pane is read before mDraggedRect is overwritten. If the pane
     * differs, a save is scheduled for the new pane; otherwise a restore is. Removing the pending
     * message first restarts its delay.
     */
    public void reArrangeItems(int currentX, int currentY, DesktopRect draggedRect) {
        if (!mDraggedRect.equals(draggedRect)) {
            int oldPane = mDraggedRect.pane;
            mDraggedRect.set(draggedRect);
            if (oldPane != -1) {
                if (oldPane != draggedRect.pane) {
                    mHandler.removeMessages(MSG_SAVE);
                    mHandler.sendEmptyMessageDelayed(MSG_SAVE, DELAY_SAVE);
                } else {
                    mHandler.removeMessages(MSG_RESTORE);
                    mHandler.sendEmptyMessageDelayed(MSG_RESTORE, DELAY_RESTORE);
                }
            }
        }
        int distanceX = Math.abs(currentX - mPreviousX);
        int distanceY = Math.abs(currentY - mPreviousY);
        // Distances are measured from the last point where the pointer moved at least the touch
        // slop, so the direction follows real movement and is kept while the pointer rests. The
        // move timer is rearmed only while the pointer stays within the touch slop, so items move
        // once the pointer has lingered for the long-press timeout. Faster steps leave any
        // pending move as it is.
        boolean moved = (distanceX >= mTouchSlop || distanceY >= mTouchSlop);
        // A tie goes to the vertical branch. For example, a first call with no movement gives both
        // distances 0, so the direction is UP. Moving from (100,100) to (130,110) gives 30 > 10,
        // so it is RIGHT.
        if (moved || mDragDirection == null) {
            if (distanceX > distanceY) {
                mDragDirection = (currentX > mPreviousX ? DragDirection.RIGHT : DragDirection.LEFT);
            } else {
                mDragDirection = (currentY > mPreviousY ? DragDirection.DOWN : DragDirection.UP);
            }
        }
        if (moved) {
            mPreviousX = currentX;
            mPreviousY = currentY;
        } else {
            mHandler.removeMessages(MSG_MOVE);
            mHandler.sendEmptyMessageDelayed(MSG_MOVE, DELAY_MOVE);
        }
    }

    /**
     * Null and duplicate listeners are ignored. Listeners are called in registration order from
     * handleMessage.
     */
    public void registerListener(Listener listener) {
        if (null != listener && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Drops the item from the snapshot so later restores and moves ignore it. Returns whether it
     * was in the pane list.
     */
    public boolean remove(DesktopItem item) {
        mLocationMap.remove(item);
        return mItemsOnPane.remove(item);
    }

    /**
     * Also cancels a pending move, and clears the listeners, so listeners must be registered again
     * after each reset.
     */
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mDraggedRect.reset();

        mLocationMap.clear();
        mItemsOnPane.clear();
        mListeners.clear();
    }

    /**
     * With force, every displaced item goes back to its saved rect whatever is there. Without
     * force, an item goes back only if neither its saved nor its current rect overlaps the dragged
     * rect, and the saved rect is inside the grid and free of the other items' current rects.
     * Items are handled largest first, so an item restored earlier can block a smaller one.
     */
    public void restoreLocations(boolean force) {
        for (DesktopItem fixedItem : mItemsOnPane) {
            DesktopRect storedRect = mLocationMap.get(fixedItem);
            DesktopRect currentRect = fixedItem.getLocation();
            if (!storedRect.equals(currentRect)) {
                if (force) {
                    currentRect.set(storedRect);
                } else {
                    if (!storedRect.overlaps(mDraggedRect) && !currentRect.overlaps(mDraggedRect)) {
                        // Copies the list without this item, so its own current rect cannot block
                        // its saved spot.
                        ArrayList<DesktopItem> itemsFixed = new ArrayList<DesktopItem>(mItemsOnPane);
                        itemsFixed.remove(fixedItem);
                        if (isLocationEmpty(storedRect, itemsFixed, null)) {
                            currentRect.set(storedRect);
                        }
                        itemsFixed.clear();
                    }
                }
            }
        }
    }

    /**
     * Replaces both the pane list and the location snapshot. Any earlier snapshot is lost, so
     * restore before calling this.
     */
    public void saveLocations(int currentPane) {
        mItemsOnPane.clear();
        mItemsOnPane.addAll(mModelManager.getItemsOnPane(currentPane));

        // store locations of desktop items sorted by area in descending order
        Collections.sort(mItemsOnPane, AREA_COMPARATOR);

        mLocationMap.clear();
        for (DesktopItem item : mItemsOnPane) {
            DesktopRect rect = new DesktopRect();
            rect.set(item.getLocation());
            mLocationMap.put(item, rect);
        }
    }

    /**
     * While the model manager is hinting, its own overlap flag decides, not the item rects.
     */
    private boolean isDraggedRectOverlapped() {
        boolean overlapped = false;
        if (!mModelManager.isHinting()) {
            // Check whether the dragged rect overlaps any item on the pane.
            for (DesktopItem item : mItemsOnPane) {
                overlapped = mDraggedRect.overlaps(item.getLocation());
                if (overlapped) {
                    break;
                }
            }
        } else {
            // While hinting, the model manager knows the overlap state.
            overlapped = mModelManager.isHintOverlapped();
        }
        return overlapped;
    }

    /**
     * Adds the overlapped items in area order, largest first, and returns whether any were found.
     */
    private boolean getOverlappedItems(ArrayList<DesktopItem> itemsOverlapped) {
        for (DesktopItem item : mItemsOnPane) {
            if (mDraggedRect.overlaps(item.getLocation())) {
                itemsOverlapped.add(item);
            }
        }
        return !itemsOverlapped.isEmpty();
    }

    /**
     * Items not overlapped, plus a placeholder item at the dragged rect, form the obstacles. The
     * overlapped items are removed from them because they are the ones to move. Each overlapped
     * item that goes back to its saved spot becomes an obstacle for the rest. On any failure,
     * every overlapped item is reset to its rect from the start of this call, even if some moves
     * had succeeded.
     */
    private boolean autoMoveOverlappedItems(ArrayList<DesktopItem> itemsOverlapped) {
        ArrayList<DesktopItem> itemsFixed = new ArrayList<DesktopItem>(mItemsOnPane);
        itemsFixed.add(new DesktopItem(mDraggedRect));
        itemsFixed.removeAll(itemsOverlapped);

        // Copies of the overlapped items' rects on entry, used only for the rollback.
        HashMap<DesktopItem, DesktopRect> locationMap = new HashMap<DesktopItem, DesktopRect>();
        ArrayList<DesktopItem> itemsToMove = new ArrayList<DesktopItem>();

        for (DesktopItem item : itemsOverlapped) {
            DesktopRect currentRect = item.getLocation();
            DesktopRect rect = new DesktopRect();
            rect.set(currentRect);
            locationMap.put(item, rect);

            // try to move item to the original location
            DesktopRect storedRect = mLocationMap.get(item);
            if (!storedRect.equals(currentRect)
                    && isLocationEmpty(storedRect, itemsFixed, null)) {
                currentRect.set(storedRect);
                itemsFixed.add(item);
            } else {
                itemsToMove.add(item);
            }
        }

        boolean success = false;
        // For example, with three overlapped items and one returned home, two remain. They are
        // first moved as one group that keeps their layout, then one by one, each success becoming
        // an obstacle for the next.
        switch (itemsToMove.size()) {
            case 0:
                success = true;
                break;
            case 1:
                success = mAutoMove.move(itemsToMove.get(0).getLocation(), mDraggedRect,
                        mDragDirection, itemsFixed, null);
                break;
            default:
                success = mAutoMove.move(mDraggedRect, mDragDirection, itemsFixed, itemsToMove);
                if (!success) {
                    for (DesktopItem item : itemsToMove) {
                        success = mAutoMove.move(item.getLocation(), mDraggedRect,
                                mDragDirection, itemsFixed, null);
                        if (!success) {
                            break;
                        }
                        itemsFixed.add(item);
                    }
                }
                break;
        }

        if (!success) {
            for (DesktopItem item : itemsOverlapped) {
                DesktopRect rect = locationMap.get(item);
                item.getLocation().set(rect);
            }
        }

        itemsFixed.clear();
        itemsToMove.clear();
        locationMap.clear();

        return success;
    }

    /**
     * Checks grid bounds, then overlap with the fixed items. For a group of more than one item,
     * rectToCheck is the group's union rect placed at a candidate spot. A fixed item that overlaps
     * that union rect blocks only if it overlaps a member shifted by the same offset, so fixed
     * items may sit in gaps inside the group. For example, a union at col 2 checked at col 4
     * shifts each member two columns right.
     */
    private boolean isLocationEmpty(DesktopRect rectToCheck,
            ArrayList<DesktopItem> itemsFixed, ArrayList<DesktopItem> itemsToMove) {
        if (!isLocationInsideGrid(rectToCheck)) {
            return false;
        }

        DesktopRect itemsRect = null;
        boolean checkInsideItems = (itemsToMove != null && itemsToMove.size() > 1);
        if (checkInsideItems) {
            itemsRect = new DesktopRect();
            for (DesktopItem item : itemsToMove) {
                itemsRect.union(item.getLocation());
            }
        }
        for (DesktopItem itemFixed : itemsFixed) {
            DesktopRect rectFixed = itemFixed.getLocation();
            if (rectFixed.overlaps(rectToCheck)) {
                if (!checkInsideItems) {
                    return false;
                } else {
                    // shift itemsRect so col & row of itemRect == col & row of rect
                    for (DesktopItem item : itemsToMove) {
                        DesktopRect rect = new DesktopRect();
                        rect.set(item.getLocation());
                        rect.col += (rectToCheck.col - itemsRect.col);
                        rect.row += (rectToCheck.row - itemsRect.row);
                        if (rectFixed.overlaps(rect)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * For example, in a 4-column grid a rect with colSpan 2 may start at columns 0 to 2.
     */
    private boolean isLocationInsideGrid(DesktopRect rectToCheck) {
        int MAX_CELL_X = mGridSize.cols - rectToCheck.colSpan;
        int MAX_CELL_Y = mGridSize.rows - rectToCheck.rowSpan;
        return (rectToCheck.col >= 0 && rectToCheck.col <= MAX_CELL_X)
                && (rectToCheck.row >= 0 && rectToCheck.row <= MAX_CELL_Y);
    }

    /**
     * Provides a method to make overlapped items to move.
     */
    private class AutoMove {

        /**
         * Strategies move a copy of the members' union rect. Only on success is every member
         * shifted by the same column and row offset. For example, a union moved from row 2 to row
         * 4 adds 2 to each member's row.
         */
        private boolean move(DesktopRect draggedRect, DragDirection direction,
                ArrayList<DesktopItem> itemsFixed, ArrayList<DesktopItem> itemsToMove) {
            // merge rects of items to move
            DesktopRect itemsRect = new DesktopRect();
            for (DesktopItem item : itemsToMove) {
                itemsRect.union(item.getLocation());
            }

            // try to move merged rect
            DesktopRect movingRect = new DesktopRect();
            movingRect.set(itemsRect);

            boolean success = move(movingRect, draggedRect, direction, itemsFixed, itemsToMove);
            if (success) {
                // move rects of items relative to the new location of merged rect
                for (DesktopItem item : itemsToMove) {
                    DesktopRect rect = item.getLocation();
                    rect.col += (movingRect.col - itemsRect.col);
                    rect.row += (movingRect.row - itemsRect.row);
                }
            }
            return success;
        }

        /**
         * A failing strategy leaves movingRect as it was, so each strategy starts from the item's
         * current position.
         */
        private boolean move(DesktopRect movingRect, DesktopRect draggedRect,
                DragDirection direction, ArrayList<DesktopItem> itemsFixed,
                ArrayList<DesktopItem> itemsToMove) {
            boolean success = false;
            for (AutoMoveStrategy strategy : AUTOMOVE_STRATEGIES) {
                switch (strategy) {
                    case BUMP:
                        success = bump(movingRect, draggedRect, direction, itemsFixed, itemsToMove);
                        break;

                    case SWAP:
                        success = swap(movingRect, draggedRect, direction, itemsFixed, itemsToMove);
                        break;

                    case YIELD:
                        success = yield(movingRect, draggedRect, direction, itemsFixed, itemsToMove);
                        break;

                    case NEAREST:
                        success = nearest(
                                movingRect, draggedRect, direction, itemsFixed, itemsToMove);
                        break;

                    default:
                }

                if (success) {
                    break;
                }
            }
            return success;
        }

        /**
         * Pushes the rect just past the dragged rect in the drag direction, changing one axis
         * only. For example, dragging RIGHT with dragged col 1 and colSpan 2 puts the item at col
         * 3; UP puts its bottom edge just above the dragged rect.
         */
        private boolean bump(DesktopRect movingRect, DesktopRect draggedRect,
                DragDirection direction, ArrayList<DesktopItem> itemsFixed,
                ArrayList<DesktopItem> itemsToMove) {
            int store = -1;
            switch (direction) {
                case UP:
                    store = movingRect.row;
                    movingRect.row = draggedRect.row - movingRect.rowSpan;
                    break;
                case DOWN:
                    store = movingRect.row;
                    movingRect.row = draggedRect.row + draggedRect.rowSpan;
                    break;
                case LEFT:
                    store = movingRect.col;
                    movingRect.col = draggedRect.col - movingRect.colSpan;
                    break;
                case RIGHT:
                    store = movingRect.col;
                    movingRect.col = draggedRect.col + draggedRect.colSpan;
                    break;
                default:
                    break;
            }

            boolean success = isLocationEmpty(movingRect, itemsFixed, itemsToMove);
            if (!success) {
                // restore movingRect
                switch (direction) {
                    case UP:
                    case DOWN:
                        movingRect.row = store;
                        break;
                    case LEFT:
                    case RIGHT:
                        movingRect.col = store;
                        break;
                    default:
                        break;
                }
            }
            return success;
        }

        /**
         * Steps aside across the drag axis, to the side of the dragged rect nearer the item first,
         * then the other side. The strict less-than sends ties to the right or down. For example,
         * with dragged col 2 span 1 and item col 2 span 1, the left col is 1 and the right col is
         * 3, both 1 away, so col 3 is tried first.
         */
        private boolean yield(DesktopRect movingRect, DesktopRect draggedRect,
                DragDirection direction, ArrayList<DesktopItem> itemsFixed,
                ArrayList<DesktopItem> itemsToMove) {
            boolean success = false;
            int store;
            switch (direction) {
                case UP:
                case DOWN:
                    store = movingRect.col;
                    int leftCol = draggedRect.col - movingRect.colSpan;
                    int rightCol = draggedRect.col + draggedRect.colSpan;
                    int distanceLeft = Math.abs(leftCol - movingRect.col);
                    int distanceRight = Math.abs(rightCol - movingRect.col);
                    boolean movingLeft = (distanceLeft < distanceRight);
                    movingRect.col = movingLeft ? leftCol : rightCol;
                    success = isLocationEmpty(movingRect, itemsFixed, itemsToMove);
                    if (!success) {
                        movingRect.col = movingLeft ? rightCol : leftCol;
                        success = isLocationEmpty(movingRect, itemsFixed, itemsToMove);
                    }
                    if (!success) {
                        movingRect.col = store;
                    }
                    break;
                case LEFT:
                case RIGHT:
                    store = movingRect.row;
                    int upRow = draggedRect.row - movingRect.rowSpan;
                    int downRow = draggedRect.row + draggedRect.rowSpan;
                    int distanceUp = Math.abs(upRow - movingRect.row);
                    int distanceDown = Math.abs(downRow - movingRect.row);
                    boolean movingUp = (distanceUp < distanceDown);
                    movingRect.row = movingUp ? upRow : downRow;
                    success = isLocationEmpty(movingRect, itemsFixed, itemsToMove);
                    if (!success) {
                        movingRect.row = movingUp ? downRow : upRow;
                        success = isLocationEmpty(movingRect, itemsFixed, itemsToMove);
                    }
                    if (!success) {
                        movingRect.row = store;
                    }
                    break;
                default:
                    break;
            }
            return success;
        }

        /**
         * The mirror of bump: puts the item on the side the drag came from. For example, dragging
         * DOWN with dragged row 3 and item rowSpan 1 gives row 2.
         */
        private boolean swap(DesktopRect movingRect, DesktopRect draggedRect,
                DragDirection direction, ArrayList<DesktopItem> itemsFixed,
                ArrayList<DesktopItem> itemsToMove) {
            int store = -1;
            switch (direction) {
                case UP:
                    store = movingRect.row;
                    movingRect.row = draggedRect.row + draggedRect.rowSpan;
                    break;
                case DOWN:
                    store = movingRect.row;
                    movingRect.row = draggedRect.row - movingRect.rowSpan;
                    break;
                case LEFT:
                    store = movingRect.col;
                    movingRect.col = draggedRect.col + draggedRect.colSpan;
                    break;
                case RIGHT:
                    store = movingRect.col;
                    movingRect.col = draggedRect.col - movingRect.colSpan;
                    break;
                default:
                    break;
            }

            boolean success = isLocationEmpty(movingRect, itemsFixed, itemsToMove);
            if (!success) {
                // restore movingRect
                switch (direction) {
                    case UP:
                    case DOWN:
                        movingRect.row = store;
                        break;
                    case LEFT:
                    case RIGHT:
                        movingRect.col = store;
                        break;
                    default:
                        break;
                }
            }
            return success;
        }

        /**
         * Scans every in-grid start position row by row and keeps the free one with the smallest
         * grid distance from the current rect. The strict comparison keeps the first found on
         * ties, so the topmost, then leftmost, spot wins. movingRect changes only when a spot is
         * found.
         */
        private boolean nearest(DesktopRect movingRect, DesktopRect draggedRect,
                DragDirection direction, ArrayList<DesktopItem> itemsFixed,
                ArrayList<DesktopItem> itemsToMove) {
            // calculate MAX_CELL_X and MAX_CELL_Y
            int MAX_CELL_X = mGridSize.cols - movingRect.colSpan;
            int MAX_CELL_Y = mGridSize.rows - movingRect.rowSpan;

            DesktopRect candidateRect = new DesktopRect();
            DesktopRect rect = new DesktopRect();
            rect.set(movingRect);

            int distance = Integer.MAX_VALUE;
            boolean success = false;
            for (int cellY = 0; cellY <= MAX_CELL_Y; ++cellY) {
                for (int cellX = 0; cellX <= MAX_CELL_X; ++cellX) {
                    rect.col = cellX;
                    rect.row = cellY;
                    if (isLocationEmpty(rect, itemsFixed, itemsToMove)) {
                        int d = mGrid.calculateDistance(movingRect, rect);
                        if (distance > d) {
                            distance = d;
                            candidateRect.set(rect);
                            success = true;
                        }
                    }
                }
            }
            if (success) {
                movingRect.set(candidateRect);
            }
            return success;
        }
    }

    /**
     * Jobs run on the looper of the thread that created the manager, so listener callbacks run
     * there too.
     */
    private class AutoMoveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Listeners hear of a move only when overlapped items were found and all of them
                // were placed.
                case MSG_MOVE:
                    ArrayList<DesktopItem> itemsOverlapped = new ArrayList<DesktopItem>();
                    if (isDraggedRectOverlapped()
                            && getOverlappedItems(itemsOverlapped)
                            && autoMoveOverlappedItems(itemsOverlapped)) {
                        for (Listener listener : mListeners) {
                            listener.onItemsMoved(mDraggedRect);
                        }
                    }
                    itemsOverlapped.clear();
                    break;
                // Listeners are told after a non-forced restore even if no item moved.
                case MSG_RESTORE:
                    restoreLocations(false);
                    for (Listener listener : mListeners) {
                        listener.onItemsRestored(false);
                    }
                    break;
                // The forced restore uses the old pane's snapshot, so it must run before
                // saveLocations replaces that snapshot with the pane now under the drag.
                case MSG_SAVE:
                    // restore forcibly first
                    restoreLocations(true);
                    for (Listener listener : mListeners) {
                        listener.onItemsRestored(true);
                    }
                    saveLocations(mDraggedRect.pane);
                    for (Listener listener : mListeners) {
                        listener.onItemsSaved(mDraggedRect.pane);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private enum AutoMoveStrategy {
        BUMP, YIELD, SWAP, NEAREST
    }

    private enum DragDirection {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * Callbacks from handleMessage after a move, a restore (forced or not) and a new snapshot of a
     * pane.
     */
    public interface Listener {
        public void onItemsMoved(DesktopRect draggedRect);

        public void onItemsRestored(boolean forced);

        public void onItemsSaved(int pane);
    }

    /**
     * Orders items by cell area, largest first. For example, a 2x2 item against a 1x1 item gives 1
     * - 4 = -3, so the 2x2 item sorts first.
     */
    private static final Comparator<DesktopItem> AREA_COMPARATOR =
            new Comparator<DesktopItem>() {
        @Override
        public int compare(DesktopItem object1, DesktopItem object2) {
            final DesktopRect rect1 = object1.getLocation();
            final DesktopRect rect2 = object2.getLocation();

            int a1 = rect1.colSpan * rect1.rowSpan;
            int a2 = rect2.colSpan * rect2.rowSpan;
            return a2 - a1;
        }
    };
}
