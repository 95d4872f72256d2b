package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.Item;

import org.json.JSONException;

/**
 * Serializes PromiseWidgetItems into JSON objects
 */
public final class PromiseWidgetJsonSerializer extends WidgetJsonSerializer {

    /**
     * @param itemLocationSerializer ItemLocationSerializer
     * @param context                the context.
     */
    protected PromiseWidgetJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    /**
     * Add attributes to a json object from a PromiseWidgetItem. Uses static type 'item' because
     * there are no other valid types.
     *
     * @param item The item to get values from.
     * @throws JSONException on parsing errors.
     */
    @Override
    public void addAttributes(Item item) throws JSONException {
        addComponent(item);
        // item_id is always written as 0, whatever the item holds. Only the component identifies a
        // promised widget.
        mJsonObject.put("item_id", 0);
    }
}
