package com.velnenor.home.textview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * A collection of utility methods for the creation of TextViews.
 */
public final class TextViewUtilities {

    /**
     * Layout params that wrap content in both directions.
     */
    private static final ViewGroup.LayoutParams LAYOUT_PARAMS_WRAP_CONTENT =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Matches labels made only of Latin characters without whitespace or hyphens, which are shown on one line.
     * The script is named as sc=Latin, which both ICU (Android) and the JDK read.
     */
    private static final Pattern ONE_LINE_PATTERN = Pattern.compile("[\\p{sc=Latin}&&[^\\s-]]+");

    /**
     * Create a new TextView with the correct settings.
     * @param context Context to use.
     * @param textSize The text size to set to the TextView.
     * @param maxLines The maximum number of lines.
     * @param shadow True to add a shadow layer to the TextView, false otherwise.
     * @return The newly created TextView with all the correct settings.
     */
    @SuppressLint("RtlHardcoded")
    public static TextView createTextView(final Context context, final float textSize, final int maxLines, final boolean shadow) {
        TextView textView = new TextView(context);
        // All views share one LayoutParams instance, so changing one view's params changes them
        // for every view.
        textView.setLayoutParams(LAYOUT_PARAMS_WRAP_CONTENT);

        // Opaque white.
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // A maxLines of 1, 0 or less gives a single line.
        if (maxLines > 1) {
            textView.setSingleLine(false);
            textView.setMaxLines(maxLines);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            textView.setSingleLine(true);
            // LEFT, not START, hence the RtlHardcoded suppression: the text stays on the left in
            // right-to-left layouts too.
            textView.setGravity(Gravity.LEFT);
        }

        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setHorizontalFadingEdgeEnabled(true);
        if (shadow) {
            // Radius 2 px, offset 1 px right and 1 px down, opaque black.
            textView.setShadowLayer(2, 1, 1, 0xFF000000);
        }
        return textView;
    }

    /**
     * Create a new TextView with the correct settings. The text on the TextView will start to marque and
     * fade horizontally.
     * @param context Context to use.
     * @param textSize The text size to set to the TextView.
     * @param maxLines The maximum number of lines.
     * @return The newly created TextView with all the correct settings.
     */
    public static TextView createTextView(final Context context, final float textSize, final int maxLines) {
        return createTextView(context, textSize, maxLines, true);
    }

    /**
     * Create a new TextView with the correct settings. The text on the TextView will start to marque.
     * @param context Context to use.
     * @param label The label to set to this TextView.
     * @param textSize The size of the text to set to this TextView.
     * @param numberOfLines The number of lines allowed.
     * @param textColor The text color to set to this TextView.
     * @param padding The padding to set to this TextView.
     * @param typeface The typeface to set to the text paint of this TextView.
     * @return The newly created TextView with all the correct settings.
     */
    public static TextView createTextView(final Context context, final String label, final float textSize, final int numberOfLines,
            final int textColor, final Rect padding, final Typeface typeface) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(LAYOUT_PARAMS_WRAP_CONTENT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        if (numberOfLines > 1) {
            textView.setSingleLine(false);
            textView.setMaxLines(numberOfLines);
        } else {
            textView.setSingleLine(true);
        }
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(textColor);
        // padding must not be null.
        textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        textView.getPaint().setTypeface(typeface);
        textView.setText(label);

        return textView;
    }

    /**
     * Calculate the number of lines to set to the textview, based on the characters in the label.
     * @param label The label to check.
     * @param maxLines The max number of lines as indicated in the device resources.
     * @return The number of lines to set to the text view.
     */
    public static int calculateNumberOfLinesFromLabel(final String label, final int maxLines) {
        // Only exactly 1 short-circuits. A maxLines of 0 is returned as is for labels that do not
        // match.
        if (maxLines == 1) {
            // Single line is always only one line
            return 1;
        }
        // A single Latin word is shown on one line.
        return ONE_LINE_PATTERN.matcher(label).matches() ? 1 : maxLines;
    }

    /**
     * Create a new TextView with the correct settings and a shadow layer.
     * The text on the TextView will start to marque and fade horizontally.
     * @param context Context to use.
     * @param textSize The text size to set to the TextView.
     * @return The newly created TextView with all the correct settings.
     */
    public static TextView createTextView(final Context context, final float textSize) {
        // One line, with a shadow.
        return createTextView(context, textSize, 1, true);
    }
}
