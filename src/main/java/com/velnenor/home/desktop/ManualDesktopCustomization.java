/*
 * Builds the desktop customization from integer resources for the page count and the default home
 * page, under the storage name "desktop", with a ManualDesktopPreferenceManager. It also supplies
 * the customization id and the XML parsers for the default and custom settings.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.sonyericsson.home.R;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;

/**
 * This class handles the default and custom created desktops.
 */
public final class ManualDesktopCustomization extends DesktopCustomization {

    public ManualDesktopCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, boolean isDefaultConfig) {
        // The page count and home page resources are the same ones ManualDesktopPreferenceManager
        // uses as its defaults, so the two classes agree on them.
        super(context, packageHandler, folderManager, storage,
                context.getResources().getInteger(R.integer.desktop_number_of_pages),
                context.getResources().getInteger(R.integer.desktop_default_home_page),
                "desktop", new ManualDesktopPreferenceManager(context), isDefaultConfig);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.desktop_customization_id);
    }

    @Override
    public XmlResourceParser getDefaultResource() {
        // The parser comes from the inherited getXmlResource helper. The custom settings parser
        // below is built the same way.
        return getXmlResource(R.xml.default_settings_desktop);
    }

    @Override
    public XmlResourceParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_desktop);
    }
}
