package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.configuration.parser.jsonParser.LayerGroups;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializer for stage layers.
 */
public final class StageJsonSerializer extends LayerJsonSerializer {

    /**
     * Constructs a {@link StageJsonSerializer}.
     *
     * @param context            the context to be used.
     * @param contentProviderUri the uri for the content provider of the database to be used.
     */
    public StageJsonSerializer(Context context, Uri contentProviderUri) {
        super(context, contentProviderUri);
    }

    /**
     * Returns a JSONObject for the stage layer.
     *
     * @param config the stage configuration.
     * @return JSONObject for the serialized stage configuration.
     * @throws JSONException if serializing fails.
     */
    public JSONObject createLayer(Config config) throws JSONException {
        // Any config other than a StageConfig is rejected with IllegalArgumentException, not
        // JSONException, so callers catching only JSONException will not see it.
        if (!(config instanceof StageConfig)) {
            throw new IllegalArgumentException();
        }
        // This must be set before addObjects, because every add* helper hands it to the per-item
        // serializers.
        mItemLocationSerializer = new StageItemLocationSerializer();
        StageConfig stageConfig = (StageConfig) config;

        // mLayerJson belongs to this instance. Calling createLayer twice writes into the same
        // object and replaces earlier keys.
        mLayerJson.put("size", stageConfig.mMaxNumberOfItems);

        addObjects(stageConfig);
        return mLayerJson;
    }

    /**
     * Adds objects from the config to the layer json.
     *
     * @param config Config to serialize.
     * @throws JSONException on parsing errors.
     */
    private void addObjects(Config config) throws JSONException {
        try {
            JSONArray iconObjects = new JSONArray();
            JSONArray folderObjects = new JSONArray();

            // Activities, shortcuts, functions and promises all share the icon array, in config
            // order. Folders go to their own array, and any other item type is skipped on the
            // stage.
            for (Item item : config.getItems()) {
                if (item instanceof ActivityItem) {
                    addActivity(iconObjects, item);
                } else if (item instanceof FolderItem) {
                    addFolder(folderObjects, item);
                } else if (item instanceof ShortcutItem) {
                    addShortcut(iconObjects, item);
                } else if (item instanceof InternalFunctionItem) {
                    addInternalFunction(iconObjects, item);
                } else if (item instanceof PromiseItem) {
                    addPromiseItem(iconObjects, item);
                }
            }

            // Both groups are always written, as empty arrays when there are no items of that
            // kind.
            addArrays(new Pair<LayerGroups, JSONArray>(LayerGroups.ICONS, iconObjects),
                    new Pair<LayerGroups, JSONArray>(LayerGroups.FOLDERS, folderObjects));
        } catch (JSONException e) {
            // The failure is logged and then rethrown, so the caller still receives the
            // JSONException.
            Log.w("StageJsonSerializer", "JSON serialization failed: " + e.getMessage());
            throw e;
        }
    }
}
