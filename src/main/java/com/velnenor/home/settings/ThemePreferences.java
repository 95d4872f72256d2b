package com.velnenor.home.settings;

import android.content.Context;

import com.sonyericsson.home.R;
import com.velnenor.home.runtimeskinning.ThemeUtils;

/**
 * Handles preferences which are specified in the theme apks.
 */
public final class ThemePreferences {
    /** Value of show_stage_labels when the theme has not specified it. **/
    private static final int SHOW_STAGE_LABELS_FALLBACK = -1;

    /**
     * Updates the values of preferences specified in the theme, if the theme has changed.
     * @param userSettings the user settings to update.
     * @param context the context.
     */
    public static void setSkinPreferencesIfNeeded(UserSettings userSettings, Context context) {
        String theme = ThemeUtils.getCurrentThemePackageName(context);
        // Theme values are pushed into userSettings only when hasThemeChanged returns true for the
        // current theme package. Otherwise the stored settings are left untouched.
        boolean themeChanged = userSettings.hasThemeChanged(theme);
        if (themeChanged) {
            updatePageTransition(userSettings, context);
            updateIconSize(userSettings, context);
            updateShowStageLabels(userSettings, context);
        }
    }

    /**
     * Updates the current value for showing stage labels of the current {@code userSettings}, from theme.
     * @see UserSettings#updateShowStageLabels(boolean, boolean)
     */
    private static void updateShowStageLabels(UserSettings userSettings, Context context) {
        int themeSettingResult = getThemedShowStageLabels(context);
        // -1 means the theme did not specify a value. Any value above 0 shows labels, and any
        // other value hides them. For example, 2 gives true and -2 gives false.
        if (themeSettingResult != SHOW_STAGE_LABELS_FALLBACK) {
            boolean themePreference = themeSettingResult > 0;
            userSettings.updateShowStageLabels(themePreference, true);
        } else {
            userSettings.setShowStageLabelsToFallback();
        }
    }

    /**
     * Updates the current value for icon size of the current {@code userSettings}, from theme.
     * @see UserSettings#updateIconSize(String, boolean)
     */
    private static void updateIconSize(UserSettings userSettings, Context context) {
        String resultId = getThemedIconSize(context);
        // null means the theme resource was neither "default" nor "small".
        if (resultId != null) {
            userSettings.updateIconSize(resultId, true);
        } else {
            userSettings.setIconSizeToFallback();
        }
    }

    /**
     * Updates the current value for page transition of the current {@code userSettings}, from theme.
     * @see UserSettings#updatePageTransition(String, String, boolean)
     */
    private static void updatePageTransition(UserSettings userSettings, Context context) {
        String resultId = getThemedPageTransition(context);
        if (resultId != null) {
            // The value is recorded with "Theme" as its source.
            userSettings.updatePageTransition(resultId, "Theme", true);
        } else {
            userSettings.setPageTransitionToFallback();
        }
    }

    /**
     * Gets the theme specified value for showing stage labels.
     * Value is > 0 if stage labels should be shown, 0 if not and -1 if nothing has been specified.
     * @param context a context.
     * @return the value.
     */
    public static int getThemedShowStageLabels(Context context) {
        return context.getResources().getInteger(R.integer.show_stage_labels);
    }

    /**
     * Gets the theme specified icon size, returns null if the specified value is neither
     * "default" nor "small".
     * @param context the context.
     */
    public static String getThemedIconSize(Context context) {
        String size = context.getResources().getString(R.string.icon_size);
        // The comparison is exact and case-sensitive, so "Small" returns null.
        if ("default".equals(size) || "small".equals(size)) {
            return size;
        }
        return null;
    }


    /**
     * Gets the theme specified default page transition, returns null if none has been specified
     * or if the preference specified was wrong.
     * @param context the context.
     * @return the name of the {@link UserSettings.PageTransition}
     */
    public static String getThemedPageTransition(Context context) {
        String pageTransition = context.getResources().getString(R.string.page_transition);
        try {
            // The returned constant is discarded, since the call is only a check. It throws unless
            // the string exactly matches a constant name; for example, "flat" fails while "FLAT"
            // passes.
            UserSettings.PageTransition.valueOf(pageTransition);
        } catch (IllegalArgumentException | NullPointerException e) {
            //Fall backs to null.
            pageTransition = null;
        }
        return pageTransition;
    }
}
