/*
 * Static, process-wide registry from data class to NodeFactory, used to convert objects to Node
 * trees and back.
 */
package com.sonyericsson.storage;

import java.util.HashMap;

public class NodeManager {

    private static final HashMap<Class<?>, NodeFactory> mFactories = new HashMap<Class<?>, NodeFactory>();

    public static void register(Class<?> clazz, NodeFactory factory) {
        mFactories.put(clazz, factory);
    }

    public static Node toNode(Object data) {
        // Lookup uses the exact runtime class; a subclass or unregistered class finds no factory
        // and throws NullPointerException.
        return mFactories.get(data.getClass()).toNode(data);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromNode(Class<?> clazz, Node root) {
        return (T) mFactories.get(clazz).fromNode(root);
    }
}
