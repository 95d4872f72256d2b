/*
 * Upgrades stored Stage items from the stage.xml.gz upgrade file by walking the XML events one at
 * a time. The stage, ArrayList and ValueObject start tags are only checked for their version
 * attribute, and a mismatch logs a warning without stopping the parse. Each InfoGroup,
 * ActivityInfo or ShortcutInfo start tag is turned into an Item by the base class's parseInfo.
 * That item is then added on page 0 at a position equal to the number of ValueObject elements
 * closed so far. The stage's slot order therefore follows the order of the ValueObject elements in
 * the file.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.customization.UpgradeCustomizationBase;
import com.velnenor.home.customization.UpgradeCustomizationView;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.storage.Storage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The upgrade customizer for Stage.
 */
public class StageUpgradeCustomization extends UpgradeCustomizationView {

    /**
     * Creates an instance of the {@link StageUpgradeCustomization} class.
     *
     * @param context App context.
     * @param storage Class to handle persistent storage.
     */
    public StageUpgradeCustomization(Context context, Storage storage) {
        super(context, storage);
    }

    @Override
    public void preCustomization() {
    }

    @Override
    public void postCustomization() {
    }

    @Override
    public int getCustomizationIdentifier() {
        // Uses the same stage_customization_id resource as the Stage product customization.
        return mContext.getResources().getInteger(R.integer.stage_customization_id);
    }

    @Override
    public String getName() {
        return "Stage upgrade customization";
    }

    @Override
    public void finalizeCustomization() {
    }

    @Override
    public String getUpgradeFile(Context context) {
        return "stage.xml.gz";
    }

    @Override
    protected String getPageViewname() {
        return "stage";
    }

    @Override
    protected void clearPreferences() {
    }

    @Override
    protected boolean storePreferences() {
        return true;
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    @Override
    protected boolean parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The first event is read before the loop, so the loop body always handles an event that
        // has already been fetched.
        int eventType = parser.next();
        boolean success = true;

        final String tag = getName();
        // Counts closed ValueObject elements and starts at 0; the first item gets position 0, and
        // an item inside the third ValueObject gets position 2.
        int index = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    final String name = parser.getName();
                    if ("stage".equals(name)) {
                        // The value -1 is passed as the fallback, so a missing version attribute
                        // is reported as unknown.
                        int version = StringUtil.parseInt(
                                parser.getAttributeValue(null, "version"), -1);
                        // A version mismatch only logs; parsing goes on with the same rules.
                        if (version != 1) {
                            Log.w(tag, "Unknown stage version!");
                        }
                    } else if ("java.util.ArrayList".equals(name)) {
                        int version = StringUtil.parseInt(
                                parser.getAttributeValue(null, "version"), -1);
                        if (version != 2) {
                            Log.w(tag, "Unknown array list version!");
                        }
                    } else if ("com.sonyericsson.storage.externalfactories.ValueObject".equals(name)) {
                        int version = StringUtil.parseInt(
                                parser.getAttributeValue(null, "version"), -1);
                        if (version != 1) {
                            Log.w(tag, "Unknown value object version!");
                        }
                    } else if ("com.sonyericsson.home.data.InfoGroup".equals(name)) {
                        // All three item tags use the same handler with the current index, so the
                        // item's kind comes from parseInfo rather than from the tag here.
                        handleItem(parser, index);
                    } else if ("com.sonyericsson.home.data.ActivityInfo".equals(name)) {
                        handleItem(parser, index);
                    } else if ("com.sonyericsson.home.data.ShortcutInfo".equals(name)) {
                        handleItem(parser, index);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Each closed value object moves on to the next stage position
                    if ("com.sonyericsson.storage.externalfactories.ValueObject".equals(parser.getName())) {
                        index++;
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
        return success;
    }

    private boolean handleItem(final XmlPullParser parser, int index)
            throws XmlPullParserException, IOException {
        boolean success;
        // parseInfo reads the item from the parser's current element; a null item means that
        // element could not be turned into an Item.
        UpgradeCustomizationBase.ParseResult result = parseInfo(parser);
        Item item = result.item;
        if (item != null) {
            // The page view name and the location are set before addItem, so the item is added at
            // its final place on page 0.
            item.setPageViewName(getPageViewname());
            item.setLocation(new ItemLocation(0, index));
            success = addItem(item);
        } else {
            //No item was created which means that we had errors previously
            success = false;
            final String msg = "Couldn't upgrade " + getName();
            Log.e(getName(), "Error: " + msg);
        }
        return success;
    }

}
