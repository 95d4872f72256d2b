/*
 * Upgrades launch statistics from the statistics.xml.gz file into StatisticsItem records and
 * collects them in memory until storeData() inserts them. The parser pairs each ActivityStats
 * element with the next ActivityInfo element. ActivityStats sets a pending start count, and the
 * following ActivityInfo turns it into a record for its package and activity, tied to the current
 * process's user handle. The pending count is then reset to 0. clearData() removes the existing
 * statistics through storage, and storeData() inserts every collected record in a single call.
 */
package com.velnenor.home.statistics;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.customization.UpgradeCustomizationBase;
import com.velnenor.home.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Upgrades the previous version of the statistics to the new version.
 */
public class StatisticsUpgradeCustomization extends UpgradeCustomizationBase {

    /**
     * Only parse() adds to this list, and storeData() inserts its whole contents.
     */
    private final List<StatisticsItem> mStatisticsItems = new ArrayList<StatisticsItem>();
    private final Storage mStorage;

    /**
     * Creates an instance of the {@link StatisticsUpgradeCustomization} class.
     *
     * @param context Application context.
     * @param storage Class to handle persistent storage.
     */
    public StatisticsUpgradeCustomization(Context context, Storage storage) {
        super(context);
        mStorage = storage;
    }

    @Override
    public int getCustomizationIdentifier() {
        // Reads the stat_customization_id resource from the application's resources.
        return mContext.getResources().getInteger(R.integer.stat_customization_id);
    }

    @Override
    public String getName() {
        return "Statistics";
    }

    @Override
    public void preCustomization() {
    }

    @Override
    public void clearData() {
        mStorage.clearStatisticsData();
    }

    @Override
    public void storeData() {
        mStorage.insertStatisticsItems(mStatisticsItems);
    }

    @Override
    public void postCustomization() {
    }

    @Override
    public void finalizeCustomization() {
    }

    @Override
    public String getUpgradeFile(Context context) {
        return "statistics.xml.gz";
    }

    @Override
    protected boolean isOptional() {
        return true;
    }

    @Override
    protected boolean parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        boolean success = true;
        // The first event must be a start tag, otherwise parsing stops with an
        // IllegalStateException carrying the parser's text.
        if (eventType != XmlPullParser.START_TAG) {
            String msg = parser.getText();
            throw new IllegalStateException(msg);
        }

        int startCount = 0;
        String packageName = null;
        String activityName = null;
        int version = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    final String name = parser.getName();
                    if ("statistics".equals(name)) {
                        final int statisticsVersion = StringUtil.parseInt(
                                parser.getAttributeValue(null, "version"), -1);
                        if (statisticsVersion != 1) {
                            Log.w("StatsUpgradeCust", "Unknown statistics version!");
                        }
                    } else if ("java.util.LinkedList".equals(name)) {
                        final int linkedListVersion = StringUtil.parseInt(
                                parser.getAttributeValue(null, "version"), -1);
                        if (linkedListVersion != 1) {
                            Log.w("StatsUpgradeCust", "Unknown Linked list version!");
                        }
                    } else if ("com.sonyericsson.home.statistics.ActivityStats".equals(name)) {
                        int attrCount = parser.getAttributeCount();
                        // The pending count is reset for each ActivityStats element, and 0 is the
                        // fallback for values that cannot be read.
                        startCount = 0;
                        for (int i = 0; i < attrCount; i++) {
                            String attribute = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            // start_count assigns while the four per-location attributes add, so
                            // attribute order matters: start_count=3 then start_count_desktop=2
                            // gives 5, but the reverse order gives 3.
                            if ("start_count".equals(attribute)) {
                                startCount = StringUtil.parseInt(value, 0);
                            }
                            if ("start_count_apptray".equals(attribute)) {
                                startCount += StringUtil.parseInt(value, 0);
                            } else if ("start_count_desktop".equals(attribute)) {
                                startCount += StringUtil.parseInt(value, 0);
                            } else if ("start_count_fixed_item".equals(attribute)) {
                                startCount += StringUtil.parseInt(value, 0);
                            } else if ("start_count_folder".equals(attribute)) {
                                startCount += StringUtil.parseInt(value, 0);
                            }
                        }
                    } else if ("com.sonyericsson.home.data.ActivityInfo".equals(name)) {
                        // Cleared for each ActivityInfo so values from an earlier element never
                        // leak into this one.
                        packageName = null;
                        activityName = null;
                        int attributeCount = parser.getAttributeCount();
                        version = -1;
                        for (int i = 0; i < attributeCount; i++) {
                            String attrName = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if ("packagename".equals(attrName)) {
                                packageName = value;
                            } else if ("name".equals(attrName)) {
                                activityName = value;
                            } else if ("version".equals(attrName)) {
                                version = StringUtil.parseInt(value, -1);
                            }
                        }
                        // An unknown version only logs, and the item is still recorded.
                        if (version != 1) {
                            Log.w(getName(), "Unknown activity info version " + version);
                        }
                        // A record is made only when both names are present; otherwise this
                        // element is skipped, but the pending count is still reset below.
                        if (packageName != null && activityName != null) {
                            // Statistics of the old storefront proxy move to its replacement when installed
                            if ("com.sonyericsson.androidapp.storefront".equals(packageName)
                                    && "com.sonyericsson.androidapp.storefront.activities.ProxyActivity"
                                    .equals(activityName) &&
                                    isActivityAvailable("com.velnenor.sonyselect",
                                    "com.velnenor.sonyselect.activities.LaunchActivity")) {
                                packageName = "com.velnenor.sonyselect";
                                activityName = "com.velnenor.sonyselect.activities.LaunchActivity";
                            }
                            // The count is the one left by the most recent ActivityStats, or 0 if
                            // none came since the last ActivityInfo.
                            StatisticsItem statisticsItem = new StatisticsItem(packageName,
                                    activityName, android.os.Process.myUserHandle(), startCount);
                            mStatisticsItems.add(statisticsItem);
                        }
                        // Resetting here means a later ActivityInfo with no ActivityStats of its
                        // own gets a count of 0 instead of reusing this one.
                        startCount = 0;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }

        return success;
    }

}
