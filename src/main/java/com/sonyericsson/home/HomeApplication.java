/*
 * Registers the storage node factories when the process starts, records whether the screen is
 * extra large, and creates the shared controllers and managers lazily on first request. The first
 * call to getPackageLoader creates the loader and registers two broadcast receivers that pass
 * package and external-storage changes to it. DesktopController and InfoGroupManager are built on
 * that same loader, so asking for either one also creates it, and StkManager is built on
 * GlobalCustomizationManager in the same way. AppTrayController and StageController are never
 * created here: they stay null until their setters are called. onTerminate unregisters whichever
 * receivers were registered.
 */
package com.sonyericsson.home;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;

import com.sonyericsson.home.badge.BadgeManager;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.layer.apptray.AppTrayController;
import com.sonyericsson.home.layer.desktop.DesktopController;
import com.sonyericsson.home.layer.desktop.DesktopItem;
import com.sonyericsson.home.layer.desktop.DesktopRect;
import com.sonyericsson.home.layer.stage.StageController;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.home.statistics.ActivityStats;
import com.sonyericsson.home.stk.StkManager;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.externalfactories.ArrayListFactory;
import com.sonyericsson.storage.externalfactories.EntryObject;
import com.sonyericsson.storage.externalfactories.HashMapFactory;
import com.sonyericsson.storage.externalfactories.HashSetFactory;
import com.sonyericsson.storage.externalfactories.KeyObject;
import com.sonyericsson.storage.externalfactories.LinkedListFactory;
import com.sonyericsson.storage.externalfactories.PagedListFactory;
import com.sonyericsson.storage.externalfactories.RectFactory;
import com.sonyericsson.storage.externalfactories.StringFactory;
import com.sonyericsson.storage.externalfactories.UUIDFactory;
import com.sonyericsson.storage.externalfactories.ValueObject;
import com.sonyericsson.util.PagedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;

/**
 * {@link android.app.Application} -sub class that holds reference to the main controllers and services.
 */
public class HomeApplication extends Application {

    /**
     * Both receivers stay null until getPackageLoader first creates the loader, which is why
     * unregisterReceivers checks each one for null.
     */
    private PackageReceiver mPackageReceiver;
    private AvailabilityReceiver mAvailabilityReceiver;

    private PackageLoader mPackageLoader;
    private DesktopController mDesktopController;
    private InfoGroupManager mInfoGroupManager;
    private BadgeManager mBadgeManager;
    private AppTrayController mAppTrayController;
    private StageController mStageController;
    private StkManager mStkManager;
    private GlobalCustomizationManager mGlobalCustomizationManager;

    /**
     * Measured in onCreate with uptimeMillis, so it covers super.onCreate, factory registration
     * and the screen check.
     */
    private long mApplicationCreateDuration;

    private static final int LARGE_SCREEN_MIN_DP = 800;
    /**
     * Static so it can be read without an instance, but it stays false until onCreate has run
     * checkScreenType.
     */
    private static boolean sIsScreenExtraLarge;

    @Override
    public void onCreate() {
        long startTime = SystemClock.uptimeMillis();
        super.onCreate();
        // Registration happens in onCreate so that each class already has its factory in
        // NodeManager before the getters below create any controller.
        registerNodeFactories();
        checkScreenType(getResources());
        mApplicationCreateDuration = SystemClock.uptimeMillis() - startTime;
    }

    @Override
    public void onTerminate() {
        // Releases the receivers registered when the package loader was created.
        unregisterReceivers();
        super.onTerminate();
    }

    /**
     * Maps each stored class to the factory NodeManager uses for it. The collection types and the
     * key, value and entry objects are registered alongside the data classes so that lists, maps
     * and sets of them can be stored too. Only the WidgetInfo factory takes the application
     * context.
     */
    private void registerNodeFactories() {
        NodeManager.register(Rect.class, new RectFactory());
        NodeManager.register(ActivityInfo.class, new ActivityInfo.ActivityInfoFactory());
        NodeManager.register(ShortcutInfo.class, new ShortcutInfo.ShortcutInfoFactory());
        NodeManager.register(InfoGroup.class, new InfoGroup.InfoGroupFactory());
        NodeManager.register(WidgetInfo.class, new WidgetInfo.WidgetInfoFactory(getApplicationContext()));
        NodeManager.register(AdvWidgetInfo.class, new AdvWidgetInfo.AdvancedWidgetInfoFactory());
        NodeManager.register(DesktopRect.class, new DesktopRect.DesktopRectFactory());
        NodeManager.register(DesktopItem.class, new DesktopItem.DesktopItemFactory());
        NodeManager.register(ArrayList.class, new ArrayListFactory());
        NodeManager.register(LinkedList.class, new LinkedListFactory());
        NodeManager.register(PagedList.class, new PagedListFactory());
        NodeManager.register(KeyObject.class, new KeyObject.KeyObjectFactory());
        NodeManager.register(ValueObject.class, new ValueObject.ValueObjectFactory());
        NodeManager.register(EntryObject.class, new EntryObject.EntryObjectFactory());
        NodeManager.register(HashMap.class, new HashMapFactory());
        NodeManager.register(HashSet.class, new HashSetFactory());
        NodeManager.register(String.class, new StringFactory());
        NodeManager.register(ActivityStats.class, new ActivityStats.ActivityStatsFactory());
        NodeManager.register(UUID.class, new UUIDFactory());
    }

    private static void checkScreenType(Resources res) {
        // smallestScreenWidthDp is the smaller of the screen's width and height in dp, so rotation
        // does not change the result. For example, 800 gives true and 799 gives false.
        sIsScreenExtraLarge = res.getConfiguration().smallestScreenWidthDp >= LARGE_SCREEN_MIN_DP;
    }

    /**
     * Checks if running on an extra large screen defined as devices with smallest screen width >= 800dp.
     * @return True if extra large screen.
     */
    public static boolean isScreenExtraLarge() {
        return sIsScreenExtraLarge;
    }

    /**
     * @return True if the screen is in landscape orientation.
     */
    public boolean isLandscape() {
        // Reads the configuration at call time, so unlike the static screen flag this value
        // follows rotation.
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Gets the {@link PackageLoader} instance.
     *
     * @return The current instance.
     */
    public PackageLoader getPackageLoader() {
        // The null check means the loader, and with it the two receivers, is created and
        // registered only once.
        if (mPackageLoader == null) {
            mPackageLoader = new PackageLoader(getApplicationContext());
            createAndRegisterPackageReceiver(mPackageLoader);
            createAndRegisterAvailabilityReceiver(mPackageLoader);
        }
        return mPackageLoader;
    }

    /**
     * Gets the {@link DesktopController} instance.
     *
     * @return The current instance.
     */
    public DesktopController getDesktopController() {
        if (mDesktopController == null) {
            // Both arguments go through their getters, so the controller shares the one loader and
            // the one InfoGroupManager that the other getters return.
            mDesktopController = new DesktopController(getApplicationContext(), getPackageLoader(),
                    getInfoGroupManager());
        }
        return mDesktopController;
    }

    /**
     * Gets the {@link InfoGroupManager} instance.
     *
     * @return The current instance.
     */
    public InfoGroupManager getInfoGroupManager() {
        if (mInfoGroupManager == null) {
            mInfoGroupManager = new InfoGroupManager(getApplicationContext(), getPackageLoader());
        }
        return mInfoGroupManager;
    }

    /**
     * Gets the {@link BadgeManager} instance.
     * @return The current instance.
     */
    public BadgeManager getBadgeManager() {
        if (mBadgeManager == null) {
            mBadgeManager = new BadgeManager(getApplicationContext());
        }
        return mBadgeManager;
    }

    /**
     * Gets the {@link AppTrayController} instance.
     *
     * @return The current instance.
     */
    public AppTrayController getAppTrayController() {
        // Not created lazily: returns null until setAppTrayController has been called.
        return mAppTrayController;
    }

    /**
     * Sets the {@link AppTrayController} instance.
     *
     * @param appTrayController The App Tray Controller to set.
     */
    public void setAppTrayController(AppTrayController appTrayController) {
        mAppTrayController = appTrayController;
    }

    /**
     * Gets the {@link StageController} instance.
     *
     * @return The current instance.
     */
    public StageController getStageController() {
        // Returns null until setStageController has been called.
        return mStageController;
    }

    /**
     * Sets the {@link StageController} instance.
     *
     * @param stageController The Stage Controller to set.
     */
    public void setStageController(StageController stageController) {
        mStageController = stageController;
    }

    /**
     * Gets the {@link StkManager} instance.
     *
     * @return The current instance.
     */
    public StkManager getStkManager() {
        if (mStkManager == null) {
            // Creates the GlobalCustomizationManager first if needed, so both getters hand out the
            // same instance.
            mStkManager = new StkManager(getApplicationContext(), getGlobalCustomizationManager());
        }
        return mStkManager;
    }

    /**
     * Gets the {@link GlobalCustomizationManager} instance.
     *
     * @return The current instance.
     */
    public GlobalCustomizationManager getGlobalCustomizationManager() {
        if (mGlobalCustomizationManager == null) {
            mGlobalCustomizationManager = new GlobalCustomizationManager(getApplicationContext());
        }
        return mGlobalCustomizationManager;
    }

    /**
     * Gets the application create duration.
     *
     * @return the application create duration.
     */
    public long getApplicationCreateDuration() {
        return mApplicationCreateDuration;
    }

    private void createAndRegisterPackageReceiver(PackageLoader packageLoader) {
        mPackageReceiver = new PackageReceiver(packageLoader);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI as their data, and a filter without this scheme
        // would not match them.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }

    private void createAndRegisterAvailabilityReceiver(PackageLoader packageLoader) {
        mAvailabilityReceiver = new AvailabilityReceiver(packageLoader);
        IntentFilter filter = new IntentFilter();
        // These broadcasts carry no data URI, so no scheme is added; adding one would stop the
        // filter from matching.
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        registerReceiver(mAvailabilityReceiver, filter);
    }

    private void unregisterReceivers() {
        if (mPackageReceiver != null) {
            unregisterReceiver(mPackageReceiver);
        }
        if (mAvailabilityReceiver != null) {
            unregisterReceiver(mAvailabilityReceiver);
        }
    }

}
