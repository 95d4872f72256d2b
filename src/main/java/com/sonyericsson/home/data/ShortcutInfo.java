package com.sonyericsson.home.data;

import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.StringUtil;

import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Class representing a specific application shortcut.
 */
public class ShortcutInfo extends Info {
    /**
     * String constant for an unknown application title.
     */
    private static final String UNKNOWN_TITLE = "";

    private final String mLabel;
    private final Intent mIntent;
    private final String mBitmapResourceName;
    private final ShortcutIconResource mIconResource;
    private final String mBitmapPath;
    private final boolean mIsLauncherCategory;
    private final String mPackageName;

    /**
     * Constructor.
     *
     * @param label Label for the shortcut.
     * @param intent Intent to launch shortcut.
     * @param iconResource Phone resource used for icon.
     * @param bitmapResourceName Resource id when image information is stored in shared storage.
     * @param bitmapPath Local path for non-stored bitmap.
     */
    public ShortcutInfo(final String label, final Intent intent, final ShortcutIconResource iconResource,
            final String bitmapResourceName, final String bitmapPath) {
        // A null label becomes the empty UNKNOWN_TITLE, so mLabel is never null. That is why
        // equals and hashCode use it without a null check.
        mLabel = label == null ? UNKNOWN_TITLE : label;
        mIntent = intent;
        mIconResource = iconResource;
        mBitmapResourceName = bitmapResourceName;
        mBitmapPath = bitmapPath;
        String packageName = null;
        if (mIntent != null) {
            // The launcher category is read once here. Later changes to the same intent object do
            // not update it.
            mIsLauncherCategory = mIntent.hasCategory(Intent.CATEGORY_LAUNCHER);
            packageName = mIntent.getPackage();
        } else {
            mIsLauncherCategory = false;
        }
        // The package comes from the intent's explicit package, falling back to the icon
        // resource's package. With neither it stays null, and ActivityInfo.fromShortcutInfo then
        // returns null.
        if (packageName == null && mIconResource != null) {
            packageName = mIconResource.packageName;
        }
        mPackageName = packageName;
    }

    /**
     * Constructor.
     *
     * @param label Label for the shortcut.
     * @param intent Intent to launch shortcut.
     * @param iconResource Phone resource used for icon.
     * @param bitmapResourceName Resource id when image information is stored in shared storage.
     */
    public ShortcutInfo(final String label, final Intent intent, final ShortcutIconResource iconResource, final String bitmapResourceName) {
        this(label, intent, iconResource, bitmapResourceName, null);
    }

    /**
     * Constructor. Used for shortcuts holding a phone resource identifier as icon.
     *
     * @param label Label for the shortcut.
     * @param intent Intent to launch shortcut.
     * @param iconResource Phone resource used for icon.
     */
    public ShortcutInfo(final String label, final Intent intent, final ShortcutIconResource iconResource) {
        this(label, intent, iconResource, null, null);
    }

    /**
     * Constructor. Used for shortcuts referencing non-stored icons.
     *
     * @param label Label for the shortcut.
     * @param intent Intent to launch shortcut.
     * @param bitmapPath Local path for non-stored bitmap.
     */
    public ShortcutInfo(String label, Intent intent, String bitmapPath) {
        this(label, intent, null, null, bitmapPath);
    }

    /**
     * Creates a {@link ShortcutInfo} object based on the data in {@link Bundle}. Returns null
     * if the data bundle does not contain any shortcut data or if it doesn't contain the
     * necessary data.
     *
     * @param data The {@link Bundle} with the shortcut data.
     * @return A new {@link ShortcutInfo} with the data supplied in the bundle or null, depending
     *         on if the bundle contains sufficient data.
     */
    public static ShortcutInfo create(Bundle data) {
        // Returns null when the bundle has no shortcut intent. A missing title becomes the empty
        // title instead.
        Intent intent = data.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
        String title = data.getString(Intent.EXTRA_SHORTCUT_NAME);

        if (title == null) {
            // We have to supply a title
            title = UNKNOWN_TITLE;
        }
        ShortcutInfo shortcutInfo = null;

        // See if we can establish a bitmap icon
        Bitmap bitmap = null;
        Parcelable p = data.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
        if (p != null && p instanceof Bitmap) {
            bitmap = (Bitmap) p;
        }

        ShortcutIconResource iconResource = null;
        p = data.getParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

        // We are not interested in the resource unless we haven't been able
        // to establish a bitmap icon.
        if (bitmap == null && p != null && p instanceof ShortcutIconResource) {
            iconResource = (ShortcutIconResource) p;
        }

        if (intent != null) {
            // A bitmap icon gets a new unique resource name for shared storage.
            String bitmapResourceName = null;
            if (bitmap != null) {
                // Only this generated name is kept, readable through getBitmapResourceName. The
                // bitmap object itself is not passed to the constructor.
                bitmapResourceName = UUID.randomUUID().toString();
            }
            shortcutInfo = new ShortcutInfo(title, intent, iconResource, bitmapResourceName);
        }

        return shortcutInfo;
    }

    /**
     * The intent is hashed and compared with the filter methods, so its extras and flags are
     * ignored. Icon resource, bitmap name and bitmap path also do not affect equality.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mIntent == null ? 0 : mIntent.filterHashCode());
        result = prime * result + mLabel.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        ShortcutInfo other = (ShortcutInfo)obj;
        if (!mLabel.equals(other.mLabel)) {
            return false;
        }
        if (mIntent == null) {
            if (other.mIntent != null) {
                return false;
            }
        } else if (!mIntent.filterEquals(other.mIntent)) {
            return false;
        }
        return true;
    }

    /**
     * @return The label of the shortcut.
     */
    public String getLabel() {
        return mLabel;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * The bitmap resource name within shared storage. May be null if bitmap
     * resource is missing.
     *
     * @return the resource name identifying the bitmap data.
     */
    public String getBitmapResourceName() {
        return mBitmapResourceName;
    }

    /**
     * Phone resource for the icon for this shortcut.
     *
     * @return application resource for the icon, may be null.
     */
    public ShortcutIconResource getIconResource() {
        return mIconResource;
    }

    /**
     * Non-stored icon bitmap path.
     * @return null unless icon bitmap can be loaded from local storage.
     */
    public String getBitmapPath() {
        return mBitmapPath;
    }

    /**
     * Returns true if this shortcut has the launcher category.
     * @return true if shortcut has launcher category.
     */
    public boolean isLauncherCategory() {
        return mIsLauncherCategory;
    }

    /**
     * Node factory for serializing {@link ShortcutInfo} instances.
     */
    public static class ShortcutInfoFactory extends NodeFactory {

        private static final int VERSION = 1;
        private static final String KEY_VERSION = "version";
        private static final String KEY_LABEL = "label";
        private static final String KEY_INTENT = "intent";
        private static final String KEY_ICON_RESOURCE_PACKAGE_NAME = "package_name";
        private static final String KEY_ICON_RESOURCE_RESOURCE_NAME = "resource_name";
        private static final String KEY_ICON_BITMAP_PATH = "bitmap_path";

        @Override
        public Object fromNode(final Node node) {
            String label = StringUtil.decodeSafeString(node.getString(KEY_LABEL));
            Intent intent = null;
            try {
                // Pairs with toUri(0) in toNode. A malformed string leaves the intent null and the
                // shortcut is still built.
                intent = Intent.parseUri(node.getString(KEY_INTENT), 0);
            } catch (URISyntaxException e) {
                // Create null intent.
            }

            ShortcutIconResource iconResource = null;
            String packageName = node.getString(KEY_ICON_RESOURCE_PACKAGE_NAME);
            String resourceName = node.getString(KEY_ICON_RESOURCE_RESOURCE_NAME);
            String bitmapPath = node.getString(KEY_ICON_BITMAP_PATH);

            // If icon resource -> create ShortcutIconResource
            // else if stored resource name exists -> pass resource name through.
            // Storage path -> will be set as well else null.
            String bitmapResource = null;
            // A stored package name marks a phone icon resource. Without one, the same
            // resource_name key carries the shared-storage bitmap name, so package "p" with
            // resource "r" gives an icon resource, while "r" alone gives bitmap name "r".
            if (packageName != null) {
                iconResource = new ShortcutIconResource();
                iconResource.packageName = packageName;
                iconResource.resourceName = resourceName;
            } else if (resourceName != null) {
                bitmapResource = resourceName;
            }

            return new ShortcutInfo(label, intent, iconResource, bitmapResource, bitmapPath);
        }

        @Override
        public Node toNode(final Object obj) {
            ShortcutInfo shortcutInfo = (ShortcutInfo)obj;
            Node node = new Node();
            node.put(KEY_VERSION, VERSION);
            node.put(KEY_LABEL, StringUtil.encodeSafeString(shortcutInfo.getLabel()));
            // Requires a non-null intent.
            node.put(KEY_INTENT, shortcutInfo.getIntent().toUri(0));

            ShortcutIconResource iconResource = shortcutInfo.getIconResource();
            // At most one icon source is written, in priority order: icon resource, then bitmap
            // name, then bitmap path. The bitmap name shares the resource_name key, so writing
            // package_name only for icon resources is what lets fromNode tell them apart.
            if (iconResource != null) {
                node.put(KEY_ICON_RESOURCE_PACKAGE_NAME, iconResource.packageName);
                node.put(KEY_ICON_RESOURCE_RESOURCE_NAME, iconResource.resourceName);
            } else {
                String bitmapPath = shortcutInfo.getBitmapPath();
                String bitmapResourceName = shortcutInfo.getBitmapResourceName();

                // When both a bitmap name and a path exist, only the name is stored, so the path
                // does not survive a round trip.
                if (bitmapResourceName != null) {
                    node.put(KEY_ICON_RESOURCE_RESOURCE_NAME, bitmapResourceName);
                } else if (bitmapPath != null) {
                    node.put(KEY_ICON_BITMAP_PATH, bitmapPath);
                }
            }

            return node;
        }
    }
}
