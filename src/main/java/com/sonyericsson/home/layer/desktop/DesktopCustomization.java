package com.sonyericsson.home.layer.desktop;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.sonyericsson.home.R;
import com.sonyericsson.home.customization.CustomizationUtils;
import com.sonyericsson.home.customization.GenericCustomization;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.util.AppWidgetManagerCompat;
import com.sonyericsson.util.MathUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * DesktopCustomization
 */
public class DesktopCustomization extends GenericCustomization {
    /**
     * Passed to the superclass as the identifier of this customization, and also used as the log
     * tag.
     */
    private static final String TAG = "desktop";

    private ArrayList<DesktopItem> mModel;
    /**
     * Maps folder ids to the folder items added so far. Items with a "folder" setting can only go
     * into a folder that was added earlier; an item naming an unknown id is dropped without a log
     * entry.
     */
    private HashMap<String, DesktopItem> mFolders = new HashMap<String, DesktopItem>();
    private InfoGroupManager mInfoGroupManager;
    private AppWidgetManager mAppWidgetManager;
    private AppWidgetHost mAppWidgetHost;
    private PackageLoader mPackageLoader;
    private String[] mCategories;
    private String[] mFolderNames;

    /**
     * @see GenericCustomization
     * @param context - a context
     * @param model - the model that shall be updated.
     * @param infoGroupManager - an instance of the InfoGroupManager
     * @param appWidgetManager - used to bind app widget ids
     * @param appWidgetHost - used to allocate and delete app widget ids
     * @param packageLoader - handler for incoming new packages
     */
    public DesktopCustomization(Context context, ArrayList<DesktopItem> model,
            InfoGroupManager infoGroupManager, AppWidgetManager appWidgetManager,
            AppWidgetHost appWidgetHost, PackageLoader packageLoader) {
        super(context, TAG);
        mInfoGroupManager = infoGroupManager;
        mModel = model;
        mCategories = context.getResources().getStringArray(
                R.array.home_folder_customization_categories);
        mFolderNames = context.getResources().getStringArray(R.array.home_folder_name_default_txt);
        mAppWidgetManager = appWidgetManager;
        mAppWidgetHost = appWidgetHost;
        mPackageLoader = packageLoader;
    }

    /**
     * Returns false only for an unknown group type. Every known type returns true, even when
     * nothing was added or removed.
     */
    @Override
    protected boolean handleSettingsGroup(String groupType, String groupId,
            HashMap<String, String> settings) {
        if ("activities".equals(groupType)) {
            String packageName = settings.get("package-name");
            String name = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);
            String folderId = settings.get("folder");
            // Missing or unparsable coordinates are given 0 as the fallback, so such items land at
            // pane 0, column 0, row 0.
            int pane = MathUtil.parseInt(settings.get("pane"), 0);
            int x = MathUtil.parseInt(settings.get("x"), 0);
            int y = MathUtil.parseInt(settings.get("y"), 0);

            // The fallback order is the activity as named, then the target name the loader reports
            // for it, then a placeholder. The placeholder is added only when missing packages are
            // allowed and the package is queued as pending. Otherwise the entry is skipped.
            if (mPackageLoader.isActivityInstalled(name, packageName)) {
                addActivityItem(mModel, name, packageName, pane, x, y, folderId);
            } else {
                String targetname = mPackageLoader.getTargetActivityName(name, packageName);
                if (targetname != null) {
                    addActivityItem(mModel, targetname, packageName, pane, x, y, folderId);
                } else if (mIsMissingPackageAllowed) {
                    mPackageLoader.addPendingPackage(packageName);
                    addActivityItem(mModel, name, packageName, pane, x, y, folderId);
                }
            }
        } else if ("remove-activities".equals(groupType)) {
            String packageName = settings.get("package-name");
            String name = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);
            String folderId = settings.get("folder");
            // Removal tries the given name first and the target name only if that found nothing.
            // This mirrors the fallback used when adding, so an item stored under its target name
            // can still be removed.
            boolean removed = removeActivityItem(mModel, name, packageName, folderId);
            if (!removed) {
                String targetname = mPackageLoader.getTargetActivityName(name, packageName);
                if (targetname != null) {
                    removeActivityItem(mModel, targetname, packageName, folderId);
                }
            }
        } else if ("widgets".equals(groupType)) {
            String packageName = settings.get("package-name");
            String name = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);
            int pane = MathUtil.parseInt(settings.get("pane"), 0);
            int x = MathUtil.parseInt(settings.get("x"), 0);
            int y = MathUtil.parseInt(settings.get("y"), 0);
            int width = MathUtil.parseInt(settings.get("width"), 0);
            int height = MathUtil.parseInt(settings.get("height"), 0);
            addWidget(mModel, name, packageName, pane, x, y, width, height);
        } else if ("remove-widgets".equals(groupType)) {
            String packageName = settings.get("package-name");
            String name = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);
            removeWidget(mModel, packageName, name);
        } else if ("advanced-widgets".equals(groupType)) {
            String packageName = settings.get("package-name");
            String className = CustomizationUtils.getQualifiedName(settings.get("name"),
                    packageName);
            // These defaults apply to any key that is absent. A width or height of 0 gives a span
            // of 0.
            int pane = 0;
            int x = 0;
            int y = 0;
            int width = 0;
            int height = 0;
            HashMap<String, String> custMap = null;
            // Every key that is not one of the six known keys is passed to the widget. custMap
            // stays null when there are no such keys.
            for (Map.Entry<String, String> setting : settings.entrySet()) {
                String key = setting.getKey();
                String value = setting.getValue();
                if ("package-name".equals(key)) {
                    // do nothing
                } else if ("name".equals(key)) {
                    // do nothing
                } else if ("pane".equals(key)) {
                    pane = MathUtil.parseInt(value, 0);
                } else if ("x".equals(key)) {
                    x = MathUtil.parseInt(value, 0);
                } else if ("y".equals(key)) {
                    y = MathUtil.parseInt(value, 0);
                } else if ("width".equals(key)) {
                    width = MathUtil.parseInt(value, 0);
                } else if ("height".equals(key)) {
                    height = MathUtil.parseInt(value, 0);
                } else {
                    if (custMap == null) {
                        custMap = new HashMap<String, String>();
                    }
                    custMap.put(key, value);
                }
            }
            addAdvWidget(mModel, packageName, className, pane, x, y, width, height, custMap);
        } else if ("remove-advanced-widgets".equals(groupType)) {
            String packageName = settings.get("package-name");
            String className = CustomizationUtils.getQualifiedName(settings.get("name"),
                    packageName);
            removeAdvWidget(mModel, packageName, className);
        } else if ("shortcuts".equals(groupType)) {
            String name = settings.get("name");
            String uri = settings.get("uri");
            String iconPackageName = settings.get("icon-package-name");
            String iconResourceName = settings.get("icon-resource-name");
            String iconFilename = settings.get("icon-filename");
            String folderId = settings.get("folder");
            int pane = MathUtil.parseInt(settings.get("pane"), 0);
            int x = MathUtil.parseInt(settings.get("x"), 0);
            int y = MathUtil.parseInt(settings.get("y"), 0);
            addShortcut(mModel, name, uri, iconPackageName, iconResourceName, iconFilename,
                    pane, x, y, folderId);
        } else if ("remove-shortcuts".equals(groupType)) {
            String name = settings.get("name");
            String uri = settings.get("uri");
            removeShortcut(mModel, name, uri);
        } else if ("folders".equals(groupType)) {
            String name = settings.get("name");
            String category = settings.get("category");
            String id = settings.get("id");
            // A folder without a name takes the default name for its category. A folder without an
            // id uses its name as the id.
            if (name == null) {
                name = CustomizationUtils.getFolderName(mCategories, mFolderNames, category);
            }
            // Two folders that end up with the same id share one entry in mFolders. The later one
            // replaces the earlier there, but both stay in the model.
            if (id == null) {
                id = name;
            }
            int pane = MathUtil.parseInt(settings.get("pane"), 0);
            int x = MathUtil.parseInt(settings.get("x"), 0);
            int y = MathUtil.parseInt(settings.get("y"), 0);
            addFolder(mModel, id, name, category, pane, x, y);
        } else if ("remove-folders".equals(groupType)) {
            String name = settings.get("name");
            String id = settings.get("id");
            // This uses the same id-from-name default as "folders". It does not derive a name from
            // a category, so a folder named that way must be removed by its id or by the derived
            // name.
            if (id == null) {
                id = name;
            }
            removeFolder(mModel, id);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Adds an activity item reference to a specified pane to the model.
     * @param model - the model
     * @param name - fully qualified component name
     * @param packageName - package name
     * @param pane - pane for the item
     * @param x - desktop coordinate
     * @param y - desktop coordinate
     * @param folderId - the id of the folder to add this item to (in case of not desktop)
     */
    private void addActivityItem(ArrayList<DesktopItem> model, String name, String packageName,
            int pane, int x, int y, String folderId) {
        // The folder branch ignores pane, x and y. An IllegalArgumentException from building the
        // info only logs, and the model is left unchanged.
        try {
            ActivityInfo info = new ActivityInfo(packageName, name);
            if (folderId != null) {
                DesktopItem folderItem = mFolders.get(folderId);
                if (folderItem != null) {
                    InfoGroup folderInfo = (InfoGroup) folderItem.getInfo();
                    mInfoGroupManager.addLast(folderInfo, info);
                }
            } else {
                DesktopRect location = new DesktopRect();
                location.col = x;
                location.row = y;
                location.colSpan = 1; // shortcuts are always 1x1
                location.rowSpan = 1;
                location.pane = pane;

                DesktopItem item = new DesktopItem(info, location);
                // This must run before the add. Otherwise the new item would overlap itself and be
                // removed again.
                removeOverlappingItems(model, item);
                model.add(item);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Failed to add activity item, packageName: " + packageName
                    + "  name: " + name);
        }
    }

    /**
     * Removes an activity item reference from a specified pane in the model.
     * @param model - the model
     * @param name - fully qualified component name
     * @param packageName - package name
     * @param folderId - id for the folder in which to remove this activity item from.
     * @return True if successfully removed.
     */
    private boolean removeActivityItem(ArrayList<DesktopItem> model, String name,
            String packageName, String folderId) {

        // The result is false when the folder id is unknown or no entry matches.
        boolean result = false;
        if (folderId != null) {
            DesktopItem folderItem = mFolders.get(folderId);
            if (folderItem != null) {
                InfoGroup info = (InfoGroup) folderItem.getInfo();
                int cnt = mInfoGroupManager.getInfoCount(info);
                // Only the first match is removed. Returning at once also avoids using indexes
                // that shifted after the removal.
                for (int i = 0; i < cnt; i++) {
                    Info tmp = mInfoGroupManager.getInfo(info, i);
                    if (tmp instanceof ActivityInfo) {
                        ActivityInfo activityInfo = (ActivityInfo) tmp;
                        if (activityInfo.getName().equals(name)
                                && activityInfo.getPackageName().equals(packageName)) {
                            mInfoGroupManager.remove(info, i);
                            return true;
                        }
                    }
                }
            }
        } else {
            // Only the first matching desktop item is removed, even if the same activity appears
            // more than once.
            DesktopItem item = DesktopCustomizationUtils.findActivityItem(model,
                    packageName, name);
            if (item == null) {
                Log.w(TAG, "Ignoring removal of missing Activity shortcut item : " + packageName
                        + "/" + name);
            } else {
                result = model.remove(item);
            }
        }

        return result;
    }

    /**
     * Adds an advanced widget reference to a specified pane in the model.
     * @param model - the model
     * @param packageName - package name of the widget provider
     * @param className - fully qualified component name of the widget provider (may be null)
     * @param pane - pane for the item
     * @param x - desktop coordinate
     * @param y - desktop coordinate
     * @param width - width of the widget space
     * @param height - height of the widget space
     * @param custMap - optional map of settings for the widget (may be null)
     */
    private void addAdvWidget(ArrayList<DesktopItem> model, String packageName, String className,
            int pane, int x, int y, int width, int height, HashMap<String, String> custMap) {
        // Create location
        DesktopRect location = new DesktopRect();
        // The location is built even when packageName is null; in that case it is simply
        // discarded.
        location.col = x;
        location.row = y;
        location.colSpan = width;
        location.rowSpan = height;
        location.pane = pane;
        if (packageName != null) {
            // Each add gets a fresh random UUID, so two widgets of the same class are separate
            // instances.
            AdvWidgetInfo info = new AdvWidgetInfo(packageName, className, UUID.randomUUID(),
                    custMap);
            DesktopItem item = new DesktopItem(info, location);
            removeOverlappingItems(model, item);
            model.add(item);
        } else {
            Log.w(TAG, "Erroneous customization: packageName must not be null when adding an"
                    + " advanced widget.");
        }
    }

    /**
     * Remove all advanced widgets corresponding to the package name and (optionally) class name.
     * @param model - the model
     * @param packageName - package name of the widget provider
     * @param className - fully qualified component name of the widget provider (may be null)
     */
    private void removeAdvWidget(ArrayList<DesktopItem> model, String packageName,
            String className) {
        // With a null className, every advanced widget from the package is removed. No app widget
        // ids are released here.
        ArrayList<DesktopItem> itemsToRemove = DesktopCustomizationUtils.findAdvWidgets(model,
                packageName, className);
        if (itemsToRemove.isEmpty()) {
            Log.w(TAG, "Ignoring removal of missing AdvWidget item(s) : " + packageName);
        } else {
            model.removeAll(itemsToRemove);
        }
    }

    /**
     * Adds an app widget reference to a specified pane in the model.
     * @param model - the model
     * @param name - fully qualified component name
     * @param packageName - package name
     * @param pane - pane for the item
     * @param x - desktop coordinate
     * @param y - desktop coordinate
     * @param width - size for the widget
     * @param height - size for the widget
     */
    private void addWidget(ArrayList<DesktopItem> model, String name, String packageName, int pane,
            int x, int y, int width, int height) {
        // Create location
        DesktopRect location = new DesktopRect();
        location.col = x;
        location.row = y;
        location.colSpan = width;
        location.rowSpan = height;
        location.pane = pane;

        // An id of 0 means no id is held. It stays 0 when registration fails, and
        // deleteAppWidgetId skips 0 later.
        int id = AppWidgetManager.INVALID_APPWIDGET_ID;
        boolean isWidgetFound = false;
        try {
            id = registerAppWidget(name, packageName);
            isWidgetFound = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to register app widget: " + name);
        }

        // An unregistered widget is kept only as a placeholder for a pending package, with id 0.
        if (isWidgetFound || mIsMissingPackageAllowed) {
            WidgetInfo info = new WidgetInfo(id, name, packageName);
            if (!isWidgetFound) {
                mPackageLoader.addPendingPackage(packageName);
            }
            // Create desktop item
            DesktopItem item = new DesktopItem(info, location);
            // Remove any overlapping items
            removeOverlappingItems(model, item);
            model.add(item);
        }
    }

    /**
     * Removes an app widget reference from a specified pane in the model.
     * @param model - the model
     * @param name - fully qualified component name
     * @param packageName - package name
     */
    private void removeWidget(ArrayList<DesktopItem> model, String packageName, String name) {
        DesktopItem item = DesktopCustomizationUtils.findWidget(model, packageName, name);
        if (item == null) {
            Log.w(TAG, "Ignoring removal of missing widget item : " + packageName);
        } else {
            // The host id is released before the item is dropped. Otherwise the id would stay
            // allocated with the AppWidgetHost.
            deleteAppWidgetId(((WidgetInfo) item.getInfo()).getId());
            model.remove(item);
        }
    }

    /**
     * Adds a shortcut to a specified pane in the model.
     * @param model - the model
     * @param name - label of the shortcut
     * @param uri - Intent URI
     * @param iconPackageName - name of package supplying icon
     * @param iconResourceName - name of icon resource
     * @param iconFilename - name of icon file
     * @param pane - pane for the item
     * @param x - desktop coordinate
     * @param y - desktop coordinate
     * @param folderId - the id of the folder to add this item to (in case of not desktop)
     */
    private void addShortcut(
            ArrayList<DesktopItem> model,
            String name,
            String uri,
            String iconPackageName,
            String iconResourceName,
            String iconFilename,
            int pane,
            int x,
            int y,
            String folderId) {
        try {
            // Only URI parse failures are caught. A malformed URI logs and adds nothing.
            ShortcutInfo info = CustomizationUtils.createShortcutInfo(name, uri,
                    iconPackageName,
                    iconResourceName,
                    iconFilename);
            if (folderId != null) {
                DesktopItem folderItem = mFolders.get(folderId);
                if (folderItem != null) {
                    InfoGroup folderInfo = (InfoGroup) folderItem.getInfo();
                    mInfoGroupManager.addLast(folderInfo, info);
                }
            } else {
                DesktopRect location = new DesktopRect();
                location.col = x;
                location.row = y;
                location.colSpan = 1; // shortcuts are always 1x1
                location.rowSpan = 1;
                location.pane = pane;

                DesktopItem item = new DesktopItem(info, location);
                // Remove any overlapping items
                removeOverlappingItems(model, item);
                model.add(item);
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, "Shorcut URI parsing failed", e);
        }
    }

    /**
     * Removes a shortcut from a specified pane in the model.
     * @param model - the model
     * @param name - label of the shortcut
     * @param uri - Intent URI
     */
    private void removeShortcut(ArrayList<DesktopItem> model, String name, String uri) {
        // Only the first item with both the same label and an equivalent intent is removed.
        DesktopItem info = DesktopCustomizationUtils.findShortcut(model, name, uri);
        if (info == null) {
            Log.w(TAG, "Ignoring removal of missing shortcut item : " + name);
        } else {
            model.remove(info);
        }
    }

    /**
     * Adds a folder to a specified pane in the model.
     * @param model - the model
     * @param id - id for this folder.
     * @param name - name of the folder.
     * @param category - category for this folder.
     * @param pane - pane for the item
     * @param x - desktop coordinate
     * @param y - desktop coordinate
     */
    private void addFolder(ArrayList<DesktopItem> model, String id, String name, String category,
            int pane, int x, int y) {
        //folders are always 1x1
        DesktopRect location = new DesktopRect();
        location.col = x;
        location.row = y;
        location.colSpan = 1;
        location.rowSpan = 1;
        location.pane = pane;

        InfoGroup info = new InfoGroup(name);

        DesktopItem item = new DesktopItem(info, location);
        // The folder is registered before overlap removal, so later items in the same
        // customization can target it by id. A repeated id replaces the earlier map entry.
        mFolders.put(id, item);
        // Remove any overlapping items
        removeOverlappingItems(model, item);
        model.add(item);
    }

    /**
     * Removes a folder from a specified pane in the model.
     * @param model - the model
     * @param id - the id of the folder that should be removed
     */
    private void removeFolder(ArrayList<DesktopItem> model, String id) {
        // Removing the folder item also drops everything stored in its group.
        DesktopItem item = mFolders.remove(id);
        if (item != null) {
            model.remove(item);
        } else {
            Log.w(TAG, "Ignoring removal of missing folder item : " + id);
        }
    }

    /**
     * Register an application widget id.
     * @param name - fully qualified component name
     * @param packageName - package name
     * @return widgetId - the id for the widget to add
     */
    private int registerAppWidget(String name, String packageName) {
        // Allocation happens before binding. If binding throws, the exception reaches addWidget.
        ComponentName cmp = new ComponentName(packageName, name);
        int id = mAppWidgetHost.allocateAppWidgetId();
        try {
            AppWidgetManagerCompat.bindAppWidgetId(mAppWidgetManager, id, cmp);
        } catch (RuntimeException e) {
            mAppWidgetHost.deleteAppWidgetId(id);
            throw e;
        }
        return id;
    }

    /**
     * Remove an application widget by id
     * @param id of the widget to be removed. Zero-value will cause this method to
     * simply return immediately.
     */
    private void deleteAppWidgetId(int id) {
        // 0 is the "no id" value produced by a failed registration in addWidget.
        if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
            mAppWidgetHost.deleteAppWidgetId(id);
        }
    }

    /**
     * Removes all overlapping items in the model, i.e. items collided to the specified
     * item. Used when adding items to exactly the already occupied space.
     * @param model the model
     * @param item the specified item
     */
    private void removeOverlappingItems(ArrayList<DesktopItem> model, DesktopItem item) {
        // The iterator's remove is used so items can be dropped while iterating without a
        // ConcurrentModificationException. Every overlapping item is removed, not just the first.
        Iterator<DesktopItem> iterator = model.iterator();
        while (iterator.hasNext()) {
            DesktopItem modelItem = iterator.next();
            // if the specified item collides with the model item
            if (modelItem.getLocation().overlaps(item.getLocation())) {

                Info info = modelItem.getInfo();
                // delete app widget reference, if the model item is a widget
                if (info instanceof WidgetInfo) {
                    // A widget's host id is released before its item leaves the model, just as in
                    // removeWidget.
                    deleteAppWidgetId(((WidgetInfo) info).getId());
                }
                iterator.remove();
            }
        }
    }
}
