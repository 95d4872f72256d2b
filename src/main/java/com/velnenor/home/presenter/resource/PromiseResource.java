/*
 * Resource for the promise icon of a pending install. The label and bitmap are fixed, and
 * PromiseResourceLoader.updateResource overwrites the progress in place.
 */
package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.model.ResourceItem;

public final class PromiseResource implements ResourceItem, IconResource {

    private final String mLabel;

    private final boolean mIsLoading;

    public final Bitmap mBitmap;

    /**
     * Copied from the install session, and 0 for the placeholder or when no session exists.
     */
    public float mProgress;

    public PromiseResource(String label, Bitmap bitmap, float progress, boolean defaultPromise) {
        mLabel = label;
        mBitmap = bitmap;
        mProgress = progress;
        // Only the placeholder built by getDefaultResource passes true.
        mIsLoading = defaultPromise;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public BadgeData getBadgeData() {
        return null;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsLoading;
    }

    @Override
    public String getContentDescription() {
        return mLabel;
    }
}
