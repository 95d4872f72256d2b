/*
 * Desktop preferences are stored under the "home_desktop_preferences" key. The default page count
 * and home page are read from the same integer resources that ManualDesktopCustomization uses.
 */
package com.velnenor.home.desktop;

import android.content.Context;

import com.sonyericsson.home.R;

/**
 * A class to match the keys in {@link SharedPreferences} to DesktopModel.
 */
public class ManualDesktopPreferenceManager extends DesktopPreferenceManager {

    public ManualDesktopPreferenceManager(Context context) {
        super(context);
    }

    @Override
    protected String getSharedPreferencesKey() {
        return "home_desktop_preferences";
    }

    @Override
    public int getDefaultNbrOfPages() {
        // Read from resources on every call; nothing is cached.
        return mContext.getResources().getInteger(R.integer.desktop_number_of_pages);
    }

    @Override
    public int getDefaultHomePagePosition() {
        return mContext.getResources().getInteger(R.integer.desktop_default_home_page);
    }
}
