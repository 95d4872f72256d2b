package com.velnenor.home.bitmap;

import android.util.SparseArray;

/**
 * Holds bitmaps in a static array keyed by integer id.
 */
public final class StaticBitmaps {

    /**
     * Shared across the process; every access goes through synchronized static methods so they
     * share one lock.
     */
    private static final SparseArray<Object> sBitmapArray = new SparseArray<Object>();

    /**
     * Clear all entries previously inserted into static bitmap array
     */
    public static synchronized void clearAll() {
        sBitmapArray.clear();
    }

}
