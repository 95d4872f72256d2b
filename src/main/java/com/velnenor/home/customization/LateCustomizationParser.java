/*
 * Reads a late customization from an XML resource of the configuration package found for the late
 * customization action. getLateCustomization looks that package up and runs its
 * "custom_operator_apps_late_customization" XML through the base parser. A private listener
 * collects package names from "operator-activities" groups, optionally keeping only names in a
 * given set, and also takes the group's folder-name attribute. A result is returned whenever the
 * package's resources were found, even if the XML is missing; otherwise the method returns null.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public final class LateCustomizationParser extends CustomizationParserBase {

    private final PackageManager mPackageManager;

    public LateCustomizationParser(Context context) {
        super(context);
        mPackageManager = context.getPackageManager();
    }

    private static final class ParseListener implements CustomizationParser.ParseListener {

        /**
         * A HashSet, so a package listed twice is recorded once.
         */
        final HashSet<String> mPackageNames = new HashSet<>();

        /**
         * Empty until a group supplies folder-name; with several groups, the last value read wins.
         */
        String mFolderName = "";

        /**
         * Null means every package name is accepted.
         */
        private final Set<String> mAllowedPackages;

        ParseListener(Set<String> allowedPackages) {
            mAllowedPackages = allowedPackages;
        }

        @Override
        public final boolean handleSettingsGroup(String group,
                HashMap<String, String> nameValuePairs) {
            // True only when this group added at least one accepted package name; names outside
            // the allowed set are dropped without notice.
            boolean foundPackages = false;
            if("operator-activities".equals(group)) {
                for (Map.Entry<String, String> e : nameValuePairs.entrySet()) {
                    String value = e.getValue();
                    if ("package-name".equals(e.getKey())
                            && (mAllowedPackages == null || mAllowedPackages.contains(value))) {
                        mPackageNames.add(value);
                        foundPackages = true;
                    }
                }
            }
            return foundPackages;
        }

        @Override
        public final boolean handleSetting(String name, String value) {
            // Only setting groups are handled
            return false;
        }

        @Override
        public final void parseStartGroups(String group, XmlResourceParser parser) {
            if ("operator-activities".equals(group)) {
                // Taken from the parser when the group starts, because it is an attribute rather
                // than a name-value pair.
                String folderName = parser.getAttributeValue(null, "folder-name");
                if (folderName != null) {
                    mFolderName = folderName;
                }
            }
        }
    }

    /**
     * Gets all the settings for the late customization process.
     *
     * @param activeSessionPackageNames Package names that are accepted,
     *                                  use null for no check
     * @return All the application settings for a late customization process, or null if
     *         there is no late customization apk or its resources could not be read.
     */
    public final LateCustomization getLateCustomization(Set<String> activeSessionPackageNames) {
        boolean isActive = false;
        boolean xmlMissing = false;
        final ParseListener listener = new ParseListener(activeSessionPackageNames);

        String lcapk = ConfigUtil.getConfigApkPackageName(
                "com.velnenor.updatecenter.config.action.LATE_CMZ", mPackageManager);
        if (lcapk != null) {
            XmlResourceParser parser = null;
            try {
                Resources res = mPackageManager.getResourcesForApplication(lcapk);
                // getIdentifier returns 0 when the resource does not exist, which is treated as
                // missing XML rather than as an error.
                final int custPackIdentifier = res.getIdentifier("custom_operator_apps_late_customization",
                        "xml", lcapk);
                if (custPackIdentifier != 0) {
                    parser = res.getXml(custPackIdentifier);
                    if (parser == null) {
                        throw new XmlPullParserException(
                                "Error: Could not get XML resource parser", null, null);
                    }
                    parseCustomizationXml(parser, listener);
                } else {
                    xmlMissing = true;
                }
                // Reached both after parsing and when the XML is missing, so a found package
                // always yields a result, with an empty set if nothing was listed.
                isActive = true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("LateCustomizationParser", "not finding resources for:" + lcapk, e);
            } catch (XmlPullParserException e) {
                Log.e("LateCustomizationParser", "alate customization XML parsing failed error", e);
            } finally {
                if (parser != null) {
                    // Closed in finally, so the parser is released both after a successful parse
                    // and after a failure.
                    parser.close();
                }
            }
        } else {
            Log.d("LateCustomizationParser", "No LateCustomization apk.");
        }

        if (isActive) {
            return new LateCustomization(listener.mFolderName, listener.mPackageNames, xmlMissing);
        } else {
            return null;
        }
    }
}
