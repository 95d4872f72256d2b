package com.velnenor.home.data;

import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.model.PackageInstallerHandler;

/**
 * This is the base item for promise items.
 */
public abstract class PromiseBase extends Item {
    /**
     * The packagename for this item
     */
    public final String mPackageName;

    /**
     * The name of the activity
     */
    public final String mClassName;

    /**
     * The session id for the installation.
     */
    public final int mSessionId;

    /*
     * The user who owns this activity. This is always the user owning the
     * process.
     */
    private final UserHandle mUser;

    /**
     * Creates a new promise item.
     *
     * @param packageName The package name.
     * @param className The activity name.
     * @param sessionId The session id.
     */
    public PromiseBase(String packageName, String className, int sessionId) {
        mPackageName = packageName;
        mClassName = className;
        mSessionId = sessionId;
        // The user is always the process user.
        mUser = Process.myUserHandle();
    }

    /**
     * Creates a new promise item without activity.
     *
     * @param packageName The package name.
     * @param sessionId The session id.
     */
    public PromiseBase(String packageName, int sessionId) {
        // An empty class name marks a promise with no known activity.
        this(packageName, "", sessionId);
    }

    /**
     * Creates a new promise item without activity.
     *
     * @param session The installation session.
     */
    public PromiseBase(PackageInstallerHandler.InstallSession session) {
        // Package name and session id are both read from the installer session info.
        this(session.mSessionInfo.getAppPackageName(), "",
                session.mSessionInfo.getSessionId());
    }


    /**
     * Copy constructor.
     *
     * @param other The item to copy.
     */
    public PromiseBase(PromiseBase other) {
        super(other);
        mPackageName = other.mPackageName;
        mClassName = other.mClassName;
        mSessionId = other.mSessionId;
        mUser = other.mUser;
    }

    /**
     * Creates the final item that is to be used at completed install of the package.
     *
     * @param id The storage id of the created version of this item.
     * @return the created item.
     */
    public abstract Item createReplacement(int id);

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final String getClassName() {
        return mClassName;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Equality uses only session id and package. Class name, user and location are ignored. A
        // null package makes equals and hashCode throw.
        PromiseBase other = (PromiseBase) obj;
        if (mSessionId != other.mSessionId) {
            return false;
        }
        if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;

        result = prime * result + mPackageName.hashCode();
        // The session id is added raw: with package hash h and session 5, the result is 31 * h +
        // 5.
        result = prime * result + mSessionId;
        return result;
    }
}
