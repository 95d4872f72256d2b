/*
 * Base config that keeps a growing list of items and a done flag for subclasses to extend with
 * their own settings. Items are only appended, and getItems hands back the live list, so changes
 * made through it show up in the config. Equality and hashing combine the list contents with the
 * flag.
 */
package com.velnenor.home.configuration;

import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class Config {

    /**
     * The reference is final but the contents are not, and getItems returns this same list.
     */
    protected final List<Item> mItems = new ArrayList<Item>();

    protected boolean mIsConfigDone;

    /**
     * Add item(s) to list to avoid overwriting anything
     * @param items
     */
    public final void addItems(List<Item> items) {
        mItems.addAll(items);
    }

    /**
     * Returns the list of items
     * 
     * @return all items
     */
    public final List<Item> getItems() {
        return mItems;
    }

    /**
     * Set config as done
     */
    public final void setConfigDone() {
        mIsConfigDone = true;
    }

    /**
     * Returns the isConfigDone
     * 
     * @return isConfigDone
     */
    public final boolean isConfigDone() {
        return mIsConfigDone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The instanceof test also returns false for null, and it lets configs of different
        // subclasses compare equal here.
        if (!(o instanceof Config)) {
            return false;
        }

        Config config = (Config) o;

        if (mIsConfigDone != config.mIsConfigDone) {
            return false;
        }

        return mItems.equals(config.mItems);

    }

    @Override
    public int hashCode() {
        int result = mItems.hashCode();
        // An empty ArrayList hashes to 1, so an empty finished config gives 31 * 1 + 1 = 32.
        result = 31 * result + (mIsConfigDone ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[IsConfigDone = " + mIsConfigDone + ", items = " + mItems
                + "]";
    }

}
