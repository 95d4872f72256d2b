/*
 * Describes a page item identified only by an integer tip id, with no intent, user or class name.
 * The copy constructor, reached through create, copies the base item state and the id. Equality
 * and hash code depend on the id alone.
 */
package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

/**
 * Placeholder item to be used to display Tips and tutorials in presenters.
 * <p>
 * This item does not get mapped to any db entries.
 */
public class TipItem extends Item {

    public final int mTipId;

    public TipItem(int tipId) {
        mTipId = tipId;
    }

    /**
     * Makes a clone of another instance.
     */
    private TipItem(TipItem item) {
        super(item);
        mTipId = item.mTipId;
    }

    @Override
    public final Item create() {
        return new TipItem(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // An exact class match is required, so an instance of a subclass never equals a plain
        // TipItem even with the same id.
        if (getClass() != o.getClass()) {
            return false;
        }
        TipItem other = (TipItem) o;
        // Location is ignored, so two tips with the same id at different positions are equal.
        return mTipId == other.mTipId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Hash is 31 plus the id, so id 4 gives 35; it depends only on the id, as equals does.
        int result = prime + mTipId;
        return result;
    }

    @Override
    public String toString() {
        return "TipItem " + mTipId + " @" + (mLocation != null ? mLocation.toString()
               : " no position");
    }

    @Override
    public final String getClassName() {
        return null;
    }

    @Override
    public final String getPackageName() {
        return "";
    }

    @Override
    public final UserHandle getUser() {
        return null;
    }

    @Override
    public final Intent getIntent() {
        return null;
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }
}
