/*
 * Shows an open folder's grid and handles taps, long presses, renaming and dragging items out of
 * and back into it. A long press opens the app context menu and, if the item can be dragged,
 * starts a transfer with mDragSource and leaves a hole in the adapter at the item's position.
 * While the item moves over the folder, OpenFolderDropTarget moves that hole through a HoleMaker
 * task posted on the scene view; on drop it writes the reordered items back to mModel.
 * mDraggedView is the state these paths share: it is set when a drag starts and cleared on drop,
 * cancel or completion. Listeners in mListeners are told about closing, uninstalling, dragging and
 * dropping.
 */
package com.velnenor.home.folder;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.AppContextMenuView;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.util.HomeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for a view which opens up a folder.
 */
public final class OpenFolderPresenter
        implements DialogActionResultHandler.DialogActionListener, AddItemListener,
        OpenFolderAdapter.FolderDataObserver, PageItemViewListener {

    /**
     * Registered in the constructor for the folder-name action code, so rename results arrive in
     * onDialogActionPerformed.
     */
    public final DialogHandler mDialogHandler;

    /**
     * Added as an observer of mModel, so a model change during our own drag can cancel that drag.
     */
    public final OpenFolderDropTarget mDropTarget;

    /**
     * Supplies the folder's current name to the rename dialog and receives renames, removals,
     * deletions and reordered item lists.
     */
    public final OpenFolderModel mModel;

    final OpenFolderView.OpenFolderViewListener mOpenFolderViewListener =
            new OpenFolderView.OpenFolderViewListener() {

                @Override
                public void onLabelClicked() {
                    // Renaming is not offered while home is in multi-window mode.
                    if (mFragmentHandler.isHomeInMultiWindowMode()) {
                        return;
                    }
                    DialogFactory.Action action = DialogFactory.Action.FOLDER_NAME;
                    DialogFactory.showDialog(action.mDialogTag,
                            FolderNameDialogFragment.newInstance(action.mDialogActionCode,
                                    mModel.mClosedFolderItem.mName));
                }

                @Override
                public void onClose() {
                    mIsOpen = false;
                    // A non-null mDraggedView tells listeners that an item from this folder is
                    // still being dragged as the folder closes.
                    for (OpenFolderPresenterListener listener : mListeners) {
                        listener.onClose(mDraggedView != null);
                    }
                }

                @Override
                public void onScrollPositionChanged() {
                    // enter() sets this flag, so the first scroll after a drag enters the folder
                    // closes the context menu once. The close is posted to the main looper and
                    // does not run inside the scroll callback.
                    if (mShouldCloseShortcutMenu) {
                        mShouldCloseShortcutMenu = false;
                        mMainThreadHandler.post(() -> mAppContextMenuManager.closeMenuIfNeeded(false));
                    }
                }
            };

    /**
     * Each list is walked in registration order for close, uninstall, drag-start and drop
     * callbacks.
     */
    public final List<OpenFolderPresenterListener> mListeners = new ArrayList<OpenFolderPresenterListener>();

    /**
     * Assigned outside the constructor; close, onLongPress and the drop target dereference it, so
     * it must be set before the folder is used.
     */
    public OpenFolderView mView;

    /**
     * Last view whose click doHandleClick reported as handled.
     */
    public PageItemView mClickedView;

    final TransferHandler mTransferHandler;

    /**
     * Used to defer menu closing and the start of a drag out of scroll and drag callbacks.
     */
    final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private final StatisticsManager mStatisticsManager;

    final FragmentHandler mFragmentHandler;

    final AppContextMenuManager mAppContextMenuManager;

    final Scene mScene;

    final Context mContext;

    /**
     * Component onto which over() projects the drag's screen coordinates.
     */
    Component mDropTargetView;

    /**
     * close() does nothing while this is false; close() and the view's onClose callback both clear
     * it.
     */
    boolean mIsOpen;

    /**
     * Set in onLongPress when a drag starts and cleared on drop, cancel or completion; while it is
     * null, HoleMaker.run does nothing.
     */
    PageItemView mDraggedView = null;

    /**
     * onTransferCompleted tests it with mask 4 to decide whether an item dropped elsewhere goes
     * back into the adapter.
     */
    int mModes;

    /**
     * Holds the grid, hole position, original position and pickup state that a drag uses.
     */
    OpenFolderAdapter mAdapter;

    /**
     * Receives items passed to onAddItem after the folder has closed.
     */
    AddItemListener mAddItemListener;

    /**
     * Cleared by whichever comes first, a scroll or a drag movement beyond touch slop, so the menu
     * is closed at most once each time a drag enters.
     */
    boolean mShouldCloseShortcutMenu;

    public OpenFolderPresenter(Scene scene, OpenFolderModel model, StatisticsManager statisticsManager,
            DialogHandler dialogHandler, TransferHandler transferHandler, FragmentHandler fragmentHandler,
            AppContextMenuManager appContextMenuManager) {
        // The application context is used for strings, click handling and touch slop.
        mContext = scene.getContext().getApplicationContext();
        mScene = scene;
        mModel = model;
        mStatisticsManager = statisticsManager;
        mTransferHandler = transferHandler;
        mDialogHandler = dialogHandler;
        mDialogHandler.addDialogActionListener(DialogFactory.Action.FOLDER_NAME.mDialogActionCode, this);
        mDropTarget = new OpenFolderDropTarget(scene);
        // Model observation lets onModelChanged cancel a drag whose item has left the model.
        mModel.addModelObserver(mDropTarget);

        mFragmentHandler = fragmentHandler;
        mAppContextMenuManager = appContextMenuManager;
    }

    public void close(boolean animate) {
        if (mIsOpen) {
            // Any pending drop animation is cancelled before the view closes; the announcement is
            // made only when accessibility is enabled.
            mTransferHandler.cancelDropAnimationIfNeeded();
            mView.close(animate);
            mIsOpen = false;
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility != null && accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_folder_closed));
            }
        }
    }

    @Override
    public void onClicked(PageItemView pageItemView) {
        Item item = pageItemView.mItem;
        // Only clicks that the view handles count toward start statistics and are stored in
        // mClickedView.
        if (pageItemView.doHandleClick(mContext)) {
            mClickedView = pageItemView;
            mStatisticsManager.incrementStartCount(item);
        }
    }

    @Override
    public void onLongPress(final PageItemView pressedView) {
        // The menu opens on every long press; the checks that decide whether a drag starts come
        // after it.
        mAppContextMenuManager.openMenu(pressedView, mAdapter.mGrid, new AppContextMenuView.MenuViewListener() {
            // Taken once when the menu is built, so every callback acts on the item that was
            // pressed.
            final Item mItem = pressedView.mItem;

            @Override
            public void showAppInfo() {
                ShortcutUtils.startAppInfoActivity(mContext, mItem);
            }

            @Override
            public void uninstallApp() {
                // Listeners carry out the uninstall; the menu then closes without animation.
                for (OpenFolderPresenterListener listener : mListeners) {
                    listener.onUninstall(mItem);
                }
                mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            @Override
            public void renameFolder() {
                // Not supported in open folder.
            }

            @Override
            public void resizeWidget() {
                // Not supported in open folder.
            }

            @Override
            public void closeMenu() {
                mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            @Override
            public void removeAppShortcut() {
                mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            @Override
            public void onMenuClosed() {
                // Not needed in open folder.
            }

            @Override
            public void addWidgets(UserPackage userPackage) {
                // The menu closes, then the folder closes without animation, before the widgets
                // menu opens for the package.
                mAppContextMenuManager.closeMenuIfNeeded(true);
                close(false);
                mFragmentHandler.openCuiWidgetsMenuForPackage(userPackage);
            }
        }, mView, this, mFragmentHandler.isHomeInMultiWindowMode(),
                DisplayData.getTopInset());

        // No drag during another transfer or in multi-window mode; the menu stays open.
        if (mTransferHandler.isInTransfer() || mFragmentHandler.isHomeInMultiWindowMode()) {
            return;
        }
        if (pressedView.isDraggable()) {
            // Clears the pressed state before the view is hidden and handed to the transfer.
            mView.cancelItemPressed();
            mDraggedView = pressedView;
            mTransferHandler.startTransfer(mDragSource, 4,
                    new OpenFolderTransferable(pressedView));
            // The item's position becomes both the hole and the original position; dragging the
            // item at position 2 leaves a hole at 2 and records 2 as its origin.
            int position = pressedView.mItem.mLocation.position;
            mAdapter.mHolePosition = position;
            mAdapter.mOriginalPosition = mAdapter.mHolePosition;
            mAdapter.mObservable.notifyContentChanged();
            // Hidden while dragged; onTransferCanceled makes the transferable's component visible
            // again.
            mDraggedView.setVisible(false);
            Item droppedItem = pressedView.mItem;

            for (OpenFolderPresenterListener listener : mListeners) {
                listener.onFolderItemDragged(droppedItem);
            }
        }
    }

    /**
     * @return True if we're in transfer and the one in transfer is ours.
     */
    public boolean isInTransfer() {
        // All three conditions must hold: a non-null mDraggedView alone does not prove this folder
        // owns the current transfer.
        return mDraggedView != null
                && mTransferHandler.isInTransfer()
                && mTransferHandler.isOurTransfer(mDragSource);
    }

    /**
     * A {@link DragSource} for items dragged out of the open folder.
     */
    private final DragSource mDragSource = new DragSource() {

        // Shows the component again, clears pickup and puts the item back into the adapter.
        // Returning null gives no drop location.
        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            transferable.getComponent().setVisible(true);
            mAdapter.clearPickup();
            if (mDraggedView != null) {
                mAdapter.dropItem(mDraggedView.mItem);
                mDraggedView = null;
                mAdapter.mObservable.notifyContentChanged();
            }
            return null;
        }

        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent event) {
            // A null or local event leaves the model alone here, and only the reset at the end
            // runs. For a drop elsewhere, a persistent target removes the item from the folder
            // model and closes the holes.
            if (event != null && !event.isLocal) {
                if (event.targetPersistent) {
                    mModel.removeItem(mDraggedView.mItem);
                    mAdapter.removeHoles();
                } else {
                    // When mask 4 is set in mModes, the item goes back into the adapter and the
                    // model keeps it.
                    boolean unusedPlace = (mModes & 4) == 4;
                    if (unusedPlace) {
                        if (mDraggedView != null) {
                            mAdapter.dropItem(mDraggedView.mItem);
                        }
                    } else {
                        // A target action set carrying flag 2 deletes the item; otherwise it is
                        // only removed from this folder.
                        boolean deleteTransferActionUsed = HomeUtils.hasFlag(event.targetActions, 2);
                        if (deleteTransferActionUsed) {
                            mModel.deleteItem(mDraggedView.mItem);
                        } else {
                            mModel.removeItem(mDraggedView.mItem);
                        }
                        mAdapter.removeHoles();
                    }
                }
            }
            // Reset on every path, so isInTransfer returns false afterwards.
            mDraggedView = null;
            mAdapter.clearPickup();
        }
    };

    @Override
    public void onAddItem(Item item) {
        // Closes with animation before forwarding; mAddItemListener must be set by then.
        close(true);
        mAddItemListener.onAddItem(item);
    }

    @Override
    public void onFolderNameChanged() {
        // Ignore.
    }

    @Override
    public void onDialogActionPerformed(int dialogActionCode, Bundle args) {
        // Only folder-name results with arguments are handled; the new name is read under the key
        // "message", and a null name leaves the folder unchanged.
        if (dialogActionCode == DialogFactory.Action.FOLDER_NAME.mDialogActionCode && args != null) {
            String name = args.getString("message");
            if (name != null) {
                mModel.setFolderName(name);
                Accessibility accessibility = mScene.getAccessibility();
                if (accessibility != null && accessibility.isEnabled()) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            String.format(mScene.getContext().getString(R.string.home_accessibility_folder_renamed),
                                    name));
                }
            }
        }
    }

    @Override
    public void onBelowMinimumNumberOfFolderItems() {
        // Ignore.
    }

    /**
     * Always reports a 1×1 span, whatever the item's size elsewhere.
     */
    private final class OpenFolderTransferable extends PageItemViewTransferable {
        public OpenFolderTransferable(PageItemView pageItemView) {
            super(pageItemView);
        }

        @Override
        public int getRowSpan() {
            return 1;
        }

        @Override
        public int getColSpan() {
            return 1;
        }
    }

    /**
     * DropTarget implementation for the open folder view.
     */
    public final class OpenFolderDropTarget implements ModelObserver, DropTarget {

        /**
         * Screen position at enter(); together with mStartY it is the baseline for the touch-slop
         * test in over().
         */
        float mStartX;

        float mStartY;

        /**
         * Scaled touch slop, read again on each enter().
         */
        float mMaxDistanceBeforeClosingShortcutMenu;

        /**
         * Grid index under the pointer; HoleMaker.run also sets it to the hole it made.
         */
        int mDragPosition;

        /**
         * Grid height captured at enter(); over() derives its scroll bands from it.
         */
        float mViewHeight;

        private final HoleMaker mHoleMaker = new HoleMaker();

        /**
         * Output buffer for the projection, reused on every drag event.
         */
        final float[] mCoordsOver = new float[2];

        /**
         * Scene view that queues and removes the HoleMaker task.
         */
        final View mPostman;

        public OpenFolderDropTarget(Scene scene) {
            mPostman = scene.getView();
        }

        @Override
        public boolean yield(TransferEvent event) {
            // Never yields to another target.
            return false;
        }

        @Override
        public boolean enter(Transferable transferable, Image image, TransferEvent event) {
            // Always accepts the drag; it records the grid height and start point and arms the
            // menu-closing flag.
            GridView gridView = mView.mGridView;
            mViewHeight = gridView.getHeight();
            mStartX = event.xScreenItemPosition;
            mStartY = event.yScreenItemPosition;
            mShouldCloseShortcutMenu = true;
            mMaxDistanceBeforeClosingShortcutMenu = ViewConfiguration.get(mContext).getScaledTouchSlop();
            return true;
        }

        @Override
        public void over(Transferable transferable, TransferView transferView, TransferEvent event) {
            ComponentTransform.projectScreenPointOnComponent(mDropTargetView,
                    event.xScreenItemPosition, event.yScreenItemPosition, mCoordsOver);
            // When the pointer moves more than touch slop on either axis, the menu is closed and
            // the real drag starts. With a slop of 24 and a start of (100, 200), an event at (110,
            // 230) triggers it because deltaY is 30.
            if (mShouldCloseShortcutMenu) {
                float deltaX = Math.abs(mStartX - event.xScreenItemPosition);
                float deltaY = Math.abs(mStartY - event.yScreenItemPosition);
                if (deltaX > mMaxDistanceBeforeClosingShortcutMenu || deltaY
                        > mMaxDistanceBeforeClosingShortcutMenu) {
                    mShouldCloseShortcutMenu = false;
                    mMainThreadHandler.post(() -> {
                        mAppContextMenuManager.closeMenuIfNeeded(false);
                        mTransferHandler.startTransferDrag();
                    });
                }
            }
            // Scroll when dragging over the top or bottom eighth of the grid view height.
            if (mCoordsOver[1] < mViewHeight / 8) {
                mView.scrollContent(-1);
            } else if (mCoordsOver[1] > 7 * mViewHeight / 8) {
                mView.scrollContent(1);
            }

            int index = mView.getItemIndexAtScreenLocation(mCoordsOver);

            // Clamped to 0 for an empty adapter; with 5 items it is 4.
            final int maxFolderIndex = Math.max(0, mAdapter.getItemCount() - 1);

            // Outside any item or past the last one, the hole goes to the last index.
            if (index < 0 || index > maxFolderIndex) {
                mDragPosition = maxFolderIndex;
                mHoleMaker.updateHole(maxFolderIndex);
                return;
            }

            PageItemView overView = mAdapter.getItemView(index);

            mDragPosition = index;

            // Over an empty cell or a hidden view, such as the dragged item itself, any pending
            // hole move is cancelled.
            if (overView == null || !overView.isVisible()) {
                mHoleMaker.cancel();
                if (mDragPosition > mAdapter.getItemCount()) {
                    boolean changed = mAdapter.setHole(mDragPosition);
                    if (changed) {
                        mAdapter.makeRoom(mDragPosition);
                    }
                }
                return;
            }

            // At or below half of the item under the pointer, the hole goes before that item;
            // above half, it goes after it.
            float fraction = mView.getItemViewFraction(mCoordsOver);

            // With the hole at 2 and the pointer in the first half of item 5, the hole moves to 4:
            // the hole comes before the pointer, so the target is one less than the pointer index.
            if (fraction <= 0.5f) {
                // No move when the hole already sits on the item or directly before it.
                if (mDragPosition - 1 == mAdapter.mHolePosition
                        || mAdapter.mHolePosition == mDragPosition) {
                    mHoleMaker.cancel();
                } else {
                    if (mAdapter.mHolePosition < mDragPosition) {
                        mHoleMaker.updateHole(mDragPosition - 1);
                    } else {
                        mHoleMaker.updateHole(mDragPosition);
                    }
                }
            } else if (fraction > 0.5f) {
                // No move when the hole already sits on the item or directly after it.
                if (mDragPosition + 1 == mAdapter.mHolePosition
                        || mAdapter.mHolePosition == mDragPosition) {
                    mHoleMaker.cancel();
                } else {
                    if (mAdapter.mHolePosition < mDragPosition) {
                        mHoleMaker.updateHole(mDragPosition);
                    } else {
                        GridView gridView = mView.mGridView;
                        int columns = gridView.mNumberOfColumns;
                        // With 4 columns, index 7 gives 7 % 4 = 3, the last column, so the hole is
                        // not pushed onto the next row.
                        boolean isLastColumn = (mDragPosition % columns) == (columns - 1);
                        if (!isLastColumn) {
                            mHoleMaker.updateHole(mDragPosition + 1);
                        }
                    }
                }
            } else {
                // Reached only for a NaN fraction, since both comparisons above are then false.
                mHoleMaker.cancel();
            }
        }

        @Override
        public void drop(Transferable transferable, int action, Image image, DropCallback dropCallback) {
            Item droppedItem = transferable.getItem();
            // Item animations are turned off before the adapter changes; the hole-free list is
            // then written to the model.
            mView.enableItemAnimations(false);
            mAdapter.dropItem(droppedItem);
            mDraggedView = null;
            List<Item> items = mAdapter.removeHoles();
            mModel.updateModelAndItems(items);
            mAdapter.mObservable.notifyContentChanged();

            for (OpenFolderPresenterListener listener : mListeners) {
                listener.onFolderItemDropped();
            }

            // Find the view showing the dropped item.
            PageItemView targetItemView = null;
            GridView gridView = mView.mGridView;
            int childCount = gridView.mItemContainer.getNbrChildren();
            // Matches by mUniqueId, and the first match wins.
            for (int i = 0; i < childCount; i++) {
                Component child = gridView.mItemContainer.getChild(i);
                if (child instanceof PageItemView
                        && ((PageItemView)child).mItem.mUniqueId == droppedItem.mUniqueId) {
                    targetItemView = (PageItemView)child;
                    break;
                }
            }
            DropLocation dropLocation = null;
            // A drop location is built only for a found view when the handler is ready to animate.
            // Icon views that may use their icon take its scaling and add its Y offset, so the
            // animation ends at the icon image.
            if (targetItemView != null && mTransferHandler.isPreparedForDropAnimation()) {
                float scaling = 1;
                float y = 0;
                if (targetItemView instanceof IconLabelView) {
                    IconLabelView icon = (IconLabelView)targetItemView;
                    if (icon.isAllowedToUseIconAsTransferImage()) {
                        scaling = icon.getIconScaling();
                        y = icon.getImage().getY();
                    }
                }
                dropLocation = new DropLocation(targetItemView.getWorldX(),
                        targetItemView.getWorldY() + y, targetItemView.getWorldZ(), scaling);
            }

            if (dropLocation != null) {
                // Marks the item as the one being drop-animated and refreshes its view.
                mAdapter.mDropAnimatedItem = droppedItem;
                mAdapter.onModelItemChanged(droppedItem);
            }

            // The drop location may be null, and then no end position is given.
            dropCallback.dropFinished(1, new DropEvent(true,
                    4, true, dropLocation));
        }

        @Override
        public void exit(Image image) {
            // Leaving the folder during a drag drops any pending hole move and closes the folder
            // with animation.
            mHoleMaker.cancel();
            close(true);
        }

        @Override
        public void onModelItemChanged(Item item) {
            // Ignored, we only care about if the dragged item is removed.
        }

        @Override
        public void onModelOrderChanged() {
            // Ignored.
        }

        @Override
        public void onModelChanged() {
            // The model may change during an ongoing transfer, in this case we need to abort the transfer.
            boolean transferOngoing = mTransferHandler != null && mTransferHandler.isInTransfer()
                    && mTransferHandler.isOurTransfer(mDragSource);
            // Only our own drag with a live dragged view is checked; a null item list leaves the
            // transfer running.
            if (transferOngoing && mDraggedView != null) {
                List<Item> items = mModel.getItems();
                if (items != null && !items.contains(mDraggedView.mItem)) {
                    // Model has changed and the dragged item is removed or moved. So we need to abort the transfer.
                    mTransferHandler.cancelTransfer();
                }
            }
        }

        /**
         * Posted task that makes room for a hole at a position.
         */
        private final class HoleMaker implements Runnable {

            /**
             * -1 means no hole move is pending.
             */
            private int mHolePosition = -1;

            @Override
            public void run() {
                // Does nothing if the drag ended before the task ran; otherwise room is made at
                // the pending position and mDragPosition follows it.
                if (mDraggedView != null) {
                    mAdapter.makeRoom(mHolePosition);
                    mDragPosition = mHolePosition;
                }
            }

            final void updateHole(final int holePosition) {
                // The same position does not post again, so a still pointer does not restart the
                // task; a new position replaces any queued task, so at most one is pending.
                if (holePosition != mHolePosition) {
                    mHolePosition = holePosition;
                    mPostman.removeCallbacks(this);
                    mPostman.post(this);
                }
            }

            final void cancel() {
                // After a reset to -1, the next updateHole posts again, even for the earlier
                // position.
                mHolePosition = -1;
                mPostman.removeCallbacks(this);
            }
        }
    }

    /**
     * Interface defining the callbacks `OpenFolderPresenter` will call.
     */
    public interface OpenFolderPresenterListener {

        /**
         * Called from the context menu before the menu closes.
         */
        void onUninstall(Item item);

        /**
         * isDragging is true when mDraggedView is set as the folder closes.
         */
        void onClose(boolean isDragging);

        /**
         * Called after the hole is set and the dragged view is hidden.
         */
        void onFolderItemDragged(Item draggedItem);

        /**
         * Called after the dropped order has been written to the model.
         */
        void onFolderItemDropped();
    }
}
