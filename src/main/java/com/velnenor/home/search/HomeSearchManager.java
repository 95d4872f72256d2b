package com.velnenor.home.search;

import android.app.SearchManager;
import android.content.Context;

/**
 * Provides the sub application search capabilities.
 */
public final class HomeSearchManager {

    /**
     * Both fields are public and final. The SearchManager is looked up once here from the given
     * context.
     */
    public final Context mContext;
    public final SearchManager mSearchManager;


    /**
     * Initializes the SearchManager class with a given context.
     * @param context Related context.
     */
    public HomeSearchManager(Context context) {
        mContext = context;
        mSearchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
    }
}
