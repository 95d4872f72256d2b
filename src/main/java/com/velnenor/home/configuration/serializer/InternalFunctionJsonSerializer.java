/*
 * Encodes an internal function item as an intent URI and decodes the function type back from such
 * an intent. Both directions rely on the same action string and "type" extra, so the two methods
 * must change together.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.content.Intent;

import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;

import org.json.JSONException;

/**
 * Generates and returns the JSONObject of the given InternalFunctionItem and its location.
 *
 */
public final class InternalFunctionJsonSerializer extends ItemSerializer {

    /**
     * Creates a new InternalFunctionJsonSerializer.
     *
     * @param context Context needed to retrieve application info
     * @param itemLocationSerializer Location serializer
     */
    protected InternalFunctionJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    public static String getInternalFunctionTypeFromIntent(Intent intent) {
        String internalFunctionType = null;
        // Gives null for a null intent or for any other action, which lets callers tell ordinary
        // intents apart.
        if (intent != null &&
                "com.velnenor.home.INTERNAL_FUNCTION".equals(intent.getAction())) {
            internalFunctionType = intent.getStringExtra(
                    "type");
        }
        return internalFunctionType;
    }

    @Override
    public final void addAttributes(Item items) throws JSONException {
        if (items instanceof InternalFunctionItem) {
            final InternalFunctionItem item =
                    (InternalFunctionItem) items;

            Intent intent = new Intent("com.velnenor.home.INTERNAL_FUNCTION");
            intent.putExtra("type", item.mType);

            // toUri(0) writes the action and the type extra into a single string, which is stored
            // under "intent".
            final String intentUri = intent.toUri(0);
            mJsonObject.put("intent", intentUri);
        }
    }

}
