package com.sonyericsson.home.layer.desktop;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.sonyericsson.home.R;

/**
 * This class holds the configuration for the desktop.
 */
public class DesktopConfig {

    private static final String KEY_DESKTOP_NUMBER_OF_PANES = "desktop_number_of_panes";
    private static final String KEY_DESKTOP_HOME_PANE = "desktop_home_pane";
    /**
     * Used as the home pane until one has been stored.
     */
    private static final int DEFAULT_DESKTOP_HOME_PANE = 2;
    private static final int MAX_NUMBER_OF_PANES = 7;
    /**
     * Marks a value not yet read; getters read preferences once and cache the result.
     */
    private static final int UNINITED = -1;

    private final SharedPreferences mPrefs;
    private final SharedPreferences.Editor mPrefsEditor;
    private final int mDefaultNumberOfPanes;

    private int mNumberOfPanes = UNINITED;
    private int mHomePane = UNINITED;

    /**
     * Creates a new desktop configuration.
     *
     * @param res The resources to use.
     * @param prefs The preferences to use.
     */
    public DesktopConfig(Resources res, SharedPreferences prefs) {
        mPrefs = prefs;
        // One editor is kept and reused for every write.
        mPrefsEditor = prefs.edit();
        mDefaultNumberOfPanes = res.getInteger(R.integer.number_of_desktop_panes);
    }

    /**
     * Gets the maximum number of panes possible to have on the desktop.
     *
     * @return The maximum number of panes.
     * @see #getNumberOfPanes()
     * @see #setNumberOfPanes(int)
     */
    public int getMaxNumberOfPanes() {
        return MAX_NUMBER_OF_PANES;
    }

    /**
     * Gets the number of panes to have on the desktop.
     *
     * @return The number of panes.
     * @see #setNumberOfPanes(int)
     * @see #getMaxNumberOfPanes()
     */
    public int getNumberOfPanes() {
        if (UNINITED == mNumberOfPanes) {
            // The resource default applies until a count has been stored.
            mNumberOfPanes = mPrefs.getInt(KEY_DESKTOP_NUMBER_OF_PANES, mDefaultNumberOfPanes);
        }
        return mNumberOfPanes;
    }

    /**
     * Sets the number of panes to have on the desktop.
     *
     * @param nbrOfPanes The number of panes.
     * @see #getNumberOfPanes()
     */
    public void setNumberOfPanes(int nbrOfPanes) {
        mNumberOfPanes = nbrOfPanes;
        // apply() writes asynchronously, but the cached field is already set, so getters return
        // the new value at once.
        mPrefsEditor.putInt(KEY_DESKTOP_NUMBER_OF_PANES, nbrOfPanes).apply();
    }

    /**
     * Gets the pane to use as home screen.
     *
     * @return The index of the pane to use as home screen.
     * @see #setHomePane(int)
     */
    public int getHomePane() {
        if (UNINITED == mHomePane) {
            mHomePane = mPrefs.getInt(KEY_DESKTOP_HOME_PANE, DEFAULT_DESKTOP_HOME_PANE);
        }
        return mHomePane;
    }

    /**
     * Sets the pane to use as home screen.
     *
     * @param pane The index of the pane to use as home screen.
     * @see #getHomePane()
     */
    public void setHomePane(int pane) {
        mHomePane = pane;
        mPrefsEditor.putInt(KEY_DESKTOP_HOME_PANE, pane).apply();
    }
}
