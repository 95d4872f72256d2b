package com.velnenor.home.search;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.velnenor.home.data.Item;
import com.velnenor.home.model.Model;
import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.entry.SearchEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wraps the searchable models.
 */
public final class SearchableModelsWrapper {

    /**
     * The searchable models mapped to the page they are located in.
     */
    final Map<Model, Integer> mModels;
    public final SearchAdapterHelper mSearchAdapterHelper;

    /**
     * Constructor for SearchableModelsWrapper.
     *
     * @param searchAdapterHelper used to store searchable items
     */
    public SearchableModelsWrapper(SearchAdapterHelper searchAdapterHelper) {
        // Adding the same model again replaces its page instead of adding an entry.
        mModels = new ArrayMap<>(3);
        mSearchAdapterHelper = searchAdapterHelper;
    }

    /**
     * Add a model that is searchable
     *
     * @param model to be added
     * @param page in which the model is located
     */
    public final void addModel(Model model, int page) {
        mModels.put(model, page);
    }

    public final SearchEntry getSearchEntry(Item item) {
        return mSearchAdapterHelper.getSearchEntry(item);
    }

    public final List<LocalAppEntry> getSearchEntriesFromQuery(String query, int limit) {
        // A null or empty query returns an immutable empty list without querying the helper.
        if (TextUtils.isEmpty(query)) {
            return Collections.emptyList();
        }
        ArrayList<LocalAppEntry> entries = new ArrayList<>();
        mSearchAdapterHelper.getSearchEntriesFromQueryFoundInLabelTokens(query, entries);
        if (!entries.isEmpty()) {
            // Sorting happens before the cut, so the limit applies to the priority order.
            Collections.sort(entries, new LocalAppEntry.PriorityComparator());
        }
        // Returns a view backed by entries. A limit above the size is clamped; a negative limit
        // makes subList throw.
        return entries.subList(0, Math.min(entries.size(), limit));
    }

    public final void setSearchSuggestionsUpdateListener(
            LocalSearchEntryCacheUpdateListener searchSuggestionsUpdateListener) {
        mSearchAdapterHelper.mSearchSuggestionsUpdateListener = searchSuggestionsUpdateListener;
    }

    public final void setSearchResultUpdateListener(LocalSearchEntryCacheUpdateListener searchResultUpdateListener) {
        mSearchAdapterHelper.mSearchResultUpdateListener = searchResultUpdateListener;
    }

    /**
     * General listener to listen to relevant update for the result of query change
     * with the LocalSearchEntryCache.
     */
    public interface LocalSearchEntryCacheUpdateListener {

        /**
         * Called when the cache is updated after a query change or if suggestions cache
         * is fully populated.
         */
        void onLocalSearchEntryCacheUpdate();
    }
}
