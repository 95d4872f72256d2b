/*
 * Converts a HashSet to and from a Node tree, storing each element directly as a child tagged with
 * its own runtime class. fromNode decodes every child and adds it to a new set. A null node or one
 * without children yields an empty set.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("rawtypes")
public class HashSetFactory extends NodeFactory {
    private static final int VERSION = 1;
    private static final String KEY_VERSION = "version";

    @SuppressWarnings("unchecked")
    @Override
    public Object fromNode(Node node) {
        HashSet set = new HashSet();
        if (node != null) {
            List<Node.Child> children = node.getChildren();
            if (children != null) {
                for (Node.Child child : children) {
                    Object value = NodeManager.fromNode(child.clazz, child.node);
                    // Children that decode to equal values collapse into a single element.
                    set.add(value);
                }
            }
        }
        return set;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Node toNode(Object object) {
        HashSet set = (HashSet) object;
        Node node = new Node();
        node.put(KEY_VERSION, VERSION);
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            // Every element must be non-null, since its class is taken with getClass(); unlike in
            // ArrayListFactory, elements are not wrapped in a ValueObject.
            node.addChild(value.getClass(), NodeManager.toNode(value));
        }
        return node;
    }
}
