/*
 * Stores a UUID as its standard text form under the "uuid" key and parses it back with
 * UUID.fromString. That call throws IllegalArgumentException when the stored text is not a valid
 * UUID.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;

import java.util.UUID;

public class UUIDFactory extends NodeFactory {
    private static final String KEY_UUID = "uuid";

    @Override
    public Object fromNode(Node node) {
        return UUID.fromString(node.getString(KEY_UUID));
    }

    @Override
    public Node toNode(Object object) {
        UUID uuid = (UUID) object;
        Node node = new Node();
        node.put(KEY_UUID, uuid.toString());
        return node;
    }

}
