/*
 * Acts as the desktop's drop target during drag-and-drop: the transfer framework calls hint for
 * each drag movement, then calls drop or cancelHint. hint maps the dragged view's bounds to a grid
 * rect on the current pane, stores it in the controller's mHintDesktopRect and asks the model
 * manager what that spot means (occupied, create folder, add to group). While the pointer waits
 * near a screen edge, switchPaneIfNeeded and the mPaneSwitcher runnable flip panes; hint also adds
 * a pane when the drag reaches the first or last one. drop commits according to the last hint
 * type, and finishDropSuccessful, finishDropFailure and cancelHint reset the shared controller
 * state, including mFirstHint, so the next transfer starts fresh.
 */
package com.sonyericsson.home.layer.desktop;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.animation.BounceRenderer;
import com.sonyericsson.animation.Renderer;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.ThemeInfo;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.HintView;
import com.sonyericsson.home.layer.cui.StaticWallpaperInfo;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.widget.OnWidgetConfigured;
import com.sonyericsson.paneview.DesktopPaneView;
import com.sonyericsson.paneview.PaneView;
import com.sonyericsson.util.RectPool;

    /**
     * Holds almost no placement state of its own; it reads and writes fields on the
     * DesktopController it was built with, so hint, drop and the finish methods communicate
     * through those fields.
     */
    class DesktopTransferTarget implements TransferTarget {
        /**
         * Direction chosen by switchPaneIfNeeded and read by mPaneSwitcher: true moves toward
         * higher pane indexes (right edge), false toward lower ones (left edge).
         */
        boolean latestPaneSwitchForward;
        /**
         * Set when hint starts adding a pane and cleared only in the prepend/append callback, so a
         * second pane cannot be added before the first one finishes.
         */
        boolean mIsCreatingPane;
        /**
         * Uptime at which the pointer entered an edge zone, or -1 while it is outside; it times
         * the wait before the first automatic switch.
         */
        private long mSwitchHintTime;
        /**
         * Uptime of the last automatic pane switch, or of the first hint of a transfer;
         * switchPaneIfNeeded requires mMinPaneSwitchDuration to pass after it before the next
         * switch.
         */
        long mSwitchTime;
        final DesktopController mController;
        private final Rect hintRect; // for the ref. rect with no snapping.
        private Runnable mPaneSwitcher;

        DesktopTransferTarget(DesktopController controller) {
            mController = controller;
            // Taken from the pool once and overwritten by every hint call, so hint allocates no
            // rect for the hit bounds.
            hintRect = RectPool.obtainRect();
            // Keeps switching panes in the latest direction while a view is held in transfer.
            mPaneSwitcher = new Runnable() {
                public void run() {
                    // The runnable does nothing unless a transfer is still running and the
                    // controller's tracked view is the one in transfer, so a leftover post after
                    // the drag ends has no effect.
                    if ((mController.mTransferHandler.isInTransferMode()) && (mController.mTransferHandler.isThisViewInTransfer(mController.mViewInTransfer))) {
                        if ((latestPaneSwitchForward) && (mController.mPaneView.getCurrentPane() < mController.mPaneView.maxPaneIndex())) {
                            mController.mPaneView.moveToNextPane();
                        } else if (!latestPaneSwitchForward) {
                            if (mController.mPaneView.getCurrentPane() > mController.mPaneView.minPaneIndex()) {
                                mController.mPaneView.moveToPreviousPane();
                            }
                        }
                        // Restarts the global spacing timer so switchPaneIfNeeded counts the
                        // minimum duration from this switch.
                        mSwitchTime = SystemClock.uptimeMillis();
                        // Removes any other queued copy first, so at most one switch stays
                        // pending.
                        mController.mPaneView.removeCallbacks(this);
                        if ((mController.mPaneView.getCurrentPane() > mController.mPaneView.minPaneIndex()) && (mController.mPaneView.getCurrentPane() < mController.mPaneView.maxPaneIndex())) {
                            // Reposts only while the current pane is strictly between the first
                            // and last index, so the chain stops at either end; for example, with
                            // panes 0 to 4 it stops once pane 4 or pane 0 is reached.
                            mController.mPaneView.postDelayed(this, mController.mMinPaneSwitchDuration);
                        }
                    }
                }
            };
        }

        @Override
        public boolean hint(View view, int x, int y, Renderer renderer) {
            mController.mLatestHintX = x;
            mController.mLatestHintY = y;
            // While the pane view is scrolling or being touched, the hint is accepted without
            // recomputing the position.
            if (mController.mPaneView.isInteracting()) {
                return true;
            }

            Info info = AdapterHelper.getInfoFromView(view);
            // Themes and static wallpapers are never placed on the grid; drop passes them to a
            // listener instead, so no hint is computed for them.
            if (info instanceof ThemeInfo || info instanceof StaticWallpaperInfo) {
                return true;
            }
            // mFirstHint is true at the start of each transfer because every finish and cancel
            // path sets it again; this sets up a fresh target rect and restarts both switch
            // timers.
            if (mController.mFirstHint) {

                mController.mHintDesktopRect = new DesktopRect();
                mSwitchTime = SystemClock.uptimeMillis();
                mSwitchHintTime = -1;
            }

            // Drops any pending automatic switch; switchPaneIfNeeded reposts it below only while
            // the pointer is still in an edge zone, so leaving the edge stops the switching.
            mController.mPaneView.removeCallbacks(mPaneSwitcher);
            mController.mViewInTransfer = view;
            int pane = mController.mPaneView.getCurrentPane();

            // On the first or last pane, if adding is allowed, one pane is added at that end and
            // this call returns without hinting; the next hint call does the placement.
            if (!mIsCreatingPane && mController.mPaneView.isAddingPaneAllowed() &&
                    (pane == mController.mPaneView.minPaneIndex() || pane == mController.mPaneView.maxPaneIndex())) {
                mIsCreatingPane = true;
                if (pane == mController.mPaneView.minPaneIndex()) {
                    mController.prependPane(new DesktopPaneView.OnPanePrependListener() {
                        public void onPanePrepended() {
                            // The callback persists the new pane count and clears the guard so a
                            // later hint may add another pane.
                            mController.mConfig.setNumberOfPanes(mController.mNumberOfPanes);
                            mController.writeToStorageAsync(null);
                            mIsCreatingPane = false;
                        }
                    });
                } else {
                    mController.appendPane(new DesktopPaneView.OnPaneAppendListener() {
                        public void onPaneAppended() {
                            mController.mConfig.setNumberOfPanes(mController.mNumberOfPanes);
                            mController.writeToStorageAsync(null);
                            mIsCreatingPane = false;
                        }
                    });
                }
                return true;
            }

            // Pane switching is considered only when showNudgeIfNeeded reports the pointer x as
            // near an edge; otherwise the nudge is hidden and the switch timer is not touched.
            if (mController.showNudgeIfNeeded(x)) {
                switchPaneIfNeeded(x);
            } else {
                mController.hideNudge();
            }

            // The hit rect is the view's bounds in its parent's coordinates; the steps below move
            // it into pane coordinates before fitting it to the grid.
            view.getHitRect(hintRect);
            if (info instanceof ActivityInfo
                    || info instanceof ShortcutInfo
                    || info instanceof InfoGroup) {
                // Icons, shortcuts and folders are cropped using the grid's cell width and height
                // before fitting, while widgets keep their full bounds.
                DesktopController.cropRect(hintRect, mController.mGrid.getCellWidth(), mController.mGrid.getCellHeight());
            }

            if (mController.mPreview){
                // In preview mode only the top-left corner is mapped back from preview
                // coordinates; the width and height stay as they were.
                hintRect.offsetTo((int)mController.mPaneView.mapFromPreviewCoordX(hintRect.left),
                        (int)mController.mPaneView.mapFromPreviewCoordY(hintRect.top));
            }

            // Shifts by the pane's relative offset minus the padding; for example, an offset of
            // 960 with paddingLeft 20 and paddingTop 30 moves the rect by (+940, -30).
            hintRect.offset(mController.mPaneView.getPaneRelativeOffset(pane) - mController.mPaneView.getPaddingLeft(), (-1) * mController.mPaneView.getPaddingTop()); // offset required for panes.

            // Copies the previous target before fitting overwrites it, so the occupied case can
            // restore the previous span.
            DesktopRect oldRect = new DesktopRect();
            oldRect.set(mController.mHintDesktopRect);

            // fitRectToGridRect writes the cell position into mHintDesktopRect; the pane is set
            // afterwards from the current pane.
            mController.mGrid.fitRectToGridRect(hintRect, mController.mHintDesktopRect);
            mController.mHintDesktopRect.pane = pane;

            // A veto returns before mFirstHint is cleared, so the first-hint setup runs again on
            // the next call.
            if (mController.mListener != null && !mController.mListener.isHintAllowed(info, mController.mHintDesktopRect, mController.mGridSize)) {
                return false;
            }

            // Runs once per transfer, on the first hint that passes the veto: it adds the hint
            // item to the model and starts the auto-move manager at the pointer and target pane.
            if (mController.mFirstHint) {
                mController.mPaneView.setSrcBlit(false);
                mController.mModelManager.addHint(mController.mDesktopHintInfo);
                mController.mAutoMoveManager.init(x, y, mController.mHintDesktopRect.pane);
                mController.mAutoMoveManager.registerListener(mController.mAutoMoveListener);
            }

            // Called on every hint so other items can be moved aside for the current target rect.
            mController.mAutoMoveManager.reArrangeItems(x, y, mController.mHintDesktopRect);
            // Everything below, including the adapter refresh, runs only when setHint returns
            // true.
            if (mController.mModelManager.setHint(info, mController.mHintDesktopRect)) {
                // Puts back any item taken out by an earlier folder hint before the new hint type
                // is handled.
                mController.restoreIntersectedItem();
                int hintType = mController.mModelManager.getHintType();
                // On the first hint the add renderer is set for the hint position, except for a
                // folder hint.
                if (mController.mFirstHint && HintView.HINT_TYPE_FOLDER != hintType) {
                    mController.mRendererFactory.setNextAddRenderer(null, mController.mModelManager.getHintPosition());
                }
                switch (hintType) {
                    // For an occupied cell, the nearest free rect is searched for; if none is
                    // found and the item can be resized, resize is applied step by step until a
                    // free rect fits or resize returns false. The indicator is shown only when a
                    // rect was found.
                    case HintView.HINT_TYPE_OCCUPIED:
                        if (!mController.mFirstHint) {
                            // keep the span of the previous hint
                            mController.mHintDesktopRect.colSpan = oldRect.colSpan;
                            mController.mHintDesktopRect.rowSpan = oldRect.rowSpan;
                        }
                        boolean foundDesktopRect = mController.findNearestFreeDesktopRect(x, y, mController.mHintDesktopRect);
                        if (!foundDesktopRect) {
                            DesktopController.ResizeInfo resizeInfo = mController.getResizeInfo(info);
                            if (resizeInfo.isResizeable()) {
                                while (!foundDesktopRect && mController.resize(resizeInfo, mController.mHintDesktopRect)) {
                                    foundDesktopRect = mController.findNearestFreeDesktopRect(x, y, mController.mHintDesktopRect);
                                }
                            }
                        }
                        if (foundDesktopRect) {
                            mController.mModelManager.setIndicatorHint(mController.mHintDesktopRect);
                        }
                        break;
                    // An action hint means the item under the target is a group; its label is
                    // announced, and the cast relies on that.
                    case HintView.HINT_TYPE_ACTION:
                        if (mController.mAccessibilityHelper != null && mController.mAccessibilityHelper.isEnabled()) {
                            Info hintInfo = mController.mModelManager.getItemAtHint().getInfo();
                            mController.mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED, ((InfoGroup) hintInfo).getLabel());
                        }
                        break;
                    case HintView.HINT_TYPE_FOLDER:
                        // drop item on a item.
                        mController.mIntersectedItem = mController.mModelManager.getItemAtHint();
                        mController.mModelManager.remove(mController.mIntersectedItem);
                        mController.mDesktopHintInfo.setNewUniqueID();
                        mController.mRendererFactory.ignoreNextGetDeleteRenderer(2);
                        if (mController.mAccessibilityHelper != null && mController.mAccessibilityHelper.isEnabled()) {
                            mController.mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED, mController.mContext
                                    .getString(R.string.home_accessibility_Drop_to_create_folder));
                        }
                        break;
                    default:
                        break;
                }

                mController.mAdapter.notifyDataSetChanged();
            }

            // Cleared only once a hint has passed the listener check, so the setup above runs once
            // per transfer.
            mController.mFirstHint = false;
            return true;
        }

        /**
         * Returns true only when a switch is posted right away. Two timers must both have passed:
         * the pointer has stayed in the edge zone for mFirstPaneSwitchWaitDuration, and the last
         * switch is older than mMinPaneSwitchDuration. For example, with a wait of 500 ms the
         * first call in the zone only starts the timer and schedules a delayed switch.
         */
        private boolean switchPaneIfNeeded(int x) {
            boolean switchLimitReached;
            int leftLimit;
            int rightLimit;

            if (mController.mPreview){
                // In preview, x is mapped to pane coordinates and the edge zone is everything
                // outside 0 to the intrinsic right edge.
                x = (int)mController.mPaneView.mapFromPreviewCoordX(x);
                leftLimit = 0;
                rightLimit = mController.mPaneView.getIntrinsicRight();
            } else {
                leftLimit = mController.mPaneSwitchMarginLeft;
                rightLimit = mController.mPaneView.getRight() - mController.mPaneSwitchMarginRight;
            }

            boolean switchPane = false;
            if (x < leftLimit) {
                latestPaneSwitchForward = false;
                switchPane = true;
            }

            else if (x > rightLimit) {
                latestPaneSwitchForward = true;
                switchPane = true;
            }  else {
                // Leaving both zones resets the wait, so moving back to the edge starts the full
                // wait again.
                mSwitchHintTime = -1;
            }

            if (!switchPane) {
                return false;
            }

            // Starts the wait timer only on entry; later calls in the zone keep the first
            // timestamp.
            if (mSwitchHintTime == -1){
                mSwitchHintTime = SystemClock.uptimeMillis();
            }

            switchLimitReached = mSwitchHintTime + mController.mFirstPaneSwitchWaitDuration < SystemClock.uptimeMillis();

            boolean globalSwitchLimitReached = mSwitchTime + mController.mMinPaneSwitchDuration < SystemClock.uptimeMillis();

            if (globalSwitchLimitReached && switchLimitReached) {
                mController.mPaneView.post(mPaneSwitcher);
                return true;
            } else {
                // If either limit has not passed, the runnable is scheduled after the minimum
                // duration; the next hint cancels it at its start and reposts it only if the
                // pointer is still at the edge.
                mController.mPaneView.removeCallbacks(mPaneSwitcher);
                mController.mPaneView.postDelayed(mPaneSwitcher, mController.mMinPaneSwitchDuration);
                return false;
            }
        }

        @Override
        public void drop(final View view, Renderer renderer, final DropListener dropListener) {
            // The auto-move state is cleared before anything else, so no drop path restores moved
            // items.
            mController.mAutoMoveManager.reset();
            if (mController.mPaneView.isInteracting()) {
                // the pane is being interacted with during the drag operation
                mController.mResizeAllowedItem = mController.mPickedUpItem;
                finishDropFailure(dropListener);
                return;
            }

            Info info = AdapterHelper.getInfoFromView(view);
            if (info instanceof ThemeInfo || info instanceof StaticWallpaperInfo) {
                // Themes and wallpapers go to the drop listener and are reported as accepted
                // without touching the grid.
                mController.mOnDropInfoListener.onInfoDropped(info);
                dropListener.dropFinished(DropListener.DROP_ACCEPTED_SOURCE);
                return;
            }
            // An empty folder is removed from the model by its uuid, and the drop is reported as
            // successful.
            if (info instanceof InfoGroup && mController.mInfoGroupManager.getInfoCount((InfoGroup) info) == 0) {
                mController.mModelManager.removeEmptyFolder(((InfoGroup) info).getUuid());
                finishDropSuccessful(view, dropListener);
                return;
            }

            // With no active hint the spot counts as occupied, so the drop fails.
            int hint = mController.mModelManager.isHinting() ? mController.mModelManager.getHintType() : HintView.HINT_TYPE_OCCUPIED;

            if (hint == HintView.HINT_TYPE_OCCUPIED) {
                finishDropFailure(dropListener);
                return;
            }

            // A non-null mPickedUpItem means the drag started on the desktop; this is read before
            // the item may be created below, and it decides which path dropItemToCurrentPane takes
            // and whether the addition is announced.
            boolean isItemPickedFromDesktop = mController.mPickedUpItem != null;

            if (mController.mPickedUpItem == null) {
                if (info == null) {
                    finishDropFailure(dropListener);
                    return;
                }
                // Items from outside the desktop are wrapped in a new DesktopItem; activities are
                // always copied, and groups only when the transfer handler asks for a copy.
                if (info instanceof ActivityInfo) {
                    info = new ActivityInfo((ActivityInfo) info);
                } else if (info instanceof InfoGroup && mController.mTransferHandler.shouldCopyTransferItem()) {
                    info = mController.mInfoGroupManager.createCopy((InfoGroup) info);
                }
                mController.mPickedUpItem = new DesktopItem(info, mController.mHintDesktopRect);
            }

            mController.mResizeAllowedItem = mController.mPickedUpItem;

            switch (hint) {
                case HintView.HINT_TYPE_FOLDER:
                    if (mController.mListener != null) {
                        // mCreatingFolder stays true while the listener asks for a folder name;
                        // both callbacks clear it.
                        mController.mCreatingFolder = true;
                        mController.mListener.onCreateFolder(new DesktopController.DesktopControllerListener.OnCreateFolderCompletedListener() {
                            public void onConfirmed(String folderName) {
                                // The confirm callback runs later, so it checks that both items
                                // still exist and cancels if either was cleared.
                                if ((mController.mPickedUpItem == null) || (mController.mIntersectedItem == null)) {
                                    Log.w("DesktopController", "mPickedUpItem or mIntersectedItem is null");
                                    onCanceled();
                                    return;
                                }
                                InfoGroup newInfoGroup = new InfoGroup(folderName);
                                mController.mInfoGroupManager.addLast(newInfoGroup, mController.mIntersectedItem.getInfo());
                                mController.mInfoGroupManager.addLast(newInfoGroup, mController.mPickedUpItem.getInfo());
                                // If the hint was removed while the name was asked for, it is
                                // added again at the saved rect and both items are taken out, so
                                // the new folder can be placed at the hint.
                                if (!mController.mModelManager.isHinting()) {
                                    mController.mModelManager.addHint(mController.mDesktopHintInfo);
                                    mController.mModelManager.setHint(mController.mDesktopHintInfo, mController.mHintDesktopRect);
                                    mController.mModelManager.remove(mController.mIntersectedItem);
                                    mController.mModelManager.remove(mController.mPickedUpItem);
                                }
                                // The empty rect is given because addItemAtHint places the item at
                                // the hint position.
                                DesktopItem desktopItem = new DesktopItem(newInfoGroup, new DesktopRect());
                                mController.mModelManager.addItemAtHint(desktopItem);
                                mController.mRendererFactory.ignoreNextGetDeleteRenderer(1);
                                finishDropSuccessful(view, dropListener);
                                mController.mCreatingFolder = false;
                            }

                            public void onCanceled() {
                                finishDropFailure(dropListener);
                                mController.mCreatingFolder = false;
                                mController.mIntersectedItem = null;
                            }
                        }, false);
                        // Returning here skips the accessibility announcement at the end of drop.
                        return;
                    } else {
                        finishDropFailure(dropListener);
                        return;
                    }
                case HintView.HINT_TYPE_ACTION:
                    // Adds the dragged item to the group under the target, gives the group a new
                    // id, skips one delete renderer and bounces the group at its model index.
                    mController.mDroppedAtItem = mController.mModelManager.getItemAtHint();
                    InfoGroup infoGroup = (InfoGroup) mController.mDroppedAtItem.getInfo();
                    mController.mInfoGroupManager.addLast(infoGroup, mController.mPickedUpItem.getInfo());
                    infoGroup.setNewUniqueID();
                    mController.mRendererFactory.ignoreNextGetDeleteRenderer(1);
                    mController.mRendererFactory.setNextAddRenderer(new BounceRenderer(), mController.mModelManager.indexOf(mController.mDroppedAtItem));
                    mController.mAdapter.notifyDataSetChanged();
                    finishDropSuccessful(view, dropListener);
                    break;
                default:
                    DesktopPaneView paneView = mController.mPaneView;
                    // Scrolls to the target pane first and commits in onMovementEnd; the pane
                    // reported there may be -1 or mNumberOfPanes, just outside the existing panes.
                    paneView.moveToPane(mController.mHintDesktopRect.pane,
                            new PaneView.PaneMovementListener() {

                                // Evaluated when the listener is created, so this info is read
                                // from the view again rather than taken from the possibly copied
                                // info above.
                                final Info info = AdapterHelper.getInfoFromView(view);

                                public void onMovementEnd(int pane) {
                                    // If the pane view changed during the movement, the drop
                                    // fails.
                                    if (mController.isPaneViewChanged(paneView)) {
                                        finishDropFailure(dropListener);
                                        return;
                                    }
                                    if ((pane < 0) || (pane >= mController.mNumberOfPanes)) {
                                        // -1 is left of the first pane, mNumberOfPanes is right of the last one
                                        if (-1 == pane) {
                                            if (!paneView.isAddingPaneAllowed()) {
                                                finishDropFailure(dropListener);
                                                return;
                                            }
                                            // Posted to run after the current movement callback,
                                            // and it checks again that the pane view can still
                                            // move and add a pane before prepending.
                                            paneView.post(new Runnable() {
                                                public void run() {
                                                    if ((!mController.isPaneViewMovableAndOperational(paneView)) || (!paneView.isAddingPaneAllowed())) {
                                                        finishDropFailure(dropListener);
                                                        return;
                                                    }
                                                    mController.prependPane(new DesktopPaneView.OnPanePrependListener() {
                                                        public void onPanePrepended() {
                                                            // The prepended pane is used only in preview mode
                                                            // with the same pane view; otherwise the drop fails.
                                                            if ((!mController.mPreview) || (mController.isPaneViewChanged(paneView))) {
                                                                finishDropFailure(dropListener);
                                                                return;
                                                            }
                                                            mController.mConfig.setNumberOfPanes(mController.mNumberOfPanes);
                                                            // Prepending makes the new pane index 0, so the
                                                            // target is moved there before the item is placed.
                                                            mController.mHintDesktopRect.pane = 0;
                                                            dropItemToCurrentPane(info, view, renderer, dropListener, isItemPickedFromDesktop);
                                                        }
                                                    });
                                                }
                                            });
                                        } else if (pane == mController.mNumberOfPanes) {
                                            if (!paneView.isAddingPaneAllowed()) {
                                                finishDropFailure(dropListener);
                                                return;
                                            }
                                            paneView.post(new Runnable() {
                                                public void run() {
                                                    if ((!mController.isPaneViewMovableAndOperational(paneView)) || (!paneView.isAddingPaneAllowed())) {
                                                        finishDropFailure(dropListener);
                                                        return;
                                                    }
                                                    // Like the prepend path, but the appended pane
                                                    // already has the target index mNumberOfPanes, so
                                                    // the rect's pane is left unchanged.
                                                    mController.appendPane(new DesktopPaneView.OnPaneAppendListener() {
                                                        public void onPaneAppended() {
                                                            if ((!mController.mPreview) || (mController.isPaneViewChanged(paneView))) {
                                                                finishDropFailure(dropListener);
                                                                return;
                                                            }
                                                            mController.mConfig.setNumberOfPanes(mController.mNumberOfPanes);
                                                            dropItemToCurrentPane(info, view, renderer, dropListener, isItemPickedFromDesktop);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                        // Any other out-of-range pane ends here with no finish
                                        // call.
                                        return;
                                    }
                                    dropItemToCurrentPane(info, view, renderer, dropListener, isItemPickedFromDesktop);
                                }
                            }, false);
                    break;
            }
            // Announces the addition only for items brought in from outside the desktop; folder
            // creation returned earlier and skips this.
            if (!isItemPickedFromDesktop && mController.mAccessibilityHelper != null && mController.mAccessibilityHelper.isEnabled()) {
                String itemAddedString = mController.mContext.getString(R.string.home_accessibility_added_to_home_screen);
                mController.mAccessibilityHelper.sendEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, itemAddedString);
            }
        }

        /**
         * Items already on the desktop and plain items are added at the hint and animated with the
         * renderer; widgets and advanced widgets take their own paths. The success finish always
         * runs last, and it clears mHintDesktopRect, so the widget paths copy that rect first.
         */
        void dropItemToCurrentPane(Info info, View view, Renderer renderer,
                DropListener dropListener, boolean isDesktopItem) {
            if (isDesktopItem) {
                mController.startRenderer(renderer, mController.mHintDesktopRect,
                        mController.mModelManager.addItemAtHint(mController.mPickedUpItem));
            } else if (info instanceof WidgetInfo) {
                dropWidget((WidgetInfo) info, view, renderer, dropListener);
            } else if (info instanceof AdvWidgetInfo) {
                dropAdvWidget((AdvWidgetInfo) info, view, renderer, dropListener);
            } else {
                mController.startRenderer(renderer, mController.mHintDesktopRect,
                        mController.mModelManager.addItemAtHint(mController.mPickedUpItem));
            }
            finishDropSuccessful(view, dropListener);
        }

        /**
         * Clears the hint, saves the model asynchronously and resets the shared drag state. The
         * wallpaper gets a drop command at the view's center; for example, left 100, right 200,
         * top 40 and bottom 120 give (150, 80).
         */
        final void finishDropSuccessful(View view, DropListener dropListener) {
            mController.mModelManager.removeHint();
            mController.mPaneView.setSrcBlit(true);
            mController.writeToStorageAsync(null);
            mController.mAdapter.notifyDataSetChanged();
            if (view != null) {
                int x = (view.getLeft() + view.getRight()) / 2;
                int y = (view.getTop() + view.getBottom()) / 2;
                mController.sendWallpaperCommand("android.home.drop", x, y, 0);
            }
            if (dropListener != null) {
                dropListener.dropFinished(DropListener.DROP_ACCEPTED_SOURCE);
            }
            mController.hideNudge();
            mController.hidePaneHint();
            mController.mPaneView.removeCallbacks(mPaneSwitcher);
            mController.mHintDesktopRect = null;
            mController.mPickedUpItem = null;
            mController.mIntersectedItem = null;
            mController.mViewInTransfer = null;
            mController.mFirstHint = true;
        }

        /**
         * Unlike success, it skips one delete renderer, writes nothing to storage, and restores
         * the intersected item only when a listener is given; mIntersectedItem itself is not
         * cleared here.
         */
        final void finishDropFailure(DropListener dropListener) {
            mController.mModelManager.removeHint();
            mController.mPaneView.setSrcBlit(true);
            mController.mRendererFactory.ignoreNextGetDeleteRenderer(1);
            mController.mAdapter.notifyDataSetChanged();
            if (dropListener != null) {
                mController.restoreIntersectedItem();
                dropListener.dropFinished(DropListener.DROP_CANCELED);
            }
            mController.hideNudge();
            mController.hidePaneHint();
            mController.mPaneView.removeCallbacks(mPaneSwitcher);
            mController.mHintDesktopRect = null;
            mController.mPickedUpItem = null;
            mController.mViewInTransfer = null;
            mController.mFirstHint = true;
        }

        @Override
        public void cancelHint(Renderer renderer) {
            mController.mModelManager.removeHint();
            mController.mAutoMoveManager.restoreLocations(true);
            mController.mAutoMoveManager.reset();
            mController.mPaneView.setSrcBlit(true);
            mController.mRendererFactory.ignoreNextGetDeleteRenderer(1);
            mController.mAdapter.notifyDataSetChanged();
            mController.restoreIntersectedItem();
            mController.mHintDesktopRect = null;
            mController.mViewInTransfer = null;
            mController.mFirstHint = true;
            mController.hideNudge();
            mController.hidePaneHint();
            mController.mPaneView.removeCallbacks(mPaneSwitcher);
        }

        // Stores the drop position and renderer and hands the widget to the listener.
        private void dropWidget(WidgetInfo widgetInfo, View view, Renderer renderer, DropListener dropListener) {
            // A copy is needed because finishDropSuccessful sets mHintDesktopRect to null right
            // after this returns.
            mController.mDropDesktopRect = new DesktopRect();
            mController.mDropDesktopRect.set(mController.mHintDesktopRect);
            mController.mDropRenderer = renderer;
            if (mController.mListener != null) {
                mController.mListener.onInfoDropped(widgetInfo);
            }
        }


        /**
         * addNewWidget either returns the widget at once, which is then placed at the hint, or
         * returns null, in which case the callback places it later at the saved mDropDesktopRect.
         */
        private void dropAdvWidget(AdvWidgetInfo advWidgetInfo, View view, Renderer renderer, DropListener dropListener) {
            OnWidgetConfigured listener = new OnWidgetConfigured() {
                public boolean onWidgetConfigured(AdvWidgetInfo info) {
                    // Runs after the drop has finished and mHintDesktopRect is null, so it uses
                    // the rect saved on the null branch below.
                    DesktopItem newItem = new DesktopItem(info, mController.mDropDesktopRect);
                    mController.mResizeAllowedItem = newItem;
                    mController.mModelManager.removeHint();
                    mController.addInfo(newItem, false);
                    mController.startRenderer(renderer, mController.mDropDesktopRect, mController.mModelManager.indexOf(newItem));
                    // The saved rect is cleared once it has been used.
                    mController.mDropDesktopRect = null;
                    return true;
                }
            };
            AdvWidgetInfo addedInfo = mController.mAdvWidgetManager.addNewWidget(advWidgetInfo.getPackageName(), advWidgetInfo.getClassName(), listener);
            if (addedInfo != null) {
                DesktopItem desktopItem = new DesktopItem(addedInfo, mController.mHintDesktopRect);
                mController.mResizeAllowedItem = desktopItem;
                mController.startRenderer(renderer, mController.mHintDesktopRect, mController.mModelManager.addItemAtHint(desktopItem));
            } else {
                // Copies the target now, because finishDropSuccessful nulls the hint rect before
                // the configured callback can run.
                mController.mDropDesktopRect = new DesktopRect();
                mController.mDropDesktopRect.set(mController.mHintDesktopRect);
            }
        }

    }
