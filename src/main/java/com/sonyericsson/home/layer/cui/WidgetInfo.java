package com.sonyericsson.home.layer.cui;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import com.sonyericsson.home.data.Info;

/**
 * Describes a widget choice for the UI's Picker workflow.
 */
public class WidgetInfo  extends Info {
    /**
     * -1 marks the home cell size as unset. getVanillaSpanXY returns null until setHomeCellSize
     * stores positive values.
     */
    private static int sHomeGridCellHeight = -1;
    private static int sHomeGridCellWidth = -1;

    /**
     * Vanilla widget type.
     */
    public static final int WIDGET_TYPE_VANILLA_WIDGET = 1;

    /**
     * Advanced widget type.
     */
    public static final int WIDGET_TYPE_ADVWIDGET = 2;

    /**
     * Advanced widget type (legacy).
     */
    public static final int WIDGET_TYPE_ADVWIDGET_LEGACY = 3;

    /** Default order value. */
    public static final int DEFAULT_ORDER = 50;

    private final int mType;
    private final AppWidgetProviderInfo mAppWidgetInfo;

    /**
     * Spans stay 0 until setSpanX and setSpanY are called.
     */
    private int mSpanX;
    private int mSpanY;
    /**
     * Every widget starts at DEFAULT_ORDER (50) until setOrder changes it.
     */
    private int mOrder = DEFAULT_ORDER;

    /**
     * Constructor
     *
     * @param type type of widget.
     * @param info AppWidgetProviderInfo.
     */
    public WidgetInfo(int type, AppWidgetProviderInfo info) {
        mType = type;
        mAppWidgetInfo = info;
    }

    /**
     * Sets a size of a home grid cell.
     * @param width width.
     * @param height height.
     */
    public static final void setHomeCellSize(int width, int height) {
        // These are static and shared by all WidgetInfo instances, so they must be set before any
        // spans are computed.
        sHomeGridCellWidth = width;
        sHomeGridCellHeight = height;
    }

    /**
     * Calculates default span sizes for a vanilla widget.
     * @param context Context used to look up the default widget padding.
     * @param provider Provider info of the widget.
     * @return [x, y] span sizes, or null if the home cell size is not set.
     */
    public static final int[] getVanillaSpanXY(Context context,
            AppWidgetProviderInfo provider) {

        int[] spanXY = null;
        if ((sHomeGridCellWidth > 0) && (sHomeGridCellHeight > 0)) {
            // Passing null asks for a newly allocated Rect.
            Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(context,
                    provider.provider, null);
            int widthPadding = padding.left + padding.right;
            int heightPadding = padding.top + padding.bottom;

            // Despite their names, these are still pixel sizes (minimum size plus padding) until
            // they are divided below.
            int widthInCells = provider.minWidth + widthPadding;
            int heightInCells = provider.minHeight + heightPadding;

            // The smaller cell side is used for both axes. With 80 x 100 cells, minWidth 150 plus
            // padding 16 gives ceil(166 / 80) = 3, and minHeight 70 plus padding 16 gives ceil(86
            // / 80) = 2.
            int masterSize = Math.min(sHomeGridCellHeight, sHomeGridCellWidth);
            widthInCells = (int) Math.ceil((float) widthInCells / masterSize);
            heightInCells = (int) Math.ceil((float) heightInCells / masterSize);

            spanXY = new int[] {widthInCells, heightInCells};
        }
        return spanXY;
    }

    /**
     * Returns the type of this widget
     *
     * @return the widget type
     */
    public int getType() {
        return mType;
    }

    /**
     * Returns the associated AppWidgetProviderInfo
     *
     * @return the associated AppWidgetProviderInfo
     */
    public AppWidgetProviderInfo getAppWidgetInfo() {
        return mAppWidgetInfo;
    }

    /**
     * Set the cells horizontal span that this widget can cover.
     *
     * @param spanX span size.
     */
    public void setSpanX(int spanX) {
        this.mSpanX = spanX;
    }

    /**
     * Set the cells vertical span that this widget can cover.
     *
     * @param spanY span size.
     */
    public void setSpanY(int spanY) {
        this.mSpanY = spanY;
    }
    /**
     * Get the number of this widget's cells that it covers horizontally.
     *
     * @return span size.
     */
    public int getSpanX() {
        return mSpanX;
    }

    /**
     * Get the number of this widget's cells that it covers vertically.
     *
     * @return span size.
     */
    public int getSpanY() {
        return mSpanY;
    }

    /**
     * Returns the label for this widget.
     *
     * @return the label for this widget.
     */
    public String getLabel() {
        return mAppWidgetInfo.label;
    }

    /**
     * Returns the package which contains the resource for this Info's icon.
     *
     * @return Package that contains the resource reference returned by
     *         {@code getIconResourceId()}.
     */
    public String getIconPackageName() {
        return mAppWidgetInfo.provider.getPackageName();
    }

    /**
     * Returns the resource id of the icon for this Info.
     *
     * @return Resource reference that is implementation specific.
     */
    public int getIconResourceId() {
        // 0 means the provider has no preview image, so the icon is used instead. Both ids resolve
        // in the package from getIconPackageName.
        return (mAppWidgetInfo.previewImage != 0) ?
                mAppWidgetInfo.previewImage : mAppWidgetInfo.icon;
    }

    /**
     * Sets an order value.
     *
     * @param order Order value.
     */
    public void setOrder(int order) {
        mOrder = order;
    }

    /**
     * Returns the order value.
     *
     * @return Order value.
     */
    public int getOrder() {
        return mOrder;
    }

    @Override
    public Intent getIntent() {
        // Widgets carry no intent or package name; callers get null for both.
        return null;
    }

    @Override
    public String getPackageName() {
        return null;
    }
}
