/*
 * Holds parsed shortcut settings in one of two forms: a legacy shortcut driven by an intent, or a
 * shortcut identified by an id and a package with no intent. The constructor also splits the
 * package prefix out of an icon resource name. Validity accepts exactly one form, and equality and
 * hash add all six shortcut fields to the base comparison.
 */
package com.velnenor.home.configuration.parser;

import android.content.Intent;

import com.velnenor.home.data.ItemLocation;

/**
 * Configuration parameters for a shortcut.
 */
public final class ShortcutItemConfigData extends ItemConfigData {

    public final String mId;

    public final String mPackageName;

    public final String mName;

    public final String mIconResourceName;

    public final String mIconResourcePackageName;

    public final String mIconImageUri;

    public ShortcutItemConfigData(ItemLocation itemLocation, String layer, Intent intent, String name,
            String iconResource, String iconBitmap, String id, String packageName) {
        super(itemLocation, layer, null, intent);
        mPackageName = packageName;
        mId = id;
        mName = name;
        mIconResourceName = iconResource;
        // The resource name is read as package:name, and the text before the first colon becomes
        // the icon package. For example, "com.example:drawable/icon" gives "com.example", while a
        // name with no colon gives null.
        if (iconResource != null) {
            int indexOfPackageName = iconResource.indexOf(':');
            mIconResourcePackageName = (indexOfPackageName != -1) ?
                    iconResource.substring(0, indexOfPackageName) : null;
        } else {
            mIconResourcePackageName = null;
        }
        mIconImageUri = iconBitmap;
    }

    @Override
    public boolean isItemConfigDataValid() {
        // Exclusive or: the two forms differ on whether mId is null, so both can never hold at
        // once, and this accepts exactly when one of them does. Location is not checked.
        return isValidLegacyShortcut() ^ isValidShortcut();
    }


    /**
     * A legacy shortcut has no id and has an intent. An icon resource is optional, but if one is
     * given it must carry a package prefix, so an icon name without a colon makes the shortcut
     * invalid.
     */
    public boolean isValidLegacyShortcut() {
        return mId == null
                && mIntent != null
                && (mIconResourceName == null || mIconResourcePackageName != null);
    }

    /**
     * A shortcut of this form needs both an id and a package, and it is rejected if an intent is
     * also present.
     */
    public boolean isValidShortcut() {
        return mId != null
                && mPackageName != null
                && mIntent == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        ShortcutItemConfigData that = (ShortcutItemConfigData) o;

        if (mId != null ? !mId.equals(that.mId) : that.mId != null) {
            return false;
        }
        if (mPackageName != null ? !mPackageName.equals(that.mPackageName) : that.mPackageName != null) {
            return false;
        }
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
            return false;
        }
        if (mIconResourceName != null ? !mIconResourceName.equals(that.mIconResourceName) : that.mIconResourceName  != null) {
            return false;
        }
        if (mIconResourcePackageName != null ? !mIconResourcePackageName.equals(that.mIconResourcePackageName) : that.mIconResourcePackageName != null) {
            return false;
        }
        return mIconImageUri != null ? mIconImageUri.equals(that.mIconImageUri) : that.mIconImageUri == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (mPackageName != null ? mPackageName.hashCode() : 0);
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mIconResourceName != null ? mIconResourceName.hashCode() : 0);
        result = 31 * result + (mIconResourcePackageName != null ? mIconResourcePackageName.hashCode() : 0);
        result = 31 * result + (mIconImageUri != null ? mIconImageUri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ShortcutItemConfigData{" +
                "mId='" + mId + '\'' +
                ", mPackageName='" + mPackageName + '\'' +
                ", mName='" + mName + '\'' +
                ", mIconResourceName='" + mIconResourceName + '\'' +
                ", mIconResourcePackageName='" + mIconResourcePackageName + '\'' +
                ", mIconImageUri='" + mIconImageUri + '\'' +
                "} " + super.toString();
    }

}
