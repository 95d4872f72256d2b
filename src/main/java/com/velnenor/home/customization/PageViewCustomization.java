package com.velnenor.home.customization;

import android.content.Context;
import android.content.res.Resources;
import android.util.ArrayMap;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromisePlaceHolderItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A base class for customization components that customize items for a specific page view.
 * Extending classes should implement {@link #handleKey(String, HashMap)} to parse
 * implementation specific keys.
 */
public abstract class PageViewCustomization extends CustomizationBase {

    private static final String TAG = "PageViewCustomizat";

    protected final PackageHandler mPackageHandler;
    private final FolderManager mFolderManager;
    /**
     * Keyed by folder custom id. Each list holds that folder's children in declared order.
     */
    protected final Map<String, List<Item>> mFolderItems = new ArrayMap<String, List<Item>>();

    private final String[] mCategories;
    private final String[] mFolderLocalizedNames;
    protected boolean mCheckIfInstalled = true;

    /**
     * Base constructor.
     * @param context The application context.
     * @param packageHandler The package handler.
     * @param folderManager The folder manager.
     */
    public PageViewCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager) {
        super(context);

        Resources res = context.getResources();
        mPackageHandler = packageHandler;
        mFolderManager = folderManager;
        mCategories = res.getStringArray(
                R.array.home_folder_customization_categories);
        mFolderLocalizedNames = res.getStringArray(
                R.array.home_folder_name_default_txt);
    }

    /**
     * Tells the customizer that there's no need to check if the package is installed when adding
     * it.
     */
    public final void setCheckIfInstalled() {
        // This can only switch the check off; nothing here switches it back on.
        mCheckIfInstalled = false;
    }

    @Override
    public final void storeData() {
        List<Item> items = getItems();
        // Null means the page for the wanted id does not exist, so nothing is stored.
        if (items == null) {
            // No page for the wanted id
            return;
        }

        // First replace all place holder items with promise items.
        replacePromisePlaceHolderItems(items);
        for (List<Item> folderItems : mFolderItems.values()) {
            if (folderItems != null) {
                replacePromisePlaceHolderItems(folderItems);
            }
        }

        for (Item item : items) {
            if (item == null || !(item instanceof FolderItem)) {
                continue;
            }

            FolderItem folder = (FolderItem) item;
            List<Item> folderItems = getFolderItems(folder);
            // A folder with no children is not passed to the folder manager, but the folder item
            // itself is still stored with the page items.
            if (folderItems != null && folderItems.size() > 0) {
                mFolderManager.insertFolder(folder, folderItems);
            }
        }

        store(items);
    }

    /**
     * Gets the items for the specified folder.
     * @param folder The folder.
     * @return The items, or null if the folder is unknown. The items will be in correct
     * position order.
     */
    protected final List<Item> getFolderItems(FolderItem folder) {
        // Positions are renumbered from list order, so any parsed position is overwritten. For
        // example, three children declared with positions 5, 2 and 9 end up at 0, 1 and 2.
        List<Item> items = mFolderItems.get(folder.mCustomId);
        if (items != null && items.size() > 0) {
            int pos = 0;
            for (Item item : items) {
                item.mLocation.position = pos;
                pos++;
            }
        }
        return items;
    }

    private static void replacePromisePlaceHolderItems(List<Item> items) {
        ListIterator<Item> iter = items.listIterator();
        while (iter.hasNext()) {
            Item item = iter.next();
            if (item instanceof PromisePlaceHolderItem) {
                PromiseItem newItem = new PromiseItem((PromisePlaceHolderItem) item);
                newItem.setLocation(item.mLocation);
                newItem.setPageViewName(item.getPageViewName());
                // Replacing through the iterator keeps the item's index, so list order and the
                // later position renumbering are unchanged.
                iter.set(newItem);
            }
        }
    }

    /**
     * Gets the page view name.
     * @return The name.
     */
    protected abstract String getPageViewName();

    /**
     * Gets the items on the page.
     * @return The items. Can return null.
     */
    protected abstract List<Item> getItems();

    /**
     * Checks if an item is within the page bounds.
     * @param location The item location.
     * @return True if within bounds, false if not.
     */
    protected abstract boolean isWithinBounds(ItemLocation location);

    /**
     * Stores the items in any way needed (such as writing to DB).
     * @param items The items.
     * @see #storeData()
     */
    protected abstract void store(List<Item> items);

    /**
     * Removes all items that overlaps the item provided in some way. This method usually end in
     * a call to onRemoveItem(Item) for all overlapping items.
     * @param item The item.
     */
    protected abstract void removeOverlappingItems(Item item);

    /**
     * Called when an item is to be added to the page view.
     * @param item The item.
     * @return True if added, false otherwise.
     * @see #addItem(Item)
     */
    protected abstract boolean onAddItem(Item item);

    /**
     * Called when an item is to be removed from the page view.
     * @param item The item.
     * @return True if removed, false otherwise.
     */
    protected abstract boolean onRemoveItem(Item item);

    /**
     * Checks if an item is within the page bounds and removes all overlapping items before calling
     * {@link #onAddItem(Item)} with the supplied item.
     * @param item The item.
     * @return True if added.
     */
    protected final boolean addItem(Item item) {
        boolean added = false;
        if (isWithinBounds(item.mLocation)) {
            // Anything occupying the same cells is removed first, so a later entry for a cell
            // replaces an earlier one.
            removeOverlappingItems(item);
            added = onAddItem(item);
        } else {
            Log.w(TAG, "Item out of bounds: " + item);
        }
        if (!added) {
            // An out-of-bounds item logs both warnings, since added stays false.
            Log.w(TAG, "addItem failed for " + item);
        }
        return added;
    }

    /**
     * Add an activity item, specified by the package and activity name, on a page view.
     * @param pane The pane location.
     * @param position The position to insert in.
     * @param x The x location.
     * @param y The y location.
     * @param folderId The folder, or null if not a folder.
     * @param activity The activity name.
     * @param packageName The package name.
     * @return False if the folder is unknown, true otherwise.
     * @see #addItem(Item)
     */
    protected boolean addActivity(int pane, int position, int x, int y, String folderId,
            String activity, String packageName) {
        return addIconItem(pane, position, x, y, folderId,
                new ActivityItem(packageName, activity));
    }

    /**
     * Folder children skip the bounds and overlap checks and are just appended. The folder must
     * already be declared, because an unknown folder id drops the item and returns false. A page
     * item returns true whatever addItem reports.
     */
    private boolean addIconItem(int pane, int position, int x, int y, String folderId, Item item) {
        item.setLocation(new ItemLocation(pane, position, x, y, 1, 1));
        boolean added = false;
        if (folderId != null) {
            // Folder children carry the page view name "folder" rather than the page's own name.
            item.setPageViewName("folder");

            List<Item> folderItems = mFolderItems.get(folderId);
            if (folderItems != null) {
                folderItems.add(item);
                added = true;
            }
        } else {
            item.setPageViewName(getPageViewName());
            addItem(item);
            added = true;
        }
        return added;
    }

    /**
     * When all data are added to the home screen, all necessary
     * adjustments/aggregate steps are being done here before
     * applied to DB. Also, checks the number of items for Folders and deletes the ones with
     * less than minimum. The first item is being replaced to Folder position.
     *
     * @see com.velnenor.home.customization.CustomizationBase#applyCustomization()
     */
    @Override
    public boolean applyCustomization() {
        // The base class runs first; its result is returned unchanged, whatever happens to small
        // folders.
        boolean apply = super.applyCustomization();

        // All folders must have at least a minimum number of items.
        // Remove the ones that have less to avoid ending up with a folder with only one item.
        Map<String, List<Item>> smallFolders = new ArrayMap<String, List<Item>>();
        for (Map.Entry<String, List<Item>> folder : mFolderItems.entrySet()) {
            List<Item> folderItems = folder.getValue();
            if (Model.isBelowMinimumNumberOfItemsInFolder(folderItems.size())) {
                smallFolders.put(folder.getKey(), folderItems);
            }
        }

        // Replace each removed folder with the first item left.
        for (Map.Entry<String, List<Item>> removeFolder : smallFolders.entrySet()) {
            // Null means the folder was not found on the page or the page refused to remove it.
            // Its children are then dropped.
            Item folderItem = removeFolder(removeFolder.getKey());
            if (folderItem != null) {
                List<Item> items = removeFolder.getValue();
                if (!items.isEmpty()) {
                    // Only the first child survives. It takes the folder's location and page view
                    // name, and any other children are discarded.
                    Item item = items.get(0);
                    item.setLocation(folderItem.mLocation);

                    item.setPageViewName(getPageViewName());
                    addItem(item);
                }
            }
        }

        return apply;
    }

    private boolean removeItem(Item itemToRemove, String folderId) {
        boolean removed = false;
        if (folderId != null) {
            List<Item> folderItems = mFolderItems.get(folderId);
            if (folderItems != null) {
                removed = folderItems.remove(itemToRemove);
            }
        } else {
            removed = onRemoveItem(itemToRemove);
        }
        return removed;
    }

    /**
     * Remove an activity item, specified by the package and activity name.
     * @param activity The activity name.
     * @param packageName The package name.
     * @return True if removed, false otherwise.
     * @see #onRemoveItem(Item)
     */
    protected final boolean removeActivityItem(String activity, String packageName) {
        Item itemToRemove = new ActivityItem(packageName, activity);
        // The activity is removed from the page and from every folder. The result is true if any
        // one of these removals succeeded.
        boolean removed = onRemoveItem(itemToRemove);
        // Remove from folder items
        for (List<Item> folderItems : mFolderItems.values()) {
            if (folderItems != null) {
                if (folderItems.remove(itemToRemove)) {
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * Adds a folder on a page view.
     * @param pane The pane location.
     * @param position The position.
     * @param x The x location.
     * @param y The y location.
     * @param customId The custom ID.
     * @param name The name.
     * @param category The category.
     * @return Always true.
     * @see #addItem(Item)
     */
    protected boolean addFolder(int pane, int position, int x, int y, String customId, String name,
            String category) {
        ItemLocation location = new ItemLocation(pane, position, x, y, 1, 1);
        FolderItem folder = new FolderItem(name, customId);
        folder.setLocation(location);
        folder.setPageViewName(getPageViewName());
        // A second folder with the same id replaces the earlier child list, so children added to
        // it before are lost.
        mFolderItems.put(customId, new ArrayList<Item>());

        addItem(folder);
        // Returns true even when addItem rejects the folder. Its child list stays registered in
        // that case.
        return true;
    }

    /**
     * Removes a folder specified by ID from a page view.
     * @param folderId The folder ID.
     * @return The removed item, or <code>null</code> if did not exist anymore
     */
    private FolderItem removeFolder(String folderId) {
        // The child list is dropped first, so the children are discarded even if no matching
        // folder is on the page.
        mFolderItems.remove(folderId);

        Item folderItem = null;
        List<Item> items = getItems();
        for (Item item : items != null ? items : new ArrayList<Item>()) {
            if (item == null || !(item instanceof FolderItem)) {
                continue;
            }

            FolderItem existingFolder = (FolderItem) item;
            // This match ignores case, while the mFolderItems lookups are exact.
            if (folderId.equalsIgnoreCase(existingFolder.mCustomId)) {
                folderItem = existingFolder;
                break;
            }
        }

        FolderItem removedItem = null;
        if (folderItem != null && onRemoveItem(folderItem)) {
            removedItem = (FolderItem) folderItem;
        }
        return removedItem;
    }

    @Override
    protected final boolean handleSettingsGroup(String name, HashMap<String, String> attrs) {
        // Returning false leaves an unsupported group or container to other handlers.
        if (!supportsGroup(name)) {
            return false;
        }
        if (!supportsGooglePlayContainer(attrs.get("container"))) {
            return false;
        }

        if ("activities".equals(name)) {
            String packageName = attrs.get("package-name");
            String activityName = CustomizationUtils.getQualifiedName(attrs.get("name"),
                    packageName);

            // Without a package or activity name, the entry is consumed (true) but nothing is
            // added.
            if (packageName == null || activityName == null) {
                return true;
            }

            String folderId = attrs.get("folder");
            int pane = StringUtil.parseInt(attrs.get("pane"), 0);
            // A missing position defaults to -1; pane, x and y default to 0.
            int position = StringUtil.parseInt(attrs.get("position"), -1);
            int x = StringUtil.parseInt(attrs.get("x"), 0);
            int y = StringUtil.parseInt(attrs.get("y"), 0);

            // Add an actual item if the package is installed,
            //   otherwise add a promise placeholder if an install session exists.
            if (!mCheckIfInstalled || mPackageHandler.isActivityInstalled(packageName,
                    activityName, mPackageHandler.mMainUser) || packageName.equals(
                    "com.android.stk")) { // Allow the STK activity to be used without installation.
                addActivity(pane, position, x, y, folderId, activityName, packageName);
            } else {
                // Add or update promise placeholder items
                PackageInstallerHandler.InstallSession session =
                        mPackageHandler.mPackageInstallerHandler.getInstallSession(packageName);
                // With no install session, the entry is silently skipped.
                if (session != null) {
                    int sessionId = session.mSessionInfo.getSessionId();
                    addIconItem(pane, position, x, y, folderId,
                            new PromisePlaceHolderItem(packageName, activityName, sessionId));
                }
            }

        } else if ("remove-activities".equals(name)) {
            String packageName = attrs.get("package-name");
            String activityName = CustomizationUtils.getQualifiedName(attrs.get("name"),
                    packageName);
            String folderId = attrs.get("folder");

            // Removal matches by equality, so a fresh ActivityItem is used as the probe. A promise
            // placeholder is tried only if no activity item was removed.
            boolean removed = removeItem(new ActivityItem(packageName, activityName), folderId);
            if (!removed) {
                removeItem(new PromisePlaceHolderItem(packageName, activityName), folderId);
            }
        } else if ("shortcuts".equals(name)) {
            String shortcutName = attrs.get("name");
            String shortcutUri = attrs.get("uri");
            String iconPackageName = attrs.get("icon-package-name");
            String iconResourceName = attrs.get("icon-resource-name");
            String iconFileName = attrs.get("icon-filename");
            String folderId = attrs.get("folder");
            int pane = StringUtil.parseInt(attrs.get("pane"), 0);
            int position = StringUtil.parseInt(attrs.get("position"), -1);
            int x = StringUtil.parseInt(attrs.get("x"), 0);
            int y = StringUtil.parseInt(attrs.get("y"), 0);

            ShortcutItem shortcut = CustomizationUtils.createShortcutItem(shortcutName, shortcutUri,
                    iconPackageName, iconResourceName, iconFileName);
            if (shortcut != null) {
                addIconItem(pane, position, x, y, folderId, shortcut);
            }
        } else if ("remove-shortcuts".equals(name)) {
            String shortcutName = attrs.get("name");
            String shortcutUri = attrs.get("uri");
            String folderId = attrs.get("folder");
            String pageViewName = getPageViewName();

            // This shortcut is only a probe for indexOf. The matching element already in the list
            // is the one removed.
            ShortcutItem shortcutToRemove = CustomizationUtils.createShortcutItem(shortcutName,
                    shortcutUri, "", null, null);

            if (shortcutToRemove != null) {
                shortcutToRemove.setPageViewName(pageViewName);
            }

            if (shortcutToRemove != null) {
                if (folderId != null) {
                    List<Item> folderItems = mFolderItems.get(folderId);
                    if (folderItems != null) {
                        int index = folderItems.indexOf(shortcutToRemove);
                        if (index >= 0) {
                            ShortcutItem oldShortcut = (ShortcutItem) folderItems.get(
                                    index);
                            folderItems.remove(oldShortcut);
                        }
                    }
                } else {
                    List<Item> items = getItems();
                    int index = items != null ? items.indexOf(shortcutToRemove) : -1;
                    if (index >= 0) {
                        ShortcutItem oldShortcut = (ShortcutItem) items.get(index);
                        // Page removal goes through onRemoveItem so the subclass can update its
                        // own state.
                        onRemoveItem(oldShortcut);
                    }
                }
            }
        } else if ("internal-functions".equals(name)) {
            String type = attrs.get("type");
            int pane = StringUtil.parseInt(attrs.get("pane"), 0);
            int position = StringUtil.parseInt(attrs.get("position"), -1);
            int x = StringUtil.parseInt(attrs.get("x"), 0);
            int y = StringUtil.parseInt(attrs.get("y"), 0);

            // Internal functions always go on the page itself; no folder attribute is read for
            // them.
            InternalFunctionItem function = CustomizationUtils.createInternalFunctionItem(
                    getPageViewName(), pane, position, x, y, type, mContext);
            if (function != null) {
                addItem(function);
            }
        } else if ("folders".equals(name)) {
            String folderName = attrs.get("name");
            String category = attrs.get("category");
            String customId = attrs.get("id");
            int pane = StringUtil.parseInt(attrs.get("pane"), 0);
            int position = StringUtil.parseInt(attrs.get("position"), -1);
            int x = StringUtil.parseInt(attrs.get("x"), 0);
            int y = StringUtil.parseInt(attrs.get("y"), 0);

            if (folderName == null) {
                // With no name, the folder name is derived from its category using the two
                // resource arrays.
                folderName = CustomizationUtils.getFolderName(mCategories, mFolderLocalizedNames,
                        category);
            }

            if (customId == null) {
                // The id defaults to the name, so two unnamed folders of the same category share
                // an id and the second replaces the first's child list.
                customId = folderName;
            }

            addFolder(pane, position, x, y, customId, folderName, category);
        } else if ("remove-folders".equals(name)) {
            String folderName = attrs.get("name");
            String customId = attrs.get("id");

            // The name is used as a fallback id, matching the default id that addFolder received.
            removeFolder(customId != null ? customId : folderName);
        } else {
            // Any other group name is passed to the subclass, which decides whether it was
            // handled.
            return handleKey(name, attrs);
        }

        return true;
    }
}
