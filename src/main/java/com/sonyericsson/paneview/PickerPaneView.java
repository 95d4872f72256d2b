/*
 * A PaneView for large grids, in which each pane is cols times cellWidth pixels wide and may be
 * narrower than the view. Scrolling uses a spring whose maximum position depends on how many
 * columns the last pane fills. setGridParams must run before layout, because onLayout divides by
 * the cell sizes and the pane width. onLayout builds the gridline points and the maximum position.
 * drawBackplate draws the lines for the current pane and its neighbours, and the optional pane
 * indicator receives the position and maximum on each layout, pane move and data change.
 */
package com.sonyericsson.paneview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.sonyericsson.home.layer.cui.PickerPaneIndicator;
import com.sonyericsson.util.SpringDynamics;

/**
 * Specialized implementation of the pane view for big grids. Will
 * draw gridlines for indications of where icons will snap.
 */
public class PickerPaneView extends PaneView {

    private static final int DEFAULT_GRID_LINES_COLOR = Color.WHITE;
    /**
     * Four floats per line (x0, y0, x1, y1), in the layout that Canvas.drawLines expects.
     */
    private float[] mGridlinePoints;
    private Paint mGridlinesPaint;
    /**
     * -1 until setGridParams runs; drawBackplate skips the grid while rows or cols are not
     * positive.
     */
    private int mGridRows = -1;
    private int mGridCols = -1;
    private int mCellWidth, mCellHeight, mPaneWidth;
    private int mWidth, mHeight;
    private boolean mDrawingGrid;
    private PickerPaneIndicator mPaneIndicator;

    public PickerPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every cast of mPaneDynamics to MySpringDynamics in this class relies on this assignment.
        setPaneDynamics(new MySpringDynamics(context));
    }

    @Override
    protected int positionToPixels(float position) {
        // Example: with a width of 720, a pane width of 600 and position 1, the unmirrored result
        // is 600 and the mirrored one is -600+120 = -480, so position 0 places the pane at the
        // right edge.
        if (!mDoMirror) {
            return Math.round(mPaneWidth * position);
        } else {
            return Math.round(-position * mPaneWidth) + (mWidth - mPaneWidth);
        }
    }

    @Override
    protected void drawBackplate(Canvas canvas) {
        super.drawBackplate(canvas);
        if (!mDrawingGrid || mGridRows <= 0 || mGridCols <= 0) {
            return;
        }
        final int currentPane = getCurrentPane();
        final float position = mPaneDynamics.getPosition();

        // i = -1, 0 and 1 cover the current pane and the panes on either side, which can be
        // visible while scrolling.
        for (int i = -1; i < 2; i++) {
            int x = getPaneXOffset(position, currentPane + i);
            drawGridlines(canvas, x);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mWidth = right - left;
        mHeight = bottom - top;
        // Equals view width over pane width; the float cast keeps the division fractional, so 720
        // and 600 give 1.2.
        mPaneToWidthRatio = 1f + (float) (mWidth - mPaneWidth) / mPaneWidth;

        // Line counts come from integer division; for example, a width of 720 and a cell width of
        // 120 give vertical lines at x = 120 to 720.
        final int vertAmt = mWidth / mCellWidth;
        final int horAmt = mHeight / mCellHeight;
        final int nbrOfLines = vertAmt + horAmt;
        mGridlinePoints = new float[nbrOfLines * 4];

        int ii = 0;
        for (int i = mCellWidth; i <= mWidth; i += mCellWidth) {
            mGridlinePoints[ii++] = i;
            mGridlinePoints[ii++] = 0;
            mGridlinePoints[ii++] = i;
            mGridlinePoints[ii++] = mHeight;
        }

        for (int i = mCellHeight; i < mHeight; i += mCellHeight) {
            mGridlinePoints[ii++] = 0;
            mGridlinePoints[ii++] = i;
            // Horizontal lines span one pane width, not the view width, so they stay inside the
            // translated pane.
            mGridlinePoints[ii++] = mPaneWidth;
            mGridlinePoints[ii++] = i;
        }

        MySpringDynamics springDynamics = (MySpringDynamics)mPaneDynamics;
        // The maximum is recomputed on each layout from the current item count, so the scroll
        // limit follows added or removed items.
        springDynamics.calcMaxPosition(mItemsSorted.size(), mNumberOfPanes, right - left,
                mCellWidth, mGridCols, mGridRows);
        if (mPaneIndicator != null) {
            mPaneIndicator.setPosition(springDynamics.getPosition(), springDynamics.getMaxPosition());
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void updatePanePosition() {
        super.updatePanePosition();
        if (mPaneIndicator != null) {
            MySpringDynamics mySpring = (MySpringDynamics)mPaneDynamics;
            mPaneIndicator.setPosition(mPaneDynamics.getPosition(), mySpring.getMaxPosition());
        }
    }

    @Override
    protected void onDataChanged(boolean startAnimations) {
        super.onDataChanged(startAnimations);
        if (mPaneIndicator != null) {
            mPaneIndicator.setPosition(mPaneDynamics.getPosition(),
                    ((MySpringDynamics) mPaneDynamics).getMaxPosition());
        }
    }

    private void drawGridlines(Canvas canvas, int offset) {
        canvas.save();
        // The translate reuses one point array for every pane, and save/restore keeps the offset
        // from reaching later drawing.
        canvas.translate(offset, 0);
        canvas.drawLines(mGridlinePoints, mGridlinesPaint);
        canvas.restore();
    }

    /**
     * Enables/disables the rendering of the grid.
     * @param enable Enables the grid if true. Otherwise it will be disabled.
     */
    public void setEnableDrawingGridlines(boolean enable) {
        mDrawingGrid = enable;
        if (enable) {
            if (mGridlinesPaint == null) {
                mGridlinesPaint = new Paint();
                mGridlinesPaint.setColor(DEFAULT_GRID_LINES_COLOR);
            }
        } else {
            // Dropping the Paint discards any custom color, so enabling the grid again gives
            // white.
            mGridlinesPaint = null;
        }
    }

    /**
     * Sets the Grid parameters that will control how the grid draws and behaves.
     * @param rows The number of rows per pane
     * @param cols The number of columns per pane
     * @param cellWidth The cell width.
     * @param cellHeight The Cell Height.
     */
    public void setGridParams(int rows, int cols, int cellWidth, int cellHeight) {
        // Zero is accepted; zero rows or cols make drawBackplate skip the grid.
        if (rows < 0 || cols < 0 || cellWidth < 0 || cellHeight < 0) {
            throw new IllegalArgumentException(String.format("bad args: row=%d, col=%d - cell: "
                    + "%dx%d", rows, cols, cellWidth, cellHeight));
        }

        mGridRows = rows;
        mGridCols = cols;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mPaneWidth = mCellWidth * mGridCols;
    }

    /**
     * Sets the color of the Grid.
     * @param color the new Grid color.
     */
    public void setGridlinesColor(int color) {
        // Creating the Paint here lets a color be set before the grid is enabled; enabling then
        // keeps that color.
        if (mGridlinesPaint == null) {
            mGridlinesPaint = new Paint();
        }
        mGridlinesPaint.setColor(color);
    }

    /**
     * @return Returns the current scroll position of the panes
     */
    public float getPosition() {
        return mPaneDynamics.getPosition();
    }

    /**
     * @return Returns the maximum scroll position of the panes
     */
    public float getMaxPosition() {
        MySpringDynamics springDynamics = (MySpringDynamics) mPaneDynamics;
        return springDynamics.getMaxPosition();
    }

    /**
     * @param paneIndicator Sets the pane indicator.
     */
    public void setPaneIndicator(PickerPaneIndicator paneIndicator) {
        mPaneIndicator = paneIndicator;
    }

    private static final class MySpringDynamics extends SpringDynamics {

        MySpringDynamics(Context context) {
            super();
            Resources res = context.getResources();

            final TypedValue stiffness = new TypedValue();
            final TypedValue damping = new TypedValue();
            res.getValue(R.raw.pane_dynamics_stiffness, stiffness, false);
            res.getValue(R.raw.pane_dynamics_damping, damping, false);

            // Stiffness and damping come from raw resources read as floats; the friction is fixed
            // at 6.
            setSpring(stiffness.getFloat(), damping.getFloat());
            setFriction(6f);
        }

        void calcMaxPosition(int itemCount, int paneCount, int width, int cellWidth, int cols,
                int rows) {
            final int itemsPerPage = cols * rows;
            final int itemsOnLastPane = itemCount % itemsPerPage;
            // The view width beyond one pane, measured in panes: the visible part of the next
            // pane.
            final float pxPerGrid = (float)(width - (cellWidth * cols))
                    / (float)(cellWidth * cols);

            final int colsOnLastPane;
            if (itemsOnLastPane == 0) {
                colsOnLastPane = cols;
            } else {
                // Counts the columns the remainder fills at rows items per column: 10 items in 5
                // rows fill 2.
                colsOnLastPane = (int)FloatMath.ceil((float)itemsOnLastPane / (float)rows);
            }
            final int colsToEmptyLastPane = cols - colsOnLastPane;
            final float gridAdjust = (float)colsToEmptyLastPane / (float)cols;
            // Example: 50 items, 4 cols, 5 rows, width 600, cell 120 and 3 panes give 20 per page,
            // 10 on the last pane, pxPerGrid 0.25, 2 filled columns and gridAdjust 0.5, so the
            // maximum is 3-1-0.25-0.5 = 1.25 and scrolling stops when the last filled column
            // reaches the right edge.
            final float maxPosition = paneCount - 1 - pxPerGrid - gridAdjust;
            // Clamped so that a single pane, or a wide view, never gives a negative limit.
            mMaxPosition = Math.max(maxPosition, 0f);
        }

        float getMaxPosition() {
            return mMaxPosition;
        }

        @Override
        public void setMaxPosition(float pos) {
            // ignored, use calcMaxPosition instead
        }

        @Override
        public void setMinPosition(float pos) {
            // The minimum is always 0, whatever value is passed.
            mMinPosition = 0;
        }
    }

}
