package com.sonyericsson.home.data;

import android.content.Intent;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.StringUtil;

import java.util.UUID;

/**
 * Info group representation. Used to group desktop application icons.
 */
public class InfoGroup extends Info {

    private UUID mUuid;
    private String mLabel;

    @Override
    public Intent getIntent() {
        // A group has no intent and no package, so both getters always return null.
        return null;
    }

    @Override
    public String getPackageName() {
        return null;
    }

    /**
     * @param uuid Unique id identifying the group.
     * @param label Label of the group.
     */
    private InfoGroup(final UUID uuid, final String label) {
        // Private, so only the factory can set a given uuid. Public callers always get a new
        // random uuid.
        mUuid = uuid;
        mLabel = label;
    }

    /**
     * @param label Label of the group.
     */
    public InfoGroup(final String label) {
        this(UUID.randomUUID(), label);
    }

    /**
     * Change the label of the group.
     * @param label The new label.
     */
    public void setLabel(final String label) {
        mLabel = label;
    }

    /**
     * @return Label of the group.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * @return Unique id representing the group.
     */
    public UUID getUuid() {
        return mUuid;
    }

    /**
     * Identity is the uuid alone. Renaming through setLabel leaves equals and hashCode unchanged,
     * so a group stays findable in hashed collections.
     */
    @Override
    public int hashCode() {
        return mUuid == null ? 0 : mUuid.hashCode();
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
        InfoGroup other = (InfoGroup) obj;
        if (mUuid == null) {
            if (other.mUuid != null) {
                return false;
            }
        } else if (!mUuid.equals(other.mUuid)) {
            return false;
        }
        return true;
    }

    /**
     * Node factory for serializing this class. Uses the following fields:
     * <ul>
     * <li>KEY_VERSION: version, so it is possible to update in future revisions.</li>
     * <li>KEY_UUID: unique id for the info group.</li>
     * <li>KEY_LABEL: label for the group.</li>
     * </ul>
     */
    public static class InfoGroupFactory extends NodeFactory {

        private static final int VERSION = 2;
        private static final String KEY_VERSION = "version";
        private static final String KEY_UUID = "uuid";
        private static final String KEY_LABEL = "label";

        @Override
        public Object fromNode(final Node node) {
            // The uuid key is required and must parse, otherwise UUID.fromString throws.
            UUID uuid = UUID.fromString(node.getString(KEY_UUID));
            // Labels are written with encodeSafeString and must be read back with
            // decodeSafeString. Keep the two calls paired.
            String label = StringUtil.decodeSafeString(node.getString(KEY_LABEL));
            return new InfoGroup(uuid, label);
        }

        @Override
        public Node toNode(final Object obj) {
            InfoGroup infoGroup = (InfoGroup)obj;
            Node node = new Node();
            node.put(KEY_VERSION, VERSION);
            node.put(KEY_UUID, infoGroup.mUuid.toString());
            node.put(KEY_LABEL, StringUtil.encodeSafeString(infoGroup.mLabel));
            return node;
        }
    }
}
