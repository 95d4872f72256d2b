package com.sonyericsson.home.layer.stage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sonyericsson.home.R;
import com.sonyericsson.home.customization.CustomizationUtils;
import com.sonyericsson.home.customization.GenericCustomization;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.util.MathUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Customization for the applications in stage.
 */
public class StageCustomization extends GenericCustomization {

    private static final String TAG = "stage";

    private ArrayList<Info> mModel;

    private PackageLoader mPackageLoader;

    private String[] mCategories;

    private String[] mFolderLocalizedNames;

    private HashMap<String, InfoGroup> mFolders = new HashMap<String, InfoGroup>();

    private InfoGroupManager mInfoGroupManager;

    /**
     * Creates StageCustomization
     * @param context The context.
     * @param model The model to manipulate.
     * @param infoGroupManager The info group manager.
     * @param packageLoader The package loader used for checking package availability.
     */
    public StageCustomization(Context context, ArrayList<Info> model, InfoGroupManager infoGroupManager,
            PackageLoader packageLoader) {
        super(context, TAG);
        mInfoGroupManager = infoGroupManager;
        mCategories = context.getResources().getStringArray(R.array.home_folder_customization_categories);
        mFolderLocalizedNames = context.getResources().getStringArray(R.array.home_folder_name_default_txt);
        mModel = model;
        mPackageLoader = packageLoader;
        // The stage always has four slots
        while (model.size() < 4) {
            // A null entry marks a free slot. addItem fills the first null, and removals write
            // null back instead of shrinking the list, so positions stay fixed. A longer list is
            // left as it is.
            model.add(null);
        }
    }

    @Override
    protected boolean handleSettingsGroup(String groupType, String groupId, HashMap<String, String> settings) {
        if ("activities".equals(groupType)) {
            String packageName = settings.get("package-name");
            String name = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);
            String folderId = settings.get("folder");
            // An absent or unparseable position becomes -1, which means auto-place.
            int position = MathUtil.parseInt(settings.get("position"), -1);
            // Fallback order: the activity as named, then the package loader's target activity
            // name, then, if missing packages are allowed, the original name with the package
            // queued as pending. Otherwise nothing is added.
            if (mPackageLoader.isActivityInstalled(name, packageName)) {
                addActivityItem(mModel, name, packageName, position, folderId);
            } else {
                String targetname = mPackageLoader.getTargetActivityName(name, packageName);
                if (targetname != null) {
                    addActivityItem(mModel, targetname, packageName, position, folderId);
                } else if (mIsMissingPackageAllowed) {
                    mPackageLoader.addPendingPackage(packageName);
                    addActivityItem(mModel, name, packageName, position, folderId);
                }
            }
        } else if ("remove-activities".equals(groupType)) {
            String packageName = settings.get("package-name");
            String name = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);
            String folderId = settings.get("folder");
            boolean removed = removeActivityItem(mModel, name, packageName, folderId);
            // An unknown folder also returns false here, so the target activity name is tried in
            // that case too.
            if (!removed) {
                // Try the target activity name instead
                String targetname = mPackageLoader.getTargetActivityName(name, packageName);
                if (targetname != null) {
                    removeActivityItem(mModel, targetname, packageName, folderId);
                }
            }
        } else if ("shortcuts".equals(groupType)) {
            String name = settings.get("name");
            String uri = settings.get("uri");
            String folderId = settings.get("folder");
            String iconPackageName = settings.get("icon-package-name");
            String iconResourceName = settings.get("icon-resource-name");
            String iconFilename = settings.get("icon-filename");
            int position = MathUtil.parseInt(settings.get("position"), -1);
            addShortcut(mModel, name, uri, iconPackageName, iconResourceName, iconFilename, position, folderId);
        } else if ("remove-shortcuts".equals(groupType)) {
            String name = settings.get("name");
            String uri = settings.get("uri");
            removeShortcut(mModel, name, uri);
        } else if ("folders".equals(groupType)) {
            String name = settings.get("name");
            String category = settings.get("category");
            String id = settings.get("id");
            if (name == null) {
                name = CustomizationUtils.getFolderName(mCategories, mFolderLocalizedNames, category);
            }
            // The id defaults to the name, and the name defaults to the localized folder name for
            // the category, so a folder without an id is addressed by that name.
            if (id == null) {
                id = name;
            }
            int position = MathUtil.parseInt(settings.get("position"), -1);
            addFolder(mModel, id, name, category, position);
        } else if ("remove-folders".equals(groupType)) {
            String name = settings.get("name");
            String id = settings.get("id");
            if (id == null) {
                id = name;
            }
            removeFolder(mModel, id);
        } else {
            // Unknown group types go back to the caller. Known ones return true even when nothing
            // was added.
            return false;
        }
        return true;
    }

    /**
     * Adds an activity to stage.
     *
     * @param model The model to manipulate.
     * @param name The name of the activity to be added.
     * @param packageName The name of the application to be added.
     * @param position Absolute position where the activity should reside.
     *            This will override the default position.
     * @param folderId The folder Id, null if not a folder
     */
    private void addActivityItem(ArrayList<Info> model, String name, String packageName, int position, String folderId) {
        ActivityInfo info = new ActivityInfo(packageName, name);

        if (folderId != null) {
            // Folders exist only once their "folders" group has been handled. An item naming a
            // folder id not yet defined, or already removed, is dropped without a log.
            Info folderItem = findFolder(folderId);
            if (folderItem != null) {
                InfoGroup folderInfo = (InfoGroup)folderItem;
                mInfoGroupManager.addLast(folderInfo, info);
            }
        } else {
            int index = findActivityIndex(model, name, packageName);
            // If the same activity is already on the stage, its slot is cleared first, so
            // re-adding moves it instead of duplicating it. Auto-placement may then reuse the
            // freed slot.
            if (index != -1) {
                model.set(index, null);
            }
            addItem(model, position, info);
        }
    }

    /**
     * Remove an activity item.
     *
     * @param model The model to manipulate.
     * @param name The name of the activity.
     * @param packageName The name of the application.
     * @param folderId The folder id, null if not in a folder
     * @return true if a change was made.
     */
    private boolean removeActivityItem(ArrayList<Info> model, String name, String packageName, String folderId) {
        boolean result = false;

        if (folderId != null) {
            Info folderItem = findFolder(folderId);
            if (folderItem != null) {
                InfoGroup info = (InfoGroup)folderItem;
                int cnt = mInfoGroupManager.getInfoCount(info);
                for (int i = 0; i < cnt; i++) {
                    Info tmp = mInfoGroupManager.getInfo(info, i);
                    if (tmp instanceof ActivityInfo) {
                        ActivityInfo activityInfo = (ActivityInfo)tmp;
                        if (activityInfo.getName().equals(name)
                                && activityInfo.getPackageName().equals(packageName)) {
                            mInfoGroupManager.remove(info, i);
                            // Only the first matching entry in the folder is removed.
                            return true;
                        }
                    }
                }
            }
        } else {
            int index = findActivityIndex(model, name, packageName);
            if (index != -1) {
                // The slot is set to null rather than removed so the other items keep their slots.
                model.set(index, null);
                result = true;
            } else {
                Log.w(TAG, "Ignoring removal of missing Activity shortcut item : " + packageName + "/" + name);
            }
        }

        return result;
    }

    /**
     * Finds index for an activity application item.
     *
     * @param model The model to search in.
     * @param name The name of the activity.
     * @param packageName The name of the application.
     *
     * @return The index, or -1 if no item was found.
     */
    private int findActivityIndex(ArrayList<Info> model, String name, String packageName) {
        int size = model.size();
        for (int i = 0; i < size; i++) {
            Info item = model.get(i);
            if (item instanceof ActivityInfo) {
                ActivityInfo info = (ActivityInfo)item;
                if (info.getName().equals(name) && info.getPackageName().equals(packageName)) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Adds a shortcut.
     *
     * @param model The model to manipulate.
     * @param name The name of the shortcut.
     * @param uri The launch uri.
     * @param iconPackageName The name of the package containing the icon resource.
     * @param iconResourceName The name of the icon resource.
     * @param iconFilename The name of the icon file.
     * @param position Absolute position where the shortcut should reside.
     * @param folderId The folder Id, null if not in a folder
     */
    private void addShortcut(ArrayList<Info> model, String name, String uri, String iconPackageName,
            String iconResourceName, String iconFilename, int position, String folderId) {
        try {
            ShortcutInfo info =
                    CustomizationUtils.createShortcutInfo(name, uri, iconPackageName, iconResourceName, iconFilename);
            if (folderId != null) {
                Info folderItem = findFolder(folderId);
                if (folderItem != null) {
                    InfoGroup folderInfo = (InfoGroup)folderItem;
                    mInfoGroupManager.addLast(folderInfo, info);
                }
            } else {
                int index = findShortcutIndex(model, name, uri);
                if (index != -1) {
                    model.set(index, null);
                }
                addItem(model, position, info);
            }
        } catch (URISyntaxException e) {
            // A shortcut whose uri fails to parse is not added anywhere.
            Log.w(TAG, "Shortcut URI parsing failed", e);
        }
    }

    /**
     * Removes a shortcut.
     *
     * @param model The model to manipulate.
     * @param name The shortcut name.
     * @param uri The uri.
     */
    private void removeShortcut(ArrayList<Info> model, String name, String uri) {
        int index = findShortcutIndex(model, name, uri);
        if (index != -1) {
            model.set(index, null);
        } else {
            Log.w(TAG, "Ignoring removal of missing shortcut item : " + name);
        }
    }

    /**
     * Finds the index of a shortcut item.
     *
     * @param model The model to search in.
     * @param name The name.
     * @param uri The uri.
     *
     * @return The index, or -1 if not found.
     */
    private int findShortcutIndex(ArrayList<Info> model, String name, String uri) {
        try {
            Intent intent = Intent.parseUri(uri, 0);
            // The probe holds only the name and the parsed intent, and the match goes through
            // ShortcutInfo.equals. A uri that fails to parse finds nothing.
            ShortcutInfo shortcutInfo = new ShortcutInfo(name, intent, null, null);

            int size = model.size();
            for (int i = 0; i < size; i++) {
                Info item = model.get(i);
                if (item instanceof ShortcutInfo) {
                    ShortcutInfo info = (ShortcutInfo)item;
                    if (info.equals(shortcutInfo)) {
                        return i;
                    }
                }
            }
        } catch (URISyntaxException e) {
            // Ignore
        }
        return -1;
    }

    /**
     * Adds a folder, replacing any folder previously added with the same id.
     *
     * @param model The model to manipulate.
     * @param id id of folder.
     * @param name The name of the folder.
     * @param category The id of the folder category.
     * @param position Position of the folder in the stage grid */
    private void addFolder(ArrayList<Info> model, String id, String name, String category, int position) {
        InfoGroup info = new InfoGroup(name);
        // Found before the new group is registered, so it is the earlier folder with this id.
        int index = findFolderIndex(model, id);

        // The folder is registered under its id so later activities and shortcuts naming that id
        // go into this group.
        mFolders.put(id, info);

        if (index != -1) {
            model.set(index, null);
        }
        addItem(model, position, info);
    }

    /**
     * Removes a folder.
     *
     * @param model The model to manipulate.
     * @param id id of folder.
     */
    private void removeFolder(ArrayList<Info> model, String id) {
        int index = findFolderIndex(model, id);
        // The index must be found before the map entry goes, because findFolderIndex looks the
        // group up through mFolders. Once the entry is removed, later items naming this folder id
        // are dropped.
        mFolders.remove(id);
        if (index != -1) {
            model.set(index, null);
        } else {
            Log.w("stage", "Ignoring removal of missing folder item : " + id);
        }
    }

    /**
     * Finds a folder item.
     *
     * @param id A temporary id name of folder.
     *
     * @return The matching folder, or null if none was found.
     */
    private InfoGroup findFolder(String id) {
        return mFolders.get(id);
    }

    /**
     * Finds the index for a folder.
     *
     * @param model The model to search in.
     * @param folderId A temporary id name of folder.
     *
     * @return The index, or -1 if no item was found.
     */
    private int findFolderIndex(ArrayList<Info> model, String folderId) {
        InfoGroup folderInfoGroup = mFolders.get(folderId);
        // An id with no registered folder makes this search for null, giving the first empty slot
        // or -1. Callers only write null at that index.
        return model.indexOf(folderInfoGroup);
    }

    /**
     * Adds an item to the model.
     *
     * @param model The model to manipulate.
     * @param position The specified position to place the item at.
     *            Specify -1 for auto-place mode.
     * @param info The info item to add.
     */
    /* package local */void addItem(ArrayList<Info> model, int position, Info info) {
        // -1, or any position past the four slots, auto-places into the first empty slot. Example:
        // position 7 with slots [A, null, B, null] lands at index 1. A full stage logs and drops
        // the item, while positions 0–3 overwrite whatever is there.
        if ((position == -1) || (position >= 4)) {
            int index = model.indexOf(null);
            if (index != -1) {
                model.set(index, info);
            } else {
                Log.w("stage", "Stage full. Failed to add item: " + info.getPackageName());
            }
        } else {
            model.set(position, info);
        }
    }

    /**
     * Returns the map containing the "temporary ids" for specific folders <br>
     * The id of the folder can be used for specifying exactly which folder <br>
     * an item will be placed in. <br>
     *
     * @return the folders
     */
    public HashMap<String, InfoGroup> getFolders() {
        // This returns the live map, so changes made through it affect later folder lookups.
        return mFolders;
    }

}
