package com.sonyericsson.home.layer.folder;

import android.graphics.Rect;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.grid.GridRect;
import com.sonyericsson.grid.GridSize;
import com.sonyericsson.paneview.PaneLocation;
import com.sonyericsson.util.RectPool;

/**
 * Maps item positions in a folder to cells of a grid with a fixed number of columns and unbounded
 * rows.
 */
public class FolderLocator {

    private final boolean mDoMirror;
    private final int mCellWidth;
    private final int mCellHeight;

    private final GridRect mTmpGridRect = new GridRect();

    private Grid mGrid;
    private FolderModelManager mHintManager;
    private OnGridChangedListener mOnGridChangedListener;

    /**
     * Creates a new {@link FolderLocator} object.
     * @param hintManager The {@link FolderModelManager} to get hint positions
     *            from.
     * @param cellWidth The width of a grid cell.
     * @param cellHeight The height of a grid cell.
     * @param doMirror If true, mirrors the grid, as is useful for right-to-left languages.
     */
    public FolderLocator(FolderModelManager hintManager, int cellWidth, int cellHeight,
            boolean doMirror) {
        mHintManager = hintManager;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mDoMirror = doMirror;
    }

    /**
     * Sets a {@link OnGridChangedListener} to notify when the grid changes.
     * @param onGridChangedListener The listener to use.
     */
    public void setOnGridChangedListener(OnGridChangedListener onGridChangedListener) {
        mOnGridChangedListener = onGridChangedListener;
    }

    /**
     * Sets the number of folder grid cols. To be called after folder view has
     * been measured.
     * @param cols Number of columns.
     */
    public void setGridCols(int cols) {
        // The grid is only rebuilt, and the listener only told, when the column count changes.
        if (mGrid == null || mGrid.getNumCols() != cols) {
            GridSize gridSize = new GridSize();
            gridSize.cols = cols;
            gridSize.rows = Integer.MAX_VALUE;
            mGrid = new Grid(mCellWidth, mCellHeight, gridSize);
            if (mOnGridChangedListener != null) {
                mOnGridChangedListener.onGridChanged();
            }
        }
    }

    public int getCellWidth() {
        return mCellWidth;
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    /**
     * Gets a location for an item at the given position in the folder.
     * @param position The item.
     * @param outPlacement Outputs the location.
     */
    public void getLocation(int position, PaneLocation outPlacement) {
        // Before setGridCols has been called, outPlacement is left untouched.
        if (mGrid == null) {
            return;
        }
        int hintPosition = mHintManager.getHintPosition();
        // Items at or after the hint move one cell on, which leaves the hint cell empty. For
        // example, with hint 2, positions 0 and 1 stay and position 2 goes to cell 3.
        if (hintPosition != FolderModelManager.HINT_POSITION_NO_HINT
                && hintPosition <= position) {
            position++;
        }
        mTmpGridRect.colSpan = 1;
        mTmpGridRect.rowSpan = 1;
        if (!mDoMirror) {
            mTmpGridRect.col = position % mGrid.getNumCols();
        } else {
            // Mirrored columns run right to left. For example, with 4 columns, position 5 lands in
            // column 2 of row 1.
            mTmpGridRect.col = mGrid.getNumCols() - (position % mGrid.getNumCols()) - 1;
        }
        mTmpGridRect.row = position / mGrid.getNumCols();
        Rect rect = RectPool.obtainRect();
        mGrid.calculateRect(mTmpGridRect, rect);
        outPlacement.drawRect.set(rect);
        outPlacement.pane = 0;
        RectPool.recycleRect(rect);
    }

    /**
     * Gets the grid.
     * @return The grid.
     */
    public Grid getGrid() {
        return mGrid;
    }

    /**
     * Gets the hint position for a rectangle (in folder view coordinates).
     * @param rect The rectangle.
     * @return The hint position.
     */
    public int getHintPosition(Rect rect) {
        // Reverses the mirroring but not the hint shift. Requires setGridCols to have been called
        // first.
        mGrid.fitRectToGridRect(rect, mTmpGridRect);
        int position;
        if (!mDoMirror) {
            position = mTmpGridRect.row * mGrid.getNumCols() + mTmpGridRect.col;
        } else {
            position = mTmpGridRect.row * mGrid.getNumCols() + (mGrid.getNumCols()
                    - mTmpGridRect.col - 1);
        }
        return position;
    }

    /**
     * A listener for when the grid used by this locator changes.
     */
    interface OnGridChangedListener {
        /**
         * Called when the grid changes.
         */
        void onGridChanged();
    }
}
