/*
 * Runs customization in two passes over XML resources that subclasses supply, a default one and a
 * custom-settings one. Each resource is parsed by the inherited pull parser, and its parse events
 * are routed back to handlers on this class that subclasses override. The lifecycle hooks required
 * by the interface are empty here, so subclasses override only the ones they need.
 */
package com.velnenor.home.customization;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;

/**
 * The customization base used for customizing
 */
public abstract class CustomizationBase extends CustomizationParserBase
        implements Customization {
    /**
     * Construct the Customization base
     * @param context of the base
     */
    public CustomizationBase(Context context) {
        super(context);
    }

    @Override
    public boolean applyCustomization() {
        boolean success;
        // Both parsers are opened in try-with-resources, so they are closed even if parsing
        // throws. A null resource is allowed there and is simply not closed.
        try (XmlResourceParser defaultCustomization = getDefaultResource();
                XmlResourceParser customSettings = getCustomSettingsResource()) {
            // Both resources are always applied
            boolean defaultApplied = applyCustomization(defaultCustomization);
            boolean customApplied = applyCustomization(customSettings);
            // The result is true only when both passes succeed. For example, a default pass
            // returning true and a custom pass returning false gives false.
            success = defaultApplied && customApplied;
        }
        return success;
    }

    @Override
    public void finalizeCustomization() {
    }

    @Override
    public void postCustomization() {
    }

    @Override
    public void preCustomization(int completedCustomizationIds) {
    }

    protected abstract XmlResourceParser getCustomSettingsResource();

    protected abstract XmlResourceParser getDefaultResource();

    /**
     * Returns null instead of throwing when the resource id is unknown. Callers can pass that null
     * straight into a pass, where a missing resource counts as success.
     */
    protected final XmlResourceParser getXmlResource(int resId) {
        XmlResourceParser xmlResource = null;
        try {
            xmlResource = mContext.getResources().getXml(resId);
        } catch (Resources.NotFoundException e) {
            Log.w(getClass().getSimpleName(), "Failed to find customization xml file", e);
        }
        return xmlResource;
    }

    /**
     * @param scannerType The component to scan for.
     * @return True if group is supported by the customization.
     */
    protected abstract boolean supportsGroup(String scannerType);

    /**
     * @param type the settings group type
     * @return whether Google Play containers are supported for this group type
     */
    protected abstract boolean supportsGooglePlayContainer(String type);

    /**
     * These default handlers report every event as unhandled; subclasses override them to consume
     * grouped or single settings.
     */
    protected boolean handleSettingsGroup(String scannerType, HashMap<String, String> settings) {
        return false;
    }

    protected boolean handleKey(String key, HashMap<String, String> keyAttrs) {
        return false;
    }

    public boolean handleSetting(String key, String value) {
        return false;
    }

    /**
     * A null parser yields true, so a subclass that has no resource for one pass does not fail the
     * whole customization. The listener forwards group events and top-level setting events to this
     * instance's handlers, and it ignores the start of a groups element.
     */
    private boolean applyCustomization(XmlResourceParser customSettings) {
        if (customSettings == null) {
            return true;
        }
        return parseCustomizationXml(customSettings, new ParseListener() {
            @Override
            public final boolean handleSettingsGroup(String scannerType,
                    HashMap<String, String> settings) {
                return CustomizationBase.this.handleSettingsGroup(scannerType, settings);
            }

            @Override
            public final boolean handleSetting(String key, String value) {
                return CustomizationBase.this.handleSetting(key, value);
            }

            @Override
            public final void parseStartGroups(String scannerType, XmlResourceParser parser) {
            }
        });
    }
}
