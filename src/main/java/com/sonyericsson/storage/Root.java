/*
 * Top-level Node with its own element name. Unlike Node, it writes its own enclosing tag and reads
 * a whole document from a fresh parser. Children use Node's format and parsing.
 */
package com.sonyericsson.storage;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Root extends Node {

    private final String mName;

    public Root(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public void toXml(XmlSerializer serializer) throws IOException {
        // Opens its own element first, so the output is a complete element that can stand as a
        // document's root.
        serializer.startTag(null, mName);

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
        serializer.endTag(null, mName);
    }

    public static Root fromXml(XmlPullParser parser) throws IOException, XmlPullParserException, ClassNotFoundException {
        // Advances once before checking, so the parser should be at the document start, not on the
        // root tag.
        int event = parser.next(); // should be START_TAG for root
        if (event != XmlPullParser.START_TAG) {
            // no start tag. something is broken
            throw new IllegalStateException();
        }
        // The root tag's name is kept as text and not loaded as a class, unlike child tags.
        final Root res = new Root(parser.getName());
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            res.mAttributes.put(key, value);
        }
        // Returns with the parser on the root's END_TAG; END_DOCUMENT is not read.
        for (event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                Class<?> k = Class.forName(parser.getName());
                res.addChild(k, Node.fromXml(parser));
            } else {
                // no start tag. something is broken
                throw new IllegalStateException();
            }
        }
        return res;
    }

}
