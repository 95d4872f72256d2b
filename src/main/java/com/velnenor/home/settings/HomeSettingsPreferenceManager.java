package com.velnenor.home.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.home.R;

/**
 * Utility class for handling preference manager logic.
 */
public final class HomeSettingsPreferenceManager {

    /**
     * Get key for function item.
     *
     * @param type 'apptray' for app tray
     *             else assume the search button
     */
    private static String getFunctionItemAddedKey(String type) {
        // The match is exact and case-sensitive. Any other string, such as "AppTray", maps to the
        // search button key. A null type throws NullPointerException.
        if (type.equals("apptray")) {
            type = "user_settings_app_tray_button_added";
        } else {
            type = "user_settings_search_button_added";
        }
        return type;
    }

    /**
     * Find out if the automatic pack is enabled.
     *
     * @param context Context of the application
     * @return True if it is enabled.
     */
    public static boolean isAutoArrangeEnabled(Context context) {
        // All settings here live in the default shared preferences. When a key has never been
        // written, the fallback comes from a boolean resource, so resources decide the initial
        // state.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("user_settings_auto_pack_desktop_items_global",
                context.getResources().getBoolean(R.bool.default_pack_items_globally_state));
    }

    /**
     * Get current setting for Automatic desktop mode.
     *
     * @param context Context of the application
     * @return always false, the automatic desktop mode is never reported as enabled
     */
    public static boolean isAutomaticDesktopMode(Context context) {
        // The context is not used, and the value written by updateAutomaticDesktopSetting is not
        // read here. Storing a new value does not change this result.
        return false;
    }

    /**
     * Get current setting for page transitions.
     *
     * @param context Context of the application
     * @return name corresponding to a {@link UserSettings.PageTransition}
     *         e.g. PageTransition.CUBE.name();
     */
    public static String getCurrentPageTransition(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the stored string as is, without checking that it names a PageTransition
        // constant. FLAT's name is returned when nothing is stored.
        return sharedPreferences.getString("user_settings_page_transition",
                UserSettings.PageTransition.FLAT.name());
    }

    /**
     * Getter saying that "Find apps online" should be on.
     *
     * @param context Context of the application
     * @return boolean with the stored value
     */
    public static boolean isOnlineSuggestionsOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("home_settings_app_recommendations",
                context.getResources().getBoolean(R.bool.default_home_settings_app_recommendations));
    }

    /**
     * Checks if the double tap to sleep feature is enabled.
     *
     * @param context the context
     *
     * @return true if the double tap to sleep feature is enabled.
     */
    public static boolean isDoubleTapToSleepEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("user_settings_double_tap_to_sleep",
                context.getResources().getBoolean(R.bool.default_double_tap_to_sleep_state));
    }

    /**
     * Check if app duplicates on desktop should be removed.
     *
     * @param context Context of the application
     * @return true if duplicate apps should be removed
     */
    public static boolean shouldRemoveAppDuplicatesFromDesktop(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("user_settings_remove_app_duplicates_from_desktop",
                context.getResources().getBoolean(R.bool.default_remove_app_duplicates_from_desktop));
    }

    /**
     * Check if Google Now page should be enabled.
     *
     * @param context Context of the application
     * @return true if Google Now page should be enabled
     */
    public static boolean isGoogleNowPageOnDesktopEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("user_settings_google_now_page_on_desktop",
                context.getResources().getBoolean(R.bool.default_google_now_page_on_desktop));
    }

    /**
     * Get added internal function item.
     *
     * @param context Context of the application.
     * @param type 'apptray' for app tray
     *             else assume the search button
     * @return The received value.
     */
    public static boolean getInternalFunctionButtonAdded(Context context, String type) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getFunctionItemAddedKey(type);
        // A button whose flag was never written counts as not added.
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * Returns source for automatic pack Default, OOBE, Settings or Theme.
     *
     * @param context of the application
     * @return the source.
     */
    public static String getSourceAutoArrange(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each setting has a companion "_source" key recording where its value came from. It reads
        // "Default" until one of the update methods writes it.
        return sharedPreferences.getString("user_settings_auto_pack_desktop_items_global_source", "Default");
    }

    /**
     * Get source for page transition.
     *
     * @param context of the application
     * @return the source: Default, OOBE, Settings or Theme.
     */
    public static String getSourceForPageTransition(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("user_settings_page_transition_source", "Default");
    }

    /**
     * Get source for online search suggestion.
     *
     * @param context of the application
     * @return the source: Default, OOBE, Settings or Theme.
     */
    public static String getSourceForOnlineSearchOn(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("home_settings_app_recommendations_source", "Default");
    }

    /** Get source for double tap to sleep.
     *
     * @param context of the application
     * @return the source: Default, OOBE, Settings or Theme.
     */
    public static String getSourceForDoubleTapToSleep(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("user_settings_double_tap_to_sleep_source", "Default");
    }

    /**
     * Get source for remove app duplicates from desktop.
     *
     * @param context of the application
     * @return the source: Default, OOBE, Settings or Theme.
     */
    public static String getSourceForRemoveAppDuplicatesFromDesktop(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("user_settings_remove_app_duplicates_from_desktop_source", "Default");
    }

    /**
     * Get source for Google Now page on desktop.
     *
     * @param context of the application
     * @return the source: Default, OOBE, Settings or Theme.
     */
    public static String getSourceForGoogleNowPageOnDesktop(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("user_settings_google_now_page_on_desktop_source", "Default");
    }

    /**
     * Set added internal function item.
     *
     * @param context Context of the application.
     * @param type    'apptray' for app tray
     *                else assume the search button
     * @param added True for added
     *              False false for non added
     */
    public static void updateInternalFunctionButtonAdded(Context context, String type, boolean added) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key = getFunctionItemAddedKey(type);
        // apply() makes the new value visible to later reads at once and writes it to disk
        // asynchronously.
        editor.putBoolean(key, added).apply();
    }

    /**
     * Sets current setting for Automatic desktop mode.
     *
     * @param value   True if Automatic desktop mode is enabled
     * @param source  from where the request came from
     * @param context Context of the application
     */
    public static void updateAutomaticDesktopSetting(boolean value, String source, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The value and its source go through one editor and one apply(), so they are stored
        // together.
        sharedPreferences.edit().putBoolean("user_settings_desktop_automatic_mode", value)
            .putString("user_settings_desktop_automatic_mode_source", source)
            .apply();
    }

    /**
     * Sets the source for automatic packing.
     *
     * @param source  from where the request came from
     * @param context Context of the application
     */
    public static void updateSourceForAutoPack(String source, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the source is written. The auto-pack flag itself is not changed by this method.
        sharedPreferences.edit().putString("user_settings_auto_pack_desktop_items_global_source", source)
            .apply();
    }

    /**
     * Sets the source for page transition.
     *
     * @param source  from where the request came from
     * @param context Context of the application
     */
    public static void updateSourceForPageTransition(String source, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the source is written. The stored page transition name is left unchanged.
        sharedPreferences.edit().putString("user_settings_page_transition_source", source)
            .apply();
    }

    /**
     * Update source for online suggestions on.
     *
     * @param checked True if the online suggestions should be on.
     * @param source from where the request came from.
     * @param context Application context.
     */
    public static void updateSourceForOnlineSuggestions(boolean checked, String source, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Unlike the other source updaters, this one also stores the setting's value, in the same
        // apply() as the source.
        editor.putBoolean("home_settings_app_recommendations", checked);
        editor.putString("home_settings_app_recommendations_source", source)
            .apply();
    }

    /**
     * Update source for double tap to sleep.
     *
     * @param source from where the request came from.
     * @param context Application context.
     */
    public static void updateSourceForDoubleTapToSleep(String source, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("user_settings_double_tap_to_sleep_source", source)
            .apply();
    }
    /**
     * Update source for remove app duplicates from desktop.
     *
     * @param source from where the request came from.
     * @param context Application context.
     */
    public static void updateSourceForRemoveAppDuplicatesFromDesktop(String source, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("user_settings_remove_app_duplicates_from_desktop_source", source)
            .apply();
    }

    /**
     * Update source for  Google Now page on desktop.
     *
     * @param source from where the request came from.
     * @param context Application context.
     */
    public static void updateSourceForGoogleNowPageOnDesktopEnabled(String source, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("user_settings_google_now_page_on_desktop_source", source)
            .apply();
    }
}
