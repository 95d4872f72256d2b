/*
 * Converts a LinkedList to and from a Node tree with one child per element, each tagged with the
 * element's runtime class. PagedListFactory reads version-1 pages under the LinkedList class.
 * fromNode appends each decoded child to a fresh list.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class LinkedListFactory extends NodeFactory {
    private static final int VERSION = 1;
    private static final String KEY_VERSION = "version";

    @SuppressWarnings("unchecked")
    @Override
    public Object fromNode(Node node) {
        LinkedList list = new LinkedList();
        if (node != null) {
            List<Node.Child> children = node.getChildren();
            if (children != null) {
                for (Node.Child child : children) {
                    Object value = NodeManager.fromNode(child.clazz, child.node);
                    list.add(value);
                }
            }
        }
        // A null node, or a node without children, gives an empty list rather than null.
        return list;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Node toNode(Object object) {
        LinkedList list = (LinkedList) object;
        Node node = new Node();
        node.put(KEY_VERSION, VERSION);
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            // Every element must be non-null, because its class is taken with getClass().
            node.addChild(value.getClass(), NodeManager.toNode(value));
        }
        return node;
    }
}
