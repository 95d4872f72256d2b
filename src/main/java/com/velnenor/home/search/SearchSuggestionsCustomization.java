package com.velnenor.home.search;

import android.content.Context;

import com.velnenor.home.R;
import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;

/**
 * Customization for search suggestion items.
 */
public class SearchSuggestionsCustomization extends PageViewCustomization {

    /** The supported group tags. */
    private static final String[] SUPPORTED_TAGS = {
            "activities",
            "remove-activities"
    };

    /** The storage. */
    private final Storage mStorage;

    /** The items. */
    private final LinkedList<Item> mItems;

    /** The default item limit. */
    private final int mMaxNbrOfItems;

    /** The user settings. */
    private final UserSettings mUserSettings;

    /**
     * Creates a new instance of SearchSuggestionsCustomization.
     * 
     * @param context The context.
     * @param packageHandler The package handler.
     * @param storage The storage.
     * @param userSettings The user settings.
     */
    public SearchSuggestionsCustomization(Context context, PackageHandler packageHandler,
            Storage storage, UserSettings userSettings) {
        super(context, packageHandler, null);

        mStorage = storage;
        mItems = new LinkedList<Item>();
        mMaxNbrOfItems = context.getResources().getInteger(R.integer.search_suggestions_limit);
        mUserSettings = userSettings;
    }

    @Override
    protected boolean supportsGroup(String tag) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, tag);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.search_suggestions_identifier);
    }

    @Override
    protected String getPageViewName() {
        return "search_suggestions";
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        return getXmlResource(2131165198);
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        return getXmlResource(2131165189);
    }

    @Override
    protected boolean isWithinBounds(ItemLocation loc) {
        // -1 means the item goes to the first available position
        return loc.position == -1
                || (loc.position >= 0 && loc.position < getMaxNbrOfItems());
    }

    /**
     * @return The maximum number of displayable search suggestion items.
     */
    private int getMaxNbrOfItems() {
        return mMaxNbrOfItems;
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        // No overlaps
    }

    @Override
    protected boolean onAddItem(Item item) {
        // Removing first makes a re-added item move to its new slot instead of appearing twice.
        removeItem(item);

        if (item.getLocation().position != -1) {
            insert(item);
        } else {
            addInFirstAvailable(item);
        }

        return true;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        // Removal shifts later entries down by one. Null placeholders stay in the list.
        return mItems.remove(item);
    }

    /**
     * Inserts the item in the first available position in the list.
     * 
     * @param item The item to insert.
     */
    private void addInFirstAvailable(Item item) {
        boolean replacedNull = false;
        ListIterator<Item> it = mItems.listIterator();
        while (it.hasNext()) {
            Item tmp = it.next();

            // Null slots are padding left by insert. The first gap is filled before anything is
            // appended.
            if (tmp == null) {
                it.set(item);
                replacedNull = true;
                break;
            }
        }

        if (!replacedNull) {
            mItems.add(item);
        }
    }

    /**
     * Inserts the item in the list accordingly to its position. If the position
     * is larger than the current size of the list, then fill up the list with null
     * until it is exactly the size of the position.
     * 
     * @param item The item to insert.
     */
    private void insert(Item item) {
        final int posToInsert = item.getLocation().position;

        // The list is padded with nulls so add(index) is valid. For example, with size 1 and
        // position 3, two nulls are added and the item lands at index 3. If the position is below
        // the size, later entries shift right.
        while (mItems.size() < posToInsert) {
            mItems.add(null);
        }

        mItems.add(posToInsert, item);
    }

    @Override
    protected List<Item> getItems() {
        int pos = 0;
        final int maxNbrOfItems = getMaxNbrOfItems();
        List<Item> items = new ArrayList<Item>(maxNbrOfItems);

        // Nulls are skipped and locations are rewritten from 0 in list order, so the gaps are
        // never returned. Items past the limit are dropped from the result but stay in mItems.
        for (Item item : mItems) {
            if (item != null) {
                item.setLocation(new ItemLocation(0, pos));
                items.add(item);

                pos++;
                if (pos >= maxNbrOfItems) {
                    break;
                }
            }
        }

        return items;
    }

    @Override
    public void clearData() {
        mStorage.clearPageView(getPageViewName());
    }

    @Override
    protected void store() {
        // The stored list is the compacted, capped one, and getItems also rewrites each item's
        // location.
        mStorage.insertPageViewItems(getPageViewName(), getItems(), null);
    }

}
