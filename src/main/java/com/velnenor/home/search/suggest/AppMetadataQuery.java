package com.velnenor.home.search.suggest;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines a set of parameters to be set on the search endpoint.
 */
public final class AppMetadataQuery {

    final String mURL;
    final String mQueryType;
    final Map<String, String> mQueryParts;
    final Country mCountry;

    /**
     * The path is used as the URL authority. The country is read once, here. Callers add parts
     * such as size and page.
     */
    public AppMetadataQuery(Context context, String queryType) {
        mURL = ApiConstants.getPath(context);
        mQueryType = queryType;
        mQueryParts = new HashMap<>();

        // Always add Build.MODEL
        mQueryParts.put("model", Build.MODEL);

        mCountry = new Country(context);
    }
}
