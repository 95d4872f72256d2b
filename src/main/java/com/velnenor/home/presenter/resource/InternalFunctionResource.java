/*
 * Immutable resource for an internal function item. The label, icon and default flag are fixed at
 * construction, the label doubles as the content description, and there is never a badge.
 */
package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.model.ResourceItem;

public final class InternalFunctionResource implements ResourceItem, IconResource {

    private final String mLabel;

    /**
     * True when the loader fell back to the default or loading icon instead of the item's own
     * icon.
     */
    private final boolean mIsDefault;

    public final Bitmap mBitmap;

    /**
     * Constructor for InternalFunctionResource.
     *
     * @param label the label.
     * @param bitmap the icon.
     * @param isDefault if this resource is a default resource.
     */
    public InternalFunctionResource(String label, Bitmap bitmap, boolean isDefault) {
        mLabel = label;
        mBitmap = bitmap;
        mIsDefault = isDefault;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public BadgeData getBadgeData() {
        // Internal functions never carry a badge, so any badge drawing is skipped for them.
        return null;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

    @Override
    public String getContentDescription() {
        return mLabel;
    }
}
