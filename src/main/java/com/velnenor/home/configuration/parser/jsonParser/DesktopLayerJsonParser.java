/*
 * Builds the DesktopConfig for one layer from the JSON configuration. It first reads the page
 * count, the default page and the grid size, clamping each into a usable range. It then gathers
 * the items of every layer group present, checks them for overlap and adds them to the config.
 * verifyBounds is the hook that rejects any item location outside the grid or the page range.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.sonyericsson.home.R;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.ConfigExceptionReason;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DesktopLayerJsonParser extends JsonLayerParser {
    private final int mDefaultPage;
    private final Context mContext;

    public DesktopLayerJsonParser(Context context) {
        mContext = context;
        // The resource value is the fallback default page when the layer omits "defaultPanel".
        mDefaultPage = context.getResources().getInteger(R.integer.desktop_default_home_page);
    }

    @Override
    public final Config createConfig(String configPath, Layers layer)
            throws ConfigException {
        JSONObject layerObject = JsonParserUtil.getLayer(configPath, layer);
        if (layerObject == null) {
            // A missing layer yields a null config rather than an error.
            return null;
        }

        DesktopConfig desktop = null;
        try {
            int numberOfPanels = layerObject.getInt("numberOfPanels");
            // At least one page is kept even if the file says 0 or a negative number.
            numberOfPanels = Math.max(numberOfPanels, 1);
            int defaultPanel = layerObject.optInt("defaultPanel", mDefaultPage);
            // The default page is forced into 0..numberOfPanels-1. For example, 3 pages with a
            // default of 5 gives 2, and 1 page with any default gives 0.
            defaultPanel = MathUtil.clamp(defaultPanel, 0, numberOfPanels - 1);
            JSONObject dimension = layerObject.getJSONObject("dimensions");
            int rowSpan = Math.max(dimension.getInt("width"), 1);
            int colSpan = Math.max(dimension.getInt("height"), 1);

            desktop = new DesktopConfig(numberOfPanels, defaultPanel, rowSpan, colSpan, 0,
                    layer.mLayer);

            List<Item> items = new ArrayList<Item>();
            // Groups absent from the file are skipped, and items from all present groups are
            // merged into one list.
            for (LayerGroups layerGroup : LayerGroups.values()) {
                JSONArray group = JsonParserUtil.getGroup(configPath, layer, layerGroup);
                if (group == null) {
                    continue;
                }

                items.addAll(createGroupItems(mContext, layer, layerGroup,
                        desktop, group, true));
            }

            // Overlap is checked across the merged list before anything is added, so items from
            // different groups are compared against each other too.
            verifyOverlap(items);
            desktop.addItems(items);
        } catch (JSONException e) {
            ConfigExceptionHandler.logAndThrowException(e, "DesktopLayerJsonParser", layer);
        }
        return desktop;
    }

    @Override
    protected final void verifyBounds(ItemLocation item, Config config)
            throws ConfigException {
        boolean isConfigCorrect = false;

        if (config instanceof DesktopConfig) {
            DesktopConfig desktopConfig = (DesktopConfig) config;
            // Both the cell and its far edge must lie inside the grid. With mRowSpan 4, row 3 and
            // rowSpan 1 ends at 4 and passes, while row 3 and rowSpan 2 ends at 5 and fails. Any
            // config that is not a DesktopConfig leaves the flag false, so it is always rejected.
            isConfigCorrect = item.grid.row >= 0 && item.grid.col >= 0
                && item.grid.rowSpan > 0 && item.grid.colSpan > 0
                && item.grid.row + item.grid.rowSpan <= desktopConfig.mRowSpan
                && item.grid.col + item.grid.colSpan <= desktopConfig.mColSpan
                && item.page >= 0 && item.page < desktopConfig.mNumberOfPages;
        }

        if (!isConfigCorrect) {
            ConfigExceptionHandler.logAndThrowException(
                    ConfigExceptionReason.BOUNDS.mExceptionReason, "DesktopLayerJsonParser", item,
                    config);
        }
    }
}
