package com.velnenor.home.itemorganizer;

import android.content.Context;
import android.os.Handler;

import com.sonyericsson.home.R;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;

import java.util.List;

/**
 * Manages automatic item moves. This class decides when to start an organize
 * operation and sends calls to GroupItemMover. Large items are handed over to
 * a separate {@link ItemMoveManager}.
 */
public final class GroupItemMoveManager extends ItemMoveManager {

    /**
     * Used to update the current item location from the group move manager.
     */
    private final ItemLocation mCurrentItemLocation;

    /**
     * Reserves locations and packs the items on the current page.
     */
    private final GroupItemMover mItemMover;

    /**
     * This handler is used for scheduling a delayed packing of items.
     */
    private final Handler mHandler;

    /**
     * The number of pixels the item must be dragged before icons are rearranged.
     */
    private final int mPixelRearrangeThreshold;

    /**
     * The current item.
     */
    private Item mCurrentItem;

    /**
     * A boolean describing if a large item organizer has been started for the same item.
     */
    private boolean mLargeMoveStarted;

    /**
     *  When set, a pending pack restores the item locations instead of
     *  arranging them.
     */
    boolean mCancel = false;

    /**
     *  Whether icons may be rearranged on the next drag move. It is cleared
     *  after a rearrange while the item stays on the same location without
     *  overlapping anything.
     */
    private boolean mAllowIconRearrange = true;

    /**
     * Local x position of the previous item drag.
     */
    private int mPreviousX;

    /**
     * Local y position of the previous item drag.
     */
    private int mPreviousY;

    /**
     * The DesktopModel is used for checking the free page space,
     * finding out what items are on a page and to be able
     * to move items to next page.
     */
    private final DesktopModel mDesktopModel;

    private final ItemMoveManager mLargeItemMoveManager;

    /**
     * A Boolean flag to indicate that rearrangement of icons shall be done at first
     * {@link ItemMoveManager#onItemDragged(int, int, ItemLocation, int)} call of new drag of a
     * GroupItem.
     */
    private boolean mRearrangeAtFirstItemDrag;

    /**
     * Set if any item has been affected by a move.
     */
    private boolean mItemHasMoved;

    /**
     * Type of item folder overlap.
     */
    private int mItemOverlap = 0;

    /**
     * This runnable is used for packing items on the current page.
     */
    private final PackItemRunnable mPackItemRunnable;

    /**
     * Create a new group item move manager.
     *
     * @param context The context.
     * @param desktopModel DesktopModel to be used.
     * @param largeItemMoveManager The {@link ItemMoveManager} to use
     *     when the item to move is large.
     */
    public GroupItemMoveManager(Context context, DesktopModel desktopModel,
            ItemMoveManager largeItemMoveManager) {

        mDesktopModel = desktopModel;
        mLargeItemMoveManager = largeItemMoveManager;
        mItemMover = new GroupItemMover(mDesktopModel.getColumnSpan(), mDesktopModel.getRowSpan());
        mPixelRearrangeThreshold = context.getResources()
                .getDimensionPixelSize(R.dimen.desktop_grid_item_organizer_threshold);
        mHandler = new Handler();
        mPackItemRunnable = new PackItemRunnable();
        // A private copy, so later set() calls never change the shared INVALID_ITEM_LOCATION.
        mCurrentItemLocation = ItemLocation.copy(INVALID_ITEM_LOCATION);
    }

    @Override
    public final void onDestroy() {
        // Listeners are cleared first, so the cancel below notifies no one.
        mListeners.clear();
        cancelAutoMove();
        mHandler.removeCallbacks(mPackItemRunnable);
        mLargeItemMoveManager.onDestroy();
    }

    @Override
    public final void reset() {
        cancelAutoMove();
        mLargeMoveStarted = false;
        // The large manager is reset only while the current item is large.
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.reset();
        }
    }

    @Override
    public final boolean handleItemOverflow() {
        if (isCurrentItemLarge()) {
            return false;
        }
        // Only the group mover holds spill-over items. Returns true only when one was moved to the
        // next page.
        Item spillOverItem = mItemMover.removeSpillOverItem();
        if (spillOverItem != null) {
            mDesktopModel.moveItemToNextPage(spillOverItem);
        }
        return spillOverItem != null;
    }

    @Override
    public final boolean hasMovedItems() {
        if (isCurrentItemLarge()) {
            return mLargeItemMoveManager.hasMovedItems();
        } else {
            return mItemHasMoved;
        }
    }

    @Override
    public final void cancelAutoMove() {
        mLargeMoveStarted = false;
        mCancel = true;
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.cancelAutoMove();
        }
    }

    @Override
    public final void restoreLocationsIfNeeded(boolean delayed) {
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.restoreLocationsIfNeeded(delayed);
        } else {
            mAllowIconRearrange = true;
            cancelAutoMove();
            // With mCancel set, the pack restores the page with nothing ignored.
            triggerItemRearrange(null, delayed);
        }
    }

    @Override
    public final void onItemDragStarted(int x, int y, int page, Item currentItem) {
        mCurrentItem = currentItem;
        updateCurrentLocation(mCurrentItem.mLocation);
        mCurrentItemLocation.page = page;
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.onItemDragStarted(x, y, page, currentItem);
            mLargeMoveStarted = true;
        } else {
            mCancel = false;
            mItemOverlap = 0;
            mItemHasMoved = false;
            mPreviousX = x;
            mPreviousY = y;
            mAllowIconRearrange = true;
            ItemLocation previousLocation = null;
            if (mDesktopModel.getPageViewName().equals(currentItem.getPageViewName())) {
                previousLocation = mCurrentItem.mLocation;
            }
            // The dragged item's own cell is ignored only when it comes from this page view.
            // Otherwise every item on the page is counted.
            mRearrangeAtFirstItemDrag = previousLocation != null;
            GridRect ignoredRect = previousLocation != null ? previousLocation.grid : null;
            mItemMover.resetWidgetAndIconLocations(mDesktopModel.getItemsOnPage(page), ignoredRect);
        }
    }

    @Override
    public final void onItemDragged(int x, int y, ItemLocation location, int itemOverlap) {
        // The large manager may take over mid-drag, and is started once per drag.
        if (isLocationLarge(location)) {
            if (!mLargeMoveStarted) {
                mLargeItemMoveManager.onItemDragStarted(x, y, location.page, mCurrentItem);
                mLargeMoveStarted = true;
            }
            updateCurrentLocation(location);
            mLargeItemMoveManager.onItemDragged(x, y, location, itemOverlap);
        } else {
            mCancel = false;
            // Locations past the grid are dropped early, without moving mPreviousX/Y, so the
            // threshold keeps counting from the last rearrange.
            if (location.grid.col >= mDesktopModel.getColumnSpan()
                    || location.grid.row >= mDesktopModel.getRowSpan()) {
                return;
            }
            int diffX = Math.abs(x - mPreviousX);
            int diffY = Math.abs(y - mPreviousY);
            boolean autoOrganize = false;
            // The item is resting on the same cell, overlapping nothing, so rearranging once is
            // enough. A change of cell or overlap type allows rearranging again.
            if (mItemOverlap == itemOverlap && mItemOverlap == 0
                    && mCurrentItemLocation.equals(location)) {
                autoOrganize = true;
            } else {
                mAllowIconRearrange = true;
            }
            mItemOverlap = itemOverlap;
            // restore() reads mCurrentItemLocation.page, so it must run before
            // updateCurrentLocation() to put the old page back. The new page is then reset with
            // the dragged cell ignored.
            if (location.page != mCurrentItemLocation.page) {
                restore(null);
                mItemMover.resetWidgetAndIconLocations(mDesktopModel.getItemsOnPage(location.page),
                        location.grid);
            }
            updateCurrentLocation(location);
            // The first drag of an item already on this page view packs at once, with no delay and
            // no threshold.
            if (mRearrangeAtFirstItemDrag) {
                mRearrangeAtFirstItemDrag = false;
                triggerItemRearrange(mCurrentItemLocation, false);
            } else if (mAllowIconRearrange) {
                // Either axis counts alone. With a threshold of 10 px, a move of 11 px in x and 0
                // in y rearranges.
                if (diffX > mPixelRearrangeThreshold || diffY > mPixelRearrangeThreshold) {
                    triggerItemRearrange(mCurrentItemLocation, true);
                    mPreviousX = x;
                    mPreviousY = y;
                    if (autoOrganize) {
                        mAllowIconRearrange = false;
                    }
                }
            }
        }
    }

    @Override
    public final void onResizeFramePressed(Item item, int mode) {
        // The next large drag has to start the large manager again.
        mLargeMoveStarted = false;
        mLargeItemMoveManager.onResizeFramePressed(item, mode);
    }

    @Override
    public final void onResizeFrameResized(ItemLocation location) {
        mLargeMoveStarted = false;
        mLargeItemMoveManager.onResizeFrameResized(location);
    }

    @Override
    public final void onItemFolderOverlapped() {
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.onItemFolderOverlapped();
        } else {
            mAllowIconRearrange = true;
            mCancel = false;
            // Drops any pending pack. The next drag decides again.
            mHandler.removeCallbacks(mPackItemRunnable);
        }
    }

    @Override
    public final void registerListener(AutoMoveEventListener listener) {
        // Registered on both managers, so events reach the listener whichever one moves items.
        super.registerListener(listener);
        mLargeItemMoveManager.registerListener(listener);
    }

    final void arrange(ItemLocation itemLocation, int page) {
        boolean avoidMovingIconsIfPossible = false;
        if (itemLocation != null && itemLocation.grid.colSpan <= 1
                && itemLocation.grid.rowSpan <= 1) {
            // A single-cell location over overlap type 7, 8 or 9 keeps icons in place where
            // possible.
            switch (mItemOverlap) {
                case 7:
                case 8:
                case 9:
                    avoidMovingIconsIfPossible = true;
                    break;
                default:
                    break;
            }
        }

        GridRect ignoredArea = itemLocation != null ? itemLocation.grid : null;
        boolean result = mItemMover.reserveLocation(ignoredArea, avoidMovingIconsIfPossible);
        // Items are packed when the reservation fails, or when the model says the item can be
        // added.
        if (!result || mDesktopModel.canItemBeAdded()) {
            List<Item> items = mItemMover.packItems(mDesktopModel.getItemsOnPage(page), true);
            if (items != null && items.size() > 0) {
                mItemHasMoved = true;
                notifyItemsAutoMoved(items);
            }
        }
    }

    final void restore(ItemLocation ignoredLocation) {
        GridRect ignoredArea = ignoredLocation != null ? ignoredLocation.grid : null;
        // Restores the page being dragged over, which is not always the one the item came from.
        List<Item> items = mItemMover.restore(mDesktopModel.getItemsOnPage(mCurrentItemLocation.page),
                ignoredArea);
        if (items != null && items.size() > 0) {
            mItemHasMoved = true;
            notifyItemsAutoMoved(items);
            // Storage is written only if the restore moved something.
            mDesktopModel.writeModelToStorage();
        }
    }

    /**
     * At most one pack is pending. A newer request replaces the older one and its target.
     */
    private void triggerItemRearrange(ItemLocation ignoredArea, boolean delay) {
        mHandler.removeCallbacks(mPackItemRunnable);
        mPackItemRunnable.toLocation = ignoredArea;
        if (delay) {
            mHandler.postDelayed(mPackItemRunnable, 100);
        } else {
            // Runs synchronously on the caller's thread.
            mPackItemRunnable.run();
        }
    }

    /**
     * Updates the current location with the given location. If the location is null it
     * won't be updated.
     */
    private void updateCurrentLocation(ItemLocation location) {
        if (location != null) {
            mCurrentItemLocation.set(location);
        }
    }

    /**
     * Whether a location is considered large.
     *
     * @param location The location to check.
     * @return {@code true} if the given location is considered large,
     * {@code false} otherwise.
     */
    private static boolean isLocationLarge(ItemLocation location) {
        return location != null && (location.grid.colSpan > 1 || location.grid.rowSpan > 1);
    }

    /**
     * Whether the current item location or the item is considered large.
     *
     * @return {@code true} if current item location or the item is considered large.
     */
    private boolean isCurrentItemLarge() {
        // Large if either the item itself or the location it is dragged to spans more than one
        // cell. A small item dragged into a large location is handled as large.
        return (mCurrentItem != null && isLocationLarge(mCurrentItem.mLocation))
                || isLocationLarge(mCurrentItemLocation);
    }

    private final class PackItemRunnable implements Runnable {

        ItemLocation toLocation;

        PackItemRunnable() {
        }

        @Override
        public void run() {
            // mCancel is read when the pack runs, not when it is posted. A drag or folder overlap
            // in the 100 ms window clears it and turns a pending restore into an arrange. With
            // mCancel clear and toLocation null, nothing happens.
            if (mCancel) {
                restore(toLocation);
            } else if (toLocation != null) {
                arrange(toLocation, toLocation.page);
            }
        }
    }
}
