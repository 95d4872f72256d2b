/*
 * A tree node holding string attributes and an ordered list of children keyed by Class, with XML
 * round-tripping. Typed put and get methods store values as text and parse them back. toXml writes
 * this node's attributes, then each child as an element named by the child's fully qualified class
 * name. fromXml reverses this, loading each child tag as a class with Class.forName.
 */
package com.sonyericsson.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Node {

    /**
     * The same class may key many children; insertion order is kept and becomes the XML element
     * order.
     */
    public static class Child {
        public Class<?> clazz;
        public Node node;

        public Child(Class<?> _clazz, Node _node) {
            clazz = _clazz;
            node = _node;
        }
    }

    /**
     * A HashMap, so attribute order in the XML is undefined and a repeated key replaces the
     * earlier value.
     */
    protected final HashMap<String, String> mAttributes = new HashMap<String, String>();
    protected final ArrayList<Child> mChildList = new ArrayList<Child>();

    public void put(String key, String value) {
        mAttributes.put(key, value);
    }

    /**
     * Stores decimal text: put("n", 3) stores "3".
     */
    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    public void put(String key, long value) {
        put(key, Long.toString(value));
    }

    public void put(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    public void addChild(Class<?> key, Node value) {
        mChildList.add(new Child(key, value));
    }

    /**
     * Returns the first match in insertion order, or null when none matches.
     */
    public Node getFirstChild(Class<?> key) {
        for (Child it : mChildList) {
            if (key.equals(it.clazz))
                return it.node;
        }
        return null;
    }

    public List<Node> getChildren(Class<?> key) {
        final ArrayList<Node> res = new ArrayList<Node>();
        for (Child it : mChildList) {
            if (key.equals(it.clazz))
                res.add(it.node);
        }
        return res;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this node.
     */
    public List<Child> getChildren() {
        return mChildList;
    }

    public String getString(String key) {
        return mAttributes.get(key);
    }

    /**
     * The default applies only when the key is absent; a present non-numeric value makes parseInt
     * throw NumberFormatException. With "3" stored, getInt("n", 0) is 3; getInt("missing", 7) is
     * 7.
     */
    public int getInt(String key, int defaultValue) {
        final String v = getString(key);
        return v != null ? Integer.parseInt(v) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        final String v = getString(key);
        return v != null ? Long.parseLong(v) : defaultValue;
    }

    /**
     * Any stored text other than "true", ignoring case, reads as false.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        final String v = getString(key);
        return v != null ? Boolean.parseBoolean(v) : defaultValue;
    }


    //
    // serialization
    //

    protected void toXml(XmlSerializer serializer) throws IOException {
        // Attributes go first because XmlSerializer accepts them only right after a start tag; the
        // caller must already have opened this node's element.
        for (Map.Entry<String, String> it : mAttributes.entrySet()) {
            serializer.attribute(null, it.getKey(), it.getValue());
        }

        for (Child it : mChildList) {
            Class<?> k = it.clazz;
            Node v = it.node;
            serializer.startTag(null, k.getName());
            v.toXml(serializer);
            serializer.endTag(null, k.getName());
        }
    }

    // construct recursively from parser
    protected static Node fromXml(XmlPullParser parser)
            throws IOException, XmlPullParserException, ClassNotFoundException {
        final Node res = new Node();
        int t = parser.getEventType();
        // The parser must be on this node's START_TAG when called.
        if (t != XmlPullParser.START_TAG) {
            // no start tag. something is broken
            throw new IllegalStateException();
        }
        // we expect to be at a START_TAG at the time of this call
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            res.mAttributes.put(key, value);
        }
        // Each recursive call consumes through its child's END_TAG. Any other event, including
        // whitespace text, throws. The loop stops on this node's END_TAG and leaves the parser
        // there.
        for (t = parser.next(); t != XmlPullParser.END_TAG; t = parser.next()) {
            if (t == XmlPullParser.START_TAG) {
                // The tag must name a loadable class, otherwise ClassNotFoundException propagates.
                Class<?> k = Class.forName(parser.getName());
                res.addChild(k, fromXml(parser));
            } else {
                // no start tag. something is broken
                throw new IllegalStateException();
            }
        }
        return res;
    }

}
