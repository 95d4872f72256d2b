/*
 * Wires the no-thanks and enable buttons of the online suggestions prompt to the search listener.
 * The prompt has no per-entry content, so bind does nothing.
 */
package com.velnenor.home.search.binding;

import android.view.View;
import android.widget.Button;

import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.entry.SearchEntry;

/**
 * Binder for "out of the box" view.
 */
public final class OnlineOutOfBoxViewBinder extends SearchViewDataBinder {

    final SearchAdapter.SearchSuggestionEventListener mListener;

    public OnlineOutOfBoxViewBinder(View itemView, Button noThanksButton, Button enableButton,
            SearchAdapter.SearchSuggestionEventListener searchSuggestionEventListener) {
        super(itemView);
        // The listener may be null, in which case both buttons ignore clicks. The click handlers
        // read this field at click time.
        mListener = searchSuggestionEventListener;
        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onOnlineSuggestionsNoThanksButtonClick();
                }
            }
        });
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onOnlineSuggestionsEnableButtonClick();
                }
            }
        });
    }

    @Override
    public void bind(SearchEntry item) throws IllegalArgumentException {
        /* Nothing to be done for "out of the box" entry view. */
    }

}
