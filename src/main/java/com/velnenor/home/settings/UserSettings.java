/*
 * Keeps the launcher's user settings and tells listeners when they change. Each Setting constant
 * caches its value in mValue: the constructor seeds it from resource defaults, SettingsLoader
 * replaces it from shared preferences, and onSharedPreferenceChanged keeps it current.
 * notifyValueChanged turns a change into UserSettingsListener callbacks and, for tracked settings,
 * an analytics event. Beside each preference key, writeValue stores who set the value under
 * "_source". When a theme replaces a user-set value, the old value and source are kept under
 * "_fallback" keys so restoreValue can bring them back once the theme stops applying. The grid
 * size setting also decides the grid dimensions and the icon bitmap size.
 */
package com.velnenor.home.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sonyericsson.home.R;
import com.velnenor.grid.GridSpan;
import com.velnenor.grid.GridSpanUtils;
import com.velnenor.home.GoogleNowPage;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.wallpaperprovider.WallpaperContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Store and keep track of user-settings.
 */
public final class UserSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Desktop cell sizes used by updateIconBitmapSize; null until
     * updateIconSizesAndClearIconCacheIfNeededAsync sets it, and while null the default size path
     * is used.
     */
    public volatile GridData mDesktopGridData;

    /**
     * Icon bitmap size in pixels, recomputed by updateIconBitmapSize from the grid data or the
     * default size, times mIconScaling.
     */
    public volatile int mIconBitmapSize;

    /**
     * The icon_image_size dimension in pixels, refreshed by updateConfiguration. It is the base
     * size without grid data and sets the low-RAM cap.
     */
    volatile int mDefaultIconBitmapSize;

    public final Context mContext;

    /**
     * Current parsed grid; null when grid size changes are not allowed, because the default is
     * null then.
     */
    volatile GridSizeSetting mGridSizeSetting;

    /**
     * 0.8 when ICON_SIZE equals the small-size string, otherwise 1.0; multiplies the bitmap size.
     */
    public volatile float mIconScaling = 1.0f;

    /**
     * Not synchronized; callers iterate over the copy from getListeners instead.
     */
    private final List<UserSettingsListener> mListeners = new ArrayList<>();

    /**
     * Read once at construction; when false, the desktop page setting is ignored and its change
     * notification does nothing.
     */
    private final boolean mGoogleNowPageOnDesktopEnabled;

    /**
     * Bound to the main looper so icon size notifications computed on a background thread reach
     * listeners on the main thread.
     */
    private final Handler mMainHandler;

    /**
     * Taken from the allow_grid_size_change resource; every grid getter switches between the
     * parsed grid and fixed resource integers on it.
     */
    public final boolean mIsGridSizeSettingEnabled;

    public final GridSizeSetting mDefaultGridSizeSetting;

    /**
     * Create a new UserSettings instance.
     *
     * @param context A context
     */
    public UserSettings(Context context) {
        mContext = context;
        mMainHandler = new Handler(mContext.getMainLooper());
        // Loads the default icon size first, because the size fields depend on it.
        updateConfiguration();
        Resources res = mContext.getResources();
        // mValue lives on the enum constants, so building a second instance resets every constant
        // with a default resource back to that default.
        for (Setting setting : Setting.values()) {
            // Constants without a default resource keep the literal value from their constructor,
            // such as false for GET_ONLINE_SUGGESTIONS or null for CURRENT_THEME.
            if (setting.mResIdDefault == 0) {
                continue;
            }
            switch (setting.mType) {
                case TYPE_BOOLEAN:
                    setting.mValue = res.getBoolean(setting.mResIdDefault);
                    break;

                case TYPE_STRING:
                    // Goes through getResourceString so the default grid string is computed from
                    // the device's default grid span.
                    setting.mValue = getResourceString(res, setting.mResIdDefault);
                    break;
                default:
                    break;
            }
        }

        mIsGridSizeSettingEnabled = res.getBoolean(R.bool.allow_grid_size_change);
        if (mIsGridSizeSettingEnabled) {
            GridSpan defaultGridSpan = GridSpanUtils.getDefaultGridSpan(res);
            mDefaultGridSizeSetting = GridSizeSetting.fromColsAndRows(defaultGridSpan.columns, defaultGridSpan.rows);
        } else {
            mDefaultGridSizeSetting = null;
        }
        // Starts as the default grid until SettingsLoader parses the stored GRID_SIZE string.
        mGridSizeSetting = mDefaultGridSizeSetting;

        mGoogleNowPageOnDesktopEnabled = GoogleNowPage.isGoogleNowFeatureEnabled(mContext);
    }

    public final void updateConfiguration() {
        mDefaultIconBitmapSize = mContext.getResources().getDimensionPixelSize(R.dimen.icon_image_size);
    }

    /**
     * Settings missing from the switch (such as CURRENT_THEME or DOUBLE_TAP_TO_SLEEP) get no
     * listener callback, but user changes to them can still be tracked.
     */
    final void notifyValueChanged(Setting setting, boolean fromUser) {
        switch (setting) {
            case GRID_SIZE:
                // Grid listeners are called even when updateGridSizeSettingFromString reports that
                // the parsed grid did not change.
                if (mIsGridSizeSettingEnabled) {
                    String stringValue = (String) setting.mValue;
                    updateGridSizeSettingFromString(stringValue);
                    for (UserSettingsListener listener : getListeners()) {
                        listener.onGridSizeChanged();
                    }
                }
                break;

            case ICON_SIZE:
                String size = (String) setting.mValue;
                // Any value other than the small-size string, null included, gives full scaling.
                if (size != null && size.equals(mContext.getResources().getString(R.string.icon_size_small))) {
                    mIconScaling = 0.8f;
                } else {
                    mIconScaling = 1.0f;
                }
                // Recomputes the bitmap size with the new scaling before listeners ask for it.
                updateIconBitmapSize();
                for (UserSettingsListener listener : getListeners()) {
                    listener.onIconScalingChanged();
                }
                break;
            case AUTO_ROTATE_ALLOW:
                boolean autoRotate = setting.getBooleanValue();
                for (UserSettingsListener listener : getListeners()) {
                    listener.onAllowRotateChanged();
                }
                break;
            case GOOGLE_NOW_PAGE_ON_DESKTOP:
                boolean enabled = setting.getBooleanValue();
                notifyGoogleNowPageOnDesktopChanged(enabled, true);
                break;
            case STRAIGHT_TO_DESKTOP_MODE:
                for (UserSettingsListener listener : getListeners()){
                    // Listeners are not notified of this change.
                }
                break;
            case HIDE_APPTRAY_ICON:
                boolean hide = setting.getBooleanValue();
                for (UserSettingsListener listener : getListeners()) {
                    listener.onHideAppTrayIconChanged(hide);
                }
                break;
            case SHOW_STAGE_LABELS:
                for (UserSettingsListener listener : getListeners()) {
                    listener.onShowLabelsInStageChanged();
                }
                break;
            case AUTO_PACK_ITEMS:
                boolean autoPack = setting.getBooleanValue();
                for (UserSettingsListener listener : getListeners()) {
                    listener.onAutoArrangeItemsChanged();
                }
                break;
            case PAGE_TRANSITION:
                String value = (String) setting.mValue;
                // An unknown or null name yields FLAT rather than an exception.
                PageTransition pageTransition = PageTransition.valueOf(value,
                        PageTransition.FLAT);
                for (UserSettingsListener listener : getListeners()) {
                    listener.onPageTransitionChanged(pageTransition);
                }
                break;
            case GET_ONLINE_SUGGESTIONS:
                boolean onlineEnabled = setting.getBooleanValue();
                for (UserSettingsListener listener : getListeners()) {
                    listener.onOnlineSuggestionsStatusChanged(onlineEnabled);
                }
                break;
            case CURRENT_ICON_PACK:
                Object iconPackLabel = setting.mValue;
                for (UserSettingsListener listener : getListeners()) {
                    listener.onIconPackChanged();
                }
                break;
            case ADD_ICON_BACK_PLATE:
                for (UserSettingsListener listener : getListeners()) {
                    listener.onIconBackPlateChanged();
                }
                break;
        }
        // Only settings with a non-empty tracking label are sent; for example GRID_SIZE set from
        // settings sends action "GridSize_SettingsActivity" with the grid string as the value.
        if (fromUser) {
            String label = setting.mTrackingLabel;
            if (!TextUtils.isEmpty(label)) {
                Source source = readSource(mContext, setting);
                Object value = setting.mValue;
                GaTracking.sendEvent("SettingsChanged", label
                        + "_" + source.mLabel, Objects.toString(value), 0L);
            }
        }
    }

    /**
     * @param stringValue The value to use
     * @return True if successfully changed value
     */
    final boolean updateGridSizeSettingFromString(String stringValue) {
        // Returns false when grid changes are disabled, when the string does not parse (null
        // result) or when it parses to a grid equal to the current one.
        if (mIsGridSizeSettingEnabled) {
            Resources res = mContext.getResources();
            GridSizeSetting newGridSetting = GridSizeSetting.fromString(stringValue, res);
            if (newGridSetting != null && !newGridSetting.equals(mGridSizeSetting)) {
                mGridSizeSetting = newGridSetting;
                return true;
            }
        }
        return false;
    }

    /**
     * @return {@code true} if the apptray icon should be hidden.
     */
    public static boolean shouldHideApptrayIcon() {
        return Setting.HIDE_APPTRAY_ICON.getBooleanValue();
    }

    /**
     * @return {@code true} if labels should be shown in the stage
     */
    public static boolean shouldShowLabelsInStage() {
        return Setting.SHOW_STAGE_LABELS.getBooleanValue();
    }

    /**
     * @return {@code true} if icons should get a back plate
     */
    public static boolean shouldAddBackPlate() {
        return Setting.ADD_ICON_BACK_PLATE.getBooleanValue();
    }

    /**
     * Returns whether the Google Now page is enabled on the desktop.
     *
     * @return {@code true} if the Google Now page is enabled on the desktop.
     */
    public final boolean isGoogleNowPageOnDesktopEnabled() {
        // True only when the feature flag read at construction and the stored setting are both on.
        return mGoogleNowPageOnDesktopEnabled && Setting.GOOGLE_NOW_PAGE_ON_DESKTOP.getBooleanValue();
    }

    public final void notifyGoogleNowPageOnDesktopChanged(boolean enabled, boolean showNotification) {
        if (mGoogleNowPageOnDesktopEnabled) {
            // Broadcasts the wallpaper offset for 1 when enabled or 0 when disabled, before the
            // listeners are told.
            Intent intent = new Intent(WALLPAPER_OFFSET_CHANGED);
            intent.putExtra(WALLPAPER_OFFSET, WallpaperContentProvider.getWallpaperOffset(enabled ? 1 : 0));
            mContext.sendBroadcast(intent);

            for (UserSettingsListener listener : getListeners()) {
                listener.onGoogleNowPageOnDesktopChanged(enabled, showNotification);
            }
        }
    }

    /**
     * @return {@code true} if straight to desktop mode is enabled.
     */
    public static boolean isInStraightToDesktopMode() {
        return Setting.STRAIGHT_TO_DESKTOP_MODE.getBooleanValue();
    }

    /**
     * Every write to the default preferences ends here, writeValue's own writes included, so
     * changes are always passed on with fromUser true. The source read from the "_source" key then
     * separates user, theme and default writes in tracking.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Resources res = mContext.getResources();
        Setting[] settings = Setting.values();
        for (Setting setting : settings) {
            // Keys of the companion "_source" and "_fallback" entries match no setting and are
            // ignored; the first matching setting ends the search.
            if (key.equals(res.getString(setting.mResIdPreference))) {
                switch (setting.mType) {
                    case TYPE_STRING:
                        // A removed key falls back to the resource default, or null when the
                        // setting has none.
                        setting.mValue = sharedPreferences.getString(key, setting.hasDefaultValue()
                                ? getResourceString(res, setting.mResIdDefault) : null);
                        break;
                    case TYPE_BOOLEAN:
                        setting.mValue = sharedPreferences.getBoolean(key, setting.hasDefaultValue()
                                ? res.getBoolean(setting.mResIdDefault) : false);
                        break;
                    default:
                        break;
                }
                notifyValueChanged(setting, true);
                break;
            }
        }
    }

    /**
     * Adds a listener which will be notified if a setting is changed.
     * @param listener the listener
     */
    public final void addUserSettingsListener(UserSettingsListener listener) {
        // A listener added after loading has finished gets onUserSettingsLoaded at once, so it
        // cannot miss the event.
        mListeners.add(listener);
        if (mLoaded) {
            listener.onUserSettingsLoaded();
        }
    }

    /**
     * Removes listener.
     * @param listener the listener
     */
    public final void removeUserSettingsListener(UserSettingsListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return {@code true} if we should use the system default rotation settings
     */
    public static boolean useSystemAutoRotate() {
        return Setting.AUTO_ROTATE_ALLOW.getBooleanValue();
    }

    /**
     * Indicates that icon size has changed to all listeners.
     */
    final void notifyIconSizeChanged() {
        for (UserSettingsListener listener : getListeners()) {
            listener.onIconSizeChanged();
        }
    }

    /**
     * Synchronized with updateIconSizesAndClearIconCacheIfNeededAsync so the grid data and the
     * size are read and written together.
     */
    public final synchronized void updateIconBitmapSize() {
        if (mIsGridSizeSettingEnabled && mDesktopGridData != null && mGridSizeSetting != null) {
            int boundsInLandscape = mGridSizeSetting.getDesktopIconSizeInLandscapeFromCellHeight(mDesktopGridData.cellHeightLand, false);
            int boundsInPortrait = mGridSizeSetting.getDesktopIconSizeInPortrait(mDesktopGridData.cellWidthPort, mDesktopGridData.cellHeightPort);

            // Example: landscape bounds 140 and portrait 130 give 140; with default 100 on a
            // low-RAM device the cap is 125, and small scaling 0.8 gives 100.
            int iconSizeBeforeScaling = Math.max(boundsInLandscape, boundsInPortrait);
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.isLowRamDevice()) {
                int maxSizeForLowMem = (int) (mDefaultIconBitmapSize * 1.25f);
                iconSizeBeforeScaling = Math.min(iconSizeBeforeScaling, maxSizeForLowMem);
            }
            mIconBitmapSize = (int) (iconSizeBeforeScaling * mIconScaling);
        } else {
            // Without grid sizing or grid data: default 100 with scaling 0.8 gives 80.
            mIconBitmapSize = (int) (mDefaultIconBitmapSize * mIconScaling);
        }
    }

    /**
     * Can be called off the main thread, as SettingsLoader does; listeners are told only through
     * the main handler and only when the size actually changed.
     */
    public final synchronized void updateIconSizesAndClearIconCacheIfNeededAsync(GridData gridData) {
        int previousSize = mIconBitmapSize;

        // Set before updating so that the icon size is calculated from the new grid data.
        mDesktopGridData = gridData;

        updateIconBitmapSize();

        if (previousSize != mIconBitmapSize) {
            mMainHandler.post(this::notifyIconSizeChanged);
        }
    }

    public static boolean isAutoPackItemsEnabled() {
        return Setting.AUTO_PACK_ITEMS.getBooleanValue();
    }

    /**
     * Returns a copy, so listeners may add or remove themselves during a callback without breaking
     * the loop.
     */
    final List<UserSettingsListener> getListeners() {
        return new ArrayList<>(mListeners);
    }

    public static PageTransition getPageTransition() {
        return PageTransition.valueOf((String) Setting.PAGE_TRANSITION.mValue,
                PageTransition.FLAT);
    }

    /**
     * The desktop getters read the parsed grid when grid changes are allowed, otherwise fixed
     * resource integers.
     */
    public final int getNumberOfDesktopGridColumns() {
        if (mIsGridSizeSettingEnabled) {
            return mGridSizeSetting.mNumberOfColumns;
        }
        return mContext.getResources().getInteger(R.integer.desktop_default_grid_columns);
    }

    public final int getNumberOfDesktopGridRows() {
        if (mIsGridSizeSettingEnabled) {
            return mGridSizeSetting.mNumberOfRows;
        }
        return mContext.getResources().getInteger(R.integer.desktop_default_grid_rows);
    }

    public final int getCurrentNumberOfAppTrayGridColumns() {
        if (mIsGridSizeSettingEnabled) {
            // The grid is rotated in landscape.
            if (LayoutUtils.isLandscapeOrientation(mContext)) {
                // Example: a 4-column by 5-row grid gives 5 app tray columns and 4 rows in
                // landscape.
                return mGridSizeSetting.mNumberOfRows;
            }
            return mGridSizeSetting.mNumberOfColumns;
        }
        return mContext.getResources().getInteger(R.integer.apptray_default_grid_columns);
    }

    public final int getCurrentNumberOfAppTrayGridRows() {
        if (mIsGridSizeSettingEnabled) {
            // The grid is rotated in landscape.
            if (LayoutUtils.isLandscapeOrientation(mContext)) {
                return mGridSizeSetting.mNumberOfColumns;
            }
            return mGridSizeSetting.mNumberOfRows;
        }
        return mContext.getResources().getInteger(R.integer.apptray_default_grid_rows);
    }

    /**
     * Null when grid size changes are disabled.
     */
    public final GridSizeSetting getGridSize() {
        if (mIsGridSizeSettingEnabled) {
            return mGridSizeSetting;
        }
        return null;
    }

    public static boolean isOnlineSuggestionsEnabled() {
        return Setting.GET_ONLINE_SUGGESTIONS.getBooleanValue();
    }


    public static boolean isDoubleTapToSleepEnabled() {
        return Setting.DOUBLE_TAP_TO_SLEEP.getBooleanValue();
    }

    public static boolean shouldRemoveAppDuplicatesFromDesktop() {
        return Setting.REMOVE_APP_DUPLICATES_FROM_DESKTOP.getBooleanValue();
    }

    /**
     * Type tags held in Setting.mType; every switch over them treats other values as unsupported.
     */
    static final int TYPE_BOOLEAN = 1;

    static final int TYPE_STRING = 2;

    /**
     * Suffixes added to a setting's preference key: "_source" holds the label of who set it,
     * "_fallback" holds the value a theme replaced, and "_fallback_source" holds the source of
     * that value.
     */
    private static final String FIELD_SOURCE = "_source";

    private static final String FIELD_FALLBACK = "_fallback";

    private static final String FIELD_FALLBACK_SOURCE = "_fallback_source";

    /**
     * Broadcast action sent by notifyGoogleNowPageOnDesktopChanged; the offset travels in the
     * WALLPAPER_OFFSET extra.
     */
    public static final String WALLPAPER_OFFSET_CHANGED = "com.velnenor.home.action.WALLPAPER_OFFSET_CHANGED";

    public static final String WALLPAPER_OFFSET = "WALLPAPER_OFFSET";

    /**
     * Runs on the storage executor. It compares the CURRENT_THEME stored in preferences, not the
     * cached value, with the installed theme, applies the theme values, and then calls
     * onResourcesChanged on the main thread.
     */
    public final void reloadThemeValues() {
        final Context context = mContext;
        AsyncTask<Void, Void, Resources> task = new AsyncTask<Void, Void, Resources>() {
            @Override
            protected final Resources doInBackground(Void... params) {
                Resources resources = null;
                if (CompatUtils.hasOreoOrHigher()) {
                    resources = ThemeUtils.createSkinnedResources(context);
                    HomeApplication.setSkinnedResources(resources);
                }
                String current = ThemeUtils.getCurrentThemePackageName(context);
                String previous = readString(context, Setting.CURRENT_THEME);
                boolean themeChanged = !Objects.equals(previous, current);
                applyThemeValues(context, resources, current, themeChanged);
                return resources;
            }

            @Override
            protected final void onPostExecute(Resources resources) {
                for (UserSettingsListener listener : getListeners()) {
                    listener.onResourcesChanged();
                }
            }
        };
        task.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Null is accepted only for strings; a null or non-Boolean boolean value, or an unknown type,
     * throws IllegalArgumentException.
     */
    private static void editorPutTypedValue(Editor editor, String key, int type,
            Object value) {
        switch (type) {
            case TYPE_STRING:
                if (value == null) {
                    editor.putString(key, null);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            case TYPE_BOOLEAN:
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else {
                    throw new IllegalArgumentException();
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Null when the setting has no preference key resource.
     */
    static String getSharedPreferenceKey(Context context, Setting setting) {
        if (setting.mResIdPreference == 0) {
            return null;
        }
        return context.getResources().getString(setting.mResIdPreference);
    }

    /**
     * Fails fast on a type mismatch before unboxing the stored value.
     */
    public static boolean readBoolean(Context context, Setting setting) {
        if (setting.mType != TYPE_BOOLEAN) {
            throw new IllegalArgumentException(setting.name()
                    + " does not hold boolean value.");
        }
        return (Boolean) readValue(context, setting);
    }

    public static String readString(Context context, Setting setting) {
        if (setting.mType != TYPE_STRING) {
            throw new IllegalArgumentException(setting.name()
                    + " does not hold String value.");
        }
        return (String) readValue(context, setting);
    }

    /**
     * Reads the preferences directly rather than mValue, falling back to the resource default, or
     * to false or null when there is none.
     */
    public static Object readValue(Context context, Setting setting) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        String key = getSharedPreferenceKey(context, setting);
        switch (setting.mType) {
            case TYPE_BOOLEAN:
                boolean fallback = setting.mResIdDefault != 0 ? res
                        .getBoolean(setting.mResIdDefault) : false;
                return sp.getBoolean(key, fallback);
            case TYPE_STRING:
                String defValue = setting.mResIdDefault != 0 ? getResourceString(res,
                        setting.mResIdDefault) : null;
                return sp.getString(key, defValue);
            default:
                return null;
        }
    }

    /**
     * Set the value of the given setting, from source, to the given value.
     *
     * @param context Context
     * @param setting Setting to write value to
     * @param source Source of the value
     * @param value New value to store
     */
    public static void writeValue(Context context, Setting setting, Source source, Object value) {
        // Public writes always pass sync true, so they replace even a user-set value.
        writeValue(context, setting, source, value, true);
    }

    /**
     * With sync false the write happens only when the current source is not user-set, so theme
     * passes for an unchanged theme, and restores, never overwrite a user choice.
     */
    static void writeValue(Context context, Setting setting, Source source, Object value, boolean sync) {
        Source prevSource = readSource(context, setting);
        if (!prevSource.mIsSetByUser || sync) {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            String key = getSharedPreferenceKey(context, setting);
            editor.putString(key + FIELD_SOURCE, source.mLabel);
            editorPutTypedValue(editor, key, setting.mType, value);

            if (source == Source.THEME) {
                if (prevSource.mIsSetByUser) {
                    // The editor is not applied yet, so this reads the old user value. Example:
                    // PAGE_TRANSITION set by the user to FLOW, then themed to CONCAVE, keeps FLOW
                    // and "SettingsActivity" as the fallback.
                    Object obj = readValue(context, setting);
                    if (obj != null) {
                        editorPutTypedValue(editor, key + FIELD_FALLBACK, setting.mType, obj);
                        editor.putString(key + FIELD_FALLBACK_SOURCE, prevSource.mLabel);
                    }
                }
            }
            // mValue is updated before the asynchronous apply, so cached readers see the new value
            // first.
            setting.mValue = value;
            editor.apply();
        }
    }

    /**
     * Read the source of the given setting.
     *
     * @param context Context
     * @param setting Setting to read source of
     * @return The Source of the setting
     */
    public static Source readSource(Context context, Setting setting) {
        // A missing or unknown source label reads as DEFAULT.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String sourceLabel = sp.getString(getSharedPreferenceKey(context, setting)
                + FIELD_SOURCE, Source.DEFAULT.mLabel);
        return Source.fromLabel(sourceLabel);
    }

    /**
     * Null when no fallback was ever saved for the setting.
     */
    private static Object readFallback(Context context, Setting setting) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getSharedPreferenceKey(context, setting) + FIELD_FALLBACK;
        // Checked first because sp.getBoolean would otherwise return its default and make an empty
        // fallback look like false.
        if (!sp.contains(key)) {
            return null;
        }
        switch (setting.mType) {
            case TYPE_BOOLEAN:
                // The fallback may be stored as an int where a boolean is
                // expected. Values > 0 are taken as true, all others as false.
                boolean fallback = false;
                try {
                    fallback = sp.getBoolean(key, false);
                } catch (ClassCastException e) {
                    int fallbackInt = sp.getInt(key, -1);
                    if (fallbackInt > 0) {
                        fallback = true;
                    }
                }
                return fallback;
            case TYPE_STRING:
                return sp.getString(key, null);
            default:
                return null;
        }
    }

    /**
     * Writes with the DEFAULT source and sync true, so it replaces even a user-chosen grid;
     * nothing happens when grid changes are disabled.
     */
    public final void setOverrideGridSize(GridSizeSetting gridSize) {
        if (mIsGridSizeSettingEnabled) {
            Resources res = mContext.getResources();
            writeValue(mContext, Setting.GRID_SIZE, Source.DEFAULT, gridSize.getString(res), true);
        }
    }

    /**
     * Compares the grid's string form with each entry of the possible_sorted_grid_sizes array.
     */
    public final boolean isGridSizeSettingPossible(GridSizeSetting usedGridSizeSetting) {
        if (!mIsGridSizeSettingEnabled) {
            return false;
        }

        Resources res = mContext.getResources();
        String[] possibleGridSizes = res.getStringArray(R.array.possible_sorted_grid_sizes);
        final String usedSizeString = usedGridSizeSetting.getString(res);
        for (String candidate : possibleGridSizes) {
            if (candidate.equals(usedSizeString)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes a saved fallback back with its saved source (USER if that key is missing) and sync
     * false, so the write is skipped while the current source is user-set. Without a fallback, a
     * theme-set value with a default resource goes back to that default.
     */
    static void restoreValue(Context context, Resources res, Setting setting) {
        Object obj = readFallback(context, setting);
        if (obj != null) {
            String sourcelabel = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(getSharedPreferenceKey(context, setting)
                            + FIELD_FALLBACK_SOURCE, Source.USER.mLabel);
            Source source = Source.fromLabel(sourcelabel);
            writeValue(context, setting, source, obj, false);
        } else if (readSource(context, setting) == Source.THEME && setting.hasDefaultValue()) {
            switch (setting.mType) {
                case TYPE_BOOLEAN:
                    writeValue(context, setting, Source.DEFAULT,
                            res.getBoolean(setting.mResIdDefault), true);
                    break;
                case TYPE_STRING:
                    writeValue(context, setting, Source.DEFAULT,
                            getResourceString(context.getResources(), setting.mResIdDefault), true);
                    break;
            }
        }
    }

    /**
     * With grid changes allowed, the default grid size resource is replaced by the string of the
     * device's default grid span; every other id reads the plain resource.
     */
    private static String getResourceString(Resources res, int resId) {
        if (res.getBoolean(R.bool.allow_grid_size_change) &&
                resId == R.string.default_grid_size) {
            GridSpan defaultGridSpan = GridSpanUtils.getDefaultGridSpan(res);
            GridSizeSetting gridSizeSetting = GridSizeSetting.fromColsAndRows(defaultGridSpan.columns, defaultGridSpan.rows);
            return gridSizeSetting.getString(res);
        }
        return res.getString(resId);
    }

    /**
     * Copies the legacy icon size into ICON_SIZE as a user value and removes the old key, but only
     * when the new key is absent; otherwise both keys stay.
     */
    static void migrateLegacyIconSize(UserSettings settings, SharedPreferences sharedPreferences) {
        String oldKey = settings.mContext.getString(R.string.key_icon_size_mode_legacy);
        if (sharedPreferences.contains(oldKey)) {
            String newKey = UserSettings.getSharedPreferenceKey(settings.mContext, UserSettings.Setting.ICON_SIZE);
            if (!sharedPreferences.contains(newKey)) {
                String oldValue = sharedPreferences.getString(oldKey, settings.mContext.getString(R.string.icon_size_default));
                writeValue(settings.mContext, Setting.ICON_SIZE, Source.USER, oldValue, true);

                Editor editor = sharedPreferences.edit();
                editor.remove(oldKey);
                editor.apply();
            }
        }
    }

    /**
     * Only settings with a theme resource take part: ICON_SIZE, SHOW_STAGE_LABELS, PAGE_TRANSITION
     * and CURRENT_ICON_PACK. Writes pass themeChanged as sync, so an unchanged theme never
     * overwrites user-set values.
     */
    static void applyThemeValues(Context context, Resources res, String themePackageName, boolean themeChanged) {
        if (res == null) {
            res = context.getResources();
        }
        for (Setting setting : Setting.values()) {
            boolean updateThemeValue = setting.mResIdTheme != 0;
            if (updateThemeValue) {
                // Restoring requires both a theme change and an empty theme package name.
                if (themeChanged && TextUtils.isEmpty(themePackageName)) {
                    // No custom theme is set and user left the theme -> restore previous values.
                    restoreValue(context, res, setting);
                } else {
                    int resIdTheme = setting.mResIdTheme;
                    // A cached icon pack with no stored source is first pinned as a user value.
                    // Otherwise the theme's own package name becomes the icon pack when the theme
                    // provides one, and the saved value is restored when it does not.
                    if (setting == Setting.CURRENT_ICON_PACK) {
                        String currentValue = (String) Setting.CURRENT_ICON_PACK.mValue;
                        boolean iconPackWithoutSource = !TextUtils.isEmpty(currentValue)
                                && !PreferenceManager.getDefaultSharedPreferences(context).contains(
                                    getSharedPreferenceKey(context, Setting.CURRENT_ICON_PACK) + FIELD_SOURCE);
                        if (iconPackWithoutSource) {
                            writeValue(context, setting, Source.USER, currentValue);
                        } else if (IconPack.themeHasIconPack(context, themePackageName)) {
                            writeValue(context, setting, Source.THEME, themePackageName, themeChanged);
                        } else {
                            restoreValue(context, res, setting);
                        }
                    } else {
                        switch (setting.mType) {
                            case TYPE_STRING:
                                String otherValue = res.getString(resIdTheme);
                                if (!TextUtils.isEmpty(otherValue)) {
                                    writeValue(context, setting, Source.THEME, otherValue, themeChanged);
                                } else {
                                    restoreValue(context, res, setting);
                                }
                                break;
                            case TYPE_BOOLEAN:
                                // The theme integer encodes a boolean: -1 means the theme does not
                                // set it, so the saved value is restored; 0 gives false and any
                                // positive value gives true.
                                int themeValueInt = res.getInteger(resIdTheme);
                                if (themeValueInt != -1) {
                                    boolean themeValue = themeValueInt > 0;
                                    writeValue(context, setting, Source.THEME, themeValue, themeChanged);
                                } else {
                                    restoreValue(context, res, setting);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Records the new theme package as a user value, so the next comparison sees no change.
        if (themeChanged) {
            writeValue(context, Setting.CURRENT_THEME, Source.USER, themePackageName, true);
        }
    }

    /**
     * Constructor arguments are the type tag, default resource, theme resource, preference key
     * resource and tracking label; 0 means no resource, and a null label means the setting is
     * never tracked.
     */
    public enum Setting {
        AUTO_ROTATE_ALLOW(TYPE_BOOLEAN, R.bool.autoRotate, 0, R.string.key_auto_rotate_allow, "AllowAutoRotate"),
        GRID_SIZE(TYPE_STRING, R.string.default_grid_size, 0, R.string.key_grid_size, "GridSize"),
        ICON_SIZE(TYPE_STRING, R.string.icon_size_default, R.string.theme_icon_size, R.string.key_icon_size, null),
        /**
         * The four-argument form has no default or theme resource and starts from the literal
         * value given.
         */
        DEBUG_RENDER_BORDERS_ENABLED(TYPE_BOOLEAN, false, R.string.key_debug_render_borders_enabled, null),

        GOOGLE_NOW_PAGE_ON_DESKTOP(TYPE_BOOLEAN, R.bool.default_enable_google_now_page_on_desktop, 0, R.string.key_google_now_page_on_desktop, "GoogleNowPageOnDesktop"),
        STRAIGHT_TO_DESKTOP_MODE(TYPE_BOOLEAN, R.bool.enable_straight_to_desktop_mode, 0, R.string.key_straight_to_desktop_mode, "StraightToDesktopMode"),
        HIDE_APPTRAY_ICON(TYPE_BOOLEAN, R.bool.enable_hide_apptray_icon, 0, R.string.key_hide_apptray_icon, "HideApptrayIcon"),
        SHOW_STAGE_LABELS(TYPE_BOOLEAN, R.bool.enable_stage_icon_labels, R.integer.theme_enable_stage_icon_labels, R.string.key_show_stage_labels, "ShowStageLabels"),
        AUTO_PACK_ITEMS(TYPE_BOOLEAN, R.bool.default_auto_pack_desktop_items, 0, R.string.key_autopack_items, "AutoArrangeItems"),
        PAGE_TRANSITION(TYPE_STRING, R.string.default_page_transition, R.string.theme_page_transition, R.string.key_page_transition, "PageTransition"),
        GET_ONLINE_SUGGESTIONS(TYPE_BOOLEAN, false, R.string.key_get_online_suggestions, "OnlineSuggestionsFeatureEnabled"),

        CURRENT_THEME(TYPE_STRING, null, R.string.key_current_theme_package, null),
        CURRENT_ICON_PACK(TYPE_STRING, R.string.default_icon_pack, R.string.theme_icon_pack, R.string.key_current_icon_pack, null),
        ADD_ICON_BACK_PLATE(TYPE_BOOLEAN, R.bool.add_icon_back_plate, 0, R.string.key_add_icon_back_plate, "AddIconBackPlate"),
        DOUBLE_TAP_TO_SLEEP(TYPE_BOOLEAN, R.bool.enable_double_tap_to_sleep, 0, R.string.key_double_tap_to_sleep, "DoubleTapToSleep"),
        REMOVE_APP_DUPLICATES_FROM_DESKTOP(TYPE_BOOLEAN, R.bool.remove_duplicates_of_app_when_adding_it_to_desktop, 0, R.string.key_remove_duplicates_from_desktop, "RemoveAppDuplicatesFromDesktop");

        final int mResIdDefault;

        final int mResIdTheme;

        final int mResIdPreference;

        final int mType;
        /* package private */ volatile Object mValue;

        public final String mTrackingLabel;

        Setting(int type, int resDefault, int resTheme, int resPreference, String trackingLabel) {
            mType = type;
            mResIdDefault = resDefault;
            mResIdTheme = resTheme;
            mResIdPreference = resPreference;
            mTrackingLabel = trackingLabel;
            mValue = null;
        }

        Setting(int type, Object defaultValue, int resPreference, String trackingLabel) {
            this(type, 0, 0, resPreference, trackingLabel);
            // Replaces the null set by the delegated constructor with the literal initial value.
            mValue = defaultValue;
        }

        /**
         * Unboxes mValue, so a null or non-Boolean value throws at the caller.
         */
        protected final boolean getBooleanValue() {
            return (Boolean) mValue;
        }

        public final boolean hasDefaultValue() {
            return mResIdDefault != 0;
        }
    }

    /**
     * The labels are stored in "_source" keys, so renaming one makes stored entries read back as
     * DEFAULT; mIsSetByUser decides whether a write with sync false may overwrite.
     */
    public enum Source {
        DEFAULT("Default", false),
        USER("SettingsActivity", true),
        THEME("Theme", false),
        WELCOME_SCREEN("WelcomeScreen", true),
        XPERIA_SERVICES("XperiaServices", true),
        XPERIA_HOME("XperiaHome", false);

        public final String mLabel;

        final boolean mIsSetByUser;

        Source(String label, boolean isSetByUser) {
            mLabel = label;
            mIsSetByUser = isSetByUser;
        }

        /**
         * An unmatched or null label gives DEFAULT.
         */
        public static Source fromLabel(String label) {
            for (Source source : values()) {
                if (source.mLabel.equals(label)) {
                    return source;
                }
            }
            return DEFAULT;
        }
    }

    public enum PageTransition {

        FLAT(R.drawable.cust_bar_transitions_flat,
                R.string.page_transition_flat_title, R.drawable.page_transition_flat_anim),
        FLOW(R.drawable.cust_bar_transitions_flow,
                R.string.page_transition_flow_title, R.drawable.page_transition_flow_anim),
        CONCAVE(R.drawable.cust_bar_transitions_concave,
                R.string.page_transition_concave_title, R.drawable.page_transition_concave_anim),
        CONVEX(R.drawable.cust_bar_transitions_convex,
                R.string.page_transition_convex_title, R.drawable.page_transition_convex_anim),
        WINDMILL(R.drawable.cust_bar_transitions_windmill,
                R.string.page_transition_windmill_title, R.drawable.page_transition_windmill_anim);

        public final int mIconResId;

        public final int mTitleResId;

        private final int mAnimationResId;

        PageTransition(int iconResId, int titleResId, int animationResId) {
            mIconResId = iconResId;
            mTitleResId = titleResId;
            mAnimationResId = animationResId;
        }

        /**
         * @return the animation drawable that previews the transition
         */
        public int getAnimationResId() {
            return mAnimationResId;
        }

        /**
         * @return the title of the transition
         */
        public int getTitleResId() {
            return mTitleResId;
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null; both map to the fallback.
         */
        public static PageTransition valueOf(String name, PageTransition fallback) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                return fallback;
            } catch (NullPointerException e) {
                return fallback;
            }
        }
    }

    /**
     * Callbacks come from notifyValueChanged, notifyIconSizeChanged, addUserSettingsListener,
     * SettingsLoader and reloadThemeValues.
     */
    public interface UserSettingsListener {
        void onResourcesChanged();
        void onAllowRotateChanged();
        void onUserSettingsLoaded();
        void onGoogleNowPageOnDesktopChanged(boolean enabled, boolean showNotification);
        void onHideAppTrayIconChanged(boolean hide);
        void onIconScalingChanged();
        void onIconSizeChanged();
        void onGridSizeChanged();
        void onShowLabelsInStageChanged();
        void onPageTransitionChanged(PageTransition pageTransition);
        void onAutoArrangeItemsChanged();
        void onOnlineSuggestionsStatusChanged(boolean enabled);
        void onIconPackChanged();
        void onIconBackPlateChanged();
    }

    /**
     * Set by SettingsLoader.onPostExecute once loading finishes; addUserSettingsListener checks
     * it.
     */
    public volatile boolean mLoaded;

}
