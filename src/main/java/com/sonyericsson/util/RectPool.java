package com.sonyericsson.util;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * A pool of Rect objects, so that drawing and layout code need not allocate them.
 * Each rect taken with {@link #obtainRect()} is handed back with {@link #recycleRect(Rect)}.
 */
public class RectPool {

    private static final int MAX_POOL_SIZE = 32;

    private static final ArrayList<Rect> sPool = new ArrayList<Rect>(MAX_POOL_SIZE);

    /**
     * @return An empty rect, from the pool if it holds one.
     */
    public static Rect obtainRect() {
        synchronized (sPool) {
            final int size = sPool.size();
            if (size > 0) {
                final Rect rect = sPool.remove(size - 1);
                rect.setEmpty();
                return rect;
            }
        }
        return new Rect();
    }

    /**
     * Hands a rect back to the pool. The caller may not use it afterwards.
     *
     * @param rect The rect, may be null.
     */
    public static void recycleRect(Rect rect) {
        if (rect == null) {
            return;
        }
        synchronized (sPool) {
            if (sPool.size() < MAX_POOL_SIZE) {
                sPool.add(rect);
            }
        }
    }
}
