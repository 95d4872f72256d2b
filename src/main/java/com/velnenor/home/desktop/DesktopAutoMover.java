package com.velnenor.home.desktop;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.itemorganizer.ItemMoveManager;

import java.util.List;

/**
 * Utility class that handles automatically move items after an auto move in a desktop view.
 */
public final class DesktopAutoMover {

    /**
     * The different strategies for automatically moving items.
     * The strategies are applied in order of its priority and if none of them suits, the move
     * fails.
     */
    static final class AutoMoveStrategy {

        /**
         * AutoMove in which the items will be bumped (moved far enough so that the new and the old
         * positions don't overlap) in the main axis of their movement, which is defined by the
         * {@link DesktopAutoMoveManager.DragDirection}.
         * <ul>
         * <li>DRAG_RIGHT: bumps item to the right</li>
         * <li>DRAG_LEFT: bumps item to the left</li>
         * <li>DRAG_UP: bumps item to up</li>
         * <li>DRAG_DOWN: bumps item to down</li>
         * </ul>
         * Grid example, where a drag item D bumps item A to the right:
         *   -------------------------
         *   |   | D | A |   |   |   |
         *   -------------------------
         */
        public static final int BUMP = 1;

        /**
         * AutoMove in which the items will be yielded and moved in the cross axis of their
         * movement, which is defined by the {@link DesktopAutoMoveManager.DragDirection}.
         * The order in which the items will try to move after being yielded is defined by how far
         * it has to go in this axis; the closer side is tried first.
         * <ul>
         * <li>DRAG_LEFT: yield items to up or down</li>
         * <li>DRAG_RIGHT: yield items to up or down</li>
         * <li>DRAG_UP: yield items to left or right</li>
         * <li>DRAG_DOWN: yield items to left or right</li>
         * </ul>
         */
        public static final int YIELD = 2;

        /**
         * AutoMove in which the items will be swapped in the main axis of their movement, which is
         * defined by the {@link DesktopAutoMoveManager.DragDirection}.
         * <ul>
         * <li>DRAG_RIGHT: DragItem becomes the right item</li>
         * <li>DRAG_LEFT: DragItem becomes the left item</li>
         * <li>DRAG_UP: DragItem becomes the up item</li>
         * <li>DRAG_DOWN: DragItem becomes the down item</li>
         * </ul>
         */
        public static final int SWAP = 3;

        /**
         * AutoMove in which the item is moved to the nearest location that fits the drag item. The
         * distance between the locations is calculated using the center of both items. For grid
         * locations that have the same distance, the first checked location wins. The locations
         * are checked row by row.
         */
        public static final int NEAREST = 4;

        /**
         * Only holds constants and is never instantiated.
         */
        private AutoMoveStrategy() {
            /* Do nothing */
        }
    }

    /** AutoMove strategies are executed in the order of this list */
    private static final int[] AUTOMOVE_STRATEGIES = new int[] {
        AutoMoveStrategy.BUMP,
        AutoMoveStrategy.YIELD,
        AutoMoveStrategy.SWAP,
        AutoMoveStrategy.NEAREST,
    };

    /**
     * The current {@link Grid}.
     */
    private final Grid mGrid;

    /**
     * Constructor.
     *
     * @param grid the current {@link Grid}.
     */
    public DesktopAutoMover(Grid grid) {
        mGrid = grid;
    }

    /**
     * Performs an auto move and updates the grid location of the active locations if
     * success.
     *
     * @param dragRect the dragRect of the location that is being dragged. When autoMoving multiple
     * items, the dragRect is the smallest rect that can contain all of them.
     * @param direction the direction in which the items may be moved.
     * @param inactiveLocations a list of all locations which are not currently being dragged.
     * @param activeLocations a list of all locations which are currently being dragged.
     * @return true if success.
     */
    public final boolean move(ItemLocation dragRect, int direction, List<ItemLocation>
            inactiveLocations, List<ItemLocation> activeLocations) {
        // With no active items there is nothing to move, and the list's first element is needed
        // below.
        if (activeLocations.isEmpty()) {
            return false;
        }

        // Starts from a copy so the union does not change the first active location; including it
        // again in the loop leaves the union unchanged.
        ItemLocation groupRect = ItemLocation.copy(activeLocations.get(0));
        for (ItemLocation rect : activeLocations) {
            groupRect.union(rect);
        }

        // groupRect keeps the position before the move, so the delta can be computed after
        // success.
        ItemLocation newGroupRect = ItemLocation.copy(groupRect);
        // The caller's dragRect serves as the reference position, and a copy of the group's
        // bounding rect is what gets moved, so the strategies place the whole group relative to
        // dragRect.
        boolean result = move(newGroupRect, dragRect, direction, inactiveLocations, activeLocations);
        if (result) {
            for (ItemLocation location : activeLocations) {
                // Every active location gets the same row and column delta, so the items keep
                // their layout relative to one another.
                location.grid.col += newGroupRect.grid.col - groupRect.grid.col;
                location.grid.row += newGroupRect.grid.row - groupRect.grid.row;
            }
        }
        return result;
    }


    /**
     * Performs an auto move and updates the grid location and grid span of the active locations if
     * success.
     *
     * @param dragRect the dragRect of the location that is being dragged. When autoMoving multiple
     * items, the dragRect is the smallest rect that can contain all of them.
     * @param originalRect the original position of dragRect.
     * @param direction the direction in which the items may be moved.
     * @param inactiveLocations a list of all locations which are not currently being dragged.
     * @param activeLocations a list of all locations which are currently being dragged.
     * @return true if success.
     */
    public final boolean move(ItemLocation dragRect, ItemLocation originalRect, int direction,
            List<ItemLocation> inactiveLocations, List<ItemLocation> activeLocations) {

        // Also marks the NEAREST scan as having found a position; it is still false there because
        // every earlier strategy failed.
        boolean moved = false;
        // Each strategy that fails restores dragRect to the position it had on entry, so the next
        // strategy starts from the same place. The loop stops at the first strategy that finds a
        // vacant position.
        for (int strategy : AUTOMOVE_STRATEGIES) {
            switch (strategy) {
                case AutoMoveStrategy.BUMP:
                    GridRect dragged = dragRect.grid;
                    GridRect original = originalRect.grid;
                    // Only the coordinate on the drag axis changes, so only that one is saved and
                    // restored below.
                    int oldCol = 0;
                    int oldRow = 0;
                    switch (direction) {
                        case DesktopAutoMoveManager.DragDirection.UP:
                            oldRow = dragged.row;
                            // Places the rect directly above the original with no overlap.
                            // Example: original row 2, dragged rowSpan 1 gives row 1; moving down
                            // with original rowSpan 2 gives row 4.
                            dragged.row = original.row - dragged.rowSpan;
                            break;
                        case DesktopAutoMoveManager.DragDirection.DOWN:
                            oldRow = dragged.row;
                            dragged.row = original.row + original.rowSpan;
                            break;
                        case DesktopAutoMoveManager.DragDirection.LEFT:
                            oldCol = dragged.col;
                            dragged.col = original.col - dragged.colSpan;
                            break;
                        case DesktopAutoMoveManager.DragDirection.RIGHT:
                            oldCol = dragged.col;
                            dragged.col = original.col + original.colSpan;
                            break;
                    }
                    moved = isLocationVacant(dragRect, inactiveLocations, activeLocations, mGrid);
                    if (!moved) {
                        switch (direction) {
                            case DesktopAutoMoveManager.DragDirection.UP:
                            case DesktopAutoMoveManager.DragDirection.DOWN:
                                dragged.row = oldRow;
                                break;
                            case DesktopAutoMoveManager.DragDirection.LEFT:
                            case DesktopAutoMoveManager.DragDirection.RIGHT:
                                dragged.col = oldCol;
                                break;
                        }
                    }
                    break;
                case AutoMoveStrategy.YIELD:
                    GridRect yieldDragged = dragRect.grid;
                    GridRect yieldOriginal = originalRect.grid;
                    switch (direction) {
                        case DesktopAutoMoveManager.DragDirection.UP:
                        case DesktopAutoMoveManager.DragDirection.DOWN:
                            int oldYieldCol = yieldDragged.col;
                            // For UP and DOWN the yield happens along columns, so up and down hold
                            // the columns just left and just right of the original.
                            int up = yieldOriginal.col - yieldDragged.colSpan;
                            int down = yieldOriginal.col + yieldOriginal.colSpan;
                            // The nearer column is tried first, and a tie goes to down. Example:
                            // original col 3, colSpan 2, dragged col 3, colSpan 1 gives up 2 and
                            // down 5, and col 2 is tried first.
                            boolean upIsCloser = Math.abs(up - yieldDragged.col)
                                    < Math.abs(down - yieldDragged.col);
                            yieldDragged.col = upIsCloser ? up : down;
                            moved = isLocationVacant(dragRect, inactiveLocations, activeLocations,
                                    mGrid);
                            if (!moved) {
                                yieldDragged.col = upIsCloser ? down : up;
                                moved = isLocationVacant(dragRect, inactiveLocations,
                                        activeLocations, mGrid);
                            }
                            if (!moved) {
                                yieldDragged.col = oldYieldCol;
                            }
                            break;
                        case DesktopAutoMoveManager.DragDirection.LEFT:
                        case DesktopAutoMoveManager.DragDirection.RIGHT:
                            int oldYieldRow = yieldDragged.row;
                            int left = yieldOriginal.row - yieldDragged.rowSpan;
                            int right = yieldOriginal.row + yieldOriginal.rowSpan;
                            boolean leftIsCloser = Math.abs(left - yieldDragged.row)
                                    < Math.abs(right - yieldDragged.row);
                            yieldDragged.row = leftIsCloser ? left : right;
                            moved = isLocationVacant(dragRect, inactiveLocations, activeLocations,
                                    mGrid);
                            if (!moved) {
                                yieldDragged.row = leftIsCloser ? right : left;
                                moved = isLocationVacant(dragRect, inactiveLocations,
                                        activeLocations, mGrid);
                            }
                            if (!moved) {
                                yieldDragged.row = oldYieldRow;
                            }
                            break;
                    }
                    break;
                case AutoMoveStrategy.SWAP:
                    GridRect swapDragged = dragRect.grid;
                    GridRect swapOriginal = originalRect.grid;
                    int oldSwapCol = 0;
                    int oldSwapRow = 0;
                    switch (direction) {
                        case DesktopAutoMoveManager.DragDirection.UP:
                            oldSwapRow = swapDragged.row;
                            // Puts the rect on the side opposite to BUMP, so an upward drag lands
                            // just below the original.
                            swapDragged.row = swapOriginal.row + swapOriginal.rowSpan;
                            break;
                        case DesktopAutoMoveManager.DragDirection.DOWN:
                            oldSwapRow = swapDragged.row;
                            swapDragged.row = swapOriginal.row - swapDragged.rowSpan;
                            break;
                        case DesktopAutoMoveManager.DragDirection.LEFT:
                            oldSwapCol = swapDragged.col;
                            swapDragged.col = swapOriginal.col + swapOriginal.colSpan;
                            break;
                        case DesktopAutoMoveManager.DragDirection.RIGHT:
                            oldSwapCol = swapDragged.col;
                            swapDragged.col = swapOriginal.col - swapDragged.colSpan;
                            break;
                    }
                    moved = isLocationVacant(dragRect, inactiveLocations, activeLocations, mGrid);
                    if (!moved) {
                        switch (direction) {
                            case DesktopAutoMoveManager.DragDirection.UP:
                            case DesktopAutoMoveManager.DragDirection.DOWN:
                                swapDragged.row = oldSwapRow;
                                break;
                            case DesktopAutoMoveManager.DragDirection.LEFT:
                            case DesktopAutoMoveManager.DragDirection.RIGHT:
                                swapDragged.col = oldSwapCol;
                                break;
                        }
                    }
                    break;
                case AutoMoveStrategy.NEAREST:
                    // When the rect is wider or taller than the grid, the bound is negative, the
                    // scan does not run and NEAREST fails.
                    final int maxCol = mGrid.mCols - dragRect.grid.colSpan;
                    final int maxRow = mGrid.mRows - dragRect.grid.rowSpan;
                    int nearestDist = Integer.MAX_VALUE;
                    // Starts as the invalid location and is overwritten only when a vacant
                    // position is found; dragRect is left untouched otherwise.
                    ItemLocation nearestPos = ItemLocation.copy(ItemMoveManager.INVALID_ITEM_LOCATION);
                    // Scans with a copy so that dragRect keeps its position as the distance
                    // reference during the whole search.
                    ItemLocation checkPos = ItemLocation.copy(dragRect);
                    for (int yPos = 0; yPos <= maxRow; yPos++) {
                        for (int xPos = 0; xPos <= maxCol; xPos++) {
                            checkPos.grid.col = xPos;
                            checkPos.grid.row = yPos;
                            if (isLocationVacant(checkPos, inactiveLocations, activeLocations,
                                    mGrid)) {
                                // The center is computed as (col * 2 + span) * cellSize / 2 rather
                                // than col * cellSize + span * cellSize / 2, so an odd span keeps
                                // its half cell under integer division. Example: col 1, colSpan 1,
                                // cell width 100 gives (2 + 1) * 100 / 2 = 150, the middle of the
                                // second column.
                                int dist = mGrid.calculateDistance(
                                        (dragRect.grid.col * 2 + dragRect.grid.colSpan) *
                                                mGrid.mCellWidth / 2,
                                        (dragRect.grid.row * 2 + dragRect.grid.rowSpan) *
                                                mGrid.mCellHeight / 2,
                                        checkPos.grid.col, checkPos.grid.row,
                                        checkPos.grid.colSpan, checkPos.grid.rowSpan);
                                // Strict comparison keeps the first vacant position found at a
                                // given distance, so on ties the upper row, then the left column,
                                // wins.
                                if (nearestDist > dist) {
                                    nearestDist = dist;
                                    nearestPos.set(checkPos);
                                    moved = true;
                                }
                            }
                        }
                    }
                    if (moved) {
                        dragRect.set(nearestPos);
                    }
                    break;
            }

            if (moved) {
                break;
            }
        }

        return moved;
    }

    /**
     * Checks if all {@link ItemLocation}s in the collection is vacant in the desktop grid.
     *
     * @param dragRect the dragRect of the location that is being dragged. When autoMoving multiple
     * items, the dragRect is the smallest rect that can contain all of them.
     * @param occupiedLocations a list of all locations which are not currently being dragged.
     * @param activeLocations a list of all locations which are currently being dragged.
     * @param grid is the desktop grid
     * @return true if the location is vacant.
     */
    public static boolean isLocationVacant(ItemLocation dragRect, List<ItemLocation>
            occupiedLocations, List<ItemLocation> activeLocations, Grid grid) {
        // The location must lie within the grid
        int maxCol = grid.mCols - dragRect.grid.colSpan;
        int maxRow = grid.mRows - dragRect.grid.rowSpan;

        // The rect must lie completely inside the grid. Example: 4 columns and colSpan 2 allow col
        // 0 to 2.
        boolean viewable = dragRect.grid.col >= 0 && dragRect.grid.col <= maxCol
                && dragRect.grid.row >= 0
                && dragRect.grid.row <= maxRow;

        if (!viewable) {
            return false;
        }

        //  Check inactive items for an overlap with the dragged items.
        boolean isGroup = activeLocations != null && activeLocations.size() > 1;
        ItemLocation groupRect = null;
        if (isGroup) {
            // Union of the dragged items at their current positions, used as the reference for the
            // offset of each child.
            groupRect = ItemLocation.copy(activeLocations.get(0));
            for (ItemLocation rect : activeLocations) {
                groupRect.union(rect);
            }
        }
        for (ItemLocation rect : occupiedLocations) {
            if (rect.overlaps(dragRect)) {
                // A single dragged item fills its whole rect, so any overlap with an inactive item
                // blocks the location.
                if (!isGroup) {
                    return false;
                } else {
                    // Check each of the dragged items for an overlap
                    for (ItemLocation child : activeLocations) {
                        ItemLocation childTarget = ItemLocation.copy(child);
                        // Each dragged item is shifted by the offset between the candidate rect
                        // and the group's current bounding rect, keeping its place inside the
                        // group. A gap in the group's bounding rect may overlap an occupied item
                        // without blocking the move.
                        childTarget.grid.col += dragRect.grid.col - groupRect.grid.col;
                        childTarget.grid.row += dragRect.grid.row - groupRect.grid.row;
                        if (rect.overlaps(childTarget)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
