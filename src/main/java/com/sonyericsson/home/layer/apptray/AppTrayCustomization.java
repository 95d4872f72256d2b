package com.sonyericsson.home.layer.apptray;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.home.R;
import com.sonyericsson.home.customization.CustomizationUtils;
import com.sonyericsson.home.customization.GenericCustomization;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.PagedList;

import java.util.HashMap;

/**
 * Handles the customization of the app tray. All customization for the app tray should be put here.
 */
public class AppTrayCustomization extends GenericCustomization {

    private final static String TAG = "app-tray";

    private final static String APPTRAY_SORT_FREE = "free";
    private final static String APPTRAY_SORT_ALPHABETICAL = "alpha";
    private final static String APPTRAY_SORT_MOSTUSED = "most-used";
    private final static String APPTRAY_SORT_RECENTLYINSTALLED = "recent-inst";

    private HashMap<String, InfoGroup> mFolders = new HashMap<String, InfoGroup>();

    /** Model */
    private PagedList<Info> mModel;
    private String[] mCategories;
    private String[] mFolderLocalizedNames;
    private InfoGroupManager mInfoGroupManager;
    private PackageLoader mPackageLoader;
    private String mSorting;

    /**
     * @param context The context
     * @param model The model the customization affects
     * @param packageLoader The package loader
     * @param infoGroupManager The class that handles items within info groups.
     */
    public AppTrayCustomization(Context context, PagedList<Info> model,
            PackageLoader packageLoader, InfoGroupManager infoGroupManager) {
        super(context, TAG);
        mModel = model;
        mPackageLoader = packageLoader;
        mInfoGroupManager = infoGroupManager;

        // Needed for folder building.
        mCategories = context.getResources().getStringArray(
                R.array.home_folder_customization_categories);
        // The localized names, i.e. for the languages we support.
        mFolderLocalizedNames = context.getResources().getStringArray(
                R.array.home_folder_name_default_txt);

    }

    @Override
    protected boolean handleSettingsGroup(String key, String xid, HashMap<String, String> params) {
        // Each "activities" entry places one activity in the model or in a folder.
        if ("activities".equals(key)) {
            String packageName = params.get("package-name");
            String componentName = CustomizationUtils.getQualifiedName(
                    params.get("name"), packageName);

            String folder = params.get("folder");
            // -1 means no fixed slot: the item is appended to the end of the model and the pane
            // value is ignored.
            int position = MathUtil.parseInt(params.get("position"), -1);
            int panePosition = MathUtil.parseInt(params.get("pane"), 0);

            // Resolution order: the installed component, then an alias's target activity, then a
            // pending package if missing packages are allowed. Otherwise the entry is silently
            // dropped.
            if (mPackageLoader.isActivityInstalled(componentName, packageName)) {
                addActivity(panePosition, position, folder, componentName, packageName);
            } else {
                // This can be an activity alias. If that case find it's true activity
                String realActivity = mPackageLoader.getTargetActivityName(
                        componentName, packageName);
                if (realActivity != null) {
                    // We did find it's real activity, use it
                    addActivity(panePosition, position, folder, realActivity, packageName);
                } else if (mIsMissingPackageAllowed) {
                    // The activity is added under its configured name even though its package is
                    // not installed.
                    mPackageLoader.addPendingPackage(packageName);
                    addActivity(panePosition, position, folder, componentName, packageName);
                }
            }
        } else if ("app-tray".equals(key)) {
            String sortingOrder = params.get("sorting-order");
            if (sortingOrder != null) {
                // When the attribute is absent, the earlier value is kept. Unknown strings map to
                // mode 0 in sortingToMode.
                mSorting = sortingOrder;
            }
        } else if ("folders".equals(key)) {
            String name = params.get("name");
            String category = params.get("category");
            // The by XML set id.
            String id = params.get("id");
            // Without a name, one is derived from the category through the category and
            // localized-name tables.
            if (name == null) {
                name = CustomizationUtils.getFolderName(mCategories, mFolderLocalizedNames,
                        category);
            }
            // The id falls back to the name. Two folders with the same name and no id are
            // therefore one folder, and the later entry moves it.
            if (id == null) {
                id = name;
            }

            int position = MathUtil.parseInt(params.get("position"), -1);
            int panePosition = MathUtil.parseInt(params.get("pane"), 0);
            addFolder(panePosition, position, id, name, category);
        } else if ("remove-folders".equals(key)) {
            String name = params.get("name");
            String id = params.get("id");
            // Same fallback as for "folders", so removal matches the ids created there.
            if (id == null) {
                id = name;
            }
            removeFolder(id);

        } else {
            // Keys not handled here are reported back as not consumed.
            return false;
        }
        return true;
    }

    private void addActivity(int activityPane, int activityPosition, String folderId,
            String activityComponentName, String activityPackageName) {
        ActivityInfo activity = new ActivityInfo(activityPackageName, activityComponentName);
        // Removing first turns a repeated entry into a move instead of a duplicate.
        removeItem(activity);

        // The folder must be declared before the activity. With an unknown folder id, the activity
        // ends up nowhere because it was already removed above.
        if (folderId != null) {
           InfoGroup infoGroup = mFolders.get(folderId);
           if (infoGroup != null) {
               mInfoGroupManager.addLast(infoGroup, activity);
           }
        } else {
            addItem(activityPane, activityPosition, activity);
        }
    }

    /**
     * Adds an {@link Info} object to the model.
     *
     * @param pane The pane to add to.
     * @param fixedPosition The position to put the Info at, or -1 to put it at the end.
     * @param item The {@link Info} item to put into the model.
     */
    private void addItem(int pane, int fixedPosition, Info item) {
        if (fixedPosition != -1) {
            insert(pane, fixedPosition, item);
        } else {
            // Where to place this in the list is undetermined, put at end.
            mModel.addLast(item);
        }
    }

    /**
     * Removes the {@link Info} object from either the model or possible
     * {@link InfoGroup}s.
     *
     * @param item The {@link Info} to take out.
     * @return <code>true</code> if the {@link Info} object was found and removed.
     *         <code>false</code> otherwise.
     */
    private boolean removeItem(Info item) {
        // Try to remove from model
        boolean itemRemoved = mModel.remove(item);
        // Try to remove from folders
        if (!itemRemoved && !(item instanceof InfoGroup)) {
            for (InfoGroup folder : mFolders.values()) {
                // Using |= keeps searching every folder, so an item in several folders is removed
                // from each.
                itemRemoved |= mInfoGroupManager.remove(folder, item);
            }
        }
        return itemRemoved;
    }

    private void addFolder(int pane, int position, String id, String name, String category) {
        InfoGroup infoGroup = mFolders.get(id);
        if (infoGroup != null) {
            // An already known folder is taken out of the model and placed again.
            mModel.remove(infoGroup);
        } else {
            // Add new folder.
            infoGroup = new InfoGroup(name);
            mFolders.put(id, infoGroup);
        }
        addItem(pane, position, infoGroup);
    }

    private void removeFolder(String id) {
        // Once the id is forgotten, later activities that name this folder are dropped.
        InfoGroup infoGroup = mFolders.remove(id);
        if (infoGroup != null) {
            mModel.remove(infoGroup);
            mInfoGroupManager.remove(infoGroup);
        } else {
            Log.w(TAG, "Ignoring removal of missing folder item : " + id);
        }
    }

    /**
     * @return The sorting mode specified by the customization.
     */
    public int getSortingMode() {
        return sortingToMode(mSorting);
    }

    /**
     * Mapping: "free" 0, "alpha" 1, "most-used" 2, "recent-inst" 3. Null or any other string gives
     * 0.
     */
    private int sortingToMode(String sortingMode) {

        // Parse the value according to this
        // sorting-order ("free", "alpha",
        // "most-used", "recent-inst"), default
        // same as "free"
        int result = AppTrayController.SORT_FREE;
        if (sortingMode != null) {
            if (sortingMode.equals(APPTRAY_SORT_FREE)) {
                result = AppTrayController.SORT_FREE;
            } else if (sortingMode.equals(APPTRAY_SORT_ALPHABETICAL)) {
                result = AppTrayController.SORT_ALPHABETICAL;
            } else if (sortingMode.equals(APPTRAY_SORT_MOSTUSED)) {
                result = AppTrayController.SORT_MOSTUSED;
            } else if (sortingMode.equals(APPTRAY_SORT_RECENTLYINSTALLED)) {
                result = AppTrayController.SORT_RECENTLYINSTALLED;
            }
        }
        return result;
    }

    /**
     * Inserts an {@link Info} object into a specific pane at a cursor location.
     *
     * @param pane The pane to insert at.
     * @param cursor The cursorlocation to insert to.
     * @param item The {@link Info} to put at the specified positions.
     */
    private void insert(int pane, int cursor, Info item) {
        // Create the missing pane if necessary
        while (pane >= mModel.getNumberOfPages()) {
            mModel.addPageLast();
        }

        // Limit to max size
        if (cursor >= mModel.getMaxPageSize()) {
            cursor = mModel.getMaxPageSize() - 1;
        } else if (cursor < 0) {
            cursor = 0;
        }

        // Do we have enough slots in the pane?
        int currentSize = mModel.getPageSize(pane);
        // A gap is filled with null placeholders, e.g. size 2 and cursor 5 gives nulls at 2, 3 and
        // 4, then the item at 5.
        if (cursor > currentSize) {
            for (int i = currentSize; i <= cursor - 1; i++) {
                mModel.addToPage(pane, null);
            }
            mModel.addToPage(pane, item);
        } else if ((cursor < currentSize) && mModel.get(pane, cursor) == null) {
            mModel.set(pane, cursor, item);
        } else {
            mModel.insert(pane, cursor, item);
        }
    }

}
