/*
 * Reads <hide> elements from one XML resource into a map from activity (package-name plus name) to
 * its trigger-package attribute, once per instance. load and getAllHiddenApps are synchronized on
 * the instance, so a reader waits for a load in progress. mLoaded is set only after the whole
 * document parses without error.
 */
package com.velnenor.home.hiddenapps;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.ArrayMap;

import com.velnenor.home.data.ActivityItem;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an XML file for hidden apps.
 */
public final class XmlHiddenAppsProvider extends HiddenAppsProvider {
    private final Context mContext;
    private final int mXmlResId;

    private final ArrayMap<ActivityItem, String> mHiddenApps = new ArrayMap<>();

    /**
     * Constructs XmlHiddenAppsProvider.
     *
     * @param context the context.
     * @param xmlResId the XML resource id for the file to be parsed.
     */
    public XmlHiddenAppsProvider(Context context, int xmlResId) {
        mContext = context;
        mXmlResId = xmlResId;
    }

    @Override
    public synchronized void load() {
        // After a successful load, later calls return at once and never parse again.
        if (mLoaded) {
            return;
        }

        // Try-with-resources closes the parser on every exit, including the early return below.
        try (XmlResourceParser parser = mContext.getResources()
                    .getXml(mXmlResId)) {

            if (parser == null) {
                // No content to parse - we're done.
                return;
            }

            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Text, end tags and other events carry nothing to read.
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "hide":
                        String name = parser.getAttributeValue(null, "name");
                        String packageName = parser.getAttributeValue(null, "package-name");
                        // Elements lacking either attribute are skipped silently.
                        if (name != null && packageName != null) {
                            ActivityItem item = new ActivityItem(packageName, name);
                            // The first entry with a non-null trigger wins: with triggers "x" then
                            // "y" for the same activity, "x" stays; if the first had no
                            // trigger-package, null was stored and the second replaces it.
                            if (mHiddenApps.get(item) == null) {
                                String triggerApps = parser.getAttributeValue(null,
                                        "trigger-package");
                                mHiddenApps.put(item, triggerApps);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException | IOException | Resources.NotFoundException e) {
            // Checked parse errors and a missing resource become unchecked, and mLoaded stays
            // false.
            throw new RuntimeException("Error parsing hidden apps xml!", e);
        }
        // Set last, so getHiddenApps accepts the map only after a full parse.
        mLoaded = true;
    }

    @Override
    protected synchronized Map<ActivityItem, String> getAllHiddenApps() {
        // Safe to return a direct reference since mHiddenApps is read-only.
        return mHiddenApps;
    }
}
