package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialize items into JSON objects
 */
public abstract class ItemSerializer {

    protected final Context mContext;

    protected final JSONObject mJsonObject;

    private final ItemLocationSerializable mItemLocationSerializable;

    /**
     * Construct with context and {@link ItemLocationSerializable}.
     */
    protected ItemSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        mContext = context;
        // One JSONObject per serializer. createObject fills and returns this same object, so each
        // instance serves exactly one item; a second call would add keys to the first item's
        // object.
        mJsonObject = new JSONObject();
        mItemLocationSerializable = itemLocationSerializer;
    }

    /**
     * Create JSON object from item.
     *
     * @param item The item to serialize.
     * @return The JSON object.
     * @throws JSONException on parsing errors.
     */
    public final JSONObject createObject(Item item) throws JSONException {
        addAttributes(item);

        final UserHandle userHandle = item.getUser();

        // The "profile" serial is written only for items owned by a user other than the running
        // process. Items with no user, or of the current user, carry no profile key.
        if (userHandle != null && !Process.myUserHandle().equals(userHandle)) {
            UserManager manager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            long serial = manager.getSerialNumberForUser(userHandle);
            mJsonObject.put("profile", serial);
        }

        // Location keys are written after addAttributes, so on a shared key name the location
        // value wins. With no location serializer, no location keys are written.
        if (mItemLocationSerializable != null) {
            mItemLocationSerializable.addLocationAttributes(mJsonObject, item);
        }

        return mJsonObject;
    }

    /**
     * Add attributes to a json object from an item. This must be implemented in the child classes.
     *
     * @param item The item to get values from.
     * @throws JSONException on parsing errors.
     */
    public abstract void addAttributes(Item item) throws JSONException;
}
