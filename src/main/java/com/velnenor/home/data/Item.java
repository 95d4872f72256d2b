package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This is the base class for all Items in Home. An item is something
 * that is placeable on a home page or in a folder and will be kept.
 * This superclass holds the minimum required information.
 *
 */
public abstract class Item {

    /**
     * One counter is shared by all Item subclasses. It starts at 1 so assigned ids are positive
     * and -1 means unassigned. Being atomic, it gives distinct ids to items built on different
     * threads.
     */
    private static final AtomicLong sIdCounter = new AtomicLong(1);

    /**
     * The first-class unique id of this item.
     * All children of FolderItems should have a unique id.
     */
    public long mUniqueId = -1;

    /**
     * The id of this item in the storage provider.
     */
    public long mStorageId = -1;

    /**
     * The location of this item on the corresponding page.
     * If the item is a child of a folder this parameter is undefined.
     */
    public ItemLocation mLocation = null;

    /**
     * The page view name of the page this item is associated to.
     */
    protected String mPageViewName;

    /**
     * Creates a new item and assigns it an unique id.
     */
    public Item() {
        mUniqueId = sIdCounter.getAndIncrement();
    }

    /**
     * Copy constructor for cloning an item.
     * @param item the item to copy.
     */
    protected Item(Item item) {
        // A clone always gets a new id here, not the source's id.
        mUniqueId = sIdCounter.getAndIncrement();

        // setLocation copies the values into the clone's own ItemLocation, so the two items do not
        // share one object.
        setLocation(item.mLocation);
        mPageViewName = item.mPageViewName;
    }

    /**
     * Creates a new instance of the item in the sub class, copy fields and return the new item
     * instance.
     *
     * @return a copy of this instance of the item.
     */
    public abstract Item create();

    /**
     * Creates a copy of this item with the same unique id. This should be used if a copy of this
     * item is needed somewhere else.
     *
     * @return a copy of this instance of the item.
     */
    public final Item copy() {
        Item item = create();
        // create() consumed a new id; overwriting it keeps the identity, while create() alone
        // gives a new identity.
        item.mUniqueId = mUniqueId;

        return item;
    }

    /**
     * Checks if the item is stored in the database or not.
     * @return Returns true if the item has a storage id, false otherwise
     */
    public final boolean isStored() {
        // The default -1 means not stored, and 0 counts as stored.
        return mStorageId >= 0;
    }

    /**
     * Gets the page view name of the page associated with this item.
     * @return The page view name.
     */
    public final String getPageViewName() {
        return mPageViewName;
    }

    /**
     * Sets the page view name of the page associated with this item.
     * @param name The page view name.
     */
    public final void setPageViewName(String name) {
        mPageViewName = name;
    }

    /**
     * Sets a new location on this item.
     * @param location The new location.
     */
    public final void setLocation(ItemLocation location) {
        // Null clears the location. Otherwise the values are copied into an owned instance, reused
        // if present, and the passed object is not kept.
        if (location == null) {
            mLocation = null;
        } else {
            if (mLocation == null) {
                mLocation = new ItemLocation(0, 0);
            }
            mLocation.set(location);
        }
    }

    /**
     * Returns a human readable string with information about this item.
     *
     * @return the item info.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName())
          .append(" [")
          .append("id=")
          .append(mUniqueId)
          .append(" ")
          .append(getPageViewLocationString())
          .append("]");
        return sb.toString();
    }

    final String getPageViewLocationString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mPageViewName)
          .append('@')
          .append(mLocation != null ? mLocation.toString() : " null ");

        return sb.toString();
    }

    /**
     * @return the package name of the component or empty string if it does not have one.
     */
    public abstract String getPackageName();

    /**
     * @return the class name of the component or null if it does not have one.
     */
    public abstract String getClassName();

    /**
     * Returns the intent associated with the item.
     *
     * @return Intent the intent related to the item.
     */
    public abstract Intent getIntent();

    /**
     * @return the user that this item belongs to or null if it does not have one.
     */
    public abstract UserHandle getUser();

    /**
     * Removable by default, but subclasses should override.
     * @return if this item is removable or not
     */
    public boolean isRemovable() {
        return true;
    }

    /**
     * Whether the item supports simple create. Simply create don't take the storage id into account,
     * it simple creates a default version of the type.
     *
     * @return true if the item supports is does not need any other action than create to create an
     *         instance of the item.
     */
    public boolean supportsSimpleCreate() {
        return false;
    }

    /**
     * Movable by default.
     * @return if this item is movable or not
     */
    public static boolean isMovable() {
        // Static, so subclasses cannot override it; every item is movable.
        return true;
    }

    /**
     * Not resizable by default, but subclasses should override.
     * @return if this item is resizable or not
     */
    public boolean isResizable() {
        return false;
    }
}
