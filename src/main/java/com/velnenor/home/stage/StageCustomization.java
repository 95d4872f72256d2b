/*
 * Holds the stage's customized items in a fixed-capacity slot list. Subclasses fill it through
 * onAddItem, and removals clear slots to null rather than shifting the others. getItems turns the
 * slots into a compact list with an app tray function item inserted in the middle and renumbers
 * positions from 0. Items are stored and cleared through Storage under the page view name. Valid
 * positions are 0 to size minus 1, or -1 for an item with no position.
 */
package com.velnenor.home.stage;

import android.content.Context;

import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LimitedSlotList;

import java.util.ArrayList;
import java.util.List;

/**
 * The customize controller for the stage.
 */
public abstract class StageCustomization extends PageViewCustomization {

    /**
     * Customization groups accepted by supportsGroup; any other tag name is rejected.
     */
    private static final String[] SUPPORTED_TAGS = new String[] {
        "activities",
        "remove-activities",
        "shortcuts",
        "remove-shortcuts",
        "internal-functions",
        "folders",
        "remove-folders"
    };

    private final int mSize;

    protected final LimitedSlotList<com.velnenor.home.data.Item> mSlotList;

    private final Storage mStorage;

    /**
     * Creates a new stage customizer.
     *
     * @param context The context.
     * @param packageHandler The package handler.
     * @param folderManager The folder manager.
     * @param storage The storage.
     * @param stageSize The size of the stage.
     */
    public StageCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage, int stageSize) {
        super(context, packageHandler, folderManager);
        mSize = stageSize;
        mStorage = storage;
        mSlotList = new LimitedSlotList<com.velnenor.home.data.Item>(mSize);
    }

    @Override
    public final List<Item> getItems() {
        // One extra entry makes room for the app tray item. For example, with mMaxSize 4,
        // appTrayIndex is 2 and slots [A, null, B, C] give A at 0, the app tray at 1, B at 2 and C
        // at 3.
        int maxNumberOfItems = mSlotList.mMaxSize + 1;
        List<Item> items = new ArrayList<Item>(maxNumberOfItems);

        int itemPositionIndex = 0;
        int appTrayIndex = maxNumberOfItems / 2;
        for (int i = 0; i < maxNumberOfItems; i++) {
            Item item = null;
            if (i == appTrayIndex) {
                item = new InternalFunctionItem("apptray", mContext);
                item.setPageViewName(getPageViewName());
            } else {
                item = mSlotList.get(itemPositionIndex++);
            }

            if (item != null) {
                // Positions come from the list size rather than the slot index, so empty slots
                // collapse and the output positions stay consecutive.
                item.setLocation(new ItemLocation(0, items.size()));
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public final boolean supportsGroup(String tagName) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, tagName);
    }

    @Override
    public final boolean supportsGooglePlayContainer(String type) {
        // A null type counts as supported, as does "stage".
        return type == null || "stage".equals(type);
    }

    @Override
    public final void removeOverlappingItems(Item item) {
        int pos = item.mLocation.position;
        // -1 means the item has no position; only in-range positions clear their slot, whatever
        // item occupies it.
        if (pos != -1) {
            if (pos >= 0 && pos < mSlotList.mMaxSize) {
                mSlotList.mList.set(pos, null);
            }
        }
    }

    @Override
    public final void clearData() {
        mStorage.clearPageView(getPageViewName());
    }

    @Override
    public final void store(List<Item> items) {
        mStorage.insertPageViewItems(getPageViewName(), items);
    }

    @Override
    public final boolean isWithinBounds(ItemLocation location) {
        int position = location.position;
        // -1 is accepted because StageFixedCustomization places such items in the first empty
        // slot.
        return (position >= 0 && position < mSize) || position == -1;
    }

    @Override
    public final boolean onRemoveItem(Item item) {
        // Matching uses equals, and only the first matching slot is cleared.
        int index = mSlotList.mList.indexOf(item);
        if (index != -1) {
            mSlotList.mList.set(index, null);
            return true;
        }
        return false;
    }
}
