package com.velnenor.home.configuration.serializer;

import com.velnenor.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for serializing different Item locations.
 */
public interface ItemLocationSerializable {

    /**
     * Adds location attributes to a JSONObject.
     *
     * @param itemObject JSONObject that holds item object attributes
     * @param items
     */
    public void addLocationAttributes(JSONObject itemObject, Item items) throws JSONException;

}
