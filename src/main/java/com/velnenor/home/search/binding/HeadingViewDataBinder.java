/*
 * Binds a heading entry to a title and a subtitle text view found inside the item view, showing or
 * hiding each one by the entry's flags. On Oreo and newer, each bind applies the skinned text
 * color to both views when skinned resources exist.
 */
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
 * Binder for Title view.
 */
public final class HeadingViewDataBinder extends SearchViewDataBinder {
    private final TextView mTitle;
    private final TextView mSubtitle;

    public HeadingViewDataBinder(View itemView) {
        super(itemView);
        mTitle = (TextView) itemView.findViewById(R.id.home_search_header_title);
        mSubtitle = (TextView) itemView.findViewById(R.id.home_search_header_subtitle);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void bind(SearchEntry item) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(item, HeadingEntry.class);
        HeadingEntry entry = (HeadingEntry) item;
        if (CompatUtils.hasOreoOrHigher()) {
            Resources skinnedResources = HomeApplication.getSkinnedResources();
            // With no skinned resources the colors stay as they were, which for a recycled view
            // may be the ones set on an earlier bind.
            if (skinnedResources != null) {
                mTitle.setTextColor(skinnedResources.getColor(R.color.search_text_color, null));
                mSubtitle.setTextColor(skinnedResources.getColor(R.color.search_text_color, null));
            }
        }
        setTextViewTitle(mTitle, entry.mLabel, entry.mShowTitle);
        setTextViewTitle(mSubtitle, entry.mSubtitle, entry.mShowSubtitle);
    }

    private static void setTextViewTitle(TextView textView, String text, boolean shouldShow) {
        // Only the shown case sets the text; the hidden case changes visibility alone, so a hidden
        // view keeps its previous text.
        if (shouldShow) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
