/*
 * Turns a shortcut item into JSON fields. A shortcut that passes the valid-shortcut check is
 * written by id and package name. A legacy shortcut is written by label, intent and an icon, given
 * either as a resource name or as a PNG inserted through a content provider, whose returned uri is
 * stored. Non-shortcut items add nothing, and a shortcut passing neither check only logs a
 * warning.
 */
package com.velnenor.home.configuration.serializer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;

import org.json.JSONException;

/**
 * Serializes ShortcutItems into JSON objects
 */
public final class ShortcutJsonSerializer extends ItemSerializer {

    /**
     * May be null; it is only needed when a legacy shortcut has a bitmap image but no icon
     * resource name.
     */
    private final Uri mContentProviderUri;

    /**
     * @param context                the context.
     * @param itemLocationSerializer the location serializer.
     * @param contentProviderUri     the content provider uri, used to serialize bitmaps.
     */
    protected ShortcutJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer, Uri contentProviderUri) {
        super(context, itemLocationSerializer);
        mContentProviderUri = contentProviderUri;
    }

    /**
     * @param item The item to get values from.
     * @throws JSONException
     */
    @Override
    public void addAttributes(Item item) throws JSONException {
        if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            // The valid-shortcut check comes first, so a shortcut passing both checks is written
            // only by id and package name.
            if (shortcutItem.isValidShortcut()) {
                mJsonObject.put("id", shortcutItem.mId);
                mJsonObject.put("packageName", shortcutItem.mPackageName);
            } else if (shortcutItem.isValidLegacyShortcut()) {
                mJsonObject.put("name", shortcutItem.mLabel);
                Intent intent = item.getIntent();
                if (intent != null) {
                    mJsonObject.put("intent", intent.toUri(0));
                }

                // A resource name takes priority over the bitmap; when both are null, no icon
                // field is written.
                String iconResource = shortcutItem.mIconResourceName;
                if (iconResource != null) {
                    mJsonObject.put("icon_resource", iconResource);
                } else if (shortcutItem.mImage != null) {
                    // The exception leaves addAttributes and propagates out of createObject, so no
                    // object is returned for this item.
                    if (mContentProviderUri == null) {
                        throw new JSONException(
                                "Missing content provider needed to serialize shortcut icon bitmap");
                    }

                    Uri contentUri = null;

                    // Each call inserts a new row; if PNG conversion returns null or the insert
                    // returns no uri, "image" is silently omitted.
                    byte[] data = BitmapUtils.convertBitmapToPngByteArray(shortcutItem.mImage);
                    if (data != null) {
                        ContentValues values = new ContentValues();
                        values.put("icon", data);
                        contentUri = mContext.getContentResolver().insert(mContentProviderUri,
                                values);
                    }
                    if (contentUri != null) {
                        mJsonObject.put("image", contentUri.toString());
                    }
                }
            } else {
                // Only warns without throwing, so the caller still gets an object, with any
                // profile and location fields but no shortcut fields.
                Log.w("ShortcutJsonSerializer", "Shortcut item is not valid: " + shortcutItem);
            }
        }
    }
}
