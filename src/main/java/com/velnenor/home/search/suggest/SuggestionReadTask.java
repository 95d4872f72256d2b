/*
 * Reads the suggestion cache file in the background. It deletes the file when it is too old, and
 * runs the parsed entries through OnlineSuggestionsModel.filterInstalledApps. onPostExecute hands
 * the result to the callback on the main thread, where it may be null when there was no usable
 * cache.
 */
package com.velnenor.home.search.suggest;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.statistics.IddTracking;

import java.util.ArrayList;
import java.util.List;

/**
 * Task to read suggestions from disk.
 */
final class SuggestionReadTask extends AsyncTask<Void, Void, List<SuggestionEntry>> {

    final SuggestionCache cache;
    final Context context;
    final SuggestionRequestCallback callback;

    SuggestionReadTask(SuggestionCache suggestionCache,
            Context context,
            SuggestionRequestCallback callback) {
        cache = suggestionCache;
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected List<SuggestionEntry> doInBackground(Void[] params) {
        ArrayList<SuggestionEntry> suggestions = null;
        // With no file, suggestions stays null and the callback receives null.
        if (cache.mCacheFile.exists()) {
            if (SuggestionCache.isFileValid(cache.mCacheFile)) {
                suggestions = SuggestionCache.readSuggestions(cache.mCacheFile);
            } else {
                // An expired file is deleted, so the next store starts a fresh file and this read
                // returns null.
                cache.deleteSuggestionData();
            }
        }
        List<SuggestionEntry> installedSuggestionList = null;
        if (suggestions != null) {
            installedSuggestionList =
                    OnlineSuggestionsModel.filterInstalledApps(context, suggestions);
        }
        return installedSuggestionList;
    }

    @Override
    protected void onPostExecute(List<SuggestionEntry> suggestions) {
        // Only non-empty results are tracked, but the callback is called for null and empty
        // results too.
        if (suggestions != null && suggestions.size() > 0) {
            IddTracking.trackResponse("search", "sony_recommendations", "cache_read",
                    suggestions.size(), null);
        }
        callback.onSuggestionRequestCompleted(suggestions);
    }
}
