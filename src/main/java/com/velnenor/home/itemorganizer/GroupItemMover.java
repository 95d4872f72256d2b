package com.velnenor.home.itemorganizer;

import android.util.Log;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents widgets and group items and helps calculate where they should be
 * moved to make room for moving other items.
 */
public final class GroupItemMover {

    private final int mNumberCols;
    private final int mNumberRows;
    /**
     * One entry per non-widget cell run in row-major order: a null entry is a single vacant cell,
     * and a list fills one cell per element, with a null element marking a vacant cell inside the
     * run. Widget cells have no entry.
     */
    public final ArrayList<ArrayList<Item>> mItems;
    private Item mSpillOverItem;

    /**
     * Snapshot of mItems taken after each resetWidgetAndIconLocations call, used to roll back a
     * preview.
     */
    private final ArrayList<ArrayList<Item>> mOriginalItems;
    /**
     * Indexed [col][row]; true where a large item covers the cell.
     */
    public final boolean[][] mGridMap;
    private GridRect mReservedCell;
    /**
     * When true, a reserved slot is inserted after the item occupying it rather than before, and
     * earlier layouts are never rolled back.
     */
    private boolean mAddAfterOccupiedItem;

    public GroupItemMover(int numberCols, int numberRows) {
        mNumberCols = numberCols;
        mNumberRows = numberRows;
        mItems = new ArrayList<ArrayList<Item>>();
        mOriginalItems = new ArrayList<ArrayList<Item>>();
        mGridMap = new boolean[mNumberCols][mNumberRows];
    }

    /**
     * Sets the current widget positions and icon locations. These locations
     * serve as the base for preview calculations.
     *
     * @param items
     *            the list of items to set the widget positions from. Items that
     *            are located outside the grid are ignored unless they are the
     *            spill over item.
     * @param reservedLocation
     *            the grid location that should be reserved for placing an item
     *            in.
     */
    public void resetWidgetAndIconLocations(List<Item> items, GridRect reservedLocation) {
        mSpillOverItem = null;
        for (int col = 0; col < mNumberCols; col++) {
            for (int row = 0; row < mNumberRows; row++) {
                mGridMap[col][row] = false;
            }
        }
        mItems.clear();

        // Indexed by row-major cell index. A later small item at the same cell replaces an earlier
        // one.
        Item[] iconList = new Item[mNumberCols * mNumberRows];

        for (Item item : items) {
            GridRect rect = item.mLocation.grid;
            if (rect.col >= mNumberCols || rect.row >= mNumberRows) {
                // Item outside the grid. Keep it if it is placed at the
                // spill over location.
                if (item != null && item.mLocation.grid.row == mNumberRows + 5
                        && item.mLocation.grid.col == mNumberCols + 5) {
                    // Only the exact (cols + 5, rows + 5) marker written by updateSpillOverItem is
                    // recognised.
                    updateSpillOverItem(item);
                }
                continue;
            }
            if (isLarge(rect)) {
                // Large item (widget) affects cells.
                if (rect != null && rect.col + rect.colSpan <= mNumberCols
                        && rect.row + rect.rowSpan <= mNumberRows) {
                    for (int col = rect.col; col < rect.col + rect.colSpan; col++) {
                        for (int row = rect.row; row < rect.row + rect.rowSpan; row++) {
                            mGridMap[col][row] = true;
                        }
                    }
                }
            } else {
                // Small item (icon, folder)
                iconList[colRowToIndex(rect.col, rect.row)] = item;
            }
        }

        int reservedIndex = gridToIndex(reservedLocation);

        ArrayList<Item> group = null;
        for (int i = 0; i < iconList.length; i++) {
            // A widget cell closes the current run and adds no entry, which matches how
            // getAllGroupItems skips these cells.
            if (isWidget(mGridMap, i)) {
                Item item = iconList[i];
                if (item != null) {
                    Log.e("GroupItemMover", "ERROR: widget overlapping item");
                }
                addGroupIfContainsItems(mItems, group);
                group = null;
            } else if (iconList[i] != null) {
                if (group == null) {
                    group = new ArrayList<Item>();
                }
                group.add(iconList[i]);
            } else {
                // The empty reserved cell stays inside the current run, so its neighbours remain
                // one group that can shift into it.
                if (reservedIndex == i) {
                    if (group == null) {
                        group = new ArrayList<Item>();
                    }
                    group.add(null);
                } else {
                    // Any other empty cell ends the run and becomes its own null entry.
                    addGroupIfContainsItems(mItems, group);
                    mItems.add(null);
                    group = null;
                }
            }
        }
        if (group != null) {
            mItems.add(group);
        }
        // Each group list is copied, so later edits to mItems leave the snapshot intact.
        copyItemGroups(mItems, mOriginalItems);
    }

    /**
     * Remove the spill over item.
     *
     * @return the spill over item.
     */
    public Item removeSpillOverItem() {
        // The returned item keeps its off-grid marker location.
        Item spillOverItem = mSpillOverItem;
        updateSpillOverItem(null);
        return spillOverItem;
    }

    private void updateSpillOverItem(Item item) {
        // Passing null only clears the field. A previous spill over item keeps its off-grid
        // location.
        if (item != null) {
            // Move the item outside the grid in order to
            // avoid detecting it as an extra item later...
            // +5 means virtually outside the grid.
            item.mLocation.grid.row = mNumberRows + 5;
            item.mLocation.grid.col = mNumberCols + 5;
        }
        mSpillOverItem = item;
    }

    /**
     * Here the only null in a run is the reserved cell, so an all-null group has one element and a
     * single null entry keeps the cell count.
     */
    private static void addGroupIfContainsItems(ArrayList<ArrayList<Item>> items,
            ArrayList<Item> group) {
        if (group != null) {
            boolean emptyGroup = true;
            for (Item item : group) {
                if (item != null) {
                    emptyGroup = false;
                    break;
                }
            }
            if (emptyGroup) {
                items.add(null);
            } else {
                items.add(group);
            }
        }
    }

    /**
     * Marks the specified location as a location for reserve a space for
     * placing the item.
     * <p>
     * Calculate the space in position or make room if it is occupied by other
     * items.
     * </p>
     *
     * @param reservedCell
     *            the grid location to reserve, or null to remove the current
     *            reservation
     * @param ignoreOccupiedItem
     *            true if the reserved location should be added after an item
     *            occupying it, false otherwise.
     * @return true if the location is not covered by a widget, false otherwise.
     */
    public boolean reserveLocation(GridRect reservedCell, boolean ignoreOccupiedItem) {
        mAddAfterOccupiedItem = ignoreOccupiedItem;

        if (reservedCell == null) {
            mReservedCell = null;
        } else {
            // setting reserved cell
            mReservedCell = reservedCell;
        }

        // A null reservation always reports false.
        boolean canPlaceItem = reservedCell != null;
        if (reservedCell != null) {
            // If the span runs past the grid edge, the loops do not run, and the cell is reported
            // placeable.
            for (int col = reservedCell.col; canPlaceItem
                    && col < reservedCell.col + reservedCell.colSpan
                    && reservedCell.col + reservedCell.colSpan <= mNumberCols; col++) {
                for (int row = reservedCell.row; canPlaceItem
                        && row < reservedCell.row + reservedCell.rowSpan
                        && reservedCell.row + reservedCell.rowSpan <= mNumberRows; row++) {
                    if (mGridMap[col][row]) {
                        canPlaceItem = false;
                    }
                }
            }
        }
        // A large reservation is kept even over a widget. packItems then refuses it.
        if (!canPlaceItem && isSmall(reservedCell)) {
            mReservedCell = null;
        }
        return canPlaceItem;
    }

    private boolean isWidget(boolean[][] gridmap, int index) {
        // Indices outside the grid count as non-widget, so cells past the end are walked as
        // ordinary cells.
        if (index >= 0 && index < mNumberCols * mNumberRows) {
            int col = indexToCol(index);
            int row = indexToRow(index);
            return gridmap[col][row];
        }
        return false;
    }

    /**
     * Shift items around a reserved location to make room for placing an item
     * <br>
     * Resets the items fields to their state immediately after previous
     * resetWidgetAndIconLocations or packItems call followed by first updating
     * the cached items to their new state in their new locations Then
     * reserves a location in the grid to place a new item Next it shuffles
     * items around the reserved grid location so that there is an empty spot
     * once packItems is finished
     *
     * @param items
     *            the items to use as pack items basis.
     * @param shouldMoveSpillOverItem
     *            true if the last item may become the spill over item on overflow.
     * @return the update item list.
     */
    public List<Item> packItems(List<Item> items, boolean shouldMoveSpillOverItem) {
        // Returns null, and no item is touched.
        if (isLarge(mReservedCell)) {
            Log.e("GroupItemMover", "Error: Moving large items are not supported");
            return null;
        }

        // update the previous cached items and return the update item list
        restoreLocationsIfPossible(items, mReservedCell);
        return reserveLocationAndPackItems(mReservedCell, shouldMoveSpillOverItem);
    }

    /**
     * Restores old item positions.
     *
     * @param items
     *            the items to use as reference.
     * @param ignoreArea
     *            the area to ignore when restoring.
     * @return the list of items that changed location.
     */
    public List<Item> restore(List<Item> items, GridRect ignoreArea) {
        // No reservation and no spill over, so the layout is only packed.
        restoreLocationsIfPossible(items, ignoreArea);
        return reserveLocationAndPackItems(null, false);
    }

    private void restoreLocationsIfPossible(List<Item> items, GridRect ignoreLocation) {
        boolean canRestoreItems = true;
        if (ignoreLocation != null) {
            // Roll back only if the original layout had nothing at this cell. A widget cell or one
            // past the list also counts as empty.
            if (!mAddAfterOccupiedItem) {
                // Restore only if the location was vacant in the original layout.
                int index = gridToIndex(ignoreLocation);
                GroupItem item = getGroupItem(mGridMap, index, mOriginalItems);
                canRestoreItems = item == null || item.item == null;
            } else {
                canRestoreItems = false;
            }
        }
        if (canRestoreItems) {
            // Clears the field only. The dropped item's location is not reset.
            updateSpillOverItem(null);
            copyItemGroups(mOriginalItems, mItems);
        }

        // Clear cached items that are large or no longer in the model.
        List<GroupItem> previousLocations = getAllGroupItems(mItems, mGridMap, true);
        for (GroupItem previous : previousLocations) {
            Item itemFromCache = previous.item;
            if (itemFromCache != null) {
                if (!isLarge(itemFromCache.mLocation.grid)) {
                    boolean found = false;
                    for (Item itemFromModel : items) {
                        if (itemsAreUnique(itemFromModel, itemFromCache)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        continue;
                    }
                }
                setGroupItem(previous, null, mItems);
            }
        }

        boolean inserted = false;
        for (Item itemFromModel : items) {
            // The spill over item is kept only while an item with the same id is still in the
            // model.
            inserted |= itemsAreUnique(itemFromModel, mSpillOverItem);
        }
        if (!inserted) {
            // The mSpillOverItem has been removed from model.
            mSpillOverItem = null;
        }

        // Add small model items that are missing from the cache.
        for (Item itemFromModel : items) {
            if (itemFromModel != null && isSmall(itemFromModel.mLocation.grid)) {
                // Fetched again for every model item, because setGroupItem can turn a null entry
                // into a list and change the sub indices.
                List<GroupItem> groupItems = getAllGroupItems(mItems, mGridMap, true);
                inserted = false;
                for (GroupItem item : groupItems) {
                    if (itemsAreUnique(item.item, itemFromModel)) {
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    if (itemsAreUnique(itemFromModel, mSpillOverItem)) {
                        // don't add the spill over item again
                        continue;
                    }
                    int index = gridToIndex(itemFromModel.mLocation.grid);
                    GroupItem position = getGroupItem(mGridMap, index, mItems);
                    inserted = position != null && position.item == null;
                    if (inserted) {
                        setGroupItem(position, itemFromModel, mItems);
                    }
                    if (!inserted) {
                        // Fallback is the nearest vacant slot by index distance. If there is no
                        // vacant slot, the item is logged and stays out of the layout.
                        position = getClosestVacantLocation(mGridMap, index, mItems);
                        if (!setGroupItem(position, itemFromModel, mItems)) {
                            Log.e("GroupItemMover", "ERROR updateCachedItems itemFromModel="
                                    + itemToStr(itemFromModel));
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens an empty slot at the reserved cell by moving a vacant slot there or pushing items
     * forward. It then absorbs any overflow and writes the new cells into the items. Returns null
     * if the overflow cannot be absorbed. mItems stays changed even then.
     */
    private List<Item> reserveLocationAndPackItems(GridRect reservedCell,
            boolean shouldMoveSpillOverItem) {
        boolean[][] gridMap = mGridMap;

        // Check for vacant locations...
        GroupItem vacant = null;
        // Only the first vacant slot inside a group is used. Null entries are not considered.
        List<GroupItem> previousLocations = getAllGroupItems(mItems, gridMap, true);
        for (GroupItem location : previousLocations) {
            if (location.subIndex != -1) {
                Item item = location != null && location.subIndex != -1 ?
                        mItems.get(location.number).get(location.subIndex) : null;
                if (item == null) {
                    vacant = new GroupItem(location.number, location.subIndex, location.itemIndex, null);
                    break;
                }
            }
        }

        int reservedIndex = gridToIndex(reservedCell);

        // Grab the reserved location.
        GroupItem reserved = getGroupItem(gridMap, reservedIndex, mItems);

        if (reserved != null && vacant != null && vacant.number == reserved.number
                && indexToRow(vacant.itemIndex) == indexToRow(reserved.itemIndex)) {
            // The vacant and the reserved location are in the same group and
            // row: move the empty space to the reserved location.
            if (vacant.itemIndex > reserved.itemIndex) {
                // Remove first: the vacant slot lies after the reserved one, so reserved.subIndex
                // stays valid. Items in between shift one cell back.
                removeGroupItem(vacant);
                addGroupItem(reserved);
            } else if (vacant.itemIndex < reserved.itemIndex) {
                // Insert first: the new slot lies after the vacant one, so vacant.subIndex stays
                // valid. Items in between shift one cell forward.
                addGroupItem(reserved);
                removeGroupItem(vacant);
            }
        } else {
            // There is a vacant location, we will attempt to move it to the
            // reserved location too...
            if (vacant != null) {
                ArrayList<Item> group = mItems.get(vacant.number);

                // The vacant location can be moved if it is followed by an
                // item and is either preceded by an item or in the first column.
                boolean canMoveVacantToReserved = false;
                if (vacant.itemIndex >= 0 && vacant.itemIndex < mNumberCols * mNumberRows) {
                    if (group.get(vacant.subIndex) == null) {
                        Item item1 = vacant.subIndex + 1 < group.size() ?
                                group.get(vacant.subIndex + 1) : null;
                        Item item0 = vacant.subIndex - 1 >= 0 ? group.get(vacant.subIndex - 1) : null;
                        // Special case: allow vacant items moving to the beginning/first column
                        if (item1 != null && (vacant.itemIndex % mNumberCols == 0 || item0 != null)) {
                            canMoveVacantToReserved = true;
                        }
                    }
                }
                if (canMoveVacantToReserved) {
                    // Insert an empty group after the vacant group and
                    // remove the vacant location.
                    int reservedNumber = vacant.number;

                    boolean groupInserted = false;
                    int listNumber = reservedNumber + 1;
                    List<GroupItem> allItems = getAllGroupItems(mItems, gridMap, true);
                    for (GroupItem location : allItems) {
                        // The new null entry goes before this group, and the vacant slot is then
                        // removed, so the free cell moves later and the total cell count is
                        // unchanged.
                        if (location.number >= listNumber
                                && (location.subIndex == -1 ||
                                        !isWidget(gridMap, location.itemIndex + 1))) {
                            mItems.add(location.number, null);
                            groupInserted = true;
                            break;
                        }
                    }
                    if (!groupInserted) {
                        mItems.add(mItems.size(), null);
                    }
                    removeGroupItem(vacant);

                } else {
                    // We simply remove the empty group in order to allow
                    // packItems to pack the items if possible.
                    if (vacant.number < mItems.size()) {
                        if (vacant.subIndex == -1) {
                            // Remove the empty group.
                            mItems.remove(vacant.number);
                        } else {
                            // Move a vacant location at either end of the
                            // group out into an empty group.
                            ArrayList<Item> item = mItems.get(vacant.number);
                            // A vacant slot in the middle of a group is left in place.
                            if (item.size() == 1) {
                                mItems.set(vacant.number, null);
                            } else if (vacant.subIndex == item.size() - 1) {
                                item.remove(vacant.subIndex);
                                mItems.add(vacant.number + 1, null);
                            } else if (vacant.subIndex == 0) {
                                item.remove(vacant.subIndex);
                                mItems.add(vacant.number, null);
                            }
                        }
                    }
                }
                // Looked up again because the edits above shifted group and sub indices.
                GroupItem reservePos = getGroupItem(gridMap, reservedIndex, mItems);
                reserved = reservePos;
            }

            // Last attempt at adding the reserved location
            if (reserved != null && reserved.subIndex != -1) {
                // The inserted slot pushes every later cell forward by one.
                addGroupItem(reserved);
                // The first later null entry is dropped to take up that cell. If there is none,
                // the layout grows by one cell and may overflow.
                for (int i = reserved.number + 1; i < mItems.size(); i++) {
                    ArrayList<Item> group = mItems.get(i);
                    if (group == null) {
                        mItems.remove(i);
                        break;
                    }
                }
            }
        }
        // Add the spill over item to the last item list.
        if (mSpillOverItem != null) {
            boolean spillOverItemAdded = false;
            ArrayList<ArrayList<Item>> items = mItems;
            Item spillOverItem = mSpillOverItem;
            for (int i = items.size() - 1; !spillOverItemAdded && i >= 0; i--) {
                ArrayList<Item> itemList = items.get(i);
                if (itemList != null) {
                    // The spill over item is put back after the last item of the last non-null
                    // group. Clearing the field lets the overflow check choose it again.
                    itemList.add(itemList.size(), spillOverItem);
                    spillOverItemAdded = true;
                }
            }
            updateSpillOverItem(null);
        }

        // Check for overflow
        int extraItemCount = 0;
        // Counts every slot past the grid end, occupied or vacant. For example, a 4x4 grid has 16
        // cells, so slots at index 16 and 17 give 2.
        List<GroupItem> groupItems = getAllGroupItems(mItems, gridMap, true);
        for (GroupItem item : groupItems) {
            if (item.itemIndex >= mNumberCols * mNumberRows) {
                extraItemCount++;
            }
        }
        List<Item> itemsWithChangedLocations = null;
        if (extraItemCount > 0) {
            ArrayList<ArrayList<Item>> items = mItems;
            boolean[][] oldGridMap = gridMap;

            int skip = extraItemCount;
            // Each null entry, scanning from the end, can absorb one overflowing cell. skip is
            // what remains.
            for (int i = items.size() - 1; skip > 0 && i >= 0; i--) {
                ArrayList<Item> group = items.get(i);
                if (group == null) {
                    skip--;
                }
            }
            // With exactly one cell left over, the last item of the last group becomes the spill
            // over item and is parked off-grid.
            if (shouldMoveSpillOverItem && skip == 1 && mSpillOverItem == null) {
                // Store the item before the new spill over item is removed.
                Item temporialSpillOverItemHolder = null;
                int lastGroupIndex = items.size() - 1;
                if (lastGroupIndex >= 0) {
                    ArrayList<Item> lastGroup = items.get(lastGroupIndex);
                    if (lastGroup != null) {
                        temporialSpillOverItemHolder =
                                lastGroup.get(lastGroup.size() - 1);
                    }
                }
                if (temporialSpillOverItemHolder != null) {
                    // Remove the last item in the last group.
                    lastGroupIndex = items.size() - 1;
                    if (lastGroupIndex >= 0) {
                        ArrayList<Item> lastGroup = items.get(lastGroupIndex);
                        if (lastGroup != null) {
                            lastGroup.remove(lastGroup.size() - 1);
                        }
                    }
                    updateSpillOverItem(temporialSpillOverItemHolder);
                    extraItemCount--;
                    skip--;
                }
            }
            // Removing a null entry pulls every later cell back by one.
            if (skip == 0) {
                // Remove trailing empty groups to absorb the overflow.
                skip = extraItemCount;
                for (int i = items.size() - 1; skip > 0 && i >= 0; i--) {
                    ArrayList<Item> group = items.get(i);
                    if (group == null) {
                        items.remove(i);
                        skip--;
                    }
                }
            }

            // A non-zero skip means the overflow did not fit. The method returns null and no item
            // locations change.
            if (skip == 0) {
                itemsWithChangedLocations = updateAndGetItemWithChangedLocations(oldGridMap, items);
                if (mSpillOverItem != null) {
                    // Its location was rewritten to the off-grid marker, so it is reported as
                    // changed.
                    itemsWithChangedLocations.add(mSpillOverItem);
                }
            }
        } else {
            itemsWithChangedLocations = updateAndGetItemWithChangedLocations(gridMap, mItems);
        }
        return itemsWithChangedLocations;
    }

    /**
     * Update the items to the current locations calculated in
     * {@link #reserveLocationAndPackItems(GridRect, boolean)}. After all calculations
     * have been done we can update the item cache with our new cached
     * calculations
     */
    private List<Item> updateAndGetItemWithChangedLocations(boolean[][] gridmap,
            ArrayList<ArrayList<Item>> groupLocations) {
        if (groupLocations == null) {
            return null;
        }

        List<Item> itemsWithChangedLocations = new ArrayList<Item>();
        List<GroupItem> locations = getAllGroupItems(groupLocations, gridmap, true);
        for (GroupItem location : locations) {
            if (location != null) {
                int col = indexToCol(location.itemIndex);
                int row = indexToRow(location.itemIndex);
                Item item = location.item;
                if (item != null) {
                    if (item.mLocation.grid.col != col || item.mLocation.grid.row != row) {
                        item.mLocation.grid.col = col;
                        item.mLocation.grid.row = row;
                        itemsWithChangedLocations.add(item);
                    }
                }
            }
        }
        return itemsWithChangedLocations;
    }

    /**
     * Null and zero-span rects are neither small nor large.
     */
    private static boolean isSmall(GridRect rect) {
        return rect != null && rect.colSpan == 1 && rect.rowSpan == 1;
    }

    private static boolean isLarge(GridRect rect) {
        return rect != null && (rect.colSpan > 1 || rect.rowSpan > 1);
    }

    /**
     * Row-major order. With 4 columns, (col 2, row 1) gives 1 * 4 + 2 = 6. Null gives -1.
     */
    public int gridToIndex(GridRect rect) {
        if (rect != null) {
            return colRowToIndex(rect.col, rect.row);
        } else {
            return -1;
        }
    }

    private int colRowToIndex(int col, int row) {
        return row * mNumberCols + col;
    }

    /**
     * For index 6 with 4 columns, the column is 6 % 4 = 2 and the row is 6 / 4 = 1. Negative
     * indices give -1.
     */
    public int indexToCol(int index) {
        if (index >= 0) {
            return index % mNumberCols;
        } else {
            return -1;
        }
    }

    public int indexToRow(int index) {
        if (index >= 0) {
            return index / mNumberCols;
        } else {
            return -1;
        }
    }

    /**
     * Distance is by index, not by geometry. With 4 columns and target 5, slot 7 (distance 2)
     * beats slot 1 directly above it (distance 4). Ties keep the earlier slot. Returns null if
     * there is no vacant slot.
     */
    public GroupItem getClosestVacantLocation(boolean[][] gridMap, int cellIndex,
            ArrayList<ArrayList<Item>> groupLocations) {
        List<GroupItem> allVacantSpots = getAllGroupItems(groupLocations, gridMap, false);
        GroupItem vacantPosition = null;
        for (GroupItem location : allVacantSpots) {
            if (vacantPosition == null || Math.abs(location.itemIndex - cellIndex) < Math.abs(vacantPosition.itemIndex - cellIndex)) {
                vacantPosition = location;
            }
        }
        return vacantPosition;
    }

    /**
     * Each group list is copied, but the Item objects are shared.
     */
    private static void copyItemGroups(ArrayList<ArrayList<Item>> src,
            ArrayList<ArrayList<Item>> dest) {
        dest.clear();
        for (ArrayList<Item> item : src) {
            ArrayList<Item> items = null;
            if (item != null) {
                items = new ArrayList<Item>(item);
            }
            dest.add(items);
        }
    }

    /**
     * A null entry becomes a one-element list, so it still fills one cell. Returns false only for
     * a null position.
     */
    private static boolean setGroupItem(GroupItem groupItem, Item item,
            ArrayList<ArrayList<Item>> groupLocations) {
        if (groupItem == null) {
            return false;
        }
        if (groupItem.subIndex == -1) {
            ArrayList<Item> items = new ArrayList<Item>(1);
            items.add(item);
            groupLocations.set(groupItem.number, items);
        } else {
            groupLocations.get(groupItem.number).set(groupItem.subIndex, item);
        }
        return true;
    }

    /**
     * Inserts one vacant cell at the position, or after its occupant when mAddAfterOccupiedItem is
     * set.
     */
    private void addGroupItem(GroupItem groupItem) {
        if (groupItem == null) {
            return;
        }
        if (groupItem.subIndex == -1) {
            mItems.add(groupItem.number, null);
        } else {
            int index = mAddAfterOccupiedItem && mItems.get(groupItem.number).get(groupItem.subIndex) != null ? 1 : 0;
            mItems.get(groupItem.number).add(groupItem.subIndex + index, null);
        }
    }

    /**
     * Group numbers past the list end are ignored.
     */
    private void removeGroupItem(GroupItem groupItem) {
        if (groupItem.number >= mItems.size()) {
            return;
        }
        if (groupItem.subIndex == -1) {
            mItems.remove(groupItem.number);
        } else {
            mItems.get(groupItem.number).remove(groupItem.subIndex);
        }
    }

    /**
     * Returns null for widget cells, negative indices and cells past the end of the layout.
     */
    private GroupItem getGroupItem(boolean[][] gridmap, int cellIndex,
            ArrayList<ArrayList<Item>> groupLocations) {
        List<GroupItem> allCells = getAllGroupItems(groupLocations, gridmap, true);
        for (GroupItem item : allCells) {
            if (item.itemIndex == cellIndex) {
                return item;
            }
        }
        return null;
    }

    /**
     * Walks cell indices in order, skipping widget cells. Each null entry and each group element
     * takes one cell, so itemIndex can run past the grid end.
     */
    private List<GroupItem> getAllGroupItems(ArrayList<ArrayList<Item>> groupLocations,
            boolean[][] gridmap, boolean includeVacantItems) {
        List<GroupItem> result = new ArrayList<GroupItem>();
        int itemIdx = -1;
        int group = 0;
        int i = 0;
        while (group < groupLocations.size()) {
            itemIdx++;
            if (isWidget(gridmap, itemIdx)) {
                continue;
            }
            ArrayList<Item> subgroup = groupLocations.get(group);
            if (subgroup == null) {
                result.add(new GroupItem(group, -1, itemIdx, null));
                group++;
            } else {
                // Runs at most once per cell, because the break hands the next cell back to the
                // outer loop.
                while (i < subgroup.size()) {
                    // With includeVacantItems false, only vacant slots are returned. Null entries
                    // are always returned.
                    if (subgroup.get(i) != null && includeVacantItems || subgroup.get(i) == null) {
                        result.add(new GroupItem(group, i, itemIdx, subgroup.get(i)));
                    }
                    i++;
                    break;
                }
                if (i >= subgroup.size()) {
                    group++;
                    i = 0;
                }
            }
        }
        return result;
    }

    private String indexToStr(int index) {
        if (index != -1) {
            return "[" + index + "](" + indexToCol(index) + "," + indexToRow(index) + ")";
        } else {
            return null;
        }
    }

    private static boolean itemsAreUnique(Item itemFromModel, Item itemFromCache) {
        // True only when both items are non-null and share mUniqueId.
        return itemFromModel != null && itemFromCache != null && itemFromModel.mUniqueId == itemFromCache.mUniqueId;
    }

    final String itemToStr(Item item) {
        final int gridIndex = item != null ? colRowToIndex(item.mLocation.grid.col, item.mLocation.grid.row) : -1;
        return item != null ? (item.getPackageName() + ":" + item.mUniqueId + indexToStr(gridIndex)) : indexToStr(-1);
    }

    /**
     * <p>
     * Represents a location on the grid within the group lists.
     * <br>
     * number(int): the subgroup list index that this item refers to. <br>
     * subIndex(int): the index of the actual item within subgroup or -1 if
     * subgroup is null. <br>
     * itemIndex(int): the grid position which this item is residing in. <br>
     * item(Item): the item that refers to this group item
     * </p>
     */
    public final class GroupItem {
        /**
         * Non-static so that toString can use the enclosing mover's itemToStr.
         */
        public final int number;
        public final int subIndex;
        public final int itemIndex;
        public final Item item;

        public GroupItem(int number, int subIndex, int itemIndex, Item item) {
            this.number = number;
            this.subIndex = subIndex;
            this.itemIndex = itemIndex;
            this.item = item;
        }

        @Override
        public final String toString() {
            return "number=" + number + ", subIndex=" + subIndex + ", itemIndex=" + itemIndex + ", item=" + itemToStr(item);
        }
    }
}
