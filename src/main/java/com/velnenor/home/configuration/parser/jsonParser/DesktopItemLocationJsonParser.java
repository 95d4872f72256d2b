/*
 * Reads a desktop item's page and grid cell from the "panel", "x" and "y" keys. The item always
 * gets a one-by-one span.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

public final class DesktopItemLocationJsonParser extends ItemLocationJsonParser {
    @Override
    public final ItemLocation parseItemLocation(JSONObject obj, String layer)
            throws ConfigException {
        ItemLocation itemLocation = null;
        try {
            int page = obj.getInt("panel");
            int col = obj.getInt("x");
            int row = obj.getInt("y");
            int colSpan = 1;
            int rowSpan = 1;
            itemLocation = new ItemLocation(page, col, row, colSpan, rowSpan);
        } catch (JSONException e) {
            ConfigExceptionHandler.logAndThrowException(e, "DesktopItemLocJsonParse", layer);
        }
        return itemLocation;
    }
}
