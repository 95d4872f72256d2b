/*
 * Adapts a list of desktop items to a new grid size. Widgets grow to the spans their providers
 * require, resizable widgets shrink toward their minimum spans, items are pushed up and left into
 * the new bounds, and items that cannot fit are removed. Per-column and per-row occupancy
 * counters, kept by the inner GridSizeCalculator, drive every decision, and each move, resize or
 * removal updates them so they match the items' current grids.
 * calculateNeededSpaceAndScaleFixedSizeWidgets must run first: it allocates the counters, fills
 * them from every visited item and builds the ResizableItem list that compressAndResizeItems then
 * shrinks, shifts and checks for overlap. Removed items leave both the visited list and the
 * desktop list and are collected in the caller's moved list.
 */
package com.velnenor.home.desktop;

import android.appwidget.AppWidgetProviderInfo;

import com.velnenor.grid.GridRect;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.widget.AdvWidgetProviderInfo;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class DesktopGridSizeChangeHelper {
    /**
     * Sum of the row spans of the items occupying each column.
     */
    int[] mMaxColSize = null;
    /**
     * Sum of the minimum row spans of the items occupying each column.
     */
    int[] mMinColSize = null;
    /**
     * Sum of the column spans of the items occupying each row.
     */
    int[] mMaxRowSize = null;
    /**
     * Sum of the minimum column spans of the items occupying each row.
     */
    int[] mMinRowSize = null;

    /**
     * The new grid's size. Column overflow is judged against the row count and row overflow
     * against the column count, because each counter sums spans along the other axis.
     */
    private final int mDesktopRowsSpan;
    private final int mDesktopColSpan;

    /**
     * The caller's desktop list itself, held by reference, so every removal made here also removes
     * the item from the caller's list.
     */
    private final List<Item> mItems;
    /**
     * The old grid's extent, used only to size the counter arrays in
     * calculateNeededSpaceAndScaleFixedSizeWidgets.
     */
    private int mPreviousMaxCol;
    private int mPreviousMaxRow;

    /**
     * Reads and writes this helper's four counter arrays, so none of its methods may run before
     * calculateNeededSpaceAndScaleFixedSizeWidgets has allocated them.
     */
    final GridSizeCalculator mGridSizeCalc;

    /**
     * A positive minimum caps the span, so a default of 4 with a minimum of 2 yields 2, while a
     * minimum of 0 or less means no restriction and the current span of 4 is kept.
     */
    private static int getMinSpan(final int currentSpan, final int minSpan) {
        if (minSpan > 0) {
            return Math.min(currentSpan, minSpan);
        }
        return currentSpan;
    }

    /**
     * Orders by ascending column, then by descending row within a column, so in column 0 an item
     * at row 3 comes before one at row 1. compressAndResizeItems visits items in this order when
     * pushing them up.
     */
    private final Comparator<Item> mLeftToRightBottomToTopComparator = new Comparator<Item>() {
        @Override
        public int compare(final Item itemA, final Item itemB) {
            int result = 0;
            ItemLocation locA = itemA.mLocation;
            ItemLocation locB = itemB.mLocation;

            // If either item has no location, the pair compares as equal.
            if (locA != null && locB != null) {
                GridRect rectA = locA.grid;
                GridRect rectB = locB.grid;

                if (rectB.col != rectA.col) {
                    // Smallest column first...
                    result = (rectB.col > rectA.col ? -1 : 1);
                } else if (rectB.row != rectA.row) {
                    // Greatest row first...
                    result = (rectB.row > rectA.row ? 1 : -1);
                }
            }
            return result;
        }
    };

    /**
     * Mirror of the first comparator: descending column, then ascending row. Items in the
     * rightmost column are visited first and, within it, the topmost first; this order is used for
     * the leftward pass.
     */
    private final Comparator<Item> mRightToLeftTopToBottomComparator =
            new Comparator<Item>() {
        @Override
        public int compare(final Item itemA, final Item itemB) {
            int result = 0;
            ItemLocation locA = itemA.mLocation;
            ItemLocation locB = itemB.mLocation;

            if (locA != null && locB != null) {
                GridRect rectA = locA.grid;
                GridRect rectB = locB.grid;

                if (rectB.col != rectA.col) {
                    // Greatest column first...
                    result = (rectB.col > rectA.col ? 1 : -1);
                } else if (rectB.row != rectA.row) {
                    // Smallest row first...
                    result = (rectB.row > rectA.row ? -1 : 1);
                }
            }
            return result;
        }
    };

    /**
     * Creates a new DesktopGridSizeChangeHelper instance,
     * which helps resizing a given list of items to fit a new grid size.
     *
     * @param desktopItems The current items on the desktop.
     * @param oldGridSize The previous grid size, or null to estimate it from the items.
     * @param newGridSize The new grid size.
     */
    public DesktopGridSizeChangeHelper(final List<Item> desktopItems,
                                     final GridData oldGridSize, final GridData newGridSize) {
        // Keeps the caller's list without copying it; the new grid size set here is final for the
        // helper's lifetime.
        mItems = desktopItems;

        mDesktopColSpan = newGridSize.columns;
        mDesktopRowsSpan = newGridSize.rows;

        // Without an old size, the extent is derived from the items themselves, which requires
        // every item to have a location.
        if (oldGridSize == null) {
            estimatePreviousGridSize();
        } else {
            mPreviousMaxCol = oldGridSize.columns;
            mPreviousMaxRow = oldGridSize.rows;
        }

        mGridSizeCalc = new GridSizeCalculator();
    }

    /**
     * Starts from the new grid size and widens it to the far edge of any item reaching past it.
     * With a new grid of 4 columns and an item at column 3 spanning 3, the previous column count
     * becomes 6. The result is never below the new size.
     */
    private void estimatePreviousGridSize() {
        mPreviousMaxCol = mDesktopColSpan;
        mPreviousMaxRow = mDesktopRowsSpan;

        for (Item item : mItems) {
            GridRect grid = item.mLocation.grid;

            if (grid.col + grid.colSpan > mPreviousMaxCol) {
                mPreviousMaxCol = grid.col + grid.colSpan;
            }

            if (grid.row + grid.rowSpan > mPreviousMaxRow) {
                mPreviousMaxRow = grid.row + grid.rowSpan;
            }
        }
    }

    /**
     * Brings a system app widget to the span its provider needs. On each axis, the default span is
     * capped by a positive minimum resize span; the current span grows to that value if smaller,
     * and the widget is removed if the value exceeds the new grid. A surviving widget is counted
     * in the calculator with the computed spans as its minimum and is listed as resizable. Returns
     * true when the grid grew or the widget was removed.
     */
    private boolean calculateSpaceForAppWidget(
                final WidgetItem widgetItem, final HomeAppWidgetManager widgetManager,
                final GridRect oldGrid, final List<Item> movedItems,
                final Iterator<Item> iterator, final List<ResizableItem> minGridRects) {
        boolean changed = false;

        final int appWidgetId = widgetItem.mAppWidgetId;

        final GridSpan minSpan;
        final GridSpan defaultSpan;
        // An IllegalArgumentException from the span lookup and a provider lookup returning null
        // are handled alike: the widget is dropped.
        try {
            minSpan = widgetManager.getMinimumResizeSpan(appWidgetId);
            final AppWidgetProviderInfo appWidgetInfo =
                    widgetManager.mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo == null) {
                throw new IllegalArgumentException("invalid appWidgetId");
            }
            defaultSpan = widgetManager.mWidgetSizeCalculator.getDefaultWidgetSpan(appWidgetInfo);
        } catch (IllegalArgumentException e) {
            // The iterator must have just returned this widget, since its remove() drops the
            // current element of the visited list.
            removeAppWidget(iterator, movedItems, widgetItem);
            return true;
        }

        // With a default of 4 columns and a minimum resize span of 2, the needed width is 2. A
        // current colSpan of 1 is then raised to 2, while a current colSpan of 3 is kept and may
        // later shrink back to 2.
        final int newColSpan = getMinSpan(defaultSpan.columns, minSpan.columns);

        if (newColSpan > oldGrid.colSpan) {
            if (newColSpan > mDesktopColSpan) {
                removeAppWidget(iterator, movedItems, widgetItem);
                return true;
            }
            // The item's own grid is changed in place, so the calculator and the later passes see
            // the new span.
            oldGrid.colSpan = newColSpan;
            changed = true;
        }

        final int newRowSpan = getMinSpan(defaultSpan.rows, minSpan.rows);

        if (newRowSpan > oldGrid.rowSpan) {
            if (newRowSpan > mDesktopRowsSpan) {
                removeAppWidget(iterator, movedItems, widgetItem);
                return true;
            }
            oldGrid.rowSpan = newRowSpan;
            changed = true;
        }

        // Counted only after both axes pass, so a removed widget never touches the counters.
        mGridSizeCalc.add(oldGrid, newColSpan, newRowSpan);
        minGridRects.add(new ResizableItem(widgetItem, newColSpan, newRowSpan));

        return changed;
    }

    /**
     * Takes the widget out of the visited list and the caller's desktop list and records it as
     * moved; the iterator's current element must be this widget.
     */
    private void removeAppWidget(
            final Iterator<Item> iterator, final List<Item> movedItems, final WidgetItem widgetItem) {
        iterator.remove();
        movedItems.add(widgetItem);
        removeItemWithUniqueId(widgetItem.mUniqueId);
    }

    /**
     * Allocates the counters, then walks every visited item once. Items with a negative column or
     * row are removed, widgets get their spans adjusted to provider rules, and each surviving item
     * is added to the counters. Widgets become ResizableItem entries in minGridRects; plain items,
     * and widgets whose manager is null, are counted with their own spans as minimum and so are
     * never shrunk. Returns true if a span changed or an item was removed.
     */
    public boolean calculateNeededSpaceAndScaleFixedSizeWidgets(
                                    final List<Item> forVisitItems,
                                    final List<Item> movedItems,
                                    final List<ResizableItem> minGridRects) {
        boolean changed = false;
        final HomeAppWidgetManager widgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        final HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;

        // Each size calculate column/row size occurrences.
        mMaxColSize = new int[mPreviousMaxCol * 3];
        // Each array has three slots per old column or row, so every item must end before three
        // times the old extent, or the counter updates index past the array.
        mMinColSize = new int[mPreviousMaxCol * 3];

        mMaxRowSize = new int[mPreviousMaxRow * 3];
        mMinRowSize = new int[mPreviousMaxRow * 3];

        // For all items, find out if current size has to be adjusted according
        // to restrictions of the widget.
        boolean localChanged = false;
        // Removing through this iterator lets visited items be dropped during the walk without a
        // ConcurrentModificationException.
        final Iterator<Item> iterator = forVisitItems.iterator();

        while (iterator.hasNext()) {
            final Item item = iterator.next();

            GridRect oldGrid = item.mLocation.grid;

            // A negative position cannot be used as a counter index, so such an item is removed
            // before any counting.
            if (oldGrid.col < 0 || oldGrid.row < 0) {
                iterator.remove();
                movedItems.add(item);
                removeItemWithUniqueId(item.mUniqueId);
                changed = true;
                continue;
            }
            if (widgetManager != null && item instanceof WidgetItem) {
                localChanged = calculateSpaceForAppWidget(
                        (WidgetItem) item, widgetManager, oldGrid, movedItems, iterator, minGridRects);
            } else if (advWidgetManager != null && item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                localChanged = false;

                AdvWidgetProviderInfo appWidgetProviderInfo =
                        advWidgetManager.loadAdvWidgetProviderInfo(
                                advWidgetItem.mPackageName, advWidgetItem.mClassName);

                // An unknown provider removes the widget; here the desktop list drops it by object
                // rather than by unique id.
                if (appWidgetProviderInfo == null) {
                    iterator.remove();
                    movedItems.add(advWidgetItem);
                    mItems.remove(advWidgetItem);
                    changed = true;
                    continue;
                }

                // The desired span starts as the provider's minSpan. If the axis is resizable, it
                // becomes the smaller of minSpan and a positive minResizeSpan. The result becomes
                // the ResizableItem's minimum.
                int maxDesiredWidth = appWidgetProviderInfo.minSpanX;
                int maxDesiredHeight = appWidgetProviderInfo.minSpanY;

                // Horizontally resizable: with minSpanX 4, minResizeSpanX 2 and a current colSpan
                // of 1, minResizeWidth is 2, colSpan grows to 2 and 2 becomes the minimum. A
                // current colSpan of 3 stays at 3.
                if ((appWidgetProviderInfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) ==
                        AppWidgetProviderInfo.RESIZE_HORIZONTAL) {
                    int minResizeWidth = appWidgetProviderInfo.minSpanX;
                    if (appWidgetProviderInfo.minResizeSpanX > 0) {
                        minResizeWidth = Math.min(minResizeWidth,
                                                    appWidgetProviderInfo.minResizeSpanX);
                    }
                    if (minResizeWidth > oldGrid.colSpan) {
                        oldGrid.colSpan = minResizeWidth;
                        localChanged = true;
                    }
                    maxDesiredWidth = minResizeWidth;
                }else if (appWidgetProviderInfo.minSpanX != oldGrid.colSpan) {
                    oldGrid.colSpan = appWidgetProviderInfo.minSpanX;
                    localChanged = true;
                }

                // The vertical rules mirror the horizontal ones, using minSpanY, minResizeSpanY
                // and rowSpan.
                if ((appWidgetProviderInfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) ==
                        AppWidgetProviderInfo.RESIZE_VERTICAL) {
                    int minResizeHeight = appWidgetProviderInfo.minSpanY;
                    if (appWidgetProviderInfo.minResizeSpanY > 0) {
                        minResizeHeight = Math.min(minResizeHeight,
                                                    appWidgetProviderInfo.minResizeSpanY);
                    }
                    if (minResizeHeight > oldGrid.rowSpan) {
                        oldGrid.rowSpan = minResizeHeight;
                        localChanged = true;
                    }
                    maxDesiredHeight = minResizeHeight;
                }else if (appWidgetProviderInfo.minSpanY != oldGrid.rowSpan) {
                    oldGrid.rowSpan = appWidgetProviderInfo.minSpanY;
                    localChanged = true;
                }

                // Only the minimum is capped to the new grid. The grid itself keeps its span,
                // which the compress pass may later shrink toward this cap.
                if (maxDesiredWidth > mDesktopColSpan) {
                    localChanged = true;
                    maxDesiredWidth = mDesktopColSpan;
                }

                if (maxDesiredHeight > mDesktopRowsSpan) {
                    localChanged = true;
                    maxDesiredHeight = mDesktopRowsSpan;
                }

                // The counters get the widget's current spans as its maximum and the desired spans
                // as its minimum.
                mGridSizeCalc.add(oldGrid, maxDesiredWidth, maxDesiredHeight);
                minGridRects.add(new ResizableItem(advWidgetItem, maxDesiredWidth, maxDesiredHeight));
            } else {
                // A fixed item counts its whole span as both maximum and minimum, so it
                // contributes no slack to any column or row.
                mGridSizeCalc.add(oldGrid, oldGrid.colSpan, oldGrid.rowSpan);
            }

            changed |= localChanged;
        }

        return changed;
    }

    /**
     * Removes only the first item with the given id from the desktop list, and does nothing if
     * none matches. The loop ends before the removal, so the for-each iterator is never used after
     * the list changes.
     */
    private void removeItemWithUniqueId(final long uniqueId) {
        int removeIndex = -1;
        int index = 0;

        for (Item item : mItems) {
            if (item.mUniqueId == uniqueId) {
                removeIndex = index;
                break;
            }
            index++;
        }
        if (removeIndex != -1) {
            mItems.remove(removeIndex);
        }
    }

    /**
     * Returns the resizable item operating on a given item.
     * @param items Items to search.
     * @param itemToReturn An item to search for.
     * @return The ResizableItem, or null if no match was found.
     */
    private static ResizableItem getResizableItemForItem(final List<ResizableItem> items,
            				final Item itemToReturn) {
        // Only widget items can be resizable, so any other item returns null without a search;
        // callers treat a null result as a fixed-size item.
        ResizableItem returnItem = null;
        if (itemToReturn instanceof WidgetItem
                || itemToReturn instanceof AdvWidgetItem) {
            // Get minimum size for this resizable item
            for (ResizableItem item : items) {
                if (itemToReturn.mUniqueId == item.mItem.mUniqueId) {
                    returnItem = item;
                    break;
                }
            }
        }
        return returnItem;
    }

    /**
     * Compresses the collection of items to fit into a given grid size, while respecting size
     * restrictions of resizable items.
     * @param forVisitItems Items to compress.
     * @param movedItems Receives the items that are removed.
     * @param minGridRects The resizable items with their minimum spans.
     * @return true, if any item was resized, moved or removed.
     */
    public boolean compressAndResizeItems(final List<Item> forVisitItems, 
                                            final List<Item> movedItems, 
                                            final List<ResizableItem> minGridRects) {
        // Runs four passes in order: shrink resizable items in overflowing columns, then in
        // overflowing rows, then push items up and place them above overlaps, then push them left
        // and place them left of overlaps. Each pass relies on the counters as updated by the pass
        // before.
        boolean updated = false;

        // Collapse the sizes of columns if they run over the max amount.
        for (int i = 0; i < mMaxColSize.length; i++) {
            // A column overflows when the row spans stacked in it exceed the new row count. It is
            // only worth handling when its maximum differs from its minimum, meaning some item in
            // it can shrink.
            if (mMaxColSize[i] > mDesktopRowsSpan
                    && mMaxColSize[i] != mMinColSize[i]) {
                // Shrinks only down to the new row count, or to the minimum if that is higher.
                // With a column sum of 7, 5 rows and a minimum of 4, reduce is 2; with a minimum
                // of 6 it is 1, and the column still overflows afterwards.
                int reduce = mMaxColSize[i]
                                - Math.max(mDesktopRowsSpan, mMinColSize[i]);
                // Each resizable item in the column gives up at most its own slack from the
                // bottom; decreaseSize updates the counters and returns the number of rows it
                // removed.
                for (ResizableItem r : minGridRects) {

                    if (r.occupiesCol(i)) {
                        reduce -= r.decreaseSize(reduce, ResizableItem.SHRINK_FROM_BOTTOM);
                        if (reduce <= 0) {
                            break;
                        }
                    }
                }

                // When bottom shrinking is not enough, items that start left of this column and
                // reach into it, but whose minimum width ends before it, are cut back so they end
                // just left of it.
                if (reduce > 0) {
                    Iterator<ResizableItem> iter = minGridRects.iterator();
                    while (iter.hasNext() && reduce > 0) {
                        ResizableItem r = iter.next();
                        if (r.occupiesCol(i)) {
                            int freed = 0;
                            // For an item at column 1 spanning 4 with minimum 2 and i = 3: it
                            // covers columns 1 to 4 and its minimum ends at 2. So resSpan is 4 - 2
                            // = 2, leaving it spanning columns 1 to 2.
                            if (r.mGrid.col < i
                                    && r.mGrid.col + r.mGrid.colSpan - 1 >= i
                                    && r.mGrid.col + r.mMinColSpan - 1 < i) {
                                int resSpan = r.mGrid.colSpan - (i - r.mGrid.col);
                                mGridSizeCalc.resize(r.mGrid, r, 0, 0, 0, -resSpan);
                                r.mGrid.colSpan -= resSpan;
                                // Leaving the column frees the item's whole row span there, which
                                // counts against the remaining excess.
                                freed = r.mGrid.rowSpan;
                            }
                            reduce -= freed;
                        }
                    }
                }
                // Set for every overflowing column that had slack, even if no item actually
                // shrank.
                updated = true;
            }
        }
        // Same for rows except we do row.
        for (int i = 0; i < mMaxRowSize.length; i++) {
            // Same as the column pass with the axes swapped. A row overflows when its column spans
            // exceed the new column count, items shrink from the right, and the fallback cuts
            // items that start above the row so they end just above it.
            if (mMaxRowSize[i] > mDesktopColSpan
                    && mMaxRowSize[i] != mMinRowSize[i]) {
                int reduce = mMaxRowSize[i] - Math.max(mDesktopColSpan, mMinRowSize[i]);
                for (ResizableItem r : minGridRects) {
                    if (r.occupiesRow(i)) {
                        reduce -= r.decreaseSize(reduce, ResizableItem.SHRINK_FROM_RIGHT);
                        if (reduce <= 0) {
                            break;
                        }
                    }
                }
                if (reduce > 0) {
                    Iterator<ResizableItem> iter = minGridRects.iterator();
                    while (iter.hasNext() && reduce > 0) {
                        ResizableItem r = iter.next();
                        if (r.occupiesRow(i)) {
                            int freed = 0;
                            if (r.mGrid.row < i
                                    && r.mGrid.row + r.mGrid.rowSpan - 1 >= i
                                    && r.mGrid.row + r.mMinRowSpan - 1 < i) {
                                int resSpan = r.mGrid.rowSpan - (i - r.mGrid.row);
                                mGridSizeCalc.resize(r.mGrid, r, 0, 0, -resSpan, 0);
                                r.mGrid.rowSpan -= resSpan;
                                freed = r.mGrid.colSpan;
                            }
                            reduce -= freed;
                        }
                    }
                }

                updated = true;
            }
        }

        // sort items left to right, bottom to top.
        Collections.sort(forVisitItems, mLeftToRightBottomToTopComparator);
        // Move all remaining widgets up so that they fit into the rows.
        // Start with the leftmost, bottommost widget.
        boolean changedItem = false;
        // Second pass, in ascending-column, descending-row order; the items handled earlier in
        // this pass sit before the current one in the list.
        Iterator<Item> iterator = forVisitItems.iterator();

        while (iterator.hasNext()) {
            Item item = iterator.next();
            ResizableItem resizableItem = getResizableItemForItem(minGridRects, item);
            
            ItemLocation location = item.mLocation;
            GridRect oldGrid = location.grid;

            // Remove a removable item if any of its columns overflows.
            if (item.isRemovable()) {
                // A removable item is dropped if any column it covers still has row spans
                // exceeding the new row count. Its share is taken out of the counters first, so
                // later checks see the freed space.
                boolean remove = false;
                for (int i = oldGrid.col; i < oldGrid.col + oldGrid.colSpan; i++) {
                    if (mMaxColSize[i] > mDesktopRowsSpan) {
                        remove = true;
                        break;
                    }
                }

                if (remove) {
                    mGridSizeCalc.remove(oldGrid, resizableItem);
                    movedItems.add(item);
                    iterator.remove();
                    removeItemWithUniqueId(item.mUniqueId);
                    changedItem = true;
                    continue;
                }
            }

            // An item whose bottom edge passes the last row shifts up by the overflow. With 5
            // rows, an item at row 4 spanning 2 gets diffRow 5 - 6 = -1 and moves to row 3. move
            // updates the counters before the grid itself shifts.
            if (oldGrid.row + oldGrid.rowSpan > mDesktopRowsSpan) {
                int diffRow = mDesktopRowsSpan - (oldGrid.row + oldGrid.rowSpan);
                mGridSizeCalc.move(oldGrid, resizableItem, 0, diffRow);
                oldGrid.row += diffRow;
                changedItem = true;
            }

            // The item leaves the counters while its final place is found, and is added back when
            // the scan reaches it.
            mGridSizeCalc.remove(oldGrid, resizableItem);

            // If it overlaps another item, move it above that item.
            for (Item item2 : forVisitItems) {
                // Only items before this one in the sorted list are checked, since the scan stops
                // on reaching the item itself. Each overlap puts the item directly above the other
                // item.
                if (item2.mUniqueId != item.mUniqueId) {
                    ItemLocation location2 = item2.mLocation;

                    if (location2.overlaps(location)) {
                        // If the other item starts at row 2 and this one spans 3, row becomes -1.
                        // There is no room, so the item is removed without being re-added to the
                        // counters.
                        oldGrid.row = location2.grid.row - oldGrid.rowSpan;
                        if (oldGrid.row < 0) {
                            // No room, remove
                            movedItems.add(item);
                            iterator.remove();
                            removeItemWithUniqueId(item.mUniqueId);
                            changedItem = true;
                            break;
                        }

                        changedItem = true;
                    }
                } else {
                    // calc new size
                    if (resizableItem == null) {
                        // Re-adds the item at its settled position, using its minimum spans if it
                        // is resizable.
                        mGridSizeCalc.add(oldGrid, oldGrid.colSpan, oldGrid.rowSpan);
                    } else {
                        mGridSizeCalc.add(oldGrid, resizableItem.mMinColSpan, resizableItem.mMinRowSpan);
                    }
                    break;
                }
            }
        }
        updated |= changedItem;

        // sort items right to left, top to bottom.
        Collections.sort(forVisitItems, mRightToLeftTopToBottomComparator);
        // Third pass mirrors the second along columns: descending column, ascending row.
        // Right-edge overflow shifts items left, and an overlap puts the item directly left of the
        // other one.
        changedItem = false;
        iterator = forVisitItems.iterator();

        // Loop once more over the widgets and move any remaining to the left
        // and check for collisions.
        while (iterator.hasNext()) {
            Item item = iterator.next();
            ResizableItem resizableItem = getResizableItemForItem(minGridRects, item);

            ItemLocation location = item.mLocation;
            GridRect oldGrid = location.grid;

            // Remove a removable item if any of its rows overflows.
            if (item.isRemovable()) {
                // Removal test on rows: any row the item covers whose column spans exceed the new
                // column count.
                boolean remove = false;
                for (int i = oldGrid.row; i < oldGrid.row + oldGrid.rowSpan; i++) {
                    if (mMaxRowSize[i] > mDesktopColSpan) {
                        remove = true;
                        break;
                    }
                }

                if (remove) {
                    mGridSizeCalc.remove(oldGrid, resizableItem);
                    movedItems.add(item);
                    iterator.remove();
                    removeItemWithUniqueId(item.mUniqueId);
                    changedItem = true;
                    continue;
                }
            }

            // With 4 columns, an item at column 3 spanning 2 gets diffCol 4 - 5 = -1 and moves to
            // column 2.
            if (oldGrid.col + oldGrid.colSpan > mDesktopColSpan) {
                int diffCol = mDesktopColSpan - (oldGrid.col + oldGrid.colSpan);
                mGridSizeCalc.move(oldGrid, resizableItem, diffCol, 0);
                oldGrid.col += diffCol;
                changedItem = true;
            }

            mGridSizeCalc.remove(oldGrid, resizableItem);

            // If it overlaps another item, move it to the left of that item.
            Iterator<Item> iter2 = forVisitItems.iterator();
            
            while (iter2.hasNext()) {
                final Item item2 = iter2.next();
                if (item2.mUniqueId != item.mUniqueId) {
                    ItemLocation location2 = item2.mLocation;
                    if (location2.overlaps(location)) {
                        // An item spanning 2 that overlaps one starting at column 1 lands at
                        // column -1 and is removed.
                        oldGrid.col = location2.grid.col - oldGrid.colSpan;
                        if (oldGrid.col < 0) {
                            // No room, remove
                            movedItems.add(item);
                            iterator.remove();
                            removeItemWithUniqueId(item.mUniqueId);
                            changedItem = true;
                            break;
                        }

                        changedItem = true;
                    }
                } else {
                    if (resizableItem == null) {
                        mGridSizeCalc.add(oldGrid, oldGrid.colSpan, oldGrid.rowSpan);
                    } else {
                        mGridSizeCalc.add(oldGrid, resizableItem.mMinColSpan, resizableItem.mMinRowSpan);
                    }
                    break;
                }
            }
        }
        updated |= changedItem;
        return updated;
    }

    /**
     * Class used to calculate grid sizes after widgets have been moved or resized.
     */
    private final class GridSizeCalculator {

        GridSizeCalculator() {
        }

        /**
         * Adds a rectangle's full spans to the maximum counters for every column and row it
         * covers. Its minimum spans go to the minimum counters for the first minColSpan columns
         * and minRowSpan rows from its top-left corner. For a rect at column 1, row 0, spanning 3
         * by 2 with minimum 2 by 1, columns 1 to 3 each gain 2 in the maximum and columns 1 to 2
         * each gain 1 in the minimum.
         */
        public void add(final GridRect rect, final int minColSpan, final int minRowSpan) {
            for (int i = rect.col; i < rect.col + rect.colSpan; i++) {
                mMaxColSize[i] += rect.rowSpan;
            }
            for (int i = rect.col; i < rect.col + minColSpan; i++) {
                mMinColSize[i] += minRowSpan;
            }

            for (int i = rect.row; i < rect.row + rect.rowSpan; i++) {
                mMaxRowSize[i] += rect.colSpan;
            }
            for (int i = rect.row; i < rect.row + minRowSpan; i++) {
                mMinRowSize[i] += minColSpan;
            }
        }

        /**
         * Undoes add, using the resizable item's minimum spans, or the rect's own spans for a
         * fixed item. These spans must equal those the rect was added with, or the counters drift.
         */
        public void remove(final GridRect rect, final ResizableItem resizableItem) {
            if (resizableItem == null) {
                remove(rect, rect.colSpan, rect.rowSpan);
            } else {
                remove(rect, resizableItem.mMinColSpan, resizableItem.mMinRowSpan);
            }
        }

        private void remove(final GridRect rect, final int minColSpan, final int minRowSpan) {
            for (int i = rect.col; i < rect.col + rect.colSpan; i++) {
                mMaxColSize[i] -= rect.rowSpan;
            }

            for (int i = rect.col; i < rect.col + minColSpan; i++) {
                mMinColSize[i] -= minRowSpan;
            }

            for (int i = rect.row; i < rect.row + rect.rowSpan; i++) {
                mMaxRowSize[i] -= rect.colSpan;
            }
            for (int i = rect.row; i < rect.row + minRowSpan; i++) {
                mMinRowSize[i] -= minColSpan;
            }
        }

        /**
         * Moves a rect's contribution by the given offsets without changing the rect. The caller
         * must then apply the same offsets to the grid, so later removals find it where it was
         * counted.
         */
        public void move(final GridRect rect, final ResizableItem resizableItem,
                            final int diffColSpan, final int diffRowSpan) {
            int minColSpan = rect.colSpan;
            int minRowSpan = rect.rowSpan;
            if (resizableItem != null) {
                minColSpan = resizableItem.mMinColSpan;
                minRowSpan = resizableItem.mMinRowSpan;
            }

            remove(rect, minColSpan, minRowSpan);

            // A copy is shifted so the caller's grid stays at its old position until the caller
            // moves it.
            GridRect g = new GridRect(rect);
            g.col += diffColSpan;
            g.row += diffRowSpan;

            add(g, minColSpan, minRowSpan);
        }

        /**
         * Replaces a resizable item's contribution with that of a trimmed copy. Positive start
         * offsets move the top or left edge inward and shorten the span. Stop offsets are added to
         * the span, so negative values shorten it from the bottom or right. The minimum spans stay
         * unchanged, and the caller must then apply the same change to the real grid.
         */
        public void resize(final GridRect rect, final ResizableItem r,
                final int startRow, final int startCol, final int stopRow,
                final int stopCol) {

            // Only resizable items carry the minimum spans needed to remove and re-add a
            // contribution, so a null item is rejected.
            if (r == null) {
                throw new IllegalArgumentException();
            }

            final int colSpan = r.mMinColSpan;
            final int rowSpan = r.mMinRowSpan;
            remove(rect, colSpan, rowSpan);
            GridRect g = new GridRect(rect);

            if (startCol > 0) {
                g.col += startCol;
                g.colSpan -= startCol;
            }

            if (startRow > 0) {
                g.row += startRow;
                g.rowSpan -= startRow;
            }

            g.colSpan += stopCol;
            g.rowSpan += stopRow;
            add(g, colSpan, rowSpan);
        }
    }

    /**
     * Wraps a resizable item.
    */
    public final class ResizableItem {
        /**
         * The same GridRect object as the wrapped item's location, so shrinking here moves and
         * resizes the item itself.
         */
        final GridRect mGrid;
        final int mMinColSpan;
        final int mMinRowSpan;
        final Item mItem;

        /**
         * Creates a new ResizableItem instance.
         * @param item The item to be wrapped.
         * @param minColSpan Min col span for the wrapped item.
         * @param minRowSpan Min row span for the wrapped item.
         */
        public ResizableItem(final Item item, final int minColSpan, final int minRowSpan) {
            mGrid = item.mLocation.grid;
            mMinColSpan = minColSpan;
            mMinRowSpan = minRowSpan;
            mItem = item;
        }

        /**
         * Returns true if this item occupies a given grid column.
         * @param col Column.
         * @return True if column occupied, false otherwise.
         */
        public boolean occupiesCol(final int col) {
            // Half-open range: an item at column 2 spanning 3 occupies columns 2, 3 and 4.
            return col >= mGrid.col && col < mGrid.col + mGrid.colSpan;
        }

        /**
         * Returns true if this item occupies a given grid row.
         * @param row Row.
         * @return True if row occupied, false otherwise.
         */
        public boolean occupiesRow(final int row) {
            return row >= mGrid.row && row < mGrid.row + mGrid.rowSpan;
        }

        public static final int SHRINK_FROM_TOP = 0;
        public static final int SHRINK_FROM_BOTTOM = 1;
        public static final int SHRINK_FROM_LEFT = 2;
        public static final int SHRINK_FROM_RIGHT = 3;

        /**
         * Removes a certain amount of ColSpan or RowSpan from the wrapped item to fit inside a
         * given space, without going below its minimum spans.
         * @param amount The amount to decrease.
         * @param direction Direction on which to decrease the span. One of :<br>
         *      SHRINK_FROM_TOP: Move top down and decrease row span<br>
         *      SHRINK_FROM_BOTTOM: Decrease row span<br>
         *      SHRINK_FROM_LEFT: Move left edge right and decrease column span<br>
         *      SHRINK_FROM_RIGHT: Decrease column span<br>
         * @return The number of removed columns / rows from the item.
         */
        public int decreaseSize(final int amount, final int direction) {
            // Gives up at most the slack above the minimum on the chosen axis: with rowSpan 5,
            // minimum 2 and amount 4, n is 3 and rowSpan becomes 2. Returns 0 when the span is
            // already at its minimum.
            int n = 0;
            switch (direction) {
                case SHRINK_FROM_TOP:
                    if (mGrid.rowSpan > mMinRowSpan) {
                        n = Math.min(mGrid.rowSpan - mMinRowSpan, amount);
                        // The counters are updated before the grid changes, because resize removes
                        // the contribution at the current position and then adds the trimmed copy.
                        mGridSizeCalc.resize(mGrid, this, n, 0, 0, 0);
                        mGrid.rowSpan -= n;
                        mGrid.row += n;
                    }
                    break;
                case SHRINK_FROM_BOTTOM:
                    if (mGrid.rowSpan > mMinRowSpan) {
                        n = Math.min(mGrid.rowSpan - mMinRowSpan, amount);
                        mGridSizeCalc.resize(mGrid, this, 0, 0, -n, 0);
                        mGrid.rowSpan -= n;
                    }
                    break;
                case SHRINK_FROM_LEFT:
                    if (mGrid.colSpan > mMinColSpan) {
                        n = Math.min(mGrid.colSpan - mMinColSpan, amount);
                        mGridSizeCalc.resize(mGrid, this, 0, n, 0, 0);
                        mGrid.colSpan -= n;
                        mGrid.col += n;
                    }
                    break;
                case SHRINK_FROM_RIGHT:
                    if (mGrid.colSpan > mMinColSpan) {
                        n = Math.min(mGrid.colSpan - mMinColSpan, amount);
                        mGridSizeCalc.resize(mGrid, this, 0, 0, 0, -n);
                        mGrid.colSpan -= n;
                    }
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return n;
        }

    }
}
