/*
 * Assembles the whole home configuration JSON. It writes a fixed type tag and version 1, then one
 * layer object for each desktop or stage config, stored under that config's page view name. Any
 * JSON or security error is passed to ConfigExceptionHandler with a short message.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.StageConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class HomeConfigJsonSerializer {

    /**
     * A single object is reused across calls. Calling createHomeConfigJson again adds keys to the
     * same result and overwrites existing ones.
     */
    private final JSONObject mHomeConfigJson = new JSONObject();
    private final Context mContext;
    private final Uri mContentProviderUri;

    public HomeConfigJsonSerializer(Context context, Uri contentProviderUri) {
        mContext = context;
        mContentProviderUri = contentProviderUri;
    }

    /**
     * Creates a JSON object that contains JSONArray objects of each Config object argument.
     * @param params Array of Config subclasses. If type is not accepted, those will be ignored.
     * @return JSONObject exists of all given Config object contents as JSONObject objects.
     * @throws ConfigException
     */
    public final JSONObject createHomeConfigJson(Config... params) throws ConfigException {
        try {
            mHomeConfigJson.put("type", "XperiaHomeConfiguration");
            mHomeConfigJson.put("version", 1);

            // Configs of other types are skipped. If two configs share a page view name, only the
            // later one remains in the result.
            for (Config param : params) {
                if (param instanceof DesktopConfig) {
                    DesktopJsonSerializer dls = new DesktopJsonSerializer(mContext,
                            mContentProviderUri);
                    // DesktopJsonSerializer.createLayer returns null only for a config of the
                    // wrong type, and the instanceof check above rules that out.
                    JSONObject desktopLayer = dls.createLayer(param);
                    DesktopConfig dc = (DesktopConfig) param;
                    addJsonObject(dc.mPageViewName, desktopLayer);
                } else if (param instanceof StageConfig) {
                    StageJsonSerializer sls = new StageJsonSerializer(mContext,
                            mContentProviderUri);
                    JSONObject stageLayer = sls.createLayer(param);
                    StageConfig sc = (StageConfig) param;
                    addJsonObject(sc.mPageViewName, stageLayer);
                }
            }
        } catch (JSONException | SecurityException e) {
            final String errorString = "JSON serialization failed: ";
            ConfigExceptionHandler.logAndThrowException(e,
                    "HomeConfigJsonSerializ", errorString);
        }
        return mHomeConfigJson;
    }

    private void addJsonObject(String name, JSONObject layer) throws
        JSONException {
        mHomeConfigJson.put(name, layer);
    }

}
