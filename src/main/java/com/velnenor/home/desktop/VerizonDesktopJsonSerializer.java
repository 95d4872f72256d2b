/*
 * Turns a list of desktop items into a JSON document holding the document type, format version,
 * panel count and grid dimensions, plus one array for icons and one for widgets. Activity items
 * become icon entries that carry their intent as a URI string. Widget items become entries that
 * carry their span and a flattened component name. Items of any other type are skipped, and page
 * indexes are shifted so the left most page becomes panel 0.
 */
package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verizon-specific serializer of Json-formatted desktop configurations.
 */
public class VerizonDesktopJsonSerializer {
    private static final String TAG = "JsonSerializer";

    /**
     * Creates a desktop json document from the desktop items.
     *
     * @param items the desktop items.
     * @param leftMostPageIndex the index of the left most page.
     * @param numberOfPages the number of pages.
     * @param colSpan the number of columns.
     * @param rowSpan the number of rows.
     * @return a json document or null if serialization failed.
     */
    public String createJsonFromItems(List<Item> items, int leftMostPageIndex,
            int numberOfPages, int colSpan, int rowSpan) {
        // Stays null if any put throws, which is how callers see a failed serialization.
        String jsonResult = null;
        try {
            JSONObject json = new JSONObject();
            json.put("type", "launcherConfiguration");
            json.put("version", 1);
            json.put("numberOfPanels", numberOfPages);

            JSONObject jsonDimens = new JSONObject();
            jsonDimens.put("width", colSpan);
            jsonDimens.put("height", rowSpan);
            json.put("dimensions", jsonDimens);

            JSONArray jsonIcons = new JSONArray();
            JSONArray jsonWidgets = new JSONArray();
            for (Item item : items) {
                if (item instanceof ActivityItem) {
                    JSONObject jsonIcon = new JSONObject();
                    ItemLocation location = item.mLocation;
                    // The panel is relative to the left most page, so page 3 with
                    // leftMostPageIndex 2 is written as panel 1.
                    jsonIcon.put("panel", getPanelIndex(leftMostPageIndex, location.page));
                    jsonIcon.put("x", location.grid.col);
                    jsonIcon.put("y", location.grid.row);
                    // Writes the intent as a URI string with no flags.
                    jsonIcon.put("intent", item.getIntent().toUri(0));
                    jsonIcons.put(jsonIcon);
                } else if (item instanceof WidgetItem) {
                    JSONObject jsonWidget = new JSONObject();
                    ItemLocation location = item.mLocation;
                    jsonWidget.put("panel", getPanelIndex(leftMostPageIndex, location.page));
                    jsonWidget.put("x", location.grid.col);
                    jsonWidget.put("y", location.grid.row);
                    jsonWidget.put("width", location.grid.colSpan);
                    jsonWidget.put("height", location.grid.rowSpan);
                    // Rebuilds the component from package and class so flattenToString gives the
                    // package/class form.
                    ComponentName cn = new ComponentName(item.getPackageName(),
                            ((WidgetItem) item).getClassName());
                    jsonWidget.put("component", cn.flattenToString());
                    jsonWidgets.put(jsonWidget);
                }
            }
            // Empty arrays are left out, so the document has no "icons" or "widgets" key when
            // there are none.
            if (jsonIcons.length() > 0) {
                json.put("icons", jsonIcons);
            }
            if (jsonWidgets.length() > 0) {
                json.put("widgets", jsonWidgets);
            }
            jsonResult = json.toString();
        } catch (JSONException e) {
            Log.w(TAG, "JSON serialization failed: " + e.getMessage());
        }
        return jsonResult;
    }

    /**
     * Plain subtraction, so a page left of leftMostPageIndex gives a negative panel.
     */
    private static int getPanelIndex(int leftMostPageIndex, int pageIndex) {
        return pageIndex - leftMostPageIndex;
    }

}
