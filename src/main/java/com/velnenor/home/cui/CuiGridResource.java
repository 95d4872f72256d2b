package com.velnenor.home.cui;

import android.graphics.Bitmap;

/**
 * The label and bitmaps that a CUI grid item shows.
 */
public interface CuiGridResource {

    /**
     * @return the first bitmap, or null.
     */
    Bitmap getBitmap1();

    /**
     * @return the second bitmap, or null.
     */
    Bitmap getBitmap2();

    /**
     * @return the label drawn as a bitmap, or null.
     */
    Bitmap getLabelBitmap();

    /**
     * @return the label.
     */
    String getLabel();
}
