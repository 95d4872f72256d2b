package com.velnenor.home.search.entry;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simplified search suggestion.
 */
public class SuggestionEntry extends SearchEntry {

    /** Package name of the app. */
    public String mPackageName;

    /** Icon url if it is an online result. */
    public String mIconUrl;

    /** Item genre */
    public String mGenre;

    /** Item rating if available */
    public double mRating;

    /**
     * Create an entry representing a suggestion.
     * @param type the type of result, local, online, etc.
     * @param label the visible text in the clickable entry.
     * @param genre the genre the item is categorized with, for example "Games".
     * @param url The url to the icon.
     * @param packageName the package name of the app.
     */
    public SuggestionEntry(SearchEntry.Type type, String label, String genre, String url,
            String packageName) {
        super(type, label);
        mGenre = genre;
        mIconUrl = url;
        mPackageName = packageName;
        mRating = 0;
    }

    /**
     * Creates an entry representing a suggestion.
     *
     * @param type the type of result, local, online, etc.
     * @param item A JSON object representing the search suggestion.
     * @throws JSONException if the JSON couldn't be parsed for the expected fields.
     */
    public SuggestionEntry(SearchEntry.Type type, JSONObject item) throws JSONException {
        // Every field starts null with rating 0, and the JSON values below then replace them; a
        // missing field throws JSONException.
        this(type, null, null, null, null);

        //find icon url.
        JSONArray links = item.getJSONArray("links");
        // Only the first link whose rel is "iconUrl" counts. If none matches, mIconUrl stays null,
        // while a missing "links" array throws.
        mIconUrl = null;
        for (int j = 0; j < links.length(); j++) {
            JSONObject link = links.getJSONObject(j);
            if (Objects.equals(link.getString("rel"), "iconUrl")) {
                mIconUrl = link.getString("href");
                break;
            }
        }
        mGenre = item.getString("genre");
        // getDouble also accepts a numeric string, but throws when the value is not a number.
        mRating = item.getDouble("rating");
        mPackageName = item.getString("packageName");
        mLabel = item.getString("title");
    }
}
