/*
 * Keeps the Stage's items in a fixed-size slot list whose capacity comes from the max_stage_items
 * resource, and supplies the hooks that ProductCustomizationView overrides. Items with a position
 * from 0 up to that size minus one fill that exact slot, replacing any item already there, while
 * items at position -1 are appended through add. The default and custom settings come from the
 * default_settings_stage and custom_settings_stage XML resources. store() writes the current slots
 * to storage under the "stage" page view, and clearData() clears that same page view.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.customization.ProductCustomizationView;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.LimitedSlotList;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * The product customization for the Stage.
 */
public class StageProductCustomization extends ProductCustomizationView{
    /**
     * Group tags that supportsGroup accepts; any other tag name makes it return false.
     */
    private static final String[] SUPPORTED_TAGS = {
        "activities", "remove-activities",
        "shortcuts",
        "remove-shortcuts",
        "folders", "remove-folders",
    };

    private final Storage mStorage;
    /**
     * Slots are indexed by stage position, so an item's slot index is its stage position.
     */
    private final LimitedSlotList<Item> mSlotList;
    private final int mSize;

    /**
     * Creates a new instance of the {@link StageProductCustomization} class.
     *
     * @param context Application context.
     * @param packageHandler Class to handle system packages.
     * @param folderManager Class to handle folders.
     * @param storage Class to handle persistent storage.
     * @param resourceManager Class to handle installed packages resources.
     */
    public StageProductCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, ResourceManager resourceManager) {
        super(context, packageHandler, folderManager);
        // Read before the slot list is created, because it sets the list's capacity and is also
        // the upper limit in isWithinBounds.
        mSize = resourceManager.getInteger(R.integer.max_stage_items);
        mStorage = storage;
        mSlotList = new LimitedSlotList<Item>(mSize);
    }

    /**
     * Gets the stage customization id.
     *
     * @param context A context.
     * @return The customization identifier.
     */
    public static int getCustomizationId(Context context) {
        return context.getResources().getInteger(R.integer.stage_customization_id);
    }

    @Override
    public int getCustomizationIdentifier() {
        return getCustomizationId(mContext);
    }

    @Override
    public String getName() {
        return "Stage product customization";
    }

    @Override
    public void clearData() {
        mStorage.clear("stage");
    }

    @Override
    protected void store() {
        mStorage.insertPageViewItems("stage", getItems());
    }

    @Override
    protected boolean supportsGroup(String tagName) {
        return inArray(SUPPORTED_TAGS, tagName);
    }

    @Override
    protected void removeOverlappingItems(Item itemToAdd) {
        final int position = itemToAdd.getLocation().position;
        // Position -1 means the item has no fixed slot, so there is nothing to free before it is
        // appended.
        if (position != -1) {
            mSlotList.remove(position);
        }
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // && binds tighter than ||, so this accepts 0 to mSize-1 or exactly -1; with mSize 5,
        // positions 0 to 4 and -1 pass while 5 and -2 fail.
        return location.position >= 0 && location.position < mSize
                || location.position == -1;
    }

    @Override
    protected boolean onAddItem(Item item) {
        final int position = item.getLocation().position;
        // A fixed position overwrites that slot; position -1 goes through add instead.
        return position != -1 ? mSlotList.set(position, item) : mSlotList.add(item);
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        return mSlotList.remove(item);
    }

    @Override
    protected String getPageViewName() {
        return "stage";
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        XmlPullParser xml = null;
        try {
            // Returns null when the resource is missing, after logging a warning.
            xml = HomeApplication.getResourceManager(mContext).getXml(R.xml.default_settings_stage);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        XmlPullParser xml = null;
        try {
            xml = HomeApplication.getResourceManager(mContext).getXml(R.xml.custom_settings_stage);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected List<Item> getItems() {
        List<Item> items = new ArrayList<Item>();
        Item item = null;
        // Empty slots are skipped, and each item's location is reset to page 0 at its slot index;
        // slots [A, null, B] give A at position 0 and B at position 2.
        for (int position = 0; position < mSlotList.size(); position++) {
            item = mSlotList.get(position);
            if (item != null) {
                item.setLocation(new ItemLocation(0, position));
                items.add(item);
            }
        }
        return items;
    }
}
