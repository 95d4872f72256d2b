/*
 * Lists the four item groups a layer can hold, each paired with the JSON key its array is read
 * from.
 */
package com.velnenor.home.configuration.parser.jsonParser;

/**
 * The group types of the Layers.
 */
public enum LayerGroups {
    ICONS("icons"),
    WIDGETS("widgets"),
    ADVANCED_WIDGETS("advanced-widgets"),
    FOLDERS("folders");

    public final String mGroup;

    private LayerGroups(String group) {
        mGroup = group;
    }
}
