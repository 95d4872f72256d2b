/*
 * Pairs a map key with its value for storage, each held in its own wrapper. The nested factory
 * writes a version-1 node with a KeyObject child and then a ValueObject child. It reads each one
 * back by asking for the first child of that wrapper class, so the two are told apart by class
 * rather than by position.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

public class EntryObject {
    public KeyObject keyObject;
    public ValueObject valueObject;

    public static class EntryObjectFactory extends NodeFactory {
        private static final int VERSION = 1;
        private static final String KEY_VERSION = "version";

        @Override
        public Object fromNode(Node node) {
            KeyObject keyObject = (KeyObject) NodeManager.fromNode(KeyObject.class, node
                    .getFirstChild(KeyObject.class));
            ValueObject valueObject = (ValueObject) NodeManager.fromNode(ValueObject.class, node
                    .getFirstChild(ValueObject.class));
            EntryObject entryObject = new EntryObject();
            entryObject.keyObject = keyObject;
            entryObject.valueObject = valueObject;
            return entryObject;
        }

        @Override
        public Node toNode(Object object) {
            EntryObject entryObject = (EntryObject) object;
            Node node = new Node();
            node.put(KEY_VERSION, VERSION);
            // Both wrappers must be non-null here, since their classes are taken with getClass().
            node.addChild(entryObject.keyObject.getClass(),
                    NodeManager.toNode(entryObject.keyObject));
            node.addChild(entryObject.valueObject.getClass(),
                    NodeManager.toNode(entryObject.valueObject));
            return node;
        }
    }
}
