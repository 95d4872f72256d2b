package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;

/**
 * Generates and returns the JSONObject of the given widget item and its location.
 *
 */
public final class AndroidWidgetJsonSerializer extends WidgetJsonSerializer {

    /**
     * Creates a new AndroidWidgetJsonSerializer.
     * @param context Context needed for the serialization process
     * @param itemLocationSerializer Location serializer
     */
    protected AndroidWidgetJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    @Override
    public final void addAttributes(Item item) throws JSONException {
        addComponent(item);
        // "item_id" is the key WidgetConfigJsonParser reads, so the app widget id is kept across a
        // write and read.
        mJsonObject.put("item_id", ((WidgetItem) item).mAppWidgetId);
    }

}
