package com.velnenor.home.search.binding;

import android.view.View;

import com.velnenor.home.search.SearchEntryEventListener;
import com.velnenor.home.search.entry.SearchEntry;

/**
 * Binding of a personalize card, which upon clicked enables recommendations.
 */
public final class PersonalizeCardViewBinder extends SearchEntryBinder implements
        View.OnClickListener {

    private final SearchEntryEventListener mListener;
    private final boolean mShowRecommendationsScreen;

    /**
     * Creates a new binder for the personalize card in search.
     *
     * @param itemView The view associated with this binder
     * @param listener Listener that listens for events on the view.
     * @param showRecommendationsScreen Should recommendations screen be shown on click
     */
    public PersonalizeCardViewBinder(View itemView, SearchEntryEventListener listener,
                                     boolean showRecommendationsScreen) {
        super(itemView);
        mListener = listener;
        // This flag is fixed per holder, so every entry bound to it gives the same value on click.
        mShowRecommendationsScreen = showRecommendationsScreen;
        itemView.setOnClickListener(this);
    }

    /**
     * The entry is ignored and its type is not checked; the card shows nothing that comes from the
     * entry.
     */
    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
    }

    @Override
    public void onClick(View v) {
        // When no listener is given, clicks are silently dropped.
        if (mListener != null) {
            mListener.onPersonalizeCardClicked(mShowRecommendationsScreen);
        }
    }
}
