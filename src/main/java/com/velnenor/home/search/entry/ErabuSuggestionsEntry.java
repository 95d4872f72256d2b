package com.velnenor.home.search.entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link SearchEntry} for promoted entries in Erabu.
 */
public class ErabuSuggestionsEntry extends SuggestionEntry {

    /**
     * The URL to app for click.
     */
    private String mGooglePlayPromotionUrl;

    /**
     * Creates instance of {@link ErabuSuggestionsEntry}.
     *
     * @param label The name of the application.
     * @param genre The genre the application belongs to.
     * @param iconUrl The icon of the package.
     * @param packageName The package of the suggestion.
     * @param googlePlayRevenueLink url to app on Google Play.
     */
    public ErabuSuggestionsEntry(String label, String genre, String iconUrl,
            String packageName, String googlePlayRevenueLink) {
        super(Type.ERABU_PROMOTED_ENTRY, label, genre, iconUrl, packageName, 0.0d);
        mGooglePlayPromotionUrl = googlePlayRevenueLink;
    }

    /**
     * Creates instance of {@link ErabuSuggestionsEntry}.
     *
     * @param entryJson the original JSON entry object which has the necessary content for the app.
     * @throws org.json.JSONException If there is an error parsing the JSONObject.
     */
    public ErabuSuggestionsEntry(JSONObject entryJson) throws JSONException {
        // All fields start as null and are filled by fromJson. A parse failure propagates out of
        // this constructor.
        super(Type.ERABU_PROMOTED_ENTRY, null, null, null, null, 0.0d);
        fromJson(entryJson);
    }

    @Override
    public String getUrl() {
        return mGooglePlayPromotionUrl;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = super.toJson();
        // The key must match the one read in fromJson so that a toJson/fromJson round trip keeps
        // the URL.
        object.put("promotion", mGooglePlayPromotionUrl);
        return object;
    }

    @Override
    protected void fromJson(JSONObject object) throws JSONException {
        super.fromJson(object);
        // getString throws JSONException when "promotion" is absent, so entries without it cannot
        // be built from JSON.
        mGooglePlayPromotionUrl = object.getString("promotion");
    }
}
