package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.model.ResourceItem;

/**
 * Holder of activity resources.
 */
public final class ActivityResource implements ResourceItem, IconResource {
    private final String mLabel;
    private final String mContentDescription;
    /**
     * mBadge and mBadgeBitmap are not final because ActivityResourceLoader.updateResource replaces
     * them in place when badge data is refreshed.
     */
    public BadgeData mBadge;
    /**
     * The reference is final, but the loader may gray the pixels in place when the package becomes
     * unavailable or suspended.
     */
    public final Bitmap mBitmap;
    public Bitmap mBadgeBitmap;
    /**
     * True for default and loading icons. Those bitmaps are never grayed.
     */
    private final boolean mIsDefault;

    /**
     * @param label the activity label
     * @param contentDescription the content description
     * @param bitmap the main bitmap
     * @param badgeData the badge data
     * @param badgeBitmap the badge bitmap
     * @param isDefault whether this is a default resource holder or not
     */
    public ActivityResource(String label, String contentDescription,
        Bitmap bitmap, BadgeData badgeData, Bitmap badgeBitmap, boolean isDefault) {
        mLabel = label;
        mContentDescription = contentDescription;
        mBitmap = bitmap;
        mBadge = badgeData;
        mBadgeBitmap = badgeBitmap;
        mIsDefault = isDefault;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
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
    public boolean isDefault() {
        return mIsDefault;
    }
}
