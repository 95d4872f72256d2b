package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;

import org.json.JSONException;

/**
 * Generates and returns the JSONObject of the given ActivityItem and its location.
 *
 */
public final class ActivityJsonSerializer extends ItemSerializer {

    /**
     * Creates a new ActivityJsonSerializer.
     *
     * @param context Context needed to retrieve application info
     * @param itemLocationSerializer Location serializer
     */
    protected ActivityJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    @Override
    public final void addAttributes(Item item) throws JSONException {
        // Items of any other type are ignored. The launch intent is stored as a URI string built
        // with no flags.
        if (item instanceof ActivityItem) {
            final String intentUri = item.getIntent().toUri(0);
            mJsonObject.put("intent", intentUri);
        }
    }

}
