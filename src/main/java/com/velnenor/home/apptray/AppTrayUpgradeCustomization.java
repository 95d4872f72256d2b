/*
 * Migrates app tray data from an older stored format during an upgrade. parse walks serialized
 * lists in XML, turning each activity or group element into an item placed at a page and position.
 * applyPreferences maps the old integer sort order from shared preferences to a SortMode, which
 * storePreferences then writes synchronously. Version and page-size attributes are checked only to
 * log warnings. A single unreadable item marks the upgrade as failed without stopping the parse.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.customization.UpgradeCustomizationView;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.storage.Storage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A simple class that reads preferences for apptray.
 */
public class AppTrayUpgradeCustomization extends UpgradeCustomizationView {

    /**
     * Holds the default sort order until applyPreferences reads the old setting, so
     * storePreferences writes the default if applyPreferences has not run.
     */
    AppTrayPreferenceManager.SortMode mSortMode;

    /**
     * @see UpgradeCustomizationView#UpgradeCustomizationView(Context, Storage)
     */
    public AppTrayUpgradeCustomization(Context context, Storage storage) {
        super(context, storage);
        mSortMode = AppTrayPreferenceManager.getDefaultSortOrder();
    }

    @Override
    public void preCustomization() {
        // No need to implement this
    }

    @Override
    public void postCustomization() {
        // No need to implement this
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.apptray_customization_id);
    }

    @Override
    public String getName() {
        return "Apptray upgrade customization";
    }

    @Override
    public void finalizeCustomization() {
        // No need to implement this
    }

    @Override
    public String getUpgradeFile(Context context) {
        // Name of the old compressed upgrade file; the context argument is not used.
        return "apptray.xml.gz";
    }

    @Override
    protected void clearPreferences() {
        AppTrayPreferenceManager.clearPreferences(mContext);
    }

    @Override
    protected boolean storePreferences() {
        // Writes synchronously and always reports success.
        AppTrayPreferenceManager.storeSortOrderSync(mContext, mSortMode);
        return true;
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    @Override
    protected boolean applyPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("home_apptray", Context.MODE_PRIVATE);
        // A missing key reads as 0 and maps to OWN_ORDER. Any unknown value, such as 7, also falls
        // back to OWN_ORDER.
        int oldSortIdentifier = prefs.getInt("preference_apptray_sort_order", 0);
        switch (oldSortIdentifier) {
            case 0:
                mSortMode = AppTrayPreferenceManager.SortMode.OWN_ORDER;
                break;
            case 1:
                mSortMode = AppTrayPreferenceManager.SortMode.ALPHABETICAL;
                break;
            case 2:
                mSortMode = AppTrayPreferenceManager.SortMode.MOST_USED;
                break;
            case 3:
                mSortMode = AppTrayPreferenceManager.SortMode.RECENTLY_INSTALLED;
                break;
            default:
                mSortMode = AppTrayPreferenceManager.SortMode.OWN_ORDER;
        }
        return true;
    }

    @Override
    protected boolean parse(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Advances before the loop, so the event the parser is on when parse is called is not
        // examined.
        int event = parser.next();
        boolean success = true;
        String name = getName();
        // page and position give each parsed item its location. Item start tags advance position,
        // and list end tags advance page.
        int page = 0;
        int position = 0;

        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("apptray".equals(tag)) {
                    int version;
                    version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    // Version mismatches here and below only log a warning; parsing continues with
                    // the same rules.
                    if (version != 1) {
                        Log.w(name, "Unknown desktop version!");
                    }
                } else if ("com.sonyericsson.util.PagedList".equals(tag)) {
                    int version;
                    version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);

                    int pagesize = StringUtil.parseInt(parser.getAttributeValue(null, "pagesize"),
                            -1);
                    if (version != 2) {
                        Log.w(name, "Unknown array list version!");
                    }

                    if (pagesize == -1) {
                        Log.w(name, "Couldn't get page size!");
                    }

                } else if ("java.util.LinkedList".equals(tag)) {
                    int version;
                    version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);

                    if (version != 1) {
                        Log.w(name, "Unknown linked list version!");
                    }

                } else if ("java.util.ArrayList".equals(tag)) {
                    int version;
                    version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);

                    if (version != 2) {
                        Log.w(name, "Unknown array list version!");
                    }
                } else if ("com.sonyericsson.home.data.ActivityInfo".equals(tag)
                        || "com.sonyericsson.home.data.InfoGroup".equals(tag)) {
                    // Activity and group elements both go through parseInfo. Position advances
                    // only for items that were read, so a failed item leaves no gap in positions.
                    Item item = parseInfo(parser).item;
                    if (item != null) {
                        item.setPageViewName(getPageViewname());
                        item.setLocation(new ItemLocation(page, position));
                        addItem(item);
                        position++;
                    } else {
                        String message = "Error: Couldn't upgrade " + name;
                        // The failure is recorded but the loop goes on, so later items are still
                        // added and parse returns false at the end.
                        success = false;
                        Log.e(name, message);
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                // The end of each ArrayList or LinkedList starts a new page. Two lists holding
                // three and two items give locations (0,0), (0,1), (0,2), (1,0) and (1,1).
                if ("java.util.ArrayList".equals(parser.getName())
                        || "java.util.LinkedList".equals(parser.getName())) {
                    position = 0;
                    page++;
                }
            }
            event = parser.next();
        }

        return success;
    }

    @Override
    protected String getPageViewname() {
        return "apptray";
    }

}
