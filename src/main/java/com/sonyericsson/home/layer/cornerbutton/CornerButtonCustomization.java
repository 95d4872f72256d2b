/*
 * Builds one corner button's list of items from the grouped entries of a settings file, editing
 * the caller's list in place. The base class calls handleSettingsGroup once per group with its
 * attribute map. Each group type either adds or removes an activity or a shortcut, and each add
 * either overwrites a slot or appends. Later groups therefore see the results of earlier ones, so
 * the order of entries in the file decides the final list.
 */
package com.sonyericsson.home.layer.cornerbutton;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.home.customization.CustomizationUtils;
import com.sonyericsson.home.customization.GenericCustomization;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.util.MathUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Customization handler, which loads all information related to the corner button actions.
 * This class knows the actual structure of the handled XML file section, which makes
 * this class tightly linked to the associated default_settings_xxxcornerbutton.xml file.
 *
 * @see com.sonyericsson.home.customization.GenericCustomization
 */
public class CornerButtonCustomization extends GenericCustomization {

    /**
     * Passed to the base constructor and also used as the log tag for warnings.
     */
    private static final String TAG = "cornerbuttons";

    /**
     * The caller's list, changed directly; nothing is copied or returned.
     */
    private ArrayList<Info> mModel;
    private PackageLoader mPackageLoader;

    /**
     * Creates CornerButtonCustomization with mandatory components.
     *
     * @param context the context.
     * @param model   target for setting files entries.
     * @param packageLoader used to check installed packages.
     */
    public CornerButtonCustomization(Context context, ArrayList<Info> model,
            PackageLoader packageLoader) {
        super(context, TAG);
        mModel = model;
        mPackageLoader = packageLoader;
    }

    @Override
    protected boolean handleSettingsGroup(String groupType, String groupId,
            HashMap<String, String> map) {
        // Returns true for the four group types handled here and false for any other type, leaving
        // the model untouched.
        if ("activities".equals(groupType)) {
            String packageName = map.get("package-name");
            String activityName = CustomizationUtils.getQualifiedName(map.get("name"),
                    packageName);
            // A missing or unparsable position becomes -1, which addInfo treats as "append".
            int position = MathUtil.parseInt(map.get("position"), -1);
            // An installed activity is always added. A missing one is added only when the
            // inherited mIsMissingPackageAllowed flag is set, and its package is first registered
            // as pending with the loader. Otherwise the entry is dropped without a log.
            if (mPackageLoader.isActivityInstalled(activityName, packageName)) {
                addActivityItem(mModel, activityName, packageName, position);
            } else if (mIsMissingPackageAllowed) {
                mPackageLoader.addPendingPackage(packageName);
                addActivityItem(mModel, activityName, packageName, position);
            }
        } else if ("remove-activities".equals(groupType)) {
            String packageName = map.get("package-name");
            String activityName = CustomizationUtils.getQualifiedName(map.get("name"),
                    packageName);
            // Builds a fresh ActivityInfo, so the match relies on ArrayList.remove, which compares
            // with equals.
            removeActivityItem(mModel, activityName, packageName);
        } else if ("shortcuts".equals(groupType)) {
            String name = map.get("name");
            String uri = map.get("uri");
            String iconPackage = map.get("icon-package-name");
            String iconResource = map.get("icon-resource-name");
            String iconFileName = map.get("icon-filename");
            int position = MathUtil.parseInt(map.get("position"), -1);
            // Shortcuts are added with no installed-package check, unlike activities.
            addShortcut(mModel, name, uri, iconPackage, iconResource, iconFileName, position);
        } else if ("remove-shortcuts".equals(groupType)) {
            String name = map.get("name");
            String uri = map.get("uri");
            removeShortcut(mModel, name, uri);
        } else {
            return false;
        }
        return true;
    }

    private void addActivityItem(ArrayList<Info> model, String activityName, String packageName,
            int position) {
        ActivityInfo activityInfo = new ActivityInfo(packageName, activityName);
        addInfo(model, position, activityInfo);
    }

    private void removeActivityItem(ArrayList<Info> model, String activityName, String packageName) {
        ActivityInfo activityInfo = new ActivityInfo(packageName, activityName);
        removeInfo(model, activityInfo);
    }

    private void addShortcut(ArrayList<Info> model, String name, String uri, String iconPackage,
            String iconResource, String iconFileName, int position) {
        // A malformed URI logs a warning and skips only this entry, so the remaining groups still
        // apply.
        try {
            ShortcutInfo shortcutInfo = CustomizationUtils.createShortcutInfo(name, uri,
                    iconPackage, iconResource, iconFileName);
            addInfo(model, position, shortcutInfo);
        } catch (URISyntaxException e) {
            Log.w(TAG, "Shortcut URI parsing failed", e);
        }
    }

    private void removeShortcut(ArrayList<Info> model, String name, String uri) {
        try {
            // The icon arguments are null here, so removal finds the entry only when ShortcutInfo
            // equality ignores them.
            ShortcutInfo shortcutInfo = new ShortcutInfo(name, Intent.parseUri(uri, 0), null, null);
            removeInfo(model, shortcutInfo);
        } catch (URISyntaxException e) {
            Log.w(TAG, "Shortcut URI parsing failed", e);
        }
    }

    /**
     * A position inside the list overwrites that slot rather than inserting. For example, with
     * size 2, position 1 replaces the second item, while position 5 or -1 appends a third. A null
     * item is ignored.
     */
    private void addInfo(ArrayList<Info> model, int position, Info item) {
        if (item != null) {
            if (position >= 0 && model.size() > position) {
                model.set(position, item);
            } else {
                model.add(item);
            }
        }
    }

    private void removeInfo(ArrayList<Info> model, Info item) {
        // Only the first equal item is removed; when none exists, a warning is logged and the
        // model is unchanged.
        if (!model.remove(item)) {
            Log.w(TAG, "Ignoring removal of missing item : " + item.getPackageName());
        }
    }

}
