package com.velnenor.home;

import android.content.Context;

import com.velnenor.home.apptray.AppTrayCustomization;
import com.velnenor.home.customization.Customization;
import com.velnenor.home.customization.CustomizationFactory;
import com.velnenor.home.desktop.ManualDesktopCustomization;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.stage.StageFixedCustomization;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * An application specific customization factory.
 */
public final class ApplicationCustomizationFactory implements CustomizationFactory {
    private final List<Customization> mCustomizations;

    /**
     * Construct a new application customization factory.
     *
     * @param context the application context.
     * @param packageHandler the current package handler.
     * @param folderManager the folder manager.
     * @param storage the storage to customize with.
     */
    public ApplicationCustomizationFactory(Context context,
            PackageHandler packageHandler, FolderManager folderManager, Storage storage) {
        // The order is kept as desktop, app tray, then stage. getCustomizations returns this same
        // list rather than a copy, so every caller shares it.
        mCustomizations = new ArrayList<>(7);
        mCustomizations.add(new ManualDesktopCustomization(
            context, packageHandler, folderManager, storage, true));
        mCustomizations.add(new AppTrayCustomization(context, packageHandler, folderManager, storage));
        mCustomizations.add(new StageFixedCustomization(context, packageHandler, folderManager, storage));
    }

    @Override
    public final List<Customization> getCustomizations() {
        return mCustomizations;
    }
}
