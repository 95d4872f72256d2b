package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

/**
 * Represents a package promise that is not in the database and is just a visual placeholder (dummy
 * item) of a page item. Can be used to reserve/occupy the space of a promise before the actual
 * promise item is created and added to the pages.
 */
public class PromisePlaceHolderItem extends Item {

    String mPackageName;

    String mClassName;

    int mSessionId;

    /**
     * Creates a dummy item representing a promise with the given package and class name.
     */
    public PromisePlaceHolderItem(String pkgName, String className, int sessionId) {
        mPackageName = pkgName;
        mClassName = className;
        mSessionId = sessionId;
    }

    /**
     * Creates a dummy item representing a promise with the given package and class name,
     * not tied to any install session (session id -1).
     */
    public PromisePlaceHolderItem(String pkgName, String className) {
        // -1 marks a placeholder that is not tied to any install session.
        this(pkgName, className, -1);
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final String getClassName() {
        return mClassName;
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
     * Since this is a dummy item, it is not valid to create a cloned instance.
     *
     * @return Always returns <code>null</code>.
     *
     * @see Item#create()
     */
    @Override
    public final Item create() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PromisePlaceHolderItem that = (PromisePlaceHolderItem) o;

        // Only package and class name decide equality; the session id is ignored, so placeholders
        // for the same component match across sessions. A null package or class name throws here
        // and in hashCode.
        return mPackageName.equals(that.mPackageName) && mClassName.equals(that.mClassName);
    }

    @Override
    public int hashCode() {
        // This must stay in step with equals, so the session id is left out.
        int result = mPackageName.hashCode();
        result = 31 * result + mClassName.hashCode();
        return result;
    }

}
