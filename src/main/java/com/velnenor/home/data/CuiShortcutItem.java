package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.model.PackageHandler;

/**
 * An item of this type represents a shortcut to an activity that has intents normally used by the
 * configuration UI.
 */
public class CuiShortcutItem extends Item {
    /**
     * The packagename for this item
     */
    public final String mPackageName;

    /**
     * The name of the activity
     */
    public final String mClassName;

    /**
     * The intent of this shortcut.
     */
    private Intent mIntent;

    /**
     * The user to launch the shortcut as.
     */
    private UserHandle mUser;

    /**
     * The app info which should be used for checking if we can start this shortcut.
     */
    public PackageHandler.AppInfo mConfigurationAppInfo;

    /**
     * Creates a new {@link CuiShortcutItem}.
     *
     * @param componentName The component name of the target intent.
     * @param user The user to launch the shortcut as.
     * @param configurationAppInfo The app info which should be used for checking if we can start
     * this shortcut.
     */
    public CuiShortcutItem(ComponentName componentName, UserHandle user,
            PackageHandler.AppInfo configurationAppInfo) {
        // This form leaves mIntent null, so getIntent returns null for such items.
        mPackageName = componentName.getPackageName();
        mClassName = componentName.getClassName();
        mUser = user;
        mConfigurationAppInfo = configurationAppInfo;
    }

    /**
     * Creates a new {@link CuiShortcutItem}.
     *
     * @param packageName The package name of the shortcut.
     * @param className The class name of the shortcut.
     * @param intent The intent of this shortcut.
     */
    public CuiShortcutItem(String packageName, String className, Intent intent) {
        // This form leaves mUser and mConfigurationAppInfo null.
        mPackageName = packageName;
        mClassName = className;
        mIntent = intent;
    }

    /**
     * Copy constructor, creates a new CuiShortcutItem with the same content as the other
     * CuiShortcutItem.
     *
     * @param other The item to copy.
     */
    public CuiShortcutItem(CuiShortcutItem other) {
        // The implicit Item() call gives the copy a new unique id. Location and page view name
        // start unset.
        mPackageName = other.mPackageName;
        mClassName = other.mClassName;
        mUser = other.mUser;
        mConfigurationAppInfo = other.mConfigurationAppInfo;
        mIntent = other.mIntent;
    }

    @Override
    public final Item create() {
        // This type cannot be created generically, so Item.copy() on it also throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public final Intent getIntent() {
        return mIntent;
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }
}
