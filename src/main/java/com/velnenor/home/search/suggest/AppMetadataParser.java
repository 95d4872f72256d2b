/*
 * Turns a server response body into suggestion entries, one ONLINE_SEARCH_RESULT entry per object
 * in the top-level "content" array. A JSONException stops parsing. Entries added before it are
 * kept, and a failure before the list exists gives an empty list, so callers never receive null.
 */
package com.velnenor.home.search.suggest;

import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used for parsing the response of an online app metadata request.
 */
public final class AppMetadataParser {

    public static List<SuggestionEntry> parse(String input) {
        List<SuggestionEntry> result = null;
        try {
            JSONObject root = new JSONObject(input);
            JSONArray apps = root.getJSONArray("content");
            result = new ArrayList<>(apps.length());
            for (int i = 0; i < apps.length(); i++) {
                JSONObject recommendation = apps.getJSONObject(i);
                result.add(
                        new SuggestionEntry(SearchEntry.Type.ONLINE_SEARCH_RESULT, recommendation));
            }
        } catch (JSONException ignore) {
        }
        return result != null ? result : Collections.<SuggestionEntry>emptyList();
    }
}
