package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verizon-specific parser of Json-formatted desktop configurations.
 * The following three parameters affect the parsing:
 * <ul>
 * <li> the default number of pages.
 * <li> the max number of columns on the desktop.
 * <li> the max number of rows on the desktop.
 * </ul>
 * The following parameters is obtained from the Json document:
 * <ul>
 * <li> the number of pages for the desktop.
 * </ul>
 *
 */
public class VerizonDesktopJsonParser {
    private static final String TAG = "DesktopJsonParser";
    private final int mColSpan;
    private final int mRowSpan;
    private final int mDefaultNumberOfPages;
    /**
     * Set again by each createConfigFromJson call and read by isWithinBounds. The page bound
     * therefore comes from the document being parsed, and one instance must not parse two
     * documents at once.
     */
    private int mNumberOfPages;

    /**
     * Creates a DesktopJsonParser for the given grid size.
     *
     * @param context the context.
     * @param colSpan the number of columns on the desktop.
     * @param rowSpan the number of rows on the desktop.
     */
    public VerizonDesktopJsonParser(Context context, int colSpan, int rowSpan) {
        mDefaultNumberOfPages = context.getResources().getInteger(R.integer.verizon_default_pages);
        mColSpan = colSpan;
        mRowSpan = rowSpan;
    }

    /**
     * Returns a DesktopConfig from the given JSON.
     *
     * @param json the desktop configuration in JSON format.
     * @return the resulting desktop.
     * @throws JSONException if the JSON is corrupt.
     * @throws IllegalArgumentException if the JSON document is not a desktop configuration file.
     */
    public VerizonDesktopConfig createConfigFromJson(String json) throws JSONException,
            IllegalArgumentException {
        JSONObject documentJson = new JSONObject(json);

        // Check general document data.
        if (!"launcherConfiguration".equals(documentJson.getString("type"))) {
            throw new IllegalArgumentException("Only type launcherConfiguration is supported");
        }
        if (documentJson.getInt("version") != 1) {
            throw new IllegalArgumentException("Unsupported format version");
        }
        // This must be assigned before any item is added, because isWithinBounds checks pages
        // against it. A missing key falls back to the resource default.
        mNumberOfPages = documentJson.optInt("numberOfPanels", mDefaultNumberOfPages);

        ArrayList<Item> items = new ArrayList<Item>();

        // Widgets are added before icons, and each new item evicts earlier overlapping ones. On a
        // collision, an icon therefore replaces a widget, and a later entry replaces an earlier
        // one.
        JSONArray widgets = documentJson.optJSONArray("widgets");
        if (widgets != null) {
            for (int i = 0; i < widgets.length(); i++) {
                // Each entry is parsed on its own. A malformed entry is logged and skipped, and
                // the remaining entries still load.
                try {
                    JSONObject widget = widgets.getJSONObject(i);
                    int panel = widget.getInt("panel");
                    int col = widget.getInt("x");
                    int row = widget.getInt("y");
                    int colSpan = widget.getInt("width");
                    int rowSpan = widget.getInt("height");
                    String component = widget.getString("component");
                    // Returns null when the string has no '/' separator; addWidget rejects a null
                    // component.
                    ComponentName componentName = ComponentName.unflattenFromString(component);
                    addWidget(items, panel, col, row, colSpan, rowSpan, componentName);
                } catch (JSONException e) {
                    Log.w(TAG, "JSON parsing failed: " + e.getMessage());
                }
            }
        }

        JSONArray icons = documentJson.optJSONArray("icons");
        if (icons != null) {
            for (int i = 0; i < icons.length(); i++) {
                try {
                    JSONObject icon = icons.getJSONObject(i);
                    int panel = icon.getInt("panel");
                    int col = icon.getInt("x");
                    int row = icon.getInt("y");
                    String intentString = icon.getString("intent");
                    // A malformed intent URI throws URISyntaxException, and only this icon is
                    // skipped.
                    Intent intent = Intent.parseUri(intentString, 0);
                    addIcon(items, panel, col, row, intent);
                } catch (URISyntaxException e) {
                    Log.w(TAG, "intent parsing failed: " + e.getMessage());
                } catch (JSONException e) {
                    Log.w(TAG, "JSON parsing failed: " + e.getMessage());
                }
            }
        }

        return new VerizonDesktopConfig(items, mNumberOfPages);
    }

    private void addIcon(ArrayList<Item> toItems, int panel, int col, int row, Intent intent) {
        ComponentName cn = intent.getComponent();
        // An icon always occupies exactly one cell.
        ItemLocation location = new ItemLocation(panel, col, row, 1, 1);
        // Only explicit MAIN/LAUNCHER intents with a component are accepted.
        if (!isWithinBounds(location)
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                || !Intent.ACTION_MAIN.equals(intent.getAction())
                || cn == null) {
            Log.w(TAG, "invalid icon data for " + cn);
            return;
        }
        ActivityItem item = new ActivityItem(cn);
        item.setPageViewName("desktop");
        item.setLocation(location);
        // Earlier items that overlap are dropped, so the newest entry wins the cells.
        removeOverlappingItems(item, toItems);
        toItems.add(item);
    }

    private void addWidget(ArrayList<Item> toItems, int panel, int col, int row,
            int colSpan, int rowSpan, ComponentName componentName) {
        ItemLocation location = new ItemLocation(panel, col, row, colSpan, rowSpan);
        if (!isWithinBounds(location)
                || componentName == null) {
            Log.w(TAG, "invalid widget data for " + componentName);
            return;
        }
        WidgetItem item = new WidgetItem(componentName.getPackageName(), componentName.getClassName(), (byte) 0);
        item.setPageViewName("desktop");
        item.setLocation(location);
        removeOverlappingItems(item, toItems);
        toItems.add(item);
    }

    /**
     * The span must fit inside the grid. For example, with mColSpan 4, col 3 with colSpan 2
     * reaches 5 and is rejected, while col 2 with colSpan 2 fits. The page must lie in [0,
     * mNumberOfPages).
     */
    private boolean isWithinBounds(ItemLocation location) {
        if (location.grid.row < 0 || location.grid.col < 0 || location.grid.rowSpan < 1
                || location.grid.colSpan < 1 || (location.grid.row + location.grid.rowSpan > mRowSpan)
                || (location.grid.col + location.grid.colSpan > mColSpan)
                || location.page < 0 || location.page >= mNumberOfPages) {
            return false;
        }
        return true;
    }

    /** Removes items overlapping with the specified item */
    private static void removeOverlappingItems(Item newItem, ArrayList<Item> items) {
        // Removing through the iterator avoids a ConcurrentModificationException during the scan.
        Iterator<Item> iter = items.iterator();
        while (iter.hasNext()) {
            Item item = iter.next();
            if (newItem.mLocation.overlaps(item.mLocation)) {
                iter.remove();
            }
        }
    }
}
