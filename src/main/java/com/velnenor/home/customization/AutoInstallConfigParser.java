/*
 * Builds sets of package names to auto-install by parsing customization XML. Each public getter
 * first tries its own config-apk source and, when that gives null, falls back to an XML resource
 * bundled in this package. Parsing is delegated to the base class, which is given a fresh
 * ParseListener on each call. That listener collects the package-name values of sony-autoinstalls
 * and google-play-autoinstalls groups into the set the getter returns.
 */
package com.velnenor.home.customization;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.sonyericsson.home.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Class parsing the auto install apps configuration xml files and returns the package names that
 * should be installed. It will use default xml that exists in the Home package if no
 * auto install config apk exists in the system.
 */
public class AutoInstallConfigParser extends CustomizationParserBase {
    private final PackageManager mPackageManager;

    /**
     * Creates a new instance of AutoInstallConfigParser.
     *
     * @param context The context this parser should use.
     */
    public AutoInstallConfigParser(Context context) {
        super(context);
        mPackageManager = context.getPackageManager();
    }

    /**
     *
     * @return A set of non-google-play auto install app package names
     */
    @SuppressLint("ResourceType")
    public Set<String> getAutoInstallAppsPackageNames() {
        // Null means no config apk, no matching resource, or a failed parse; an empty set from a
        // successful parse is kept and does not trigger the fallback.
        Set<String> autoInstallAppsPackageNames = getAutoInstallAppsPackageNamesFromConfigApk();
        if (autoInstallAppsPackageNames == null) {
            autoInstallAppsPackageNames
                    = getAutoInstallAppsPackageNamesFromInternalXml(R.xml.default_auto_install_packages);
        }
        return autoInstallAppsPackageNames;
    }

    /**
     *
     * @return A set of google-play auto install app package names
     */
    @SuppressLint("ResourceType")
    public Set<String> getGooglePlayAutoInstallAppsPackageNames() {
        // The config-apk lookup for this list always returns null, so the bundled default XML is
        // what is actually read.
        Set<String> autoInstallAppsPackageNames = getGooglePlayAutoInstallAppsPackageNamesFromConfigApk();
        if (autoInstallAppsPackageNames == null) {
            autoInstallAppsPackageNames =
                    getAutoInstallAppsPackageNamesFromInternalXml(R.xml.default_google_play_auto_install_packages);
        }
        return autoInstallAppsPackageNames;
    }

    private Set<String> getAutoInstallAppsPackageNamesFromConfigApk() {
        HashSet<String> autoInstallAppsPackageNames = null;
        ParseListener parseListener = new ParseListener();
        // The config apk is found by the auto-install action; null means none is present, and the
        // method logs and returns null.
        String configApkAutoInstallPackage
                = ConfigUtil.getConfigApkPackageName("com.velnenor.updatecenter.config.action.AUTO_INSTALL",
                    mPackageManager);
        if (configApkAutoInstallPackage != null) {
            try {
                Resources res = mPackageManager.getResourcesForApplication(configApkAutoInstallPackage);
                // getIdentifier returns 0 when the apk has no xml resource with this name, so the
                // result stays null.
                int xmlResId = res.getIdentifier("sony_autoinstalls", "xml", configApkAutoInstallPackage);
                if (xmlResId != 0) {
                    // try-with-resources closes the parser even when parsing throws.
                    try (XmlResourceParser parser = res.getXml(xmlResId)) {
                        if (parser == null) {
                            throw new XmlPullParserException("Error: Could not get XML resource parser", null,
                                    null);
                        }
                        // The collected names are published only after a successful parse; on
                        // failure null is returned, so the caller uses its default XML.
                        boolean isSuccess = parseCustomizationXml(parser, parseListener);
                        if (isSuccess) {
                            autoInstallAppsPackageNames = parseListener.getAutoInstallAppsPackageNames();
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                    Log.e("AutoInstallConfigParser", "not finding resources for:" + configApkAutoInstallPackage, e);
            } catch (XmlPullParserException e) {
                Log.e("AutoInstallConfigParser", "auto install XML parsing failed error", e);
            }
        } else {
            Log.d("AutoInstallConfigParser", "No auto install config apk.");
        }
        return autoInstallAppsPackageNames;
    }

    private Set<String> getGooglePlayAutoInstallAppsPackageNamesFromConfigApk() {
        return null;
    }

    @SuppressLint("ResourceType")
    private Set<String> getAutoInstallAppsPackageNamesFromInternalXml(int autoInstallsResourceId) {
        ParseListener parseListener = new ParseListener();
        // Unlike the config-apk path, the parse outcome is ignored here.
        try (XmlResourceParser parser = mContext.getResources().getXml(autoInstallsResourceId)) {
            if(parser != null) {
                parseCustomizationXml(parser, parseListener);
            } else {
                throw new XmlPullParserException("Error: Could not get XML resource parser", null, null);
            }
        } catch (XmlPullParserException e) {
            Log.e("AutoInstallConfigParser", "auto install XML parsing failed error", e);
        }

        // The listener's set is returned, never null; after a parse error it may be empty or hold
        // only part of the list.
        return parseListener.getAutoInstallAppsPackageNames();
    }

    private static class ParseListener implements CustomizationParser.ParseListener {
        /**
         * Package names gathered across all handled groups; the set drops duplicates, so a package
         * listed twice appears once.
         */
        private HashSet<String> mAutoInstallAppsPackageNames;

        /**
         * Creates a new instance of ParseListener.
         */
        public ParseListener() {
            mAutoInstallAppsPackageNames = new HashSet<>();
        }

        @Override
        public void parseStartGroups(String startTag, XmlResourceParser parser) {
        }

        @Override
        public boolean handleSetting(String startTag, String value) {
            // Single settings outside a group are never reported as handled.
            return false;
        }

        @Override
        public boolean handleSettingsGroup(String startTag,
                HashMap<String, String> settings
        ) {
            // Example: a sony-autoinstalls group whose map holds package-name=com.example.app adds
            // that name and returns true; a group with no package-name key, or with another tag,
            // returns false.
            boolean wasGroupHandled = false;
            if ("sony-autoinstalls".equals(startTag)
                    || "google-play-autoinstalls".equals(startTag)) {
                for (Map.Entry<String, String> entry : settings.entrySet()) {
                    if ("package-name".equals(entry.getKey())) {
                        String packageName = entry.getValue();
                        mAutoInstallAppsPackageNames.add(packageName);
                        wasGroupHandled = true;
                    }
                }
            }
            return wasGroupHandled;
        }

        private HashSet<String> getAutoInstallAppsPackageNames() {
            return mAutoInstallAppsPackageNames;
        }
    }
}
