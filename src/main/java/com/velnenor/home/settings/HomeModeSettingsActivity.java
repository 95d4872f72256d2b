/*
 * Shows the Home mode settings screen by inflating its layout, turning on the action bar's up
 * arrow when there is an action bar, and reporting the screen name to GaTracking each time
 * onCreate runs. The up item is routed through onBackPressed, so up and back end the same way.
 */
package com.velnenor.home.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.sonyericsson.home.R;
import com.velnenor.home.statistics.GaTracking;

/**
 * Activity that displays all the settings related to Home mode.
 */
public class HomeModeSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_mode_settings);

        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the window has no action bar, so the check avoids a crash
        // there.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        GaTracking.setScreen("SettingsHomeMode");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
