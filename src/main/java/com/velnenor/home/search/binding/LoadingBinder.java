package com.velnenor.home.search.binding;

import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * An implementation of {@link SearchEntryBinder} that represents a loading indicator.
 */
public final class LoadingBinder extends SearchEntryBinder {

    /**
     * Creates a new {@link RecyclerView.ViewHolder} to represent an indicator in a search list.
     *
     * @param itemView The view associated with this {@link RecyclerView.ViewHolder}.
     */
    public LoadingBinder(View itemView) {
        // The layout fully defines this view; bind sets nothing and accepts any entry type without
        // checking.
        super(itemView);
    }

    /**
     * Binds a {@link com.velnenor.home.search.entry.SearchEntry} to a search view.
     *
     * @param entry The {@link com.velnenor.home.search.entry.SearchEntry} to bind to the view.
     */
    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        //nothing to bind
    }

}
