/*
 * Shows a resize frame around a resizable widget on the desktop and turns touch drags on the pane
 * into resizes measured in grid cells. addResizeFrameToViewIfNeeded builds the frame from the
 * provider's minimum sizes and adds it to the model as its own item. onMotionEvent then sends each
 * gesture through handleTouchDown on down and handleResize on move, up and cancel, and these share
 * the down point, the accumulated cell rect and mIsResizeOngoing. During a drag the auto-move
 * manager pushes neighbouring items aside, and each edge of the target only moves where
 * isViewPlaceableInLocation accepts the new location. On up or cancel, the final snap and any
 * storage write are posted to the handler.
 */
package com.sonyericsson.home.layer.desktop;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import com.sonyericsson.animation.ScaleAlphaRenderer;
import com.sonyericsson.grid.Grid;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.ResizeFrameInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.LayerRendererFactory;
import com.sonyericsson.home.widget.AdvWidgetManager;
import com.sonyericsson.home.widget.AdvWidgetRoot;
import com.sonyericsson.home.widget.HomeAppWidgetHostView;
import com.sonyericsson.paneview.InterceptingPaneView;

/**
 * Mainly Responsible for resizing AppWidgets.
 */
public class DesktopResizeFrameController implements InterceptingPaneView.PaneViewMotionEventListener {

    private final DesktopModelManager mModelManager;

    private final DesktopAdapter mAdapter;

    /**
     * Scratch pixel rect that receives Grid.calculateRect output in both handleResize and
     * isViewPlaceableInLocation; each call overwrites the previous result.
     */
    private final Rect mCandidateTargetRect = new Rect();

    /**
     * Pane coordinates of the touch down that started the resize; handleResize passes the total
     * offset from this point, not the change since the last event.
     */
    private int mXDown;

    private int mYDown;

    /**
     * Not final because setGrid can replace it; the frame view takes its cell width and height
     * only when it is created.
     */
    private Grid mGrid;

    private final InterceptingPaneView mPaneView;

    /**
     * Target location captured at touch down; after the gesture it decides whether the model must
     * be written to storage.
     */
    private final DesktopRect mInitialTargetDesktopRect = new DesktopRect();

    /**
     * Cell rect that collects the frame's cell deltas over the whole gesture; it is reset to the
     * initial target location on each accepted down.
     */
    private final DesktopRect mResizeFrameRect = new DesktopRect();

    /**
     * Null while no frame is shown; every public method except updateResizeFrame checks this
     * before use.
     */
    private DesktopResizeFrameView mResizeFrameView;

    private final DesktopAutoMoveManager mAutoMoveManager;

    private final LayerRendererFactory mRendererFactory;

    private final AdvWidgetManager mAdvWidgetManager;

    private final Handler mHandler = new Handler();

    /**
     * True from a down that hit a frame border until the matching up or cancel; while it is set,
     * removeResizeFrameIfNeeded keeps the frame.
     */
    private boolean mIsResizeOngoing = false;

/**
 * Registered in handleTouchDown. When auto-move places the dragged rect, the frame's target
 * location is overwritten with it and relaid out; the other callbacks only refresh the adapter.
 */
private final DesktopAutoMoveManager.Listener mAutoMoveListener = new DesktopAutoMoveManager.Listener() {
    @Override
    public void onItemsMoved(final DesktopRect draggedRect) {
        mResizeFrameView.getTargetDesktopRect().set(draggedRect);
        mResizeFrameView.getTargetView().requestLayout();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemsRestored(final boolean forced) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemsSaved(final int paneIndex) {
        mAdapter.notifyDataSetChanged();
    }
};

    /**
     * Sole constructor.
     *
     * @param adapter The DesktopAdapter
     * @param modelManager The DesktopModelManager
     * @param manager The DesktopAutoMoveManager that will enable the views to be moved at all times
     * @param grid The Grid of the desktop
     * @param paneView the pane view which holds the panes
     * @param rendererFactory The renderer factory
     * @param advWidgetManager AdvWidgetManager
     */
    public DesktopResizeFrameController(final DesktopAdapter adapter,
            final DesktopModelManager modelManager, final DesktopAutoMoveManager manager,
            final Grid grid, final InterceptingPaneView paneView, final LayerRendererFactory rendererFactory,
            final AdvWidgetManager advWidgetManager) {
        mAdapter = adapter;
        mModelManager = modelManager;
        mAutoMoveManager = manager;
        mGrid = grid;
        mPaneView = paneView;
        mRendererFactory = rendererFactory;
        mAdvWidgetManager = advWidgetManager;

        // The controller receives pane touch events from here on; onDestroy unregisters it.
        mPaneView.setPaneViewMotionEventListener(this);
    }

    public void onDestroy() {
        mModelManager.removeResizeFrame();
        mResizeFrameView = null;
        mIsResizeOngoing = false;
        // Drops any snap runnable still posted by an up or cancel, so it cannot run after the
        // frame is gone.
        mHandler.removeCallbacksAndMessages(null);

        mPaneView.setPaneViewMotionEventListener(null);
    }

    /**
     * Add a resize frame (to make sure we have one and only one) to the desktop
     * to resize the content view.
     * If there is a HomeAppWidgetHostView or AdvWidgetRoot given, a resize frame
     * will be added only if its provider allows resizing.
     *
     * @param contentView The content view.
     * @see ResizeFrameInfo
     */
    public void addResizeFrameToViewIfNeeded(final View contentView) {
        // Starts at RESIZE_NONE, so a view that is neither widget type, or has no provider info,
        // never gets a frame.
        int resizeMode = AppWidgetProviderInfo.RESIZE_NONE;
        AppWidgetProviderInfo appInfo = null;
        Rect padding = null;

        // If have an AppWidget associated.
        if (contentView instanceof HomeAppWidgetHostView) {
            HomeAppWidgetHostView hostView = (HomeAppWidgetHostView) contentView;
            appInfo = hostView.getAppWidgetInfo();
            if (appInfo != null) {
                // Only standard host views get default padding; for adv widgets padding stays null
                // and their minimums are not padded.
                padding = AppWidgetHostView.getDefaultPaddingForWidget(contentView.getContext(),
                        appInfo.provider, null);
            }
        } else if (contentView instanceof AdvWidgetRoot) {
            appInfo = getAppAdvWidgetInfo((AdvWidgetRoot) contentView);
        }

        if (appInfo != null) {
            resizeMode = appInfo.resizeMode;
        }

        // If resizable.
        if (resizeMode != AppWidgetProviderInfo.RESIZE_NONE) {
            // A frame is only added when the view maps to a model item that has a location.
            Info info = AdapterHelper.getInfoFromView(contentView);
            DesktopRect contentRect = null;
            if (info != null) {
                DesktopItem contentItem = mModelManager.get(info);
                if (contentItem != null) {
                    contentRect = contentItem.getLocation();
                }
            }

            if (contentRect != null) {

                // Example: minWidth 250, minResizeWidth 100 with horizontal resizing gives 100; a
                // minResizeWidth of 0 or of 250 or more keeps 250. Padding of 8 left and 8 right
                // then makes it 116.
                int minWidth = appInfo.minWidth;
                int minHeight = appInfo.minHeight;
                if ((resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0
                        && appInfo.minResizeWidth > 0 && appInfo.minResizeWidth < minWidth) {
                    minWidth = appInfo.minResizeWidth;
                }
                if ((resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0
                        && appInfo.minResizeHeight > 0 && appInfo.minResizeHeight < minHeight) {
                    minHeight = appInfo.minResizeHeight;
                }
                if (padding != null) {
                    minWidth += (padding.left + padding.right);
                    minHeight += (padding.top + padding.bottom);
                }

                final DesktopResizeFrameView resizeFrameView = new DesktopResizeFrameView(
                        mPaneView.getContext(), mPaneView,
                        mGrid.getCellWidth(), mGrid.getCellHeight(), contentView, contentRect, resizeMode,
                        minWidth, minHeight, padding);
                resizeFrameView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                mResizeFrameView = resizeFrameView;

                // Removing the old frame before adding keeps at most one frame in the model.
                mModelManager.removeResizeFrame();
                Info info2 = new ResizeFrameInfo(resizeFrameView);

                // The model index of the new frame item lets the renderer factory attach the add
                // animation to that item.
                int index = mModelManager.addResizeFrame(info2, mPaneView.getCurrentPane());

                ScaleAlphaRenderer renderer = ScaleAlphaRenderer.obtain();
                renderer.setProperties(300, new AccelerateInterpolator(1.5f), 0, 0xFF, 1f, 1f);
                mRendererFactory.setNextAddRenderer(renderer, index);

                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the resize frame.<br>
     * Should be called explicitly when the dimensions or properties of the
     * Grid changes.
     */
    public void updateResizeFrame() {
        // Call only while hasResizeFrame() is true; the frame view is used here without a null
        // check.
        mResizeFrameView.snapToTarget();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adv widget providers give sizes in cells, which are turned into pixels in a new object. For
     * example, a minWidth of 2 cells with 80-pixel cells gives 160. Returns null when the view has
     * no info or the manager has no provider info for it.
     */
    private AppWidgetProviderInfo getAppAdvWidgetInfo(final AdvWidgetRoot contentView) {
        AppWidgetProviderInfo appInfo;
        // The cast assumes the info of an AdvWidgetRoot is always an AdvWidgetInfo.
        AdvWidgetInfo info = (AdvWidgetInfo) AdapterHelper.getInfoFromView(contentView);
        AppWidgetProviderInfo advInfo = info == null ? null : mAdvWidgetManager.getAppWidgetInfo(info);
        if (advInfo != null) {
            appInfo = new AppWidgetProviderInfo();
            appInfo.resizeMode = advInfo.resizeMode;
            appInfo.minWidth = advInfo.minWidth * mGrid.getCellWidth();
            appInfo.minHeight = advInfo.minHeight * mGrid.getCellHeight();
            appInfo.minResizeWidth = advInfo.minResizeWidth * mGrid.getCellWidth();
            appInfo.minResizeHeight = advInfo.minResizeHeight * mGrid.getCellHeight();
        } else {
            appInfo = null;
        }
        return appInfo;
    }

    /**
     * If present and no resize is ongoing, removes the resize frame from the desktop.<br>
     * Also removes it from the model.
     */
    public void removeResizeFrameIfNeeded() {
        if (mResizeFrameView != null && !mIsResizeOngoing) {
            mResizeFrameView = null;
            mModelManager.removeResizeFrame();
            // Tells the renderer factory to skip one coming delete-renderer request, namely the
            // one for the frame item just removed.
            mRendererFactory.ignoreNextGetDeleteRenderer(1);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tell if a view is resizeable.
     *
     * @param view The view.
     * @return true if the view is resizeable, false otherwise.
     */
    public boolean isViewResizeable(final View view) {
        // Checks only the provider's resize mode, not whether the view has a model item, so this
        // can return true where addResizeFrameToViewIfNeeded would still add no frame.
        AppWidgetProviderInfo appInfo = null;

        if (view instanceof HomeAppWidgetHostView) {
            HomeAppWidgetHostView hostView = (HomeAppWidgetHostView) view;
            appInfo = hostView.getAppWidgetInfo();
        } else if (view instanceof AdvWidgetRoot) {
            appInfo = getAppAdvWidgetInfo((AdvWidgetRoot) view);
        }

        return appInfo != null && appInfo.resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
    }

    /**
     * If the current resize frame exists.
     *
     * @return true if the current resize frame exists,
     *         false if not.
     */
    public boolean hasResizeFrame() {
        return mResizeFrameView != null;
    }

    /**
     * @param view A view.
     * @return true if the resize frame is associated to the view given
     *         false if the resize frame is not associated to the view given or no
     *         resize frame exists.
     */
    public boolean hasResizeFrameAssociatedToView(final View view) {
        // Reference comparison: only the exact view that the frame was built for matches.
        return mResizeFrameView != null && mResizeFrameView.getTargetView() == view;
    }

    /**
     * This method is called each time a {@link MotionEvent} happens onto the
     * {@link com.sonyericsson.paneview.PaneView}.
     * This is used in order to let the DesktopResizeFrameController intercept
     * resize related events on the PaneView.
     *
     * @param event The event.
     *
     * @return true if the event has been consumed, false otherwise.
     */
    @Override
    public boolean onMotionEvent(final MotionEvent event) {
        // With no frame, every event is left unconsumed for the pane.
        boolean eventConsumed = false;
        if (mResizeFrameView != null) {
            final int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down is consumed only when it hits a frame border; any other down goes to the
                // pane and starts no resize.
                eventConsumed = handleTouchDown(event);
                if (eventConsumed) {
                    mIsResizeOngoing = true;
                    //initializing resize frame rect
                    mInitialTargetDesktopRect.set(mResizeFrameView.getTargetDesktopRect());
                    mResizeFrameRect.set(mInitialTargetDesktopRect);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mIsResizeOngoing) {
                    // Keeps the current frame in a local so the posted runnable snaps the same
                    // frame even if the field is changed before it runs.
                    final DesktopResizeFrameView frameToBeSnapped = mResizeFrameView;
                    // The up or cancel is still applied as a final resize step, which also resets
                    // the auto-move manager.
                    handleResize(event);
                    eventConsumed = true;
                    mIsResizeOngoing = false;
                    mAdapter.notifyDataSetChanged();
                    // Snapping and saving are put off to a later turn of the message loop, after
                    // the adapter refresh above.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            frameToBeSnapped.snapToTarget();

                            DesktopRect newDesktopRect = frameToBeSnapped.getTargetDesktopRect();
                            // Storage is written only when the snapped location differs from the
                            // one captured at down.
                            if (!newDesktopRect.equals(mInitialTargetDesktopRect)) {
                                mModelManager.writeToStorage();
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsResizeOngoing) {
                    handleResize(event);
                    eventConsumed = true;
                    mAdapter.notifyDataSetChanged();
                }
                break;
                default:
                    break;
            }
        }
        return eventConsumed;
    }

    /**
     * On MotionEvent.ACTION_DOWN event, check if we touched the resize frame
     * and begin a resize if we touched its border.
     *
     * @param event The motion event.
     * @return true if a resize has started, false otherwise.
     */
    private boolean handleTouchDown(final MotionEvent event) {
        boolean eventConsumed = false;
        // The hit rect is in the pane's coordinates, so the touch is made relative to the frame
        // before the border test; with x 300 and a frame left of 250, rX is 50.
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Touch down inside the frame
        Rect rect = new Rect();
        mResizeFrameView.getHitRect(rect);
        if (rect.contains(x, y)) {
            int rX = x - mResizeFrameView.getLeft();
            int rY = y - mResizeFrameView.getTop();
            if (mResizeFrameView.beginResizeIfBorderTouched(rX, rY)) {
                mXDown = x;
                mYDown = y;
                eventConsumed = true;
                View view = mResizeFrameView.getTargetView();
                Info info = AdapterHelper.getInfoFromView(view);
                // Auto-move starts from the down point on the current pane, the resized item
                // itself is taken out of its set so it is not pushed aside, and the listener is
                // hooked up.
                mAutoMoveManager.init(x, y, mPaneView.getCurrentPane());
                mAutoMoveManager.remove(mModelManager.get(info));
                mAutoMoveManager.registerListener(mAutoMoveListener);
            }
        }
        return eventConsumed;
    }

    /**
     * Handle resize according to the MotionEvent happening.
     *@param event The Motion Event.
     */
    private void handleResize(final MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // The frame resizes by the total offset from the down point and then reports the change in
        // whole cells through getTargetDeltaCellRect.
        mResizeFrameView.resize(x - mXDown, y - mYDown);

        View view = mResizeFrameView.getTargetView();
        int minWidth = mResizeFrameView.getTargetMinWidth();
        int minHeight = mResizeFrameView.getTargetMinHeight();
        DesktopRect location = mResizeFrameView.getTargetDesktopRect();
        DesktopRect restoreLocation = new DesktopRect();

        Rect deltaDesktopRect = mResizeFrameView.getTargetDeltaCellRect();
        // Adds this step's cell delta to the gesture's accumulated rect; the copy in
        // restoreLocation is the candidate that neighbours are rearranged around.
        mGrid.addDeltaToGridRect(deltaDesktopRect, mResizeFrameRect);
        restoreLocation.set(mResizeFrameRect);
        mGrid.calculateRect(restoreLocation, mCandidateTargetRect);

        // If the candidate is narrower in pixels than the minimum, the current column range is
        // used for rearranging; the same holds for rows below.
        if (mCandidateTargetRect.width() < minWidth) {
            restoreLocation.col = location.col;
            restoreLocation.colSpan = location.colSpan;
        }
        if (mCandidateTargetRect.height() < minHeight) {
            restoreLocation.row = location.row;
            restoreLocation.rowSpan = location.rowSpan;
        }

        // check for re-arrangements
        switch (event.getAction()) {
        case MotionEvent.ACTION_CANCEL:
            mAutoMoveManager.restoreLocations(true);
        case MotionEvent.ACTION_UP:
            mAutoMoveManager.reset();
            break;
        case MotionEvent.ACTION_MOVE:
            mAutoMoveManager.reArrangeItems(x, y, restoreLocation);
            break;
        default:
            break;
        }

        // restoreLocation is reused: it starts again from the current location so each edge change
        // below can be tried and kept or undone on its own.
        restoreLocation.set(location);

        // A left delta moves the left edge and changes the span by the same amount: col 2, span 2
        // with a delta of 1 becomes col 1, span 3. If that cannot be placed, only this edge is
        // undone, and the edges checked after it still build on any earlier edges that were kept.
        if (deltaDesktopRect.left != 0) {
            restoreLocation.col -= deltaDesktopRect.left;
            restoreLocation.colSpan += deltaDesktopRect.left;
            if (!isViewPlaceableInLocation(view, minWidth, minHeight, restoreLocation)) {
                restoreLocation.col += deltaDesktopRect.left;
                restoreLocation.colSpan -= deltaDesktopRect.left;
            }
        }

        if (deltaDesktopRect.right != 0) {
            restoreLocation.colSpan += deltaDesktopRect.right;
            if (!isViewPlaceableInLocation(view, minWidth, minHeight, restoreLocation)) {
                restoreLocation.colSpan -= deltaDesktopRect.right;
            }
        }

        if (deltaDesktopRect.top != 0) {
            restoreLocation.row -= deltaDesktopRect.top;
            restoreLocation.rowSpan += deltaDesktopRect.top;
            if (!isViewPlaceableInLocation(view, minWidth, minHeight, restoreLocation)) {
                restoreLocation.row += deltaDesktopRect.top;
                restoreLocation.rowSpan -= deltaDesktopRect.top;
            }
        }

        if (deltaDesktopRect.bottom != 0) {
            restoreLocation.rowSpan += deltaDesktopRect.bottom;
            if (!isViewPlaceableInLocation(view, minWidth, minHeight, restoreLocation)) {
                restoreLocation.rowSpan -= deltaDesktopRect.bottom;
            }
        }

        // location is the frame's own target rect, so writing it changes the frame's target;
        // layout is requested only when something changed.
        if (!restoreLocation.equals(location)) {
            location.set(restoreLocation);
            view.requestLayout();
        }
    }

    private boolean isViewPlaceableInLocation(final View view, final int minWidth,
            final int minHeight, final DesktopRect location) {
        // Highest start cell that keeps the span inside the grid: with 4 columns and a span of 3,
        // col may be 0 or 1.
        final int MAX_CELL_X = mGrid.getNumCols() - location.colSpan;
        final int MAX_CELL_Y = mGrid.getNumRows() - location.rowSpan;

        boolean success = location.colSpan > 0 && location.rowSpan > 0 && location.col >= 0
            && location.col <= MAX_CELL_X && location.row >= 0 && location.row <= MAX_CELL_Y;
        if (success) {

            // A view with no model item is never placeable. The overlap check leaves out the item
            // itself, the resize frame and the hint item, and looks only at items on the same
            // pane.
            Info info = AdapterHelper.getInfoFromView(view);
            DesktopItem itemToBeMoved = null;
            if (info != null) {
                itemToBeMoved = mModelManager.get(info);
            }
            if (itemToBeMoved != null) {
                DesktopItem resizeFrameItem = mModelManager.getResizeFrameItem();
                DesktopItem hintItem = mModelManager.getHintItem();
                for (int i = 0; i < mModelManager.size(); i++) {
                    DesktopItem item = mModelManager.get(i);
                    if (item.getLocation().pane == location.pane
                            && item != itemToBeMoved
                            && item != resizeFrameItem
                            && item != hintItem
                            && item.getLocation().overlaps(location)) {
                        success = false;
                        break;
                    }
                }
            } else {
                success = false;
            }
        }

        if (success) {
            // The location also has to be at least the minimum size in pixels; this overwrites the
            // shared scratch rect.
            mGrid.calculateRect(location, mCandidateTargetRect);
            success = mCandidateTargetRect.width() >= minWidth
                && mCandidateTargetRect.height() >= minHeight;
        }

        return success;
    }

    /**
     * Sets the grid.
     *
     * @param grid The grid.
     */
    public void setGrid(final Grid grid) {
        // Only swaps the grid reference; the frame view keeps the cell size it was created with,
        // and updateResizeFrame re-snaps it.
        mGrid = grid;
    }
}
