package com.velnenor.home.configuration.serializer;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the panel, grid position and, for widget-like items, the spans to item JSONObjects.
 *
 */
public final class DesktopItemLocationSerializer implements ItemLocationSerializable {

    /**
     * Also read by DesktopJsonSerializer to shift the default panel in the same way.
     */
    final int mLeftmostPagePosition;

    /**
     * Constructor
     * @param leftmostPage The page number of the leftmost page.
     */
    public DesktopItemLocationSerializer(int leftmostPage) {
        mLeftmostPagePosition = leftmostPage;
    }

    @Override
    public final void addLocationAttributes(JSONObject itemObject, Item item) throws JSONException {
        // Put location
        ItemLocation loc = item.mLocation;
        // Panels are written relative to the leftmost page. For example, with the leftmost page at
        // -1, page 2 is written as panel 3, so the leftmost panel is always 0.
        itemObject.put("panel", (loc.page - mLeftmostPagePosition));
        // "x" is the grid column and "y" is the grid row.
        itemObject.put("x", loc.grid.col);
        itemObject.put("y", loc.grid.row);

        // For widget-like objects, add height and width.
        boolean isWidgetItem = (item instanceof WidgetItem)
                || (item instanceof AdvWidgetItem) || (item instanceof PromiseWidgetItem);

        // Only widget-like items carry spans; all other items omit "width" and "height".
        if (isWidgetItem) {
            itemObject.put("width", loc.grid.colSpan);
            itemObject.put("height", loc.grid.rowSpan);
        }
    }
}
