package com.velnenor.home.search.binding;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sonyericsson.home.R;

/**
 * Static size helpers for the search views; it holds no state.
 */
public final class ViewDataBinderFactory {

    /**
     * Helper to calculate header text size dependent on current
     * icon text size. The header is 5% larger than the icon text, but never smaller
     * than the default text size.
     * @param resources resources to extract default header text size
     * @param currentIconTextSize the current icon text size.
     * @return the calculated header text size.
     */
    public static int calculateHeaderTextSize(Resources resources, int currentIconTextSize) {

        // Example: a 40 px icon text gives round(42.0) = 42 px, and 41 px gives round(43.05) = 43
        // px.
        int scaledTextSize = Math.round(currentIconTextSize * 1.05f); // add 5%

        // The default dimension is a floor, so small icon text never makes the header smaller than
        // it.
        return Math.max(scaledTextSize, resources.getDimensionPixelSize(R.dimen.search_input_default_text_size));
    }

    /**
     * Helper method to dynamically calculate the size of the icons in the "out of box view"
     * (that is horizontal list with icons).
     *
     * @param context The context used to get resources from.
     * @param defIconSize Default size for icons.
     * @return calculated icon size.
     */
    public static int calculateOutOfBoxIconSize(Context context, int defIconSize) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        final Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // 28% of display width
        final float calculatedWidth = 0.28f * displayMetrics.widthPixels;

        // Capped at twice the default icon size; e.g. a 1080 px wide display gives 302.4, and a
        // default of 120 caps it at 240.
        final float ret = Math.min(calculatedWidth, 2.0f * defIconSize);

        return Math.round(ret);
    }
}
