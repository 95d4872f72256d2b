package com.velnenor.home.search.suggest;

import android.content.Context;

import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.List;

/**
 * Contract for fetching suggestion metadata. Results go to the callback passed to request, and
 * isRequesting lets callers avoid starting a second request while one is ongoing.
 */
public interface Requester {
    /**
     * Request metadata for a list of apps and games suggestions.
     *
     * @param context the context of this request.
     * @param suggestions the list of suggestions to request,
     *              packageName of the entries must be set for this to work.
     * @param callback the callback for receiving callback events.
     */
    void request(
            Context context,
            List<SuggestionEntry> suggestions,
            SuggestionRequestCallback callback);

    /**
     * Cancel any ongoing request.
     */
    void cancel();

    /**
     * Return the request state,  whether it is ongoing or not.
     *
     * @return true if request is ongoing, false otherwise.
     */
    boolean isRequesting();
}
