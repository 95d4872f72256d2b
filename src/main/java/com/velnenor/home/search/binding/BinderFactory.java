package com.velnenor.home.search.binding;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.sonyericsson.home.R;

/**
 * Creator of binders.
 */
public final class BinderFactory {

    /**
     * Creates a Heading view holder.
     *
     * @param parent The parent that owns this view.
     * @param defaultTextSize The text size to adapt the icon label text size to for this view.
     * @param hasTopMargin True if the view should have top margin, otherwise false.
     * @param hasBottomMargin True if the view should have bottom margin, otherwise false.
     * @return The new heading view holder.
     */
    public static SearchEntryBinder createHeadingViewHolder(ViewGroup parent,
            int defaultTextSize, boolean hasTopMargin, boolean hasBottomMargin) {
        // Inflating against the parent without attaching gives the view layout params from the
        // parent's type, which the margin code below reads; the RecyclerView attaches the view
        // itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_header_view, parent, false);
        Resources resources = parent.getContext().getResources();
        // The title and subtitle sizes both derive from this value, so the subtitle keeps a fixed
        // ratio to the title.
        int labelTextSize = calculateHeaderTextSize(resources, defaultTextSize);
        ((TextView) v.findViewById(R.id.home_search_header_title))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
        ((TextView) v.findViewById(R.id.home_search_header_subtitle))
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(0.85F * labelTextSize));

        // A flag that is false sets the margin to zero, replacing any top or bottom margin the
        // layout declared.
        int marginTop = 0;
        if (hasTopMargin) {
            marginTop = resources.getDimensionPixelSize(R.dimen.search_header_margin_top);
        }
        int marginBottom = 0;
        if (hasBottomMargin) {
            marginBottom = resources.getDimensionPixelSize(R.dimen.search_header_margin_bottom);
        }
        // This cast needs the parent's layout params to be MarginLayoutParams, as RecyclerView's
        // are; left and right margins from the layout are kept.
        MarginLayoutParams params = (MarginLayoutParams) v.getLayoutParams();
        params.setMargins(params.leftMargin, marginTop, params.rightMargin, marginBottom);
        v.setLayoutParams(params);

        return new HeadingBinder(v);
    }

    /**
     * Calculates the heading text size from the default icon label text size.
     *
     * @param res The application resources.
     * @param defaultTextSize The default text size for
     *        {@link com.velnenor.home.search.IconLabelSearchItemView}.
     * @return The header text size.
     */
    public static int calculateHeaderTextSize(Resources res, int defaultTextSize) {
        // The search input text size is the lower bound, so a small icon label size never makes
        // the header smaller than it.
        int minTextSize = res.getDimensionPixelSize(R.dimen.search_input_default_text_size);
        // For example, a default of 40 px gives round(42.0) = 42 px, unless the minimum is larger.
        return Math.max(Math.round(1.05F * defaultTextSize), minTextSize);
    }
}
