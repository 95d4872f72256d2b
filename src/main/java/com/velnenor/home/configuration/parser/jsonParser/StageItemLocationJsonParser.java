package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

public final class StageItemLocationJsonParser extends ItemLocationJsonParser {

    /**
     * Returns an instance of ItemLocation with position values based on information
     * retrieved from a JSONObject. If there is an issue, logs it and throws an exception.
     *
     * @param jo JSONObject where item lives.
     * @param parentName Name of the parent element, needed for verbose logging.
     * @return Item location.
     * @throws ConfigException
     */
    @Override
    protected final ItemLocation parseItemLocation(JSONObject jo, String parentName)
            throws ConfigException {
        ItemLocation loc = null;

        try {
            // Stage items have only a "position". A missing or non-integer value throws, and the
            // handler logs it with parentName.
            int position = jo.getInt("position");
            // The first coordinate is always 0, because stage locations use position alone.
            loc = new ItemLocation(0, position);
        } catch (JSONException e) {
            ConfigExceptionHandler
            .logAndThrowException(e, "StageItemLocJsonParser",
                    parentName);
        }

        return loc;
    }

}
