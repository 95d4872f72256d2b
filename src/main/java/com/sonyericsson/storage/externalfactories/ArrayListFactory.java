/*
 * Converts an ArrayList to and from a Node tree with one child per element. toNode writes version
 * 2 and wraps every element in a ValueObject. fromNode reads the version, taking 1 when the key is
 * absent: version 1 children are decoded as the elements themselves, and version 2 children are
 * unwrapped from their ValueObject.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

import java.util.ArrayList;
import java.util.List;

public class ArrayListFactory extends NodeFactory {
    private static final int VERSION = 2;
    private static final String KEY_VERSION = "version";

    @Override
    public Object fromNode(Node node) {
        ArrayList<Object> list = null;
        if (node != null) {
            // A node written without a version key is read as version 1, the format in which each
            // child is the element itself.
            int version = node.getInt(KEY_VERSION, 1);
            list = new ArrayList<Object>();
            List<Node.Child> children = node.getChildren();
            if (children != null) {
                for (Node.Child child : children) {
                    if (version == 1) {
                        Object value = NodeManager.fromNode(child.clazz, child.node);
                        list.add(value);
                    } else {
                        // A ValueObject written for a null element has no child and decodes to
                        // null, so null elements survive the round trip.
                        ValueObject v = (ValueObject) NodeManager.fromNode(child.clazz, child.node);
                        list.add(v.value);
                    }
                }
            }
        }
        // A null node gives null, but a node with no children gives an empty list.
        return list;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Node toNode(Object object) {
        ArrayList list = (ArrayList) object;
        Node node = new Node();
        node.put(KEY_VERSION, VERSION);
        for (Object o: list) {
            ValueObject v = new ValueObject();
            v.value = o;
            node.addChild(ValueObject.class, NodeManager.toNode(v));
        }
        return node;
    }
}
