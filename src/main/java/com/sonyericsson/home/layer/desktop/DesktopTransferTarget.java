package com.sonyericsson.home.layer.desktop;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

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
import com.sonyericsson.home.layer.cui.StaticWallpaperInfo;
import com.sonyericsson.home.transfer.TransferTarget;
import com.sonyericsson.home.widget.OnWidgetConfigured;
import com.sonyericsson.paneview.DesktopPaneView;
import com.sonyericsson.util.RectPool;

    /**
     * Drag-and-drop target for the desktop. hint tracks the pointer, places the hint and switches
     * panes at the edges; drop, cancelHint and the finish methods reset the shared controller
     * state.
     */
    class DesktopTransferTarget implements TransferTarget {
        boolean latestPaneSwitchForward;
        boolean mIsCreatingPane;
        private long mSwitchHintTime;
        long mSwitchTime;
        final DesktopController this$0;
        private final Rect hintRect; // for the ref. rect with no snapping.
        private Runnable mPaneSwitcher;

        DesktopTransferTarget(DesktopController controller) {
            this$0 = controller;
            // One pooled rect is reused for every hint call instead of allocating a new one each
            // time.
            hintRect = RectPool.obtainRect();
            mPaneSwitcher = new DesktopController$18$1(this);
        }

        @Override
        public boolean hint(View view, int x, int y, Renderer renderer) {
            this$0.mLatestHintX = x;
            this$0.mLatestHintY = y;
            // While the pane view is being interacted with, hints are accepted but ignored.
            if (this$0.mPaneView.isInteracting()) {
                return true;
            }

            Info info = AdapterHelper.getInfoFromView(view);
            // Themes and wallpapers place no grid hint; drop passes them straight to
            // onInfoDropped.
            if (info instanceof ThemeInfo || info instanceof StaticWallpaperInfo) {
                return true;
            }
            if (this$0.mFirstHint) {

                this$0.mHintDesktopRect = new DesktopRect();
                mSwitchTime = SystemClock.uptimeMillis();
                mSwitchHintTime = -1;
            }

            // Any pending pane switch is cancelled on each hint and queued again only by
            // switchPaneIfNeeded.
            this$0.mPaneView.removeCallbacks(mPaneSwitcher);
            this$0.mViewInTransfer = view;
            int pane = this$0.mPaneView.getCurrentPane();

            // At the first or last pane, a new pane is added next to it and this hint returns
            // early, without placing anything. mIsCreatingPane stops a second pane from being
            // requested while one is being created.
            if (!mIsCreatingPane && this$0.mPaneView.isAddingPaneAllowed() &&
                    (pane == this$0.mPaneView.minPaneIndex() || pane == this$0.mPaneView.maxPaneIndex())) {
                mIsCreatingPane = true;
                if (pane == this$0.mPaneView.minPaneIndex()) {
                    this$0.prependPane(new DesktopController$18$2(this));
                } else {
                    this$0.appendPane(new DesktopController$18$3(this));
                }
                return true;
            }

            if (this$0.showNudgeIfNeeded(x)) {
                switchPaneIfNeeded(x);
            } else {
                this$0.hideNudge();
            }

            view.getHitRect(hintRect);
            if (info instanceof ActivityInfo
                    || info instanceof ShortcutInfo
                    || info instanceof InfoGroup) {
                DesktopController.cropRect(hintRect, this$0.mGrid.getCellWidth(), this$0.mGrid.getCellHeight());
            }

            if (this$0.mPreview){
                // In preview mode, the rect is mapped from preview coordinates back to pane
                // coordinates before the pane offset is added.
                hintRect.offsetTo((int)this$0.mPaneView.mapFromPreviewCoordX(hintRect.left),
                        (int)this$0.mPaneView.mapFromPreviewCoordY(hintRect.top));
            }

            // Moves the rect into the coordinate space of the current pane, minus the view
            // padding.
            hintRect.offset(this$0.mPaneView.getPaneRelativeOffset(pane) - this$0.mPaneView.getPaddingLeft(), (-1) * this$0.mPaneView.getPaddingTop()); // offset required for panes.

            // The previous hint is copied before fitting overwrites it, so a free-space hint can
            // keep the earlier span.
            DesktopRect oldRect = new DesktopRect();
            oldRect.set(this$0.mHintDesktopRect);

            this$0.mGrid.fitRectToGridRect(hintRect, this$0.mHintDesktopRect);
            this$0.mHintDesktopRect.pane = pane;

            // Returning here leaves mFirstHint unchanged, so the first-hint setup below runs on
            // the next accepted hint.
            if (this$0.mListener != null && !this$0.mListener.isHintAllowed(info, this$0.mHintDesktopRect, this$0.mGridSize)) {
                return false;
            }

            if (this$0.mFirstHint) {
                this$0.mPaneView.setSrcBlit(false);
                this$0.mModelManager.addHint(this$0.mDesktopHintInfo);
                this$0.mAutoMoveManager.init(x, y, this$0.mHintDesktopRect.pane);
                this$0.mAutoMoveManager.registerListener(this$0.mAutoMoveListener);
            }

            this$0.mAutoMoveManager.reArrangeItems(x, y, this$0.mHintDesktopRect);
            if (this$0.mModelManager.setHint(info, this$0.mHintDesktopRect)) {
                this$0.restoreIntersectedItem();
                int hintType = this$0.mModelManager.getHintType();
                // A hint onto an item sets up no add renderer, because that item is removed below.
                if (this$0.mFirstHint && 5 != hintType) {
                    this$0.mRendererFactory.setNextAddRenderer(null, this$0.mModelManager.getHintPosition());
                }
                switch (hintType) {
                    case 1:
                        if (!this$0.mFirstHint) {
                            // keep the span of the previous hint
                            this$0.mHintDesktopRect.colSpan = oldRect.colSpan;
                            this$0.mHintDesktopRect.rowSpan = oldRect.rowSpan;
                        }
                        boolean foundDesktopRect = this$0.findNearestFreeDesktopRect(x, y, this$0.mHintDesktopRect);
                        if (!foundDesktopRect) {
                            DesktopController.ResizeInfo resizeInfo = this$0.getResizeInfo(info);
                            if (resizeInfo.isResizeable()) {
                                // Resizable items shrink one step at a time until a free spot is
                                // found or resize refuses to shrink further.
                                while (!foundDesktopRect && this$0.resize(resizeInfo, this$0.mHintDesktopRect)) {
                                    foundDesktopRect = this$0.findNearestFreeDesktopRect(x, y, this$0.mHintDesktopRect);
                                }
                            }
                        }
                        if (foundDesktopRect) {
                            this$0.mModelManager.setIndicatorHint(this$0.mHintDesktopRect);
                        }
                        break;
                    case 2:
                        if (this$0.mAccessibilityHelper != null && this$0.mAccessibilityHelper.isEnabled()) {
                            Info hintInfo = this$0.mModelManager.getItemAtHint().getInfo();
                            this$0.mAccessibilityHelper.sendEvent(8, ((InfoGroup) hintInfo).getLabel());
                        }
                        break;
                    case 5:
                        // drop item on a item.
                        this$0.mIntersectedItem = this$0.mModelManager.getItemAtHint();
                        this$0.mModelManager.remove(this$0.mIntersectedItem);
                        this$0.mDesktopHintInfo.setNewUniqueID();
                        this$0.mRendererFactory.ignoreNextGetDeleteRenderer(2);
                        if (this$0.mAccessibilityHelper != null && this$0.mAccessibilityHelper.isEnabled()) {
                            this$0.mAccessibilityHelper.sendEvent(8, this$0.mContext
                                    .getString(R.string.home_accessibility_Drop_to_create_folder));
                        }
                        break;
                    default:
                        break;
                }

                this$0.mAdapter.notifyDataSetChanged();
            }

            this$0.mFirstHint = false;
            return true;
        }

        private boolean switchPaneIfNeeded(int x) {
            boolean switchLimitReached;
            int leftLimit;
            int rightLimit;

            if (this$0.mPreview){
                // In preview mode the limits are the whole intrinsic width, with no side margins.
                x = (int)this$0.mPaneView.mapFromPreviewCoordX(x);
                leftLimit = 0;
                rightLimit = this$0.mPaneView.getIntrinsicRight();
            } else {
                leftLimit = this$0.mPaneSwitchMarginLeft;
                rightLimit = this$0.mPaneView.getRight() - this$0.mPaneSwitchMarginRight;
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
                // Leaving the edge zone resets the wait, so coming back to an edge starts the
                // first-switch delay over.
                mSwitchHintTime = -1;
            }

            if (!switchPane) {
                return false;
            }

            if (mSwitchHintTime == -1){
                mSwitchHintTime = SystemClock.uptimeMillis();
            }

            // The switch needs two timers to run out. mSwitchHintTime counts how long the pointer
            // has stayed past an edge, and mSwitchTime is the base for the overall minimum gap.
            // For example, entering the edge at 1000 ms with a first wait of 300 ms allows a
            // switch only after 1300 ms.
            switchLimitReached = mSwitchHintTime + this$0.mFirstPaneSwitchWaitDuration < SystemClock.uptimeMillis();

            boolean globalSwitchLimitReached = mSwitchTime + this$0.mMinPaneSwitchDuration < SystemClock.uptimeMillis();

            if (globalSwitchLimitReached && switchLimitReached) {
                this$0.mPaneView.post(mPaneSwitcher);
                return true;
            } else {
                // If either timer has not run out, the switcher is queued again after
                // mMinPaneSwitchDuration, so it still fires if the pointer stays still at the
                // edge. Removing it first keeps only one queued.
                this$0.mPaneView.removeCallbacks(mPaneSwitcher);
                this$0.mPaneView.postDelayed(mPaneSwitcher, this$0.mMinPaneSwitchDuration);
                return false;
            }
        }

        @Override
        public void drop(final View view, Renderer renderer, final DropListener dropListener) {
            this$0.mAutoMoveManager.reset();
            if (this$0.mPaneView.isInteracting()) {
                // the pane is being interacted with during the drag operation
                this$0.mResizeAllowedItem = this$0.mPickedUpItem;
                finishDropFailure(dropListener);
                return;
            }

            Info info = AdapterHelper.getInfoFromView(view);
            if (info instanceof ThemeInfo || info instanceof StaticWallpaperInfo) {
                this$0.mOnDropInfoListener.onInfoDropped(info);
                dropListener.dropFinished(1);
                return;
            }
            if (info instanceof InfoGroup && this$0.mInfoGroupManager.getInfoCount((InfoGroup) info) == 0) {
                this$0.mModelManager.removeEmptyFolder(((InfoGroup) info).getUuid());
                finishDropSuccessful(view, dropListener);
                return;
            }

            // When no hint is active, the drop is treated as type 1, which always fails here.
            int hint = this$0.mModelManager.isHinting() ? this$0.mModelManager.getHintType() : 1;

            if (hint == 1) {
                finishDropFailure(dropListener);
                return;
            }

            // Read before an external item gets its own DesktopItem below, so it tells desktop
            // moves from new additions.
            boolean isItemPickedFromDesktop = this$0.mPickedUpItem != null;

            if (this$0.mPickedUpItem == null) {
                if (info == null) {
                    finishDropFailure(dropListener);
                    return;
                }
                if (info instanceof ActivityInfo) {
                    // An external activity is wrapped in a new ActivityInfo built from the source
                    // one, not the source object itself.
                    info = new ActivityInfo((ActivityInfo) info);
                } else if (info instanceof InfoGroup && this$0.mTransferHandler.shouldCopyTransferItem()) {
                    info = this$0.mInfoGroupManager.createCopy((InfoGroup) info);
                }
                this$0.mPickedUpItem = new DesktopItem(info, this$0.mHintDesktopRect);
            }

            this$0.mResizeAllowedItem = this$0.mPickedUpItem;

            switch (hint) {
                case 5:
                    if (this$0.mListener != null) {
                        this$0.mCreatingFolder = true;
                        // Folder creation finishes in the callback. Returning here also skips the
                        // added-to-home-screen announcement.
                        this$0.mListener.onCreateFolder(new DesktopController$18$4(this, view, dropListener), false);
                        return;
                    } else {
                        finishDropFailure(dropListener);
                        return;
                    }
                case 2:
                    this$0.mDroppedAtItem = this$0.mModelManager.getItemAtHint();
                    InfoGroup infoGroup = (InfoGroup) this$0.mDroppedAtItem.getInfo();
                    // The picked item goes to the end of the folder. The folder gets a new id, and
                    // its position bounces.
                    this$0.mInfoGroupManager.addLast(infoGroup, this$0.mPickedUpItem.getInfo());
                    infoGroup.setNewUniqueID();
                    this$0.mRendererFactory.ignoreNextGetDeleteRenderer(1);
                    this$0.mRendererFactory.setNextAddRenderer(new BounceRenderer(), this$0.mModelManager.indexOf(this$0.mDroppedAtItem));
                    this$0.mAdapter.notifyDataSetChanged();
                    finishDropSuccessful(view, dropListener);
                    break;
                default:
                    DesktopPaneView paneView = this$0.mPaneView;
                    // Switches to the hinted pane first; the drop finishes in the callback.
                    paneView.moveToPane(this$0.mHintDesktopRect.pane,
                            new DesktopController$18$5(this, view, paneView, dropListener, renderer,
                                    isItemPickedFromDesktop), false);
                    break;
            }
            if (!isItemPickedFromDesktop && this$0.mAccessibilityHelper != null && this$0.mAccessibilityHelper.isEnabled()) {
                String itemAddedString = this$0.mContext.getString(R.string.home_accessibility_added_to_home_screen);
                this$0.mAccessibilityHelper.sendEvent(2048, itemAddedString);
            }
        }

        void dropItemToCurrentPane(Info info, View view, Renderer renderer,
                DropListener dropListener, boolean isDesktopItem) {
            if (isDesktopItem) {
                this$0.startRenderer(renderer, this$0.mHintDesktopRect,
                        this$0.mModelManager.addItemAtHint(this$0.mPickedUpItem));
            } else if (info instanceof WidgetInfo) {
                dropWidget((WidgetInfo) info, view, renderer, dropListener);
            } else if (info instanceof AdvWidgetInfo) {
                dropAdvWidget((AdvWidgetInfo) info, view, renderer, dropListener);
            } else {
                this$0.startRenderer(renderer, this$0.mHintDesktopRect,
                        this$0.mModelManager.addItemAtHint(this$0.mPickedUpItem));
            }
            finishDropSuccessful(view, dropListener);
        }

        final void finishDropSuccessful(View view, DropListener dropListener) {
            this$0.mModelManager.removeHint();
            this$0.mPaneView.setSrcBlit(true);
            this$0.writeToStorageAsync(null);
            this$0.mAdapter.notifyDataSetChanged();
            if (view != null) {
                // The view centre is sent as the drop point, for example left 40 and right 120
                // give x 80.
                int x = (view.getLeft() + view.getRight()) / 2;
                int y = (view.getTop() + view.getBottom()) / 2;
                this$0.sendWallpaperCommand("android.home.drop", x, y, 0);
            }
            if (dropListener != null) {
                dropListener.dropFinished(1);
            }
            this$0.hideNudge();
            this$0.hidePaneHint();
            this$0.mPaneView.removeCallbacks(mPaneSwitcher);
            // Clearing these and setting mFirstHint makes the next hint start a fresh drag setup.
            this$0.mHintDesktopRect = null;
            this$0.mPickedUpItem = null;
            this$0.mIntersectedItem = null;
            this$0.mViewInTransfer = null;
            this$0.mFirstHint = true;
        }

        final void finishDropFailure(DropListener dropListener) {
            this$0.mModelManager.removeHint();
            this$0.mPaneView.setSrcBlit(true);
            // Unlike a successful drop, mIntersectedItem is not cleared here. The item is restored
            // only when a dropListener is given.
            this$0.mRendererFactory.ignoreNextGetDeleteRenderer(1);
            this$0.mAdapter.notifyDataSetChanged();
            if (dropListener != null) {
                this$0.restoreIntersectedItem();
                dropListener.dropFinished(0);
            }
            this$0.hideNudge();
            this$0.hidePaneHint();
            this$0.mPaneView.removeCallbacks(mPaneSwitcher);
            this$0.mHintDesktopRect = null;
            this$0.mPickedUpItem = null;
            this$0.mViewInTransfer = null;
            this$0.mFirstHint = true;
        }

        @Override
        public void cancelHint(Renderer renderer) {
            this$0.mModelManager.removeHint();
            // Items shifted out of the way during the hint go back to where they were.
            this$0.mAutoMoveManager.restoreLocations(true);
            this$0.mAutoMoveManager.reset();
            this$0.mPaneView.setSrcBlit(true);
            this$0.mRendererFactory.ignoreNextGetDeleteRenderer(1);
            this$0.mAdapter.notifyDataSetChanged();
            this$0.restoreIntersectedItem();
            this$0.mHintDesktopRect = null;
            this$0.mViewInTransfer = null;
            this$0.mFirstHint = true;
            this$0.hideNudge();
            this$0.hidePaneHint();
            this$0.mPaneView.removeCallbacks(mPaneSwitcher);
        }

        // Stores the drop position and renderer and hands the widget to the listener.
        private void dropWidget(WidgetInfo widgetInfo, View view, Renderer renderer, DropListener dropListener) {
            // The hint rect is copied because finishDropSuccessful clears mHintDesktopRect right
            // after this returns.
            this$0.mDropDesktopRect = new DesktopRect();
            this$0.mDropDesktopRect.set(this$0.mHintDesktopRect);
            this$0.mDropRenderer = renderer;
            if (this$0.mListener != null) {
                this$0.mListener.onInfoDropped(widgetInfo);
            }
        }


        private void dropAdvWidget(AdvWidgetInfo advWidgetInfo, View view, Renderer renderer, DropListener dropListener) {
            OnWidgetConfigured listener = new DesktopController$18$6(this, renderer);
            AdvWidgetInfo addedInfo = this$0.mAdvWidgetManager.addNewWidget(advWidgetInfo.getPackageName(), advWidgetInfo.getClassName(), listener);
            // When the manager returns no widget now, the drop rect is kept so placement can
            // happen later.
            if (addedInfo != null) {
                DesktopItem desktopItem = new DesktopItem(addedInfo, this$0.mHintDesktopRect);
                this$0.mResizeAllowedItem = desktopItem;
                this$0.startRenderer(renderer, this$0.mHintDesktopRect, this$0.mModelManager.addItemAtHint(desktopItem));
            } else {
                this$0.mDropDesktopRect = new DesktopRect();
                this$0.mDropDesktopRect.set(this$0.mHintDesktopRect);
            }
        }

    }
