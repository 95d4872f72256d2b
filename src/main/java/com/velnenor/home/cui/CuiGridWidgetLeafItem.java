/*
 * A single widget entry in the picker, built from a component name and a user. It carries its
 * label, preview resource id, grid span and sort order, and adds the widget type to the base
 * item's equality.
 */
package com.velnenor.home.cui;

import android.content.ComponentName;
import android.os.UserHandle;

import com.velnenor.grid.GridSpan;

public class CuiGridWidgetLeafItem extends CuiGridWidgetBaseItem {
    public final int mWidgetType;
    final String mLabel;
    public int mSpanX;
    public int mSpanY;
    private final int mPreviewImage;
    /**
     * The default of 50 matches the fallback the second-level model uses when reading order
     * metadata; lower values sort first there.
     */
    int mOrder = 50;

    public CuiGridWidgetLeafItem(final int widgetType, final ComponentName componentName,
                                 final UserHandle userHandle, final String label, final int preview) {
        super(componentName.getPackageName(), componentName.getClassName(), userHandle);
        mLabel = label;
        mPreviewImage = preview;
        mWidgetType = widgetType;
    }

    /**
     * Columns map to the X span and rows to the Y span.
     */
    public final void setSpan(final GridSpan gridSpan) {
        mSpanX = gridSpan.columns;
        mSpanY = gridSpan.rows;
    }

    @Override
    public final String getLabel() {
        return mLabel;
    }

    @Override
    public final int getIconResourceId() {
        return mPreviewImage;
    }

    @Override
    public final String getIconPackageName() {
        // Returns the package name that the constructor passed to the superclass from the
        // component name.
        return mPackageName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        CuiGridWidgetLeafItem that = (CuiGridWidgetLeafItem)o;
        // Items that are equal in the base class still differ when their widget types differ;
        // hashCode mixes in the same field.
        return mWidgetType == that.mWidgetType;

    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + mWidgetType;
    }
}
