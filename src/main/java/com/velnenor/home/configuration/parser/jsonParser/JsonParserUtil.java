package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that read one layer or one group out of the raw configuration text. Every call parses
 * jsonRaw again from scratch.
 */
public final class JsonParserUtil {

    /**
     * Parses the given layer from the configuration file and returns the result.
     *
     * @param jsonRaw configuration file contents
     * @param layerType
     * @return JSONObject that may be null
     */
    protected static JSONObject getLayer(String jsonRaw, Layers layerType) {
        JSONObject layer = null;

        try {
            // Unparsable text and a missing or non-object layer both end up as null here. The
            // caller cannot tell the two cases apart.
            JSONObject jo = new JSONObject(jsonRaw);
            layer = jo.getJSONObject(layerType.mLayer);
        } catch (JSONException e) {
        } // non-mandatory layer, null is returned
        return layer;
    }

    /**
     * Parses the groups from the configuration file and returns the result.
     *
     * @param jsonRaw configuration file contents
     * @param layerType
     * @param groupType
     * @return JSONArray that may be null
     * @throws ConfigException
     */
    public static JSONArray getGroup(String jsonRaw, Layers layerType, LayerGroups groupType)
            throws ConfigException {
        JSONArray groups = null;

        try {
            // The opt methods give null for a missing layer or group, or one of the wrong type.
            // Only jsonRaw that cannot be parsed reaches the catch.
            JSONObject jo = new JSONObject(jsonRaw).optJSONObject(layerType.mLayer);

            if (jo != null) {
                groups = jo.optJSONArray(groupType.mGroup);
            }
        } catch (JSONException e) {
            String cn = JsonParserUtil.class.getSimpleName();
            ConfigExceptionHandler.logAndThrowException(e, cn, jsonRaw, layerType);
        }

        return groups;
    }

}
