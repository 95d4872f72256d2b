/*
 * Converts a HashMap to and from a Node tree, turning every entry into an EntryObject child.
 * toNode wraps each key in a KeyObject and each value in a ValueObject before storing the pair.
 * fromNode reverses this and puts each unwrapped key and value into a fresh map; a null node or
 * one without children yields an empty map.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class HashMapFactory extends NodeFactory {
    private static final int VERSION = 1;
    private static final String KEY_VERSION = "version";

    @SuppressWarnings("unchecked")
    @Override
    public Object fromNode(Node node) {
        HashMap hashMap = new HashMap();
        if (node != null) {
            List<Node.Child> children = node.getChildren();
            if (children != null) {
                for (Node.Child child : children) {
                    EntryObject entryObject = (EntryObject) NodeManager.fromNode(child.clazz,
                            child.node);
                    // If two stored entries decode to equal keys, the later child overwrites the
                    // earlier one.
                    hashMap.put(entryObject.keyObject.key, entryObject.valueObject.value);
                }
            }
        }
        return hashMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Node toNode(Object object) {
        HashMap hashMap = (HashMap) object;
        Node node = new Node();
        node.put(KEY_VERSION, VERSION);
        Iterator iterator = hashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            EntryObject entryObject = new EntryObject();
            entryObject.keyObject = new KeyObject();
            // Keys must be non-null, because KeyObjectFactory calls getClass() on them; null
            // values are allowed, because ValueObjectFactory then writes no child.
            entryObject.keyObject.key = entry.getKey();
            entryObject.valueObject = new ValueObject();
            entryObject.valueObject.value = entry.getValue();
            node.addChild(EntryObject.class, NodeManager.toNode(entryObject));
        }
        return node;
    }
}
