package com.velnenor.home.apptray;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The {@code AppTrayPreferenceManager} contains settings and preferences related to the
 * app tray.
 */
public final class AppTrayPreferenceManager {

    /**
     * The name of the shared preference used for app tray.
     */
    static final String APPTRAY_PREFERENCE_NAME = "apptray";
    private static final String SORT_ORDER_KEY_NAME = "sort_order";
    private static final String SORT_ORDER_CHANGED_BY_KEY_NAME = "sort_order_changed_by";

    /**
     * Also used when the stored value is missing or not recognised.
     */
    static final SortMode DEFAULT_SORT_MODE = SortMode.OWN_ORDER;

    public enum SortMode {
        ALPHABETICAL("alpha"),
        MOST_USED("most-used"),
        RECENTLY_INSTALLED("recent-inst"),
        OWN_ORDER("free"),
        WORK("work");

        /**
         * This is the string stored in preferences. Changing it makes existing stored values
         * unreadable, and readSortOrderSync then falls back to the default.
         */
        final String mText;

        SortMode(String s) {
            mText = s;
        }
        /**
         * Gets the sort mode based on the setting string.
         *
         * @param sortModeSettingValue
         *            the string
         * @return the sorting mode
         * @throws IllegalArgumentException
         *             In case the string does not match an existing SortMode.
         */
        public static SortMode getSortMode(String sortModeSettingValue) throws IllegalArgumentException {
            // Exact, case-sensitive match. A null argument never matches, so it also throws.
            for (SortMode sortMode : values()) {
                if (sortMode.mText.equals(sortModeSettingValue)) {
                    return sortMode;
                }
            }
            throw new IllegalArgumentException("Not a valid sort mode");
        }
    }

    final Context mContext;
    SortMode mSortMode = DEFAULT_SORT_MODE;
    final Object mPreferenceLock = new Object();

    /**
     * Starts true, so the first store() writes even if nothing was changed.
     */
    boolean mHasChanged = true;
    boolean mShouldOwnOrderBeSortedAlphabetically = false;

    /**
     * Constructs the AppTrayPreferenceManager.
     *
     * @param context The context
     */
    public AppTrayPreferenceManager(Context context) {
        mContext = context;
    }

    /**
     * Stores the preferences if they have changed.
     */
    public void store() {
        boolean hasChanged;
        // The flag is cleared before writing. If it is set again during the write, the next
        // store() writes again.
        synchronized (mPreferenceLock) {
            hasChanged = mHasChanged;
            mHasChanged = false;
        }
        if (hasChanged) {
            SharedPreferences preferences =
                    mContext.getSharedPreferences(AppTrayPreferenceManager.APPTRAY_PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = preferences.edit();

            // Both values are read under one lock, so they are written as a consistent pair.
            synchronized (mPreferenceLock) {
                updateSortOrder(preferences, ed, mSortMode.mText, false);
                ed.putBoolean("preference_apptray_should_own_order_be_sorted_alphabetically",
                        mShouldOwnOrderBeSortedAlphabetically);
            }

            // After a failed commit the flag is raised again, so a later store() retries.
            if (!ed.commit()) {
                synchronized (mPreferenceLock) {
                    mHasChanged = true;
                }
            }
        }
    }

    /**
     * Gets the selected sort mode.
     *
     * @return Returns the selected sort mode.
     */
    public SortMode getSortMode() {
        synchronized (mPreferenceLock) {
            return mSortMode;
        }
    }

    /**
     * Whether the own order should be sorted alphabetically.
     * @return Returns true if the own order should be sorted alphabetically, false otherwise.
     */
    public boolean shouldOwnOrderBeSortedAlphabetically() {
        synchronized (mPreferenceLock) {
            return mShouldOwnOrderBeSortedAlphabetically;
        }
    }

    /**
     * Reads the sort order preference synchronously.
     *
     * @param context The context
     * @return Returns the selected sort mode, or the default one if it wasn't found.
     */
    public static SortMode readSortOrderSync(Context context) {
        SortMode sortModeSetting = DEFAULT_SORT_MODE;
        SharedPreferences preferences =
                context.getSharedPreferences(APPTRAY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(SORT_ORDER_KEY_NAME, null);
        if (value != null) {
            try {
                // An unknown string throws here. The catch keeps the default, so outdated data
                // reads the same as no data.
                sortModeSetting = SortMode.getSortMode(value);
            } catch (IllegalArgumentException e) {
                // The preferences are outdated, treat them the same way as no
                // preferences.
                Log.e("AppTrayPreferenceMgr", "Couldn't convert sort order preference");
            }
        }
        return sortModeSetting;
    }

    /**
     * Gets the module which has changed the sort order last.
     *
     * @param context The context
     * @return Returns the module that changed the sort order last
     */
    public static String readSortOrderChangedBySync(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(AppTrayPreferenceManager.APPTRAY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return getSortOrderChangedBy(preferences);
    }

    /**
     * Stores the sort order chosen during customization synchronously.
     *
     * @param context The context
     * @param sortMode The sort mode chosen during customization
     * @return Returns true if the content was saved to SharedPreferences successfully, false otherwise.
     */
    @SuppressLint("ApplySharedPref")
    public static boolean storeCustomizationSortOrderSync(Context context, SortMode sortMode) {
        SharedPreferences preferences =
                context.getSharedPreferences(AppTrayPreferenceManager.APPTRAY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        updateSortOrder(preferences, ed, sortMode.mText, true);
        return ed.commit();
    }

    /**
     * Clears the preferences synchronously.
     *
     * @param context The context
     */
    @SuppressLint("ApplySharedPref")
    public static void clearPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APPTRAY_PREFERENCE_NAME, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }

    private static void updateSortOrder(SharedPreferences preferences, SharedPreferences.Editor ed,
            String sortOrder, boolean isFromCustomization) {
        // A missing stored order counts as the default mode's text.
        String oldSortOrder = preferences.getString(SORT_ORDER_KEY_NAME,
                AppTrayPreferenceManager.DEFAULT_SORT_MODE.mText);
        String sortOrderChangedBy = getSortOrderChangedBy(preferences);

        // Records which module changed the sort order last.
        if (!isFromCustomization && !oldSortOrder.equals(sortOrder) &&
                "Default".equals(sortOrderChangedBy)) {
            // A non-customization change to a different order, while "Default" still owns it,
            // records "SortAppsList". Saving the same order leaves the owner untouched.
            ed.putString(SORT_ORDER_CHANGED_BY_KEY_NAME, "SortAppsList");
        } else if (isFromCustomization &&
                !"Default".equals(sortOrderChangedBy)) {
            // A customization always takes ownership back as "Default".
            ed.putString(SORT_ORDER_CHANGED_BY_KEY_NAME, "Default");
        }
        // The order itself is written whoever owns it.
        ed.putString(SORT_ORDER_KEY_NAME, sortOrder);
    }

    private static String getSortOrderChangedBy(SharedPreferences preferences) {
        // A missing key reads as "Default".
        return preferences.getString(SORT_ORDER_CHANGED_BY_KEY_NAME, "Default");
    }
}
