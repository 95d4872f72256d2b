/*
 * Handles drag and drop onto the app tray's paged grid. enter opens a drag session, over turns
 * each drag position into a grid cell and then makes room, schedules a delayed hole or shows a
 * folder hint, and drop commits the result: a new folder, an add to a folder, a free-slot
 * placement or a revert. Session state (mDragPosition, mSpillOverItem, the hint and hidden-item
 * fields, the HoleMaker target) is shared across these calls, and cleanup resets it and removes
 * the model observer that enter registers. Edge page switching runs in mPageSwitcher, which
 * reposts itself on the scene view. enter, over, drop and exit each return early while the search
 * view wrapper is set to visible.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderHintManager;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppTrayDropTarget implements ModelObserver, DropTarget {
    final TransferHandler mTransferHandler;

    final AppTrayModel mAppTrayModel;

    /**
     * Assigned outside the constructor, like mGrid and mAdapter; enter, over and drop dereference
     * these, so they must be set before a transfer reaches this target.
     */
    AppTrayView mView;

    final Context mContext;

    /**
     * Supplies the cell size and the column and row counts that over uses to turn page coordinates
     * into a cell index.
     */
    Grid mGrid;

    /**
     * Item position at enter; over measures movement from here against the touch slop to decide
     * when to close the shortcut menu.
     */
    private float mStartX;

    private float mStartY;

    /**
     * True from enter until the first movement beyond the touch slop, so the menu-close post
     * happens at most once per session.
     */
    private boolean mShouldCloseShortcutMenu;

    private float mMaxDistanceBeforeClosingShortcutMenu;

    /**
     * Whether the page switcher is currently scheduled; over reposts it only when this changes, so
     * that holding still in the edge zone keeps the first-wait delay running instead of restarting
     * it.
     */
    private boolean mSwitchingPages = false;

    private final int mPageSwitchMarginLeft;

    private final int mPageSwitchMarginRight;

    private final int mPageSwitchNudgeOffset;

    private final int mFirstPageSwitchWaitDuration;

    final int mMinPageSwitchDuration;

    /**
     * Direction read by mPageSwitcher: true moves to the next page, false to the previous one.
     */
    boolean mSwitchToNextPage;

    /**
     * Cell index on the current page, computed as row * columns + column; -1 until the first over
     * after enter.
     */
    int mDragPosition = -1;

    /**
     * Item pushed aside by makeRoom and hidden while the drag lasts; cleanup and later makeRoom
     * calls make it visible again.
     */
    Item mSpillOverItem = null;

    /**
     * Computed once, on the first enter that handles the event; -1 means not yet computed.
     */
    private int mMoveMargin = -1;

    /**
     * Scene view used to post and cancel the page switcher, the hole maker and the folder hint
     * callbacks, so each can be removed by identity.
     */
    final View mPostman;

    /**
     * Id of the folder currently animated as an add target; Long.MIN_VALUE means none, and over
     * compares against it so the animation and announcement are not repeated for every event over
     * the same folder.
     */
    long mOverlappedFolderId = Long.MIN_VALUE;

    Image mHintView = null;

    PageItemView mHiddenView = null;

    /**
     * Id of the item hidden by the folder hint, written through AppTrayFolderHintManager;
     * Long.MIN_VALUE + 1 means none. drop compares it with the item under the cursor to decide
     * whether to create a folder.
     */
    long mHiddenItemId = Long.MIN_VALUE + 1;

    /**
     * Runs the shortcut-menu close and is also handed to the item creator as the thread for its
     * result callbacks.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private final ItemCreator mCreator;

    final AppTrayFolderHintManager mFolderHintManager;

    /**
     * drop treats non-null as isDraggedFromHome, and onModelChanged cancels the transfer if this
     * view's item leaves the model.
     */
    PageItemView mDraggedView = null;

    private final Scene mScene;

    final HoleMaker mHoleMaker = new HoleMaker();

    AppTrayAdapter mAdapter;

    final AppTrayPresenter mAppTrayPresenter;

    public AppTrayDropTarget(Scene scene, Context context, AppTrayModel model,
            TransferHandler transferHandler, ItemCreator creator, AppTrayPresenter presenter) {
        mAppTrayModel = model;
        mTransferHandler = transferHandler;

        // The margins and nudge offset are pixel widths of the left and right switching strips;
        // the two integers are passed to postDelayed as milliseconds.
        Resources res = context.getResources();
        mPageSwitchMarginLeft = res.getDimensionPixelOffset(
                R.dimen.apptray_page_switch_margin_left);
        mPageSwitchMarginRight = res.getDimensionPixelOffset(
                R.dimen.apptray_page_switch_margin_right);
        mPageSwitchNudgeOffset = res.getDimensionPixelOffset(
                R.dimen.apptray_page_switch_nudge_offset);
        mMinPageSwitchDuration = res.getInteger(R.integer.apptray_min_page_switch_duration);
        mFirstPageSwitchWaitDuration = res.getInteger(
                R.integer.apptray_first_page_switch_wait_duration);
        mContext = context;

        mSwitchingPages = false;
        mPostman = scene.getView();
        mScene = scene;
        mCreator = creator;
        mFolderHintManager = new AppTrayFolderHintManager(scene);

        mAppTrayPresenter = presenter;
    }

    /**
     * Set visibility for an item.
     *
     * @param item The item to set visibility for.
     * @param visible True for visible, false for invisible.
     */
    final void setItemVisibility(Item item, boolean visible) {
        // Scans pages in order and stops at the first one that has a view for the item; if no page
        // has one, nothing changes.
        PageItemView itemView = null;
        for (int i = 0; i < mView.getPageCount(); i++) {
            itemView = getPageItemView(i, item);
            if (itemView != null) {
                break;
            }
        }
        if (itemView != null) {
            itemView.setVisible(visible);
        }
    }

    /**
     * Returns null when the page is not found or the page has no view for the item.
     */
    final PageItemView getPageItemView(int pagePosition, Item item) {
        PageView pageView = mView.findPage(pagePosition);
        if (pageView != null) {
            return pageView.getItemView(item);
        }
        return null;
    }

    /**
     * Checks if this DropTarget is on top.
     *
     * @return True if our transfer mode, false otherwise.
     */
    final boolean inTransferMode() {
        // True only while a transfer is running and this target owns it; mPageSwitcher stops
        // rescheduling itself once this turns false.
        return (mTransferHandler != null
                && mTransferHandler.isInTransfer()
                && mTransferHandler.isOurTransfer(this));
    }

    @Override
    public final boolean enter(
            Transferable transferable, Image transferDraggedImage, TransferEvent event) {
        // Returning false here declines the transfer while search is showing.
        if (mAppTrayPresenter.mAppTraySearchView.mViewWrapper.isSetToVisible()) {
            return false;
        }

        mStartX = event.xScreenItemPosition;
        mStartY = event.yScreenItemPosition;
        mShouldCloseShortcutMenu = true;
        mMaxDistanceBeforeClosingShortcutMenu = ViewConfiguration.get(mContext)
                .getScaledTouchSlop();

        // The event is handled only when the presenter reports its own order, and the session
        // state below is reset either way.
        final boolean handleEvent = mAppTrayPresenter.isOwnOrder();

        // Registered for every enter; cleanup removes it, and onModelChanged uses it to cancel the
        // drag if the dragged item disappears.
        mAppTrayModel.addModelObserver(this);
        if (handleEvent && mMoveMargin == -1) {
            int dpiIconSize = mAdapter.getIconSize();

            // Move at (3/4)*icon width.
            int margin = (mGrid.mCellWidth - (dpiIconSize * 3 / 4)) / 2;
            mMoveMargin = margin;
        }
        mOverlappedFolderId = Long.MIN_VALUE;
        mDragPosition = -1;
        mIsItemDraggedOutsideOriginalPosition = false;
        return handleEvent;
    }

    @Override
    public final void over(
            Transferable transferable, TransferView destinationView, TransferEvent event) {
        if (mAppTrayPresenter.mAppTraySearchView.mViewWrapper.isSetToVisible()) {
            return;
        }
        // The close and startTransferDrag are posted to the main looper instead of being run
        // inside this drag callback; the flag is cleared first, so later events do not post again.
        if (mShouldCloseShortcutMenu) {
            float xDiff = Math.abs(mStartX - event.xScreenItemPosition);
            float yDiff = Math.abs(mStartY - event.yScreenItemPosition);
            if (xDiff > mMaxDistanceBeforeClosingShortcutMenu
                    || yDiff > mMaxDistanceBeforeClosingShortcutMenu) {
                mShouldCloseShortcutMenu = false;
                mMainThreadHandler.post(() -> {
                    mAppTrayPresenter.closeAppShortcutMenu();
                    mTransferHandler.startTransferDrag();
                });
            }
        }
        float x = event.xScreenTouchPosition;

        final int currentPage = mView.getCurrentPagePosition();
        final int pageCount = mAdapter.getPageCount();

        boolean startPageSwitch = false;
        // The outer strip is margin plus nudge offset wide; switching back is allowed only past
        // page 0, and switching forward only while currentPage < pageCount.
        if (x < mPageSwitchMarginLeft + mPageSwitchNudgeOffset) {
            startPageSwitch = currentPage > 0;
        } else if (x > mView.getWidth() - (mPageSwitchMarginRight + mPageSwitchNudgeOffset)) {
            startPageSwitch = currentPage < pageCount;
        }

        if (startPageSwitch) {
            x = event.xScreenTouchPosition;
            boolean switchingPages = false;
            int marginLeft = mPageSwitchMarginLeft;
            // Inside the outer strip, switching starts only within the inner margin. For example,
            // with a 40 px margin and a 20 px nudge, x = 50 cancels a pending switch and x = 30
            // schedules a switch to the previous page.
            int marginRight = (int) mView.getWidth() - mPageSwitchMarginRight;
            if (x < marginLeft) {
                switchingPages = true;
                mSwitchToNextPage = false;
            } else if (x > marginRight) {
                switchingPages = true;
                mSwitchToNextPage = true;
            }

            if (switchingPages != mSwitchingPages) {
                mSwitchingPages = switchingPages;
                // Removing first keeps at most one switcher pending; the first run waits
                // mFirstPageSwitchWaitDuration, and later runs repost themselves with
                // mMinPageSwitchDuration.
                mPostman.removeCallbacks(mPageSwitcher);
                if (switchingPages) {
                    // Wait a bit to start switching pages for the first time to allow the user to
                    // position the item.
                    mPostman.postDelayed(mPageSwitcher, mFirstPageSwitchWaitDuration);
                }
            }
        } else {
            stopPageSwitching();
        }

        int pagePosition = mView.getCurrentPagePosition();
        PageView page = mView.findPage(pagePosition);
        if (page == null) {
            return;
        }
        float[] gridCoordinates = new float[2];
        // Projects the item's screen position, not the touch point, into the page's local
        // coordinates.
        ComponentTransform.projectScreenPointOnComponent(
                page, event.xScreenItemPosition, event.yScreenItemPosition, gridCoordinates);

        // Clamping just below the column and row counts keeps the int casts inside the grid: with
        // 4 columns, a point past the right edge becomes 3.9999 and maps to column 3.
        float xf = MathUtil.clamp(gridCoordinates[0] / mGrid.mCellWidth, 0, mGrid.mCols - 0.0001f);
        float yf = MathUtil.clamp(gridCoordinates[1] / mGrid.mCellHeight, 0, mGrid.mRows - 0.0001f);

        int previousDragPosition = mDragPosition;

        // Computed before the isOwnOrder check below, so drop can look up the cell under the item
        // even when moving is not allowed.
        mDragPosition = (int) yf * mGrid.mCols + (int) xf;

        // Latches once the cell changes after the first measured position; enter clears it.
        if (!mIsItemDraggedOutsideOriginalPosition
                && previousDragPosition != -1 && previousDragPosition != mDragPosition) {
            mIsItemDraggedOutsideOriginalPosition = true;
        }

        if (!mAppTrayPresenter.isOwnOrder()) {
            // Don't do anything when a move is not allowed.
            return;
        }

        int position = (int) yf * mGrid.mCols + (int) xf;
        Item item = mAdapter.getItemAtLocation(mView.getCurrentPagePosition(), position);

        PageItemView itemView = page.getItemView(item);
        // Empty-cell path: there is no item, or the item's view is missing or hidden and there is
        // no visible folder hint; any hint or pending hole is dropped here.
        if (item == null
                || (itemView == null || !itemView.isVisible())
                        && (mHintView == null || !mHintView.isVisible())) {
            resetFolderHint();
            mHoleMaker.cancel();
            mOverlappedFolderId = Long.MIN_VALUE;

            // Cells below the page's item count are real items, so room is made only past the last
            // item, and setHole returning false means the hole is already at this cell.
            if (mDragPosition < mAdapter.getNumberOfItemsOnPage(pagePosition)) {
                // Don't make a room if we are hovering over an item in the actual page.
                return;
            } else if (mAdapter.setHole(pagePosition, mDragPosition) == false) {
                // The item is already hovering.
                return;
            }

            // The previously displaced item is shown again only if makeRoom displaced a different
            // one; the new one is hidden until cleanup.
            Item old = mSpillOverItem;
            mSpillOverItem = mAdapter.makeRoom(pagePosition, mDragPosition);

            if (old != null && old != mSpillOverItem) {
                setItemVisibility(old, true);
            }
            if (mSpillOverItem != null) {
                setItemVisibility(mSpillOverItem, false);
            }

            mAdapter.mObservable.notifyContentChanged();
            return;
        }

        // Fractional position inside the cell: with xf = 2.9 the fraction is 0.9, above 0.85, so
        // the border path makes room; with 2.5 and 1.5 the cursor is central and the folder path
        // runs.
        float percentageXPerCell = xf - (int) xf;
        float percentageYPerCell = yf - (int) yf;

        // If the point is close to the cell border, make a room.
        boolean makeRoom = percentageYPerCell < 0.15f || percentageYPerCell > 0.85f
                || percentageXPerCell < 0.15f || percentageXPerCell > 0.85f;
        if (makeRoom) {
            int newDragPosition = mDragPosition;
            // We moved to the margin of another item. Reset folder hint if there was one.
            resetFolderHint();
            // Rescheduled only when the target cell changes, so HoleMaker fires 200 ms after the
            // cursor stays on one border cell; staying on the same cell keeps the pending run.
            if (pagePosition != mHoleMaker.mHolePage
                    || newDragPosition != mHoleMaker.mHolePosition) {
                mHoleMaker.mHolePage = pagePosition;
                mHoleMaker.mHolePosition = newDragPosition;
                mPostman.removeCallbacks(mHoleMaker);
                mPostman.postDelayed(mHoleMaker, 200);
            }
            return;
        } else {
            // Returning to a cell's centre cancels any pending hole, so hovering over an item does
            // not move it.
            mHoleMaker.cancel();
        }

        Item draggedItem = transferable.getItem();

        // Creating a folder takes precedence; accept is tested only when no container can be
        // created from the pair.
        boolean canCreate = AppTrayModel.canCreateContainer(draggedItem, item);
        boolean accept = !canCreate && AppTrayModel.acceptItem(item, draggedItem);

        if (canCreate) {
            // mDragPosition is used to create a new folder at the position of the hovering item
            mFolderHintManager.createHint(itemView, destinationView);
        } else if (accept) {
            // The accessibility announcement and folder animation run only when the target folder
            // changes, and the id is stored even when no view exists, so they are not retried for
            // the same folder.
            if (mOverlappedFolderId != item.mUniqueId) {
                resetFolderHint();
                if (itemView != null) {
                    Accessibility accessibility = mScene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        accessibility.sendEvent(
                                AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                itemView.getButton().getDescription());
                    }

                    mFolderHintManager.animateFolder(itemView, destinationView);
                }
                mOverlappedFolderId = item.mUniqueId;
            }
            return;
        }
    }

    @Override
    public final void drop(
            Transferable transferable, int dropAction, Image image, DropCallback dropCallback) {
        // Shared failure handling for the asynchronous item operations.
        abstract class ResultBase implements ItemCreator.ResultListener {
            /**
             * Shows a toast only for a non-zero message id, then restores the layout and reports a
             * drop that was not handled; subclasses supply onResult.
             */
            @Override
            public final void onFailure(int messageResId) {
                if (messageResId != 0) {
                    Toast.makeText(mContext, messageResId, Toast.LENGTH_SHORT).show();
                }
                mAdapter.removeEmptyPages();
                cleanup(false);
                mAdapter.mObservable.notifyContentChanged();
                dropCallback.dropFinished(0, null);
            }
        }

        if (mAppTrayPresenter.mAppTraySearchView.mViewWrapper.isSetToVisible()) {
            return;
        }
        mView.mIsItemAnimationsEnabled = false;
        Item dropped = transferable.getItem();
        // The item in the last computed drag cell of the current page; null means the cursor is
        // over a free cell.
        Item item = mAdapter.getItemAtLocation(mView.getCurrentPagePosition(), mDragPosition);

        final boolean dropHandled = mAppTrayPresenter.isOwnOrder();
        if (!dropHandled) {
            // Without own order nothing moves, and the dialog is skipped when the cell holds the
            // dropped item itself.
            if (item == null || item.mUniqueId != dropped.mUniqueId) {
                // We move items around even if "moving" is not allowed if we are hovering. But if
                // the hovering state is not right we don't want to to that.
                AppTrayPresenter.showCannotCustomizeDialog();
            }

            dropCallback.dropFinished(0, null);
            cleanup(false);
            return;
        }

        // True only when the cell's item is the one hidden by an active folder hint, which is what
        // makes a drop create a folder.
        boolean cancelled = (item != null && item.mUniqueId == mHiddenItemId);
        boolean isDraggedFromHome = !(mDraggedView == null);

        boolean addToFolder = cancelled && AppTrayModel.canCreateContainer(dropped, item);
        final boolean itemOnAppTray = (item != null && AppTrayModel.acceptItem(item, dropped));
        // Free-slot placement applies only when no item occupies the drag cell.
        boolean spaceToDrop = item == null;

        if (addToFolder) {
            final List<Item> items = new ArrayList<>(2);
            final DropEvent moveEvent = new DropEvent(true, 16, isDraggedFromHome);
            items.add(item);
            items.add(dropped);

            // The folder is built synchronously from the target item and the dropped item and
            // takes the target's location.
            FolderItem folder = mCreator.createFolder(items);

            mAdapter.removeEmptyPages();

            // The moved list drops both source items and gets the folder; the dropped item is
            // listed as added and removed from the moved list only when it came with a dragged
            // view.
            List<Item> movedItems = mAdapter.removeHoles();
            List<Item> addedItems = new ArrayList<>(2);

            folder.setPageViewName("apptray");
            folder.setLocation(item.mLocation);
            if (isDraggedFromHome) {
                addedItems.add(dropped);
            }
            addedItems.add(item);

            if (isDraggedFromHome) {
                movedItems.remove(dropped);
            }
            movedItems.remove(item);
            movedItems.add(folder);

            // cleanup runs before updateModelAndItems, so the hint, hole and spill-over state are
            // cleared before the model update.
            cleanup(false);
            mAppTrayModel.updateModelAndItems(movedItems, addedItems);

            dropCallback.dropFinished(1, moveEvent);

            GaTracking.sendEvent("Apptray", "FolderCreated", "", 0L);

            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(
                        AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_folder_created));
            }
            return;
        } else if (itemOnAppTray) {
            final DropEvent moveEvent = new DropEvent(true, 8, isDraggedFromHome);
            // Asynchronous: the result or failure arrives on the main handler, so the drop
            // finishes only in the callback.
            mCreator.addItemToFolder(item, dropped, new ResultBase() {
                @Override
                public void onResult(Item result) {
                    // With a dragged view the model is updated with the removed holes and the
                    // dropped item; without one only the adapter is refreshed.
                    if (mDraggedView != null) {
                        mAdapter.removeEmptyPages();
                        List<Item> moved = mAdapter.removeHoles();
                        moved.remove(dropped);
                        List<Item> added = Collections.singletonList(dropped);

                        cleanup(false);
                        mAppTrayModel.updateModelAndItems(moved, added);

                        dropCallback.dropFinished(1, moveEvent);
                    } else {
                        mAdapter.removeEmptyPages();
                        cleanup(false);

                        mAdapter.mObservable.notifyContentChanged();
                        dropCallback.dropFinished(1, moveEvent);
                    }

                    if (result instanceof FolderItem) {
                        GaTracking.sendEvent("Apptray", "AppAddedToFolder", "",
                                mAppTrayModel.getNumberOfItemsInFolder((FolderItem) result));
                    }
                }
            }, mMainThreadHandler);
            return;
        } else if (spaceToDrop) {
            if (isDraggedFromHome) {
                // The return value is whether the item landed on the current page, and only that
                // case sends the move event.
                boolean droppedOnCurrentPage = addItemInFreeSlot(dropped);
                DropLocation dropLocation = null;
                // A drop location is looked up only when the transfer handler is prepared for a
                // drop animation; the adapter then marks the item as animated so its view can play
                // it.
                if (dropped != null && mTransferHandler.isPreparedForDropAnimation()) {
                    dropLocation = mView.getDropLocation(dropped.mUniqueId);
                }
                if (dropLocation != null) {
                    mAdapter.mDropAnimatedItem = dropped;
                    mAdapter.onModelItemChanged(dropped);
                }

                dropCallback.dropFinished(1, new DropEvent(true, 4, true, dropLocation));
                if (droppedOnCurrentPage && dropped != null) {
                    GaTracking.sendEvent("Apptray", "ItemMoved", "", 0L);
                }
            } else {
                // An item arriving without a dragged view is copied first, and the copy is tagged
                // for the app tray and placed in a free slot.
                mCreator.copy(dropped, new ResultBase() {
                    @Override
                    public void onResult(Item droppedItem) {
                        droppedItem.setPageViewName("apptray");
                        addItemInFreeSlot(droppedItem);
                        DropLocation dropLocation = null;
                        if (mTransferHandler.isPreparedForDropAnimation()) {
                            dropLocation = mView.getDropLocation(droppedItem.mUniqueId);
                        }
                        if (dropLocation != null) {
                            mAdapter.mDropAnimatedItem = droppedItem;
                            mAdapter.onModelItemChanged(droppedItem);
                        }
                        DropEvent dropEvent = new DropEvent(true, 4, false, dropLocation);
                        dropCallback.dropFinished(1, dropEvent);
                    }
                }, mMainThreadHandler);
            }
        } else {
            // An item that is already on AppTray is dropped, in an illegal position.
            mAdapter.removeEmptyPages();
            // Passing true keeps the adapter's hole location, unlike the other cleanup calls.
            cleanup(true);

            mAdapter.mObservable.notifyContentChanged();
            dropCallback.dropFinished(0, null);
        }
    }

    @Override
    public final boolean yield(TransferEvent event) {
        // Always keeps the transfer and never yields it to another target.
        return false;
    }

    @Override
    public final void exit(Image transferDraggedImage) {
        if (mAppTrayPresenter.mAppTraySearchView.mViewWrapper.isSetToVisible()) {
            return;
        }
        cleanup(false);
        // With no dragged view, the adapter is refreshed so removed holes and spill-over changes
        // are redrawn.
        if (mDraggedView == null) {
            mAdapter.mObservable.notifyContentChanged();
        }
    }

    @Override
    public final void onModelChanged() {
        // Cancels the drag when the model no longer contains the dragged item; a null item list
        // does not cancel.
        if (inTransferMode() && mDraggedView != null) {
            List<Item> items = mAppTrayModel.getItems();
            if (items != null && !items.contains(mDraggedView.mItem)) {
                mTransferHandler.cancelTransfer();
            }
        }
    }

    @Override
    public final void onModelItemChanged(Item item) {
    }

    @Override
    public final void onModelOrderChanged() {
    }

    /**
     * Repeats every mMinPageSwitchDuration until stopPageSwitching removes it or a run finds the
     * transfer no longer owned by this target.
     */
    private final Runnable mPageSwitcher = new Runnable() {
        @Override
        public void run() {
            if (!inTransferMode()) {
                return;
            }
            final int currentPage = mView.getCurrentPagePosition();
            int pageCount = mView.getPageCount();

            if (mSwitchToNextPage) {
                // Moving forward stops at the last index; with 3 pages on index 2, a new page is
                // appended only if page 2 has items and the order is owned.
                --pageCount;
                if (currentPage < pageCount) {
                    mView.setCurrentPage(mView.getCurrentPagePosition() + 1, null);
                } else if (!mAdapter.isPageEmpty(currentPage) && mAppTrayPresenter.isOwnOrder()) {
                    // The last page isn't empty, let's add a new page.
                    int index = mAdapter.mPagedList.addPageLast();
                    mAdapter.mObservable.notifyContentChanged();
                    mView.setCurrentPage(index, null);
                }
            } else {
                // Going back from an empty last page cancels the pending hole first, so items from
                // that page are not pulled into a hole on a page being left.
                if (mAdapter.isPageEmpty(currentPage) && currentPage > 0 &&
                        currentPage == --pageCount) {
                    // Make sure that items on the removed page are not dragged with in.
                    mHoleMaker.cancel();

                    mView.setCurrentPage(currentPage - 1, new Animation.Listener.Adapter() {
                        @Override
                        public void onFinish(Animation animation) {
                            // Unless we have set the page empty, we need to update the adapter.
                            if (mAdapter.mHolePage != currentPage) {
                                mAdapter.mObservable.notifyContentChanged();
                            }
                        }
                    });
                } else if (currentPage > 0) {
                    mView.setCurrentPage(currentPage - 1, null);
                }
            }
            mPostman.postDelayed(this, mMinPageSwitchDuration);
        }
    };

    /**
     * Also clears mSwitchingPages, so the next over inside the inner margin schedules the switcher
     * again with the first-wait delay.
     */
    private void stopPageSwitching() {
        if (mPostman != null) {
            mPostman.removeCallbacks(mPageSwitcher);
        }
        mSwitchingPages = false;
    }

    /**
     * Drop methods.
     */
    final boolean addItemInFreeSlot(Item item) {
        final boolean droppedOnCurrentPage = mAdapter.dropItem(item);
        mAdapter.removeEmptyPages();
        List<Item> moved = mAdapter.removeHoles();
        cleanup(false);
        mAppTrayModel.updateModelAndItems(moved, Collections.<Item>emptyList());
        return droppedOnCurrentPage;
    }

    /**
     * Shows the displaced item again, stops page switching, removes the hint and pending hole and
     * unregisters the observer; true keeps the adapter's hole location for a drop that reverts.
     */
    final void cleanup(boolean dropped) {
        if (mSpillOverItem != null) {
            setItemVisibility(mSpillOverItem, true);
        }
        mSpillOverItem = null;
        stopPageSwitching();
        resetFolderHint();
        mHoleMaker.cancel();
        if (!dropped) {
            mAdapter.clearHoleLocation();
        }
        // Done with the dragged item.
        mAdapter.mPickedUpItem = null;
        mAppTrayModel.removeModelObserver(this);
        mOverlappedFolderId = Long.MIN_VALUE;
    }

    /**
     * Connects the shared folder hint logic to this target's fields and posts its callbacks on the
     * scene view with a 50 ms delay.
     */
    final class AppTrayFolderHintManager extends FolderHintManager {

        public AppTrayFolderHintManager(Scene scene) {
            super(scene, 1);
        }

        @Override
        protected final void removeCallbacks(Runnable runnable) {
            mPostman.removeCallbacks(runnable);
        }

        @Override
        protected final boolean postDelayed(Runnable runnable) {
            return mPostman.postDelayed(runnable, 50);
        }

        @Override
        protected final void reset() {
            // Delegates to the outer resetFolderHint, which also clears the hidden id and hint
            // view.
            resetFolderHint();
        }

        @Override
        protected final void setFolderHintView(Image view) {
            mHintView = view;
        }

        @Override
        protected final void setHiddenView(PageItemView view) {
            mHiddenView = view;
        }

        @Override
        protected final void setHiddenItemId(long itemId) {
            mHiddenItemId = itemId;
        }

        @Override
        protected final long getHiddenItemId() {
            return mHiddenItemId;
        }

        @Override
        protected final void setOverlappedFolderId() {
            mOverlappedFolderId = Long.MIN_VALUE;
        }

        @Override
        protected final void moveToCurrentPage() {
            // Throws if the current page is missing; otherwise moves the hint view under the
            // current page whenever its parent differs from the hidden view's parent.
            int pagePosition = mView.getCurrentPagePosition();
            PageView pageView = mView.findPage(pagePosition);
            if (pageView == null) {
                throw new IllegalStateException(); // Should not happen
            }
            Component parent = mHintView.getParent();
            if (parent != mHiddenView.getParent()) {
                if (parent != null) {
                    parent.removeChild(mHintView);
                }
                pageView.addChild(mHintView);
            }
        }
    }

    /**
     * Resets the folder hint component if there is one and unanchors it from the state.
     */
    final void resetFolderHint() {
        // Hands the current hint and hidden view to performReset, then clears the hidden id and
        // hint reference; mHiddenView keeps its value.
        PageView currentPageView = mView.findPage(mView.getCurrentPagePosition());
        mFolderHintManager.performReset(mHintView, currentPageView, mHiddenView,
                mHiddenItemId, true);
        mHiddenItemId = Long.MIN_VALUE + 1;
        mHintView = null;
    }

    /**
     * Set by over once the drag cell changes after the first measurement, and cleared by enter.
     */
    private boolean mIsItemDraggedOutsideOriginalPosition;

    /**
     * This runnable will move an item after a set time and overwrite any overlapping item if there
     * are any. This only happens if the item moved to a new position. The reason for moving the
     * item after a delay is that the item is not moved always instantly to another position.
     * The user may be moving the cursor around close to a border, and if we would always accept the
     * move we would get rapid moves. A delay will ensure the user planned to move to that position.
     */
    private final class HoleMaker implements Runnable {
        /**
         * Target of the pending hole; -1 on both means none, which lets over detect a new cell.
         */
        int mHolePage = -1;

        int mHolePosition = -1;

        @Override
        public void run() {
            // Same as the immediate makeRoom in over, but the item is hidden only on mHolePage,
            // the adapter is not notified here, and mDragPosition follows the hole so drop uses
            // the new cell.
            Item old = mSpillOverItem;
            mSpillOverItem = mAdapter.makeRoom(mHolePage, mHolePosition);

            if (old != null && old != mSpillOverItem) {
                setItemVisibility(old, true);
            }

            if (mSpillOverItem != null) {
                PageItemView itemView = getPageItemView(mHolePage, mSpillOverItem);
                if (itemView != null) {
                    itemView.setVisible(false);
                }
            }

            mDragPosition = mHolePosition;
        }

        /**
         * Clearing the target makes the next border hover count as a new cell and reschedule.
         */
        final void cancel() {
            mHolePage = -1;
            mHolePosition = -1;
            mPostman.removeCallbacks(this);
        }
    }
}
