/*
 * Holds an immutable badge: its text and an optional drawable resource name, package, activity and
 * user. Only the constructors set values, and getters read them.
 */
package com.velnenor.home.storage;

import android.os.UserHandle;

public class BadgeData {
    private final String mBadgeDrawableResName;
    private final String mBadgeString;
    private final String mPackageName;
    private final UserHandle mUser;
    private final String mActivityName;

    /**
     * Builds a text-only badge whose other fields are null.
     */
    public BadgeData(String badgeString) {
        this(badgeString, null, null, null, null);
    }

    public BadgeData(String badgeString, String badgeDrawableResName, String packageName, String activityName, UserHandle user) {
        this.mBadgeString = badgeString;
        this.mBadgeDrawableResName = badgeDrawableResName;
        this.mPackageName = packageName;
        this.mActivityName= activityName;
        this.mUser = user;
    }

    public String getBadgeString() {
        return this.mBadgeString;
    }

    public String getBadgeDrawableResName() {
        return this.mBadgeDrawableResName;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public UserHandle getUser() {
        return this.mUser;
    }
}
