/*
 * Lays out the dynamic stage's shortcuts as one strip whose length follows the item count, plus
 * one extra slot while an item is being transferred in. The transfer callbacks set
 * mNumberOfItemsInTransfer. updateContentSize then picks a grid through updateGrid and setGridType
 * and resizes the page view to fit. Item positions are centred on the strip around that same
 * count. Touch events reach children only while touch is enabled, and events a child handles are
 * also fed to the down-up swipe detector.
 */
package com.velnenor.home.stage.dynamic;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.StageGridHandler;
import com.velnenor.home.stage.StageUtils;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.LayoutUtils;

/**
 * A view with the shortcuts on the stage in the dynamic layout.
 */
public final class DynamicStageView extends StageView implements Scene.Touchable.Dispatcher {

    /** Default stage grid. */
    private static final int GRID_TYPE_DEFAULT = 0;

    /** Grid aligned with the desktop grid. */
    private static final int GRID_TYPE_DESKTOP_ALIGNED = 1;

    /** No grid type selected; the grid is left unchanged. */
    private static final int GRID_TYPE_UNDEFINED = 2;

    /** See {@link GridData}. */
    public GridData mDesktopGrid;

    /**
     * Starts as undefined, so the first setGridType call with a real type always builds a grid.
     * updateSize resets it to undefined so the next update rebuilds the grid.
     */
    private int mCurrentGridType = GRID_TYPE_UNDEFINED;
    /**
     * Upper bound on the items, read from resources. updateContentSize leaves everything unchanged
     * when the items plus any transfer exceed it.
     */
    private int mMaxAllowedNumberOfItems;
    /**
     * Cap for the desktop-aligned grid. It is the smaller of the desktop grid's columns
     * (horizontal) or rows (vertical) and mMaxAllowedNumberOfItems, or 0 without a desktop grid.
     */
    private int mMaxAllowedNumberOfItemsForLargeGrid;
    private boolean mIsLargeGridAllowed = true;
    /**
     * Either 0 or 1: an item being dragged in counts here, so the strip makes room for it before
     * the drop.
     */
    private int mNumberOfItemsInTransfer;
    /**
     * Cached thickness of the stage across the strip, used as the cross size for both this view
     * and the page view.
     */
    private float mStageBreadth;
    private boolean mTouchEnabled;
    private final DownUpSwipeGestureDetector mDownUpSwipeGestureDetector;

    /**
     * Attached to every page made by createPage, so adding an item resizes the content.
     */
    private final PageView.PageItemViewAddedListener mPageItemViewAddedListener = new PageView.PageItemViewAddedListener() {
        @Override
        public void onPageItemViewAdded() {
            updateContentSize();
        }
    };

    /**
     * Constructor.
     * @param scene The scene which this view is contained in.
     * @param grid The stage grid.
     * @param context The user settings.
     * @param downUpSwipeGestureDetector Listener that accepts up down swipe gestures.
     */
    public DynamicStageView(Scene scene, Grid grid, UserSettings context, DownUpSwipeGestureDetector downUpSwipeGestureDetector) {
        super(scene, grid, context);
        mDownUpSwipeGestureDetector = downUpSwipeGestureDetector;
        updateResourceValues();
        updateStageBreadth();
    }

    @Override
    public PageView createPage(Scene scene, int pageId, float width, float height, float pageSpacing, float nbrOfTouchAreaRows) {
        PageView pageView = super.createPage(scene, pageId, width, height, pageSpacing, nbrOfTouchAreaRows);
        pageView.mPageItemViewAddedListener = mPageItemViewAddedListener;
        return pageView;
    }

    /**
     * Updates the resource values.
     */
    public void updateResourceValues() {
        Resources resources = getScene().getContext().getResources();
        mMaxAllowedNumberOfItems = resources.getInteger(R.integer.max_stage_items_dynamic);

        // mDesktopGrid is a public field that may still be null. In that case the cap becomes 0,
        // which stops updateGrid from ever choosing the desktop-aligned grid.
        if (mDesktopGrid != null) {
            int maxForGrid;
            if (isHorizontal()) {
                maxForGrid = mDesktopGrid.columns;
            } else {
                maxForGrid = mDesktopGrid.rows;
            }
            mMaxAllowedNumberOfItemsForLargeGrid = Math.min(maxForGrid, mMaxAllowedNumberOfItems);
        } else {
            mMaxAllowedNumberOfItemsForLargeGrid = 0;
        }

        mIsLargeGridAllowed = resources.getBoolean(R.bool.stage_allow_desktop_aligned_grid);
    }

    /**
     * Updates and caches the breadth of the stage.
     */
    public void updateStageBreadth() {
        // Orientation 0 takes the cell width as the breadth, any other orientation the cell
        // height. The resource fallback follows the same split when mGrid is null.
        boolean horizontalGrid = StageUtils.getCurrentStageOrientation(mScene) == 0;
        float stageBreadth;
        if (mGrid != null) {
            stageBreadth = horizontalGrid
                    ? mGrid.mCellWidth
                    : mGrid.mCellHeight;
        } else {
            Resources resources = getScene().getContext().getResources();
            if (horizontalGrid) {
                stageBreadth = resources
                        .getDimensionPixelSize(R.dimen.stage_vertical_cell_width);
            } else {
                stageBreadth = LayoutUtils.isLandscapeScene(mScene)
                        ? resources.getDimensionPixelSize(R.dimen.stage_horizontal_default_landscape_cell_height)
                        : resources.getDimensionPixelSize(R.dimen.stage_horizontal_default_portrait_cell_height);
            }
        }
        mStageBreadth = stageBreadth;
    }

    @Override
    public void onPageItemViewAdded(PageItemView view) {
        updateContentSize();
    }

    @Override
    public void pageViewResized() {
        updateContentSize();
    }

    @Override
    public void prepareForIncomingTransfer() {
        if (mAdapter == null || mAdapter.getItemCount() == mMaxAllowedNumberOfItems) {
            // There is no room for the item to be transferred, so
            // mNumberOfItemsInTransfer is left unchanged.
            return;
        }

        // Reserving the slot here lets updateContentSize widen the strip, and possibly switch
        // grids, before the item is dropped.
        mNumberOfItemsInTransfer = 1;
        updateContentSize();
    }

    @Override
    public void prepareForDrop() {
        // We are about to drop the item onto the stage, make sure
        // indicate that it is no longer in transfer.
        mNumberOfItemsInTransfer = 0;
    }

    @Override
    public void cleanupAfterTransfer() {
        // Clearing the count before resizing shrinks the strip back by the reserved slot.
        mNumberOfItemsInTransfer = 0;
        updateContentSize();
    }

    @Override
    public void updateContentSize() {
        if (mAdapter == null) {
            return;
        }
        int numberOfItems = mAdapter.getItemCount() + mNumberOfItemsInTransfer;
        // Above the limit, the current grid and sizes are kept as they are.
        if (numberOfItems > mMaxAllowedNumberOfItems) {
            return;
        }
        // The grid has to be settled first, because the sizes below read mGrid's cell sizes.
        updateGrid();

        // Make all page items visible
        PageView pageView = mPageView;
        int len = pageView.mPageItems.getNbrChildren();
        for (int i = 0; i < len; i++) {
            pageView.mPageItems.getChild(i).setVisible(true);
        }

        if (isHorizontal()) {
            // For example, 4 items plus one in transfer with a cell width of 100 give a strip 500
            // wide and mStageBreadth tall.
            mPageView.setSize(numberOfItems * mGrid.mCellWidth, mStageBreadth);
        } else {
            mPageView.setSize(mStageBreadth, numberOfItems * mGrid.mCellHeight);
        }
        Layouter.snapToPixelByFloor(mPageView);
    }

    @Override
    public void onContentChanged() {
        // Refreshes the grid before the base handling runs, so that handling sees the grid that
        // matches the current item count.
        updateGrid();
        super.onContentChanged();
    }

    @Override
    public void updateSize() {
        updateResourceValues();
        updateStageBreadth();
        // Forces the next setGridType call to rebuild the grid, because the limits and breadth
        // were just reloaded.
        mCurrentGridType = GRID_TYPE_UNDEFINED;
        if (isHorizontal()) {
            setSize(getScene().getWidth(), mStageBreadth);
        } else {
            setSize(mStageBreadth, mGrid.mCellHeight * mGrid.mRows);
        }
    }

    @Override
    public int calculatePageItemPositionX(Grid grid, PageLocation location) {
        int numRows; // That is the number of items placed on the mAxis.
        if (isHorizontal() && mAdapter != null) {
            numRows = mAdapter.getItemCount() + mNumberOfItemsInTransfer;
        } else {
            numRows = grid.mCols;
        }
        int cellWidth = grid.mCellWidth;
        // Centres the strip on the origin: with 5 slots and a cell width of 100, col 0 gives
        // round(100 * -2.5) = -250, and a colSpan of 1 adds 50, putting the item's centre at -200.
        int x = Math.round(cellWidth * (location.col - numRows * 0.5f));
        x += location.colSpan * cellWidth / 2;
        return x;
    }

    @Override
    public int calculatePageItemPositionY(Grid grid, PageLocation location) {
        int numRows; // That is the number of items placed on the mAxis.
        // Mirrors the X calculation: only a vertical stage uses the live item count, otherwise the
        // grid's row count.
        if (!isHorizontal() && mAdapter != null) {
            numRows = mAdapter.getItemCount() + mNumberOfItemsInTransfer;
        } else {
            numRows = grid.mRows;
        }
        int cellHeight = grid.mCellHeight;

        int y = Math.round(cellHeight * (location.row - numRows * 0.5f));
        y += location.rowSpan * cellHeight / 2;
        return y;
    }

    /**
     * Update the grid of this page. This is done depending on the number of
     * items, including any item in transfer.
     */
    public void updateGrid() {
        if (mAdapter == null) {
            return;
        }
        int numberOfItems = mAdapter.getItemCount() + mNumberOfItemsInTransfer;
        // The desktop-aligned grid needs the resource flag, an item count within its cap, and a
        // desktop grid. For example, with a cap of 4, five items fall back to the default grid.
        boolean canUseLargeGrid = mIsLargeGridAllowed
                && numberOfItems <= mMaxAllowedNumberOfItemsForLargeGrid;
        if (canUseLargeGrid && mDesktopGrid != null) {
            setGridType(GRID_TYPE_DESKTOP_ALIGNED);
        } else {
            setGridType(GRID_TYPE_DEFAULT);
        }
    }

    @SuppressLint("SwitchIntDef")
    private void setGridType(int gridType) {
        // Rebuilding is skipped when the type is unchanged. UNDEFINED is only recorded and never
        // applied.
        if (gridType != mCurrentGridType && gridType != GRID_TYPE_UNDEFINED) {
            Grid newGrid;
            switch (gridType) {
            case GRID_TYPE_DESKTOP_ALIGNED: {
                Scene scene = getScene();
                Resources resources = scene.getContext().getResources();
                int columns;
                int rows;
                int cellWidth;
                int cellHeight;
                // Any orientation other than 0 takes the desktop columns and the desktop cell
                // width for the scene's orientation, with rows from resources and the cell height
                // from the stage data. Orientation 0 takes the desktop rows and the fixed vertical
                // cell sizes.
                if (StageUtils.getCurrentStageOrientation(scene) != 0) {
                    columns = mDesktopGrid.columns;
                    rows = resources.getInteger(R.integer.stage_horizontal_grid_rows);
                    if (LayoutUtils.isLandscapeScene(scene)) {
                        cellWidth = mDesktopGrid.cellWidthLand;
                        cellHeight = mDesktopGrid.stageData.mHorizontalDefaultLandscapeGrid.mCellHeight;
                    } else {
                        cellWidth = mDesktopGrid.cellWidthPort;
                        cellHeight = mDesktopGrid.stageData.mHorizontalDefaultPortraitGrid.mCellHeight;
                    }
                } else {
                    columns = resources.getInteger(R.integer.stage_vertical_grid_columns);
                    rows = mDesktopGrid.rows;
                    cellWidth = resources.getDimensionPixelSize(R.dimen.stage_vertical_cell_width);
                    cellHeight = resources.getDimensionPixelSize(R.dimen.stage_vertical_cell_height);
                }
                newGrid = new Grid(columns, rows, cellWidth, cellHeight);
                break;
            }
            default:
                newGrid = StageGridHandler.getDefaultStageGrid(getScene(), mDesktopGrid);
            }

            // mGrid is updated in place through set rather than replaced with a new object.
            mGrid.set(newGrid);
        }
        mCurrentGridType = gridType;
    }

    @Override
    public float getHintPivotX() {
        return 0.5f;
    }

    @Override
    public float getHintPivotY() {
        return 0.5f;
    }

    @Override
    public boolean onDispatchTouchEvent(TouchEvent e) {
        // While touch is disabled, no event is passed to the children.
        if (!mTouchEnabled) {
            return false;
        }

        boolean handledByChildren = mScene.dispatchTouchEventToChildren(this, e);

        if (handledByChildren) {
            // The swipe detector only sees events that a child handled.
            mDownUpSwipeGestureDetector.onTouchEvent(e);
        }

        return handledByChildren;
    }

    @Override
    public boolean onDispatchHoverEvent(TouchEvent e) {
        return getScene().dispatchHoverEventToChildren(this, e);
    }

    /**
     * Enables and disables touch event dispatching.
     * @param enabled True if touches should be dispatched.
     */
    public void setTouchEnabled(boolean enabled) {
        if (mTouchEnabled != enabled) {
            if (!enabled) {
                // Disabling cancels any touch in progress on this view before dispatching stops.
                mScene.cancelTouch(this);
            }

            mTouchEnabled = enabled;
        }
    }

    private boolean isHorizontal() {
        return !mIsVertical;
    }
}
