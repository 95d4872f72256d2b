/*
 * Wraps a single map key so that it can be stored as a node whose only child is the key, tagged
 * with its runtime class. The factory writes a version-1 node holding that child and reads the key
 * back from the first child.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

import java.util.List;

public class KeyObject {
    public Object key;

    public static class KeyObjectFactory extends NodeFactory {
        private static final int VERSION = 1;
        private static final String KEY_VERSION = "version";

        @Override
        public Object fromNode(Node node) {
            List<Node.Child> children = node.getChildren();
            KeyObject keyObject = new KeyObject();
            // The node must hold at least one child; unlike ValueObjectFactory, this method
            // expects a key to be present.
            Node.Child child = children.get(0);
            keyObject.key = NodeManager.fromNode(child.clazz, child.node);
            return keyObject;
        }

        @Override
        public Node toNode(Object object) {
            KeyObject keyObject = (KeyObject) object;
            Node node = new Node();
            node.put(KEY_VERSION, VERSION);
            // The key must be non-null here, since getClass() is called on it.
            node.addChild(keyObject.key.getClass(), NodeManager.toNode(keyObject.key));
            return node;
        }
    }
}
