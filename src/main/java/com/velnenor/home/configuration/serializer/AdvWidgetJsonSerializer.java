package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;

import org.json.JSONException;

/**
 * Generates and returns the JSONObject of the given widget item and its location.
 *
 */
public final class AdvWidgetJsonSerializer extends WidgetJsonSerializer {

    /**
     * Creates a new AdvWidgetJsonSerializer.
     * @param context Context needed for the serialization process
     * @param itemLocationSerializer Location serializer
     */
    protected AdvWidgetJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    @Override
    public final void addAttributes(Item item) throws JSONException {
        addComponent(item);
        // The cast assumes only AdvWidgetItem instances reach this serializer. The UUID is stored
        // as its string form under "item_uuid".
        mJsonObject.put("item_uuid", ((AdvWidgetItem) item)
                .mAdvWidgetId.toString());
    }

}
