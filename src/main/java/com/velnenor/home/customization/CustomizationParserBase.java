/*
 * Parses customization XML whose root element must be settings. Setting elements outside any group
 * are sent straight to a listener. Settings nested in group elements are collected into maps, and
 * each map is delivered when its group closes. Nesting of group and groups elements is tracked on
 * two field stacks, so the enclosing group and group type are restored when an inner element ends.
 * Any parse, I/O or other failure is logged and reported as a false return.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomizationParserBase implements CustomizationParser {
    protected final Context mContext;

    /**
     * Stacks of the open group elements and of the open groups types; the innermost element is at
     * the head.
     */
    protected final ArrayDeque<SettingsGroup> mGroups = new ArrayDeque<>();
    protected final ArrayDeque<String> mGroupTypes = new ArrayDeque<>();

    /**
     * Construct a parser
     * @param context of this parser
     */
    public CustomizationParserBase(Context context) {
        mContext = context;
    }

    @Override
    public final String getName() {
        return getClass().getSimpleName();
    }

    /**
     * The parser must still be at START_DOCUMENT, that is, freshly obtained; otherwise the method
     * returns false without reading anything.
     */
    public final boolean parseCustomizationXml(XmlResourceParser customizationXml,
            ParseListener listener) {
        String tag = getClass().getSimpleName();
        try {

            int eventType = customizationXml.getEventType();

            if (eventType != XmlPullParser.START_DOCUMENT) {
                Log.e(tag, "Error: Wrong XML parser state");
                return false;
            }

            eventType = customizationXml.next();

            // Tolerates next() reporting the document start again before the root tag arrives.
            if (eventType == XmlPullParser.START_DOCUMENT) {
                eventType = customizationXml.next();
            }

            if (eventType != XmlPullParser.START_TAG
                    || !customizationXml.getName().equals("settings")) {
                Log.e(tag, "Error: Missing expected <settings> tag in the xml file using:"
                        + getClass().getSimpleName());
                return false;
            }

            eventType = customizationXml.next();
            SettingsGroup currentGroup = null;
            String groupType = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = customizationXml.getName();
                    if ("setting".equals(tagName)) {
                        String key = customizationXml.getAttributeValue(null, "key");
                        if (key != null) {
                            // nextText reads the element's text and leaves the parser on the
                            // setting end tag, which require then checks. A setting without a key
                            // attribute leaves the parser on its start tag, so that check throws
                            // and the whole parse returns false.
                            String settingValue = customizationXml.nextText();
                            // Inside an open group the value goes into that group's map, and a
                            // repeated key overwrites the earlier value. Outside any group the
                            // value goes straight to the listener, and the listener's return value
                            // is ignored.
                            if (currentGroup != null) {
                                currentGroup.settings.put(key, settingValue);
                            } else {
                                listener.handleSetting(key, settingValue);
                            }
                        }
                        customizationXml.require(XmlPullParser.END_TAG, null, "setting");
                    } else if ("group".equals(tagName)) {
                        String id = customizationXml.getAttributeValue(null, "id");
                        // A new group takes the type of the innermost enclosing groups element, or
                        // null if there is none. Its id is stored but never passed to the
                        // listener.
                        currentGroup = new SettingsGroup(groupType, id);
                        mGroups.push(currentGroup);
                    }
                    else if ("groups".equals(tagName)) {
                        groupType = customizationXml.getAttributeValue(null, "type");
                        // The listener is notified before the type is pushed, while the parser is
                        // still on the groups start tag.
                        listener.parseStartGroups(groupType, customizationXml);
                        mGroupTypes.push(groupType);

                    } else {
                        Log.w(tag, "Ignoring unknown tag: " + tagName);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = customizationXml.getName();
                    if ("group".equals(tagName)) {
                        // Closing a group pops it, delivers its type and settings, and makes the
                        // enclosing group current again. An end tag with no open group throws,
                        // which ends the parse with false.
                        SettingsGroup grp = mGroups.poll();
                        if (grp != null) {
                            listener.handleSettingsGroup(grp.type, grp.settings);
                            currentGroup = mGroups.peek();
                        } else {
                            throw new XmlPullParserException("Incorrect XML format");
                        }
                    } else if ("groups".equals(tagName)) {
                        // Closing a groups element pops its type and restores the enclosing type,
                        // or null.
                        mGroupTypes.poll();
                        groupType = mGroupTypes.peek();
                    }
                }
                eventType = customizationXml.next();
            }
        } catch (IOException e) {
            Log.w(tag,
                    "Failed to read xml file using " + getClass().getSimpleName() + " error:" + e.toString(), e);
            return false;
        } catch (XmlPullParserException e) {
            Log.w(tag,
                    "Customization XML parsing failed using " + getClass().getSimpleName() + " error:" + e.
                            toString(), e);
            return false;
        } catch (Throwable e) {
            Log.w(tag,
                    "Customization failed using " + getClass().getSimpleName() + " error:" + e.toString(), e);
            return false;
        }
        return true;
    }

    private final static class SettingsGroup {
        public final HashMap<String, String> settings = new HashMap<String, String>();
        public final String type;
        public final String id;

        public SettingsGroup(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }
}
