/*
 * Holds a folder's parsed name, optional category and member items, and passes no intent or user
 * handle to ItemConfigData. The base validity check demands an intent with a component, so this
 * class replaces it with its own rule on location, name and category. Equality and hash add all
 * four folder fields to the base comparison.
 */
package com.velnenor.home.configuration.parser;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Configuration parameters for a Folder.
 */
public final class FolderConfigData extends ItemConfigData {

    public final String mName;

    public final String mCategory;

    /**
     * Decides which fields validity requires: when true, both category and name must be present,
     * otherwise only name.
     */
    public final boolean mIsCategorySet;

    public final List<Item> mFolderItems;

    public FolderConfigData(ItemLocation itemLocation, String layer, String name,
            String category, boolean isCategorySet, List<Item> items) {
        super(itemLocation, layer, null, null);
        this.mName = name;
        this.mCategory = category;
        this.mIsCategorySet = isCategorySet;
        this.mFolderItems = items;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FolderConfigData)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        FolderConfigData that = (FolderConfigData) o;

        if (mIsCategorySet != that.mIsCategorySet) {
            return false;
        }
        if (!(mCategory != null ? mCategory.equals(that.mCategory) : that.mCategory == null)) {
            return false
                    ;
        }
        // mFolderItems and mName are dereferenced here and in hashCode without a null check, so
        // both must be set before an instance is compared or hashed.
        if (!mFolderItems.equals(that.mFolderItems)) {
            return false;
        }
        return mName.equals(that.mName);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
        result = 31 * result + (mIsCategorySet ? 1 : 0);
        result = 31 * result + mFolderItems.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "FolderConfigData{" +
                "mName='" + mName + '\'' +
                ", mCategory='" + mCategory + '\'' +
                ", mIsCategorySet=" + mIsCategorySet +
                ", mFolderItems=" + mFolderItems +
                "} " + super.toString();
    }

    @Override
    public boolean isItemConfigDataValid() {
        // For example, a located folder with a name and a null category passes when mIsCategorySet
        // is false and fails when it is true.
        return mItemLocation != null
                && (mIsCategorySet ? mCategory != null && mName != null : mName != null);
    }
}
