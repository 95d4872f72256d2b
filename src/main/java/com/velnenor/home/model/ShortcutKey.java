/*
 * Value key that identifies a shortcut by id, package name and user. It can be built from a
 * platform ShortcutInfo or from a ShortcutItem, so the two can be matched in hash-based
 * collections.
 */
package com.velnenor.home.model;

import android.annotation.TargetApi;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.os.UserHandle;

import com.velnenor.home.data.ShortcutItem;

/**
 * Simple class to facilitate keeping track of ShortcutItems.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class ShortcutKey {

    public final String id;
    public final String packageName;
    public final UserHandle user;

    /**
     * ShortcutInfo needs API 25, which the class-level TargetApi of O covers.
     */
    public ShortcutKey(ShortcutInfo shortcutInfo) {
        id = shortcutInfo.getId();
        packageName = shortcutInfo.getPackage();
        user = shortcutInfo.getUserHandle();
    }

    public ShortcutKey(ShortcutItem item) {
        this.id = item.mId;
        this.packageName = item.mPackageName;
        this.user = item.mUser;
    }

    /**
     * Two keys are equal only when id, package name and user all match. All three fields are
     * dereferenced, so a key with a null field throws NullPointerException here and in hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ShortcutKey otherKey = (ShortcutKey) obj;
        return id.equals(otherKey.id)
                && packageName.equals(otherKey.packageName)
                && user.equals(otherKey.user);
    }

    @Override
    public int hashCode() {
        // Combines the three hashes with the usual 31 multiplier, so keys that are equal under
        // equals always get the same hash.
        int result = id.hashCode();
        result = 31 * result + packageName.hashCode();
        result = 31 * result + user.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ShortcutKey{");
        sb.append("id='").append(id).append('\'');
        sb.append(", packageName='").append(packageName).append('\'');
        sb.append(", user=").append(user);
        sb.append('}');
        return sb.toString();
    }
}
