/*
 * Works out how many grid cells an advanced widget takes when it is placed. It reads the widget's
 * spans from the provider meta-data through a helper that it hands the same GridData at
 * construction. A widget larger than the grid is shrunk when its minimum resize span fits, and
 * rejected when it does not.
 */
package com.velnenor.home.ui.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.storage.GridData;

public final class AdvWidgetSizeCalculator {

    private final Context mContext;

    private final GridData mGridData;

    public final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    public AdvWidgetSizeCalculator(final Context context, final GridData gridData) {
        mContext = context;
        mGridData = gridData;
        mAdvWidgetProviderHelper = new AdvWidgetProviderHelper();
        mAdvWidgetProviderHelper.mGridData = mGridData;
    }

    /**
     * Returns null when the widget cannot fit even at its minimum resize span. With a 4x4 grid, a
     * default span of 5x2 and a resize minimum of 3x2, the result is 4x2.
     */
    public GridSpan getResizedWidgetSpan(final ActivityInfo info) {
        GridSpan size;

        Resources res;
        try {
            res = mContext.getPackageManager().getResourcesForApplication(info.applicationInfo);
            GridSpan span = this.getDefaultWidgetSpan(info, res);

            if (span.columns > mGridData.columns || span.rows > mGridData.rows) {
                // The widget is too large, try to scale it (to not occupy more than one screen).
                int minResizeSpanX = mAdvWidgetProviderHelper.getMinResizeWidgetSpanX(info, res);
                int minResizeSpanY = mAdvWidgetProviderHelper.getMinResizeWidgetSpanY(info, res);
                final GridSpan minResizeSpan;

                // A resize span is used when either value is positive. When neither is, the
                // default span itself acts as the minimum, so an oversized widget is rejected.
                if (minResizeSpanX > 0 || minResizeSpanY > 0) {
                    minResizeSpan = new GridSpan(minResizeSpanX, minResizeSpanY);
                } else {
                    minResizeSpan = this.getDefaultWidgetSpan(info, res);
                }

                if (minResizeSpan.columns > mGridData.columns || minResizeSpan.rows > mGridData.rows) {
                    // Does not fit even when resized
                    size = null;
                } else { // Simplified "scaled" widget size
                    int x = Math.min(mGridData.columns, span.columns);
                    int y = Math.min(mGridData.rows, span.rows);
                    size = new GridSpan(x, y);
                }
            } else { // Keep default spans...
                size = span;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AdvWidgetSizeCalculator", "Resource not found for : " + info.name);
            // Resources that cannot be loaded fall back to a single cell.
            size = new GridSpan(1, 1);
        }

        return size;
    }

    private GridSpan getDefaultWidgetSpan(final ActivityInfo info, final Resources res) {
        int spanX = mAdvWidgetProviderHelper.getMinWidgetSpanX(info, res);
        int spanY = mAdvWidgetProviderHelper.getMinWidgetSpanY(info, res);
        return new GridSpan(spanX, spanY);
    }

}
