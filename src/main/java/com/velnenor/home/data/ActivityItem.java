package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.util.HomeDebug;

/**
 * A home items representing an android activity.
 */
public class ActivityItem extends Item {

    /**
     * The packagename for this item
     */
    public final String mPackageName;

    /**
     * The name of the activity
     */
    public final String mClassName;

    /**
     * The user who owns this activity.
     */
    public final UserHandle mUser;

    /**
     * Creates a new ActivityItem
     * @param packageName the package name
     * @param className the activity name
     * @param user the user
     */
    public ActivityItem(String packageName, String className, UserHandle user) {
        // Package and class name are used unchecked in equals, hashCode and getIntent, so null is
        // rejected here. The user may still be null.
        if (packageName == null || className == null) {
            throw new IllegalArgumentException();
        }
        mPackageName = packageName;
        mClassName = className;
        mUser = user;
    }

    /**
     * Creates a new ActivityItem
     * @param componentName the component name
     * @param user the user
     */
    public ActivityItem(ComponentName componentName, UserHandle user) {
        this(componentName.getPackageName(), componentName.getClassName(), user);
    }

    /**
     * Creates a new ActivityItem
     * @param packageName the package name
     * @param className the activity name
     */
    public ActivityItem(String packageName, String className) {
        // Without an explicit user, the item belongs to the user running this process.
        this(packageName, className, Process.myUserHandle());
    }

    /**
     * Creates a new ActivityItem
     * @param componentName the component name
     */
    public ActivityItem(ComponentName componentName) {
        this(componentName, Process.myUserHandle());
    }

    /**
     * The copy constructor, used to copy an item.
     * @param other the item to copy
     */
    public ActivityItem(ActivityItem other) {
        // The superclass copy takes a fresh unique id and copies location and page view name.
        // copy() in Item puts the original id back when the same identity is wanted.
        super(other);
        mPackageName = other.mPackageName;
        mClassName = other.mClassName;
        mUser = other.mUser;
    }

    @Override
    public final Item create() {
        return new ActivityItem(this);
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
    public final UserHandle getUser() {
        return mUser;
    }

    @Override
    public final Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(mPackageName, mClassName));
        // NEW_TASK is needed when starting an activity from outside an activity context.
        // RESET_TASK_IF_NEEDED brings an existing task to its launch state instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        // Ids, location and page are not part of equality. Two items for the same activity and
        // user on different pages are equal.
        ActivityItem other = (ActivityItem) obj;
        if (!mClassName.equals(other.mClassName)) {
            return false;
        }
        if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }

        // Two null users count as equal.
        if (mUser != null) {
            return mUser.equals(other.mUser);
        }
        return other.mUser == null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        result = prime * result + mPackageName.hashCode();
        result = prime * result + mClassName.hashCode();
        // Hashes the same three fields that equals compares, so equal items hash equally.
        result = prime * result + ((mUser != null) ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName())
                .append(" [")
                .append(HomeDebug.getShortComponentString(mPackageName, mClassName))
                .append(", ")
                .append(mUser)
                .append(", ")
                .append(getPageViewLocationString())
                .append("]");
        return sb.toString();
    }
}
