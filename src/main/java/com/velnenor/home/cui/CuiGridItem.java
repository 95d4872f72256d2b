package com.velnenor.home.cui;

import android.content.pm.ResolveInfo;

import com.velnenor.home.data.Item;

/**
 * The base class for CUI grid items.
 * <p>
 * Is an element of model that is shown in the CUI grid views.
 * The element is identified by mItem which tells actual CUI behavior.
 * </p>
 */
public class CuiGridItem {

    public final int mGridItemType;
    public final Item mItem;

    /**
     * Unlike the other fields this one is not final, so package code can replace it.
     */
    CuiGridResource mResource;

    /**
     * Null when built with the five-argument constructor.
     */
    final ResolveInfo mResolveInfo;

    /**
     * Spans are counted in grid cells.
     */
    public final int mRowSpan;
    public final int mColSpan;

    /**
     * Constructor for a CuiGridItem
     *
     * @param type for this CuiGridItem
     * @param resource containing information about labels for this CuiGridItem
     * @param item with correspondence to this CuiGridItem
     * @param rowSpan for this CuiGridItem
     * @param colSpan for this CuiGridItem
     */
    public CuiGridItem(int type, CuiGridResource resource,
            Item item, int rowSpan, int colSpan) {
        // Delegates with a null ResolveInfo.
        this(type, resource, item, null, rowSpan, colSpan);
    }

    /**
     * Constructor for a CuiGridItem
     *
     * @param type for this CuiGridItem
     * @param resource containing information about labels for this CuiGridItem
     * @param item with correspondence to this CuiGridItem
     * @param activityInfo with correspondence to this CuiGridItem
     * @param rowSpan for this CuiGridItem
     * @param colSpan for this CuiGridItem
     */
    public CuiGridItem(int type, CuiGridResource resource,
                       Item item, ResolveInfo activityInfo, int rowSpan, int colSpan) {
        mGridItemType = type;
        mResource = resource;
        mItem = item;
        mResolveInfo = activityInfo;
        mRowSpan = rowSpan;
        mColSpan = colSpan;
    }

    @Override
    public String toString() {
        // Leaves out the resource and the ResolveInfo.
        return getClass().getName() + "[ItemType = " + mGridItemType + ", " +
                "RowSpan = " + mRowSpan + ", " +
                "ColSpan = " + mColSpan + ", " +
                "Item = " + mItem +
                "]";
    }
}
