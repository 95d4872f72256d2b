package com.velnenor.home.search.binding;

import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * Binder for item view that is used to indicate to the user the items are loading.
 */
public final class LoadingEntryViewBinder extends SearchViewDataBinder {

    public LoadingEntryViewBinder(View itemView) {
        super(itemView);
    }

    /**
     * The view has no per-entry content, so the entry is not checked and any type is accepted.
     */
    @Override
    public void bind(SearchEntry item) throws IllegalArgumentException {
        /* Nothing to be done for "loading entry" view. */
    }

}
