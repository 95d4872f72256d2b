/*
 * Home-screen settings screen. It loads a preference layout, copies the stored values into the
 * screen count, grid size and paginator auto-hide preferences, and builds the default-screen
 * choices from the screen count. While the activity is resumed, it listens for preference changes
 * and calls Restarter for any key that affects layout. The listener is removed on pause, so it
 * only fires while the screen is active.
 */
package com.sonyericsson.home;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class PreferencesHomeActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Screen count from onCreate; it bounds the default-screen choices.
     */
    private int iNumScreens = 5;
    private int iDefaultScreen = -1;
    private Restarter restarter;

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restarter = new Restarter();

        addPreferencesFromResource(2131034124);

        // Load the stored values into the preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ListPreference scrNum = (ListPreference) findPreference("numberHomescreens");
        // Stored as a string; parseInt throws NumberFormatException if it holds anything other
        // than an integer.
        iNumScreens = Integer.parseInt(prefs.getString("numberHomescreens", "5"));
        scrNum.setValue(Integer.toString(iNumScreens));

        ListPreference nCols = (ListPreference) findPreference("numDesktopCols");
        ListPreference nRows = (ListPreference) findPreference("numDesktopRows");

        // The same 3 to 9 choices serve as both labels and stored values for columns and rows.
        String[] colrowvals = { "3", "4", "5", "6", "7", "8", "9" };
        nCols.setEntries(colrowvals);
        nCols.setEntryValues(colrowvals);
        nRows.setEntries(colrowvals);
        nRows.setEntryValues(colrowvals);

        nCols.setValue(prefs.getString("numDesktopCols", "4"));
        nRows.setValue(prefs.getString("numDesktopRows", "4"));

        CheckBoxPreference hidePagPort = (CheckBoxPreference) findPreference("autohideDeskPaginatorPort");
        hidePagPort.setChecked(prefs.getBoolean("autohideDeskPaginatorPort",
                false));

        CheckBoxPreference hidePagLand = (CheckBoxPreference) findPreference("autohideDeskPaginatorLand");
        hidePagLand
                .setChecked(prefs.getBoolean("autohideDeskPaginatorLand", true));

        updateDefaultScreen(iNumScreens);
    }

    /**
     * Builds the choices -1 for the central screen, then 0 to n-1 labelled Screen No.1 to n. It
     * clamps a stored default that is too large: with 3 screens and a stored 4, the value becomes
     * 2 and is saved. Only the upper bound is clamped.
     */
    void updateDefaultScreen(int iNumScr) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        ListPreference defScr = (ListPreference) findPreference("defaultHomescreen");
        iDefaultScreen = Integer.parseInt(prefs.getString("defaultHomescreen", "-1"));

        ArrayList<String> entries = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        entries.add("Central Screen");
        values.add("-1");

        for (int i = 0; i < iNumScr; i++) {
            entries.add("Screen No." + Integer.toString(i + 1));
            values.add(Integer.toString(i));
        }
        defScr.setEntries(entries.toArray(new CharSequence[entries.size()]));
        defScr.setEntryValues(values.toArray(new CharSequence[values.size()]));

        if (iDefaultScreen >= iNumScr) {
            iDefaultScreen = iNumScr - 1;
            edit.putString("defaultHomescreen", Integer.toString(iDefaultScreen));
            edit.commit();
        }
        defScr.setValue(Integer.toString(iDefaultScreen));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // defaultHomescreen is not in this set, so changing it causes no restart. The clamp
        // written in updateDefaultScreen during onCreate happens before onResume registers this
        // listener.
        if (key.equals("numberHomescreens") || key.equals("numDesktopCols")
                || key.equals("numDesktopRows")
                || key.equals("autohideDeskPaginatorPort")
                || key.equals("autohideDeskPaginatorLand"))
            restarter.Restart(this);
    }
}
