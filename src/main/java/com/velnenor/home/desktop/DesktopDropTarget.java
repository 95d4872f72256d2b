/*
 * Tracks a drag over the desktop pages and turns the drop into a move, a copy, a new folder or an
 * add to an existing folder. On each drag, enter() sets up hint and page-switch state, over() runs
 * on every move and updates mLocation, and either drop() or exit() ends the drag; every path
 * finishes through cleanup(). In over(), the pointer is mapped to a grid cell and a zone of any
 * item beneath it. From that, over() either shows a folder hint or searches for a vacant area and
 * shows a drop hint there. Page switching near the screen edges uses a delayed runnable on the
 * main-thread handler, whose pending state is held in Postman.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.search.ClosestVacantAreaSearcher;
import com.velnenor.home.desktop.search.DistanceBasedPageIterator;
import com.velnenor.home.folder.FolderHintManager;
import com.velnenor.home.itemorganizer.ItemMoveManager;
import com.velnenor.home.itemorganizer.ItemOverlap;
import com.velnenor.home.presenter.DropHintHelper;
import com.velnenor.home.presenter.view.PageIndicatorView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DesktopDropTarget implements DropTarget {

    /**
     * Pairs the main-thread handler with a flag saying whether a delayed runnable is pending, so
     * over() posts the page switcher only once instead of on every move event; every post and
     * remove in this class sets or clears the flag by hand.
     */
    private static final class Postman {

        boolean mHasCallbacks = false;

        private final Handler mHandler;

        Postman(Handler handler) {
            mHandler = handler;
        }

    }

    /**
     * Adapts the shared folder hint logic to the desktop: it stores hint state in this target's
     * fields and posts delayed work through mPostman, so that flag stays in step with those posts.
     */
    private final class DesktopFolderHintManager extends FolderHintManager {

        public DesktopFolderHintManager(Scene scene) {
            // The folder hint uses a scale of 1.3.
            super(scene, 1.3f);
        }

        @Override
        protected void removeCallbacks(Runnable runnable) {
            mPostman.mHasCallbacks = false;
            mPostman.mHandler.removeCallbacks(runnable);
        }

        @Override
        protected boolean postDelayed(Runnable runnable) {
            mPostman.mHasCallbacks = true;
            // The folder hint step runs 50 ms after it is posted.
            return mPostman.mHandler.postDelayed(runnable, 50);
        }

        @Override
        protected void reset() {
            resetFolderHint(true);
        }

        @Override
        protected void setFolderHintView(Image scaledFolderHintView) {
            mFolderHintView = scaledFolderHintView;
        }

        @Override
        protected void setHiddenView(PageItemView hiddenView) {
            mHiddenView = hiddenView;
        }

        @Override
        protected void setHiddenItemId(long itemId) {
            mHiddenItemId = itemId;
        }

        @Override
        protected long getHiddenItemId() {
            return mHiddenItemId;
        }

        @Override
        protected void setOverlappedFolderId() {
            mOverlappedFolderId = Long.MIN_VALUE;

        }

        /**
         * Puts the scaled folder hint image into the current page, next to the hidden item view,
         * so it draws over that item; it throws if there is no current page.
         */
        @Override
        protected void moveToCurrentPage() {
            PageView pageView = mDesktopView.getCurrentPageView();
            if (pageView != null) {
                Component parent = mFolderHintView.getParent();

                if (parent != mHiddenView.getParent()) {
                    // The folder hint view is not in the same container as the hidden view,
                    // and it may not have a container at all.

                    if (parent != null) {
                        parent.removeChild(mFolderHintView);
                    }
                    pageView.addChild(mFolderHintView);
                }
            } else {
                throw new IllegalStateException();
            }
        }
    }

    public DesktopAdapter mAdapter;

    ItemMoveManager mAutoMoveManager;

    /**
     * Delay in ms for the next page-switch post. It starts at a first-wait value and drops to
     * mMinPageSwitchDuration after a post, so holding at the edge flips pages faster.
     */
    int mCurrentPageSwitchDuration;

    DesktopView mDesktopView;

    int mFirstPageSwitchLongWaitDuration;

    int mFirstPageSwitchShortWaitDuration;

    private boolean mIsItemDraggedOutsideOriginalLocation;

    /**
     * Direction of the pending page switch: true moves right and may append a page, false moves
     * left and may prepend one.
     */
    boolean mLatestPageSwitchForward;

    /**
     * Touch slop in pixels that the drag must pass, on either axis, before the shortcut menu is
     * closed.
     */
    private float mMaxDistanceBeforeClosingShortcutMenu;

    int mMinPageSwitchDuration;

    PageIndicatorView mPageIndicatorView;

    /**
     * Pixel bands at the screen edges where holding the pointer switches pages; the Cui right
     * margin is used at the HIGH zoom level.
     */
    int mPageSwitchMarginLeft;

    int mPageSwitchMarginRight;

    int mPageSwitchMarginRightCui;

    /**
     * Extra width added to the edge bands; inside it the neighbouring page is only tinted as a
     * nudge and no switch is posted.
     */
    int mPageSwitchNudgeOffset;

    private boolean mShouldCloseShortcutMenu;

    private float mStartX;

    private float mStartY;

    /**
     * Non-null when the dragged item comes from this desktop, which makes a drop a local move
     * rather than a new item.
     */
    PageItemView mDragItem = null;

    /**
     * Drop cell chosen during the drag. It is null outside a drag, and page Integer.MAX_VALUE
     * marks no usable cell; drop() treats both as an illegal location.
     */
    private ItemLocation mLocation = null;

    /**
     * Index of the last page added by a page switch, or Integer.MAX_VALUE if none. over() will not
     * nudge or switch past such a page, so one drag cannot keep adding pages.
     */
    int mLeftMostPageAddedOnPageSwitch = Integer.MAX_VALUE;

    int mRightMostPageAddedOnPageSwitch = Integer.MAX_VALUE;

    /**
     * Id of the folder the drag last hovered for adding; it stops the announcement and animation
     * from repeating. Long.MIN_VALUE means none.
     */
    long mOverlappedFolderId = Long.MIN_VALUE;

    Image mFolderHintView = null;

    PageItemView mHiddenView = null;

    /**
     * Id of the item hidden by a folder hint view which is temporarily put on top of it.
     */
    long mHiddenItemId = Long.MIN_VALUE + 1;

    /**
     * Set before a drag to make the first page switch wait the long duration; enter() consumes it
     * once.
     */
    boolean mUseLongDurationOnFirstPageSwitch = false;

    /**
     * Pointer position projected into the current page's local coordinates, reused on every move
     * to avoid allocation.
     */
    private final float[] mCoordsOver = new float[2];

    /**
     * Cached vacant-area searcher; over() rebuilds it when the page or the item count changes, and
     * cleanup() drops it.
     */
    private ClosestVacantAreaSearcher mSearcher = null;

    private final ItemLocation mSearchLocation = new ItemLocation(Integer.MAX_VALUE, -1);

    final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    final Context mContext;

    /**
     * Grid cell under the dragged item for the current move event.
     */
    private final ItemLocation mTouchLocation = new ItemLocation(Integer.MAX_VALUE, -1);

    final AppContextMenuManager mAppContextMenuManager;

    final DesktopModel mDesktopModel;
    final DesktopPresenter mDesktopPresenter;
    final ItemCreator mItemCreator;
    final TransferHandler mTransferHandler;
    Grid mGrid;

    final Postman mPostman;

    public final DropHintHelper mDropHintHelper;

    private final DesktopFolderHintManager mFolderHintManager;

    private final Scene mScene;

    public DesktopDropTarget(Context context, Scene scene, Grid grid, DesktopModel desktopModel,
            ItemCreator itemCreator, TransferHandler transferHandler,
            AppContextMenuManager appContextMenuManager, DesktopPresenter desktopPresenter) {
        mContext = context;
        mScene = scene;
        mGrid = grid;
        mDesktopModel = desktopModel;
        mItemCreator = itemCreator;
        mTransferHandler = transferHandler;
        mDesktopPresenter = desktopPresenter;
        mAppContextMenuManager = appContextMenuManager;

        mPostman = new Postman(new Handler(Looper.getMainLooper()));

        mDropHintHelper = new DropHintHelper(desktopModel, PageItemViewFactory.getFactory(),
                desktopModel.getPageViewName());

        // The Postman must already exist here, because the hint manager's overrides reach it
        // through the outer instance.
        mFolderHintManager = new DesktopFolderHintManager(scene);
    }

    @Override
    public void drop(Transferable transferable, final int action, Image dragView,
            final DropCallback callback) {
        // Item animations stay off from here until createNewFolderItem turns them back on.
        mDesktopView.mIsItemAnimationsEnabled = false;

        final Item item = transferable.getItem();

        // A drop onto the item whose view the folder hint is hiding means the user was shown a
        // new-folder hint for it.
        Item overlappedItem = mLocation == null || mLocation.page == Integer.MAX_VALUE ? null
                : mDesktopModel.getItemAtLocation(mLocation);
        boolean dropOnHiddenFolderItem = overlappedItem != null
                && overlappedItem.mUniqueId == mHiddenItemId;
        // The branches are tested in order: creating a folder beats adding to an existing folder,
        // and a vacant cell is checked only when neither applies.
        final boolean created = dropOnHiddenFolderItem
                && DesktopModel.canCreateContainer(item, overlappedItem);
        boolean addToExisting = overlappedItem != null
                && DesktopModel.acceptItem(overlappedItem, item);

        boolean illegalLocation = mLocation == null || mLocation.page == Integer.MAX_VALUE;
        boolean needsVacant = !created && !addToExisting && mLocation != null
                && mLocation.page != Integer.MAX_VALUE;
        final boolean vacant = needsVacant && mDesktopModel.isVacant(mLocation);

        final boolean local = mDragItem != null;
        // The item is no longer held as picked up, whatever the outcome.
        mAdapter.mPickedUpItem = null;

        // Nothing to drop and no usable cell: the drop is reported with code 1 and no model
        // change.
        if (item == null && illegalLocation) {
            callback.dropFinished(1, new DropEvent(1));

        } else if (created) {
            // With action 16 the item is created by mItemCreator first, and the folder is built
            // from that result; otherwise the dragged item itself goes into the folder.
            if (action == 16) {
                mItemCreator.create(item, new ResultBase(callback) {

                    @Override
                    public void onResult(Item newItem) {
                        createNewFolderItem(item, overlappedItem, newItem, local, callback);
                    }
                }, mMainThreadHandler);

            } else {
                createNewFolderItem(item, overlappedItem, item, local, callback);
            }
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_folder_created));
            }

        } else if (addToExisting) {
            final DropEvent dropEvent = new DropEvent(false, 8, local);
            // Runs after the folder has taken the item: it syncs the folder, removes a locally
            // dragged item from the desktop, ends the drag and reports how many items the folder
            // now holds.
            final ResultBase addToFolderCallback =
                    new ResultBase(callback) {
                        @Override
                        public void onResult(Item result) {
                            FolderItem folder = (FolderItem) result;
                            mDesktopModel.syncFolder(folder);

                            if (local && item != null) {
                                mDesktopModel.removeItem(item);
                                boolean itemAddedInFolder = true;
                                // Moved items are restored to their old cells only when auto pack
                                // is enabled.
                                cleanup(UserSettings.isAutoPackItemsEnabled(), itemAddedInFolder);

                                List<Item> items = Collections.singletonList(item);
                                mDesktopModel.updateModel(items);
                                callback.dropFinished(1, dropEvent);

                            } else {
                                boolean itemAddedInFolder = true;
                                cleanup(UserSettings.isAutoPackItemsEnabled(), itemAddedInFolder);
                                mAdapter.mObservable.notifyContentChanged();
                                callback.dropFinished(1, dropEvent);
                            }
                            int numberOfItems = mDesktopModel.getNumberOfItemsInFolder(folder);
                            GaTracking.sendEvent(getTrackingCategory(),
                                    "AppAddedToFolder", "", numberOfItems);
                        }
                    };

            if (action == 16) {
                // Action 16 adds a two-step async chain: create the item, then add the result to
                // the folder. Failure at either step ends in ResultBase.onFailure.
                mItemCreator.create(item, new ResultBase(callback) {
                    @Override
                    public void onResult(Item item) {
                        mItemCreator.addItemToFolder(overlappedItem, item, addToFolderCallback,
                                mMainThreadHandler);
                    }
                }, mMainThreadHandler);
            } else {
                mItemCreator.addItemToFolder(overlappedItem, item, addToFolderCallback,
                        mMainThreadHandler);
            }

        } else if (vacant && item != null) {
            // The location is copied because mLocation is cleared by cleanup() and may run again
            // before the async callback fires.
            final ItemLocation newLocation = ItemLocation.copy(mLocation);

            if (local) {
                boolean itemLocationChanged;
                // A local move only changes the location of the existing item; the drop animation
                // target is fetched only if the presenter reports a change and the transfer
                // handler is ready to animate.
                mDragItem.setVisible(true);
                itemLocationChanged = !item.mLocation.equals(newLocation);
                item.setLocation(newLocation);

                DropLocation location = null;
                if (mDesktopPresenter.addItemToDesktop(item, false)) {
                    if (mTransferHandler.isPreparedForDropAnimation()) {
                        location = mDesktopView.getDropLocation(item.mUniqueId);
                    }
                }

                if (location != null) {
                    mAdapter.mDropAnimatedItem = item;
                    mAdapter.onModelItemChanged(item);
                }

                // Placing the item may push other items past the page, and then the view must
                // reload.
                if (mAutoMoveManager.handleItemOverflow()) {
                    mDesktopView.onContentChanged();
                }

                boolean itemAddedInFolder = false;
                // The first argument is resort, so auto-moved neighbours keep their new cells
                // instead of being restored.
                cleanup(itemAddedInFolder, true);
                int dropData = 4;
                DropEvent event = new DropEvent(false, dropData, local, location);
                callback.dropFinished(1, event);
                if (itemLocationChanged) {
                    GaTracking.sendEvent(getTrackingCategory(), "ItemMoved",
                            GaTracking.getTrackingName(item), newLocation.page);
                }

            } else {
                // A drop from elsewhere first makes a new item, which gets this desktop's page
                // view name and the chosen cell, and is then added to the desktop.
                ResultBase addToDesktopCallback = new ResultBase(callback) {
                    @Override
                    public void onResult(Item newItem) {
                        newItem.setPageViewName(mDesktopModel.getPageViewName());
                        newItem.setLocation(newLocation);
                        boolean changed = mDesktopPresenter.addItemToDesktop(newItem, true);

                        if (mAutoMoveManager.handleItemOverflow()) {
                            mDesktopView.onContentChanged();
                        }

                        DropLocation location = null;
                        if (changed && mTransferHandler.isPreparedForDropAnimation()) {
                            location = mDesktopView.getDropLocation(newItem.mUniqueId);
                        }

                        if (location != null) {
                            mAdapter.mDropAnimatedItem = newItem;
                            mAdapter.onModelItemChanged(newItem);
                        }

                        if (newItem instanceof ActivityItem || newItem instanceof ShortcutItem
                                || newItem instanceof FolderItem) {
                            GaTracking.sendEvent(getTrackingCategory(),
                                    "ItemAdded",
                                    GaTracking.getTrackingName(item), newLocation.page);
                        }

                        boolean saveLocation = false;
                        cleanup(saveLocation, true);
                        int dropData = 4;
                        DropEvent event = new DropEvent(false, dropData, local, location);
                        callback.dropFinished(1, event);

                        // The resource is loaded only after the add, because a newly stored item
                        // needs its id first.
                        if (changed) {
                            // If we inserted a new item in the database, we need the item id
                            mDesktopModel.loadItemResource(newItem);
                        }
                    }
                };

                // Action 16 creates the item from the transferable; any other action copies it.
                if (action == 16) {
                    mItemCreator.create(item, addToDesktopCallback, mMainThreadHandler);
                } else {
                    mItemCreator.copy(item, addToDesktopCallback, mMainThreadHandler);
                }
            }
        } else {
            // Rejected drop: auto-moved items go back to their old cells and the drop reports code
            // 0.
            cleanup(true, true);
            callback.dropFinished(0, null);
        }

        // Runs on every path, including those whose result comes later from a callback.
        mDropHintHelper.stopHinting(true);
    }

    /**
     * Base for item creator callbacks: subclasses handle success, and this class handles failure
     * by showing the error text (unless the id is 0), restoring moved items and reporting the drop
     * as failed.
     */
    abstract class ResultBase implements ItemCreator.ResultListener {
        private final DropCallback mCallback;

        ResultBase(DropCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onFailure(int errorResId) {
            if (errorResId != 0) {
                Toast.makeText(mContext, errorResId, Toast.LENGTH_SHORT).show();
            }
            cleanup(true, true);
            mCallback.dropFinished(0, null);
        }
    }

    /**
     * Builds a folder from the target item and the new item, in that order, and puts it at the
     * target's cell. The target is always removed; the dragged item is removed only for a local
     * drag, since otherwise it was never on the desktop. The removed items go to updateModel.
     */
    final void createNewFolderItem(final Item draggedItem, Item targetItem, Item newItem,
            boolean local, DropCallback callback) {
        if (draggedItem == null) {
            return;
        }

        ArrayList<Item> items = new ArrayList<Item>(2);
        items.add(targetItem);
        items.add(newItem);

        FolderItem folderItem = mItemCreator.createFolder(items);
        folderItem.setPageViewName(mDesktopModel.getPageViewName());
        folderItem.setLocation(targetItem.mLocation);

        List<Item> updateItems = new ArrayList<Item>(2);
        if (local) {
            updateItems.add(draggedItem);
            mDesktopModel.removeItem(draggedItem);
        }
        updateItems.add(targetItem);
        mDesktopModel.removeItem(targetItem);
        mDesktopModel.addItem(folderItem);
        mDesktopModel.syncFolder(folderItem);

        boolean itemAddedInFolder = false;
        cleanup(UserSettings.isAutoPackItemsEnabled(), itemAddedInFolder);

        mDesktopView.mIsItemAnimationsEnabled = true;
        mDesktopModel.updateModel(updateItems);
        callback.dropFinished(1,
                new DropEvent(false, 16, local));
        GaTracking.sendEvent(getTrackingCategory(), "FolderCreated",
                "", folderItem.mLocation.page);
    }

    /**
     * Only transferables that support hinting get drag state set up; both branches report the
     * event as handled.
     */
    @Override
    public boolean enter(Transferable transferable, Image dragView, TransferEvent event) {
        boolean handled = false;
        if (transferable.supportsHinting()) {
            handled = true;

            mStartX = event.xScreenItemPosition;
            mStartY = event.yScreenItemPosition;
            mShouldCloseShortcutMenu = true;
            mMaxDistanceBeforeClosingShortcutMenu =
                ViewConfiguration.get(mContext).getScaledTouchSlop();

            // The hint is sized from the spans; for example, 2x1 cells of 100x120 px make a
            // 200x120 hint.
            int w = transferable.getColSpan() * mGrid.mCellWidth;
            int h = transferable.getRowSpan() * mGrid.mCellHeight;
            mDropHintHelper.setView(mDesktopView);
            mDropHintHelper.setupHint(transferable, w, h);

            // A fresh sentinel location, not null, so over() can compare and set it in place.
            mLocation = new ItemLocation(Integer.MAX_VALUE, -1);
            mIsItemDraggedOutsideOriginalLocation = false;

            hideNudge();
            if (mUseLongDurationOnFirstPageSwitch) {
                mCurrentPageSwitchDuration = mFirstPageSwitchLongWaitDuration;
                mUseLongDurationOnFirstPageSwitch = false;
            } else {
                mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
            }
            // A page switch left pending from a previous drag is cancelled.
            mPostman.mHasCallbacks = false;
            mPostman.mHandler.removeCallbacks(mPageSwitcher);

            int currentPosition = mDesktopView.getCurrentPagePosition();
            int x = (int) event.xLocalItemPosition;
            int y = (int) event.yLocalItemPosition;
            mAutoMoveManager.onItemDragStarted(x, y, currentPosition, transferable.getItem());

            mOverlappedFolderId = Long.MIN_VALUE;

        } else {
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean yield(DropTarget.TransferEvent event) {
        return false;
    }

    @Override
    public void over(Transferable transferable, TransferView dragView, TransferEvent event) {
        Item item = transferable.getItem();

        // Once the pointer moves more than touch slop from where the drag entered, the shortcut
        // menu is closed once, through a post to the main looper.
        if (mShouldCloseShortcutMenu) {
            float xDistance = Math.abs(mStartX - event.xScreenItemPosition);
            float yDistance = Math.abs(mStartY - event.yScreenItemPosition);
            if (xDistance > mMaxDistanceBeforeClosingShortcutMenu ||
                    yDistance > mMaxDistanceBeforeClosingShortcutMenu) {
                mShouldCloseShortcutMenu = false;
                // close shortcut menu if visible
                Handler h = new Handler(mContext.getMainLooper());
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        mAppContextMenuManager.closeMenuIfNeeded(false);
                    }
                });
            }
        }

        if (transferable.supportsHinting() && item != null && mDesktopModel.acceptItem(item)) {
            // While the desktop view is busy with an interaction, the pending page switch is
            // cancelled and the hint hidden for this event.
            if (mDesktopView.mIsInteracting) {
                mPostman.mHasCallbacks = false;
                mPostman.mHandler.removeCallbacks(mPageSwitcher);
                mDropHintHelper.hideHint(mLocation);
                return;
            }

            int currentPage = mDesktopView.getCurrentPagePosition();
            // Hovering an expand-bounds page at either end turns it into a real page by prepending
            // or appending one.
            if (mDesktopView.mEnableExpandLeftBoundPage
                    && mDesktopPresenter.isLeftExpandBoundsPage(
                            mDesktopView.getCurrentPagePosition())) {
                mDesktopPresenter.mDesktopModel.prependPage();
                mDesktopPresenter.removeExpandBoundsPagesIfNeeded();

            } else if (mDesktopView.mEnableExpandRightBoundPage
                    && mDesktopPresenter.isRightExpandBoundsPage(
                            mDesktopView.getCurrentPagePosition())) {
                mDesktopPresenter.mDesktopModel.appendPage();
                mDesktopPresenter.removeExpandBoundsPagesIfNeeded();
            }

            PageView currentPageView = mDesktopView.findPage(currentPage);
            // The page may be gone after the expand handling above.
            if (currentPageView == null) {
                // page no longer exists.
                return;
            }

            ComponentTransform.projectScreenPointOnComponent(currentPageView,
                    event.xScreenItemPosition, event.yScreenItemPosition, mCoordsOver);

            int colSpan = transferable.getColSpan();
            int rowSpan = transferable.getRowSpan();
            // The pointer marks the centre of the dragged item, so half the extra span is taken
            // off to reach its top-left cell. Example: colSpan 2, cell width 100, pointer x 250
            // gives 250 - 50 = 200, which is column 2.0.
            float dragViewX = mCoordsOver[0] - (colSpan - 1) * mGrid.mCellWidth * 0.5f;
            float dragViewY = mCoordsOver[1] - (rowSpan - 1) * mGrid.mCellHeight * 0.5f;
            float hoverColFloat = MathUtil.clamp(dragViewX / mGrid.mCellWidth, 0, mGrid.mCols);
            float hoverRowFloat = MathUtil.clamp(dragViewY / mGrid.mCellHeight, 0, mGrid.mRows);

            int touchedCol = (int) hoverColFloat;
            int touchedRow = (int) hoverRowFloat;

            mTouchLocation.set(currentPage, -1, touchedCol, touchedRow, colSpan, rowSpan);
            Item overlapItem = mDesktopModel.getItemAtLocation(mTouchLocation);
            // Becomes true once the touched cell first differs from the item's own location, and
            // stays true for the rest of the drag.
            if (!mIsItemDraggedOutsideOriginalLocation
                    && !mTouchLocation.equals(transferable.getItem().mLocation)) {
                mIsItemDraggedOutsideOriginalLocation = true;
            }
            PageItemView hintView = currentPageView.getItemView(overlapItem);
            int overlapZone = 0;
            if (overlapItem != null) {
                GridRect gridRect = overlapItem.mLocation.grid;
                // Position inside the overlapped item as a fraction of its span, for example 0.5
                // at its centre; ItemOverlap maps each fraction to a third, or -1.
                float fractionX = (hoverColFloat - gridRect.col) / gridRect.colSpan;
                float fractionY = (hoverRowFloat - gridRect.row) / gridRect.rowSpan;
                int colIndex = ItemOverlap.getIndex(fractionX);
                int rowIndex = ItemOverlap.getIndex(fractionY);
                if (colIndex != -1 && rowIndex != -1) {
                    // Zones are numbered 1 to 9, column by column.
                    switch (colIndex * 16 + rowIndex) {
                        case 0:
                            overlapZone = 1;
                            break;
                        case 1:
                            overlapZone = 2;
                            break;
                        case 2:
                            overlapZone = 3;
                            break;
                        case 16:
                            overlapZone = 4;
                            break;
                        case 17:
                            overlapZone = 5;
                            break;
                        case 18:
                            overlapZone = 6;
                            break;
                        case 32:
                            overlapZone = 7;
                            break;
                        case 33:
                            overlapZone = 8;
                            break;
                        case 34:
                            overlapZone = 9;
                            break;
                        default:
                            break;
                    }
                }
            }

            boolean canCreateFolder = false;
            boolean canAddToFolder = false;
            boolean autoPack = UserSettings.isAutoPackItemsEnabled();

            // Zones 4 and 6 keep the user setting, zone 5 forces folder handling, and every other
            // zone, including 0, turns it off.
            if (overlapItem != null) {
                // The center zone always allows folder drops, the zones above and below it
                // only when auto pack is enabled.
                switch (overlapZone) {
                    case 4:
                    case 6:
                        break;
                    case 5:
                        autoPack = true;
                        break;
                    default:
                        autoPack = false;
                }
                if (autoPack) {
                    canCreateFolder = DesktopModel.canCreateContainer(item, overlapItem);
                    canAddToFolder = DesktopModel.acceptItem(overlapItem, item);
                }
            }

            // A folder drop takes the touched cell itself as mLocation, so drop() finds the
            // overlapped item there; any auto move in progress is cancelled.
            if (canCreateFolder || canAddToFolder) {
                mAutoMoveManager.cancelAutoMove();

                if (!mLocation.equals(mTouchLocation)) {
                    mDropHintHelper.hideHint(mLocation);
                }
                mLocation.set(mTouchLocation);

                mAutoMoveManager.onItemFolderOverlapped();

                if (canCreateFolder) {
                    mFolderHintManager.createHint(hintView, dragView);

                } else {
                    // folder id == item id
                    long overlappedFolderId = overlapItem.mUniqueId;
                    // The announcement and animation run only when the hovered folder changes, not
                    // on every move.
                    if (mOverlappedFolderId != overlappedFolderId) {
                        resetFolderHint(true);

                        Accessibility accessibility = mScene.getAccessibility();
                        if (accessibility.isEnabled()) {
                            PageItemView view = mDesktopView.getPageItem(overlappedFolderId);
                            if (view != null) {
                                String description = view.getButton().getDescription();
                                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                        description);
                            }
                        }

                        // remember folder id to prevent multiple animations
                        mOverlappedFolderId = overlappedFolderId;

                        if (hintView != null) {
                            mFolderHintManager.animateFolder(hintView, dragView);
                        }
                    }
                }
            } else {
                // Not over a folder: the folder hint is cleared and the auto-move manager may
                // shift items based on the cell and zone.
                resetFolderHint(true);
                mOverlappedFolderId = Long.MIN_VALUE;
                int touchX = (int) event.xLocalItemPosition;
                int touchY = (int) event.yLocalItemPosition;

                mAutoMoveManager.onItemDragged(touchX, touchY, mTouchLocation, overlapZone);
            }

            if (!canCreateFolder && !canAddToFolder) {
                // The searcher is rebuilt when none exists, when its iterator would not search the
                // current page, or when the desktop's item count has changed since it was built.
                if (mSearcher == null
                        || !mSearcher.mPageIterator.searchPage(currentPage)
                        || mSearcher.mItems.size() != mDesktopModel.getCount()) {
                    DistanceBasedPageIterator pageIterator =
                            new DistanceBasedPageIterator(0, new int[] {
                                currentPage
                            });
                    mSearcher = new ClosestVacantAreaSearcher(mGrid, mDesktopModel.getItems(),
                            colSpan, rowSpan, pageIterator);
                }

                boolean searchWasSuccessful;
                // Linear search by zone is used for a 1x1 item over another item with auto pack
                // on; otherwise the closest vacant cell to the pointer pixel is searched.
                if (UserSettings.isAutoPackItemsEnabled()
                        && mTouchLocation.grid.colSpan == 1
                        && mTouchLocation.grid.rowSpan == 1 && overlapZone != 0) {
                    searchWasSuccessful = mSearcher
                            .getVacantLocationLinearSearch(mTouchLocation, mSearchLocation,
                                    overlapZone);
                } else {
                    searchWasSuccessful = mSearcher.getClosestVacantLocation((int) mCoordsOver[0],
                            (int) mCoordsOver[1], mSearchLocation);
                }

                if (searchWasSuccessful) {
                    if (!mSearchLocation.equals(mLocation)) {
                        // The hint offset is measured from the grid centre: with 4 columns of 100
                        // px, column 1 gives (1 - 2) * 100 = -100.
                        float translationX =
                                ((float) mSearchLocation.grid.col - mGrid.mCols * 0.5f)
                                * mGrid.mCellWidth;
                        float translationY =
                                ((float) mSearchLocation.grid.row - mGrid.mRows * 0.5f)
                                * mGrid.mCellHeight;

                        mDropHintHelper.hint(mSearchLocation, translationX, translationY, 0, 0);
                        mLocation.set(mSearchLocation);
                    }
                } else {
                    mDropHintHelper.hideHint(mLocation);
                    // No vacant cell: the sentinel page makes drop() reject the drop.
                    mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
                }
            }

            boolean shouldSwitchPage;
            int xPos = (int) event.xScreenTouchPosition;
            // The nudge band is wider than the switch band by the nudge offset; in it the
            // neighbour page is tinted, and only past the margin itself is a switch posted.
            boolean startedNudgingLeft = xPos < mPageSwitchMarginLeft + mPageSwitchNudgeOffset;
            int pageSwitchMarginRight =
                    mDesktopView.mCurrentZoomLevel == DesktopView.DesktopZoomLevel.HIGH
                            ? mPageSwitchMarginRightCui
                            : mPageSwitchMarginRight;
            boolean startedNudgingRight = xPos > (int) mDesktopView.getWidth() -
                    (pageSwitchMarginRight + mPageSwitchNudgeOffset);
            if (startedNudgingLeft) {
                // No switch toward a page added during this drag, and no switch past the end page
                // unless the model can add a page there.
                shouldSwitchPage = currentPage != mLeftMostPageAddedOnPageSwitch
                        && (currentPage != mDesktopView.getLeftmostPagePosition()
                        || mDesktopModel.canPrependNewPage());
            } else if (startedNudgingRight) {
                shouldSwitchPage = currentPage != mRightMostPageAddedOnPageSwitch
                        && (currentPage != mDesktopView.getRightmostPagePosition()
                        || mDesktopModel.canAppendNewPage());
            } else {
                shouldSwitchPage = false;
            }

            if (shouldSwitchPage) {
                if (startedNudgingLeft) {
                    int currentPagePosition = mDesktopView.getCurrentPagePosition();
                    if (currentPagePosition > mDesktopView.getLeftmostPagePosition()) {
                        showNudge(currentPagePosition - 1);
                    }
                } else {
                    int currentPagePosition = mDesktopView.getCurrentPagePosition();
                    if (currentPagePosition < mDesktopView.getRightmostPagePosition()) {
                        showNudge(currentPagePosition + 1);
                    }
                }

                int rightMargin = mDesktopView.mCurrentZoomLevel == DesktopView.DesktopZoomLevel.HIGH
                                               ? mPageSwitchMarginRightCui : mPageSwitchMarginRight;
                int switchPageBorderRight =
                        (int) mDesktopView.getWidth() - rightMargin;
                boolean pageSwitch;

                if (xPos < mPageSwitchMarginLeft) {
                    pageSwitch = true;
                    mLatestPageSwitchForward = false;
                } else if (xPos > switchPageBorderRight) {
                    pageSwitch = true;
                    mLatestPageSwitchForward = true;
                } else {
                    pageSwitch = false;
                }
                if (pageSwitch) {
                    // Only one switch is pending at a time. The first post waits the current
                    // duration, and later ones use the minimum, so repeated switches get faster.
                    if (!mPostman.mHasCallbacks) {
                        mPostman.mHasCallbacks = true;
                        mPostman.mHandler.postDelayed(mPageSwitcher, mCurrentPageSwitchDuration);
                        mCurrentPageSwitchDuration = mMinPageSwitchDuration;
                    } else {
                        mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
                    }
                } else {
                    // Pointer is in the nudge band but not the switch band, so any pending switch
                    // is cancelled and the delay reset.
                    mPostman.mHasCallbacks = false;
                    mPostman.mHandler.removeCallbacks(mPageSwitcher);
                    mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
                }
            } else {
                mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
                hideNudge();
            }

            if (startedNudgingLeft || startedNudgingRight) {
                mPageIndicatorView.showPageIndicatorIfAutoHidingIsEnabled();
            }
        }
    }

    /**
     * Leaving the desktop restores auto-moved items and clears every piece of drag state.
     */
    @Override
    public void exit(Image dragView) {
        cleanup(true, true);
    }

    /**
     * Clears the folder hint through the manager, then resets the hidden item id and the hint view
     * so drop() no longer matches a hidden item.
     */
    final void resetFolderHint(boolean resetState) {
        PageView pageView = mDesktopView.getCurrentPageView();
        mFolderHintManager.performReset(mFolderHintView, pageView, mHiddenView, mHiddenItemId,
                resetState);
        mHiddenItemId = Long.MIN_VALUE + 1;
        mFolderHintView = null;

    }

    private void showNudge(int position) {
        PageView pageView = mDesktopView.findPage(position);
        if (pageView != null) {
            ((BackplatePageView) pageView).setNudgeColor();
        }
    }

    /**
     * Clears the nudge tint on every page from leftmost to rightmost and hides the page indicator
     * if auto-hide is on.
     */
    final void hideNudge() {
        for (int i = mDesktopView.getLeftmostPagePosition(); i <= mDesktopView
                .getRightmostPagePosition(); i++) {
            PageView pageView = mDesktopView.findPage(i);
            if (pageView != null) {
                ((BackplatePageView) pageView).resetNudgeColor();
            }
        }
        mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
    }

    /**
     * Returns the view of a page added by a page switch only if that page exists as an index and
     * is still empty; otherwise null.
     */
    final PageView getEmptyPageViewAddedOnPageSwitch(int pageAddedOnPageSwitch) {
        if (pageAddedOnPageSwitch != Integer.MAX_VALUE
                && mDesktopModel.isPageEmpty(pageAddedOnPageSwitch)) {
            return mDesktopView.findPage(pageAddedOnPageSwitch);
        }
        return null;
    }

    /**
     * Ends a drag. resort restores auto-moved items to their old cells before storage is written;
     * the model is stored only if items were moved. It then cancels page switching, stops hinting,
     * nulls mLocation and resets the folder hint.
     */
    final void cleanup(boolean resort, boolean resetState) {
        if (resort) {
            mAutoMoveManager.restoreLocationsIfNeeded(true);
        }
        if (mAutoMoveManager.hasMovedItems()) {
            mDesktopModel.writeModelToStorage();
        }
        mAutoMoveManager.reset();

        hideNudge();

        mPostman.mHasCallbacks = false;
        mPostman.mHandler.removeCallbacks(mPageSwitcher);

        mDropHintHelper.stopHinting(true);

        mLocation = null;

        mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
        mUseLongDurationOnFirstPageSwitch = false;

        mSearcher = null;

        mOverlappedFolderId = Long.MIN_VALUE;

        resetFolderHint(resetState);
    }

    final String getTrackingCategory() {
        return GaTracking.getTrackingCategory(mDesktopModel.getPageViewName());
    }

    /**
     * The helper runnable used for post to switch pages in desktop.
     */
    private final Runnable mPageSwitcher = new Runnable() {

        @Override
        public void run() {
            // A switch posted during an earlier drag, or during another target's transfer, is
            // ignored.
            boolean isInTransfer = mTransferHandler.isInTransfer() && mTransferHandler.isOurTransfer(DesktopDropTarget.this);
            if (!isInTransfer) {
                // skip page switch if transfer is not ongoing.
                return;
            }

            final int currentPage = mDesktopView.getCurrentPagePosition();
            // On start the scroll backplate shows in the normal state and nudges clear; on finish
            // an expand-bounds page landed on becomes a real page, and the delay drops to the
            // minimum.
            Animation.Listener listener = new Animation.Listener.Adapter() {
                @Override
                public void onStart() {
                    if (mDesktopPresenter.isInNormalState()) {
                        mDesktopView.showScrollBackplate();
                    }
                    hideNudge();
                }

                @Override
                public void onFinish(Animation animation) {
                    mDesktopView.hideScrollBackplate(400);
                    if (mDesktopView.mEnableExpandLeftBoundPage
                            && mDesktopPresenter
                                    .isLeftExpandBoundsPage(
                                            mDesktopView.getCurrentPagePosition())) {
                        prependPageOnPageSwitch();
                        mDesktopPresenter.removeExpandBoundsPagesIfNeeded();

                    } else if (mDesktopView.mEnableExpandRightBoundPage
                                 && mDesktopPresenter
                                         .isRightExpandBoundsPage(
                                                 mDesktopView.getCurrentPagePosition())) {
                        appendPageOnPageSwitch();
                        mDesktopPresenter.removeExpandBoundsPagesIfNeeded();
                    }
                    mCurrentPageSwitchDuration = mMinPageSwitchDuration;
                }
            };
            // Moves one page in the last direction; at the end page it adds a page instead of
            // animating.
            if (mLatestPageSwitchForward) {
                if (currentPage < mDesktopView.getRightmostPagePosition()) {
                    mDesktopView.setCurrentPage(currentPage + 1, listener);
                } else if (currentPage
                        == mDesktopView.getRightmostPagePosition()) {
                    appendPageOnPageSwitch();
                }
            } else {
                if (currentPage > mDesktopView.getLeftmostPagePosition()) {
                    mDesktopView.setCurrentPage(currentPage - 1, listener);
                } else if (currentPage
                        == mDesktopView.getLeftmostPagePosition()) {
                    prependPageOnPageSwitch();
                }
            }
            // Clears the pending state so the next over() can post another switch.
            mPostman.mHasCallbacks = false;
            mPostman.mHandler.removeCallbacks(this);

        }

        // Appends a page and records its index so over() will not switch past it;
        // Integer.MAX_VALUE means no page was added.
        final int appendPageOnPageSwitch() {
            int appendPage = mDesktopPresenter.mDesktopModel.appendPage();
            if (appendPage != Integer.MAX_VALUE) {
                // assign the rightmost page position
                mRightMostPageAddedOnPageSwitch = appendPage;
            }
            return appendPage;
        }

        final int prependPageOnPageSwitch() {
            int prependPage = mDesktopPresenter.mDesktopModel.prependPage();
            if (prependPage != Integer.MAX_VALUE) {
                mLeftMostPageAddedOnPageSwitch = prependPage;
            }
            return prependPage;
        }
    };
}
