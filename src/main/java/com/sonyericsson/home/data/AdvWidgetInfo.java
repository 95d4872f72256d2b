package com.sonyericsson.home.data;

import android.content.Intent;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

import java.util.HashMap;
import java.util.UUID;

/**
 * Meta data about an advanced widget.
 */
public class AdvWidgetInfo extends Info {

    private final UUID mAdvWidgetId;
    private final String mPackageName;
    private final String mClassName;

    /**
     * Map with customization data. Key, value pairs of arbitrary strings.
     */
    private final HashMap<String, String> mCustomizationMap;

    /**
     * Creates a new instance.
     *
     * @param packageName Package identifier.
     * @param id Adv Widget identifier.
     */
    public AdvWidgetInfo(final String packageName, final UUID id) {
        this(packageName, null, id, null);
    }

    /**
     * Creates a new instance.
     *
     * @param packageName Package identifier.
     * @param id Adv Widget identifier.
     * @param className Adv Widget config class name.
     */
    public AdvWidgetInfo(final String packageName, final String className, final UUID id) {
        this(packageName, className, id, null);
    }

    /**
     * Creates a new instance.
     *
     * @param packageName Package identifier.
     * @param className Adv Widget config class name.
     * @param id Adv Widget identifier.
     * @param customizationMap Key, value pairs of arbitrary strings.
     */
    public AdvWidgetInfo(final String packageName, final String className, final UUID id,
            HashMap<String, String> customizationMap) {
        mAdvWidgetId = id;
        mPackageName = packageName;
        mClassName = className;
        // An empty map is stored as null, so getCustomization never returns an empty map and
        // toNode needs only a null check. A non-empty map is kept by reference, not copied.
        mCustomizationMap = customizationMap == null || customizationMap.isEmpty()
                ? null : customizationMap;
    }

    /**
     * Returns the identifier for this widget.
     *
     * @return identifier for this widget instance.
     */
    public UUID getId() {
        return mAdvWidgetId;
    }

    /**
     * Returns a map with key, value customization pairs of string arbitrary data.
     *
     * @return map with customization data, may be null!
     */
    public HashMap<String, String> getCustomization() {
        // Returns the internal map itself. Changes made through it alter this object and what
        // toNode writes.
        return mCustomizationMap;
    }

    /**
     * Returns name of the config activity class.
     *
     * @return Name of the activity class to launch for configuration of this widget.
     */
    public String getClassName() {
        return mClassName;
    }

    @Override
    public Intent getIntent() {
        // Always null for advanced widgets.
        return null;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    /**
     * The customization map is not part of identity. Infos with the same id, class name and
     * package are equal whatever their maps hold.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mAdvWidgetId == null ? 0 : mAdvWidgetId.hashCode());
        result = prime * result + (mClassName == null ? 0 : mClassName.hashCode());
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
        AdvWidgetInfo other = (AdvWidgetInfo)obj;
        if (mAdvWidgetId == null) {
            if (other.mAdvWidgetId != null) {
                return false;
            }
        } else if (!mAdvWidgetId.equals(other.mAdvWidgetId)) {
            return false;
        }
        if (mClassName == null) {
            if (other.mClassName != null) {
                return false;
            }
        } else if (!mClassName.equals(other.mClassName)) {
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
     * Node factory for the AdvWidgetInfo.
     * <ul>
     * <li>KEY_VERSION: version, so it is possible to update in future revisions.</li>
     * <li>KEY_ID: id (UUID) for the widget instance.</li>
     * <li>KEY_PACKAGE_NAME: package identifier.</li>
     * <li>KEY_CLASS_NAME: (optional) class name for the configuration activity for this widget.
     * Will be stored if available!</li>
     * <li>HashMap.class: (optional) HashMap with key, value string pairs for customization.</li>
     * </ul>
     */
    public static class AdvancedWidgetInfoFactory extends NodeFactory {

        private static final int VERSION = 2;
        private static final String KEY_VERSION = "version";
        private static final String KEY_ID = "id";
        private static final String KEY_PACKAGE_NAME = "package_name";
        private static final String KEY_CLASS_NAME = "class_name";

        @SuppressWarnings("unchecked")
        @Override
        public Object fromNode(Node node) {
            // The id is required and must be a valid UUID string, otherwise UUID.fromString
            // throws.
            UUID id = UUID.fromString(node.getString(KEY_ID));
            String packageName = node.getString(KEY_PACKAGE_NAME);
            // The class name is optional, because toNode writes it only when it is non-null.
            String className = node.getString(KEY_CLASS_NAME);
            HashMap<String, String> customization = null;
            // The customization map is stored as a child node keyed by HashMap.class, and only
            // when the map was non-null.
            Node customizationNode = node.getFirstChild(HashMap.class);
            if (customizationNode != null) {
                customization = (HashMap<String, String>) NodeManager.fromNode(HashMap.class, customizationNode);
            }
            return new AdvWidgetInfo(packageName, className, id, customization);
        }

        @Override
        public Node toNode(Object object) {
            AdvWidgetInfo info = (AdvWidgetInfo)object;
            Node node = new Node();
            node.put(KEY_VERSION, VERSION);
            // mAdvWidgetId must be non-null here. Its string form is what fromNode parses back.
            node.put(KEY_ID, info.mAdvWidgetId.toString());
            node.put(KEY_PACKAGE_NAME, info.mPackageName);

            String className = info.getClassName();
            if (className != null) {
                node.put(KEY_CLASS_NAME, info.getClassName());
            }

            if (info.mCustomizationMap != null) {
                Node cNode = NodeManager.toNode(info.mCustomizationMap);
                node.addChild(HashMap.class, cNode);
            }

            return node;
        }
    }
}
