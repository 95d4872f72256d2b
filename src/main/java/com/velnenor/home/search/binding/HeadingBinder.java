package com.velnenor.home.search.binding;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.search.entry.HeadingEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.util.CompatUtils;

/**
 * An implementation of {@link SearchEntryBinder} that represents a heading.
 */
public final class HeadingBinder extends SearchEntryBinder {

    private final TextView mTitle;
    private final TextView mSubtitle;

    /**
     * Creates a new {@link RecyclerView.ViewHolder} to represent a Heading in a search list.
     *
     * @param itemView The view associated with this {@link RecyclerView.ViewHolder}.
     */
    HeadingBinder(View itemView) {
        super(itemView);
        mTitle = ((TextView) itemView.findViewById(R.id.home_search_header_title));
        mSubtitle = ((TextView) itemView.findViewById(R.id.home_search_header_subtitle));
    }

    /**
     * Sets text on a search header view.
     *
     * @param entry A {@link HeadingEntry} containing the information that is set.
     *
     * @throws IllegalArgumentException If the {@link com.velnenor.home.search.entry.SearchEntry}
     *         isn't a {@link HeadingEntry}.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        // This check runs before the cast, so a wrong entry type raises IllegalArgumentException
        // rather than ClassCastException.
        checkSearchEntryTypeAndThrow(entry, HeadingEntry.class);

        HeadingEntry headingEntry = (HeadingEntry) entry;
        // Colors change only on Oreo or higher and only when skinned resources exist; otherwise
        // the layout colors stay. getColor(int, Theme) needs API 23.
        if (CompatUtils.hasOreoOrHigher()) {
            Resources skinnedResources = HomeApplication.getSkinnedResources();
            if (skinnedResources != null) {
                mTitle.setTextColor(skinnedResources.getColor(R.color.search_text_color, null));
                mSubtitle.setTextColor(skinnedResources.getColor(R.color.search_text_color, null));
            }
        }
        // Text is written only for visible views, so a hidden view keeps whatever text a previous
        // binding gave this recycled holder.
        setTextViewTitle(mTitle, headingEntry.mLabel, headingEntry.mShowTitle);
        setTextViewTitle(mSubtitle, headingEntry.mSubtitle, headingEntry.mShowSubtitle);
    }

    /**
     * Hidden views use GONE, so they take no space in the header.
     */
    private static void setTextViewTitle(TextView tv, String text, boolean visible) {
        if (visible) {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

}
