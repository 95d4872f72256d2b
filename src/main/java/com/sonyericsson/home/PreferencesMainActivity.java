/*
 * Top-level preferences screen that loads its entries from a resource id and titles itself with
 * the app name followed by ": Preferences".
 */
package com.sonyericsson.home;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesMainActivity extends PreferenceActivity {

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(2131034125);

        setTitle(getString(R.string.home_application_name_txt) + ": Preferences");
    }
}
