package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.model.ResourceItem;

/**
 * Resource for a shortcut. The badge and the custom bitmap are public fields that can be replaced
 * after construction.
 */
public final class ShortcutResource implements ResourceItem, IconResource {

    public BadgeData mBadge;

    private final String mLabel;

    public final Bitmap mBitmap;

    /**
     * getBitmap always returns mBitmap and never returns this field.
     */
    public Bitmap mCustomBitmap;

    private final boolean mIsDefault;

    /**
     * Constructor for ShortcutResource.
     *
     * @param label the label.
     * @param bitmap the icon.
     * @param isDefaultResource if this resource is a default resource.
     * @param badgeData the badge.
     * @param customBitmap a custom icon, if any.
     */
    public ShortcutResource(String label, Bitmap bitmap, boolean isDefaultResource, BadgeData badgeData, Bitmap customBitmap) {
        mLabel = label;
        mBitmap = bitmap;
        mIsDefault = isDefaultResource;
        mBadge = badgeData;
        mCustomBitmap = customBitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public BadgeData getBadgeData() {
        return mBadge;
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
