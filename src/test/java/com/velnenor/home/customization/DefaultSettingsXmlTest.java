/*
 * Parses the shipped desktop and stage customization XML resources through
 * CustomizationParserBase, using a listener that only records groups, and checks what they hold.
 * The private parse helper feeds one resource to parseCustomizationXml and collects one string per
 * group. It fails the test at once if the parser reports failure. The test then looks for known
 * entries in the defaults and expects no groups in the custom files.
 */
package com.velnenor.home.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.sonyericsson.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The shipped customization files parse with the project's parser and hold the default layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until HomeApplication compiles
public class DefaultSettingsXmlTest {

    /** Parses an xml resource and returns "type package/name" for each group, in file order. */
    private static List<String> parse(int resId) {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> groups = new ArrayList<>();
        XmlResourceParser xml = context.getResources().getXml(resId);
        boolean parsed = new CustomizationParserBase(context).parseCustomizationXml(xml,
                new CustomizationParser.ParseListener() {
                    @Override
                    public boolean handleSettingsGroup(String type, HashMap<String, String> s) {
                        // A group lacking package-name or name gets the text null through string
                        // concatenation, which is why a folders group reads "folders null/null".
                        groups.add(type + " " + s.get("package-name") + "/" + s.get("name"));
                        return true;
                    }

                    // Single settings are answered false and start-groups callbacks do nothing, so
                    // only groups reach the list.
                    @Override
                    public boolean handleSetting(String key, String value) {
                        return false;
                    }

                    @Override
                    public void parseStartGroups(String type, XmlResourceParser parser) {
                    }
                });
        assertTrue(parsed);
        return groups;
    }

    @Test
    public void desktopAndStageHoldThePhoneApps() {
        List<String> desktop = parse(R.xml.default_settings_desktop);
        assertTrue(desktop.contains(
                "activities com.android.settings/com.android.settings.Settings"));
        assertTrue(desktop.contains("folders null/null"));

        List<String> stage = parse(R.xml.default_settings_stage);
        // Order matters here: the stage list must hold exactly four groups, with the dialer
        // activity first.
        assertEquals(4, stage.size());
        assertEquals("activities com.android.dialer/com.android.dialer.DialtactsActivity",
                stage.get(0));
        // The custom files hold no groups but parse.
        assertEquals(0, parse(R.xml.custom_settings_desktop).size());
        assertEquals(0, parse(R.xml.custom_settings_stage).size());
    }
}
