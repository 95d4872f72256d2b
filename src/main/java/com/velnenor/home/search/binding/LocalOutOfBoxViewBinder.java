package com.velnenor.home.search.binding;

import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * Binder for "out of the box" view.
 */
public final class LocalOutOfBoxViewBinder extends SearchViewDataBinder {

    public LocalOutOfBoxViewBinder(View itemView) {
        super(itemView);
    }

    /**
     * Static view, so the entry is not checked and any type is accepted.
     */
    @Override
    public void bind(SearchEntry item) throws IllegalArgumentException {
        /* Nothing to be done for "out of the box" entry view. */
    }

}
