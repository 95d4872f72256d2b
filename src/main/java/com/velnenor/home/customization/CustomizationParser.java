package com.velnenor.home.customization;

import android.content.res.XmlResourceParser;

import java.util.HashMap;

public interface CustomizationParser {
    /**
     * Callbacks run synchronously while CustomizationParserBase walks the file. The parser ignores
     * the boolean results.
     */
    public interface ParseListener {
        /* Receive notification of a settings group. */
        boolean handleSettingsGroup(String scannerType, HashMap<String, String> settings);

        /* Receive notification of a setting. */
        boolean handleSetting(String key, String value);

        /* Receive notification of the start of a groups element in the xml. */
        void parseStartGroups(String scannerType, XmlResourceParser parser);
    }

    /**
     * Get the name of the customization parser.
     * @return The name of the parser.
     */
    String getName();
}
