/*
 * Tracks a drag as it moves over the stage view and completes or cancels it. Each pointer position
 * is turned into a clamped grid cell, where the code shows a drop hint, shifts neighbouring items
 * to open a hole, or starts a folder hint over an item. The lifecycle is enter, then repeated over
 * calls, then exit or drop. Both exit and drop end in cleanup, which resets the shared target
 * location, the hole and the folder hint state. The drop either creates a folder, adds to a
 * folder, places the item in an empty cell or rejects it. Item creation results arrive
 * asynchronously through ItemCreator listeners on a main-thread handler.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.HintView;
import com.velnenor.home.folder.FolderHintManager;
import com.velnenor.home.presenter.DropHintHelper;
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
import java.util.Arrays;
import java.util.Collections;

/**
 * Contains common functionality to handle drag/drop inside the {@link StageView}.
 */
public final class StageDropTarget extends Component implements DropTarget {

    /**
     * A single calculator instance is reused by every over call and overwritten each time, so its
     * fields hold only the last hovered item's bounds.
     */
    private final MovementBoundsCalculator mMovementBoundsCalculator;

    private final TransferHandler mTransferHandler;

    private final StageModel mStageModel;

    private final StagePresenter mStagePresenter;

    private final ItemCreator mItemCreator;

    /**
     * Current target cell. Enter and cleanup reset it to these sentinel values, and displayHint
     * and over overwrite it with the hovered location. Drop copies it as its destination.
     */
    private final ItemLocation mLocation = new ItemLocation(Integer.MAX_VALUE, -1, -1, -1, 1, 1);

    /**
     * Pointer position projected into stage-view coordinates. It persists between over calls so
     * the previous value can be compared with the new one to get the movement direction.
     */
    private final float[] mCoordsOver = new float[2];

    /**
     * Never assigned in this class, so it must be set before the drag callbacks use it.
     */
    StageView mStageView;

    /**
     * Never assigned in this class either. Drop, enter and over read its picked-up item, locations
     * and observable.
     */
    StageAdapter mAdapter;

    /**
     * Set externally; used to calculate the location of drop hints. No hints are shown while
     * this is null.
     */
    StageHintPositionCalculator mStageHintPositionCalculator;

    final DropHintHelper mDropHintHelper;

    private final StageFolderHintManager mFolderHintManager;

    /**
     * Bound to the main looper whatever thread constructs this. It delivers creator results, the
     * posted menu close and the folder-hint delays.
     */
    private final Handler mMainThreadHandler;

    /**
     * Written by the folder hint manager through setFolderHintView and cleared to null by
     * resetFolderHint.
     */
    private Image mFolderHintView = null;

    /**
     * Written by the folder hint manager. resetFolderHint does not clear it.
     */
    private PageItemView mHiddenView = null;

    /**
     * Id of the folder whose hint animation is running, so repeated over calls on the same folder
     * do not restart it. A value of -1 means none.
     */
    private long mOverlappedFolderId = -1;

    /**
     * Sentinel meaning no item is hidden. Drop creates a folder only when the overlapped item's id
     * equals this value, so the folder hint manager must have set it first.
     */
    private long mHiddenItemId = Long.MIN_VALUE + 1;

    /**
     * Becomes true the first time over sees a cell other than the item's own, and on exit. This
     * class never sets it back to false.
     */
    boolean mIsItemDraggedOutsideOriginalLocation;

    /**
     * Touch slop in pixels, read in enter. Moving past it on either axis closes the shortcuts
     * menu.
     */
    private float mMaxDistanceBeforeClosingShortcutMenu;

    /**
     * True from enter until the first move beyond the slop, so the menu close is posted only once
     * per drag.
     */
    private boolean mShouldCloseShortcutMenu;

    final AppContextMenuManager mAppContextMenuManager;

    /**
     * Screen position recorded in enter, used as the origin for the slop check.
     */
    private float mStartX;

    private float mStartY;

    /**
     * Constructor
     *
     * @param scene where this component will be added.
     * @param model The stage item model to work against.
     * @param itemCreator for creating items and folders
     * @param presenter for information about the current state
     * @param appContextMenuManager manages shortcuts menu
     */
    public StageDropTarget(Scene scene, StageModel model, ItemCreator itemCreator,
            StagePresenter presenter, AppContextMenuManager appContextMenuManager,
            TransferHandler transferHandler) {
        super(scene);
        setId(R.id.stage_droparea);
        mItemCreator = itemCreator;
        mStagePresenter = presenter;
        mAppContextMenuManager = appContextMenuManager;
        mTransferHandler = transferHandler;
        mStageModel = model;
        // The hint helper works on the same model and page view name as the stage, so its hint
        // lookups match the stage cells.
        mDropHintHelper = new DropHintHelper(mStageModel, PageItemViewFactory.getFactory(),
                mStageModel.getPageViewName());
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mFolderHintManager = new StageFolderHintManager(scene);
        mMovementBoundsCalculator = new MovementBoundsCalculator();
    }

    /**
     * Finishes a transfer at the copied target location. Every branch, and each listener callback,
     * ends with a single dropFinished call: 1 with an event for a completed drop, or 0 with null
     * for a rejected or failed one.
     */
    @Override
    public void drop(final Transferable transferable, final int action, final Image dragComponent,
            final DropCallback dropCallback) {
        // Shared failure handling for the asynchronous item creation callbacks
        abstract class ResultBase implements ItemCreator.ResultListener {
            @Override
            public final void onFailure(int errorResId) {
                // An errorResId of 0 shows no toast, but the drop is still cleaned up and reported
                // as failed.
                if (errorResId != 0) {
                    Toast.makeText(mStagePresenter.getContext(), errorResId, Toast.LENGTH_SHORT)
                            .show();
                }
                cleanup(true);
                dropCallback.dropFinished(0, null);
            }
        }

        // A copy is needed because cleanup resets mLocation, while the asynchronous listeners read
        // destination later.
        ItemLocation destination = ItemLocation.copy(mLocation);
        mAdapter.mPickedUpItem = null;
        Item item = transferable.getItem();
        // The item is rejected if the model refuses it or no valid target was recorded. Cleanup
        // still runs so the hole and hints are cleared.
        if (!mStageModel.acceptItem(item) || destination == null
                || destination.position < 0) {
            dropCallback.dropFinished(0, null);
            cleanup(true);
            return;
        }

        // Item animations stay off during the drop. Only createNewFolderItem turns them back on
        // here.
        mStageView.prepareForDrop();
        mStageView.mIsItemAnimationsEnabled = false;

        Item items = transferable.getItem();
        Item overlappedItem = mStageModel.getItemAtLocation(destination);
        // Folder creation needs the overlapped item to be the one the folder hint hid. If the hint
        // had not yet taken effect, the same overlap falls through to add-to-folder or rejection.
        boolean shouldCreateFolder = overlappedItem != null
                && overlappedItem.mUniqueId == mHiddenItemId
                && StageModel.canCreateContainer(items, overlappedItem);
        boolean shouldAddItemToFolder = overlappedItem != null
                && StageModel.acceptItem(overlappedItem, items);
        boolean placeItem = overlappedItem == null;

        // A local drag moves the existing stage item. Any other drag makes a new item through the
        // creator.
        final boolean isDraggedItemLocal = mStagePresenter.isDragLocal();

        if (shouldCreateFolder) {
            // For action 16 the dragged item is first passed through the creator, and the folder
            // is built from the result. Otherwise the dragged item is used directly.
            if (action == 16) {
                mItemCreator.create(items, new ResultBase() {
                    @Override
                    public void onResult(Item result) {
                        createNewFolderItem(items, overlappedItem, result, isDraggedItemLocal,
                                dropCallback);
                    }
                }, mMainThreadHandler);
            } else {
                createNewFolderItem(items, overlappedItem, items, isDraggedItemLocal, dropCallback);
            }
            // The announcement is sent at once, even when the folder is still being created
            // asynchronously.
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                Context context = mStagePresenter.getContext();
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        context.getString(R.string.home_accessibility_folder_created));
            }
        } else if (shouldAddItemToFolder) {
            // Built once, before the listener, and passed to dropFinished in both listener
            // branches.
            final DropEvent dropEvent = new DropEvent(false, 8, isDraggedItemLocal);
            ResultBase addToFolderListener = new ResultBase() {
                @Override
                public void onResult(Item newItem) {
                    FolderItem folderItem = (FolderItem) newItem;
                    // The folder is synced with the model before its items are counted, so the
                    // tracked count includes the added item.
                    mStageModel.syncFolder(folderItem);

                    int numberOfAppIcons = mStageModel.getNumberOfItemsInFolder(folderItem);
                    GaTracking.sendEvent(mStagePresenter.getTrackingCategory(),
                            "AppAddedToFolder", "", numberOfAppIcons);

                    // A local item is removed from the stage and the removal is published through
                    // updateModel. Cleanup keeps active hinting. A foreign item only needs
                    // observers told that the content changed.
                    if (isDraggedItemLocal) {
                        mStageModel.removeItem(items);
                        cleanup(false);
                        mStageModel.updateModel(Collections.singletonList(items));
                        dropCallback.dropFinished(1, dropEvent);
                    } else {
                        cleanup(true);
                        mAdapter.mObservable.notifyContentChanged();
                        dropCallback.dropFinished(1, dropEvent);
                    }
                }
            };
            // Same create-first pattern as folder creation: for action 16 the creator's result is
            // what gets added to the folder.
            if (action == 16) {
                mItemCreator.create(items, new ResultBase() {
                    @Override
                    public void onResult(Item result) {
                        mItemCreator.addItemToFolder(overlappedItem, result, addToFolderListener,
                                mMainThreadHandler);
                    }
                }, mMainThreadHandler);
            } else {
                mItemCreator.addItemToFolder(overlappedItem, items, addToFolderListener,
                        mMainThreadHandler);
            }
        } else if (placeItem) {
            // Drop at empty location
            if (isDraggedItemLocal) {
                // Makes the presenter's drag item visible again before the moved item is placed.
                mStagePresenter.mDragItem.setVisible(true);
                // Compared before setLocation overwrites the item's location, so tracking fires
                // only for a real move.
                boolean locationChanged = !items.mLocation.equals(destination);
                items.setLocation(destination);

                // Only items belonging to this stage's page view can be moved here. Anything else
                // is logged and reported as a failed drop.
                if (items.getPageViewName().equals(mStageModel.getPageViewName())) {
                    boolean added = mStageModel.addItemToStage(items);
                    if (added) {
                        DropLocation dropLocation = null;
                        // The drop location is looked up only when the transfer handler is ready
                        // to animate. When one is found, the adapter marks the item as
                        // drop-animated and refreshes it.
                        if (mTransferHandler.isPreparedForDropAnimation()) {
                            dropLocation = mStageView.getDropLocation(items.mUniqueId);
                        }
                        if (dropLocation != null) {
                            mAdapter.mDropAnimatedItem = items;
                            mAdapter.onModelItemChanged(items);
                        }
                        dropCallback.dropFinished(1,
                                new DropEvent(false, 4, true, dropLocation));
                        // Tracked only when the cell differs from the item's previous one, so
                        // dropping in place sends no event.
                        if (locationChanged) {
                            GaTracking.sendEvent(mStagePresenter.getTrackingCategory(),
                                    "ItemMoved", "", destination.position);
                        }
                    } else {
                        Log.e("StageDropTarget", "Item " + items.getPackageName()
                                + " not added to the stage.");
                        dropCallback.dropFinished(0, null);
                    }
                } else {
                    Log.e("StageDropTarget", "Item " + items.getPackageName()
                            + " to move not part of the stage context");
                    dropCallback.dropFinished(0, null);
                }
                // Runs after every local branch, whether or not the item was added.
                cleanup(true);
            } else {
                ResultBase acceptItemResultListener = new ResultBase() {
                    @Override
                    public void onResult(Item newItem) {
                        // The new item takes this stage's page view name and the destination
                        // before being added, so addItemToStage places it in the hovered cell.
                        newItem.setPageViewName(mStageModel.getPageViewName());
                        newItem.setLocation(destination);
                        boolean isAdded = mStageModel.addItemToStage(newItem);
                        DropLocation dropLocation = null;
                        if (isAdded && mTransferHandler.isPreparedForDropAnimation()) {
                            dropLocation = mStageView.getDropLocation(newItem.mUniqueId);
                        }
                        if (dropLocation != null) {
                            mAdapter.mDropAnimatedItem = newItem;
                            mAdapter.onModelItemChanged(newItem);
                        }
                        // Cleanup and reporting happen even if the add failed. Resources load only
                        // for an item that was added, but the ItemAdded event is sent either way.
                        cleanup(true);
                        DropEvent dropEvent = new DropEvent(false, 4, false, dropLocation);
                        dropCallback.dropFinished(1, dropEvent);
                        if (isAdded) {
                            mStageModel.loadItemResource(newItem);
                        }
                        GaTracking.sendEvent(mStagePresenter.getTrackingCategory(),
                                "ItemAdded", GaTracking.getTrackingName(item),
                                newItem.mLocation.position);
                    }
                };
                // Action 16 creates the item through the creator. Any other action copies the
                // dragged item.
                if (action == 16) {
                    mItemCreator.create(items, acceptItemResultListener, mMainThreadHandler);
                } else {
                    mItemCreator.copy(items, acceptItemResultListener, mMainThreadHandler);
                }
            }
        } else {
            // Occupied location that neither forms nor accepts a folder
            dropCallback.dropFinished(0, null);
            cleanup(true);
        }

        // Runs synchronously at the end of every path except the early rejection, usually before
        // the asynchronous listeners have finished.
        mDropHintHelper.stopHinting(true);
    }

    /**
     * Builds a folder from the overlapped item followed by the new item and puts it in the
     * overlapped item's cell. It removes the originals, re-enables animations, publishes the
     * removed items through updateModel and reports the drop.
     */
    private void createNewFolderItem(Item item, Item overlap, Item newItem,
            boolean isDraggedItemLocal, final DropCallback dropCallback) {
        final ArrayList<Item> items = new ArrayList<>(2);
        items.add(overlap);
        items.add(newItem);
        final FolderItem folder = mItemCreator.createFolder(items);

        folder.setPageViewName(mStageModel.getPageViewName());
        // The folder takes the overlapped item's location, so it occupies the cell that was
        // hovered.
        folder.setLocation(overlap.mLocation);

        ArrayList<Item> changedItems = new ArrayList<>(2);
        // Only a local dragged item is on the stage already, so only then is it removed and
        // reported as changed, ahead of the overlapped item.
        if (isDraggedItemLocal) {
            changedItems.add(item);
            mStageModel.removeItem(item);
        }
        changedItems.add(overlap);
        mStageModel.removeItem(overlap);
        mStageModel.addItem(folder);
        mStageModel.syncFolder(folder);
        // Cleanup keeps active hinting. Animations are re-enabled before updateModel so the
        // removals and the new folder animate.
        cleanup(false);
        mStageView.mIsItemAnimationsEnabled = true;
        mStageModel.updateModel(changedItems);
        dropCallback.dropFinished(1, new DropEvent(false, 16, isDraggedItemLocal));
        GaTracking.sendEvent(mStagePresenter.getTrackingCategory(),
                "FolderCreated", "", folder.mLocation.position);
    }

    /**
     * Always returns true. For a null, non-hinting or refused transferable it returns without
     * recording any drag state.
     */
    @Override
    public boolean enter(Transferable transferable, Image dragComponent, TransferEvent event) {
        if (transferable == null || !transferable.supportsHinting()
                || !mStageModel.acceptItem(transferable.getItem())) {
            return true;
        }

        // Start point for the slop check in over. A new drag re-arms the menu close.
        mStartX = event.xScreenItemPosition;
        mStartY = event.yScreenItemPosition;
        mShouldCloseShortcutMenu = true;
        mMaxDistanceBeforeClosingShortcutMenu =
                ViewConfiguration.get(mScene.getContext()).getScaledTouchSlop();

        Grid grid = mStagePresenter.mStageGrid;
        // The drop hint is prepared only when both the transferable's component and the drag image
        // exist, using the grid cell size.
        if (transferable.getComponent() != null && dragComponent != null) {
            mDropHintHelper.setView(mStageView);
            mDropHintHelper.setupHint(transferable, grid.mCellWidth, grid.mCellHeight);
        }
        // Clears any target left from an earlier drag, so a full stage keeps no target cell.
        mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);

        // A full stage opens no hole and shows no hint.
        if (!mStageModel.isFull()) {
            mStageView.prepareForIncomingTransfer();

            // The screen point is mapped into stage coordinates, then to a cell clamped onto the
            // grid. For example, with 4 columns a column index of -1 becomes 0 and 4 becomes 3.
            ComponentTransform.projectScreenPointOnComponent(mStageView,
                    event.xScreenItemPosition, event.yScreenItemPosition, mCoordsOver);
            int col = MathUtil.clamp(mStageView.getCol((int) mCoordsOver[0]), 0, grid.mCols - 1);
            int row = MathUtil.clamp(mStageView.getRow((int) mCoordsOver[1]), 0, grid.mRows - 1);

            ItemLocation location = mAdapter.getLocationForColRow(col, row);
            // An empty stage is refreshed so the stage redraws for the incoming item.
            if (mStageModel.isEmpty()) {
                mAdapter.mObservable.notifyContentChanged();
            }
            Item item = mDropHintHelper.mModel.getItemAtLocation(location);
            if (item != null) {
                Item.isMovable();
            }

            displayHint(grid, location);

            // A hole is opened at the hovered position and the items are packed around it only
            // when the stage already holds items.
            if (!mStageModel.isEmpty()) {
                mStageModel.setHolePosition(location.position);
                mStageModel.packItems(location.position, true);
            }
        }
        return true;
    }

    /**
     * Called for each pointer move. It closes the menu once past the slop, reorders items near the
     * hovered item's edges, drives folder hints over items and shows the plain hint over empty
     * cells.
     */
    @Override
    public void over(Transferable transferable, TransferView transferView, TransferEvent event) {
        Item item = transferable.getItem();
        Grid grid = mStagePresenter.mStageGrid;
        // Same filter as enter, so ignored drags never touch the hints or the order.
        if (!transferable.supportsHinting() || !mStageModel.acceptItem(item)) {
            return;
        }

        // With a slop of 24 pixels, a pointer 25 pixels from the start on either axis posts the
        // close. The flag makes sure it is posted only once.
        if (mShouldCloseShortcutMenu) {
            float distX = Math.abs(mStartX - event.xScreenItemPosition);
            float distY = Math.abs(mStartY - event.yScreenItemPosition);
            if ((distX > mMaxDistanceBeforeClosingShortcutMenu)
                    || (distY > mMaxDistanceBeforeClosingShortcutMenu)) {
                mShouldCloseShortcutMenu = false;
                mMainThreadHandler.post(this::closeShortcutsMenu);
            }
        }

        // The previous projected point is kept, because mCoordsOver is overwritten next and the
        // difference gives the direction of travel.
        float[] lastCoords = mCoordsOver.clone();
        ComponentTransform.projectScreenPointOnComponent(mStageView, event.xScreenItemPosition,
                event.yScreenItemPosition, mCoordsOver);
        int col = MathUtil.clamp(mStageView.getCol((int) mCoordsOver[0]), 0, grid.mCols - 1);
        int row = MathUtil.clamp(mStageView.getRow((int) mCoordsOver[1]), 0, grid.mRows - 1);
        ItemLocation location = mAdapter.getLocationForColRow(col, row);
        if (!mIsItemDraggedOutsideOriginalLocation
                && !location.equals(transferable.getItem().mLocation)) {
            mIsItemDraggedOutsideOriginalLocation = true;
        }

        Item itemAtLocation = mStageModel.getItemAtLocation(location);
        boolean isEmpty = itemAtLocation == null;

        boolean hasItemMoved = false;
        if (itemAtLocation != null) {
            float x = event.xScreenItemPosition;
            float y = event.yScreenItemPosition;
            // Items are shifted only for a local drag, or when the adapter has room for an
            // incoming item.
            if (mStagePresenter.isDragLocal() || !mAdapter.isFull()) {
                boolean landscape = mStagePresenter.mLandscape;
                PageItemView pageItemView = mStageView.getPageItem(itemAtLocation.mUniqueId);
                MovementBoundsCalculator calculator = mMovementBoundsCalculator;

                // Compute the bounds used to switch location of items while hovering
                if (pageItemView == null) {
                    calculator.mFarBound = -1;
                    calculator.mCloseBound = -1;
                    calculator.mOrientationAwarePointerIndex = 0;
                    Arrays.fill(calculator.mCoordsOverComponent, 0f);
                } else {
                    // The item's extent is taken along the axis it shifts on: height in landscape,
                    // width in portrait. With a width of 100, the close bound is 15 and the far
                    // bound is 85.
                    float max = landscape ? pageItemView.getHeight() : pageItemView.getWidth();
                    calculator.mFarBound = max * 0.85f;
                    calculator.mCloseBound = max * 0.15f;
                    // Index 1 selects the y coordinate in landscape and index 0 selects x in
                    // portrait.
                    calculator.mOrientationAwarePointerIndex = landscape ? 1 : 0;

                    ComponentTransform.projectScreenPointOnComponent(
                            pageItemView, x, y, calculator.mCoordsOverComponent);
                }

                Item.isMovable();

                StageItemMover mover = null;
                // Previous minus current coordinate, so a positive value means the pointer moves
                // toward smaller coordinates. With a width of 100 in portrait, the pointer at 10
                // inside the item after moving from 14 to 10 gives a delta of 4, so the mover is
                // RIGHT.
                float deltaBefore = lastCoords[calculator.mOrientationAwarePointerIndex]
                        - mCoordsOver[calculator.mOrientationAwarePointerIndex];
                if (calculator.mCoordsOverComponent[
                        calculator.mOrientationAwarePointerIndex] < calculator.mCloseBound
                        && deltaBefore > 0) {
                    if (landscape) {
                        mover = StageItemMover.DOWN;
                    } else {
                        mover = StageItemMover.RIGHT;
                    }
                } else {
                    // Recomputed the same way. Inside the far 15 percent while moving toward
                    // larger coordinates, the mover is LEFT in portrait and UP in landscape.
                    float deltaAfter = lastCoords[calculator.mOrientationAwarePointerIndex]
                            - mCoordsOver[calculator.mOrientationAwarePointerIndex];
                    if (calculator.mCoordsOverComponent[
                            calculator.mOrientationAwarePointerIndex] > calculator.mFarBound
                            && deltaAfter < 0) {
                        if (landscape) {
                            mover = StageItemMover.UP;
                        } else {
                            mover = StageItemMover.LEFT;
                        }
                    }
                }

                if (mover != null) {
                    // The mover reports whether the item actually moved. If it did not, the hover
                    // is treated as a possible folder target below.
                    hasItemMoved = mover.move(itemAtLocation, mStageModel);
                }
            }
            if (hasItemMoved) {
                // If the item has moved the location is stored at the item to move and we should
                // now place the hole at the new current location
                Item.isMovable();
                mStageModel.setHolePosition(location.position);
                displayHint(grid, location);
                // Observers are told the order changed only after the hole and hint have been
                // moved to the hovered cell.
                mStageModel.notifyOrderChanged();
            } else {
                // Check if we have a folder
                long overlappedId = itemAtLocation.mUniqueId;
                // With no shift, the overlapped item is checked for building a new folder first,
                // and only then for accepting the item into an existing one.
                boolean canCreateContainer =
                        StageModel.canCreateContainer(item, itemAtLocation);
                boolean acceptItem = StageModel.acceptItem(itemAtLocation, item);

                if (canCreateContainer) {
                    PageItemView pageItemView = mStageView.getPageItem(overlappedId);
                    // The drop hint moves to the overlapped cell, so a drop there targets that
                    // item's location.
                    if (!location.equals(mLocation)) {
                        mDropHintHelper.hideHint(mLocation);
                        mLocation.set(location);
                    }

                    if (pageItemView != null) {
                        mDropHintHelper.hideHint(mLocation);
                        mFolderHintManager.createHint(pageItemView, transferView);
                    }
                } else if (acceptItem) {
                    PageItemView pageItemView = mStageView.getPageItem(overlappedId);
                    if (!location.equals(mLocation)) {
                        mDropHintHelper.hideHint(mLocation);
                        mLocation.set(location);
                    }

                    // Only a different folder resets the previous hint, announces the folder and
                    // starts its animation. Staying over the same folder leaves the running hint
                    // alone.
                    if (mOverlappedFolderId != overlappedId) {
                        resetFolderHint(true);
                        mOverlappedFolderId = overlappedId;

                        if (pageItemView != null) {
                            Accessibility accessibility = mScene.getAccessibility();
                            if (accessibility.isEnabled()) {
                                accessibility.sendEvent(
                                        AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                        pageItemView.getButton().getDescription());
                            }
                            mFolderHintManager.animateFolder(pageItemView, transferView);
                        }
                    }
                } else {
                    // An item that neither forms nor accepts a folder clears any folder hint and
                    // the overlapped id.
                    resetFolderHint(true);
                    mOverlappedFolderId = -1;
                }
            }
        }

        // Empty cells show the plain drop hint. displayHint skips it if the hint at that cell is
        // already visible.
        if (isEmpty) {
            displayHint(grid, location);
        }
    }

    @Override
    public void exit(Image dragComponent) {
        // Leaving the stage counts as leaving the original cell. A full cleanup then removes the
        // hole and all hints.
        mIsItemDraggedOutsideOriginalLocation = true;
        cleanup(true);
    }

    /**
     * Yields only in landscape with a vertical stage and no right inset. It yields when the local
     * x exceeds 80 percent of the cell width, so with a cell width of 200 any x above 160 yields.
     */
    @Override
    public boolean yield(TransferEvent event) {
        if (mStagePresenter.mLandscape && mStageView.mIsVertical
                && DisplayData.getRightInset() == 0) {
            double maxXWidthInPercent = 0.8;
            return event.xLocalItemPosition > mStagePresenter.mStageGrid.mCellWidth
                    * maxXWidthInPercent;
        }
        return false;
    }

    /**
     * Steps in order: stop the drop hints, reset the target and folder id, reset the folder hint,
     * clear the hole with Integer.MIN_VALUE, let the view clean up, then repack with -1.
     */
    private void cleanup(boolean stopActiveHinting) {
        // Cleanup after a transfer
        mDropHintHelper.stopHinting(false);
        mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
        mOverlappedFolderId = -1;

        resetFolderHint(stopActiveHinting);

        mStageModel.setHolePosition(Integer.MIN_VALUE);
        mStageView.cleanupAfterTransfer();

        mStageModel.packItems(-1, true);
    }

    /**
     * The current hint view, hidden view and hidden id are passed to the manager before the id and
     * hint view are reset, so it can restore what it hid.
     */
    private void resetFolderHint(boolean stopActiveHinting) {
        PageView pageView = mStageView.getPageView();
        mFolderHintManager.performReset(
                mFolderHintView, pageView, mHiddenView, mHiddenItemId, stopActiveHinting);
        mHiddenItemId = Long.MIN_VALUE + 1;
        mFolderHintView = null;
    }

    /**
     * Any folder hint is cleared first, so moving to a plain cell drops it. No hint is shown while
     * the position calculator is null.
     */
    private void displayHint(Grid grid, ItemLocation location) {

        resetFolderHint(true);

        if (mStageHintPositionCalculator != null) {
            HintView hintView = mDropHintHelper.mHintViews.get(location);

            // A hint already visible at this cell is left alone, and in that case mLocation is not
            // rewritten.
            if (!(hintView != null && hintView.isVisible())) {
                boolean isLandscape = mStagePresenter.mLandscape;
                float locationX = mStageHintPositionCalculator.getHintLocationX(
                        grid, location, isLandscape);
                float locationY = mStageHintPositionCalculator.getHintLocationY(
                        grid, location, isLandscape);
                mDropHintHelper.hint(location, locationX, locationY,
                        mStageView.getHintPivotX(), mStageView.getHintPivotY());
                // Recorded only when a hint is shown, which makes this cell the drop destination.
                mLocation.set(location);
            }
        }
    }

    /**
     * Connects the shared folder-hint logic to this target. Its callbacks read and write the hint
     * view, hidden view and hidden item id fields, and schedule work on the main-thread handler.
     */
    private final class StageFolderHintManager extends FolderHintManager {

        public StageFolderHintManager(Scene scene) {
            super(scene, 1.15f);
        }

        @Override
        protected void removeCallbacks(Runnable runnable) {
            mMainThreadHandler.removeCallbacks(runnable);
        }

        @Override
        protected boolean postDelayed(Runnable runnable) {
            // Every delayed folder-hint step runs 50 ms later on the main looper.
            return mMainThreadHandler.postDelayed(runnable, 50);
        }

        @Override
        protected void reset() {
            // Resets through resetFolderHint, so the hidden id and hint view are cleared here too.
            resetFolderHint(true);
        }

        @Override
        protected void setFolderHintView(Image view) {
            mFolderHintView = view;
        }

        @Override
        protected void setHiddenView(PageItemView hiddenView) {
            mHiddenView = hiddenView;
        }

        @Override
        protected void setHiddenItemId(long hiddenItemId) {
            mHiddenItemId = hiddenItemId;
        }

        @Override
        protected long getHiddenItemId() {
            return mHiddenItemId;
        }

        @Override
        protected void setOverlappedFolderId() {
            // Sets a value distinct from the -1 "none" marker, so the next over on a folder that
            // accepts the item sees a different id and restarts its hint.
            mOverlappedFolderId = Long.MIN_VALUE;
        }

        /**
         * Moves the hint view onto the current page when its parent differs from the hidden view's
         * parent. Both views must be non-null when this is called.
         */
        @Override
        protected void moveToCurrentPage() {
            PageView currentPage = mStageView.getPageView();
            Component parent = mFolderHintView.getParent();
            if (parent != mHiddenView.getParent()) {
                if (parent != null) {
                    parent.removeChild(mFolderHintView);
                }
                currentPage.addChild(mFolderHintView);
            }
        }
    }

    /**
     * Closes the shortcuts menu if needed; posted to the main thread once the drag has moved
     * beyond the touch slop.
     */
    private void closeShortcutsMenu() {
        mAppContextMenuManager.closeMenuIfNeeded(false);
    }

}
