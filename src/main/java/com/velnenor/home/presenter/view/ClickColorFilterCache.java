package com.velnenor.home.presenter.view;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.SparseArray;

/**
 * Cache of color filters used by click animations.
 */
public final class ClickColorFilterCache {

    private static final SparseArray<ColorFilter> sColorFilterCache = new SparseArray<>();

    /**
     * Gets a cached ColorFilter for click animations, creating it if needed.
     * @param alpha Alpha-value for the color filter instance to get.
     * @return A SRC_ATOP ColorFilter with a dark grey color of the given alpha.
     */
    public static ColorFilter getColorFilter(int alpha) {
        // Keyed by alpha, so each alpha builds one filter that is reused afterwards. The alpha
        // goes in the top byte over grey 0x333333. For example, 150 gives 0x96333333. Only alpha 0
        // to 255 fits the shift.
        ColorFilter filter = sColorFilterCache.get(alpha);
        if (filter == null) {
            filter = new PorterDuffColorFilter(alpha << 24 | 0x333333, PorterDuff.Mode.SRC_ATOP);
            sColorFilterCache.put(alpha, filter);
        }
        return filter;
    }

}
