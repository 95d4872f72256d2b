/*
 * Keeps an in-memory desktop model for preview mode. It is built on PreviewDesktopStorage and the
 * preview preference managers, so the base class's storage and preference calls go to no-op
 * implementations. loadPreviewModel fills it by copying items and taking page preferences, grid
 * data and grid size from a live desktop. Every listener, load, configure and store hook is left
 * empty, so package, folder and badge events cannot alter the copied items. onDestroy clears the
 * items and the loaded flag and detaches the resource callback that the constructor registered.
 */
package com.velnenor.home.desktop.preview;

import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.customization.LateCustomizationHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.desktop.DesktopPreferences;
import com.velnenor.home.desktop.ManualDesktopModel;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AppUpdateChecker;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The model for the preview desktop.
 */
public final class PreviewDesktopModel extends ManualDesktopModel {

    /**
     * The grid size setting of the previewed desktop.
     */
    private GridSizeSetting mGridSizeSetting;

    /**
     * Creates a new desktop model.
     *
     * @param context the context.
     * @param userSettings the user settings.
     * @param packageHandler the package handler.
     * @param resourceHandler the resource handler.
     * @param folderManager the folder manager.
     * @param itemCreator the item creator.
     * @param appUpdateChecker the app update checker.
     */
    public PreviewDesktopModel(Context context, UserSettings userSettings,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            FolderManager folderManager, ItemCreator itemCreator, AppUpdateChecker appUpdateChecker,
            LateCustomizationHandler lateCustomizationHandler) {
        // Storage and both preference managers are the preview variants, while the badge and tip
        // managers are the shared instances.
        super(context, new PreviewDesktopStorage(), packageHandler, resourceHandler,
                StorageManager.getBadgeManager(context), folderManager, TipManager.getInstance(),
                itemCreator, userSettings, appUpdateChecker, lateCustomizationHandler,
                new PreviewDesktopPreferenceManager(context),
                new PreviewUpgradePreferenceManager(context));

        // Removing first keeps a single registration, whether or not the base constructor already
        // added the callback, and re-adding it with mMainThreadHandler delivers it on the main
        // thread.
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                mMainThreadHandler);
        // This default from user settings applies until loadPreviewModel supplies the previewed
        // desktop's grid size.
        mGridSizeSetting = userSettings.getGridSize();
    }

    @Override
    public void onDestroy() {
        // Items and the loaded flag are reset before the base teardown runs, so the model reads as
        // empty and unloaded afterwards.
        mItems.clear();
        mIsLoaded.set(false);
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        super.onDestroy();
    }

    /**
     * Loads the model from a list provided.
     *
     * @param items all the items in this desktop.
     */
    public void loadPreviewModel(List<Item> items, DesktopPreferences desktopPreferences, GridData gridData,
            GridSizeSetting gridSizeSetting) {
        // Any earlier preview content is dropped first. Each item is passed through
        // mItemCreator.copyItem, and the copies, not the given objects, are kept.
        mItems.clear();
        for (Item item : items) {
            mItems.add(mItemCreator.copyItem(item));
        }
        // Only the home page, left page and page count are taken from the given preferences.
        mPreferences.setHomePagePosition(desktopPreferences.getHomePagePosition());
        mPreferences.setLeftPagePosition(desktopPreferences.getLeftPagePosition());
        mPreferences.setNumberOfPages(desktopPreferences.getNumberOfPages());
        mGridData = gridData;
        mGridSizeSetting = gridSizeSetting;
        // The loaded flag is set last, after items, grid data and grid size are in place.
        mIsLoaded.set(true);
    }

    /**
     * Every callback is empty, so package installs, removals and changes leave the copied items
     * untouched.
     */
    @Override
    public OnPackageChangeListener createOnPackageChangeListener() {
        return new OnPackageChangeListener() {
            @Override
            public void onPackageAdded(String packageName, UserHandle user) {
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle user) {
            }

            @Override
            public void onPackageRemoved(String packageName, UserHandle user) {
            }

            @Override
            public void onPackagesAvailable(String[] packageNames, UserHandle user) {
            }

            @Override
            public void onPackagesSuspended(String[] packageNames, UserHandle user) {
            }

            @Override
            public void onPackagesUnavailable(String[] packageNames, UserHandle user) {
            }

            @Override
            public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
            }

            @Override
            public void onShortcutsDeleted(ArrayList shortcuts) {
            }

            @Override
            public void onWidgetsAdded(String packageName, UserHandle user) {
            }
        };
    }

    /**
     * Empty, so a finished package load triggers nothing in the preview.
     */
    @Override
    public PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
            }
        };

    }

    /**
     * Folder changes on the real desktop are ignored, so previewed folders keep their copied
     * state.
     */
    @Override
    public void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {
            @Override
            public void onFolderAdded(String name) {
            }

            @Override
            public void onFolderNameChanged(long id, String name) {
            }

            @Override
            public void onFolderChanged(long id) {
            }

            @Override
            public void onFolderItemsReplaced(long id) {
            }
        };
    }

    /**
     * Badge changes are ignored, so the preview shows none of them.
     */
    @Override
    protected void createBadgeListener() {
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {
            @Override
            public void onSonyBadgeChanged(Item item) {
            }

            @Override
            public void onDotBadgeChanged(UserPackage userPackage) {
            }
        };
    }

    /**
     * Left empty because data enters only through loadPreviewModel.
     */
    @Override
    public void load() {
    }

    /**
     * Configuration is skipped, so no config can add or move preview items.
     */
    @Override
    public void configureModel(Config config, OnConfigCompletedCallback callback)
            throws ConfigException {
    }

    /**
     * Preferences are never written from the preview.
     */
    @Override
    public void storePreferencesAsync() {
    }

    /**
     * Storing the model does nothing, so preview edits are never saved.
     */
    @Override
    public void doStoreModel(List<Item> originalItems, List<Item> items) {
    }

    /**
     * Any base-class load path gets no items.
     */
    @Override
    public List<Item> doLoadModel() {
        return Collections.emptyList();
    }

    /**
     * This configure overload is a no-op as well.
     */
    @Override
    protected void configureModel(List<Item> originalItems, Model.ModelConfigurator configurator,
            OnConfigCompletedCallback callback) {
    }

    /**
     * Empty, matching the preview preference manager that stores nothing.
     */
    @Override
    protected void storePreferences() {
    }

    /**
     * Reading preferences is skipped, so the values set by loadPreviewModel stay.
     */
    @Override
    protected void readPreferences() {
    }

    /**
     * Nothing is removed, so folders of the real desktop stay untouched.
     */
    @Override
    protected void removeCachedFolders(List<Item> cachedFolders) {
    }

    /**
     * Returns the value from loadPreviewModel, or the user-settings value from construction if
     * none was loaded.
     */
    @Override
    public GridSizeSetting getGridSizeSetting() {
        return mGridSizeSetting;
    }
}
