/*
 * Holds a label, its rendered bitmap and up to two bitmaps for a grid cell, and returns each
 * through the CuiGridResource getters exactly as given to the constructor. The grid-size model,
 * for example, supplies null as the second bitmap.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

/**
 * Contains label and bitmap/s resources needed be shown in icon view.
 */
public final class CuiGridLabelAndIconResource implements CuiGridResource {

    private final Bitmap mLabelBitmap;
    private final String mLabel;
    private final Bitmap mBitmap1;
    private Bitmap mBitmap2;

    public CuiGridLabelAndIconResource(Bitmap labelBitmap, String label,
            Bitmap bitmap1, Bitmap bitmap2) {
        mLabelBitmap = labelBitmap;
        mLabel = label;
        mBitmap1 = bitmap1;
        mBitmap2 = bitmap2;
    }

    @Override
    public Bitmap getLabelBitmap() {
        return mLabelBitmap;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public Bitmap getBitmap1() {
        return mBitmap1;
    }

    @Override
    public Bitmap getBitmap2() {
        return mBitmap2;
    }
}
