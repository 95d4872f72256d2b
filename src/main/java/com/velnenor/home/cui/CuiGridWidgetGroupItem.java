/*
 * A widget category entry in the picker that holds a display label, an icon reference and the list
 * of providers in that category. Its identity is its category name, added on top of the base
 * item's equality.
 */
package com.velnenor.home.cui;

import com.velnenor.home.model.UserComponentName;

import java.util.ArrayList;

public class CuiGridWidgetGroupItem extends CuiGridWidgetBaseItem {
    /**
     * May stay null; the first-level model gives no cell to an entry whose label is null.
     */
    public String mLabel;
    String mIconPackageName;
    int mIconResourceId;
    private final String mCategoryName;
    /**
     * Filled from outside this class; the second-level model reads it to list the group's widgets.
     */
    final ArrayList<UserComponentName> mWidgetProviders;

    public CuiGridWidgetGroupItem(final String categoryName) {
        super("", ""); // package name and class name
        // The category name must not be null, because equals and hashCode dereference it.
        if (categoryName == null) {
            throw new IllegalArgumentException();
        }
        mCategoryName = categoryName;
        mWidgetProviders = new ArrayList<UserComponentName>();
    }

    @Override
    public final String getLabel() {
        return mLabel;
    }

    @Override
    public final String getIconPackageName() {
        return mIconPackageName;
    }

    @Override
    public final int getIconResourceId() {
        return mIconResourceId;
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
        CuiGridWidgetGroupItem that = (CuiGridWidgetGroupItem)o;
        // Two groups are equal only when the base items are equal and the category names match;
        // hashCode combines the same two parts.
        return mCategoryName.equals(that.mCategoryName);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + mCategoryName.hashCode();
    }
}
