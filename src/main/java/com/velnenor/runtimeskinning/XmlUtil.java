/*
 * Moves an XML pull parser through a document: skipping a whole element, reading an optional
 * integer attribute, and seeking a named start tag at a set depth or anywhere ahead. findTag calls
 * skipCurrentTag on each non-matching element, so its search never enters them.
 */
package com.velnenor.runtimeskinning;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class XmlUtil {

    static void skipCurrentTag(XmlPullParser parser)
            throws XmlPullParserException,
            IOException {

        if (parser == null) {
            throw new IllegalArgumentException();
        }

        // Expects the parser on a START_TAG and stops on its matching END_TAG, e.g. from <a> at
        // depth 2, a child's end tag at depth 3 is passed over and </a> at depth 2 ends the loop.
        int outerDepth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || outerDepth
                        != parser.getDepth())) {
        }

    }

    static Integer parseInteger(XmlPullParser parser, String name)
            throws NumberFormatException {

        String attrValue  = parser.getAttributeValue(null, name);
        Integer result = null;

        // A missing attribute gives null, while a non-numeric value throws.
        if (attrValue != null) {
            result = Integer.parseInt(attrValue);
        }

        return result;
    }

    static boolean findTag(XmlResourceParser parser, String tagName, int tagDepth)
            throws XmlPullParserException, IOException {

        boolean result = true;

        while (true) {
            int type = parser.next();
            // An END_TAG shallower than tagDepth closes the enclosing element, so the search fails
            // there.
            if (type == XmlPullParser.END_DOCUMENT
                    || (type == XmlPullParser.END_TAG && parser.getDepth() < tagDepth)) {
                result = false;
                break;
            }

            if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                continue;
            }

            if (parser.getName().equals(tagName) && parser.getDepth() == tagDepth) {
                break;
            }
            skipCurrentTag(parser);
        }

        return result;
    }

    static boolean startAtElement(XmlResourceParser parser, String elementName)
            throws XmlPullParserException, IOException {
        int type;
        // Tests the current event before advancing, so a parser already on the element stays put
        // and returns true.
        while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.START_TAG || !parser.getName().equals(elementName))) {
            parser.next();
        }

        return (type != XmlPullParser.END_DOCUMENT);
    }

}
