/*
 * Converts one data type to a Node tree and back.
 */
package com.sonyericsson.storage;

public abstract class NodeFactory {

    public abstract Node toNode(Object data);

    public abstract Object fromNode(Node root);
    
}
