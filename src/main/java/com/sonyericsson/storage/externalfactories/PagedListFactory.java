/*
 * Converts a PagedList to and from a Node tree in which each page is a child node stored under a
 * list class. toNode writes version 2, the maximum page size and one ArrayList child per page, in
 * page order. fromNode chooses the page class from the version (LinkedList for 1, ArrayList for 2)
 * and recreates the list with the stored page size. For each page child it then appends a page and
 * fills it with that child's elements.
 */
package com.sonyericsson.storage.externalfactories;

import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeFactory;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.util.PagedList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PagedListFactory extends NodeFactory {
    private static final int VERSION = 2;
    private static final String KEY_VERSION = "version";
    private static final String KEY_PAGE_SIZE = "pagesize";

    @SuppressWarnings("unchecked")
    @Override
    public Object fromNode(Node node) {
        PagedList<Object> pagedList = null;
        if (node != null) {
            // A missing version is read as 1, so older nodes have their pages looked up under
            // LinkedList.
            int version = node.getInt(KEY_VERSION, 1);
            Class pageClass;
            if (version == 1) {
                pageClass = LinkedList.class;
            } else {
                pageClass = ArrayList.class;
            }
            // When no page size is stored, Integer.MAX_VALUE is used as the limit.
            pagedList = new PagedList<Object>(node.getInt(KEY_PAGE_SIZE, Integer.MAX_VALUE));
            List<Node> children = node.getChildren(pageClass);
            if (children != null) {
                // i starts at -1 and is incremented first, so it counts children from 0; for
                // example, the third page child's elements go into page index 2.
                int i = -1;
                for (Node child : children) {
                    i++;
                    pagedList.addPageLast();
                    List<Object> chunk = (List<Object>) NodeManager.fromNode(pageClass, child);
                    for (Object object: chunk) {
                        pagedList.addToPage(i, object);
                    }
                }
            }
        }
        // A null node gives null rather than an empty PagedList.
        return pagedList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Node toNode(Object object) {
        PagedList<Object> pagedList = (PagedList<Object>) object;
        Node node = new Node();
        node.put(KEY_VERSION, VERSION);
        node.put(KEY_PAGE_SIZE, pagedList.getMaxPageSize());
        for (int i = 0; i < pagedList.getNumberOfPages(); i++) {
            // Every page must be an ArrayList at write time, matching the page class the version-2
            // read path uses.
            ArrayList list = (ArrayList) pagedList.getPage(i);
            node.addChild(ArrayList.class, NodeManager.toNode(list));
        }
        return node;
    }
}
