/*
 * Renders the row that sends the current query to Google Play. The constructor styles the label
 * once. bind formats the entry's label around the search text and colors that text, and a click
 * sends the formatted query to the listener. onClick formats the search text kept by bind, so bind
 * must run before a click is useful.
 */
package com.velnenor.home.search.binding;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.entry.GooglePlayEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.util.CompatUtils;

/**
 * Binder for Google Play View.
 */
public final class GooglePlayDataBinder extends SearchViewDataBinder implements View.OnClickListener {

    private final TextView mLabel;
    private final SearchAdapter.SearchSuggestionEventListener mListener;
    private final ForegroundColorSpan mColoredSpan;
    private String mSearchText;

    @TargetApi(23)
    public GooglePlayDataBinder(View itemView, SearchAdapter.SearchSuggestionEventListener listener) {
        super(itemView);
        mLabel = (TextView) itemView;
        if (CompatUtils.hasOreoOrHigher()){
            mLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.search_text_color, null));
        }
        mListener = listener;
        // Keeps the RGB of the current text color and replaces its alpha byte with 0xb2, so the
        // query shows in a partly transparent shade of the label color. This one span instance is
        // reused on every bind.
        mColoredSpan = new ForegroundColorSpan(mLabel.getCurrentTextColor() & 0xffffff | 0xb2000000);
        itemView.setOnClickListener(this);

        /* Make the drawable opaque and tint it with the text color. */
        Drawable drawable = mLabel.getCompoundDrawablesRelative()[0];
        // The label must have a start compound drawable, or this call fails.
        drawable.setAlpha(0xFF);
        DrawableCompat.setTint(DrawableCompat.wrap(drawable), mLabel.getCurrentTextColor());
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            OnlineSuggestionsModel.trackOnlineSearchAction(
                    "SearchGooglePlayClicked");
            mListener.onSuggestionActivate(GooglePlayEntry.formatQuery(mSearchText), null, 0);
        }
    }

    @Override
    public void bind(SearchEntry searchEntry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(searchEntry, GooglePlayEntry.class);
        final GooglePlayEntry entry = (GooglePlayEntry) searchEntry;
        mSearchText = entry.getSearchText();
        final String labelText = entry.mLabel;
        // The search text lands where "%1$s" sits, so that index is also the span start. For the
        // label "Search %1$s in Play" and the text "cat", position is 7 and the span covers 7 to
        // 10. If "%1$s" is missing, position is -1 and setSpan throws.
        final int position = labelText.indexOf("%1$s");
        final String formatedString = String.format(labelText, mSearchText);
        final Spannable styledText = new SpannableString(formatedString);

        styledText.setSpan(mColoredSpan, position, position + mSearchText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mLabel.setText(styledText);
    }
}
