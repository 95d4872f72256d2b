package com.velnenor.home.cui;

import android.graphics.Bitmap;

/**
 * Wrapper for the loaded bitmaps by the {@link AsyncBitmapLoader}
 */
public final class BitmapLoaderItem {

    /**
     * Both fields are set once, in the constructor, and never change. Listeners read them directly
     * within this package.
     */
    final Bitmap mIconBitmap;
    final Bitmap mLabelBitmap;

    /**
     * Construct a new BitmapLoaderItem with a given icon bitmap and
     * label bitmap.
     *
     * @param iconBitmap bitmap of the icon for an item
     * @param labelBitmap bitmap of the label for an item
     */
    public BitmapLoaderItem(final Bitmap iconBitmap, final Bitmap labelBitmap) {
        // The bitmaps are stored as given, with no copy or null check, so either field may be null
        // if the loader returns one.
        mIconBitmap = iconBitmap;
        mLabelBitmap = labelBitmap;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName());
        builder.append("[IconBitmap = ");
        builder.append(mIconBitmap);
        builder.append(", LabelBitmap = ");
        builder.append(mLabelBitmap);
        builder.append("]");
        return builder.toString();
    }
}
