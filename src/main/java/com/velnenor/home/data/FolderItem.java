/*
 * A folder item holds a display name, a string id and a page view name, and has no package, class,
 * intent or user of its own. Items to be added asynchronously can be collected in a temporary list
 * first. Copying through create gives the new folder a random id, so a copy compares unequal to
 * its source, since equals and hashCode use id, name and page view name.
 */
package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An item representing a FolderView.
 */
public class FolderItem extends Item {
    /**
     * The unique id for identifying this folder
     */
    public final String mCustomId;
    /**
     * Mutable but part of equals and hashCode, so renaming a folder held in a hash set or map
     * breaks lookups.
     */
    public String mName;

    /**
     * Temporary container where items that will be added asynchronously can be added.
     */
    public ArrayList<Item> mTemporaryItems;

    /**
     * Create a new FolderItem with the passed id.
     * @param name the folder name
     * @param id the id of the folder
     */
    public FolderItem(String name, String id) {
        // Only the name is checked; a null id is accepted and compared as null by equals.
        if (name == null) {
            throw new IllegalArgumentException();
        }
        mName = name;
        mCustomId = id;
    }

    /**
     * Copy constructor, the copy gets a new random id.
     * @param other the item to copy
     */
    public FolderItem(FolderItem other) {
        // The base constructor assigns a fresh unique id and copies location and page view name;
        // the temporary list is not copied.
        super(other);
        mName = other.mName;
        mCustomId = UUID.randomUUID().toString();
    }

    @Override
    public final Item create() {
        return new FolderItem(this);
    }

    @Override
    public final String getPackageName() {
        // Empty rather than null, as the base class contract requires for a missing package.
        return "";
    }

    @Override
    public final String getClassName() {
        return null;
    }

    @Override
    public final Intent getIntent() {
        return null;
    }

    @Override
    public final UserHandle getUser() {
        return null;
    }

    /**
     * The list is created on first use; items are appended in order and duplicates are kept.
     */
    public final void addTemporaryItems(List<Item> items) {
        if (mTemporaryItems == null) {
            mTemporaryItems = new ArrayList<Item>();
        }
        mTemporaryItems.addAll(items);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCustomId == null) ? 0 : mCustomId.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mPageViewName != null) ? mPageViewName.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FolderItem other = (FolderItem) obj;
        if (mCustomId == null) {
            if (other.mCustomId != null)
                return false;
        } else if (!mCustomId.equals(other.mCustomId))
            return false;
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        // A folder with the same id and name on another page is not equal.
        if (mPageViewName == null) {
            if (other.mPageViewName != null)
                return false;
        } else if (!mPageViewName.equals(other.mPageViewName))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName())
                .append(" [")
                .append(mName)
                .append(':')
                .append(mCustomId)
                .append(' ')
                .append(getPageViewLocationString())
                .append(']');
        return sb.toString();
    }
}
