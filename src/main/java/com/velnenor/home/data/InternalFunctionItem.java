package com.velnenor.home.data;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import com.sonyericsson.home.R;

/**
 * An item representing an internal action.
 */
public class InternalFunctionItem extends Item {
    /**
     * The type string for app tray item
     */
    private static final String TYPE_APPTRAY = "apptray";

    /**
     * The name of this Item's type. (E.g. TYPE_APPTRAY.)
     */
    public final String mType;

    /**
     * The context that created this Item.
     */
    public final Context mContext;

    /**
     * The icon resource id for this Item.
     */
    public int mIconResourceId;

    /**
     * The label resource id for this Item.
     */
    public int mLabelResourceId;

    /**
     * The packagename for this item
     */
    private final String mPackageName;

    /**
     * The user owning the process that created this Item.
     */
    private final UserHandle mUser;

    /**
     * Create a new InternalFunctionItem.
     * @param type the type
     * @param context the creation context
     * @throws IllegalArgumentException if the type is not supported.
     */
    public InternalFunctionItem(String type, Context context) throws IllegalArgumentException {
        // Only the app tray type is accepted. Any other value, including null, throws.
        if (!TYPE_APPTRAY.equals(type)) {
            throw new IllegalArgumentException("Type: \"" + type + "\" is not supported.");
        }
        // The item carries this app's own package name taken from the context.
        mPackageName = context.getPackageName();
        mType = type;
        mUser = Process.myUserHandle();
        mContext = context;

        // Always true after the check above. Each supported type sets its label and icon resources
        // here.
        if (TYPE_APPTRAY.equals(mType)) {
            mLabelResourceId = R.string.home_action_bar_option_app_tray_txt;
            mIconResourceId = R.drawable.home_apptray_normal;
        }
    }

    /**
     * The copy constructor, creates a new InternalFunctionItem with the same content as the other
     * function item.
     * @param other the item to copy.
     */
    public InternalFunctionItem(InternalFunctionItem other) {
        super(other);
        mLabelResourceId = other.mLabelResourceId;
        mIconResourceId = other.mIconResourceId;
        mPackageName = other.mPackageName;
        mType = other.mType;
        mUser = other.mUser;
        // The copy shares the same context reference.
        mContext = other.mContext;
    }

    @Override
    public final Item create() {
        return new InternalFunctionItem(this);
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }

    /**
     *
     * @param type the type to check
     * @return whether or not an item of the passed type is supported
     */
    public static boolean isTypeSupported(String type) {
        // Same rule as the constructor, so callers can test first instead of catching the
        // exception.
        return TYPE_APPTRAY.equals(type);
    }

    /**
     * Perform the action represented by this Item
     */
    public static void doAction() {
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final String getClassName() {
        return null;
    }

    @Override
    public final Intent getIntent() {
        return null;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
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

        // Equality uses only the type. hashCode also mixes in package and user, which come from
        // this process for every instance.
        InternalFunctionItem other = (InternalFunctionItem) obj;
        return mType.equals(other.mType);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        result = prime * result + mPackageName.hashCode();
        result = prime * result + mType.hashCode();
        result = prime * result + ((mUser != null) ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public final boolean isRemovable() {
        // The app tray entry can never be removed.
        return false;
    }
}
