/*
 * Builds a stage configuration from JSON text. The named layer object supplies an optional size,
 * and each group array is parsed into items that are bounds-checked against that size. The items
 * of all groups are then checked for overlap together and added to the config. Stage bounds are
 * one-dimensional: an item is valid only when its position lies between 0 and size minus 1.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.sonyericsson.home.R;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.ConfigExceptionReason;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the JSON format configuration file and creates
 * the stage configuration.
 */
public final class StageLayerJsonParser extends JsonLayerParser {

    private final int mDefaultNumberOfItems;
    private final Context mContext;

    /**
     * Sets the resources required by the LayerJsonParser.
     * @param context
     */
    public StageLayerJsonParser(Context context) {
        mContext = context;
        // Fallback slot count, used when the layer object has no "size" key.
        mDefaultNumberOfItems = context.getResources().getInteger(R.integer.max_stage_items_dynamic);
    }

    @Override
    public final Config createConfig(String jsonRaw, Layers layerType) throws ConfigException {
        JSONObject jo = JsonParserUtil.getLayer(jsonRaw, layerType);

        // A missing or unparsable layer gives null here rather than an exception, because getLayer
        // swallows the JSON error.
        if (jo == null) {
            return null;
        }

        ArrayList<Item> itemList = new ArrayList<Item>();
        int maxNumberOfItems = jo.optInt("size", mDefaultNumberOfItems);

        StageConfig config = new StageConfig(maxNumberOfItems, layerType.mLayer);

        // Loop over all groups so that the items of every group are collected.
        for (LayerGroups groupType : LayerGroups.values()) {
            // The raw text is parsed again for each group. An absent group array comes back null,
            // and createGroupItems turns that into an empty list.
            JSONArray groups = JsonParserUtil.getGroup(jsonRaw, layerType, groupType);
            // Each group is parsed to collect all declared items to itemList.
            List<Item> items = createGroupItems(mContext, layerType, groupType,
                    config, groups, true);
            itemList.addAll(items);
        }

        // Overlap is checked across the items of every group at once, before any item reaches the
        // config.
        verifyOverlap(itemList);
        config.addItems(itemList);

        return config;
    }

    @Override
    protected final void verifyBounds(ItemLocation location, Config config) throws ConfigException {
        boolean outOfBounds = true;

        if (config instanceof StageConfig) {
            StageConfig oc = (StageConfig) config;

            // With a size of 4, positions 0 to 3 pass, while 4 or -1 raise a BOUNDS exception. A
            // config that is not a StageConfig always fails.
            outOfBounds = location.position < 0 || location.position >= oc.mMaxNumberOfItems;
        }

        if (outOfBounds) {
            ConfigExceptionHandler.logAndThrowException(ConfigExceptionReason.BOUNDS.mExceptionReason,
                    StageLayerJsonParser.class.getSimpleName(), location, config);
        }
    }

}
