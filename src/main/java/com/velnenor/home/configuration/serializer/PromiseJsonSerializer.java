package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.content.Intent;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;

import org.json.JSONException;

/**
 * Serializes PromiseItems into JSON objects
 */
public final class PromiseJsonSerializer extends ItemSerializer {

    /**
     * Default supported constructor.
     *
     * @param context the context.
     * @param itemLocationSerializer ItemLocationSerializable
     */
    protected PromiseJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    /**
     * @param item The item to get values from.
     * @throws JSONException
     */
    @Override
    public void addAttributes(Item item) throws JSONException {
        // A non-PromiseItem, or one without an intent, produces no "intent" key. The object then
        // holds only the profile and location keys. toUri(0) uses no extra flags.
        if (item instanceof PromiseItem) {
            Intent intent = item.getIntent();
            if (intent != null) {
                mJsonObject.put("intent", intent.toUri(0));
            }
        }
    }
}
