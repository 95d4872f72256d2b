/*
 * Reads the orientation and one cell's pixel size once at construction, then on each resize pads
 * the left edge in landscape or the top edge in portrait before the parent handles the new size.
 */
package com.sonyericsson.home.layer.stage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.sonyericsson.home.R;
import com.sonyericsson.paneview.PaneView;

public class StagePaneView extends PaneView {
	
	private boolean mLandscape;
	private int mCellHeight;
	private int mCellWidth;

	public StagePaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources resources = context.getResources();
		mLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mCellWidth = resources.getDimensionPixelSize(R.dimen.stage_cell_width);
		mCellHeight = resources.getDimensionPixelSize(R.dimen.stage_cell_height);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		// Pad the leading side so the content keeps exactly one cell's size
		if (mLandscape) {
			if (width > mCellWidth) {
				// For example, width 480 with cell width 320 gives left padding 160; if the view
				// is not wider than a cell, the padding stays unchanged.
				setPadding(width - mCellWidth, 0, 0, 0);
			}
		} else {
			if (height > mCellHeight) {
				setPadding(0, height - mCellHeight, 0, 0);
			}
		}
		
		// Called after setPadding, so the parent already sees the new padding.
		super.onSizeChanged(width, height, oldw, oldh);
	}
	
}
