package com.velnenor.home.desktop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class for managing the stored values for variables regarding the desktop.
 * Utilizes subclasses to handle the specific differences for each Launcher.
 */
public abstract class DesktopPreferenceManager implements DesktopPreferences {

    /**
     * Store the desktop page position in which we want the home page to end up on.
     */
    int mHomePagePosition;

    /**
     * The position of the leftmost page.
     * This is the position relative to the other desktop pages.
     */
    int mLeftmostPagePosition;

    /**
     * The number of desktop pages currently in existence.
     */
    int mNumberOfPages;

    /**
     * If wallpaper hint needs to be shown or not.
     */
    boolean mIsWallpaperHintNeeded = true;

    /**
     * If the workspace was changed since the last commit to file.
     */
    final AtomicBoolean mChanged = new AtomicBoolean(false);

    /**
     * The context.
     */
    protected final Context mContext;

    /**
     * If the late customization has been done.
     */
    boolean mLateCustomizationDone;

    /**
     * Create a new manager.
     */
    public DesktopPreferenceManager(Context context) {
        mContext = context;
    }

    /**
     * Read the values.
     */
    public void read() {
        // Defaults are only used for keys that are absent. The keys must match those written in
        // store().
        int defaultNbrDesktops = getDefaultNbrOfPages();
        int defaultHomePagePos = getDefaultHomePagePosition();

        SharedPreferences navigationPrefs = getSharedPreferences();

        mNumberOfPages = navigationPrefs.getInt("desktop_number_of_pages", defaultNbrDesktops);
        mHomePagePosition =
                navigationPrefs.getInt("desktop_home_page", defaultHomePagePos);
            // A missing leftmost position defaults to 0.
            mLeftmostPagePosition = navigationPrefs.getInt("desktop_left_most_page",
                    0);
            mIsWallpaperHintNeeded =
                    navigationPrefs.getBoolean("desktop_wallpaper_hint_needed", true);
        mLateCustomizationDone = navigationPrefs.getBoolean("desktop_late_customization_done",
                false);
    }

    /**
     * Store the values of the desktop in settings if they have changed.
     */
    public void store() {
        store(false);
    }

    /**
     * Store the values of the desktop in settings.
     *
     * @param forceStore <code>true</code> if unconditional store is required;
     *                   <code>false</code> if it should only be stored if it has changed
     */
    public void store(boolean forceStore) {
        // The flag is cleared before writing. A setter called during the write raises it again, so
        // the next store writes once more.
        boolean overwrite = mChanged.getAndSet(false) || forceStore;
        if (overwrite) {
            SharedPreferences sharedPreferences = getSharedPreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("desktop_home_page", mHomePagePosition);
            editor.putInt("desktop_left_most_page", mLeftmostPagePosition);
            editor.putInt("desktop_number_of_pages", mNumberOfPages);
            editor.putBoolean("desktop_wallpaper_hint_needed", mIsWallpaperHintNeeded);
            editor.putBoolean("desktop_late_customization_done", mLateCustomizationDone);
            // commit is synchronous and returns false on failure. Re-raising the flag makes the
            // next store() retry.
            if (!editor.commit()) {
                mChanged.set(true);
            }
        }
    }

    @Override
    public final int getNumberOfPages() {
        return mNumberOfPages;
    }

    /**
     * Updates the number of desktops stored in settings.
     *
     * @param nbrDesktops The number of desktops.
     */
    public final void setNumberOfPages(int nbrDesktops) {
        // The flag is only raised here and in the other setters, and only store() clears it.
        // Setting an equal value does not mark a change.
        mChanged.set(mChanged.get() || mNumberOfPages != nbrDesktops);
        mNumberOfPages = nbrDesktops;
    }

    @Override
    public final int getLeftPagePosition() {
        return mLeftmostPagePosition;
    }

    /**
     * Get the position of the rightmost desktop page.
     *
     * @return The position.
     */
    public final int getRightPagePosition() {
        // Leftmost -1 with 5 pages gives 3. Zero pages yields one less than the leftmost position.
        return mLeftmostPagePosition + mNumberOfPages - 1;
    }

    /**
     * Update the leftmost page position in the settings.
     *
     * @param leftmostPagePosition The new position of the leftmost page.
     */
    public final void setLeftPagePosition(int leftmostPagePosition) {
        mChanged.set(mChanged.get() || mLeftmostPagePosition != leftmostPagePosition);
        mLeftmostPagePosition = leftmostPagePosition;
    }

    @Override
    public final int getHomePagePosition() {
        return mHomePagePosition;
    }

    /**
     * Update the setting for which desktop page position we want to be the home page.
     *
     * @param pos The new position.
     */
    public final void setHomePagePosition(int pos) {
        mChanged.set(mChanged.get() || mHomePagePosition != pos);
        mHomePagePosition = pos;
    }

    /**
     * Get the shared preferences to store the values in.
     *
     * @return Settings instance.
     */
    public SharedPreferences getSharedPreferences() {
        // Each subclass supplies its own key, so launchers keep separate private preference files.
        return mContext.getSharedPreferences(getSharedPreferencesKey(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return The currently wanted number of desktops that should be used.
     */
    public abstract int getDefaultNbrOfPages();

    /**
     * @return The currently wanted position for which position in the desktop panes that should
     * be home page.
     */
    public abstract int getDefaultHomePagePosition();

    /**
     * @return The key.
     */
    protected abstract String getSharedPreferencesKey();

    /**
     * Clear all desktop related preferences.
     */
    @SuppressLint("ApplySharedPref")
    public void clearAll() {
        // Commit synchronously so the changes take effect before returning.
        getSharedPreferences().edit().clear().commit();
    }
}
