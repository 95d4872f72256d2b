/*
 * Turns an XML resource into a map from existing items to the items that should replace them. The
 * root must be <settings>. <groups type="..."> elements set the type for the <group> elements
 * nested in them, and each group collects <setting key="...">text</setting> pairs. When a group
 * closes, handleSettingsGroup compares its old package and name with the given items and records
 * old-to-new entries. Read errors, parse errors, any other throwable and a missing resource all
 * reach the caller as XmlPullParserException.
 */
package com.velnenor.home.replacements;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a replacements-xml file and supplies the parsed replacements
 */
public final class ReplacementsXmlParser {
    private final Context mContext;

    public ReplacementsXmlParser(Context context) {
        mContext = context;
    }

    /**
     * Parses xml found by resId into a map containing old Item -> new Item mappings
     *
     * @param oldItems List of old items
     * @param resId resource id of the xml to parse
     * @return a map with old->new items or empty map
     * @throws XmlPullParserException if the xml could not be read or parsed
     */
    public final Map<Item, Item> parseReplacementsFromXML(List<Item> oldItems,
            int resId) throws XmlPullParserException {
        // If several groups match the same old item, the group that closes last wins, because put
        // overwrites the entry.
        Map<Item, Item> result = new HashMap<Item, Item>();
        try {
            Resources resources = mContext.getResources();
            // Try-with-resources closes the resource parser on every exit path, including the
            // rethrown exceptions below.
            try (XmlResourceParser parser = resources.getXml(resId)) {
                try {
                    if (parser == null) {
                        throw new XmlPullParserException("Error: Could not get XML resource parser", null, null);
                    }

                    // A freshly obtained resource parser sits at START_DOCUMENT. Any other state
                    // means it cannot be read from the beginning.
                    if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                        throw new XmlPullParserException("Error: Wrong XML parser state", null, null);
                    }

                    /* Go to first start tag */
                    int type = parser.next();
                    if (type == XmlPullParser.START_DOCUMENT) {
                        type = parser.next();
                    }

                    // Only <settings> is accepted as the first element. Anything else aborts the
                    // whole parse, so the result is empty.
                    if (type != XmlPullParser.START_TAG || !parser.getName().equals("settings")) {
                        throw new XmlPullParserException("Error: Missing expected <settings> tag in replacement xml file", null, null);
                    }

                    // Two parallel stacks allow nesting: one stack holds the open <groups> types
                    // and the other holds the open <group> objects.
                    Stack<String> groupTypeStack = new Stack<String>();
                    Stack<SettingsGroup> groupStack = new Stack<SettingsGroup>();
                    SettingsGroup currentSettingsGroup = null;
                    String groupType = null;
                    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                        if (type == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if ("setting".equals(tag)) {
                                String key = parser.getAttributeValue(null, "key");
                                if (key != null) {
                                    // nextText reads the element's text and leaves the parser on
                                    // the closing </setting> tag, which the require call below
                                    // checks. A setting outside any group is read but dropped.
                                    String settingValue = parser.nextText();
                                    if (currentSettingsGroup != null) {
                                        currentSettingsGroup.settings.put(key, settingValue);
                                    }
                                }
                                parser.require(XmlPullParser.END_TAG, null, "setting");
                            } else if ("group".equals(tag)) {
                                // The group takes the type of the innermost open <groups> element
                                // at the moment it starts. A later change of type does not affect
                                // a group that is already open.
                                currentSettingsGroup = new SettingsGroup(groupType);
                                groupStack.push(currentSettingsGroup);
                            } else if ("groups".equals(tag)) {
                                groupType = parser.getAttributeValue(null, "type");
                                groupTypeStack.push(groupType);
                            } else {
                                Log.w("ReplacementsXmlParser", "Ignoring unknown tag: " + tag);
                            }
                        } else if (type == XmlPullParser.END_TAG) {
                            String tag = parser.getName();
                            if ("group".equals(tag)) {
                                SettingsGroup existingSettingsGroup = null;
                                if (!groupStack.empty()) {
                                    existingSettingsGroup = groupStack.pop();
                                }
                                if (existingSettingsGroup != null) {
                                    // The group is processed only at its end tag, so every setting
                                    // inside it, whatever their order, is available to the match.
                                    handleSettingsGroup(existingSettingsGroup, oldItems, result);
                                    if (groupStack.empty()) {
                                        currentSettingsGroup = null;
                                    } else {
                                        // Going back to the enclosing group means that settings
                                        // after a nested group still land in the outer group.
                                        currentSettingsGroup = groupStack.peek();
                                    }
                                } else {
                                    throw new XmlPullParserException("Incorrect XML format");
                                }
                            } else if ("groups".equals(tag)) {
                                if (!groupTypeStack.empty()) {
                                    // Popping the type and peeking restores the outer <groups>
                                    // type. When no <groups> element is open, later groups get a
                                    // null type, and handleSettingsGroup ignores groups with a
                                    // null type.
                                    groupTypeStack.pop();
                                    if (!groupTypeStack.empty()) {
                                        groupType = groupTypeStack.peek();
                                    } else {
                                        groupType = null;
                                    }
                                } else {
                                    groupType = null;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // Each failure is rewrapped with the parser attached, so the message can carry
                    // the parser's position.
                    throw new XmlPullParserException("Failed to read replacement XML file " + e.toString(), parser, e);
                } catch (XmlPullParserException e) {
                    throw new XmlPullParserException("Replacement XML parsing failed " + e.toString(), parser, e);
                } catch (Throwable e) {
                    throw new XmlPullParserException("Replacement failed " + e.toString(), parser, e);
                }
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource id is also reported as XmlPullParserException, so the caller
            // needs to handle only one checked exception type.
            throw new XmlPullParserException("Failed to read replacement XML file " + e.toString(), null, e);
        }
        return result;
    }

    /**
     * Holds one group's type and its settings, keyed by each setting's key attribute. A repeated
     * key keeps the last value read.
     */
    private static final class SettingsGroup {
        public final String type;
        public final HashMap<String, String> settings = new HashMap<String, String>();

        public SettingsGroup(String type) {
            this.type = type;
        }
    }

    /**
     * Reads the keys name-old, package-name-old, name and package-name. An item matches when its
     * package equals package-name-old and its class name equals the qualified old name. For
     * example, in a "replace-activities" group, an ActivityItem with that package and class maps
     * to a new ActivityItem, while a widget with the same names is skipped. A
     * "replace-any-widget-with-app-widget" group maps a WidgetItem or AdvWidgetItem to a new
     * WidgetItem. Other group types add nothing.
     */
    private static void handleSettingsGroup(SettingsGroup g, List<Item> items, Map<Item, Item> result) {
        String oldName = CustomizationUtils.getQualifiedName(g.settings.get("name-old"), g.settings.get("package-name-old"));
        String oldPackage = g.settings.get("package-name-old");
        // Without both old identifiers no item can match, so the group adds no entries.
        if (oldPackage == null || oldName == null) {
            return;
        }
        boolean isAnyWidgetToAppWidget = "replace-any-widget-with-app-widget".equals(g.type);
        boolean isActivity = "replace-activities".equals(g.type);
        for (Item item : items) {
            String itemClassName = ReplacementManager.getClassNameFromItem(item);
            String itemPackageName = item.getPackageName();
            if (itemClassName != null && itemPackageName != null && oldPackage.equals(itemPackageName) && oldName.equals(itemClassName)) {
                String newName = CustomizationUtils.getQualifiedName(g.settings.get("name"), g.settings.get("package-name"));
                String newPackage = g.settings.get("package-name");
                // A match still adds nothing unless both the new name and the new package are
                // present.
                if (newName != null && newPackage != null) {
                    if (isAnyWidgetToAppWidget && (item instanceof WidgetItem || item instanceof AdvWidgetItem)) {
                        result.put(item, new WidgetItem(newPackage, newName, (byte) 0));
                    } else if (isActivity && item instanceof ActivityItem) {
                        result.put(item, new ActivityItem(newPackage, newName));
                    }
                }
            }
        }
    }
}
