package com.velnenor.home.configuration.serializer;

import com.velnenor.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to add stage location attributes to a json object
 *
 */
public final class StageItemLocationSerializer implements ItemLocationSerializable {

    /**
     * Add attributes to a json object from a stage item.
     *
     * @param obj  The json object.
     * @param item The item to get values from.
     * @throws JSONException
     */
    @Override
    public void addLocationAttributes(JSONObject obj, Item item) throws JSONException {
        // Stage items are placed by a single position index, so only mLocation.position is
        // written. mLocation must be non-null.
        obj.put("position", item.mLocation.position);
    }
}
