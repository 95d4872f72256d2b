/*
 * Writes a desktop configuration as one JSON layer. createLayer records the panel count, the
 * default panel and the grid dimensions. addObjects then sorts every item into icon, widget,
 * advanced-widget or folder arrays by its runtime type and passes them to addArrays. Page numbers
 * are stored relative to the leftmost page, so the location serializer is set first, before any
 * item is written. A config of any other type gives null.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.parser.jsonParser.LayerGroups;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates and returns the JSONObject of the given desktop layer and its items.
 *
 */
public final class DesktopJsonSerializer extends LayerJsonSerializer {

    /**
     * Creates a new Layer.
     *
     * @param context Context needed to retrieve application info
     * @param uri Content provider URI
     */
    public DesktopJsonSerializer(Context context, Uri uri) {
        super(context, uri);
    }

    public final JSONObject createLayer(Config config) throws JSONException {
        if (config instanceof DesktopConfig) {
            DesktopConfig cfg = (DesktopConfig) config;

            // Used to compensate for "panel" differences between the stored config format
            // and current position.
            mItemLocationSerializer = new DesktopItemLocationSerializer(cfg.mLeftmostPage);


            // Add expected attributes
            mLayerJson.put("numberOfPanels", cfg.mNumberOfPages);
            // The cast is needed to read mLeftmostPagePosition, which the interface type does not
            // expose.
            DesktopItemLocationSerializer ds = (DesktopItemLocationSerializer)
                    mItemLocationSerializer;
            // For example, default page 1 with leftmost page -2 is stored as panel 3.
            // DesktopItemLocationSerializer applies the same shift to each item's page.
            int defaultPanelWithRespectToLeftmost = cfg.mDefaultPage - ds.mLeftmostPagePosition;
            mLayerJson.put("defaultPanel", defaultPanelWithRespectToLeftmost);

            // Set dimensions
            int width = cfg.mColSpan;
            int height = cfg.mRowSpan;

            // Width and height come from the config's column and row spans and are nested under a
            // "dimensions" object.
            JSONObject dimensions = new JSONObject();
            dimensions.put("width", width);
            dimensions.put("height", height);
            mLayerJson.put("dimensions", dimensions);

            // Add all desktop objects
            this.addObjects(cfg);

            return mLayerJson;
        }
        return null;
    }

    private void addObjects(DesktopConfig config) throws JSONException {
        try {
            JSONArray icons = new JSONArray();
            JSONArray widgets = new JSONArray();
            JSONArray advancedWidgets = new JSONArray();
            JSONArray folders = new JSONArray();

            // Each item goes into at most one array, chosen by the first matching type. Icons
            // collect activities, shortcuts, internal functions and promise items. Widgets collect
            // app widgets and promise widgets. Items of unmatched types are dropped.
            for (Item item : config.getItems()) {
                if (item instanceof ActivityItem) {
                    addActivity(icons, item);
                } else if (item instanceof ShortcutItem) {
                    addShortcut(icons, item);
                } else if (item instanceof WidgetItem) {
                    addWidget(widgets, item);
                } else if (item instanceof AdvWidgetItem) {
                    addAdvWidget(advancedWidgets, item);
                } else if (item instanceof FolderItem) {
                    addFolder(folders, item);
                } else if (item instanceof InternalFunctionItem) {
                    addInternalFunction(icons, item);
                } else if (item instanceof PromiseItem) {
                    addPromiseItem(icons, item);
                } else if (item instanceof PromiseWidgetItem) {
                    addPromiseWidget(widgets, item);
                }
            }
            // All four arrays are passed whether empty or not, each paired with the group that
            // names it.
            addArrays(
                    new Pair<LayerGroups, JSONArray>(LayerGroups.ICONS, icons),
                    new Pair<LayerGroups, JSONArray>(LayerGroups.WIDGETS, widgets),
                    new Pair<LayerGroups, JSONArray>(LayerGroups.ADVANCED_WIDGETS,
                            advancedWidgets),
                    new Pair<LayerGroups, JSONArray>(LayerGroups.FOLDERS, folders));
        } catch (JSONException e) {
            // The failure is logged and then rethrown unchanged, so callers still receive the
            // JSONException.
            Log.w("DesktopJsonSerializer", "JSON serialization failed: " + e.getMessage());
            throw e;
        }
    }
}
