package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a widget's position and spans on the desktop.
 */
public final class WidgetItemLocationJsonParser extends ItemLocationJsonParser {
    @Override
    public final ItemLocation parseItemLocation(JSONObject obj, String layer)
            throws ConfigException {
        ItemLocation itemLocation = null;
        try {
            // Reads "panel", "x" and "y", and the spans "width" and "height", as
            // DesktopItemLocationSerializer writes them for widgets.
            int page = obj.getInt("panel");
            int col = obj.getInt("x");
            int row = obj.getInt("y");
            int colSpan = obj.getInt("width");
            int rowSpan = obj.getInt("height");
            itemLocation = new ItemLocation(page, col, row, colSpan, rowSpan);
        } catch (JSONException e) {
            ConfigExceptionHandler.logAndThrowException(e, "WidgetItemLocJsonParse", layer);
        }
        return itemLocation;
    }
}
