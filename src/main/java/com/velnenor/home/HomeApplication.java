/*
 * Sets up the launcher's process-wide state at start-up and hands out lazily built, shared objects
 * to the rest of the code through static accessors that cast any Context's application context to
 * this class. In the process hosting the upload service on Oreo and later, onCreate stops at once
 * and leaves every field unset. Otherwise it installs crash handling, starts settings and package
 * loading, and registers receivers for profile, SIM toolkit and skin broadcasts. customize() moves
 * a three-value state from not started through pending to done on a background thread, then calls
 * queued listeners. Desktop and stage models are built on first request and are meant to follow
 * customization.
 */
package com.velnenor.home;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.flix.debug.Logx;
import com.velnenor.home.apptray.AppTrayModel;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.customization.Customization;
import com.velnenor.home.customization.CustomizationFactory;
import com.velnenor.home.customization.CustomizationProcess;
import com.velnenor.home.customization.LateCustomizationHandler;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.ManualDesktopModel;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.hiddenapps.HiddenAppsManager;
import com.velnenor.home.model.AppUpdateChecker;
import com.velnenor.home.model.FotaUpgradeCheckTask;
import com.velnenor.home.model.FunctionIconHandler;
import com.velnenor.home.model.ItemCreatorImpl;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ProfileReceiver;
import com.velnenor.home.model.UserUnlockReceiver;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.SearchSuggestionsModel;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.settings.SettingsLoader;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.stage.dynamic.DynamicStageModel;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.SomcFabric;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.stk.StkCommandReceiver;
import com.velnenor.home.stk.StkManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetProviderLoader;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.ApplicationUtils;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.ThreadUtils;
import com.velnenor.udl.UdlPackageListener;
import com.velnenor.udl.UdlUploadService;
import com.velnenor.udl.UdlUserSettingsListener;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Application class for Home.
 */
public class HomeApplication extends Application {

    private static final String TAG = "HomeApplication";

    /**
     * Action that SkinChangeReceiver registers for and checks again in onReceive.
     */
    private static final String ACTION_SKIN_CHANGED =
            "com.velnenor.runtimeskinning.intent.SKIN_CHANGED";

    /** Customization has not been started. */
    private static final int CUSTOMIZATION_NOT_STARTED = 0;

    /** Customization is in progress. */
    private static final int CUSTOMIZATION_PENDING = 1;

    /** Customization is done. */
    private static final int CUSTOMIZATION_DONE = 2;

    /**
     * One executor for every caller of getSingleThreadExecutor, created through ThreadUtils when
     * the class loads, so tasks given to it run one after another.
     */
    private static final Executor sSingleThreadExecutor =
            ThreadUtils.createTimeOutSingleThreadExecutor("home-single-thread");

    /**
     * Read from the large-screen boolean resource in onCreate; stays false in a process where
     * onCreate returns early.
     */
    private static boolean sUseTabletLayout;

    /**
     * Volatile so a value set by setSkinnedResources on one thread is seen by readers on other
     * threads; null until it is set.
     */
    private static volatile Resources sSkinnedResources;

    /**
     * Listeners waiting for customize() to finish; drained and then set to null by
     * notifyCustomizationDone, after which customize() calls listeners directly instead of adding
     * them.
     */
    ArrayList<CustomizationListener> mCustomizationListeners = new ArrayList<>();

    private PackageInfo mPackageInfo;

    private StkManager mStkManager;

    /**
     * Only moves forward: NOT_STARTED to PENDING in customize(), then DONE in
     * notifyCustomizationDone.
     */
    private int mCustomizationState = CUSTOMIZATION_NOT_STARTED;

    private LateCustomizationHandler mLateCustomizationHandler;

    private HomeWallpaperManager mHomeWallpaperManager;

    private SkinChangeReceiver mSkinChangeReceiver;

    private SearchSuggestionsModel mSearchSuggestionsModel;

    private AppUpdateChecker mAppUpdateChecker;

    public UserSettings mUserSettings;

    DesktopModel mDesktopModel;

    public PackageHandler mPackageHandler;

    public AppTrayModel mAppTrayModel;

    public StageModel mStageModel;

    /**
     * Main-looper handler made in onCreate; shared with the widget exception handler, item
     * creators and late customization, and used as the thread for customization callbacks.
     */
    Handler mHandler;

    /**
     * Guards lazy creation in getStkManager so concurrent first calls build a single StkManager.
     */
    private final Object STK_MANAGER_LOCK = new Object();

    /**
     * Stays null in a process where onCreate returns early, which makes watch() do nothing there.
     */
    private RefWatcher mRefWatcher;

    private AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    static {
        // Runs once when the class loads, before onCreate, so Logx output from any code carries
        // this tag and prefix.
        Logx.setLogTag("Home");
        Logx.setPrefix("<<>>");
    }

    /**
     * @param context the context.
     * @return the per process single instance of the application.
     */
    public static HomeApplication from(Context context) {
        // The cast throws ClassCastException if the application context is not this class.
        return (HomeApplication) context.getApplicationContext();
    }

    /**
     * Get the {@link PackageInfo} of the package that this application is running under.
     * @return Home's {@link PackageInfo}.
     */
    public final PackageInfo getPackageInfo() {
        // The lookup result is cached; if the lookup fails the field stays null, null is returned,
        // and the next call tries again.
        if (mPackageInfo == null) {
            try {
                mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "error getting package Home package info.", e);
            }
        }
        return mPackageInfo;
    }

    /**
     * Watch an object that may need to be garbage collected.
     * @param context Context used to get application.
     * @param object Object to be watched.
     */
    public static void watch(Context context, Object object) {
        RefWatcher refWatcher = ((HomeApplication) context.getApplicationContext()).mRefWatcher;
        // Null when onCreate returned early; the object's simple class name labels the watched
        // reference.
        if (refWatcher != null) {
            refWatcher.watch(object, object.getClass().getSimpleName());
        }
    }

    /**
     * Sets the skinned resources after runtime skinning has been activated.
     * @param skinnedResources Resources to be used for platform widget rendering.
     */
    public static void setSkinnedResources(Resources skinnedResources) {
        sSkinnedResources = skinnedResources;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application object is also created in the process hosting UdlUploadService; on Oreo
        // and later that process skips all setup below.
        if(CompatUtils.hasOreoOrHigher()) {
            if (ApplicationUtils.isInServiceProcess(this, UdlUploadService.class)) {
                return;
            }
        }

        // LeakCanary's disabled watcher, so objects passed to watch() are not tracked.
        mRefWatcher = RefWatcher.DISABLED;

        Context context = getApplicationContext();
        Resources res = context.getResources();
        if (res == null) {
            throw new IllegalStateException("Context hold no resources.");
        }

        mHandler = new Handler(Looper.getMainLooper());

        GaTracking.init(context);

        // The handler keeps the previous default in mDefaultUncaughtExceptionHandler and then
        // becomes the default for all threads; the same instance is later given to every
        // HomeAdvWidgetManager.
        mAdvWidgetExceptionHandler = new AdvWidgetExceptionHandler(mHandler);
        if (mAdvWidgetExceptionHandler.mDefaultUncaughtExceptionHandler != null) {
            throw new IllegalStateException(
                    "The adv widget exception handler should only be set once");
        }
        mAdvWidgetExceptionHandler.mDefaultUncaughtExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mAdvWidgetExceptionHandler);

        mAppUpdateChecker = new AppUpdateChecker(context);
        // Runs on the storage executor so the upgrade check does not hold up process start.
        new FotaUpgradeCheckTask(mAppUpdateChecker)
                .executeOnExecutor(StorageManager.getStorageExecutor(), new Void[0]);
        //This enables the crash features
        SomcFabric.tryEnableCrashlytics(context);

        mUserSettings = new UserSettings(context);
        // Settings that the constructor did not load are loaded on the storage executor.
        if (!mUserSettings.mLoaded) {
            new SettingsLoader(mUserSettings)
                    .executeOnExecutor(StorageManager.getStorageExecutor(), new Void[0]);
        }
        IddTracking.init(context, mUserSettings);
        sUseTabletLayout = res.getBoolean(R.bool.is_large_screen);

        PrivacyPreferenceManager.getInstance(context);

        mPackageHandler = new PackageHandler(context, context.getPackageManager(),
                LauncherAppsCompat.getInstance(context), new AdvWidgetProviderHelper(),
                new HomeAppWidgetProviderLoader(context));
        // The two plain reads skip work when loading is finished or already started;
        // getAndSet(true) then lets only the caller that flips the flag start loading, even if
        // another thread got past the plain read.
        if (!mPackageHandler.mInitialized.get() && !mPackageHandler.mHasLoadStarted.get()
                && !mPackageHandler.mHasLoadStarted.getAndSet(true)) {
            ExecutorService threadExecutor = mPackageHandler.mThreadExecutor;
            HiddenAppsManager hiddenAppsManager = mPackageHandler.mHiddenAppsManager;
            // Hidden apps are queued on the package handler's executor ahead of the package loader
            // task.
            threadExecutor.execute(new HiddenAppsManager.LoadHiddenAppsRunnable(hiddenAppsManager,
                    hiddenAppsManager.mContext));
            PackageHandler.PackageLoaderTask loaderTask = mPackageHandler.new PackageLoaderTask();
            boolean userUnlocked = CompatUtils.isUserUnlocked(mPackageHandler.mUserManager,
                    mPackageHandler.mMainUser);
            // From Android N the device can start with the user still locked; the loader task is
            // then given to a USER_UNLOCKED receiver instead of running now.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !userUnlocked) {
                // Defer package loading until the user is unlocked
                IntentFilter unlockFilter = new IntentFilter();
                unlockFilter.addAction("android.intent.action.USER_UNLOCKED");
                mPackageHandler.mContext.registerReceiver(
                        new UserUnlockReceiver(mPackageHandler, loaderTask), unlockFilter);
            } else {
                mPackageHandler.mThreadExecutor.execute(loaderTask);
            }
        }

        ProfileReceiver profileReceiver = new ProfileReceiver(mPackageHandler);
        IntentFilter filter = new IntentFilter();

        filter.addAction("android.intent.action.MANAGED_PROFILE_ADDED");
        filter.addAction("android.intent.action.MANAGED_PROFILE_REMOVED");
        // The availability actions exist only from API 24, so older filters carry only the added
        // and removed actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            filter.addAction("android.intent.action.MANAGED_PROFILE_AVAILABLE");
            filter.addAction("android.intent.action.MANAGED_PROFILE_UNAVAILABLE");
        }

        registerReceiver(profileReceiver, filter);

        StkCommandReceiver receiver = new StkCommandReceiver();
        filter = new IntentFilter();

        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("android.intent.action.stk.command");
        filter.addAction("com.velnenor.stk.SET_UP_MENU");

        // registerReceiver returns the current sticky broadcast matching the filter, or null, and
        // it is passed straight to onReceive so the receiver acts on the present state without
        // waiting for a change.
        Intent stickyIntent = registerReceiver(receiver, filter);
        receiver.onReceive(getApplicationContext(), stickyIntent);

        String userAgent = System.getProperty("http.agent");
        // http.agent is a process-wide property; the contains check keeps the suffix from being
        // added twice, and a null or empty agent is left unchanged.
        if (!TextUtils.isEmpty(userAgent) && !userAgent.contains(" XperiaHome/")) {
            System.setProperty("http.agent",
                    userAgent + " XperiaHome/11.3.A.0.17");
        }

        if (CompatUtils.hasOreoOrHigher()) {
            mSkinChangeReceiver = new SkinChangeReceiver();
            mSkinChangeReceiver.enable(this);
        }

        // Built after mPackageHandler and mHandler exist, and later handed to the desktop model.
        mLateCustomizationHandler = new LateCustomizationHandler(context, mPackageHandler, mHandler);

        // On Oreo and later, settings changes and package changes are reported to the upload
        // listeners, with package callbacks delivered on the main thread.
        if (CompatUtils.hasOreoOrHigher()) {
            UserSettings userSettings = mUserSettings;
            PackageHandler packageHandler = mPackageHandler;
            userSettings.addUserSettingsListener(new UdlUserSettingsListener(userSettings, context));

            Handler handler = new Handler(Looper.getMainLooper());
            packageHandler.addOnPackageChangeListener(new UdlPackageListener(context), handler);
        }
    }

    /**
     * @return If the wide layout is active.
     */
    public static boolean useTabletLayout() {
        // False when onCreate has not run or returned early.
        return sUseTabletLayout;
    }

    /**
     * @return Resources when runtime skinning is active, to provide the skinned version of native
     *         resources.
     */
    public static Resources getSkinnedResources() {
        return sSkinnedResources;
    }

    /**
     * @param context the context.
     * @return the per process single instance of the PackageHandler.
     */
    public static PackageHandler getPackageHandler(Context context) {
        // Null in a process where onCreate returned early.
        return ((HomeApplication) context.getApplicationContext()).mPackageHandler;
    }

    /**
     * @param context the context.
     * @return the per process single instance of the HomeWallpaperManager.
     */
    public static HomeWallpaperManager getHomeWallpaperManager(Context context) {
        return ((HomeApplication) context.getApplicationContext()).getHomeWallpaperManager();
    }

    /**
     * @return the per process instance of the HomeWallpaperManager.
     */
    public final HomeWallpaperManager getHomeWallpaperManager() {
        // Created on first call; unlike getStkManager there is no lock here.
        if (mHomeWallpaperManager == null) {
            mHomeWallpaperManager = new HomeWallpaperManager(getApplicationContext());
        }
        return mHomeWallpaperManager;
    }

    /**
     * @return the per process instance of the STK functionality.
     */
    public final StkManager getStkManager() {
        synchronized (STK_MANAGER_LOCK) {
            // Built once under STK_MANAGER_LOCK with the package handler from onCreate and the
            // telephony service.
            if (mStkManager == null) {
                TelephonyManager telephonyManager = (TelephonyManager)
                    getSystemService(Context.TELEPHONY_SERVICE);
                mStkManager = new StkManager(getApplicationContext(),
                        mPackageHandler, telephonyManager);
            }
            return mStkManager;
        }
    }

    public static Executor getSingleThreadExecutor() {
        return sSingleThreadExecutor;
    }

    /**
     * Get the desktop model. Creates the model on first call.
     * @return The desktop model
     */
    public final DesktopModel getDesktopModel() {
        // Builds the desktop and stage models on first use; later calls return the same instance.
        createDesktopAndStageModel();
        return mDesktopModel;
    }

    /**
     * Get all models. Creates models on first call.
     * @return List of models
     */
    public final List<Model> getModels() {
        // Stage model is added first and desktop second, so getModel returns the stage model when
        // both share a page view name.
        createDesktopAndStageModel();
        ArrayList<Model> models = new ArrayList<Model>(2);
        models.add(mStageModel);
        models.add(mDesktopModel);
        return models;
    }

    /**
     * Get existing models. Does NOT create models on first call.
     * @return List of models
     */
    public final List<Model> peekModels() {
        // Unlike getModels this never creates models, so the list may hold zero, one or two of
        // them.
        ArrayList<Model> models = new ArrayList<Model>(2);
        if (mStageModel != null) {
            models.add(mStageModel);
        }
        if (mDesktopModel != null) {
            models.add(mDesktopModel);
        }
        return models;
    }

    /**
     * Get a model by name
     * @param modelName
     * @return Model or null if not found
     */
    public final Model getModel(final String modelName) {
        if (modelName == null) {
            return null;
        }
        // getModels creates the models if needed; the loop stops at the first model whose page
        // view name matches, and no match returns null.
        List<Model> models = getModels();
        Model foundModel = null;
        for (int i = 0; foundModel == null && i < models.size(); i++) {
            Model model = models.get(i);
            if (modelName.equals(model.getPageViewName())) {
                foundModel = model;
            }
        }
        return foundModel;
    }

    /**
     * @param context the context.
     * @return the per process single instance of the SearchSuggestionsModel.
     */
    public static SearchSuggestionsModel getSearchSuggestionsModel(Context context) {
        // Created lazily without a lock, using storage and managers from StorageManager and its
        // own item creator, separate from those the desktop and stage models use.
        HomeApplication application = (HomeApplication) context.getApplicationContext();
        if (application.mSearchSuggestionsModel == null) {
            Context appContext = application.getApplicationContext();
            final Storage storage = StorageManager.getStorage(appContext);
            final FolderManager folderManager =
                    StorageManager.getFolderManager(appContext, application.mPackageHandler);
            final BadgeManager badgeManager = StorageManager.getBadgeManager(appContext);
            final ShortcutManager shortcutManager =
                    StorageManager.getShortcutManager(appContext, application.mPackageHandler);
            final ItemCreatorImpl itemCreator = new ItemCreatorImpl(
                    appContext, application.mHandler, shortcutManager, folderManager);

            application.mSearchSuggestionsModel = new SearchSuggestionsModel(
                    appContext, storage, application.mPackageHandler,
                    badgeManager, folderManager, itemCreator);
            // Loaded before the first caller receives it.
            application.mSearchSuggestionsModel.load();
            application.mSearchSuggestionsModel = application.mSearchSuggestionsModel;
        }
        return application.mSearchSuggestionsModel;
    }

    public final void initAppWidgetManager() {
        // Only the first call installs a manager, passing the package handler along with it.
        if (HomeWidgetManagerFactory.sHomeAppWidgetManager == null) {
            HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(
                    new HomeAppWidgetManager(getApplicationContext()), mPackageHandler);
        }
    }

    private void initAdvWidgetManager() {
        // Only the first call stores a manager built by createHomeAdvWidgetManager.
        if (HomeWidgetManagerFactory.sHomeAdvWidgetManager == null) {
            HomeWidgetManagerFactory.sHomeAdvWidgetManager = createHomeAdvWidgetManager();
        }
    }

    /**
     * Each call builds a new manager with its own provider helper, all sharing the one exception
     * handler installed for all threads in onCreate.
     */
    public final HomeAdvWidgetManager createHomeAdvWidgetManager() {
        Context application = getApplicationContext();

        AdvWidgetProviderHelper helper = new AdvWidgetProviderHelper();
        return new HomeAdvWidgetManager(application, helper,
                mAdvWidgetExceptionHandler);
    }

    private void createDesktopAndStageModel() {
        // Returns early only when both models already exist.
        final boolean isDesktopModelCreated = mDesktopModel != null;
        if (isDesktopModelCreated && isStageModelCreated()) {
            return;
        }
        // Creating models before customize() has finished is logged and reported as a non-fatal
        // exception, but creation still goes ahead.
        if (!isCustomizationDone()) {
            final String message = "Models created before customization done!";
            Log.e(TAG, message);
            IllegalStateException e = new IllegalStateException(message);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }
        Context context = getApplicationContext();
        final Storage storage = StorageManager.getStorage(context);
        final FolderManager folderManager =
                StorageManager.getFolderManager(context, mPackageHandler);
        final BadgeManager badgeManager = StorageManager.getBadgeManager(context);
        final ShortcutManager shortcutManager =
                StorageManager.getShortcutManager(context, mPackageHandler);

        // The factory's widget manager instances are set up before any model is created.
        initAppWidgetManager();
        initAdvWidgetManager();
        TipManager tipManager = TipManager.getInstance();

        ItemCreatorImpl itemCreator = new ItemCreatorImpl(
                context, mHandler, shortcutManager, folderManager);

        // Stage model is built before the desktop model; createStageModels does nothing if one
        // already exists.
        createStageModels();

        mDesktopModel = new ManualDesktopModel(getApplicationContext(), storage, mPackageHandler,
                badgeManager, folderManager, tipManager, itemCreator,
                mUserSettings, mAppUpdateChecker, mLateCustomizationHandler);
        mDesktopModel.load();

        // One-shot listener: on the first settings load it applies the hide-app-tray choice to the
        // app tray function item on the desktop model; every other callback is ignored.
        mUserSettings.addUserSettingsListener(new UserSettings.UserSettingsListener() {
            @Override
            public final void onUserSettingsLoaded() {
                HomeApplication application =
                        (HomeApplication) HomeApplication.this.getApplicationContext();

                boolean isApptrayHidden = UserSettings.shouldHideApptrayIcon();

                FunctionIconHandler.applyFunctionItemUserSettingOnModels(
                        mDesktopModel,
                        "apptray",
                        application,
                        true,
                        isApptrayHidden);

                // Removing itself inside the callback keeps later settings loads from applying the
                // choice again.
                mUserSettings.removeUserSettingsListener(this);
            }

            @Override
            public final void onIconBackPlateChanged() {
            }

            @Override
            public final void onGridSizeChanged() {
            }

            @Override
            public final void onIconSizeChanged() {
            }

            @Override
            public final void onIconScalingChanged() {
            }

            @Override
            public final void onHideAppTrayIconChanged(final boolean visible) {
            }

            @Override
            public final void onAllowRotateChanged() {
            }

            @Override
            public final void onPageTransitionChanged(UserSettings.PageTransition transition) {
            }

            @Override
            public final void onAutoArrangeItemsChanged() {
            }

            @Override
            public final void onIconPackChanged() {
            }

            @Override
            public final void onResourcesChanged() {
            }

            @Override
            public final void onOnlineSuggestionsStatusChanged(boolean allowOnlineSuggestions) {
            }

            @Override
            public final void onGoogleNowPageOnDesktopChanged(boolean hasGoogleNow,
                    boolean hasGoogleNowPage) {
            }

            @Override
            public final void onShowLabelsInStageChanged() {
            }
        });
    }

    /**
     * Create StageModels if not already created.
     */
    public final void createStageModels() {
        // Also called from createDesktopAndStageModel, so this check keeps a second stage model
        // from being built.
        if (isStageModelCreated()) {
            return;
        }
        Context context = getApplicationContext();
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager =
                StorageManager.getFolderManager(context, mPackageHandler);
        BadgeManager badgeManager = StorageManager.getBadgeManager(context);
        final ShortcutManager shortcutManager =
                StorageManager.getShortcutManager(context, mPackageHandler);
        final ItemCreatorImpl itemCreator = new ItemCreatorImpl(
                context, mHandler, shortcutManager, folderManager);
        mStageModel = new DynamicStageModel(storage, mPackageHandler,
                badgeManager, folderManager, itemCreator, context);
        // Loaded as soon as it is built, before any caller receives it.
        mStageModel.load();
    }

    private boolean isStageModelCreated() {
        return mStageModel != null;
    }

    /**
     * @return {@code true} when customization is done
     */
    public final boolean isCustomizationDone() {
        return mCustomizationState == CUSTOMIZATION_DONE;
    }

    /**
     * @param listener Listener for state progression
     */
    public final void customize(final CustomizationListener listener) {
        // Once done, a listener is called at once on the calling thread and never stored; a null
        // listener is accepted in every state.
        if (mCustomizationState == CUSTOMIZATION_DONE) {
            if (listener != null) {
                listener.onCustomizationDone();
            }
            return;
        }
        if (listener != null) {
            mCustomizationListeners.add(listener);
        }
        // A call while pending only queues its listener, so only one customization process runs at
        // a time.
        if (mCustomizationState == CUSTOMIZATION_PENDING) {
            return;
        }
        mCustomizationState = CUSTOMIZATION_PENDING;

        Context context = getApplicationContext();
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager =
                StorageManager.getFolderManager(context, mPackageHandler);
        initAppWidgetManager();
        initAdvWidgetManager();
        final CustomizationProcess process = new CustomizationProcess();
        CustomizationFactory ccf = new ApplicationCustomizationFactory(
                context, mPackageHandler, folderManager, storage);

        // Customization runs on its own background thread
        process.mBackgroundThread = new HandlerThread("CustomizationProcess");
        // The thread is started before getLooper, which waits for the looper; null means the
        // thread ended before it had one.
        process.mBackgroundThread.start();
        Looper looper = process.mBackgroundThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException();
        }
        process.mBackgroundHandler = new Handler(looper);

        // Callbacks are delivered through the main-thread handler.
        process.mCustomizationListeners.registerObserver(new CustomizationProcess.CustomizeListener() {

            @Override
            public void onCustomizationStarted() {
                Log.i(TAG, "onCustomizationStarted");
            }

            @Override
            public void onCustomizationCompleted(boolean success, boolean executed) {
                Log.i(TAG, "onCustomizationCompleted: success=" + success + ", executed=" + executed);
                // The finalize step and the done broadcast happen only when the process both
                // succeeded and actually ran; teardown and notifyCustomizationDone follow in every
                // case, so the state becomes done even after a failure.
                if (success && executed) {
                    process.finalizeCustomization();
                    // at this point this customization process is done. Inform any other classes
                    // on customization done.
                    Context context = getApplicationContext();
                    Intent intent = new Intent("com.sonyericsson.home.CUSTOMIZATION_DONE");
                    context.sendBroadcast(intent);
                }
                process.mCustomizations.clear();
                process.mCustomizationListeners.unregisterAll();
                // Pending work is dropped before the looper quits; quitSafely lets messages
                // already due run first.
                process.mBackgroundHandler.removeCallbacksAndMessages(null);
                process.mBackgroundHandler.getLooper().quitSafely();
                process.mBackgroundThread.quitSafely();
                HomeApplication.this.notifyCustomizationDone();
            }
        }, mHandler);

        // Customizations are gathered from the factory on the calling thread, and the check itself
        // runs on the background handler.
        process.mCustomizations.clear();
        List<Customization> customizations = ccf.getCustomizations();
        process.mBackgroundHandler.post(process.new CheckCustomizationDone(context,
                mPackageHandler, customizations));
    }


    final void notifyCustomizationDone() {
        // Listeners run on whichever thread calls this, the main thread when it is reached through
        // the customize() observer; the list is then set to null, and customize() no longer
        // touches it once the state is DONE.
        mCustomizationState = CUSTOMIZATION_DONE;
        for (CustomizationListener listener : mCustomizationListeners) {
            listener.onCustomizationDone();
        }
        mCustomizationListeners = null;
    }

    /**
     * Used for state progression notification.
     */
    public interface CustomizationListener {

        /**
         * On Customization done.
         */
        void onCustomizationDone();
    }

    /**
     * Listens for the runtime skinning broadcast; onCreate enables it only on Oreo and later.
     */
    private final class SkinChangeReceiver extends BroadcastReceiver {

        SkinChangeReceiver() {
        }

        public void enable(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_SKIN_CHANGED);

            try {
                // Registered on the application context, not the passed context; a failed
                // registration is reported as non-fatal and leaves skin changes unheard.
                getApplicationContext().registerReceiver(this, filter);
            } catch (IllegalArgumentException e) {
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // On a skin change, cached online suggestions are cleared asynchronously and the theme
            // values in user settings are reloaded.
            if (ACTION_SKIN_CHANGED.equals(intent.getAction())) {

                Log.i(TAG, "onReceive SKIN_CHANGED");

                OnlineSuggestionsModel.clearCacheAsynchronously(context);
                mUserSettings.reloadThemeValues();
            }

        }
    }
}
