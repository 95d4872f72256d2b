package com.sonyericsson.home.layer.cui.theme;

import com.sonyericsson.home.data.ThemeInfo;
import com.sonyericsson.home.layer.cui.PickerModelManager;

/**
 * Model manager for the theme picker. Keeps track of default theme and current theme
 */
public class ThemePickerModelManager extends PickerModelManager<ThemeInfo> {

    private ThemeInfo mDefaultTheme;
    private ThemeInfo mCurrentTheme;

    /**
     * Sets the default theme.
     *
     * @param defaultTheme the default theme
     */
    public void setDefaultTheme(ThemeInfo defaultTheme) {
        mDefaultTheme = defaultTheme;
        // Setting the default also resets the current theme, so isThemeChanged is false right
        // after.
        mCurrentTheme = mDefaultTheme;
        setChanged();
    }

    /**
     * Sets the current theme.
     *
     * @param theme the current theme.
     */
    public void setCurrentTheme(ThemeInfo theme) {
        mCurrentTheme = theme;
        setChanged();
    }

    /**
     * @return The current theme
     */
    public ThemeInfo getCurrentTheme() {
        return mCurrentTheme;
    }

    /**
     * @param theme Theme to check
     * @return true if theme is current theme, otherwise false
     */
    public boolean isCurrentTheme(ThemeInfo theme) {
        // Requires setDefaultTheme or setCurrentTheme to have been called first. Otherwise
        // mCurrentTheme is null.
        return mCurrentTheme.equals(theme);
    }

    /**
     * @return The color for current theme
     */
    public int getCurrentColor() {
        return mCurrentTheme.getColor();
    }

    public boolean isThemeSelected(ThemeInfo theme) {
        return mCurrentTheme.equals(theme);
    }

    public boolean isThemeChanged() {
        // Compares with ThemeInfo.equals, so an equal but distinct default instance still counts
        // as unchanged.
        return !mCurrentTheme.equals(mDefaultTheme);
    }
}
