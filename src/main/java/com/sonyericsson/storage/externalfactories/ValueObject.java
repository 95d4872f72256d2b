/*
 * Wraps a single value, which may be null, so that it can be stored as a node whose only child is
 * the value, tagged with its runtime class. The factory writes a version-1 node and omits the
 * child when the value is null. Reading a node with no children therefore yields a wrapper holding
 * null.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

import java.util.List;

public class ValueObject {
    public Object value;

    public static class ValueObjectFactory extends NodeFactory {
        private static final int VERSION = 1;
        private static final String KEY_VERSION = "version";

        @Override
        public Object fromNode(Node node) {
            List<Node.Child> children = node.getChildren();
            ValueObject valueObject = new ValueObject();
            if (!children.isEmpty()) {
                Node.Child child = children.get(0);
                valueObject.value = NodeManager.fromNode(child.clazz, child.node);
            }
            return valueObject;
        }

        @Override
        public Node toNode(Object object) {
            ValueObject valueObject = (ValueObject) object;
            Node node = new Node();
            node.put(KEY_VERSION, VERSION);
            // Skipping the child for a null value avoids calling getClass() on null, and it is how
            // null list elements and null map values are encoded.
            if (valueObject.value != null) {
                node.addChild(valueObject.value.getClass(), NodeManager.toNode(valueObject.value));
            }
            return node;
        }
    }
}
