package com.sonyericsson.home.layer.desktop;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.AdvWidgetInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.ShortcutInfo;
import com.sonyericsson.home.data.WidgetInfo;
import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

/**
 * DesktopItem is an item object for desktop layer. each DesktopItem has one
 * of the following objects:
 * ActivityInfo, ShortcutInfo, InfoGroup, WidgetInfo, AdvWidgetInfo
 *
 * Each DesktopItem has a DesktopRect which defines its row, col, rowSpan,
 * colSpan and the pane it is placed on.
 */
public class DesktopItem {
    /**
     * Either field may be null when built with one of the partial constructors.
     */
    private Info mInfo;
    private DesktopRect mLocation;

    /**
     * Constructor
     */
    public DesktopItem() {
        super();
    }

    /**
     * Constructor
     *
     * @param location the location of the item
     */
    public DesktopItem(DesktopRect location) {
        super();
        mLocation = location;
    }

    /**
     * Constructor
     *
     * @param info Info object
     */
    public DesktopItem(Info info) {
        super();
        mInfo = info;
    }

    /**
     * Constructor
     *
     * @param info Info object
     * @param location the location of the item
     */
    public DesktopItem(Info info, DesktopRect location) {
        super();
        mInfo = info;
        mLocation = location;
    }

    /**
     * Set location
     *
     * @param location
     *            the location of the item
     */
    public void setLocation(DesktopRect location) {
        mLocation = location;
    }

    /**
     * Get location
     *
     * @return location
     */
    public DesktopRect getLocation() {
        return mLocation;
    }

    /**
     * Set info
     *
     * @param info
     *            Info object
     */
    public void setInfo(Info info) {
        mInfo = info;
    }

    /**
     * Get info
     *
     * @return info Info object
     */
    public Info getInfo() {
        return mInfo;
    }

    /**
     * NodeFactory class for DesktopItem
     */
    public static class DesktopItemFactory extends NodeFactory {

        /**
         * The version is written by toNode but never read by fromNode.
         */
        private static final String KEY_VERSION = "version";
        private static final int VERSION = 1;
        /**
         * The array order decides which child fromNode picks when a node holds more than one type.
         * Only these exact classes can be read back.
         */
        private static final Class<?>[] SUPPORTED_ITEM_CLASS_TYPES = new Class<?>[] {
                ActivityInfo.class, ShortcutInfo.class, InfoGroup.class, WidgetInfo.class,
                AdvWidgetInfo.class
        };

        /**
         * Constructor
         */
        public DesktopItemFactory() {
            super();
        }

        @Override
        public Object fromNode(Node node) {
            Info info = null;
            // The loop stops at the first supported type found. If none is present, the item is
            // created with a null info.
            for (int i = 0; (i < SUPPORTED_ITEM_CLASS_TYPES.length) && (info == null); i++) {
                Node itemChild = node.getFirstChild(SUPPORTED_ITEM_CLASS_TYPES[i]);
                if (itemChild != null) {
                    info = (Info) NodeManager.fromNode(SUPPORTED_ITEM_CLASS_TYPES[i], itemChild);
                }
            }

            Class<DesktopRect> desktopRectClass = DesktopRect.class;
            Node desktopRectChild = node.getFirstChild(DesktopRect.class);
            DesktopRect desktopRect =
                (DesktopRect) NodeManager.fromNode(desktopRectClass, desktopRectChild);
            return new DesktopItem(info, desktopRect);
        }

        @Override
        public Node toNode(Object object) {
            DesktopItem layerItem = (DesktopItem) object;
            Node node = new Node();
            node.put(KEY_VERSION, VERSION);
            node.addChild(DesktopRect.class, NodeManager.toNode(layerItem.mLocation));
            // The child is keyed by the runtime class of the info. A subclass not listed in
            // SUPPORTED_ITEM_CLASS_TYPES would be written but never found by fromNode. mInfo must
            // be non-null here.
            node.addChild(layerItem.mInfo.getClass(), NodeManager.toNode(layerItem.mInfo));
            return node;
        }

    }

}
