package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.bitmap.BitmapUtils;

/**
 * Represents a shortcut that is launched with an intent.
 * <p>
 * Normally the parameters for instantiating this class is just the label and the intent.
 * This will then instantiate an object with those properties. If instead the id parameter
 * is set, then the instantiated object will represent a server shortcut (as opposed to an
 * ordinary Android shortcut), which only consists of a package name and id.
 * <p>
 * Old saved shortcuts that have label and intent will be handled with the isValidLegacyShortcut
 * method. New server shortcuts have a different layout and must go through isValidShortcut.
 */
public class ShortcutItem extends Item {
/**
 * ShortcutItem can also be constructed from an intent.
 */
public Intent mIntent;
    public String mId;
    public UserHandle mUser;
    private String mIntentUri;
    public long mImageChecksum;
public String mLabel;
    public String mPackageName;
    public String mIconResourceName;
    public String mPackageResourceName;
    public Bitmap mImage;


    /**
     * Creates an item that will launch with the {@link Intent#ACTION_VIEW} action.
     *
     * @param packageName the name of the package of the component to launch.
     * @param label the label for this item.
     * @param intent the intent builder.
     */
    public ShortcutItem(final String packageName, final String label, final Intent intent) {
        // An intent-based legacy shortcut, always run as the current process user.
        init(packageName, label, intent, null, Process.myUserHandle());
    }

    /**
     * Creates an item that was obtained from ShortcutService.
     *
     * @param packageName the name of the package of the component to launch.
     * @param id the id of the shortcut, only unique within the package in which it
     *          was created.
     * @param user the user this shortcut should be launched as.
     */
    public ShortcutItem(String packageName, String id, UserHandle user) {
        // A server shortcut has no intent. init stores its label as an empty string.
        init(packageName, null, null, id, user);
    }

    /**
     * Clones an object of this class.
     *
     * @param item the object to clone.
     */
    private ShortcutItem(ShortcutItem item) {
        super(item);
        init(item.mPackageName, item.mLabel, item.mIntent, item.mId, item.mUser);
        mIconResourceName = item.mIconResourceName;
        mPackageResourceName = item.mPackageResourceName;
        // The bitmap is copied, as an immutable bitmap, so the clone and the source never share
        // one pixel buffer.
        mImage = item.mImage != null ? item.mImage.copy(item.mImage.getConfig(), false) : null;
        mImageChecksum = item.mImageChecksum;
        mUser = item.mUser;
    }

    @Override
    public final Item create() {
        return new ShortcutItem(this);
    }

    public final void setShortcutData(Bitmap bitmap, String packageResourceName,
            String iconResourceName) {
        mImage = bitmap;
        // The checksum lets equals and hashCode compare images without comparing pixels. No bitmap
        // gives 0.
        mImageChecksum = mImage != null ? BitmapUtils.computeBitmapChecksum(mImage) : 0;
        mPackageResourceName = packageResourceName;
        mIconResourceName = iconResourceName;
    }

    @Override
    public final boolean supportsSimpleCreate() {
        return true;
    }

    /**
     * These are the intents that init gives the new-task and reset-task flags.
     */
    public final boolean isLauncherShortcut() {
        return mIntent != null && mIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(mIntent.getAction());
    }

    @Override
    public final Intent getIntent() {
        // A copy is returned so callers cannot change the stored intent and leave mIntentUri out
        // of date.
        return mIntent == null ? null : new Intent(mIntent);
    }

    @Override
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    public final UserHandle getUser() {
        return mUser;
    }

    @Override
    public final String getClassName() {
        if (mIntent != null) {
            ComponentName component = mIntent.getComponent();
            if (component != null) {
                return component.getClassName();
            }
        }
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

        ShortcutItem that = (ShortcutItem) o;

        // The image is compared through its checksum and the intent through its URI string.
        // mIntent itself is never compared.
        if (mImageChecksum != that.mImageChecksum) {
            return false;
        }
        if (mPackageName != null ? !mPackageName.equals(that.mPackageName) : that.mPackageName !=
                null) {
            return false;
        }
        if (mLabel != null ? !mLabel.equals(that.mLabel) : that.mLabel != null) {
            return false;
        }
        if (mIntentUri != null ? !mIntentUri.equals(that.mIntentUri) : that.mIntentUri != null) {
            return false;
        }
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) {
            return false;
        }
        if (mPackageResourceName != null ? !mPackageResourceName.equals(that
                .mPackageResourceName) : that.mPackageResourceName != null) {
            return false;
        }
        if (mIconResourceName != null ? !mIconResourceName.equals(that.mIconResourceName) :
                that.mIconResourceName != null) {
            return false;
        }
        if (mUser != null) {
            return mUser.equals(that.mUser);
        } else {
            return that.mUser == null;
        }
    }

    @Override
    public int hashCode() {
        int result = mPackageName != null ? mPackageName.hashCode() : 0;
        result = 31 * result + (mLabel != null ? mLabel.hashCode() : 0);
        result = 31 * result + (mIntentUri != null ? mIntentUri.hashCode() : 0);
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        // The 64-bit checksum is folded to an int by XOR-ing its high and low halves.
        // mPackageResourceName is left out, which still keeps equal items at equal hashes.
        result = 31 * result + (int) (mImageChecksum ^ (mImageChecksum >>> 32));
        result = 31 * result + (mIconResourceName != null ? mIconResourceName.hashCode() : 0);
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + "\nlabel=" + mLabel + ", packageName=" + mPackageName +
                "\nintent=" + mIntent +
                "\npackageResourceName=" + mPackageResourceName +
                ", iconResourceName=" + mIconResourceName;
    }

    /**
     * Initializes this shortcut.
     *
     * @param packageName the package name of this shortcut. Which can be overridden if
     *          it is decided by the intent.
     * @param label the label of the shortcut.
     * @param intent the intent of this shortcut.
     * @param id the id given by the server if this is a server shortcut.
     * @param user the user to start this shortcut.
     */
    private void init(String packageName, String label, Intent intent, String id, UserHandle user) {
        String pkg = packageName;
        // The package comes from the intent's component first, then the intent's package, and only
        // then from the packageName argument.
        if (intent != null) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName() != null) {
                pkg = component.getPackageName();
            } else if (intent.getPackage() != null) {
                pkg = intent.getPackage();
            }
        }
        mPackageName = pkg;
        // mLabel is never null after this.
        mLabel = label != null ? label : "";
        if (intent != null) {
            // The intent is copied so later changes by the caller do not reach this item.
            Intent copy = new Intent(intent);
            if (copy.getAction() == null) {
                // An intent with no action is launched as a view.
                copy.setAction(Intent.ACTION_VIEW);
            } else if (copy.getAction().equals(Intent.ACTION_MAIN) && copy.getCategories() != null
                    && copy.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                // Launcher intents start in their own task and bring an existing task to the
                // front.
                copy.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mIntent = copy;
            // The URI is taken from the final copy, including any added action and flags, because
            // equals and hashCode rely on it.
            mIntentUri = mIntent.toUri(0);
        }
        mId = id;
        mUser = user;
    }

    /**
     * Used to check what sort of shortcut this is. This refers to the old shortcut system,
     * in which the shortcuts had to be in a separate spread in Home, and they were launched with
     * a shortcut icon on the workspace.
     *
     * @return {@code true} if it is a launcher shortcut, {@code false} otherwise.
     */
    public final boolean isValidLegacyShortcut() {
        // mLabel is never null after init, so this only needs no server id and an intent.
        return mId == null && getIntent() != null && mLabel != null;
    }

    /**
     * Used to check what sort of shortcut this is. This refers to the new server shortcut
     * system, in which the shortcuts lives on the workspace, just like any other item, and you
     * tap them directly, rather than tapping a shortcut icon.
     *
     * @return {@code true} if it is a server shortcut, {@code false} otherwise.
     */
    public final boolean isValidShortcut() {
        // A server shortcut is identified by its id and package and must have no intent.
        return mId != null && mPackageName != null && getIntent() == null;
    }
}
