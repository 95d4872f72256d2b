package com.velnenor.home.statistics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON wrapper containing tracking data.
 *
 * CAUTION!!!!
 * This object is cached, use cautiously!!
 */
public final class TrackingInput extends JSONObject{

    /**
     * One shared instance per distinct type/value pair is kept for the process lifetime. Changing
     * a returned object changes it for every caller.
     */
    private static ArrayList<TrackingInput> sCacheList = new ArrayList<TrackingInput>();

    /**
     * Creates a tracking input or reuses if it already exists
     * @param type the tracking type
     * @param value the value for the tracking
     * @return an instance of a TrackingInput
     */
    public static TrackingInput create(String type, String value) {
        for(int i = 0, size = sCacheList.size(); i < size; i++) {
            TrackingInput input = sCacheList.get(i);
            // A match needs both value and type equal. Otherwise a new instance is created and
            // cached.
            if(input.optString("value").equals(value) && input.optString("type").equals(type)){
                return input;
            }
        }
        TrackingInput input = new TrackingInput(type, value);
        sCacheList.add(input);
        return input;
    }

    private TrackingInput(String type, String value) {
        super();
        try {
            put("type", type);
            put("value", value);
        } catch (JSONException e) {
            // do nothing
        }
    }
}
