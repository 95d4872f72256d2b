package com.velnenor.home.badge;

import android.os.UserHandle;

/**
 * A class representing the badge data used in the app.
 *
 * @see #createSonyBadge(int, String, String, String, UserHandle)
 */
public final class BadgeData {

    /**
     * Immutable: every field is final and set once in the constructor. Instances are compared by
     * value across all six fields.
     */
    public final int mBadgeCount;

    public final String mBadgeDrawableResName;

    public final String mPackageName;

    public final String mActivityName;

    public final UserHandle mUser;

    public final int mBadgeType;

    /**
     * Creates a Sony-badge-type badge.
     *
     * @param count The number of events to indicate.
     * @param icon A resource name to bind a resource id to.
     * @param packageName The package name of the badged app.
     * @param className The activity class name of the badged app.
     * @param user A {@link UserHandle}.
     *
     * @return BadgeData
     */
    public static BadgeData createSonyBadge(int count, String icon, String packageName,
            String className, UserHandle user) {
        // Sony badges always carry type 0. The no-argument constructor uses type 1, so the two
        // never compare equal.
        return new BadgeData(0, count, icon, packageName, className,
                user);
    }

    public BadgeData(int badgeType, int badgeCount, String badgeDrawableResName,
            String packageName, String activityName, UserHandle user) {
        mBadgeType = badgeType;
        mBadgeCount = badgeCount;
        mBadgeDrawableResName = badgeDrawableResName;
        mPackageName = packageName;
        mActivityName = activityName;
        mUser = user;
    }

    /**
     * Creates an empty badge with badge type 1 and no count.
     */
    public BadgeData() {
        this(1, 0, null, null, null, null);
    }

    public BadgeData(int badgeCount) {
        // Same type as createSonyBadge, but with only a count and no drawable, package, activity
        // or user.
        this(0, badgeCount, null, null, null, null);
    }

    /**
     * Compares all six fields, with nulls equal to each other. getClass() is used instead of
     * instanceof, which stays symmetric because the class is final.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BadgeData badgeData = (BadgeData) o;

        if (mBadgeType != badgeData.mBadgeType) {
            return false;
        }
        if (mBadgeCount != badgeData.mBadgeCount) {
            return false;
        }
        if (mPackageName != null ? !mPackageName.equals(badgeData.mPackageName)
                : badgeData.mPackageName != null) {
            return false;
        }
        if (mActivityName != null ? !mActivityName.equals(badgeData.mActivityName)
                : badgeData.mActivityName != null) {
            return false;
        }
        if (mUser != null ? !mUser.equals(badgeData.mUser) : badgeData.mUser != null) {
            return false;
        }

        return mBadgeDrawableResName != null ? mBadgeDrawableResName
                .equals(badgeData.mBadgeDrawableResName) : badgeData.mBadgeDrawableResName == null;

    }

    /**
     * Hashes the same six fields that equals compares, so equal badges hash alike. Null fields
     * contribute 0.
     */
    @Override
    public final int hashCode() {
        int result = mBadgeType;
        result = 31 * result + mBadgeCount;
        result = 31 * result + (mPackageName != null ? mPackageName.hashCode() : 0);
        result = 31 * result + (mActivityName != null ? mActivityName.hashCode() : 0);
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        result = 31 * result + (mBadgeDrawableResName != null ? mBadgeDrawableResName.hashCode() : 0
        );
        return result;
    }

    @Override
    public final String toString() {
        return "BadgeData{" +
                "mBadgeType=" + mBadgeType +
                ", mBadgeCount=" + mBadgeCount +
                ", mPackageName='" + mPackageName + '\'' +
                ", mActivityName='" + mActivityName + '\'' +
                ", mUser=" + mUser +
                ", mBadgeDrawableResName='" + mBadgeDrawableResName + '\'' +
                '}';
    }
}
