package com.sonyericsson.home.layer.cui;

import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes a shortcut choice for the UI's Picker workflow.
 */
public class ShortcutInfo implements Parcelable {

    /**
     * No type (no shortcut)
     */
    public static final int TYPE_NONE = 0;

    /**
     * A shortcut
     */
    public static final int TYPE_SHORTCUT = 1;

    /**
     * An application
     */
    public static final int TYPE_APPLICATION = 2;

    /**
     * All fields are final, so an instance does not change after construction.
     */
    private final int mType;
    private final String mLabel;
    private final ResolveInfo mInfo;

    /**
     * Constructor
     *
     * @param info Resolve info for the shortcut
     * @param label Label for the shortcut, could be different from the label in the info (if not null)
     * @param type The type (one of the TYPE_ constants)
     */
    public ShortcutInfo(ResolveInfo info, String label, int type) {
        mInfo = info;
        mLabel = label;
        mType = type;
    }

    /**
     * Returns the resolve info for this shortcut.
     *
     * @return the resolve info for this shortcut.
     */
    public ResolveInfo getResolveInfo() {
        return mInfo;
    }

    /**
     * Returns the label for this shortcut.
     *
     * @return the label for this shortcut.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Returns the type of this shortcut.
     *
     * @return the type of this shortcut.
     */
    public int getType() {
        return mType;
    }

    @Override
    public int describeContents() {
        // Contents hold no file descriptors, so no flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is type, label, then resolve info. It must match the reads in the Parcel
        // constructor, or every field after a mismatch is misread.
        dest.writeInt(mType);
        dest.writeString(mLabel);
        dest.writeParcelable(mInfo, flags);
    }

    /**
     * Creates a new shortcut info instance.
     *
     * @param in Parcel to create it from
     */
    private ShortcutInfo(Parcel in) {
        mType = in.readInt();
        mLabel = in.readString();
        // The ResolveInfo class loader is passed so the nested Parcelable can be recreated when
        // reading.
        mInfo = in.readParcelable(ResolveInfo.class.getClassLoader());
    }

    /**
     * Parcelable creator
     */
    public static final Parcelable.Creator<ShortcutInfo> CREATOR =
            new Parcelable.Creator<ShortcutInfo>() {
                @Override
                public ShortcutInfo createFromParcel(Parcel in) {
                    return new ShortcutInfo(in);
                }

                @Override
                public ShortcutInfo[] newArray(int size) {
                    return new ShortcutInfo[size];
                }
            };
}
