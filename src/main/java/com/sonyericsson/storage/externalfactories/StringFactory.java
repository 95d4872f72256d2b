/*
 * Stores a String in a Node under the single "string" key, with no version key; fromNode returns
 * whatever getString yields for that key.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;

public class StringFactory extends NodeFactory {
    private static final String KEY_STRING = "string";

    @Override
    public Object fromNode(Node node) {
        return node.getString(KEY_STRING);
    }

    @Override
    public Node toNode(Object object) {
        Node node = new Node();
        node.put(KEY_STRING, (String) object);
        return node;
    }
}
