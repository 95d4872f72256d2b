/*
 * Common base for parsers that read an item's grid location from a JSON object.
 * DesktopItemLocationJsonParser is one concrete form, and the layer string is passed through for
 * error reports.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONObject;

public abstract class ItemLocationJsonParser {
    protected abstract ItemLocation parseItemLocation(JSONObject obj, String layer)
            throws ConfigException;
}
