/*
 * Lets the user pick the launcher's icon pack from a settings screen, and preview one pack before
 * applying it. The activity hosts one of two fragments in android.R.id.content. One is a list of
 * installed packs, found with PackageManager intent queries. The other previews a single pack,
 * opened from that list or directly through the icon_pack_package_name extra. Both fragments build
 * their Preference rows in an AsyncTask and add them on the main thread. Choosing a pack writes
 * CURRENT_ICON_PACK through UserSettings, sets RESULT_OK and finishes, so the caller that used
 * startActivityForResult learns that a choice was made.
 */
package com.velnenor.home.iconpacks;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.GaTracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The fragments are public static nested classes so the FragmentManager can recreate them without
 * an outer instance; IconPacksActivityBlurred extends this class to change only the background.
 */
public class IconPacksActivity extends PreferenceActivity {
    /**
     * Starts the picker for a result with request code 0, and does nothing when the caller is
     * null, finishing or destroyed. The blurred subclass is chosen when the wallpaper manager
     * reports blurred wallpaper enabled.
     */
    public static void showIconPacksActivity(Activity activity) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            Class<? extends IconPacksActivity> activityClass =
                    HomeApplication.getHomeWallpaperManager(activity).isBlurredWallpaperEnabled() ?
                            IconPacksActivityBlurred.class : IconPacksActivity.class;
            activity.startActivityForResult(new Intent(activity, activityClass), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the FragmentManager restores the previous fragment into content itself,
        // so a new fragment is added only on first creation; without this check two fragments
        // would be stacked.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            String packageName = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                packageName = extras.getString("icon_pack_package_name");
            }
            // A non-empty package extra skips the list and opens that pack's preview directly; the
            // fragment argument uses the fragment's own key, not the intent extra name.
            if (!TextUtils.isEmpty(packageName)) {
                IconPacksPreviewFragment icon_fragment = new IconPacksPreviewFragment();
                Bundle arguments = new Bundle();
                arguments.putString(IconPacksPreviewFragment.ARGUMENT_PACKAGE_NAME, packageName);
                icon_fragment.setArguments(arguments);
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, icon_fragment)
                        .commit();
            } else {
                showIconPackScreen();
            }
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showIconPackScreen() {
        IconPacksFragment fragment = new IconPacksFragment();
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content, fragment)
            .commit();
    }

    /**
     * PreferenceActivity asks this before instantiating a fragment named in an incoming intent;
     * only the list fragment passes, so the preview is reachable only through the code paths in
     * this class.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return IconPacksFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is routed through onBackPressed so it follows the same preview-to-list rule instead
        // of always closing the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Fragments here are replaced without being added to the back stack, so back on the list
        // falls through to the default behaviour, which finishes the activity.
        if (getFragmentManager().findFragmentById(android.R.id.content)
                instanceof IconPacksFragment) {
            super.onBackPressed();
        } else {
            String packageName = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                packageName = extras.getString("icon_pack_package_name");
            }

            if (packageName != null) {
                // The activity was opened directly into the preview, so leave it
                super.onBackPressed();
            } else {
                // A preview opened from the list returns to a fresh list fragment, which queries
                // the installed packs again.
                showIconPackScreen();
            }
        }
    }

    /**
     * This fragment shows a preview of the icons of one icon pack.
     */
    public static final class IconPacksPreviewFragment extends PreferenceFragment {
        /**
         * Key used both in the fragment arguments and in the saved state bundle for the previewed
         * package name.
         */
        private static final String ARGUMENT_PACKAGE_NAME = "package_name";

        PackageHandler mPackageHandler;
        String mPackageName;
        /**
         * Created in onCreateView and hidden once preview rows are added; it stays null if the
         * view was never built, hence the null check in onPostExecute.
         */
        ProgressBar mProgressBar;

        private PackageHandler.OnPackagesLoadedListener mOnPackagesLoadedListener;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.icon_packs);

            // On recreation the saved package name is read instead of the arguments;
            // onSaveInstanceState writes it under the same key.
            if (savedInstanceState != null) {
                mPackageName = savedInstanceState.getString(ARGUMENT_PACKAGE_NAME);
            } else {
                Bundle arguments = getArguments();
                mPackageName = arguments.getString(ARGUMENT_PACKAGE_NAME);
            }

            mPackageHandler = HomeApplication.getPackageHandler(getActivity().getApplicationContext());

            final IconPacksPreviewFragment fragment = this;
            // Preview rows need the list of visible apps, so they are built only after the package
            // handler reports its packages loaded. The callback is posted through a Handler
            // created here on the main thread and is removed in onDestroy.
            mOnPackagesLoadedListener = new PackageHandler.OnPackagesLoadedListener() {
                @Override
                public final void onPackagesLoaded() {
                    final String packageName = fragment.mPackageName;
                    final PreferenceScreen packScreen =
                            (PreferenceScreen) findPreference("icon_packs_screen");
                    setPreferenceScreen(packScreen);
                    new AsyncTask<Void, Void, List<Preference>>() {
                        @Override
                        protected final List<Preference> doInBackground(Void... params) {
                            List<Preference> prefList = new ArrayList<>();
                            // The fragment may be detached by the time this runs in the
                            // background; with no activity an empty list is returned and only the
                            // spinner is hidden.
                            Activity activity = fragment.getActivity();
                            if (activity == null) {
                                return prefList;
                            }
                            // The user's icon bitmap size drives both the pack load and, through
                            // IconUtilities.getAppIconDpi, the density at which preview drawables
                            // are loaded.
                            int iconSizeDpi = ((HomeApplication) activity.getApplicationContext())
                                    .mUserSettings.mIconBitmapSize;
                            IconPack iconPack = IconPack.load(activity, packageName, iconSizeDpi);

                            // A pack that fails to load gives a null map and so an empty preview.
                            Map<ComponentName, String> iconMap = iconPack == null
                                    ? null : Collections.unmodifiableMap(iconPack.mIconMap);
                            if (iconMap == null) {
                                return prefList;
                            }

                            PackageManager pm = activity.getPackageManager();
                            Resources res = null;
                            try {
                                // Drawables are looked up in the icon pack's own resources, not
                                // this app's; if the package cannot be found the failure is logged
                                // and the preview stays empty.
                                res = pm.getResourcesForApplication(packageName);
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.w("IconPacksPreviewFragm",
                                        "Error loading icon pack: " + packageName);
                            }
                            if (res == null) {
                                return prefList;
                            }

                            int densityDpi = IconUtilities.getAppIconDpi(iconSizeDpi);

                            // Each visible launcher activity of the main user gets a row only when
                            // the pack maps its component to a drawable that resolves; apps with
                            // no mapping are left out.
                            for (PackageHandler.AppInfo appInfo : mPackageHandler.getVisibleActivityResolveInfos()) {
                                // Filter out everything but default profile
                                if (!appInfo.getUser().equals(mPackageHandler.mMainUser)) {
                                    continue;
                                }
                                ComponentName cn = appInfo.getComponentName();
                                // The icon pack's own activities are skipped.
                                if (packageName.equals(cn.getPackageName())) {
                                    continue;
                                }
                                String drawableName = iconMap.get(cn);
                                int resId = 0;
                                if (drawableName != null) {
                                    // With both default type and default package null,
                                    // getIdentifier resolves only a fully qualified name of the
                                    // form package:type/name; anything else returns 0 and the app
                                    // gets no row.
                                    resId = res.getIdentifier(drawableName, null, null);
                                }
                                if (resId != 0) {
                                    try {
                                        CharSequence appTitle = appInfo.getLabel();
                                        Preference dummyPref = new Preference(activity);
                                        // Loads the drawable for densityDpi rather than the device
                                        // density; a missing drawable throws NotFoundException,
                                        // which is logged, and that app is skipped.
                                        Drawable previewIcon =
                                                ResourcesCompat.getDrawableForDensity(
                                                        res,
                                                        resId,
                                                        densityDpi,
                                                        null);
                                        dummyPref.setIcon(previewIcon);
                                        dummyPref.setTitle(appTitle);
                                        prefList.add(dummyPref);
                                    } catch (Resources.NotFoundException exc) {
                                        Log.w("IconPacksPreviewFragm",
                                                "Error loading icon pack drawable: " + packageName
                                        );
                                    }
                                }
                            }
                            // Preference.compareTo orders by order value and then by title; all
                            // rows share the default order, so this sorts them by app label.
                            Collections.sort(prefList);

                            // Show the default style if icon pack uses custom icons
                            BitmapDrawable defaultIconDrawable =
                                    generateDefaultPreviewIconDrawable(iconPack, res, iconSizeDpi);
                            if (defaultIconDrawable != null) {
                                Preference defaultPref = new Preference(activity);
                                defaultPref.setIcon(defaultIconDrawable);
                                defaultPref.setTitle(
                                        R.string.home_settings_icon_pack_default_icon_style_title);
                                prefList.add(0, defaultPref);
                            }
                            return prefList;
                        }

                        @Override
                        protected final void onPostExecute(List<Preference> prefList) {
                            // Runs on the main thread once the background work is done; the
                            // spinner is null if the view was never created.
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                            for (Preference pref : prefList) {
                                packScreen.addPreference(pref);
                            }
                        }
                    }.execute();
                }
            };
            mPackageHandler.addOnPackagesLoadedListener(mOnPackagesLoadedListener, new Handler());
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();
            // Unregistering stops later package loads from calling back into a destroyed fragment.
            mPackageHandler.removeOnPackagesLoadedListener(mOnPackagesLoadedListener);
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Restored in onCreate before the arguments are consulted.
            outState.putString(ARGUMENT_PACKAGE_NAME, mPackageName);
        }

        @Override
        public final View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
            // PreferenceFragment's own view is cast to a LinearLayout; the Apply button is
            // appended below the list and centred horizontally.
            final LinearLayout returnView = (LinearLayout)super.onCreateView(
                    inflater, container, savedInstanceState);
            // With no view or no activity the fragment shows nothing.
            if (returnView == null) {
                return null;
            }
            final Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            Button applyButton = new Button(activity);
            applyButton.setText(R.string.home_settings_icon_pack_button_apply);
            applyButton.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

            int padding = getResources().getDimensionPixelOffset(R.dimen.button_padding_normal);
            applyButton.setPadding(padding, 0, padding, 0);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Stores the previewed package with source USER, sets RESULT_OK for the caller
                    // of showIconPacksActivity and closes the whole activity, not just the
                    // fragment.
                    UserSettings.writeValue(activity.getApplicationContext(),
                            UserSettings.Setting.CURRENT_ICON_PACK,
                            UserSettings.Source.USER,
                            mPackageName);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });

            returnView.addView(applyButton);
            returnView.setGravity(Gravity.CENTER_HORIZONTAL);

            // The list and button are wrapped in a FrameLayout so the indeterminate spinner can
            // sit centred on top of them until onPostExecute hides it.
            FrameLayout frame = new FrameLayout(activity);
            frame.addView(returnView);

            mProgressBar = new ProgressBar(activity);
            mProgressBar.setIndeterminate(true);
            mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ));
            frame.addView(mProgressBar);
            return frame;
        }

        @Override
        public final void onResume() {
            super.onResume();
            GaTracking.setScreen("SettingsIconPackPreview");
        }

        /**
         * Returns null for packs without custom icon support. Otherwise a blank, fully transparent
         * size by size ARGB_8888 bitmap (96 by 96 pixels when size is 96) is passed to the pack's
         * generateIcon, and the returned bitmap is wrapped with the pack's resources.
         */
        static BitmapDrawable generateDefaultPreviewIconDrawable(IconPack iconPack,
                Resources res, int size) {
            if (iconPack.mSupportsCustomIcons) {
                Bitmap icon = iconPack.generateIcon(
                        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888),
                        size,
                        0);
                return new BitmapDrawable(res, icon);
            }
            return null;
        }
    }

    /**
     * This fragment handles the default screen for all installed icon packs.
     */
    public static class IconPacksFragment extends PreferenceFragment {

        /**
         * Intent data for expected icon pack action.
         * Array of:
         * - launcher name
         * - action of theme
         * - category of launcher
         */
        static final String[][] LAUNCHER_INTENT_DATA = new String[][] {
            { "Xperia Home", "com.velnenor.home.ICON_PACK", Intent.CATEGORY_DEFAULT },
            { "Apex", Intent.ACTION_MAIN, "com.anddoes.launcher.THEME" },
            { "Adw", "org.adw.launcher.THEMES", Intent.CATEGORY_DEFAULT }
        };

        /**
         * Selects the row of LAUNCHER_INTENT_DATA used for the pack query, where column 1 is the
         * intent action and column 2 the category; at 0 the first row is queried.
         */
        int mCurrentLauncherIndex = 0;

        /**
         * Set when a pack row is clicked; holds the preview fragment that replaced this list.
         */
        IconPacksPreviewFragment mCurrentPreviewFragment;
        Preference.OnPreferenceClickListener mPreferenceClickListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.icon_packs);
            // Shared by every ordinary pack row. The row key is the pack's package name, and it is
            // handed to a new preview fragment that replaces this list. A row without a key has
            // nothing to preview, and the click is consumed.
            mPreferenceClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference pref) {
                    String packageName = pref.getKey();
                    if (packageName == null) {
                        return true;
                    }
                    Bundle arguments = new Bundle();
                    arguments.putString(IconPacksPreviewFragment.ARGUMENT_PACKAGE_NAME,
                            packageName);

                    mCurrentPreviewFragment = new IconPacksPreviewFragment();
                    mCurrentPreviewFragment.setArguments(arguments);
                    getFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, mCurrentPreviewFragment)
                            .commit();
                    return true;
                }
            };

            // The click listener is already set; without an activity no rows are loaded and the
            // screen stays empty.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            final PreferenceScreen packScreen =
                    (PreferenceScreen) findPreference("icon_packs_screen");
            setPreferenceScreen(packScreen);

            // Package queries, label and icon loading and Preference building run off the main
            // thread; only addPreference happens in onPostExecute.
            new AsyncTask<Void, Void, List<Preference>>() {
                @Override
                protected final List<Preference> doInBackground(Void... params) {
                    Intent intent = new Intent(LAUNCHER_INTENT_DATA[mCurrentLauncherIndex][1]);
                    intent.addCategory(
                            LAUNCHER_INTENT_DATA[mCurrentLauncherIndex][2]);

                    final Context applicationContext = activity.getApplicationContext();
                    PackageManager pm = applicationContext.getPackageManager();
                    // Every activity answering the chosen action and category is treated as an
                    // icon pack and gets its own row.
                    List<ResolveInfo> packs = pm.queryIntentActivities(intent, 0);
                    String mCurrentIconPack =
                            UserSettings.readString(
                                    applicationContext, UserSettings.Setting.CURRENT_ICON_PACK);

                    List<Preference> prefList = new ArrayList<>();
                    // Add theme icon packs. Handle in similar way as other icon packs
                    // and set correct theme on finish.
                    final String themePackageName =
                            ThemeUtils.getCurrentThemePackageName(applicationContext);
                    // The current theme counts as a pack only when its package name is set and
                    // IconPack.themeHasIconPack confirms that it carries icons.
                    boolean hasThemeIconPack =
                            !TextUtils.isEmpty(themePackageName)
                            && IconPack.themeHasIconPack(applicationContext, themePackageName);

                    if (hasThemeIconPack) {
                        try {
                            final ApplicationInfo appInfo;
                            appInfo = pm.getApplicationInfo(themePackageName, 0);
                            boolean activeIconPack = themePackageName.equals(mCurrentIconPack);
                            Preference pref = createIconPackPreference(
                                    activity,
                                    appInfo,
                                    activeIconPack);
                            // Choosing the theme pack applies it at once with source THEME instead
                            // of opening a preview.
                            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public final boolean onPreferenceClick(Preference pref) {
                                    UserSettings.writeValue(
                                            activity.getApplicationContext(),
                                            UserSettings.Setting.CURRENT_ICON_PACK,
                                            UserSettings.Source.THEME,
                                            themePackageName);
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                    return true;
                                }
                            });
                            // Added first, but the sort below then places it among the other packs
                            // by title.
                            prefList.add(0, pref);
                        } catch (PackageManager.NameNotFoundException ignored) {
                            // This should never happen since the theme has already been found.
                        }
                    }

                    for (ResolveInfo pack : packs) {
                        // Skips the theme package so it is not listed twice.
                        if (pack.activityInfo.packageName.equals(themePackageName)) {
                            // Do not show theme icon pack since that has already been shown.
                            continue;
                        }
                        // Marks the row whose package equals the stored CURRENT_ICON_PACK; a null
                        // setting marks none.
                        boolean activeIconPack = pack.activityInfo.packageName.equals(mCurrentIconPack);
                        Preference pref = createIconPackPreference(
                                activity,
                                pack.activityInfo,
                                activeIconPack);
                        pref.setOnPreferenceClickListener(mPreferenceClickListener);
                        prefList.add(pref);
                    }
                    // Sorted by title as in the preview, since every row has the default order.
                    Collections.sort(prefList);

                    // Add default icon package
                    Preference defaultIconPackPref = new Preference(activity);
                    defaultIconPackPref.setTitle(R.string.home_settings_icon_pack_default_title);
                    defaultIconPackPref.setSummary(R.string.home_settings_icon_pack_default_summary);
                    defaultIconPackPref.setIcon(R.drawable.icon_pack_default_icon);
                    defaultIconPackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(Preference pref) {
                            // The default entry stores a null value with source USER and finishes
                            // with RESULT_OK like the other choices.
                            UserSettings.writeValue(
                                    applicationContext,
                                    UserSettings.Setting.CURRENT_ICON_PACK,
                                    UserSettings.Source.USER,
                                    /*value*/ null);
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                            return true;
                        }
                    });
                    // Inserted after sorting so the default choice is always the first row.
                    prefList.add(0, defaultIconPackPref);
                    return prefList;
                }

                @Override
                protected final void onPostExecute(List<Preference> prefList) {
                    for (Preference pref : prefList) {
                        packScreen.addPreference(pref);
                    }
                }
            }.execute();
        }

        @Override
        public void onResume() {
            super.onResume();
            GaTracking.setScreen("SettingsIconPackSelect");
        }

        /**
         * Accepts either an ActivityInfo from the query or the theme's ApplicationInfo, both
         * PackageItemInfo; the package name becomes the key that the shared click listener reads.
         */
        static Preference createIconPackPreference(Activity activity, PackageItemInfo appInfo, boolean active) {
            Preference pref = new Preference(activity);
            PackageManager pm = activity.getPackageManager();
            pref.setTitle(appInfo.loadLabel(pm));
            pref.setIcon(appInfo.loadIcon(pm));
            pref.setKey(appInfo.packageName);
            if (active) {
                pref.setSummary(R.string.home_settings_icon_pack_active);
            }
            return pref;
        }
    }
}
