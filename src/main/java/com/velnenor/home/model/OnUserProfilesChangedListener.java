package com.velnenor.home.model;

import android.os.UserHandle;

/**
 * Notified when a user profile (such as a work profile) is added or removed.
 */
public interface OnUserProfilesChangedListener {

    /** Called when a user profile has been added. */
    void onUserProfileAdded(UserHandle userHandle);

    /** Called when a user profile has been removed. */
    void onUserProfileRemoved(UserHandle userHandle);
}
