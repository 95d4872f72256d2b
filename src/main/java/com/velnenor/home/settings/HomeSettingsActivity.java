/*
 * Hosts the home screen settings: an activity that adds one settings fragment under a fixed tag,
 * and that fragment, which inflates the preference XML and trims it according to feature checks,
 * device features and package state. The fragment's click and change listeners write values
 * through UserSettings, and while started it keeps the rotation row in step with the system
 * setting through a content observer. Results of activities and dialogs launched from the screen
 * come back to the activity, which finds the fragment by its tag and updates its switches or
 * stored settings. A content provider supplies the ID shown in one row.
 */
package com.velnenor.home.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.ListView;

import com.sonyericsson.home.R;
import com.velnenor.home.GoogleNowPage;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.iconpacks.IconPacksActivity;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.permissions.ConfirmationDialog;
import com.velnenor.home.permissions.PersonalizeSearchActivity;
import com.velnenor.home.policy.HomeScreenLockManager;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.util.CompatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays application settings.
 *
 */
public class HomeSettingsActivity extends PreferenceActivity {

    /**
     * The same tag is used to add the fragment in onCreate and to look it up in onActivityResult,
     * so both must agree or results are silently dropped.
     */
    private static final String TAG_HOME_SETTINGS = "HomeSettingsFragment";
    /**
     * Request codes matched by the switch in onActivityResult.
     */
    private static final int REQUEST_PIN_DIALOG = 1;
    private static final int REQUEST_FINGERPRINT_ENROLL = 3;
    private static final int REQUEST_ONLINE_SUGGESTIONS_CONFIRMATION_DIALOG = 20;
    /**
     * Checked before showing the license dialog, so repeated taps do not stack several copies.
     */
    private static final String LICENSE_DIALOG_TAG = "license_dialog";

    /**
     * Launches the HOME settings, using the blurred version when the blurred wallpaper is
     * enabled.
     *
     * @param context Context in which to start the settings activity.
     * @param intentHandler {@link IntentHandler} to use for starting the activity.
     */
    public static void showHomeSettings(Context context, IntentHandler intentHandler) {
        Class<? extends HomeSettingsActivity> clazz = HomeSettingsActivity.class;
        // Uses the blurred subclass whenever the wallpaper manager reports a blurred wallpaper,
        // and the plain class otherwise.
        if (HomeApplication.getHomeWallpaperManager(context).isBlurredWallpaperEnabled()) {
            clazz = HomeSettingsActivityBlurred.class;
        }
        Intent intent = new Intent(context, clazz);
        // With CLEAR_TOP, an instance already in the task is brought forward and the activities
        // above it are closed, instead of a second settings screen being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentHandler.launchActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the fragment manager restores the fragment, so this tag check keeps a
        // second copy from being added over it.
        if (fragmentManager.findFragmentByTag(TAG_HOME_SETTINGS) == null) {
            HomeSettingsFragment fragment = new HomeSettingsFragment();
            fragmentManager.beginTransaction().add(android.R.id.content, fragment,
                    TAG_HOME_SETTINGS).commit();
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the settings fragment class may be started by name through this PreferenceActivity;
        // any other name is rejected.
        return HomeSettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow, enabled in the fragment's onCreate, behaves the same as the back
                // key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getFragmentManager();
        HomeSettingsFragment fragment =
                (HomeSettingsFragment) fragmentManager.findFragmentByTag(TAG_HOME_SETTINGS);
        // A result that arrives when the fragment cannot be found is ignored.
        if (fragment == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PIN_DIALOG:
                // Only an OK result from the PIN dialog closes the settings activity; any other
                // result leaves it open.
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
            case REQUEST_FINGERPRINT_ENROLL:
                // Any result other than OK means the lock screen was not set up, so the
                // double-tap-to-sleep switch is turned back off.
                if (resultCode != Activity.RESULT_OK) {
                    // User refused to setup lock screen
                    SwitchPreference switchPref =
                            (SwitchPreference) fragment.findPreference(getResources().getString(
                                    R.string.key_double_tap_to_sleep));
                    switchPref.setChecked(false);
                }
                break;
            case REQUEST_ONLINE_SUGGESTIONS_CONFIRMATION_DIALOG:
                // The confirmation dialog reports the pressed button as the result code, so the
                // cases compare against DialogInterface button constants rather than RESULT_OK.
                switch (resultCode) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // On accept the setting is stored as a user choice, the switch is checked
                        // if it is still on screen, the accepted privacy version is recorded and
                        // the welcome screen is marked as viewed.
                        UserSettings.writeValue(fragment.mContext,
                                UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                                UserSettings.Source.USER,
                                true);
                        SwitchPreference checkSearchPref = (SwitchPreference) fragment.findPreference(
                                fragment.mContext.getString(R.string.key_get_online_suggestions));
                        if (checkSearchPref != null) {
                            checkSearchPref.setChecked(true);
                        }
                        PrivacyPreferenceManager prefManager =
                            PrivacyPreferenceManager.getInstance(fragment.getActivity());
                        prefManager.setHomePrivacyAcceptedVersion(20);
                        PrivacyPreferenceManager.getInstance(fragment.mContext)
                                .markWelcomeScreenAsViewed();
                        break;
                    // On decline the welcome screen is still marked as viewed and the setting is
                    // stored as false; the switch itself is not touched. Any other code changes
                    // nothing.
                    case DialogInterface.BUTTON_NEGATIVE:
                        PrivacyPreferenceManager.getInstance(fragment.mContext)
                                .markWelcomeScreenAsViewed();
                        UserSettings.writeValue(fragment.mContext,
                                UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                                UserSettings.Source.USER,
                                false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                // Not implemented.
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replaces the default exit transition with a quick fade-out.
        overridePendingTransition(R.anim.no_anim, R.anim.quick_fade_out);
    }

    public static class HomeSettingsFragment extends PreferenceFragment
            implements HomeDialogFragment.HomeDialogFragmentEventListener {

        private static final int REQUEST_ENABLE_ADMIN_DIALOG = 4;

        /**
         * Non-null only between onStart and onStop; onStart checks it so the observer is
         * registered once per start.
         */
        private ContentObserver mRotationObserver;

        /**
         * Application context set in onCreate; the activity also reads it when handling results,
         * so it is null until the fragment has been created.
         */
        Context mContext;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ListView listView = (ListView) getView().findViewById(android.R.id.list);
            // Removes the dividers drawn between rows.
            listView.setDivider(null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ActionBar ab = getActivity().getActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
            addPreferencesFromResource(R.xml.home_settings);
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            Resources res = getResources();
            mContext = getActivity().getApplicationContext();
            // The online suggestions row exists only while that feature is enabled.
            if (!OnlineSuggestionsModel.isFeatureEnabled(mContext)) {
                removePreference(preferenceScreen, res.getString(R.string.key_get_online_suggestions));
            }
            // Adds or removes the icon back-plate switch; onResume repeats this so the row follows
            // icon pack changes made elsewhere.
            addOrRemoveBackPlatePreference(preferenceScreen, getResources());
            if (!GoogleNowPage.isGoogleNowFeatureEnabled(mContext)) {
                removePreference(preferenceScreen,
                        res.getString(R.string.key_google_now_page_on_desktop));
            } else {
                PackageInfo info = PackageHandler.getPackageInfo(mContext,
                        "com.google.android.googlequicksearchbox");
                // If the search app is installed but disabled, the page switch is greyed out;
                // passing 0 keeps the summary from the XML.
                if (info != null && !info.applicationInfo.enabled) {
                    disablePreference(res, 0);
                } else {
                    // Otherwise a missing package, or a version code below the threshold, greys
                    // out the switch and replaces its summary with an explanation.
                    PackageInfo installedInfo = PackageHandler.getPackageInfo(mContext,
                            "com.google.android.googlequicksearchbox");
                    // The Google Now page needs an installed and recent enough Google app.
                    boolean supported = (installedInfo != null) &&
                            (installedInfo.versionCode >= 300662647);
                    if (!supported) {
                        disablePreference(res,
                                R.string.home_settings_google_now_page_disabled_summary);
                    }
                }
            }

            String keyDoubleTapToSleep = res.getString(R.string.key_double_tap_to_sleep);
            SwitchPreference sleepPref = (SwitchPreference) findPreference(keyDoubleTapToSleep);
            if (sleepPref != null) {
                // Without the sleep permission on a device that has a fingerprint sensor, the
                // switch is unchecked and then removed, so it is not left on while hidden.
                if (!HomeScreenLockManager.hasPowerManagerSleepPermission(mContext)
                        && mContext.getPackageManager()
                                .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                    // If we don't have access to go to sleep AND there's in-built support for
                    // fingerprints (ie a sensor), then do not display the prefs as it's just
                    // confusing
                    sleepPref.setChecked(false);
                    removePreference(preferenceScreen, keyDoubleTapToSleep);
                } else {
                    // When the row is kept, a checked switch is cleared if locking the screen is
                    // no longer supported.
                    if (sleepPref.isChecked() &&
                            !HomeScreenLockManager.isScreenLockSupported(mContext)) {
                        // Non-system/regular case: If we lose the possibility to lock, make sure
                        // the double tap to lock is unchecked.
                        sleepPref.setChecked(false);
                    }
                }
            }

            // This lookup and the next one are used without a null check, so both keys must exist
            // in the preference XML.
            Preference iconPackPreference = findPreference(
                    res.getString(R.string.key_current_icon_pack));
            iconPackPreference.setOnPreferenceClickListener(
                    preference -> {
                        IconPacksActivity.showIconPacksActivity(getActivity());
                        return true;
                    });

            Preference editSearchSources = findPreference(
                    res.getString(R.string.key_edit_search_sources));
            editSearchSources.setOnPreferenceClickListener(
                preference -> {
                    PersonalizeSearchActivity.showPersonalizeSearchActivity(getActivity());
                    return true;
                });

            // Runs after the removals above, so list rows that were taken out get no summary.
            initSummary(preferenceScreen);

            // Empty groups are collected first and removed afterwards, because removing by index
            // inside this loop would shift the next group into the current slot and skip it. Only
            // top-level groups are checked.
            List<PreferenceGroup> emptyCategories = new ArrayList<>();
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                Preference preference = preferenceScreen.getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                    if (preferenceGroup.getPreferenceCount() == 0) {
                        emptyCategories.add(preferenceGroup);
                    }
                }
            }

            // Remove categories with no preferences. This could happen since preferences can be
            // removed based on feature toggles
            for (PreferenceGroup emptyCategory : emptyCategories) {
                preferenceScreen.removePreference(emptyCategory);
            }

            // The dialog goes on the back stack, so back dismisses it, and the tag check shows at
            // most one at a time.
            Preference licenseInformationPreference = findPreference("link_license_information");
            if (licenseInformationPreference !=  null) {
                licenseInformationPreference.setOnPreferenceClickListener(
                    preference -> {
                        FragmentManager fragmentManager = getFragmentManager();

                        if (fragmentManager.findFragmentByTag(LICENSE_DIALOG_TAG) == null) {
                            LicenseDialog licenseDialog = new LicenseDialog();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.addToBackStack(null);
                            licenseDialog.show(transaction, LICENSE_DIALOG_TAG);
                        }
                        return true;
                    });
            }

            // The row is removed when the provider gives no ID; otherwise the ID becomes the
            // summary and a tap opens a dialog that shows it.
            Preference xperiaIdPreference = findPreference("link_xperia_id");
            if (xperiaIdPreference != null) {
                String xsAndroidId =
                        HomeSettingsActivity.getXsIds(mContext.getContentResolver()).first;
                if (xsAndroidId == null) {
                    removePreference(preferenceScreen, "link_xperia_id");
                } else {
                    xperiaIdPreference.setSummary(xsAndroidId);

                    final String id = xsAndroidId;
                    xperiaIdPreference.setOnPreferenceClickListener(
                        preference -> {
                            CharSequence title = getString(R.string.xperia_id_dialog_title);
                            // Builds three HTML paragraphs: subtitle and ID separated by a line
                            // break, then the two description texts.
                            CharSequence message = CompatUtils.fromHtml("<p>"
                                    + getString(R.string.xperia_id_dialog_subtitle) + "<br />"
                                    + id + "</p>" + "<p>"
                                    + getText(R.string.xperia_id_dialog_description) + "</p>"
                                    + "<p>"
                                    + getText(R.string.xperia_id_dialog_description2) + "</p>");
                            CharSequence okButtonLabel = getString(R.string.gui_ok_txt);
                            // Request code 0 with no negative label gives a single OK button;
                            // onDialogButtonClicked only handles REQUEST_ENABLE_ADMIN_DIALOG, so
                            // the OK press has no further effect.
                            showDialog(0, (String) title, message,
                                    (String) okButtonLabel, null);
                            return true;
                        });
                }
            }

            // Each setting whose preference exists gets a change listener that stores the new
            // value as a user choice; returning true lets the preference accept the value as well.
            for (final UserSettings.Setting setting : UserSettings.Setting.values()) {
                Preference preference =
                        findPreference(getResources().getString(setting.mResIdPreference));
                if (preference != null) {
                    preference.setOnPreferenceChangeListener(
                        (preference1, newValue) -> {
                            Resources r = preference1.getContext().getResources();
                            // For the icon pack setting, true disables the back-plate switch and
                            // stores the back plate as off; false enables the switch again.
                            if (setting == UserSettings.Setting.CURRENT_ICON_PACK) {
                                Boolean checked = (Boolean) newValue;
                                SwitchPreference iconBack =
                                        (SwitchPreference) findPreference(r.getString(
                                                        R.string.key_add_icon_back_plate));
                                if (!checked) {
                                    iconBack.setEnabled(true);
                                } else {
                                    iconBack.setEnabled(false);
                                    UserSettings.writeValue(mContext,
                                            UserSettings.Setting.ADD_ICON_BACK_PLATE,
                                            UserSettings.Source.USER, false);
                                }
                            }

                            UserSettings.writeValue(preference1.getContext(), setting,
                                    UserSettings.Source.USER, newValue);
                            return true;
                        });
                }
            }

            // Shows the app's version name, or the platform's generic unknown-name text when no
            // package info is available.
            Preference aboutPreference = findPreference("link_about_version");
            PackageInfo packageInfo = HomeApplication.from(getActivity()).getPackageInfo();
            if (packageInfo != null) {
                aboutPreference.setSummary(packageInfo.versionName);
            } else {
                aboutPreference.setSummary(android.R.string.unknownName);
            }

        }

        /**
         * The back-plate switch is present only on Oreo or later with no icon pack set (an empty
         * string). It is created in code and placed in the icons category at order 1, and is
         * created only if it is missing, so repeated calls from onResume never add a duplicate. In
         * every other case it is removed if present.
         */
        private void addOrRemoveBackPlatePreference(PreferenceScreen preferenceScreen, Resources resources) {
            String iconPack = UserSettings.readString(mContext, UserSettings.Setting.CURRENT_ICON_PACK);
            if (CompatUtils.hasOreoOrHigher() && iconPack.isEmpty()) {
                if (preferenceScreen.findPreference(resources.getString(R.string.key_add_icon_back_plate)) == null) {
                    SwitchPreference iconBackplatePreference = new SwitchPreference(mContext);
                    iconBackplatePreference.setTitle(R.string.home_settings_icon_background_title);
                    iconBackplatePreference.setSummary(R.string.home_settings_icon_background_summary);
                    iconBackplatePreference.setKey(resources.getString(R.string.key_add_icon_back_plate));
                    iconBackplatePreference.setOrder(1);
                    ((PreferenceCategory) preferenceScreen.findPreference("home_settings_icons_category")).addPreference(iconBackplatePreference);
                }
            } else {
                if (preferenceScreen.findPreference(resources.getString(R.string.key_add_icon_back_plate)) != null) {
                    removePreference(preferenceScreen, resources.getString(R.string.key_add_icon_back_plate));
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Refreshes at once, because rotation changes made while the fragment was stopped were
            // not observed.
            enableOrDisableAutoRotationPreference(getPreferenceScreen(), getResources());

            if (mRotationObserver == null) {
                // The Handler binds to the thread that runs onStart, the main thread, so onChange
                // updates the preference on the UI thread.
                Handler handler = new Handler();
                mRotationObserver = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        enableOrDisableAutoRotationPreference(getPreferenceScreen(),
                                getResources());
                    }
                };

                // Passing true also delivers changes to URIs below the rotation setting's URI.
                mContext.getContentResolver().registerContentObserver(
                        Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                        true, mRotationObserver);
            }
        }

        /**
         * Make preference disabled if auto rotate is not enabled.
         *
         * @param preferenceScreen for linking to.
         * @param resources for accessing keys.
         */
        private void enableOrDisableAutoRotationPreference(PreferenceScreen preferenceScreen,
                Resources resources) {
            // A missing setting reads as 0 and disables the row; only the value 1 enables it.
            int rotationSetting = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0);

            Preference autoRotatePref = preferenceScreen
                    .findPreference(resources.getString(R.string.key_auto_rotate_allow));
            if (autoRotatePref != null) {
                if (rotationSetting == 1) {
                    autoRotatePref.setEnabled(true);
                    autoRotatePref.setSummary(R.string.home_settings_allow_rotate_summary);
                } else {
                    autoRotatePref.setEnabled(false);
                    autoRotatePref.setSummary(R.string.home_settings_disabled_rotate_summary);
                }
            }
        }

        /**
         * Handles display of disabled GoogleNowPage.
         *
         * @param res for accessing preferences.
         * @param summaryText resource id to overwrite the summary with.
         */
        private void disablePreference(Resources res, int summaryText) {
            SwitchPreference keepPage =
                    (SwitchPreference) findPreference(res.getString(
                            R.string.key_google_now_page_on_desktop));
            // Does nothing when the page switch has been removed. A summaryText of 0 keeps the
            // current summary, any other ID replaces it.
            if (keepPage != null) {
                keepPage.setEnabled(false);
                if (summaryText != 0) {
                    keepPage.setSummary(summaryText);
                }
            }
        }

        @Override
        public void onStop() {
            super.onStop();

            // Unregisters and clears the field, so the next onStart registers a fresh observer.
            if (mRotationObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(mRotationObserver);
                mRotationObserver = null;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reports the settings screen to the analytics tracker each time it resumes.
            GaTracking.setScreen("Settings");
            addOrRemoveBackPlatePreference(getPreferenceScreen(), getResources());
        }

        @Override
        public final void onDialogFragmentCreated(HomeDialogFragment fragment) {
            // Not used.
        }

        @Override
        public final void onDialogFragmentDestroyed() {
            // Not used.
        }

        @Override
        public final void onDialogButtonClicked(int requestCode, Bundle clickInfo) {
            // A click with no info is ignored; otherwise the int stored under "button" tells
            // whether the positive button was pressed.
            if (clickInfo == null) {
                return;
            }
            boolean positiveClicked =
                    clickInfo.getInt("button")
                            == DialogInterface.BUTTON_POSITIVE;
            // Only the enable-admin request is handled, and only a positive click checks the page
            // switch; every other request or button is ignored.
            if (requestCode == REQUEST_ENABLE_ADMIN_DIALOG) {
                if (positiveClicked) {
                    SwitchPreference preference = (SwitchPreference)
                            findPreference(getResources().getString(
                                    R.string.key_google_now_page_on_desktop));
                    preference.setChecked(true);
                }
            }
        }

        final void showDialog(int requestCode, String title, CharSequence message,
                String positiveText, String negativeText) {
            ConfirmationDialog dialog = ConfirmationDialog.newInstance(requestCode,
                    title, message, positiveText, negativeText);
            // Sets this fragment as the dialog's target and uses the dialog's class name as its
            // tag, so all confirmation dialogs share one tag.
            dialog.setTargetFragment(this, 0);
            String tag = dialog.getClass().getName();
            dialog.show(getFragmentManager(), tag);
        }

        /**
         * Init summary for all sub preferences of a given Preference.
         *
         * @param aPref
         *            the initial Preference.
         */
        private void initSummary(Preference aPref) {
            // Recurses through every group; among the leaves only ListPreferences with a selected
            // entry get a summary, and all other rows keep theirs.
            if (aPref instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) aPref;
                for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                    initSummary(pGrp.getPreference(i));
                }
            } else {
                if (aPref instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) aPref;
                    CharSequence entry = listPref.getEntry();
                    if (entry != null) {
                        updatePrefSummary(listPref, entry.toString());
                    }
                }
            }
        }

        static void updatePrefSummary(ListPreference listPref, String summary) {
            // A null summary leaves the current one unchanged.
            if (summary != null) {
                listPref.setSummary(summary);
            }
        }

        /**
         * findPreference on a group also searches nested groups, but removePreference only removes
         * direct children. Example: for a key inside a category, the screen finds the row but
         * cannot remove it, so the loop recurses into each child group until the category removes
         * it, and the loop stops once removed is true. Returns false when no group holds the key.
         */
        private static boolean removePreference(PreferenceGroup group, String key) {
            Preference preference = group.findPreference(key);
            boolean removed = preference != null && group.removePreference(preference);

            for (int i = 0; i < group.getPreferenceCount() && !removed; i++) {
                Preference child = group.getPreference(i);
                if (child instanceof PreferenceGroup) {
                    removed = removePreference((PreferenceGroup) child, key);
                }
            }
            return removed;
        }
    }

    private static Pair<String, String> getXsIds(ContentResolver contentResolver) {
        Uri uri = Uri.parse("content://com.velnenor.xperiaservices.provider/xperia_services_id");
        // The cursor is closed by try-with-resources. Only the first row is read, and its two
        // named columns become the pair; this class uses only the first value.
        try(Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String xsAndroidId = cursor.getString(cursor.getColumnIndex("xs_android_id"));
                String xsGuid = cursor.getString(cursor.getColumnIndex("xs_guid"));
                return Pair.create(xsAndroidId, xsGuid);
            }
        } catch (Exception ignored) {

        }
        // Both values are null when the query fails or returns no rows; callers treat a null first
        // value as "no ID".
        return Pair.create(null, null);
    }

}
