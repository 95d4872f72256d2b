/*
 * Presents the desktop stage: it drives edit and transfer modes, item clicks and long-presses,
 * drag-and-drop of stage items, and the stage's show/hide fades. A long press first closes any
 * open context menu, or opens one if the desktop is shown. Unless a transfer is already running,
 * the Google Now page is being dragged, the stage isn't set visible or the item can't be dragged,
 * it then pulls the item out of the model and starts a transfer with mDragSource. The DragSource
 * callbacks later either remove the item for good on a non-local drop or put it back on cancel,
 * and both clear the drag state. Mode changes are broadcast to mListeners in list order, and show
 * and hide share one cancelable animation slot.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.util.Log;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.flix.components.util.CancelableComponentAnimation;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.AppContextMenuView;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The presenter of the desktop area.
 */
public final class StagePresenter extends PageViewPresenter implements PageItemViewListener {

    private static final Interpolator ANIM_SHOW_INTERPOLATOR = HomeAnimationUtils.getAccelerateInterpolator();
    private static final Interpolator ANIM_HIDE_INTERPOLATOR = HomeAnimationUtils.getDecelerateInterpolator();

    /** Counter for when user started app. */
    private static int sSessionAppStartCount = 0;

    /**
     * enterTransferMode sends onTransferModeEnter only when edit mode is off, so a listener may
     * see transfer mode start without this callback.
     */
    public interface StagePresenterListener {
        void onEditModeEnter();

        void onEditModeExit();

        void onTransferModeEnter();

        void onTransferModeExit();

        /**
         * Notify a listener that an item has been dragged.
         *
         * @param item The Item that is being dragged.
         */
        void onItemDragged(Item item);
    }

    /**
     * Both spans are fixed at 1, so a dragged stage item always takes up a single cell wherever it
     * is dropped.
     */
    private static final class StageTransferable extends PageItemViewTransferable {

        public StageTransferable(PageItemView item) {
            super(item);
        }

        @Override
        public int getColSpan() {
            return 1;
        }

        @Override
        public int getRowSpan() {
            return 1;
        }

    }

    /**
     * Hides the status bar when a folder opens. On close it unregisters itself and enters transfer
     * mode if a drag closed the folder while the stage is visible. It restores the status bar only
     * when neither edit mode nor a handler transfer is active.
     */
    private final class StageOpenFolderListener extends FolderOpener.OpenFolderListener.Adapter {

        StageOpenFolderListener() {
            // Nothing to do.
        }

        @Override
        public void onFolderOpen() {
            mFragmentHandler.showStatusBar(false);
        }

        @Override
        public void onFolderClosed(boolean drag) {
            // Removing itself on every close means it only hears the folder session it was
            // registered for.
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
            if (drag && mStageView.isVisible()) {
                enterTransferMode();
            }

            // isInTransfer asks the transfer handler, so a drag that closed the folder keeps the
            // status bar hidden.
            if (!mIsInEditMode && !mTransferHandler.isInTransfer()) {
                mFragmentHandler.showStatusBar(true);
            }
        }

        @Override
        public void onUninstall(Item item) {
            handleUninstall(item);
        }

    }

    /**
     * Source for Drag&Drop operations that originate from this desktop
     */
    private final DragSource mDragSource = new DragSource() {

        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent event) {
            // Only a drop that left the stage (non-local) changes the model; a null event or
            // transferable, or a local drop, goes straight to clearing the drag state.
            if (event != null && !event.isLocal && transferable != null) {
                Item item = transferable.getItem();

                // When the target's actions carry flag 2 the item is deleted; otherwise it is only
                // removed from the stage model.
                if (HomeUtils.hasFlag(event.targetActions, 2)) {
                    mStageModel.deleteItem(item);
                } else {
                    mStageModel.removeItem(item);
                }

                List<Item> items = Collections.singletonList(item);
                mStageModel.updateModel(items);

                // The item's former stage position is sent as the event value.
                GaTracking.sendEvent(getTrackingCategory(), "ItemRemoved", GaTracking.getTrackingName(item),
                        item.mLocation.position);
            }

            // Cleared on every completion, so isDragLocal() turns false and the adapter stops
            // treating the item as picked up.
            mDragItem = null;
            mAdapter.mPickedUpItem = null;
        }

        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            // Shows the hidden component again and restores the item, first at its old position
            // and then at the next free one. The result is non-null only when the item was
            // re-added, the handler is prepared for a drop animation and the page group can find a
            // drop location for it.
            Component comp = transferable.getComponent();
            Item item = transferable.getItem();
            DropLocation dropLocation = null;

            if (comp != null && item != null) {
                comp.setVisible(true);

                boolean added = mStageModel.addItemInPosition(item, item.mLocation.position, false);
                if (!added) {
                    added = mStageModel.addItemInNextAvailablePosition(item);
                }
                if (added && mTransferHandler.isPreparedForDropAnimation()) {
                    // The location is looked up by unique id; if none is found, the adapter is not
                    // marked and null is returned.
                    dropLocation = mPageViewGroup.getDropLocation(item.mUniqueId);
                    if (dropLocation != null) {
                        // The mark is set before the change notification, so the adapter already
                        // sees it while handling the change.
                        mAdapter.mDropAnimatedItem = item;
                        mAdapter.onModelItemChanged(item);
                    }
                }
            } else {
                // On this path the item is not re-added to the model.
                Log.e("StagePresenter", "Item + " + item
                        + " couldn't be added back to the model  due to  comp " + comp
                        + " item " + item);
            }
            // Drag state is cleared even when restoring failed, so a later long press can start a
            // fresh drag.
            mDragItem = null;
            mAdapter.mPickedUpItem = null;
            return dropLocation;
        }
    };
    /**
     * True if the user is editing the desktop.
     */
    public boolean mIsInEditMode = false;
    /**
     * True if the stage is in transfer mode.
     */
    public boolean mInTransferMode;
    final StageModel mStageModel;
    StageAdapter mAdapter;
    StageView mStageView;
    boolean mLandscape;
    Grid mStageGrid;
    Grid mOpenFolderGrid;
    /**
     * List of listeners to notify about mode changes
     */
    public final ArrayList<StagePresenterListener> mListeners = new ArrayList<StagePresenterListener>();
    /**
     * StagePresenterBoundsListener gives it the stage's width and twice its height, then places it
     * through layoutDropTarget.
     */
    final StageDropTarget mDropTarget;
    /**
     * Non-null only from the start of a long-press drag until the transfer completes or is
     * canceled.
     */
    PageItemView mDragItem;
    /**
     * The single running show/hide animation, or null when none runs.
     */
    private CancelableComponentAnimation mAnimation;
    private final TransferHandler mTransferHandler;

    /**
     * mAdapter and mStageView are not assigned here, so updateConfiguration skips the adapter
     * notification. Both must be set before calling methods that use them, such as onDestroy, show
     * or onLongPress.
     */
    public StagePresenter(Scene scene, StageModel model, StatisticsManager statisticsManager, Grid stageGrid,
            TransferHandler transferHandler, ItemCreator itemCreator, PackageHandler packageHandler,
            IntentHandler intentHandler, DialogHandler dialogHandler, FragmentHandler fragmentHandler,
            UserSettings userSettings, AppContextMenuManager menuManager) {
        super(scene, model, intentHandler, dialogHandler, fragmentHandler, packageHandler, statisticsManager,
                userSettings, menuManager);
        mStageModel = model;
        mTransferHandler = transferHandler;
        mDropTarget = new StageDropTarget(scene, model, itemCreator, this, menuManager, mTransferHandler);
        mOpenFolderListener = new StageOpenFolderListener();

        updateConfiguration(stageGrid);
    }

    /**
     * The view is destroyed and listeners dropped before the superclass cleanup runs.
     */
    public void onDestroy() {
        mStageView.onDestroy();
        mListeners.clear();
        super.onDestroy();
    }

    public boolean isDragLocal() {
        return mDragItem != null;
    }

    public Grid getOpenFolderGrid() {
        return mOpenFolderGrid;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * True only while the stage is visible and either transfer mode is on or a folder is open.
     */
    public boolean isUserInteracting() {
        return (mInTransferMode || mFolderOpener.mIsOpen) && mStageView.isVisible();
    }

    /**
     * The counter is static, so it is shared by every presenter instance. The pre-increment
     * returns the new count: the first call returns 1.
     */
    @Override
    protected int incrementTrackSessionAppStartCount() {
        return ++sSessionAppStartCount;
    }

    /**
     * Enter edit mode.
     */
    public void enterEditMode() {
        // The guard keeps repeated calls from resetting the uninstall count or notifying listeners
        // twice.
        if (!mIsInEditMode) {
            // Counted for this edit session only; exitEditMode reports it as the event value.
            mTrackUninstallCount = 0;
            mIsInEditMode = true;
            setPageViewClickSoundEnabled(false);
            for (StagePresenterListener listener : mListeners) {
                listener.onEditModeEnter();
            }
        }
    }

    /**
     * Exit edit mode.
     */
    public void exitEditMode() {
        if (mIsInEditMode) {
            mIsInEditMode = false;
            setPageViewClickSoundEnabled(true);

            for (StagePresenterListener listener : mListeners) {
                listener.onEditModeExit();
            }
            GaTracking.sendEvent(getTrackingCategory(), "EditMode", "", mTrackUninstallCount);
        }
    }

    /**
     * Enter transfer mode.
     */
    public void enterTransferMode() {
        // The flag is set even in edit mode, but listeners are told only outside it.
        if (!mInTransferMode) {
            mInTransferMode = true;
            if (!mIsInEditMode) {
                for (StagePresenterListener listener : mListeners) {
                    listener.onTransferModeEnter();
                }
            }
        }
    }

    /**
     * Walks every item of every page, so items added later keep whatever setting they were created
     * with.
     */
    private void setPageViewClickSoundEnabled(boolean enabled) {
        // Disable/Enable click sound in all items
        for (PageView page : mStageView.getPageIterator()) {
            for (PageItemView itemView : page.mPageItems.getTypedIterator()) {
                itemView.enableClickSoundIfNeeded(enabled);
            }
        }
    }

    @Override
    public void onClicked(PageItemView item) {
        // A null view, or a view without an item, is ignored.
        if (item == null) {
            return;
        }
        Item i = item.mItem;
        if (i == null) {
            return;
        }
        // A tap that closes an open context menu is consumed. Otherwise a tap in edit mode only
        // leaves edit mode instead of opening the item.
        if (!mAppContextMenuManager.closeMenuIfNeeded(false)) {
            if (mIsInEditMode) {
                exitEditMode();
            } else {
                handleItemViewClickInNormalMode(item, i);
            }
        }
    }

    @Override
    public void onLongPress(final PageItemView item) {
        // Remove the currently showing menu if there is one.
        if (!mAppContextMenuManager.closeMenuIfNeeded(false)) {
            // Open a new menu only if there is no menu showing and the desktop is shown.
            if (mFragmentHandler.isDesktopShown()) {
                // Touch on the stage is canceled so the press doesn't also count as a tap once the
                // menu opens.
                mScene.cancelTouch(mStageView);
                mAppContextMenuManager.openMenu(item, mStageGrid, new AppContextMenuView.MenuViewListener() {
                    // The item is captured when the menu is built, so later actions act on it even
                    // if the view's item changes.
                    private final Item mItem = item.mItem;

                    @Override
                    public void showAppInfo() {
                        ShortcutUtils.startAppInfoActivity(mContext, mItem);
                    }

                    @Override
                    public void uninstallApp() {
                        // Close menu first, and then start uninstall flow.
                        mAppContextMenuManager.closeMenuIfNeeded(false);
                        handleUninstall(mItem);
                    }

                    @Override
                    public void resizeWidget() {
                    }

                    @Override
                    public void removeAppShortcut() {
                        mAppContextMenuManager.closeMenuIfNeeded(false);
                    }

                    @Override
                    public void closeMenu() {
                        mAppContextMenuManager.closeMenuIfNeeded(false);
                    }

                    @Override
                    public void renameFolder() {
                        if (item instanceof FolderItemView) {
                            FolderItemView itemView = (FolderItemView) item;
                            mFolderOpener.showRenameFolderDialog(itemView);
                            mAppContextMenuManager.closeMenuIfNeeded(false);
                        }
                    }

                    @Override
                    public void onMenuClosed() {
                    }

                    @Override
                    public void addWidgets(UserPackage userPackage) {
                        mAppContextMenuManager.closeMenuIfNeeded(false);
                        mFragmentHandler.openCuiWidgetsMenuForPackage(userPackage);
                    }
                }, mStageView.getParent(), mAddItemListener, mFragmentHandler.isHomeInMultiWindowMode(),
                        DisplayData.getTopInset());
            }
        }
        // Reached whether or not a menu was just opened or closed, so one long press can both open
        // the menu and start a drag.
        if (mTransferHandler.isInTransfer() || isGoogleNowPageDragged() || !mStageView.isSetToVisible()) {
            return;
        }
        if (!item.isDraggable()) {
            return;
        }
        mScene.cancelTouch(mStageView.getScrollableContent());
        // The view is hidden and the item removed from the model before the transfer starts.
        // onTransferCanceled relies on this when it makes the component visible and adds the item
        // back.
        item.setVisible(false);

        mStageModel.removeItem(item.mItem);
        mAdapter.mPickedUpItem = item.mItem;
        mDragItem = item;
        mTransferHandler.startTransfer(mDragSource, 4, new StageTransferable(item));

        for (StagePresenterListener listener : mListeners) {
            listener.onItemDragged(item.mItem);
        }
        // Reset after listeners run, so each drag starts counted as still inside its original
        // location.
        mDropTarget.mIsItemDraggedOutsideOriginalLocation = false;
    }

    void layoutDropTarget() {
        // Puts the drop target's relative point (0.5, 0) on the same relative point of the stage
        // view, centring it horizontally.
        Layouter.place(mDropTarget, 0.5f, 0, mStageView, 0.5f, 0);
    }

    /**
     * The landscape flag is recomputed from the scene, and the adapter, when present, is told the
     * content changed so it lays out against the new grid.
     */
    public void updateConfiguration(Grid stageGrid) {
        mStageGrid = stageGrid;
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);
        if (mAdapter != null) {
            mAdapter.mObservable.notifyContentChanged();
        }
    }

    /**
     * Show the stage.
     *
     * @param isAllowAnimated Toggle if the normal animation will be performed
     *            or not. If false, the stage will be shown instantly without
     *            animation.
     */
    public void show(boolean isAllowAnimated) {
        if (isAllowAnimated) {

            // Any running show/hide is canceled first, so two fades never act on the stage at
            // once.
            stopAnimationsIfNeeded();
            // Fades descendant alpha from 0 to 1 over 300 ms and makes the view visible when the
            // fade starts.
            mAnimation = new CancelableComponentAnimation(mStageView, 300);
            mAnimation.setInterpolator(ANIM_SHOW_INTERPOLATOR)
                    .setDescendantAlpha(0, 1)
                    .setVisibleOnStart()
                    .addListener(new Animation.Listener() {

                        @Override
                        public void onFinish(Animation animation) {
                            // Pins alpha at exactly 1 once the fade ends.
                            mStageView.setDescendantAlpha(1);
                        }

                        @Override
                        public void onStart() {
                        }
                    });
            mScene.addTask(mAnimation);
            mScene.invalidate();
        } else {
            // Without animation, the end state is applied directly after stopping any running
            // fade.
            stopAnimationsIfNeeded();
            mStageView.setDescendantAlpha(1);
            mStageView.setVisible(true);
            mScene.invalidate();
        }
    }

    /**
     * Hide the stage.
     *
     * @param isAllowAnimated Toggle if the normal animation will be performed
     *            or not. If false, the stage will disappear instantly without
     *            animation.
     */
    public void hide(boolean isAllowAnimated) {
        if (isAllowAnimated) {
            stopAnimationsIfNeeded();
            // Fades descendant alpha from 1 to 0 over 300 ms and sets the view invisible when the
            // fade ends.
            mAnimation = new CancelableComponentAnimation(mStageView, 300);
            mAnimation.setInterpolator(ANIM_HIDE_INTERPOLATOR)
                    .setDescendantAlpha(1, 0)
                    .setInvisibleOnEnd(true)
                    .addListener(new Animation.Listener() {

                        @Override
                        public void onFinish(Animation animation) {
                            // Pins alpha at exactly 0 once the fade ends.
                            mStageView.setDescendantAlpha(0);
                        }

                        @Override
                        public void onStart() {
                        }
                    });
            mScene.addTask(mAnimation);
            mScene.invalidate();
        } else {
            stopAnimationsIfNeeded();
            mStageView.setDescendantAlpha(0);
            mStageView.setVisible(false);
            mScene.invalidate();
        }
    }

    /**
     * Cancels the animation, removes it from the scene's tasks and clears the slot; a second call
     * does nothing.
     */
    public void stopAnimationsIfNeeded() {
        if (mAnimation != null) {
            mAnimation.cancel();
            mScene.removeTask(mAnimation);
            mAnimation = null;
        }
    }

}
