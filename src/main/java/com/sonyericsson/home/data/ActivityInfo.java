package com.sonyericsson.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;

/**
 * Class representing a specific activity. The object of this class has enough data to launch the activity.
 */
public class ActivityInfo extends Info {
    /**
     * Three-state sharable flag. SHARABLE_INVALID means the share info was never set, so toNode
     * does not write it and isShareInfoInitialized reports false.
     */
    private static final int SHARABLE_INVALID = -1;
    private static final int SHARABLE_NO = 0;
    private static final int SHARABLE_YES = 1;

    private final String mPackageName;
    private final String mName;
    private int mSharable = SHARABLE_INVALID;

    /**
     * Construct a new object from the specified package name and activity name strings. The
     * constructed object will hold reference to the specified strings.
     * @param packageName the package of the activity.
     * @param name the activity name of the activity.
     */
    public ActivityInfo(final String packageName, final String name) {
        this(packageName, name, SHARABLE_INVALID);
    }

    /**
     * Construct a new object from the specified package name, activity name and sharable info.
     * @param packageName the package of the activity.
     * @param name the activity name of the activity.
     * @param sharable is this activity description sharable.
     */
    public ActivityInfo(final String packageName, final String name, int sharable) {
        // Both names are required: they form the component in getIntent and the identity in equals
        // and hashCode. A stored node that lacks either key fails here.
        if (packageName == null || name == null) {
            throw new IllegalArgumentException();
        }
        mPackageName = packageName;
        mName = name;
        mSharable = sharable;
    }

    /**
     * Create a new {@link ActivityInfo} from the {@link ResolveInfo} specified.
     * @param info the activity resolver information.
     */
    public ActivityInfo(final ResolveInfo info) {
        // mSharable keeps its field initializer SHARABLE_INVALID, so share info from a ResolveInfo
        // stays uninitialized until setSharable is called.
        mPackageName = info.activityInfo.packageName;
        mName = info.activityInfo.name;
    }

    /**
     * Copy constructor.
     * @param other the {@link ActivityInfo} to copy.
     */
    public ActivityInfo(final ActivityInfo other) {
        mPackageName = other.mPackageName;
        mName = other.mName;
        mSharable = other.mSharable;
    }

    /**
     * Returns the package name of the activity represented by this object.
     * @return package name
     */
    @Override
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Returns the name of the activity represented by this object.
     * @return activity name
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns false both for SHARABLE_NO and for the uninitialized state. Use
     * isShareInfoInitialized to tell them apart.
     */
    public boolean isSharable() {
        return mSharable == SHARABLE_YES;
    }

    public boolean isShareInfoInitialized() {
        return mSharable != SHARABLE_INVALID;
    }

    public void setSharable(boolean sharable) {
        mSharable = sharable ? SHARABLE_YES : SHARABLE_NO;
    }

    @Override
    public Intent getIntent() {
        // Main action, launcher category and these flags start the activity the way a launcher tap
        // does. An existing task of the app is brought forward rather than a new one stacked.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(mPackageName, mName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Only the activity name and package count. Two objects that differ only in sharable state are
     * equal and hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mName == null ? 0 : mName.hashCode());
        result = prime * result + (mPackageName == null ? 0 : mPackageName.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        ActivityInfo other = (ActivityInfo) obj;
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mPackageName == null) {
            if (other.mPackageName != null) {
                return false;
            }
        } else if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        return true;
    }

    /**
     * Create a new {@link ActivityInfo}, based on the specified {@link ShortcutInfo}.
     * @param info the {@link ShortcutInfo} to create activity from.
     * @return the activity, or null if it was not possible.
     */
    public static final ActivityInfo fromShortcutInfo(final ShortcutInfo info) {
        // Returns null when the shortcut has no package name, no intent, no launcher category, or
        // no component class. The package comes from the shortcut, while the class comes from the
        // intent's component.
        ActivityInfo returnValue = null;
        String packageName = info.getPackageName();
        if (packageName != null) {
            Intent intent = info.getIntent();
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                ComponentName componentName = intent.getComponent();
                if (componentName != null) {
                    String className = componentName.getClassName();
                    if (className != null) {
                        returnValue = new ActivityInfo(packageName, className);
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Node factory for serializing {@link ActivityInfo} instances.
     */
    public static class ActivityInfoFactory extends NodeFactory {

        private static final int VERSION = 1;
        private static final String KEY_VERSION = "version";
        private static final String KEY_PACKAGE_NAME = "packagename";
        private static final String KEY_NAME = "name";
        private static final String KEY_SHARABLE = "sharable";

        @Override
        public Object fromNode(final Node node) {
            String packageName = node.getString(KEY_PACKAGE_NAME);
            String name = node.getString(KEY_NAME);
            // A missing key yields SHARABLE_INVALID, which matches toNode leaving the key out when
            // share info is uninitialized.
            int sharable = node.getInt(KEY_SHARABLE, SHARABLE_INVALID);
            return new ActivityInfo(packageName, name, sharable);
        }

        @Override
        public Node toNode(final Object obj) {
            ActivityInfo activityInfo = (ActivityInfo) obj;
            Node node = new Node();
            node.put(KEY_VERSION, VERSION);
            node.put(KEY_PACKAGE_NAME, activityInfo.mPackageName);
            node.put(KEY_NAME, activityInfo.mName);
            if (activityInfo.isShareInfoInitialized()) {
                node.put(KEY_SHARABLE, activityInfo.mSharable);
            }
            return node;
        }
    }

}
