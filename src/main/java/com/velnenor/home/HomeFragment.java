/*
 * Hosts the Home main view and ties it to the activity lifecycle. onCreate builds the shared
 * state: it evicts an older Home instance, registers a resource loader and an item view creator
 * per item class in static factories, and builds MainView. onActivityCreated binds the adv widget
 * manager to the new activity and hands the application a callback that puts MainView on screen.
 * The other lifecycle callbacks forward to MainView and its residents. A static reference marks
 * the newest instance, and only that instance releases shared widget managers and static data in
 * onDetach and onDestroy. The fragment also serves as the handler MainView and the managers use
 * for launches, dialogs, status bar, window opacity and orientation.
 */
package com.velnenor.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.ComponentDebug;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.globalsearch.contacts.TopContactsManager;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.badge.dot.DotBadgeManager;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.BlurredWallpaperView;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.ItemCreatorImpl;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourceLoaderFactory;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.orientation.OrientationManager;
import com.velnenor.home.presenter.resource.ActivityResourceLoader;
import com.velnenor.home.presenter.resource.AdvWidgetResourceLoader;
import com.velnenor.home.presenter.resource.AppWidgetResourceLoader;
import com.velnenor.home.presenter.resource.FolderResourceLoader;
import com.velnenor.home.presenter.resource.InternalFunctionResourceLoader;
import com.velnenor.home.presenter.resource.PromiseIconProgressHandler;
import com.velnenor.home.presenter.resource.PromiseResourceLoader;
import com.velnenor.home.presenter.resource.ShortcutResourceLoader;
import com.velnenor.home.presenter.resource.TipResourceLoader;
import com.velnenor.home.presenter.view.ActivityItemViewCreator;
import com.velnenor.home.presenter.view.AdvWidgetItemViewCreator;
import com.velnenor.home.presenter.view.FolderItemViewCreator;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.presenter.view.InternalFunctionItemViewCreator;
import com.velnenor.home.presenter.view.PromiseItemViewCreator;
import com.velnenor.home.presenter.view.PromiseWidgetViewCreator;
import com.velnenor.home.presenter.view.ShortcutItemViewCreator;
import com.velnenor.home.presenter.view.TipItemViewCreator;
import com.velnenor.home.presenter.view.WidgetItemViewCreator;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.SystemSettingsRequestedState;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetHost;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.BroadcastReceiverUtils;
import com.velnenor.home.util.CompatUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fragment hosting the main view of Home.
 */
public final class HomeFragment extends Fragment implements FragmentHandler, IntentHandler,
        OrientationManager.Listener {

    /**
     * Shared by all instances and starting at 100, so the first request code handed out is 100,
     * the next 101, and so on.
     */
    private static final AtomicInteger sIdCounter = new AtomicInteger(100);
    /**
     * One transparent background reused by setWindowOpaque whenever the window must not be opaque.
     */
    private static final ColorDrawable sTransparentColorDrawable = new ColorDrawable(Color.TRANSPARENT);

    /** The currently active fragment. */
    @SuppressLint("StaticFieldLeak")
    private static volatile HomeFragment sActiveInstance;

    /** The main view of Home containing all view content. */
    public MainView mMainView;

    /** The context of the application. */
    Context mContext;

    /** true if the HomeFragment is focused. */
    boolean mFocused;

    /** Handler instance. */
    Handler mHandler;

    /**
     * Starts at -1, which matches neither landscape nor portrait, so the customization callback's
     * first landscape or portrait pass always stores the orientation and requests a layout.
     */
    int mCurrentOrientation = -1;

    /**
     * Mobile country and network codes captured in onCreate; onConfigurationChanged compares
     * against them to detect a network change.
     */
    private int mCurrentMcc;
    private int mCurrentMnc;

    /** The ActivityResultHandler of this activity. */
    final ActivityResultHandler mActivityResultHandler = new ActivityResultHandler();

    /** Number of requests started for a result. */
    int mRequestCounter = 0;

    /** True if the fragment is removed. */
    boolean mIsRemoved = false;

    /**
     * Starts true because the fragment is not resumed yet; while true, setWindowOpaque stores its
     * request in mDelayedWindowOpacityAction instead of touching the window, and onResume replays
     * it.
     */
    private boolean mPaused = true;

    /**
     * Both receivers are registered in onCreate on the application context and unregistered in
     * onDestroy.
     */
    private TestModeReceiver mTestModeReceiver;
    private ScreenOffReceiver mScreenOffReceiver;

    /**
     * Current visible dialog fragment. A home activity shouldn't present more than one dialog at each time.
     * If dialog needs to be opened while another is shown, then the current dialog should first be cancelled/removed.
     */
    HomeDialogFragment mCurrentDialogFragment;

    /** The {@link ResourceHandler} used by this activity. */
    private ResourceHandler mResourceHandler;

    /** Observe promise icon progress. */
    private PromiseIconProgressHandler mPromiseIconProgressHandler;

    /** Whether dialogs may currently be shown. */
    boolean mCanShowDialogs = false;

    /** Handles dialog action results. */
    public DialogActionHandler mDialogActionHandler;

    /**
     * Desired status bar visibility, held on the retained instance so onActivityCreated can
     * reapply it to each new activity window.
     */
    private boolean mShowStatusBar = true;
    /**
     * Wall-clock time of the last real change made through showStatusBar(boolean); stays 0 until
     * the first change.
     */
    private long mStatusBarVisibilityChangeTimeStampMs;
    boolean mShouldRecreateFragment = false;
    /**
     * Created in onActivityCreated and removed from the application's listener list in onDetach.
     */
    private HomeApplication.CustomizationListener mCustomizationListener;
    private HomeWallpaperManager mHomeWallpaperManager;
    /**
     * Read once in onCreate; when false, setWindowOpaque leaves the window background alone.
     */
    private boolean mBlurredBackgroundEnabled;
    /**
     * Pending setWindowOpaque call captured while paused; onResume runs it once and clears it, and
     * a call made while resumed discards it.
     */
    private Runnable mDelayedWindowOpacityAction;
    private UserSettings mUserSettings;

    /**
     * Created with this fragment as its listener; its receivers and settings listener are attached
     * in onCreate and released in onDestroy.
     */
    private final OrientationManager mOrientationManager = new OrientationManager(this);

    /** True when the main view has been set as the content view of the activity. */
    boolean mIsShowing;

    /**
     * Runs once per retained instance: it evicts any older Home, registers receivers, fills the
     * shared loader and view-creator factories, then builds the MainView that the later callbacks
     * drive. The steps that pass packageHandler or mUserSettings rely on the application having
     * set them up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        HomeApplication application = (HomeApplication) mContext;

        PackageHandler packageHandler = application.mPackageHandler;

        // Another instance is still marked active, so the shared static factories may hold loaders
        // and creators bound to it; they are cleared before this instance registers its own.
        if (sActiveInstance != null && !isActiveInstance()) {
            // Clean up potentially stale loaders and view creators from an older instance.
            clearStaticData();

            HomeFragment oldHome = sActiveInstance;
            // The old activity is finished only if it is still live and its fragment was not
            // removed, so two Home activities do not keep running side by side.
            if (oldHome != null && !oldHome.mIsRemoved) {
                Activity oldActivity = oldHome.getActivity();
                if (oldActivity != null && !oldActivity.isDestroyed() && !oldActivity.isFinishing()) {
                    Log.w("HomeFragment", "Multiple Home activities and fragments detected. Finishing old Home activity: " + oldActivity);
                    oldActivity.finish();
                }
            }
        }

        // From here on this instance owns the shared static state; the isActiveInstance checks in
        // onStart, onStop, onDetach and onDestroy depend on this assignment.
        sActiveInstance = this;
        // A retained instance survives activity recreation, so onCreate is not repeated then; this
        // is why onActivityCreated reapplies per-activity settings such as the status bar flag.
        setRetainInstance(true);
        Resources resources = getResources();
        mBlurredBackgroundEnabled = resources.getBoolean(R.bool.enable_blurred_background);

        mHandler = application.mHandler;

        mTestModeReceiver = new TestModeReceiver();
        IntentFilter testModeFilter = new IntentFilter("com.velnenor.home.action.TEST_MODE");
        testModeFilter.addAction("com.velnenor.home.action.PRINT_SCENE");
        // With the permission argument, only senders holding the test-mode permission can deliver
        // these two actions.
        mContext.registerReceiver(mTestModeReceiver, testModeFilter, "com.velnenor.home.permission.TEST_MODE", null);

        mScreenOffReceiver = new ScreenOffReceiver();
        mContext.registerReceiver(
                mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // Ensures the shared app widget manager exists before the next line reads it from the
        // factory and gives it this fragment for launching intents.
        application.initAppWidgetManager();
        HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        homeAppWidgetManager.mIntentHandler = this;

        // An existing adv widget manager is reused, and one is created only when none is stored;
        // the result is stored back so onActivityCreated finds the same instance.
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (homeAdvWidgetManager == null) {
            homeAdvWidgetManager = application.createHomeAdvWidgetManager();
        }
        HomeWidgetManagerFactory.sHomeAdvWidgetManager = homeAdvWidgetManager;

        DesktopModel desktopModel = application.mDesktopModel;
        // Only a model that is already loaded has its grid size updated here.
        if (desktopModel != null && desktopModel.isLoaded()) {
            desktopModel.updateGridSize(true, false, false);
        }

        mUserSettings = application.mUserSettings;
        FolderManager folderManager = StorageManager.getFolderManager(mContext, packageHandler);
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);

        ResourceLoader activityResourceLoader = new ActivityResourceLoader(
                mContext, packageHandler, badgeManager, mUserSettings);
        ResourceLoader shortcutResourceLoader = new ShortcutResourceLoader(
                mContext, packageHandler, badgeManager, mUserSettings);
        ResourceLoader promiseResourceLoader = new PromiseResourceLoader(
                mContext, packageHandler, mUserSettings);
        ResourceLoader folderResourceLoader = new FolderResourceLoader(mContext, folderManager);
        ResourceLoader internalFunctionResourceLoader = new InternalFunctionResourceLoader(mContext);

        // Each item class maps to the loader that produces its resources, and promise items and
        // promise widget items share one loader. onActivityCreated registers the adv widget loader
        // again.
        ResourceLoaderFactory loaderFactory = ResourceLoaderFactory.getFactory();
        loaderFactory.registerLoader(ActivityItem.class, activityResourceLoader);
        loaderFactory.registerLoader(ShortcutItem.class, shortcutResourceLoader);
        loaderFactory.registerLoader(InternalFunctionItem.class, internalFunctionResourceLoader);
        loaderFactory.registerLoader(FolderItem.class, folderResourceLoader);
        loaderFactory.registerLoader(WidgetItem.class, new AppWidgetResourceLoader());
        loaderFactory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());
        loaderFactory.registerLoader(TipItem.class, new TipResourceLoader());
        loaderFactory.registerLoader(PromiseItem.class, promiseResourceLoader);
        loaderFactory.registerLoader(PromiseWidgetItem.class, promiseResourceLoader);

        // Built after every loader above is registered, using the same factory instance.
        mResourceHandler = new ResourceHandler(mContext, packageHandler, loaderFactory, mUserSettings, folderManager);
        mResourceHandler.updateIconSize(false);
        mResourceHandler.updateIconPack(false);

        /* The handler must be created after the resource handler, since it depends on it through the callback for
         * resource changes. */
        mPromiseIconProgressHandler = new PromiseIconProgressHandler(
                mResourceHandler, packageHandler);

        mHomeWallpaperManager = application.getHomeWallpaperManager();

        // The shortcut manager launches intents through this fragment; onDestroy sets this back to
        // null when this is the active instance.
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext, packageHandler);
        shortcutManager.mIntentHandler = this;

        // Data Views Registration
        FolderManager folderManager2 = StorageManager.getFolderManager(mContext, packageHandler);
        BadgeManager badgeManager2 = StorageManager.getBadgeManager(mContext);

        // View creators are keyed by item class, mirroring the loader registrations; the adv
        // widget creator is registered in onActivityCreated instead, after the adv widget manager
        // is given the activity.
        PageItemViewFactory viewFactory = PageItemViewFactory.getFactory();
        viewFactory.registerItemViewCreator(
                ActivityItem.class, new ActivityItemViewCreator(packageHandler, mUserSettings));
        viewFactory.registerItemViewCreator(
                FolderItem.class, new FolderItemViewCreator(mUserSettings));
        viewFactory.registerItemViewCreator(
                ShortcutItem.class, new ShortcutItemViewCreator(packageHandler, mUserSettings));
        viewFactory.registerItemViewCreator(
                InternalFunctionItem.class, new InternalFunctionItemViewCreator(mUserSettings));

        viewFactory.registerItemViewCreator(
                WidgetItem.class, new WidgetItemViewCreator(homeAppWidgetManager, packageHandler));
        viewFactory.registerItemViewCreator(
                TipItem.class, new TipItemViewCreator(mUserSettings));
        viewFactory.registerItemViewCreator(
                PromiseItem.class, new PromiseItemViewCreator(mUserSettings));
        viewFactory.registerItemViewCreator(
                PromiseWidgetItem.class, new PromiseWidgetViewCreator(mUserSettings));

        //Initialize label cache
        IconLabelView.clearAndUpdateStaticData(mContext);

        // The item creator and dialog action handler are passed into MainView, so both are built
        // before it.
        ItemCreatorImpl itemCreator = new ItemCreatorImpl(mContext, mHandler, shortcutManager, folderManager2);
        mDialogActionHandler = new DialogActionHandler();

        Activity activity = getActivity();
        Intent activityIntent = activity.getIntent();
        // The requested system settings state is read from the launching intent and handed to
        // MainView once, at creation.
        int systemSettingsRequestedState = SystemSettingsRequestedState.getRequestedStateFromIntent(activityIntent);

        mMainView = new MainView(mContext, this, this, packageHandler, mResourceHandler,
                folderManager2, badgeManager2, mDialogActionHandler, itemCreator,
                homeAdvWidgetManager.mAdvWidgetExceptionHandler, systemSettingsRequestedState);
        mMainView.onCreate();
        // The GoogleNowPage singleton keeps this main view; onDestroy clears the reference only
        // when this is the active instance.
        GoogleNowPage.getInstance(mContext).mMainView = mMainView;

        Configuration configuration = getResources().getConfiguration();
        mCurrentMcc = configuration.mcc;
        mCurrentMnc = configuration.mnc;

        // Replace any existing view wrappers root with a new one attached to the main view
        SceneView sceneView = mMainView;
        // A scene kept from an earlier setup may still hold view wrappers; they are destroyed
        // first so that only the fresh root below is attached to the view.
        if (sceneView.mScene.getViewWrappersRoot() != null) {
            sceneView.destroyViewWrappers();
        }
        ViewWrappersRoot viewWrappersRoot = new ViewWrappersRoot(sceneView.getContext());
        viewWrappersRoot.attachTo(sceneView);
        sceneView.mScene.setViewWrappersRoot(viewWrappersRoot);
        // MainView receives focus changes from the wrapped views.
        viewWrappersRoot.setFocusListener(mMainView);

        OrientationManager orientationManager = mOrientationManager;
        // Stores the current UI mode type so onConfigurationChanged can tell when it changes, for
        // example when the device enters desk or car mode.
        orientationManager.mUiMode =
                ((UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType();
        // Three receivers feed the orientation manager with accessory, battery and wifi display
        // events; all three are unregistered in onDestroy.
        BroadcastReceiverUtils.register(mContext, orientationManager.mDeskStandReceiver,
                new IntentFilter("com.sonyericsson.extras.liveware.ACCESSORY_CONFIGURATION_CHANGE"));
        BroadcastReceiverUtils.register(mContext, orientationManager.mSonyWirelessChargerReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        BroadcastReceiverUtils.register(mContext, orientationManager.mWifiDisplayReceiver,
                new IntentFilter("com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED"));
        orientationManager.mUserSettings = ((HomeApplication) mContext.getApplicationContext()).mUserSettings;
        orientationManager.mUserSettings.addUserSettingsListener(orientationManager.mUserSettingsListener);
        // Computed once, after the UI mode, receivers and settings listener are all in place.
        orientationManager.updateRequestedOrientation();

        // Test mode may already be on from an earlier broadcast; the mProxyViewTestingSetup flag
        // keeps proxy view testing from being set up twice.
        if (HomeFragment.isTestMode() && !mMainView.mProxyViewTestingSetup) {
            mMainView.setupProxyViewTesting();
        }

        // The view is not yet the activity's content; the customization callback from
        // onActivityCreated makes it so.
        mIsShowing = false;
    }

    /**
     * Runs for each activity the retained fragment attaches to. It reapplies the status bar flag,
     * binds the adv widget manager and its view creator to this activity, and registers the
     * customization callback that puts MainView on screen.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        HomeApplication application = (HomeApplication) context;

        // Applied through the static overload because showStatusBar(boolean) acts only when the
        // value changes.
        showStatusBar(activity, mShowStatusBar);

        // Looked up again rather than kept from onCreate, because onDetach of the active instance
        // clears this slot; after a reattach a new manager is created here.
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (homeAdvWidgetManager == null) {
            homeAdvWidgetManager = application.createHomeAdvWidgetManager();
        }
        DesktopModel desktopModel = application.mDesktopModel;
        if (desktopModel != null && desktopModel.isLoaded()) {
            homeAdvWidgetManager.updateCellDimensions(desktopModel.getGridData());
        }
        HomeWidgetManagerFactory.sHomeAdvWidgetManager = homeAdvWidgetManager;
        homeAdvWidgetManager.setActivity(activity);

        ResourceLoaderFactory loaderFactory = ResourceLoaderFactory.getFactory();
        // Registered again because onDetach of the active instance removes the adv widget loader
        // and view creator from the shared factories.
        loaderFactory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());

        // Data Views Registration
        PackageHandler packageHandler = application.mPackageHandler;
        PageItemViewFactory viewFactory = PageItemViewFactory.getFactory();

        viewFactory.registerItemViewCreator(
                AdvWidgetItem.class, new AdvWidgetItemViewCreator(homeAdvWidgetManager, packageHandler));

        // Callback handed to application.customize. Its first pass makes MainView the content
        // view. After that it either requests a layout when the orientation switches between
        // landscape and portrait, or refreshes every resident.
        mCustomizationListener = () -> {

            // Ignored unless this is still the active, attached and unremoved instance, so a stale
            // fragment cannot replace the content of a newer activity.
            if (HomeFragment.this.isActiveInstance() && !HomeFragment.this.mIsRemoved && HomeFragment.this.isAdded()) {
                if (HomeFragment.this.isAdded()) {
                    // mIsShowing lets setContentView run once per attachment; onDetach resets it
                    // so the next activity receives the view again.
                    if (!mIsShowing && mMainView != null) {
                        HomeFragment.this.getActivity().setContentView(mMainView);
                        mIsShowing = true;
                    }
                    // Example: from -1, a portrait configuration (1) differs, so 1 is stored and a
                    // layout is requested; a later call still in portrait refreshes the residents
                    // instead. Undefined or square orientations always take the refresh branch.
                    int orientation = HomeFragment.this.getResources().getConfiguration().orientation;
                    if (mCurrentOrientation != orientation && (orientation == Configuration.ORIENTATION_LANDSCAPE
                            || orientation == Configuration.ORIENTATION_PORTRAIT)) {
                        mCurrentOrientation = orientation;
                        if (mMainView != null) {
                            mMainView.requestLayout();
                        }
                    } else if (mMainView != null) {
                        for (MainViewResident mainViewResident : mMainView.mMainViewResidents) {
                            mainViewResident.refreshViewContent();
                        }
                    }
                }
            }
        };

        application.customize(mCustomizationListener);

        if (context.getPackageManager().isSafeMode()) {
            Toast.makeText(mContext, R.string.home_safe_mode_remove_widget_toast_txt, Toast.LENGTH_LONG).show();
        }

        // The refresh runs only when contact permission is already granted.
        if (TopContactsManager.Companion.hasContactPermission(mContext)) {
            TopContactsManager manager = TopContactsManager.Companion.getInstance(mContext);
            manager.refresh();
        }

        // Residents are notified first, so MainView records state 2 (activity created) only after
        // every resident has handled it.
        if (mMainView != null) {
            for (MainViewResident mainViewResident : mMainView.mMainViewResidents) {
                mainViewResident.onActivityCreated();
            }
            // Life cycle state: activity created
            mMainView.mLifeCycleState = 2;
        }
    }

    /**
     * Starts MainView, subscribes the dot badge manager to notification changes on API 26 and up
     * with a full refresh right after, and only then allows dialogs.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mMainView != null) {
            mMainView.onStart();
        }

        // Only the active instance subscribes, matching the removal in onStop, so an older
        // instance does not touch the badge manager the newer one uses.
        if (isActiveInstance()) {
            DotBadgeManager dotBadgeManager = StorageManager.getBadgeManager(mContext).mDotBadgeManager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationListener.addNotificationsChangedListener(dotBadgeManager);
                NotificationListener.doNotificationFullRefresh();
            }
        }

        mCanShowDialogs = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the delayed opacity action runs below; otherwise setWindowOpaque would
        // store the request again instead of applying it.
        mPaused = false;

        if (mMainView != null) {
            mMainView.onResume();
        }

        OrientationManager orientationManager = mOrientationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and up the requested orientation is recomputed on every resume.
            orientationManager.updateRequestedOrientation();
        }

        mCanShowDialogs = true;

        // Refreshed before the delayed opacity action, because setWindowOpaque keeps the window
        // transparent whenever a live wallpaper is set.
        mHomeWallpaperManager.updateLiveWallpaperInfo();

        if (mDelayedWindowOpacityAction != null) {
            mDelayedWindowOpacityAction.run();
            mDelayedWindowOpacityAction = null;
        }

        // Tell the SIM toolkit that the idle screen is shown
        Intent idleScreenIntent = new Intent("org.codeaurora.action.stk.idle_screen");
        idleScreenIntent.putExtra("SCREEN_IDLE", true);
        idleScreenIntent.setClassName("com.android.stk", "com.android.stk.StkCmdReceiver");
        // Addressed explicitly to the named receiver class and sent on every resume.
        getActivity().sendBroadcast(idleScreenIntent);
    }

    /**
     * Once state is saved, fragment transactions such as showing a dialog can throw, so dialogs
     * stay blocked until onStart or onResume allows them again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mCanShowDialogs = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Example: moving to a network with a different mcc or mnc clears the online suggestions
        // cache and updates every resident's resources; if both codes are unchanged, this step is
        // skipped.
        boolean mccUpdated = newConfig.mcc != mCurrentMcc;
        boolean mncUpdated = newConfig.mnc != mCurrentMnc;
        if (mccUpdated || mncUpdated) {
            mCurrentMcc = newConfig.mcc;
            mCurrentMnc = newConfig.mnc;
            OnlineSuggestionsModel.clearCacheAsynchronously(mContext);

            if (mMainView != null) {
                for (MainViewResident mainViewResident : mMainView.mMainViewResidents) {
                    mainViewResident.updateResources();
                }
            }
        }

        OrientationManager orientationManager = mOrientationManager;
        // The mask keeps only the UI mode type bits and drops the night mode bits, so a day/night
        // switch alone does not recompute the orientation.
        int uiMode = newConfig.uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (uiMode != orientationManager.mUiMode) {
            orientationManager.mUiMode = uiMode;
            orientationManager.updateRequestedOrientation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before MainView pauses, so setWindowOpaque calls from now on are deferred to the
        // next onResume.
        mPaused = true;
        if (mMainView != null) {
            mMainView.onPause();
        }
    }

    /**
     * Stops the current resident, closes any open app context menu, clears accessibility focus
     * when accessibility is on, records state 6 (stopped), and blocks dialogs last.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mMainView != null) {
            MainView mainView = mMainView;
            if (mainView.mCurrentMainViewResident != null) {
                mainView.mCurrentMainViewResident.onStop();
            }
            if (mainView.mAppContextMenuManager != null) {
                mainView.mAppContextMenuManager.closeMenuIfNeeded(false);
            }
            if (mainView.mScene != null) {
                Accessibility accessibility = mainView.mScene.getAccessibility();
                if (accessibility != null && accessibility.isEnabled()) {
                    MainView.clearSceneAccessibilityFocus(mainView.mScene);
                }
            }
            // Life cycle state: stopped
            mainView.mLifeCycleState = 6;
        }

        // Only the active instance unsubscribes, mirroring onStart.
        if (isActiveInstance()) {
            DotBadgeManager dotBadgeManager = StorageManager.getBadgeManager(mContext).mDotBadgeManager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationListener.removeNotificationsChangedListener(dotBadgeManager);
            }
        }

        mCanShowDialogs = false;
    }

    /**
     * Runs when the retained fragment leaves its activity. The active instance tears down what is
     * bound to that activity: adv widgets, app widget views and widget listening. The other
     * loaders and creators stay registered, since onActivityCreated re-registers only the adv
     * widget ones.
     */
    @Override
    public void onDetach() {
        if (isActiveInstance()) {
            PageItemViewFactory viewFactory = PageItemViewFactory.getFactory();
            // The adv widget creator is removed because onActivityCreated registers a fresh one
            // bound to the next manager.
            viewFactory.mCreators.remove(AdvWidgetItem.class);

            ResourceLoaderFactory loaderFactory = ResourceLoaderFactory.getFactory();
            ResourceLoader advWidgetResourceLoader = loaderFactory.getResourceLoader(AdvWidgetItem.class);
            // Resources are released by the loader's id before the loader is unregistered; with no
            // resource handler, the loader stays registered.
            if (advWidgetResourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(advWidgetResourceLoader.getLoaderId());
                loaderFactory.mLoaders.remove(AdvWidgetItem.class);
            }

            // The factory slot is cleared before the manager is destroyed, so later lookups create
            // a new manager instead of reusing this one.
            HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
            if (homeAdvWidgetManager != null) {
                HomeWidgetManagerFactory.sHomeAdvWidgetManager = null;
                homeAdvWidgetManager.onDestroy();
            }

            // App widget resources are released too, but the app widget loader itself stays
            // registered, unlike the adv widget loader.
            ResourceLoader appWidgetResourceLoader = loaderFactory.getResourceLoader(WidgetItem.class);
            if (appWidgetResourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(appWidgetResourceLoader.getLoaderId());
            }

            // The app widget manager outlives the detach: its registered widgets, host views and
            // auto-advance entries are emptied and listening stops, but it stays in the factory.
            HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (homeAppWidgetManager != null) {
                homeAppWidgetManager.mRegisteredWidgets.clear();
                homeAppWidgetManager.mHomeAppWidgetHost.removeAllViews();
                homeAppWidgetManager.mWidgetAutoAdvanceManager.removeAllWidgets();
                homeAppWidgetManager.stopListening();
            }
        }

        // Removed for every instance, active or not, so a detached fragment no longer receives
        // customization callbacks.
        if (mCustomizationListener != null) {
            HomeApplication application = (HomeApplication) mContext;
            if (application.mCustomizationListeners != null) {
                application.mCustomizationListeners.remove(mCustomizationListener);
            }
        }

        // Residents are detached, state 7 (detached) is recorded, and MainView is taken out of its
        // parent, since a view with a parent cannot be set as the next activity's content.
        if (mMainView != null) {
            for (MainViewResident mainViewResident : mMainView.mMainViewResidents) {
                mainViewResident.onDetach();
            }
            // Life cycle state: detached
            mMainView.mLifeCycleState = 7;
            ViewGroup parent = (ViewGroup) mMainView.getParent();
            if (parent != null) {
                parent.removeView(mMainView);
            }
        }

        // Lets the customization callback call setContentView again after a reattach.
        mIsShowing = false;
        super.onDetach();
    }

    /**
     * Final teardown. It unregisters the receivers, dismisses dialog fragments and destroys
     * MainView. When still active, it also detaches the models and shared managers from this
     * instance and clears the static data. For every instance, it shuts down the resource handler,
     * listener maps and orientation hooks.
     */
    @Override
    public void onDestroy() {
        // Both receivers were registered unconditionally in onCreate, so they are unregistered
        // unconditionally here.
        mContext.unregisterReceiver(mTestModeReceiver);
        mContext.unregisterReceiver(mScreenOffReceiver);

        // Dismiss any dialogs that are still shown
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            // Every known dialog tag is looked up, so any dialog with such a tag is dismissed, not
            // only the one held in mCurrentDialogFragment.
            for (DialogFactory.Action action : DialogFactory.Action.values()) {
                String tag = action.mDialogTag;
                Fragment fragment = manager.findFragmentByTag(tag);
                // Dialogs already being removed, or whose activity is finishing, are skipped.
                // Dismissal allows state loss because state may already be saved, and a failure is
                // logged so teardown continues.
                if (fragment instanceof DialogFragment && !fragment.isRemoving()
                        && (fragment.getActivity() == null || !fragment.getActivity().isFinishing())) {
                    try {
                        ((DialogFragment) fragment).dismissAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        Log.w("HomeFragment", "Unexpected failure when dismissing dialog", e);
                    }
                }
            }
            mCurrentDialogFragment = null;
        }

        // MainView is destroyed and then dropped; queued tasks such as HomeButtonPressRunnable see
        // null and do nothing.
        if (mMainView != null) {
            mMainView.onDestroy();
            ViewGroup parent = (ViewGroup) mMainView.getParent();
            if (parent != null) {
                parent.removeView(mMainView);
            }
            mMainView = null;
        }

        // Only the active instance owns the shared state; an older instance destroyed after a
        // newer one started must not clear the newer one's registrations.
        if (isActiveInstance()) {
            HomeApplication application = (HomeApplication) mContext;

            // Models returned by peekModels lose their resource handler, which is shut down below.
            for (Model model: application.peekModels()) {
                model.setResourceHandler(null);
            }

            PackageHandler packageHandler = application.mPackageHandler;
            ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext, packageHandler);
            shortcutManager.mIntentHandler = null;

            HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            homeAppWidgetManager.mIntentHandler = null;

            GoogleNowPage googleNowPage = GoogleNowPage.getInstance(mContext);
            googleNowPage.mMainView = null;

            // Static data is cleared before the active reference, and getActiveInstance returns
            // null afterwards until another fragment is created.
            clearStaticData();
            sActiveInstance = null;
        }

        // Stops package installer events from reaching the progress handler before it is dropped.
        mPromiseIconProgressHandler.mPackageInstallerHandler.removePackageInstallerListener(
                mPromiseIconProgressHandler);
        mPromiseIconProgressHandler = null;

        // Undoes the resource handler's listeners and observers, drops pending items and cached
        // resources, and stops its executor; shutdownNow tries to interrupt running tasks rather
        // than wait for them.
        ResourceHandler resourceHandler = mResourceHandler;
        resourceHandler.mUserSettings.removeUserSettingsListener(resourceHandler.mUserSettingsListener);
        resourceHandler.mPackageHandler.removeOnPackageChangeListener(resourceHandler);
        resourceHandler.mPackageHandler.removeOnPrepareForPackageChangeListener(resourceHandler);
        resourceHandler.mPackageHandler.mShortcutsChangeObservers.unregisterObserver(resourceHandler);
        resourceHandler.clearPendingItems();
        resourceHandler.mResourceCache.mResources.clear();
        resourceHandler.mResourceLoadedCallbacks.unregisterAll();
        resourceHandler.mExecutor.shutdownNow();
        mResourceHandler = null;

        // Pending activity result and dialog listeners are dropped, so a result arriving after
        // destruction finds no listener.
        mActivityResultHandler.mListeners.clear();
        mDialogActionHandler.mListeners.clear();
        mDialogActionHandler = null;

        // Releases what onCreate attached to the orientation manager: its settings listener and
        // its three receivers.
        OrientationManager orientationManager = mOrientationManager;
        orientationManager.mUserSettings.removeUserSettingsListener(orientationManager.mUserSettingsListener);
        orientationManager.mUserSettings = null;
        BroadcastReceiverUtils.unregister(mContext, orientationManager.mDeskStandReceiver);
        BroadcastReceiverUtils.unregister(mContext, orientationManager.mSonyWirelessChargerReceiver);
        BroadcastReceiverUtils.unregister(mContext, orientationManager.mWifiDisplayReceiver);

        super.onDestroy();

        // Handed to the application only after super.onDestroy, once this instance is fully torn
        // down.
        HomeApplication.watch(mContext, this);
    }

    /**
     * @return The most recently created instance of HomeFragment,
     *         or null if no instance has been created yet or if it's been destroyed.
     */
    public static HomeFragment getActiveInstance() {
        return sActiveInstance;
    }

    /**
     * Identity check: true only for the instance stored last in onCreate and not yet cleared in
     * onDestroy.
     */
    final boolean isActiveInstance() {
        return (sActiveInstance == this);
    }

    /**
     * @param scene The scene to check
     * @return <code>true</code> if this HomeFragment holds the <code>scene</code>
     */
    public static boolean holdsActiveScene(Scene scene) {
        // The volatile field is read once into a local, so the null check and the main view
        // comparison see the same instance.
        HomeFragment instance = sActiveInstance;
        return (instance != null && scene != null && instance.mMainView == scene.getView());
    }

    /**
     * Clears static data.
     */
    private static void clearStaticData() {
        // Empties both shared factories, then destroys the app widget and adv widget managers with
        // their factory slots cleared first, and clears the static bitmaps. Called when a new
        // instance finds an older active one, and from onDestroy of the active instance.
        PageItemViewFactory viewFactory = PageItemViewFactory.getFactory();

        viewFactory.mCreators.clear();
        ResourceLoaderFactory.getFactory().mLoaders.clear();

        HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (homeAppWidgetManager != null) {
            HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(null, null);
            homeAppWidgetManager.onDestroy();
        }

        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (homeAdvWidgetManager != null) {
            HomeWidgetManagerFactory.sHomeAdvWidgetManager = null;
            homeAdvWidgetManager.onDestroy();
        }

        StaticBitmaps.clearAll();
    }

    @Override
    public void launchActivity(Intent intentToStart) {
        // Does nothing when the fragment is not attached; a missing or forbidden target shows a
        // short error toast instead of throwing.
        if (isAdded()) {
            try {
                getActivity().startActivity(intentToStart);
            } catch (ActivityNotFoundException | SecurityException e) {
                Toast.makeText(mContext, R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void startIntentSenderForResult(IntentSender sender, int requestCode) {
        if (isAdded()) {
            try {
                getActivity().startIntentSenderForResult(sender, requestCode, null, 0, 0, 0);
                // Counted only after the send succeeds; a failed send is logged and leaves
                // mRequestCounter unchanged.
                mRequestCounter++;
            } catch (IntentSender.SendIntentException e) {
                Log.e("HomeFragment", e.toString());
            }
        }
    }

    @Override
    public void launchAppWidgetConfigureActivityForResult(int appWidgetId, int requestCode,
                                                          String errorMsg) {
        if (isAdded()) {
            HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (homeAppWidgetManager != null) {
                HomeAppWidgetHost homeAppWidgetHost = homeAppWidgetManager.mHomeAppWidgetHost;

                try {
                    // Goes through the app widget host. If the launch fails, errorMsg is shown
                    // only when it is non-empty, so an empty string suppresses the toast.
                    homeAppWidgetHost.startAppWidgetConfigureActivityForResult(getActivity(), appWidgetId, 0, requestCode,
                            null);
                    mRequestCounter++;
                } catch (ActivityNotFoundException | SecurityException e) {
                    if (!errorMsg.isEmpty()) {
                        Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void addActivityResultListener(int requestCode, ActivityResultHandler.ActivityResultListener listener) {
        // Stored under its request code; codes from generateUniqueRequestCode keep one caller from
        // clashing with another's code.
        mActivityResultHandler.mListeners.put(requestCode, listener);
    }

    @Override
    public boolean isRequestPending() {
        // True once any launch for a result has been counted by the launch methods in this class.
        return (mRequestCounter != 0);
    }

    @Override
    public int generateUniqueRequestCode() {
        return sIdCounter.getAndIncrement();
    }

    @Override
    public Activity getActivityContext() {
        return getActivity();
    }

    @Override
    public void showStatusBar(boolean show) {
        // A repeated call with the same value does nothing and keeps the old timestamp. Without an
        // activity the value is still stored, and onActivityCreated applies it later.
        if (show != mShowStatusBar) {
            mShowStatusBar = show;
            mStatusBarVisibilityChangeTimeStampMs = System.currentTimeMillis();
            Activity activity = getActivity();
            if (activity != null) {
                showStatusBar(activity, show);
            }
        }
    }

    @Override
    public boolean isStatusBarShown() {
        return mShowStatusBar;
    }

    @Override
    public long getStatusBarVisibilityChangeTimeMs() {
        return mStatusBarVisibilityChangeTimeStampMs;
    }

    /**
     * Shows or hides the status bar.
     * @param activity The main activity of this Home.
     * @param show True to show the status bar, false to hide.
     */
    private static void showStatusBar(Activity activity, boolean show) {
        Window window = activity.getWindow();
        if (show) {
            // Remove flag to force system bars to be visible
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Add flag to force system bars to be hidden
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Method for setting the focused state
     * @param focused True if this Home is focused
     */
    public final void setFocused(boolean focused) {
        // Stored even without a main view, so mFocused always reflects the last focus reported.
        mFocused = focused;
        if (mMainView != null) {
            mMainView.setWindowFocused(focused);
        }
    }

    /** Broadcast receiver for Home. */
    private final class ScreenOffReceiver extends BroadcastReceiver {
        ScreenOffReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored once onDestroy has released the main view.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && mMainView != null) {
                mMainView.onScreenOff();
            }
        }
    }

    /**
     * Broadcast receiver for launching Home in test mode.
     */
    public final class TestModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.velnenor.home.action.TEST_MODE":
                    // Start Home in test mode.
                    setTestMode();
                    // The same guard as in onCreate keeps proxy view testing from being set up
                    // twice.
                    if (mMainView != null && !mMainView.mProxyViewTestingSetup) {
                        mMainView.setupProxyViewTesting();
                    }
                    break;
                case "com.velnenor.home.action.PRINT_SCENE":
                    // Print the scene to the logcat.
                    if (mMainView != null) {
                        Scene scene = mMainView.getScene();
                        if (scene != null) {
                            // Debug output is forced on just for the tree print, and the previous
                            // setting is restored afterwards.
                            boolean enabled = FlixConfiguration.isDebugEnabled();
                            FlixConfiguration.setDebugEnabled(true);
                            ComponentDebug.printTree(scene);
                            FlixConfiguration.setDebugEnabled(enabled);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Method calls onTrimMemory() for all active AdvWidgets.
     *
     * @param level Signifies the level of available memory
     */
    @Override
    public void onTrimMemory(int level) {
        // Each registered adv widget in state 6 is skipped, and the level is forwarded only when
        // its framework version is at least 769 and its state is at least 2. For example, a widget
        // at version 768 gets nothing. An exception is passed to that widget's own handler, so the
        // loop continues.
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (advWidgetManager != null) {
            for (HomeAdvWidget advWidget : advWidgetManager.mRegisteredWidgets.values()) {
                // Don't call onTrimMemory() on a destroyed AdvWidget
                if (advWidget.mLifeCycleState == 6) {
                    continue;
                }

                try {
                    if (advWidget.mFwkVersion >= 769
                            && advWidget.mLifeCycleState >= 2) {
                        advWidget.mProxy.onTrimMemory(level);
                    }
                } catch (Exception e) {
                    advWidget.handleException(e);
                }
            }
        }
        super.onTrimMemory(level);
    }

    /**
     * Tell Home to start the search app.
     * @param initialQuery A query string that will be put into the text field of the search field.
     * @param selectInitialQuery If true, initial query will be preselected.
     * @param appSearchData A bundle only for communication between the search app and Home.
     */
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        if (mMainView != null) {
            mMainView.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    @Override
    public void openCuiWidgetsMenuForPackage(UserPackage singlePackage) {
        if (mMainView != null) {
            mMainView.openCuiWidgetsMenuForPackage(singlePackage);
        }
    }

    /**
     * Process-wide flag that the code here only ever sets to true; onCreate of later instances
     * then sets up proxy view testing.
     */
    private static boolean sTestMode;

    public static void setTestMode() {
        sTestMode = true;
    }

    public static boolean isTestMode() {
        return sTestMode;
    }

    /**
     * @return <code>true</code> if there is currently a dialog open
     */
    @Override
    public boolean hasOpenDialog() {
        return (mCurrentDialogFragment != null);
    }

    /**
     * Cancels the currently open dialog, if any.
     */
    @Override
    public void cancelOpenDialogIfNeeded() {
        // The reference is cleared even when the fragment has no dialog yet, so hasOpenDialog
        // returns false afterwards.
        if (mCurrentDialogFragment != null) {
            Dialog prevMenuDialog = mCurrentDialogFragment.getDialog();
            if (prevMenuDialog != null) {
                prevMenuDialog.cancel();
            }
            mCurrentDialogFragment = null;
        }
    }

    @Override
    public void showAppTray() {
        if (mMainView != null) {
            mMainView.showAppTray();
        }
    }

    @Override
    public void setWindowOpaque(boolean opaque) {
        // Acts only on API 23 and up with blurred background enabled. While paused, only the
        // latest request is kept for onResume. Example: opaque=true with a live wallpaper set
        // still installs the transparent drawable, while opaque=true without one sets a null
        // background.
        if (CompatUtils.hasMarshmallowOrHigher() && mBlurredBackgroundEnabled) {
            Activity activity = getActivity();
            if (activity != null) {
                if (mPaused) {
                    mDelayedWindowOpacityAction = () -> setWindowOpaque(opaque);
                } else {
                    mDelayedWindowOpacityAction = null;
                    Window window = activity.getWindow();
                    // Keep the window transparent while a live wallpaper is set
                    boolean opaqueBackground = opaque && !mHomeWallpaperManager.isLiveWallpaperCurrentlySet();
                    window.setBackgroundDrawable(opaqueBackground ? null : sTransparentColorDrawable);
                }
            }
        }
    }

    @Override
    public void setBlurredWallpaperVisibility(boolean visible) {
        if (mMainView != null) {
            Scene scene = mMainView.getScene();
            // Looked up by id in the scene; when the scene has no such view, the call does
            // nothing.
            BlurredWallpaperView blurredWallpaperView = (BlurredWallpaperView) scene.findById(R.id.blurred_wallpaper_view);
            if (blurredWallpaperView != null) {
                if (visible) {
                    blurredWallpaperView.show(false);
                } else {
                    blurredWallpaperView.hide(false);
                }
            }
        }
    }

    @Override
    public void lockOrientationToPortrait(boolean isOrientationLockedToPortrait) {
        OrientationManager orientationManager = mOrientationManager;
        orientationManager.mIsOrientationLockedToPortrait = isOrientationLockedToPortrait;
        // Recomputed at once, so the lock takes effect without waiting for a configuration change
        // or a resume.
        orientationManager.updateRequestedOrientation();
    }

    @Override
    public boolean isHomeInMultiWindowMode() {
        return CompatUtils.isInMultiWindowMode(getActivity());
    }

    @Override
    public void finish(){
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public boolean isDesktopShown() {
        // False when there is no main view or when its current resident is anything other than a
        // Desktop.
        return mMainView != null && mMainView.mCurrentMainViewResident instanceof Desktop;
    }

    @Override
    public void showDesktop() {
        if (mMainView != null) {
            mMainView.showDesktop(false);
        }
    }

    /**
     * @return represents the fragment's corresponding Activity only if the HomeFragment is attached.
     *         Otherwise returns null
     */
    public static Activity getActiveActivity() {
        Activity activity = null;
        HomeFragment activeInstance = sActiveInstance;
        if (activeInstance != null) {
            // Calling getActivity() only after null check, to prevent any NullPointerExceptions
            activity = activeInstance.getActivity();
        }

        return activity;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (mMainView != null) {
            for (MainViewResident resident : mMainView.mMainViewResidents) {
                resident.onMultiWindowModeChanged();
            }
        }
    }

    /**
     * Sets the requested orientation for the underlying activity,
     * removes redundant setRequestedOrientation invocations.
     *
     * @param requestedOrientation value to set
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        Activity activity = getActivity();
        // Does nothing when no activity is attached.
        if (activity != null &&
                requestedOrientation != activity.getRequestedOrientation()) {
            activity.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Holds dialog action listeners keyed by request code; onDestroy clears them and drops this
     * handler.
     */
    public static final class DialogActionHandler extends DialogActionResultHandler implements DialogHandler {
        DialogActionHandler() { }

        @Override
        public void addDialogActionListener(int requestCode, DialogActionListener listener) {
            mListeners.put(requestCode, listener);
        }

        @Override
        public void removeDialogActionListener(int requestCode) {
            mListeners.remove(requestCode);
        }
    }

    @Override
    public void launchActivityForResult(Intent intentToStart, int requestCode, String errorMsg) {
        // Follows the same rules as the widget configure launch: the request is counted only on
        // success, and the error toast is shown only for a non-empty errorMsg.
        if (isAdded()) {
            try {
                getActivity().startActivityForResult(intentToStart, requestCode, null);
                mRequestCounter++;
            } catch (ActivityNotFoundException | SecurityException e) {
                if (!errorMsg.isEmpty()) {
                    Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
