/*
 * Serializes a folder item as its name plus an "icons" array holding the folder's contents. The
 * contents are written through a fresh DesktopJsonSerializer, so folder entries are encoded the
 * same way as desktop icons.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Generates and returns the JSONObject of the given FolderItem and its location.
 *
 */
public final class FolderJsonSerializer extends ItemSerializer {

    private final Uri mContentProviderUri;

    /**
     * Creates a new FolderJsonSerializer.
     *
     * @param context Context needed to retrieve application info
     * @param itemLocationSerializer Location serializer
     * @param contentProviderUri Content provider URI
     */
    protected FolderJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer, Uri contentProviderUri) {
        super(context, itemLocationSerializer);
        mContentProviderUri = contentProviderUri;
    }

    @Override
    public final void addAttributes(Item items) throws JSONException {
        // An item that is not a folder leaves the JSON object unchanged.
        if (items instanceof FolderItem) {
            final FolderItem folder = (FolderItem) items;
            mJsonObject.put("name", folder.mName);

            JSONArray icons = new JSONArray();
            // A new layer serializer is built for each folder only to reuse its addActivity,
            // addShortcut and addPromiseItem methods.
            final LayerJsonSerializer desktopLayerJSon = new DesktopJsonSerializer(mContext,
                    mContentProviderUri);
            addIcon(folder, desktopLayerJSon, icons);
            mJsonObject.put("icons", icons);
        }
    }

    private static void addIcon(FolderItem folder, LayerJsonSerializer desktopLayerJSon,
            JSONArray icons) throws JSONException {
        // Entries are read from mTemporaryItems. Only activities, shortcuts and promise items are
        // written, and any other item type is skipped.
        for (Item item : folder.mTemporaryItems) {
            if (item instanceof ActivityItem) {
                desktopLayerJSon.addActivity(icons, item);
            } else if (item instanceof ShortcutItem) {
                desktopLayerJSon.addShortcut(icons, item);
            } else if (item instanceof PromiseItem) {
                desktopLayerJSon.addPromiseItem(icons, item);
            }
        }
    }

}
