/*
 * Converts an android.graphics.Rect to and from a flat Node that holds its four edge coordinates
 * as integers under separate keys. No version key is written. On reading, any missing edge
 * defaults to 0, so a node with no keys gives a Rect with all edges at 0.
 */
package com.sonyericsson.storage.externalfactories;

import android.graphics.Rect;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;

public class RectFactory extends NodeFactory {
    private static final String KEY_RECT_LEFT = "left";
    private static final String KEY_RECT_TOP = "top";
    private static final String KEY_RECT_RIGHT = "right";
    private static final String KEY_RECT_BOTTOM = "bottom";

    @Override
    public Object fromNode(Node node) {
        Rect rect = new Rect();
        // Edges are taken as stored, with no check that left is at most right or that top is at
        // most bottom.
        rect.left = node.getInt(KEY_RECT_LEFT, 0);
        rect.top = node.getInt(KEY_RECT_TOP, 0);
        rect.right = node.getInt(KEY_RECT_RIGHT, 0);
        rect.bottom = node.getInt(KEY_RECT_BOTTOM, 0);
        return rect;
    }

    @Override
    public Node toNode(Object object) {
        Rect rect = (Rect) object;
        Node node = new Node();
        node.put(KEY_RECT_LEFT, rect.left);
        node.put(KEY_RECT_TOP, rect.top);
        node.put(KEY_RECT_RIGHT, rect.right);
        node.put(KEY_RECT_BOTTOM, rect.bottom);
        return node;
    }
}
