/*
 * Grid item with a 1x1 span and no backing Item that carries an integer highlight id, which
 * CuiGridGridSizeModel reads back through getHighlightId.
 */
package com.velnenor.home.cui;

/**
 * Grid item that holds highlight data.
 */
public final class CuiGridHighlightItem extends CuiGridItem {

    public final int mHighlightId;

    public CuiGridHighlightItem(int type, CuiGridResource resource, int id) {
        super(type, resource, null, 1, 1);
        mHighlightId = id;
    }

    @Override
    public String toString() {
        return getClass().getName() + ", highlight id=" + mHighlightId + ", "
                + super.toString();
    }
}
