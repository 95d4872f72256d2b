package com.velnenor.home.search.suggest;

import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.List;

/**
 * A callback to take care of the entries returned by a suggestion request.
 * A suggestion request is a query submitted to the provider, urging it to send in some entries
 * that may or may not match the query.
 * This is different from a proper search request where entries are sent in that should match
 * the query as best as possible.
 */
public interface SuggestionRequestCallback {

    /**
     * Called when the entries are returned from the submitted query.
     *
     * @param suggestions The entries returned from the query.
     */
    void onSuggestionRequestCompleted(List<SuggestionEntry> suggestions);
}
