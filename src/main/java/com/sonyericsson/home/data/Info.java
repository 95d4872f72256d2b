package com.sonyericsson.home.data;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract base class for all items that can be represented in the GUI.
 */
public abstract class Info {
    /**
     * The counter is shared by all subclasses. AtomicLong keeps ids distinct when objects are
     * created on several threads. It restarts at 0 in every process, so ids must not be persisted.
     */
    private static AtomicLong sIdCounter = new AtomicLong(0);

    /**
     * Unique id set for the info object. Is not unique between boots.
     */
    private long mUniqueId;

    /**
     * Constructor. Assigns an unique id to this info object.
     */
    public Info() {
        mUniqueId = sIdCounter.getAndIncrement();
    }

    /**
     * @return a unique id set for the info object. Is not unique between boots.
     */
    public final long getUniqueId() {
        return mUniqueId;
    }

    /**
     * Will create a new unique id for this info object. Is not unique between boots.
     */
    public final void setNewUniqueID() {
        // Draws the next counter value. The previous id is not handed out again.
        mUniqueId = sIdCounter.getAndIncrement();
    }

    /**
     * Getter for the item intent.
     * @return the item intent
     */
    public abstract Intent getIntent();

    /**
     * Getter for the package name.
     * @return the package name.
     */
    public abstract String getPackageName();

    /**
     * Returns true if the item is enabled and valid.
     * @return true if the item is enabled.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Returns true if item can be interacted with.
     *
     * @return true if the item is interactive.
     */
    public boolean isInteractive() {
        return false;
    }
}
