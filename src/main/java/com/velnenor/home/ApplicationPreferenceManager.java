package com.velnenor.home;

import android.content.Context;

/**
 * ApplicationPreferenceManager handles the application specific shared preferences.
 */
public final class ApplicationPreferenceManager {
    public final Context mContext;
    /**
     * Fixed at two entries. Being public and final, the array cannot be replaced, but its entries
     * can be set by any holder.
     */
    public final String[] mSetUpMenuTitles = new String[2];


    /**
     * Constructor for the {@link ApplicationPreferenceManager}.
     *
     * @param context the context
     */
    public ApplicationPreferenceManager(Context context) {
        mContext = context;
    }
}
