package com.sonyericsson.paneview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;

/**
 * A special pane view used in the 'stage' panel. Contains specific code that
 * handles the customize mode, padding which goes around the stage and sets/inits
 * some of the `stage` specific measurements.
 */
public class StagePaneView extends PaneView {

    private Resources mRes;

    private int mCellWidth, mCellHeight;

    private boolean mLandscape;

    private boolean mCustomizeEnabled;

    public StagePaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRes = getResources();
        // Orientation is read once at construction. Padding below relies on it matching the
        // current configuration.
        mLandscape = mRes.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mCellWidth = mRes.getDimensionPixelSize(R.dimen.stage_cell_width);
        mCellHeight = mRes.getDimensionPixelSize(R.dimen.stage_cell_height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // On screens that are not extra large, leading padding leaves exactly one cell for
        // content. For example, landscape w=200 with a 120 px cell gives 80 px left padding.
        // Padding is never cleared if the size shrinks to one cell or less.
        if (!HomeApplication.isScreenExtraLarge()) {
            if (mLandscape) {
                if (w > mCellWidth) {
                    setPadding(w - mCellWidth, 0, 0, 0);
                }
            } else {
                if (h > mCellHeight) {
                    setPadding(0, h - mCellHeight, 0, 0);
                }
            }
        }
        // Padding is set first so the base class sees it when handling the new size.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void drawSelectedItemBackground(Canvas canvas) {
        if (!mCustomizeEnabled) {
            super.drawSelectedItemBackground(canvas);
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // In customize mode, clicks are reported as handled without running the base click
        // handling.
        return mCustomizeEnabled || super.performItemClick(view, position, id);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The base class is still called first so it can track the gesture, but in customize mode
        // every touch is taken from the children.
        return super.onInterceptTouchEvent(ev) || mCustomizeEnabled;
    }

    /**
     * Enables/disables customize mode.
     * @param enable If true, the customize mode is turned on. Otherwise it is disabled.
     */
    public void setCustomizeEnabled(boolean enable) {
        mCustomizeEnabled = enable;
    }

    /**
     * @return Returns true if customize mode is on. Otherwise it returns false.
     */
    public boolean isCustomizeEnabled() {
        return mCustomizeEnabled;
    }
}
