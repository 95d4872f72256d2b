/*
 * Runs the home screen: once user settings report they are loaded, it adds a retained
 * HomeFragment, or replaces it when resources changed, and forwards key, back, search, dialog,
 * activity-result and permission events to that fragment, its MainView or the PermissionManager.
 * When enabled, the Google Now overlay is driven through a GoogleNowPage obtained from
 * GoogleNowPage.getInstance and a LauncherClient bound to this activity. mGoogleNowPageAttachId
 * records the attachment this activity created. Resume, pause, window detach, reconnect and
 * deactivation first compare it with the page's mLatestAttachId, so only the most recent
 * attachment acts on the page. onCreate diffs the configuration saved in instance state against
 * the current one, and the settings-loaded callback uses that result to decide whether the
 * fragment must be rebuilt.
 */
package com.velnenor.home;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.libraries.gsa.launcherclient.LauncherClient;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.home.desktop.WallpaperWorker;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.permissions.PermissionManager;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeDebug;
import com.velnenor.runtimeskinning.SkinnedResources;

import java.util.ArrayList;

/**
 * The Home activity of the application.
 */
public class HomeActivity extends Activity  implements HomeDialogFragment.HomeDialogFragmentEventListener {

    /**
     * The attach id of the Google Now page, or -1 if not attached.
     */
    private long mGoogleNowPageAttachId = -1L;
    /**
     * Set by activateGoogleNowIfPossible and cleared by deactivateGoogleNowIfPossible; null means
     * this activity holds no overlay attachment, and isGoogleNowEnabled then reports false.
     */
    private GoogleNowPage mGoogleNowPage;
    /**
     * Taken from the application in onCreate; used to register the search-app package listener and
     * to compare the changed package's user with its main user.
     */
    private PackageHandler mPackageHandler;

    /**
     * The fragment shown.
     */
    HomeFragment mHomeFragment;
    /**
     * Receives the denied-dialog and result-listener calls made from onRequestPermissionsResult.
     */
    private PermissionManager mPermissionManager;

    /**
     * Result of the last feature check in activateGoogleNowIfPossible; it is not cleared on
     * deactivation, so isGoogleNowEnabled also requires mGoogleNowPage to be non-null.
     */
    private boolean mEnableGoogleNow;

    /**
     * Tells activateGoogleNowIfPossible whether onAttachedToWindow has already run, in which case
     * it must attach the page itself because that callback will not come again.
     */
    private boolean mAttachedToWindow = false;
    /**
     * Set only when this activity adds a HomeFragment itself; onStop reads it together with
     * mFragmentManagerStateSaved.
     */
    boolean mFragmentAdded = false;
    /**
     * Set in onSaveInstanceState once a fragment was added and never reset here, so after that
     * point onStop keeps the fragment retained.
     */
    private boolean mFragmentManagerStateSaved = false;
    /**
     * Last known window focus, kept so a fragment created later in onUserSettingsLoaded can start
     * with the right focus state.
     */
    boolean mWindowFocused;
    /**
     * True between onStart and onStop; onNewIntent uses it to decide whether hiding the overlay is
     * animated.
     */
    private boolean mStarted = false;
    /**
     * Copy of the configuration at creation time; onSaveInstanceState stores it so the next
     * onCreate can diff against it.
     */
    private Configuration mCurrentConfiguration;
    UserSettings mUserSettings;

    /**
     * Kept in a field so onDestroy can unregister the same instance from the package handler.
     */
    private OnPackageChangeListener mGooglePackageListener;
    private UserSettings.UserSettingsListener mUserSettingsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HomeDebug.setDebugStartTime(System.nanoTime());
        super.onCreate(savedInstanceState);

        // An activity that is already finishing skips all setup; the fields stay null, and
        // onDestroy copes through its null checks and isGoogleNowEnabled.
        if (isFinishing()) {
            return;
        }

        HomeWallpaperManager wallpaperManager =
                HomeApplication.getHomeWallpaperManager(getApplicationContext());
        // The scaling factor is three times the display density, e.g. a density of 2.0 gives 6.0.
        wallpaperManager.mScaling = 3.0F
                * wallpaperManager.mContext.getResources().getDisplayMetrics().density;
        FlixConfiguration.setDebugEnabled(false);
        FlixConfiguration.setComponentOriginTraceEnabled();

        mUserSettings = ((HomeApplication) getApplication()).mUserSettings;
        mPackageHandler = ((HomeApplication) getApplication()).mPackageHandler;

        mWindowFocused = hasWindowFocus();

        // Without saved state the diff stays 0, so no changed bits are reported and the existing
        // fragment is reused.
        int configDiff = 0;
        mCurrentConfiguration = new Configuration(getResources().getConfiguration());
        if (savedInstanceState != null) {
            Configuration savedConfiguration =
                savedInstanceState.getParcelable("instance_state_configuration");
            if (savedConfiguration != null) {
                configDiff = savedConfiguration.diff(mCurrentConfiguration);
            }
        }
        // True when locale, UI mode, smallest screen size or font scale differ from the saved
        // configuration; the settings listener captures it to decide whether to replace the
        // fragment.
        final boolean hasConfChanged = Configuration.needNewResources(configDiff,
                ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_UI_MODE
                        | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE
                        | ActivityInfo.CONFIG_FONT_SCALE);

        // Initially update theme resources if needed.
        Resources resources = HomeApplication.getSkinnedResources();
        final boolean isSkinnedResources =
            resources != null && resources instanceof SkinnedResources;
        // Pushes the current configuration into the skinned resources before settings load, so
        // theme lookups match this configuration.
        if (isSkinnedResources) {
            ((SkinnedResources) resources).updateConfiguration(mCurrentConfiguration, null);
        }

        final View decorView = getWindow().getDecorView();
        // A window that already has a token means onAttachedToWindow may not be delivered again,
        // so the flag is seeded here.
        mAttachedToWindow = decorView != null && decorView.getApplicationWindowToken() != null;

        // Only onPackageChanged does anything, and only for the Google search app package; every
        // other callback is empty.
        mGooglePackageListener = new OnPackageChangeListener() {
            @Override
            public void onPackagesUnsuspended(final String[] packages, final UserHandle user) { }

            @Override
            public void onPackagesSuspended(final String[] packages,
                    final UserHandle user) { }

            @Override
            public void onWidgetsAdded(String packageName, UserHandle user) { }

            @Override
            public void onShortcutsDeleted(ArrayList removedShortcutIds) { }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {

                if ("com.google.android.googlequicksearchbox".equals(packageName)) {
                    // Reconnects only for the main user, with the desktop page setting enabled,
                    // while this activity holds an attachment and the page's service state is not
                    // attached.
                    if (user.equals(mPackageHandler.mMainUser)
                            && mUserSettings.isGoogleNowPageOnDesktopEnabled()
                            && mGoogleNowPageAttachId != -1L
                            && !GoogleNowPage.getInstance(getApplicationContext())
                                    .isServiceStateAttached()) {
                        // Reconnect the current attachment to the changed search app
                        GoogleNowPage googleNowPage = mGoogleNowPage;
                        long attachId = mGoogleNowPageAttachId;
                        // The reconnect happens only if this activity's attachment is still the
                        // page's latest one.
                        if (googleNowPage.mAttachHelper != null
                                && attachId == googleNowPage.mLatestAttachId) {
                            googleNowPage.mAttachHelper.reconnect();
                        }
                    }
                }
            }

            @Override
            public void onPackageAdded(String packageName, UserHandle user) { }

            @Override
            public void onPackageRemoved(String packageName, UserHandle user) { }

            @Override
            public void onPackagesAvailable(String[] packages, UserHandle user) { }

            @Override
            public void onPackagesUnavailable(String[] packages, UserHandle user) { }
        };

        // Handles the Google Now setting toggle, the deferred setup run once settings are loaded,
        // and resource changes; the other callbacks are empty.
        mUserSettingsListener = new UserSettings.UserSettingsListener() {

            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onIconScalingChanged() {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onIconBackPlateChanged() {
            }

            @Override
            public void onHideAppTrayIconChanged(boolean showAppTrayIcon) {
            }

            @Override
            public void onGridSizeChanged() {
            }

            @Override
            public void onAutoArrangeItemsChanged() {
            }

            @Override
            public void onAllowRotateChanged() {
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean enable) {
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(boolean isCurrentPage, boolean isRight) {
                // Activation and deactivation both check the current attachment state themselves,
                // so repeated toggles do not stack attachments.
                if (mUserSettings.isGoogleNowPageOnDesktopEnabled()) {
                    activateGoogleNowIfPossible();
                } else {
                    deactivateGoogleNowIfPossible();
                }
            }

            @Override
            public void onShowLabelsInStageChanged() {
            }

            // The fragment is created or replaced only here, after settings have loaded, so
            // onCreate itself never adds one.
            @Override
            public void onUserSettingsLoaded() {

                if (mUserSettings.isGoogleNowPageOnDesktopEnabled()) {
                    activateGoogleNowIfPossible();
                }

                // Add listener for package changes
                Handler handler = new Handler(Looper.getMainLooper());
                // The package listener is registered here with a main-looper Handler, after Google
                // Now may have been activated.
                mPackageHandler.addOnPackageChangeListener(mGooglePackageListener, handler);

                mUserSettings.updateConfiguration();

                Activity activity = HomeActivity.this;
                FragmentManager fragmentManager = activity.getFragmentManager();
                mHomeFragment = (HomeFragment) fragmentManager.findFragmentByTag("HomeFragment");
                // mShouldRecreateFragment is set by onResourcesChanged just before recreate(), so
                // the retained fragment is rebuilt even if hasConfChanged is false.
                boolean recreate = mHomeFragment != null && mHomeFragment.mShouldRecreateFragment;

                // Example: after a locale change hasConfChanged is true, so the old fragment is
                // marked removed and swapped for a new one in one transaction, and the external
                // storage update is scheduled.
                if (hasConfChanged || recreate) {
                    // Need to recreate the fragment to get new resources
                    if (mHomeFragment != null) {
                        // Clearing the flag keeps a later settings load from recreating the
                        // fragment again.
                        mHomeFragment.mShouldRecreateFragment = false;
                    }
                    fragmentManager = activity.getFragmentManager();
                    FragmentTransaction fragmentTransaction =
                            fragmentManager.beginTransaction();
                    HomeFragment currentHomeFragment =
                            (HomeFragment) fragmentManager.findFragmentByTag("HomeFragment");
                    if (currentHomeFragment != null) {
                        currentHomeFragment.mIsRemoved = true;
                        fragmentTransaction.remove(currentHomeFragment);
                    }
                    HomeFragment newHomeFragment = new HomeFragment();
                    // commitAllowingStateLoss lets the transaction commit even after instance
                    // state was saved, accepting that it may be lost on restore.
                    fragmentTransaction.add(newHomeFragment, "HomeFragment").commitAllowingStateLoss();
                    mFragmentAdded = true;
                    mHomeFragment = newHomeFragment;

                    ExternalStoragePreferenceManager manager =
                            ExternalStoragePreferenceManager.getInstance(activity.getApplicationContext());

                    // UpdateAllRunnable runs on the main looper 4000 ms after the fragment is
                    // replaced.
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new ExternalStoragePreferenceManager.UpdateAllRunnable(manager),
                                    4000L);
                } else {
                    // Otherwise the retained fragment found by tag is reused, and a new one is
                    // added only if none exists; wallpaper dimensions are refreshed only on this
                    // path.
                    if (mHomeFragment == null) {
                        mHomeFragment = new HomeFragment();
                        fragmentManager.beginTransaction()
                                .add(mHomeFragment, "HomeFragment").commitAllowingStateLoss();
                        mFragmentAdded = true;
                    }
                    updateWallpaperDimensions();
                }
                // Applies the focus recorded by onWindowFocusChanged before any fragment existed.
                mHomeFragment.setFocused(mWindowFocused);
            }

            @Override
            public void onResourcesChanged() {

                // Only runs on Oreo or higher; on older versions resource changes are ignored
                // here.
                if (CompatUtils.hasOreoOrHigher()) {
                    if (mHomeFragment != null) {
                        mHomeFragment.mShouldRecreateFragment = true;
                    }

                    // Google Now is detached before recreate() so the new activity instance can
                    // start its own attachment.
                    deactivateGoogleNowIfPossible();

                    recreate();
                }
            }
        };

        // Registration starts the deferred setup, which continues in onUserSettingsLoaded.
        mUserSettings.addUserSettingsListener(mUserSettingsListener);

        // With an extra mask of 0, only the changes that needNewResources counts by itself cause a
        // theme reload.
        final boolean hasResourceChanged =
                Configuration.needNewResources(configDiff, 0);

        if (hasResourceChanged) {
            mUserSettings.reloadThemeValues();
        }

        // Uses the same result as fragment replacement, so caches are cleared exactly when the
        // fragment will be rebuilt.
        if (hasConfChanged) {
            // Clear online suggestion caches in case of new resources.
            OnlineSuggestionsModel.clearCacheAsynchronously(this);
        }
        Window window = getWindow();
        if (window != null) {
            // Keeps the soft keyboard hidden on entry and pans the window instead of resizing it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        mPermissionManager =
                PermissionManager.getInstance(getApplicationContext());
    }

    /**
     * Rechecks the feature flag on each call and acts only when this activity holds no attachment.
     * It detaches whatever the page had, then builds a new gesture detector, RTL flag, callbacks
     * adapter and a LauncherClient bound to this activity, and turns hotword detection off.
     */
    final void activateGoogleNowIfPossible() {
        mEnableGoogleNow = GoogleNowPage.isGoogleNowFeatureEnabled(this);
        if (mEnableGoogleNow && mGoogleNowPageAttachId == -1L) {
            mGoogleNowPage = GoogleNowPage.getInstance(getApplicationContext());
            GoogleNowPage googleNowPage = mGoogleNowPage;
            googleNowPage.doDetach();
            Context applicationContext = getApplicationContext();
            googleNowPage.mGoogleNowGestureDetector = new GoogleNowGestureDetector(applicationContext);
            googleNowPage.mGoogleNowGestureDetector.mGestureEventListener = googleNowPage;
            googleNowPage.mIsLayoutDirectionRtl = applicationContext.getResources().getConfiguration()
                    .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            googleNowPage.mCallbacksAdapter = googleNowPage.new GoogleNowPageCallbacksAdapter();
            googleNowPage.mAttachHelper = new LauncherClient(this, googleNowPage.mCallbacksAdapter);
            googleNowPage.enableHotwordDetection(false);
            // Incrementing claims the page, e.g. if its id was 3 it becomes 4 and this activity
            // stores 4, so another activity still holding 3 no longer matches in resume, pause,
            // detach or deactivate.
            googleNowPage.mLatestAttachId += 1L;
            mGoogleNowPageAttachId = googleNowPage.mLatestAttachId;

            if (mAttachedToWindow) {
                // onAttachedToWindow() was already called, so attach manually
                mGoogleNowPage.onAttachedToWindow(mGoogleNowPageAttachId);
            }
        }
    }

    /**
     * Detaches the page only if this activity's attachment is still the latest; otherwise another
     * attachment owns it and only the local references are cleared.
     */
    final void deactivateGoogleNowIfPossible() {

        if (mGoogleNowPage != null
                && mGoogleNowPageAttachId != -1L) {
            GoogleNowPage googleNowPage = mGoogleNowPage;
            if (mGoogleNowPageAttachId == googleNowPage.mLatestAttachId) {
                googleNowPage.doDetach();
            }
            mGoogleNowPage = null;
            mGoogleNowPageAttachId = -1L;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // ACTION_MAIN arrives here when the home activity is launched again while it is already
        // running.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (isGoogleNowEnabled()) {
                // Hide the overlay if it is currently shown
                GoogleNowPage googleNowPage = mGoogleNowPage;
                // The overlay hide is animated only while the activity is started.
                boolean animate = mStarted;
                if (googleNowPage.mAttachHelper != null && googleNowPage.isVisible()
                        && googleNowPage.isServiceStateAttached()) {
                    LauncherClient launcherClient = googleNowPage.mAttachHelper;
                    launcherClient.d.a("hideOverlay", animate);
                    if (launcherClient.i != null) {
                        try {
                            // The animate flag is sent as 1 or 0.
                            launcherClient.i.a(animate ? 1 : 0);
                        } catch (RemoteException e) {
                            // Overlay connection lost, nothing to hide
                        }
                    }
                }
            }

            if (mHomeFragment != null) {
                // A second instance on top of the task relaunches home for this package and
                // finishes, so the home-button handling below runs only in the task root.
                if (!isTaskRoot()) {
                    // This is another instance of Home Activity on top of the task.
                    // Launch the Home intent for the task root and exit.
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setPackage(getPackageName());
                    startActivity(homeIntent);
                    finish();
                    return;
                }
                // Example: a focused fragment and an intent without FLAG_ACTIVITY_BROUGHT_TO_FRONT
                // give true; if the flag is set or the fragment is unfocused it is false.
                final boolean deliver = mHomeFragment.mFocused
                        && (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                        != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
                updateWallpaperDimensions();
                HomeFragment homeFragment = mHomeFragment;
                if (homeFragment.mMainView != null) {
                    // The press is handled later on the fragment's handler, and only once its main
                    // view exists.
                    homeFragment.mHandler.post(new HomeButtonPressRunnable(homeFragment, deliver));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back never finishes this activity; it goes to
        // the current resident only while the main view is not being touched.
        if (mHomeFragment != null) {
            HomeFragment homeFragment = mHomeFragment;
            if (homeFragment.mMainView != null) {
                MainView mainView = homeFragment.mMainView;
                if (mainView.mCurrentMainViewResident != null && !mainView.mTouching) {
                    mainView.mCurrentMainViewResident.onBackButtonPressed();
                    mainView.clearAccessibilityFocusFromExternalViews();
                    if (mainView.mAppContextMenuManager != null) {
                        mainView.mAppContextMenuManager.closeMenuIfNeeded(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu key: consumed when there is no fragment, false when the fragment has no main view,
        // otherwise the current resident's result.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mHomeFragment != null) {
                HomeFragment homeFragment = mHomeFragment;
                if (homeFragment.mMainView != null) {
                    MainView mainView = homeFragment.mMainView;
                    return mainView.mCurrentMainViewResident != null
                            && mainView.mCurrentMainViewResident.onMenuButtonPressed();
                }
                return false;
            } else {
                return true;
            }
        }
        boolean result = super.onKeyUp(keyCode, event);
        if (!result) {
            // A search key that super left unhandled and that was not canceled opens search
            // through the startSearch override below.
            if (keyCode == KeyEvent.KEYCODE_SEARCH
                    && (event.getFlags() & KeyEvent.FLAG_CANCELED) == 0) {
                // If a key results in a search action and super did not handle it,
                // trigger search here.
                startSearch("", false, null, true);
                return true;
            }
        }
        return result;
    }

    @Override
    public final void onDialogButtonClicked(final int button, final Bundle args) {

        if (mHomeFragment != null) {
            HomeFragment homeFragment = mHomeFragment;
            if (homeFragment.mDialogActionHandler != null) {
                // Buttons are dispatched by id to the listener registered in the fragment's
                // handler; an id with no listener is ignored.
                DialogActionResultHandler.DialogActionListener listener =
                        homeFragment.mDialogActionHandler.mListeners.get(button);
                if (listener != null) {
                    listener.onDialogActionPerformed(button, args);
                }
            }
        }
    }

    @Override
    public final void onDialogFragmentCreated(final HomeDialogFragment fragment) {

        if (mHomeFragment != null) {
            // Lets the fragment know which dialog is currently shown; onDialogFragmentDestroyed
            // clears it.
            mHomeFragment.mCurrentDialogFragment = fragment;
        }
    }

    @Override
    public final void onDialogFragmentDestroyed() {

        if (mHomeFragment != null) {
            mHomeFragment.mCurrentDialogFragment = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mHomeFragment != null) {
            // The fragment is retained across recreation while the activity is started; onStop may
            // turn this off.
            mHomeFragment.setRetainInstance(true);
        }
        mStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Overlay state is sent only when this activity's attachment is the page's latest; a lost
        // connection is ignored.
        if (isGoogleNowEnabled()) {
            GoogleNowPage googleNowPage = mGoogleNowPage;
            long attachId = mGoogleNowPageAttachId;
            if (googleNowPage.mAttachHelper != null && attachId == googleNowPage.mLatestAttachId) {
                LauncherClient launcherClient = googleNowPage.mAttachHelper;
                if (!launcherClient.k) {
                    // Set the resumed state flag and notify the overlay
                    launcherClient.j |= 2;
                    if (launcherClient.i != null && launcherClient.n != null) {
                        try {
                            if (LauncherClient.a < 4) {
                                launcherClient.i.d();
                            } else {
                                launcherClient.i.b(launcherClient.j);
                            }
                        } catch (RemoteException e) {
                            // Overlay connection lost, state is sent on reconnect
                        }
                    }
                    launcherClient.d.a$616009b8(2, "stateChanged ");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume, then calls endMove on the client, all before super.onPause.
        if (isGoogleNowEnabled()) {
            GoogleNowPage googleNowPage = mGoogleNowPage;
            long attachId = mGoogleNowPageAttachId;
            if (googleNowPage.mAttachHelper != null && attachId == googleNowPage.mLatestAttachId) {
                LauncherClient launcherClient = googleNowPage.mAttachHelper;
                if (!launcherClient.k) {
                    // Clear the resumed state flag and notify the overlay
                    launcherClient.j &= ~2;
                    if (launcherClient.i != null && launcherClient.n != null) {
                        try {
                            if (LauncherClient.a < 4) {
                                launcherClient.i.c();
                            } else {
                                launcherClient.i.b(launcherClient.j);
                            }
                        } catch (RemoteException e) {
                            // Overlay connection lost, state is sent on reconnect
                        }
                    }
                    launcherClient.d.a$616009b8(2, "stateChanged ");
                }

                googleNowPage.mAttachHelper.endMove();
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Retention is dropped only if this activity added the fragment and state was never saved;
        // after onSaveInstanceState the fragment stays retained for the next instance.
        if (mFragmentAdded && !mFragmentManagerStateSaved) {
            mHomeFragment.setRetainInstance(false);
        }
        super.onStop();
        // Cleared after super.onStop, so overlay hides during the stop sequence still count as
        // started.
        mStarted = false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isGoogleNowEnabled()) {
            // Attaches with this activity's id; the flag is set afterwards so
            // activateGoogleNowIfPossible knows later activations must attach by hand.
            mGoogleNowPage.onAttachedToWindow(mGoogleNowPageAttachId);
        }
        mAttachedToWindow = true;
    }

    @Override
    public void onDetachedFromWindow() {
        if (isGoogleNowEnabled()) {
            GoogleNowPage googleNowPage = mGoogleNowPage;
            // Only the latest attachment destroys the page, so an older activity detaching does
            // not tear down a newer one.
            if (mGoogleNowPageAttachId == googleNowPage.mLatestAttachId) {
                googleNowPage.safelyDetachAndDestroy(false);
            }
        }
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
    }

    @Override
    protected void onDestroy() {
        // Both checks matter because an activity that finished in onCreate never assigned these
        // fields.
        if (mUserSettings != null) {
            mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        }
        if (mPackageHandler != null) {
            mPackageHandler.removeOnPackageChangeListener(mGooglePackageListener);
        }
        if (isGoogleNowEnabled()) {
            deactivateGoogleNowIfPossible();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores a copy of the creation configuration for the next onCreate to diff against, not
        // the current one.
        outState.putParcelable("instance_state_configuration", new Configuration(
                mCurrentConfiguration));
        if (mFragmentAdded) {
            mFragmentManagerStateSaved = true;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Update theme resources if needed.
        Resources resources = HomeApplication.getSkinnedResources();
        boolean isSkinnedResources = resources != null && resources instanceof SkinnedResources;

        // Skinned resources get the new configuration before super.onConfigurationChanged runs.
        if (isSkinnedResources) {
            ((SkinnedResources) resources).updateConfiguration(newConfig, null);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (mHomeFragment != null) {
            mHomeFragment.setFocused(hasWindowFocus);
        }
        // Recorded even without a fragment so onUserSettingsLoaded can apply it later.
        mWindowFocused = hasWindowFocus;
    }

    final void updateWallpaperDimensions() {
        HomeWallpaperManager wallpaperManager =
                HomeApplication.getHomeWallpaperManager(getApplicationContext());
        // The size is computed from the wallpaper manager's context and sent as message 4 with
        // width and height as arguments to the worker's handler, which is created on first use.
        Size size = HomeWallpaperManager.calculateWallpaperDimensions(wallpaperManager.mContext);
        WallpaperWorker wallpaperWorker = wallpaperManager.mWallpaperWorker;
        int width = size.getWidth();
        int height = size.getHeight();
        Handler handler = wallpaperWorker.lazilyInitializeHandler();
        handler.sendMessage(handler.obtainMessage(4, width, height));
    }

    /**
     * Replaces the platform search: globalSearch is ignored, and nothing happens without a
     * fragment.
     */
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery,
            Bundle appSearchData, boolean globalSearch) {
        if (mHomeFragment != null) {
            mHomeFragment.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returns true only when the request was forwarded to a fragment.
        if (mHomeFragment != null) {
            mHomeFragment.startSearch(null, false, null);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mHomeFragment != null) {
            HomeFragment homeFragment = mHomeFragment;
            // The pending-request counter goes down by one but never below 0.
            homeFragment.mRequestCounter = Math.max(homeFragment.mRequestCounter - 1, 0);
            ActivityResultHandler resultHandler = homeFragment.mActivityResultHandler;
            ActivityResultHandler.ActivityResultListener listener =
                    resultHandler.mListeners.get(requestCode);
            if (listener != null) {
                listener.onActivityResult(requestCode, resultCode, data);
                // Listeners for dynamically assigned request codes are used only once
                if (requestCode >= resultHandler.mDynamicStartRequestCode) {
                    resultHandler.mListeners.delete(requestCode);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        PermissionManager permissionManager = mPermissionManager;
        // Request code 1 maps to CALL_PHONE and 2 to READ_EXTERNAL_STORAGE; any other code is only
        // logged.
        switch (requestCode) {
            case 1: {
                int status = PermissionManager.getPermissionStatusFromResult(permissions,
                        grantResults, "android.permission.CALL_PHONE");
                // A denied status also shows the denied dialog. The result listener is called for
                // every status.
                if (status == PackageManager.PERMISSION_DENIED) {
                    permissionManager.handleDeniedDialog("android.permission.CALL_PHONE");
                }
                permissionManager.handleCallToResultListener(status);
                return;
            }
            case 2: {
                int status = PermissionManager.getPermissionStatusFromResult(permissions,
                        grantResults, "android.permission.READ_EXTERNAL_STORAGE");
                if (status == PackageManager.PERMISSION_DENIED) {
                    permissionManager.handleDeniedDialog("android.permission.READ_EXTERNAL_STORAGE");
                }
                permissionManager.handleCallToResultListener(status);
                return;
            }
            default: {
                Log.e("PermissionManager", "Unrecognized request code: " + requestCode);
                return;
            }
        }
    }

    private boolean isGoogleNowEnabled() {
        // Both are needed because mEnableGoogleNow survives deactivation while mGoogleNowPage is
        // cleared.
        return mGoogleNowPage != null && mEnableGoogleNow;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
            Configuration newConfig) {

        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);

        // On entering or leaving multi-window mode, any instance that is not the task root
        // finishes.
        if (!isTaskRoot()) {
            finish();
        }
    }
}
