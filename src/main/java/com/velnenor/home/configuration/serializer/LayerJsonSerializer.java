package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.util.Pair;

import com.velnenor.home.configuration.parser.jsonParser.LayerGroups;
import com.velnenor.home.data.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for serializers for different layers.
 */
public abstract class LayerJsonSerializer {

    private final Context mContext;

    private final UserHandle mMainUser;

    private final Uri mContentProviderUri;

    protected final JSONObject mLayerJson;

    /**
     * Subclasses must set this before calling any add* helper. Each new item serializer receives
     * it, and a null value means items are written without location attributes.
     */
    protected ItemLocationSerializable mItemLocationSerializer;

    /**
     * Default constructor for the layer serializer.
     *
     * @param context the context.
     * @param uri     the content provider uri, used to serialize bitmaps.
     */
    public LayerJsonSerializer(Context context, Uri uri) {
        mContext = context;
        mLayerJson = new JSONObject();
        mContentProviderUri = uri;
        // The main user is fixed when the serializer is constructed. addShortcut compares every
        // shortcut's owner against it.
        mMainUser = Process.myUserHandle();
    }

    /**
     * Adds serialized folders to layer json.
     *
     * @param folderObjects array to add folders to.
     * @param item          the folder item.
     * @throws JSONException on parsing errons.
     */
    protected final void addFolder(JSONArray folderObjects, Item item) throws JSONException {
        // A fresh serializer is built for every item because each ItemSerializer owns a single
        // JSONObject. Reusing one would merge several items into one object.
        FolderJsonSerializer serializer = new FolderJsonSerializer(mContext,
                mItemLocationSerializer, mContentProviderUri);
        folderObjects.put(serializer.createObject(item));
    }

    /**
     * Adds serialized widgets to layer json.
     *
     * @param widgetObjects array to add advanced widgets to.
     * @param item          the widget item.
     * @throws JSONException on parsing errors.
     */
    protected final void addAdvWidget(JSONArray widgetObjects, Item item) throws JSONException {
        widgetObjects.put(
                new AdvWidgetJsonSerializer(mContext, mItemLocationSerializer).createObject(item));
    }

    /**
     * Adds serialized android widgets to layer json.
     */
    protected final void addWidget(JSONArray widgetObjects, Item item) throws JSONException {
        widgetObjects.put(new AndroidWidgetJsonSerializer(mContext, mItemLocationSerializer)
                .createObject(item));
    }

    /**
     * Adds serialized promised widgets to layer json.
     */
    protected final void addPromiseWidget(JSONArray widgetObjects, Item item) throws JSONException {
        widgetObjects.put(new PromiseWidgetJsonSerializer(mContext, mItemLocationSerializer)
                .createObject(item));
    }

    /**
     * Adds serialized application items to layer json.
     */
    protected final void addActivity(JSONArray iconObjects, Item item) throws JSONException {
        iconObjects.put(
                new ActivityJsonSerializer(mContext, mItemLocationSerializer).createObject(item));
    }

    /**
     * Adds serialized promised application items to layer json.
     */
    protected final void addPromiseItem(JSONArray iconObjects, Item item) throws JSONException {
        iconObjects.put(
                new PromiseJsonSerializer(mContext, mItemLocationSerializer).createObject(item));
    }

    /**
     * Adds serialized shortcut items to layer json.
     */
    protected final void addShortcut(JSONArray iconObjects, Item item) throws JSONException {
        // Shortcuts owned by any other profile, or with a null user, are dropped without a log or
        // an error. Only main-user shortcuts reach the array.
        if (mMainUser.equals(item.getUser())) {
            iconObjects.put(new ShortcutJsonSerializer(mContext, mItemLocationSerializer,
                    mContentProviderUri).createObject(item));
        }
    }

    /**
     * Adds serialized internal function items to layer json.
     */
    protected final void addInternalFunction(JSONArray iconObjects, Item item)
            throws JSONException {
        iconObjects.put(new InternalFunctionJsonSerializer(mContext, mItemLocationSerializer)
                .createObject(item));
    }

    /**
     * Helper method to add in arrays to layer objects.
     *
     * @param arrays array of array to add.
     * @throws JSONException on parsing errors.
     * @see com.velnenor.home.configuration.parser.jsonParser.LayerGroups
     */
    protected final void addArrays(Pair<LayerGroups, JSONArray>... arrays) throws JSONException {
        // JSONObject.put replaces an existing key, so if two pairs name the same group, the later
        // array wins.
        for (Pair<LayerGroups, JSONArray> array : arrays) {
            mLayerJson.put(array.first.mGroup, array.second);
        }
    }
}
