/*
 * Holds the two global on/off settings read from customization data, which the base class feeds
 * name and value pairs to through handleSetting.
 */
package com.sonyericsson.home;

import android.content.Context;

import com.sonyericsson.home.customization.GenericCustomization;

public class GlobalCustomization extends GenericCustomization {

    /**
     * Both flags stay true unless a setting for them is seen.
     */
    private boolean mIsAppShareEnabled = true;
    private boolean mIsStkUSIMNameDisplayEnabled = true;

    public GlobalCustomization(Context context, String token) {
        super(context, token);
    }

    @Override
    protected boolean handleSetting(String name, String value) {
        // Returning false tells the caller the name was not one of the two settings here.
        boolean handled = true;
        if ("app-share-enabled".equals(name)) {
            // Boolean.parseBoolean yields true only for "true", ignoring case, so any other text,
            // including null, turns the feature off.
            mIsAppShareEnabled = Boolean.parseBoolean(value);
        } else if ("stk-usim-name-display-enabled".equals(name)) {
            mIsStkUSIMNameDisplayEnabled = Boolean.parseBoolean(value);
        } else {
            handled = false;
        }
        return handled;
    }

    public boolean isAppShareEnabled() {
        return mIsAppShareEnabled;
    }

    public boolean isStkUSIMNameDisplayEnabled() {
        return mIsStkUSIMNameDisplayEnabled;
    }
}
