/*
 * Loads every user setting from the default shared preferences on a background thread and hands
 * the changes to the main thread. doInBackground builds skinned resources on Oreo or higher,
 * migrates the legacy icon size key and registers the UserSettings object as a preference
 * listener. It then reads each Setting, updates its cached mValue and publishes the settings whose
 * value changed. Each published setting reaches onProgressUpdate on the main thread, which
 * forwards it to notifyValueChanged as a non-user change. onPostExecute marks the settings as
 * loaded, tells the listeners, and reports an icon size that differs from the resource default.
 */
package com.velnenor.home.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.permissions.PermissionManager;
import com.velnenor.home.presenter.view.DesktopCellSizeCalculator;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.UserSettings.Setting;
import com.velnenor.home.settings.UserSettings.Source;
import com.velnenor.home.settings.UserSettings.UserSettingsListener;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.util.CompatUtils;

import java.util.Objects;

public final class SettingsLoader extends AsyncTask<Void, Setting, Resources> {

    /**
     * Shared with the main thread; doInBackground writes its grid, icon size and Setting values,
     * and the main-thread callbacks read them.
     */
    final UserSettings mSettings;

    public SettingsLoader(UserSettings settings) {
        mSettings = settings;
    }

    @Override
    protected final void onProgressUpdate(Setting... progress) {
        // An icon pack found while loading is not forwarded, so loading alone never triggers
        // onIconPackChanged.
        if (progress[0] != Setting.CURRENT_ICON_PACK) {
            mSettings.notifyValueChanged(progress[0], false);
        }
    }

    @Override
    protected final void onPostExecute(Resources resources) {
        // Set before the listeners run, so a listener added later through addUserSettingsListener
        // gets onUserSettingsLoaded at once.
        mSettings.mLoaded = true;
        for (UserSettingsListener listener : mSettings.getListeners()) {
            listener.onUserSettingsLoaded();
        }

        // The bitmap size was computed in doInBackground; listeners hear about it only when it
        // differs from the resource default.
        if (mSettings.mIconBitmapSize != mSettings.mDefaultIconBitmapSize) {
            mSettings.notifyIconSizeChanged();
        }
    }

    @Override
    protected final Resources doInBackground(Void... params) {
        Resources resources = null;
        // Below Oreo resources stays null, and applyThemeValues then falls back to the context
        // resources.
        if (CompatUtils.hasOreoOrHigher()) {
            resources = ThemeUtils.createSkinnedResources(mSettings.mContext);
            HomeApplication.setSkinnedResources(resources);
            PermissionManager.enableNotificationAccessPermission(mSettings.mContext);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mSettings.mContext);
        // Runs before the read loop, so the loop sees the migrated ICON_SIZE value.
        UserSettings.migrateLegacyIconSize(mSettings, sp);

        // From here on, writes to the default preferences are delivered to
        // UserSettings.onSharedPreferenceChanged.
        sp.registerOnSharedPreferenceChangeListener(mSettings);

        for (Setting setting : Setting.values()) {
            // Returns the stored value or the resource default; null is possible for a string with
            // no default resource and nothing stored, and such a setting is skipped.
            Object value = UserSettings.readValue(mSettings.mContext, setting);
            boolean newValue = false;
            if (value != null) {
                if (!value.equals(setting.mValue)) {
                    setting.mValue = value;
                    newValue = true;
                }
                // For GRID_SIZE the publish flag is replaced by whether the parsed grid differs
                // from mGridSizeSetting, so an unchanged string can still publish a first parse
                // and a changed string that parses to the same grid does not.
                if (setting == Setting.GRID_SIZE) {
                    if (mSettings.mIsGridSizeSettingEnabled) {
                        String stringValue = (String) setting.mValue;
                        newValue = mSettings.updateGridSizeSettingFromString(stringValue);
                    }
                }
                if (newValue) {
                    publishProgress(setting);
                }
            }
            // Checked whether or not a value was read above, so this setting may be published
            // twice in one pass.
            if (setting == Setting.GET_ONLINE_SUGGESTIONS) {
                if (OnlineSuggestionsModel.updateFeatureEnabledState(mSettings.mContext)) {
                    publishProgress(setting);
                }
                if (setting.getBooleanValue()) {
                    SharedPreferences searchPrefs = PrivacyPreferenceManager.getInstance(
                            mSettings.mContext).getPreferences();
                    // Acceptance of either privacy notice is enough to keep online suggestions on.
                    boolean privacyVerified =
                            PrivacyPreferenceManager.hasAcceptedXperiaServicesSearchPrivacy(
                                    searchPrefs)
                            || PrivacyPreferenceManager.hasAcceptedHomeSearchPrivacy(searchPrefs);
                    // Without acceptance the setting is forced off with the DEFAULT source;
                    // writeValue also sets mValue to false before the setting is published.
                    if (!privacyVerified) {
                        UserSettings.writeValue(mSettings.mContext, setting,
                                Source.DEFAULT, false);
                        // Show the welcome screen again.
                        PrivacyPreferenceManager.getInstance(mSettings.mContext).getPreferences().edit().putBoolean("has_seen_welcome_screen", false).apply();
                        publishProgress(setting);
                    }
                }
            }
        }

        // Runs after the loop, so the grid parsed from GRID_SIZE decides the cell sizes and the
        // icon bitmap size.
        if (mSettings.mIsGridSizeSettingEnabled) {
            GridData gridData = DesktopCellSizeCalculator.calculateSize(mSettings.mContext,
                    mSettings.mGridSizeSetting.mNumberOfColumns, mSettings.mGridSizeSetting.mNumberOfRows);
            mSettings.updateIconSizesAndClearIconCacheIfNeededAsync(gridData);
        } else {
            mSettings.updateIconBitmapSize();
        }

        String current = ThemeUtils.getCurrentThemePackageName(mSettings.mContext);
        // Compares the CURRENT_THEME value cached by the loop with the theme package installed
        // now.
        boolean themeChanged = !Objects.equals((String) Setting.CURRENT_THEME.mValue, current);
        // Writes the theme's values, or restores the saved ones, into the preferences.
        UserSettings.applyThemeValues(mSettings.mContext, resources, current, themeChanged);
        return resources;
    }
}
