package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;

import com.sonyericsson.home.R;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.storage.GridData;

/**
 * Calculates different sizes for widgets.
 */
public final class WidgetSizeCalculator {

    /**
     * The context.
     */
    public final Context mContext;

    /**
     * The grid data.
     */
    public final GridData mGridData;

    /**
     * Create a new WidgetSizeCalculator.
     * @param context The context.
     * @param gridData The grid data.
     */
    public WidgetSizeCalculator(Context context, GridData gridData) {
        mContext = context;
        mGridData = gridData;
    }

    /**
     * Get the default widget span for the specified {@link android.appwidget.AppWidgetProviderInfo}.
     * @param info The widget to get span for.
     * @return The default widget span.
     */
    public final GridSpan getDefaultWidgetSpan(AppWidgetProviderInfo info) {
        // Padding comes from the platform default for the widget's provider.
        return getDefaultWidgetSpan(info, getWidgetPadding(mContext, info));
    }

    /**
     * Get the default widget span for the widget represented by the
     * specified {@link android.appwidget.AppWidgetProviderInfo}
     * and the specified padding. This method shall be used instead
     * of {@link #getDefaultWidgetSpan(android.appwidget.AppWidgetProviderInfo)}
     * under special circumstances when the padding is known a priori.
     * @param info The widget.
     * @param padding The pading.
     * @return The default widget span.
     */
    public final GridSpan getDefaultWidgetSpan(AppWidgetProviderInfo info, Rect padding) {
        // The padding counts as part of the size, so a widget can need one more cell than its
        // minWidth alone.
        int width = info.minWidth + padding.left + padding.right;
        int height = info.minHeight + padding.top + padding.bottom;
        return getCellSpan(width, height);
    }

    /**
     * Returns the minimum widget span that the widget communicated that it supports resizing to.
     * @param info The widget.
     * @param padding The padding.
     * @return The minimum widget span that the widget communicated that it supports resizing to.
     */
    public final GridSpan getMinimumResizeSpan(AppWidgetProviderInfo info, Rect padding) {
        return getCellSpan(info.minResizeWidth + padding.left + padding.right,
                info.minResizeHeight + padding.top + padding.bottom);
    }

    /**
     * Calculate the number of columns and rows for the specified sizes.
     * @param width The size in pixels horizontally.
     * @param height The size in pixels vertically.
     * @return The number of columns and rows.
     */
    public final GridSpan getCellSpan(int width, int height) {
        // Dividing by the smaller of the portrait and landscape cell sizes gives a span that fits
        // in both orientations. Ceil rounds part cells up. Example: width 250, cell widths 120 and
        // 100 gives 250 / 100 = 2.5, so 3 columns. A size of 0 gives 0 cells.
        int cellsX = (int) Math.ceil((double) width / Math.min(mGridData.cellWidthPort, mGridData.cellWidthLand));
        int cellsY = (int) Math.ceil((double) height / Math.min(mGridData.cellHeightPort, mGridData.cellHeightLand));
        return new GridSpan(cellsX, cellsY);
    }

    /**
     * Get the minimum widget span for the specified {@link AppWidgetProviderInfo}.
     * @param info The widget to get span for.
     * @param padding The pading.
     * @return The minimum widget span.
     */
    public final GridSpan getMinimumSpan(AppWidgetProviderInfo info, Rect padding) {
        GridSpan minimumSpan = getDefaultWidgetSpan(info, padding);
        // A minResize value of 0 means none was given, and the default span stays in place for
        // that axis.
        if (info.minResizeWidth > 0 || info.minResizeHeight > 0) {
            GridSpan resizeSpan = getMinimumResizeSpan(info, padding);
            int spanX = minimumSpan.columns;
            // The resize span can only shrink the default span on each axis, never grow it.
            if (info.minResizeWidth > 0 && resizeSpan.columns < minimumSpan.columns) {
                spanX = resizeSpan.columns;
            }

            int spanY = minimumSpan.rows;
            if (info.minResizeHeight > 0 && resizeSpan.rows < minimumSpan.rows) {
                spanY = resizeSpan.rows;
            }

            minimumSpan = new GridSpan(spanX, spanY);
        }
        return minimumSpan;
    }

    /**
     * Gets the padding that has been set for the widget.
     * @param context the context
     * @param info The widget to get padding for
     * @return The padding
     */
    public static Rect getWidgetPadding(Context context, AppWidgetProviderInfo info){
        return AppWidgetHostView.getDefaultPaddingForWidget(context,
                info.provider, null);
    }

    /**
     * Gets the padding that is specified in the resources.
     * @param context The context.
     * @return The padding.
     */
    public static Rect getWidgetDefaultPaddingFromResources(Context context) {
        // The same widget_cell_padding value is used on all four sides.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.widget_cell_padding);
        return new Rect(padding, padding, padding, padding);
    }

}
