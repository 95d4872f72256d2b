/*
 * Reads a customization XML document whose root is a settings element and dispatches each setting
 * to subclass hooks. The public entry points turn a content URI, a resource id, a stream or a file
 * path into a pull parser and pass it to the parser overload, which walks the events once.
 * Settings outside any group go to handleSetting at once; settings inside a group are collected
 * and handed to handleSettingsGroup when the group ends, tagged with the type of the enclosing
 * groups element. Two stacks track nesting of groups and group types across the walk and are
 * cleared at the start of each run.
 */
package com.sonyericsson.home.customization;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.sonyericsson.util.LogUtil;
import com.sonyericsson.util.MathUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * How to extend this class:
 * 1. Override handleSettingsGroup for settings that are inside groups.
 * 2. Override handleSetting for settings that are not inside groups.
 */
public abstract class GenericCustomization {
    /**
     * Copied from the caller at the start of each parse so hooks can consult it; false until then.
     */
    protected boolean mIsMissingPackageAllowed;
    /**
     * Version attribute of the settings root, parsed with 0 given to MathUtil.parseInt as the
     * fallback.
     */
    protected int mVersion;
    /**
     * Stack of type attributes of open groups elements; its top is the type stamped on each new
     * group.
     */
    protected ArrayStack<String> mGroupTypes = new ArrayStack<String>();
    /**
     * Stack of open group elements; its top receives nested setting elements.
     */
    protected ArrayStack<SettingsGroup> mGroups = new ArrayStack<SettingsGroup>();
    protected Context mContext;
    protected String mType;

    public GenericCustomization(Context context, String type) {
        mContext = context;
        mType = type;
        mIsMissingPackageAllowed = false;
    }

    /**
     * Opens the URI through the content resolver and closes the stream after parsing; a missing
     * target returns false silently, while security and I/O failures are logged and also return
     * false.
     */
    public boolean applyCustomization(Uri customizationUri, boolean isMissingPackageAllowed) {
        boolean result = false;
        try {
            InputStream customizationInput = mContext.getContentResolver().openInputStream(customizationUri);
            try {
                result = applyCustomization(customizationInput, isMissingPackageAllowed);
            } finally {
                customizationInput.close();
            }
        } catch (FileNotFoundException e) {
            // No customization to apply
        } catch (SecurityException se) {
            Log.w(mType, "Failed to apply customization", se);
        } catch (IOException e) {
            Log.w(mType, "Failed to apply customization", e);
        }

        return result;
    }

    /**
     * The parser returned for the resource is passed straight on, so it must still be at
     * START_DOCUMENT for the parser overload to read it.
     */
    public boolean applyCustomization(int customizationResource, boolean isMissingPackageAllowed) {
        boolean result = false;
        try {
            XmlPullParser xml = mContext.getResources().getXml(customizationResource);
            if (xml != null) {
                result = applyCustomization(xml, isMissingPackageAllowed);
            }
        } catch (Resources.NotFoundException e) {
            Log.w(mType, "Failed to find customization xml file", e);
        }

        return result;
    }

    /**
     * Encoding is left for the parser to detect (null); the stream is not closed here, so the
     * caller owns it.
     */
    public boolean applyCustomization(InputStream customizationInput, boolean isMissingPackageAllowed) {
        boolean result = false;
        try {
            XmlPullParser customizationParser = XmlPullParserFactory.newInstance().newPullParser();
            customizationParser.setInput(customizationInput, null);
            result = applyCustomization(customizationParser, isMissingPackageAllowed);
        } catch (XmlPullParserException e) {
            Log.w(mType, "Failed to parse customization xml", e);
        } catch (SecurityException se) {
            Log.w(mType, "Failed to apply customization", se);
        }

        return result;
    }

    /**
     * The file stream is closed in finally whether or not parsing succeeds; a missing file returns
     * false without logging.
     */
    public boolean applyCustomization(String fileName, boolean isMissingPackageAllowed) {
        boolean result = false;
        FileInputStream fileInput = null;

        try {
            fileInput = new FileInputStream(fileName);
            result = applyCustomization(fileInput, isMissingPackageAllowed);
        } catch (FileNotFoundException e) {
            // No customization to apply
        } catch (SecurityException se) {
            Log.w(mType, "SecurityException when reading customization file: " + fileName);
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    Log.w(mType, "Failed to close customization file: " + fileName);
                }
            }
        }

        return result;
    }

    public boolean applyCustomization(XmlPullParser customizationParser, boolean isMissingPackageAllowed) {
        boolean result = false;
        mIsMissingPackageAllowed = isMissingPackageAllowed;
        mGroupTypes.clear();
        mGroups.clear();
        try {
            SettingsGroup currentGroup;
            String currentGroupType;

            // The parser must not have been advanced; otherwise nothing is read and false is
            // returned.
            if (customizationParser.getEventType() != XmlPullParser.START_DOCUMENT) {
                Log.e(mType, "Error: Wrong XML parser state");
                result = false;
            } else {

                // If next() reports START_DOCUMENT again, one more step is taken so the root check
                // sees the first real event.
                int eventType = customizationParser.next();
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    eventType = customizationParser.next();
                }

                // Only a settings root is accepted; anything else is reported and yields false.
                if (eventType == XmlPullParser.START_TAG && customizationParser.getName().equals("settings")) {
                    String verStr = customizationParser.getAttributeValue(null, "version");
                    mVersion = MathUtil.parseInt(verStr, 0);
                    currentGroupType = null;
                    currentGroup = null;
                    // Loops until END_DOCUMENT, the only path that returns true; text, comments
                    // and unknown end tags fall through unchanged.
                    while (true) {
                        eventType = customizationParser.next();

                        if (eventType == XmlPullParser.END_DOCUMENT) {
                            result = true;
                            break;
                        } else if (eventType == XmlPullParser.START_TAG) {
                            String tagName = customizationParser.getName();
                            if ("setting".equals(tagName)) {

                                String key = customizationParser.getAttributeValue(null, "key");
                                if (key != null) {
                                    // nextText reads the element's text and leaves the parser on
                                    // the setting end tag; a setting with child elements makes it
                                    // throw, so the whole parse returns false.
                                    String value = customizationParser.nextText();
                                    if (currentGroup != null) {
                                        // A key repeated inside one group overwrites its earlier
                                        // value.
                                        currentGroup.putSetting(key, value);
                                    } else {
                                        handleSetting(key, value);
                                    }
                                }
                                // A setting without a key skips nextText, leaving the start tag
                                // current, so require throws and the parse returns false.
                                customizationParser.require(XmlPullParser.END_TAG, null, "setting");

                            } else if ("group".equals(tagName)) {

                                String id = customizationParser.getAttributeValue(null, "id");
                                // The group takes the type of the innermost open groups element,
                                // or null if none is open; its id may also be null.
                                currentGroup = new SettingsGroup(currentGroupType, id);
                                mGroups.push(currentGroup);

                            } else if ("groups".equals(tagName)) {
                                currentGroupType = customizationParser.getAttributeValue(null, "type");
                                mGroupTypes.push(currentGroupType);
                            } else {
                                Log.w(mType, "Ignoring unknown tag: " + tagName);
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            String tagName = customizationParser.getName();
                            if ("group".equals(tagName)) {
                                // pop returns null on an empty stack, which is turned into a parse
                                // failure below.
                                SettingsGroup endedGroup = mGroups.pop();
                                if (endedGroup != null) {
                                    // The hook runs as each group closes, so nested groups are
                                    // handed over innermost first, after which the enclosing group
                                    // becomes the target again.
                                    handleSettingsGroup(endedGroup.type, endedGroup.id, endedGroup.settings);
                                    currentGroup = mGroups.getTop();
                                } else {
                                    throw new XmlPullParserException("Incorrect XML format");
                                }
                            } else if ("groups".equals(tagName)) {
                                // Restores the enclosing groups type for groups opened later, or
                                // null at top level.
                                mGroupTypes.pop();
                                currentGroupType = mGroupTypes.getTop();
                            }
                        }
                    }
                } else {
                    LogUtil.reportError(mType, "Error: Missing expected <settings> tag in customization xml file");
                    result = false;
                }
            }
        } catch (IOException e) {
            Log.w(mType, "Failed to read customization xml file", e);
        } catch (XmlPullParserException e) {
            Log.w(mType, "Customization XML parsing failed", e);
        }

        return result;
    }

    /**
     * Default hooks ignore their input; the parser discards the returned value.
     */
    protected boolean handleSetting(String key, String value) {
        return false;
    }

    protected boolean handleSettingsGroup(String type, String id, HashMap<String, String> settings) {
        return false;
    }

    /**
     * ArrayList used as a stack: pop and getTop return null instead of throwing when empty, which
     * the parser relies on.
     */
    private static class ArrayStack<E> extends ArrayList<E> {
        private static final long serialVersionUID = -1520397202726512715L;

        public void push(E object) {
            this.add(object);
        }

        public E pop() {
            E result = null;
            if (!this.isEmpty()) {
                result = this.remove(this.size()-1);
            }
            return result;
        }

        public E getTop() {
            E result = null;
            if (!this.isEmpty()) {
                result = this.get(this.size()-1);
            }
            return result;
        }
    }


    /**
     * Holds one group's type, id and collected settings until its end tag is reached.
     */
    private static class SettingsGroup {
        public String type;
        public String id;
        public HashMap<String, String> settings;

        public SettingsGroup(String type, String id) {
            settings = new HashMap<String, String>();
            this.type = type;
            this.id = id;
        }

        public void putSetting(String key, String value) {
            settings.put(key, value);
        }
    }

}
