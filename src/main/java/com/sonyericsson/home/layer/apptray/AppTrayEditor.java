package com.sonyericsson.home.layer.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

import com.sonyericsson.animation.Renderer;
import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridRect;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.transfer.TransferSource;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.transfer.TransferView;
import com.sonyericsson.paneview.PaneView;
import com.sonyericsson.util.RectPool;

import java.lang.ref.WeakReference;

/**
 * Enables drag 'n' drop editing in Apptray.
 */
public class AppTrayEditor {

    private static final String TAG = "AppTrayEditor";
    private static final boolean DEBUG = false;

    /**
     * Delay before a hint is set at a new location.
     */
    public static final long ACTION_DELAY = 200;

    /**
     * Delay before the hole is moved to a new location.
     */
    public static final long MOVE_DELAY = 300;

    /**
     * Delay before the first pane switch when dragging close to a pane edge.
     */
    private static final long INITIAL_PANE_SWITCH_DELAY = 500;

    private PaneView mPaneView;
    private AppTrayModelManager mModelManager;

    private Grid mGrid;
    public int mIconWidth;
    private AppTrayRendererFactory mAnimatorFactory;
    private TransferHandler mTransferHandler;
    protected AppTrayDropZoneController mDropZoneController;
    private InfoGroupManager mInfoGroupManager;
    private AppTrayEditorListener mListener;

    private boolean mEditingEnabled;
    private AdapterView.OnItemLongClickListener mEditorOnItemLongClickListener;

    private int mPaneSwitchMarginLeft;
    private int mPaneSwitchMarginRight;
    private int mPaneSwitchNudgeOffset;
    private int mMinPaneSwitchDuration;

    private TransferTarget mTransferTarget;
    private TransferSource mTransferSource;

    private boolean mInternalDrop;
    private Info mIntersectedHintInfo;
    private Info mDroppedInfo;
    private boolean mDoMirror;

    private boolean mCreatingFolder;

    private int mHintPane;
    private int mHintPaneLocation;

    private HintSetter mHintSetter = new HintSetter();
    private HoleSetter mHoleSetter = new HoleSetter();
    /**
     * Scratch object refilled by getHoleLocation before each use. It holds no state between calls.
     */
    public AppTrayModelManager.PaneLocation mHoleLocation = new AppTrayModelManager.PaneLocation();

    /**
     * Horizontal margin within a cell where a drag moves the hole instead of hinting.
     */
    private int mMoveMargin;

    /**
     * Interface for listening to {@link AppTrayEditor} events going on.
     */
    public interface AppTrayEditorListener {
        /**
         * Indicates that edit mode is about to start.
         */
        public void onEditStarted();
        /**
         * Edit mode has finished successfully.
         */
        public void onEditEnd();
        /**
         * Edit mode has been canceled.
         */
        public void onEditCanceled();
        /**
         * Called when user has dragged item in edit mode close to an edge of a grid, indicating
         * that the pane may be switched soon.
         */
        public void onNudgeHint();
        /**
         * Called when a folder is created in edit mode.
         * @param listener A listener for getting the folder name that is chosen (or canceled).
         * @param startNameEdit Whether to start with a focused name edit box.
         */
        public void onCreateFolder(AppTrayController.AppTrayControllerListener.OnCreateFolderCompletedListener
                listener, boolean startNameEdit);
        /**
         * Called when an item has been picked up.
         */
        public void onItemPickedUp();
    }

    /**
     * Creates an editor for AppTray.
     * @param context The context.
     * @param rootView The root view.
     * @param modelManager The application model manager.
     * @param animatorFactory The factory used for locating renderers for drop or cancel etc.
     * @param transferHandler The transfer service used for managing drops.
     * @param grid The grid used for drop locations etc.
     * @param dropZoneController Controller for the DropZone.
     * @param infoGroupManager Instance of InfoGroupManager to add apps to new folders/folders.
     */
    public AppTrayEditor(Context context, View rootView, AppTrayModelManager modelManager,
            AppTrayRendererFactory animatorFactory, TransferHandler transferHandler, Grid grid,
            AppTrayDropZoneController dropZoneController, InfoGroupManager infoGroupManager) {
        mPaneView = (PaneView)rootView.findViewById(R.id.apptray_pane_view);
        mModelManager = modelManager;
        mAnimatorFactory = animatorFactory;
        mGrid = grid;
        mTransferHandler = transferHandler;
        mDropZoneController = dropZoneController;
        mInfoGroupManager = infoGroupManager;
        Resources res = context.getResources();
        mIconWidth = res.getDimensionPixelSize(R.dimen.icon_image_width);

        mPaneSwitchMarginLeft =
            res.getDimensionPixelOffset(R.dimen.apptray_pane_switch_margin_left);
        mPaneSwitchMarginRight =
            res.getDimensionPixelOffset(R.dimen.apptray_pane_switch_margin_right);
        mPaneSwitchNudgeOffset =
            res.getDimensionPixelOffset(R.dimen.apptray_pane_switch_nudge_offset);

        mMinPaneSwitchDuration = res.getInteger(R.integer.min_pane_switch_duration);

        mEditorOnItemLongClickListener = createOnItemLongClickListener(transferHandler);
        mTransferTarget = new AppTrayEditorTransferTarget();
        // The tag holds only a weak reference. mTransferTarget keeps the strong reference that
        // keeps the target alive for as long as the editor is.
        mPaneView.setTag(TransferView.TRANSFER_TARGET_TAG, new WeakReference<TransferTarget>(mTransferTarget));
        mTransferSource = new AppTrayEditorTransferSource();

        // Cancel the transfer if the moved or hinted item is removed from the model
        mModelManager.registerObserver(new AppTrayModelManager.AppTrayModelObserver() {

            @Override
            public void onRemoved(Info removedInfo) {
                // A removal of the picked-up or hinted item ends the drag. Otherwise the drop
                // would refer to an item no longer in the model.
                if (removedInfo.equals(mModelManager.getPickedUpItem())
                        || removedInfo.equals(mIntersectedHintInfo)) {
                    mTransferHandler.cancelTransfer();
                }
            }

            @Override
            public void onChanged() {
                // Do nothing
            }
        });
    }

    /**
     * Sets listener for receiving events about whats going on in edit mode.
     * @param listener The listener to receive the events or null to set no listener.
     */
    public void setEditorListener(AppTrayEditorListener listener) {
        mListener = listener;
    }

    /**
     * Enables/disables editing mode.
     * @param enable True to enable editing, false to disable.
     */
    public void setEditingEnabled(boolean enable) {
        if (enable) {
            mPaneView.setOnItemLongClickListener(mEditorOnItemLongClickListener);
        } else {
            mPaneView.setOnItemLongClickListener(null);
            // Disabling also ends any drag in progress and any pending long press.
            mTransferHandler.cancelTransfer();
            mPaneView.cancelLongPress();
        }
        mEditingEnabled = enable;
    }

    /**
     * Checks if editor is currently in edit mode.
     * @return True if in edit mode, false if not.
     */
    public boolean isEditingEnabled() {
        return mEditingEnabled;
    }

    /**
     * Returns whether editor is waiting for folder name being set or not.
     * @return True if editing and dialog is being drawn, false if not in editing or
     * no dialog drawn.
     */
    public boolean isCreatingFolder() {
        return mCreatingFolder;
    }

    /**
     * Mirrors drag directions (drag to left is turned to a right drag etc.).
     * @param doMirror If true drag directions are mirrored, false if they should be just like in
     * Locale.DEFAULT.
     */
    public void setDoMirror(boolean doMirror) {
        mDoMirror = doMirror;
    }

    /**
     * Creates edit mode listener.
     * @param transferHandler Used for handling transfer of items (dragging etc.).
     */
    private AdapterView.OnItemLongClickListener createOnItemLongClickListener(
            final TransferHandler transferHandler) {
        return new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v,
                    int position, long id) {
                mDropZoneController.show(true);
                // Ignore Delete on next removal animation
                mAnimatorFactory.ignoreNextGetDeleteRenderer(1);
                mModelManager.pickUpItem(position);
                mModelManager.notifyObservers();
                transferHandler.transferView(mTransferSource, v, adapterView);
                if (mListener != null) {
                    mListener.onItemPickedUp();
                    mListener.onEditStarted();
                }
                // Returning true consumes the long click.
                return true;
            }
        };
    }

    /**
     * Calculates location on grid based on (top left) cell location.
     * @param gr The (top left corner) cell position of an object.
     * @return The location on grid.
     */
    private int getGridLocation(GridRect gr) {
        int location;
        if (!mDoMirror) {
            // With 4 columns, row 2 and col 1 give 2 * 4 + 1 = 9. When mirrored, the column is
            // counted from the right instead, so the same cell gives 2 * 4 + (3 - 1) = 10.
            location = (gr.row * mGrid.getNumCols()) + gr.col;
        } else {
            location = (gr.row * mGrid.getNumCols())
                    + ((mGrid.getNumCols() - 1) - gr.col);
        }

        return location;
    }

    /**
     * Clears hint from the current hinted location in model.
     * @return True if hint was cleared, false if model was unchanged.
     */
    private boolean clearHint() {
        boolean result = true;
        if (mModelManager.isHinting()) {
            int hintPos = mModelManager.getHintPosition();
            // When the model reports no change, mIntersectedHintInfo is kept and false is
            // returned.
            if (mModelManager.clearHint()) {
                // Ignore Delete on next removal animation
                mAnimatorFactory.ignoreNextGetDeleteRenderer(1);
                // -1 means no hint position, and no add renderer is set then.
                if (hintPos != -1) {
                    mAnimatorFactory.setNextAddRenderer(null, hintPos);
                }
                mIntersectedHintInfo = null;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Drops a dragged/picked up item.
     * @param renderer Renderer to draw after drop is complete.
     * @param dropListener Listener to listen for when item drop is done.
     * @return True if a folder is being created for the drop or the item was added to a folder.
     */
    private boolean dropItem(Renderer renderer, final TransferTarget.DropListener dropListener) {
        boolean result = true;
        boolean itemAddedToFolder = false;
        mCreatingFolder = false;

        mHoleSetter.cancel();
        mHintSetter.cancel();

        // mInternalDrop records whether the item came from this tray. Only drops from outside hide
        // the drop zone on success.
        if (mModelManager.getPickedUpItem() != null) {
            mInternalDrop = true;
        } else {
            mInternalDrop = false;
        }

        // A hint means the drop is over an item. A folder takes the item directly. Any other item
        // starts folder creation, which waits for a name.
        if (mModelManager.isHinting()) { // In some cases hint can be cleared
            if (mIntersectedHintInfo instanceof InfoGroup) {
                // The item goes into the folder, not the grid, so the room made for it is removed.
                mModelManager.removeTemporaryRoom();
                InfoGroup folder = (InfoGroup) mIntersectedHintInfo;
                mInfoGroupManager.addLast(folder, mDroppedInfo);
                mModelManager.clearPickedUpItem();
                itemAddedToFolder = true;
                finishDropSuccessful(dropListener);
            } else {
                if (mModelManager.removeTemporaryRoom()) {
                    mModelManager.notifyObservers();
                }
                // With no listener there is no folder dialog, and the drop falls through to a
                // plain grid drop.
                if (mListener != null) {
                    mCreatingFolder = true;
                    mListener.onCreateFolder(
                            new AppTrayController.AppTrayControllerListener.OnCreateFolderCompletedListener() {

                        @Override
                        public void onConfirmed(String newName) {
                            // The name is confirmed later, and the hint may have been cleared in
                            // the meantime, so hinting is checked again.
                            if (mModelManager.isHinting()) {
                                InfoGroup folder = new InfoGroup(newName);
                                mInfoGroupManager.addLast(folder, mIntersectedHintInfo);
                                mInfoGroupManager.addLast(folder, mDroppedInfo);
                                mModelManager.setItemAtHint(folder);
                                mModelManager.clearPickedUpItem();
                                finishDropSuccessful(dropListener);
                            } else {
                                finishDropFailure(dropListener);
                            }
                            mCreatingFolder = false;
                        }

                        @Override
                        public void onCanceled() {
                            finishDropFailure(dropListener);
                            mCreatingFolder = false;
                        }
                    }, false);
                    // Returns early. dropFinished is called later from onConfirmed or onCanceled.
                    return result;
                }
            }
        }

        if (!itemAddedToFolder && !mCreatingFolder) {
            boolean successful;
            // A picked-up item cannot be dropped onto a full pane. It is restored to its original
            // position, and the renderer is aimed there.
            if (mModelManager.isPaneFull(mHintPane)
                    && mModelManager.getPickedUpItem() != null) {
                // Page is full and user picked up item from a full page, do not allow drop
                if (renderer != null) {
                    renderer.offset(
                            mPaneView.getPaneAbsoluteOffset(mHintPane), 0, SystemClock.uptimeMillis());
                    mAnimatorFactory.setNextAddRenderer(renderer, mModelManager.getOriginalPickedUpPosition());
                }
                successful = mModelManager.restorePickedUpItem();
            } else {
                if (renderer != null) {
                    Rect rect = RectPool.obtainRect();
                    mPaneView.getGlobalVisibleRect(rect);
                    // Shifts the renderer from screen coordinates to the pane's absolute offset
                    // within this view.
                    renderer.offset(
                            mPaneView.getPaneAbsoluteOffset(mHintPane) - rect.left,
                            -rect.top, SystemClock.uptimeMillis());
                    RectPool.recycleRect(rect);
                    mAnimatorFactory.setNextAddRenderer(renderer, mModelManager.getHolePosition());
                }
                if (mModelManager.getPickedUpItem() != null) {
                    successful = mModelManager.dropPickedUpItem();
                } else {
                    mModelManager.getHoleLocation(mHoleLocation);
                    // A drop from outside with no hole yet: room is made in the last hinted pane
                    // and a hole is placed at the last hinted location before dropping.
                    if (mHoleLocation.pane == -1) {
                        if (mModelManager.temporarilyMakeRoom(mHintPane)) {
                            mModelManager.permanentlyMakeRoom(mHintPane);
                        }
                        mModelManager.setHoleLocation(mHintPane, mHintPaneLocation);
                    }
                    successful = mModelManager.dropItem(mDroppedInfo);
                }
            }

            if (successful) {
                finishDropSuccessful(dropListener);
            } else {
                finishDropFailure(dropListener);
            }
        }

        // Only folder additions report true. drop() ignores the result.
        return itemAddedToFolder;
    }

    /**
     * A drop operation was successfully completed.
     */
    private void finishDropSuccessful(final TransferTarget.DropListener dropListener) {
        // Hint, hole and empty folders are all cleared before one notify, so observers see a
        // single final state.
        clearHint();
        mModelManager.removeHole();
        mModelManager.removeEmptyFolders();
        if (!mInternalDrop) {
            mDropZoneController.hide(true);
        }
        mModelManager.notifyObservers();
        mIntersectedHintInfo = null;
        mDroppedInfo = null;

        // 1 reports success to the transfer, and finishDropFailure reports 0.
        dropListener.dropFinished(TransferTarget.DropListener.DROP_ACCEPTED_SOURCE);
        if (mListener != null) {
            mListener.onEditEnd();
        }
    }

    /**
     * A drop operation was cancelled or unsuccessful.
     */
    private void finishDropFailure(final TransferTarget.DropListener dropListener) {
        // Remove any remaining hint and hole, for example when the folder title dialog
        // is cancelled.
        boolean changed = clearHint();
        // |= rather than || so removeHole always runs.
        changed |= mModelManager.removeHole();
        if (changed) {
            mModelManager.notifyObservers();
        }
        dropListener.dropFinished(TransferTarget.DropListener.DROP_CANCELED);
        mIntersectedHintInfo = null;
        mDroppedInfo = null;
        if (mListener != null) {
            mListener.onEditCanceled();
        }
    }

    /**
     * Checks if cursor location (as in drag hit) is close enough to next pane.
     * Sends nudge hint when close to an edge.
     * @param relX The dragged item horizontal location indicated by cursor location.
     * @return True if cursor is close to next pane zone.
     */
    private boolean isCloseToNextPane(final int relX) {
        int currentPane = mPaneView.getCurrentPane();
        int maxPane = mPaneView.getNumberOfPanes();
        // The nudge zone is wider than the switch zone by mPaneSwitchNudgeOffset. The nudge hint
        // therefore comes before switching starts in switchPaneIfNeeded.
        if (relX < mPaneSwitchMarginLeft + mPaneSwitchNudgeOffset) {
            if (mListener != null) {
                mListener.onNudgeHint();
            }
            if (!mDoMirror && currentPane > 0
                    || mDoMirror && currentPane < maxPane - 1) {
                return true;
            }
        } else if (relX > mPaneView.getRight()
                - (mPaneSwitchMarginRight + mPaneSwitchNudgeOffset)) {
            if (mListener != null) {
                mListener.onNudgeHint();
            }
            if (!mDoMirror && currentPane < maxPane
                    || mDoMirror && currentPane >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up the hole for updating if needed.
     */
    private class HoleSetter implements Runnable {

        private int mHoleSetterPane = -1;
        private int mHoleSetterPaneLocation = -1;

        /**
         * Sets hole. Assumes {@link #mHoleSetterPane} to be the target pane for hole.
         */
        @Override
        public void run() {
            if (mModelManager.temporarilyMakeRoom(mHoleSetterPane)) {
                // Ignore Delete on next removal animation
                mAnimatorFactory.ignoreNextGetDeleteRenderer(1);
            }
            mModelManager.setHoleLocation(mHoleSetterPane, mHoleSetterPaneLocation);
            mModelManager.notifyObservers();
        }

        /**
         * Updates hole location (if update is needed).
         * @param pane The target pane for hole.
         * @param location The target location in pane where hole should be set.
         * @return True if hole update was needed (requested process will be run), false if
         * nothing future process needed in same location.
         */
        private boolean updateHoleLocationDelayed(final int pane, final int location) {
            boolean updated;
            // A target equal to the pending one is not rescheduled. This keeps repeated hint
            // events over the same cell from restarting MOVE_DELAY, so the move runs 300 ms after
            // the cell is first entered.
            if (pane == mHoleSetterPane && location == mHoleSetterPaneLocation) {
                updated = false;
            } else {
                mHoleSetterPane = pane;
                mHoleSetterPaneLocation = location;
                // Removing the callback first leaves at most one pending run.
                mPaneView.removeCallbacks(this);
                mPaneView.postDelayed(this, MOVE_DELAY);
                updated = true;
            }
            return updated;
        }

        /**
         * Cancels scheduled future update, if any was scheduled.
         */
        private void cancel() {
            // Resetting to -1 makes the next update to any location, including the previous one,
            // schedule again.
            mHoleSetterPane = -1;
            mHoleSetterPaneLocation = -1;
            mPaneView.removeCallbacks(this);
        }
    }

    /**
     * Sets up the hint for updating.
     */
    private class HintSetter implements Runnable {

        private int mHintSetterPane = -1;
        private int mHintSetterPaneLocation = -1;

        /**
         * Sets hint. Assumes {@link #mHintSetterPane} to be the target pane for hint.
         */
        @Override
        public void run() {
            // Guards against a pane index at or past the model's pane count.
            if (mHintSetterPane < mModelManager.getNumberOfPanes()
                    && mHintPaneLocation < mModelManager.getMaxLocation(mHintSetterPane)) {
                mIntersectedHintInfo = mModelManager.getInfo(mHintSetterPane, mHintSetterPaneLocation);
                // A hint is set only when the cell holds an item. Empty cells are handled by the
                // hole.
                if (mIntersectedHintInfo != null) {
                    mModelManager.setHint(mIntersectedHintInfo, mHintSetterPane, mHintSetterPaneLocation);
                    // Ignore Delete on next removal animation
                    mAnimatorFactory.ignoreNextGetDeleteRenderer(1);
                    mModelManager.notifyObservers();
                }
            }
        }

        /**
         * Updates hint location (if update is needed).
         * @param pane The target pane for hint.
         * @param location The target location in pane where hint should be set.
         * @return True if hint update was needed (requested process will be run), false if
         * nothing future process needed in same location.
         */
        private boolean updateHintDelayed(final int pane, final int location) {
            boolean updated;
            // Same rule as the hole: a repeat of the pending target leaves the ACTION_DELAY timer
            // running.
            if (pane == mHintSetterPane && location == mHintSetterPaneLocation) {
                updated = false;
            } else {
                mHintSetterPane = pane;
                mHintSetterPaneLocation = location;
                mPaneView.removeCallbacks(this);
                mPaneView.postDelayed(this, ACTION_DELAY);
                updated = true;
            }
            return updated;
        }

        /**
         * Cancels scheduled future update, if any was scheduled.
         */
        private void cancel() {
            mHintSetterPane = -1;
            mHintSetterPaneLocation = -1;
            mPaneView.removeCallbacks(this);
        }
    }

    /**
     * Transfer source callbacks.
     */
    private class AppTrayEditorTransferSource implements TransferSource {

        @Override
        public Renderer onTransferCanceled(View transferView, Renderer defaultAnimator) {
            boolean changed = clearHint();
            mHoleSetter.cancel();
            mHintSetter.cancel();
            // On cancel or completion, a still picked-up item is put back. An item already dropped
            // or placed in a folder is not restored again.
            if (mModelManager.getPickedUpItem() != null) {
                mModelManager.restorePickedUpItem();
                changed = true;
            }
            if (changed) {
                mModelManager.notifyObservers();
            }
            mDropZoneController.hide(true);
            // null is returned instead of defaultAnimator.
            return null;
        }

        @Override
        public void onTransferCompleted() {
            boolean changed = clearHint();
            mHintSetter.cancel();
            mHoleSetter.cancel();
            if (mModelManager.getPickedUpItem() != null) {
                mModelManager.restorePickedUpItem();
                changed = true;
            }
            if (changed) {
                mModelManager.notifyObservers();
            }
            mDropZoneController.hide(true);
        }

        @Override
        public boolean requestCopy() {
            return true;
        }
    }

    /**
     * Internal real workhorse of transfer.
     */
    private class AppTrayEditorTransferTarget implements TransferTarget {

        private boolean mHinted;
        private GridRect mGridHintRect = new GridRect();
        private Rect mHintRect = new Rect();
        private boolean mSwitchingPanes;
        private boolean mSwitchToNextPane;
        private Runnable mPaneSwitcher = new Runnable() {
            @Override
            public void run() {
                // moveToNextPane fails on the last pane. An empty pane is then appended, but only
                // when the current pane is not already empty, so at most one trailing empty pane
                // is added. Observers are notified before moving so the new pane exists.
                if (mSwitchToNextPane) {
                    if (!mPaneView.moveToNextPane()
                            && !mModelManager.isPaneEmpty(mPaneView.getCurrentPane())) {
                        mModelManager.addEmptyPane();
                        mModelManager.notifyObservers();

                        mPaneView.moveToNextPane();
                    }
                } else {
                    final int currentPane = mPaneView.getCurrentPane();
                    // Leaving a trailing empty pane backwards: pending hint and hole moves aimed
                    // at that pane are dropped. The pane is removed after the move unless the hole
                    // was placed in it.
                    if (mModelManager.isPaneEmpty(currentPane) && currentPane > 0
                            && currentPane == mModelManager.getNumberOfPanes() - 1) {
                        mHintSetter.cancel();
                        mHoleSetter.cancel();
                        mPaneView.moveToPane(currentPane - 1,
                                new PaneView.PaneMovementListener() {

                                    @Override
                                    public void onMovementEnd(int newPane) {
                                        mModelManager.getHoleLocation(mHoleLocation);
                                        if (mHoleLocation.pane != currentPane) {
                                            mModelManager.removeEmptyPane(currentPane);
                                            mModelManager.notifyObservers();
                                        }
                                    }
                                }, true);
                    } else {
                        mPaneView.moveToPreviousPane();
                    }
                }
                // Reposts itself, so panes keep switching every mMinPaneSwitchDuration until
                // stopPaneSwitching removes it.
                mPaneView.postDelayed(this, mMinPaneSwitchDuration);
            }
        };

        @Override
        public boolean hint(View transferView, int x, int y, Renderer defaultRenderer) {
            boolean result = true;
            if (mEditingEnabled) {
                if (!mHinted) {
                    // Computed once per drag, on the first hint. It is the width of each side
                    // strip of a cell in which the hole moves instead of a hint being set. With a
                    // cell width of 100 and an icon width of 80, the margin is (100 - 60) / 2 =
                    // 20. So x 0-19 moves the hole to the left, 20-79 hints, and 80-99 moves it to
                    // the right.
                    mMoveMargin = (mGrid.getCellWidth() - mIconWidth * 3 / 4) / 2;
                    mHinted = true;
                }
                if (isCloseToNextPane(x)) {
                    switchPaneIfNeeded(x);
                } else {
                    stopPaneSwitching();
                }
                boolean changed = false;

                // Clamped to the model's pane count, so hintPane can equal that count, one past
                // the last model pane. HintSetter.run checks the pane index against the model
                // before reading it.
                int hintPane = Math.min(mPaneView.getCurrentPane(), mModelManager.getNumberOfPanes());
                transferView.getHitRect(mHintRect);
                // Moves the hit rect into the coordinates of the hovered pane by removing the
                // padding and that pane's offset. Without this the grid cell would be picked
                // relative to the whole PaneView.
                mHintRect.offset(-mPaneView.getPaddingLeft()
                        - mPaneView.getPaneRelativeOffset(hintPane), -mPaneView.getPaddingTop());
                mGrid.fitRectToGridRect(mHintRect, mGridHintRect);
                int hintPaneLocation = getGridLocation(mGridHintRect);

                Info hintInfo = AdapterHelper.getInfoFromView(transferView);
                Info intersectedInfo = mModelManager.getInfo(hintPane, hintPaneLocation);
                mModelManager.getHoleLocation(mHoleLocation);
                Rect gridPixelRect = new Rect();
                mGrid.calculateRect(mGridHintRect, gridPixelRect);
                if (intersectedInfo != null) {
                    // Centre of the dragged view, measured from the left edge of the cell under
                    // it.
                    int cellX = mHintRect.centerX() - gridPixelRect.left;
                    if (cellX < mMoveMargin) { // Close to left margin of cell
                        if (!mDoMirror) {
                            changed |= handleLeftMoveZone(hintPane, hintPaneLocation);
                        } else {
                            changed |= handleRightMoveZone(hintPane, hintPaneLocation);
                        }
                    } else if (cellX < mGrid.getCellWidth() - mMoveMargin) {
                        // A dragged InfoGroup never gets a hint. Only the hole follows it, so
                        // dropping a folder never creates a folder or adds to one.
                        if (hintInfo instanceof InfoGroup) {
                            mHoleSetter.updateHoleLocationDelayed(hintPane, hintPaneLocation);
                            mHintSetter.cancel();
                        } else {
                            // The current hint is cleared only when a new cell is scheduled.
                            // Hovering the same cell keeps the hint.
                            if (mHintSetter.updateHintDelayed(hintPane, hintPaneLocation)) {
                                changed |= clearHint();
                            }
                            mHoleSetter.cancel();
                        }
                    } else {
                        // Close to right margin of cell
                        if (!mDoMirror) {
                            changed |= handleRightMoveZone(hintPane, hintPaneLocation);
                        } else {
                            changed |= handleLeftMoveZone(hintPane, hintPaneLocation);
                        }
                    }
                } else {
                    mHintSetter.cancel();
                    mHoleSetter.cancel();
                    changed |= clearHint();
                    changed |= mModelManager.setHoleLocation(hintPane, hintPaneLocation);
                }
                // Room is made and observers are notified only when this event changed the model.
                if (changed) {
                    mModelManager.temporarilyMakeRoom(hintPane);
                    mModelManager.notifyObservers();
                }
                // Kept for dropItem, which uses them for the full-pane check and to place a hole
                // for a drop from outside.
                mHintPane = hintPane;
                mHintPaneLocation = hintPaneLocation;
            } else {
                result = false;
            }
            return result;
        }

        /**
         * Changes hole in pane to left of where the drag hit location was.
         * If there is already hole set or next to target, does nothing.
         * @param hintPane Target pane.
         * @param hintPaneLocation Target location in pane.
         * @return True if a hint was cleared, false if not.
         */
        private boolean handleLeftMoveZone(int hintPane, int hintPaneLocation) {
            // Nothing is moved when the hole already sits just before the hovered cell or on it.
            // Any pending hole move is dropped too, so the hole does not bounce between
            // neighbours.
            if (mHoleLocation.pane == hintPane && (mHoleLocation.location == hintPaneLocation - 1
                    || mHoleLocation.location == hintPaneLocation)) {
                mHoleSetter.cancel();
            } else if (mHoleLocation.pane == hintPane && mHoleLocation.location < hintPaneLocation) {
                mHoleSetter.updateHoleLocationDelayed(hintPane, hintPaneLocation - 1);
            } else {
                mHoleSetter.updateHoleLocationDelayed(hintPane, hintPaneLocation);
            }
            mHintSetter.cancel();
            return clearHint();
        }

        /**
         * Changes hole in pane to right of where the drag hit location was.
         * If there is already hole set or next to target, does nothing.
         * @param hintPane Target pane.
         * @param hintPaneLocation Target location in pane.
         * @return True if a hint was cleared, false if not.
         */
        private boolean handleRightMoveZone(int hintPane, int hintPaneLocation) {
            // Mirror of the left zone: nothing moves when the hole is already just after the
            // hovered cell or on it.
            if (mHoleLocation.pane == hintPane && (mHoleLocation.location == hintPaneLocation + 1
                    || mHoleLocation.location == hintPaneLocation)) {
                mHoleSetter.cancel();
            } else if (mHoleLocation.pane == hintPane && mHoleLocation.location < hintPaneLocation) {
                mHoleSetter.updateHoleLocationDelayed(hintPane, hintPaneLocation);
            } else if (!isRightEdge(hintPaneLocation)) {
                mHoleSetter.updateHoleLocationDelayed(hintPane, hintPaneLocation + 1);
            }
            mHintSetter.cancel();
            return clearHint();
        }

        /**
         * Checks if cell location points to right edge cell in pane.
         * @param location The target cell location.
         * @return True if the location is in right edge of pane, false if not (target will then
         * be some other cell in row).
         */
        private boolean isRightEdge(int location) {
            // With 4 columns, location 7 gives 7 % 4 = 3, which is the last column, so the result
            // is true.
            return location % mGrid.getNumCols() == mGrid.getNumCols() - 1;
        }

        @Override
        public void drop(View transferView, Renderer animator, DropListener dropListener) {
            mDroppedInfo = AdapterHelper.getInfoFromView(transferView);

            dropItem(animator, dropListener);
            if (!mInternalDrop) {
                mDropZoneController.hide(true);
            }
            stopPaneSwitching();
            // Reset so the next drag recomputes mMoveMargin.
            mHinted = false;
        }

        @Override
        public void cancelHint(Renderer animator) {
            stopPaneSwitching();
            clearHint();
            mHintSetter.cancel();
            mHoleSetter.cancel();
            // The drag left this target: temporary room and the hole are removed, and observers
            // are notified unconditionally.
            mModelManager.removeTemporaryRoom();
            mModelManager.removeHole();
            mModelManager.notifyObservers();
            mHinted = false;
        }

        /**
         * Switches pane.
         * @param relX X location.
         * @return True if switching was started.
         */
        private boolean switchPaneIfNeeded(int relX) {
            boolean result = true;
            boolean switchPane = false;
            if (relX < mPaneSwitchMarginLeft) {
                mSwitchToNextPane = false;
                switchPane = true;
            } else if (relX > mPaneView.getRight() - mPaneSwitchMarginRight) {
                mSwitchToNextPane = true;
                switchPane = true;
            }
            // When mirrored, the left edge leads to the next pane and the right edge to the
            // previous one.
            if (mDoMirror) {
                mSwitchToNextPane = !mSwitchToNextPane;
            }
            // Only a change between switching and not switching reschedules. Staying inside a
            // margin therefore does not restart INITIAL_PANE_SWITCH_DELAY. The direction flag
            // above is still updated on every call.
            if (switchPane != mSwitchingPanes) {
                mSwitchingPanes = switchPane;
                mPaneView.removeCallbacks(mPaneSwitcher);
                if (switchPane) {
                    mPaneView.postDelayed(mPaneSwitcher, INITIAL_PANE_SWITCH_DELAY);
                    return result;
                }
            }
            return false;
        }

        public void stopPaneSwitching() {
            mPaneView.removeCallbacks(mPaneSwitcher);
            mSwitchingPanes = false;
        }
    }
}
