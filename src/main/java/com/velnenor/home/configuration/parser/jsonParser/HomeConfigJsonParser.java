/*
 * Picks the layer parser for a requested layer and returns the Config it builds from the file at
 * configPath. Only DESKTOP and STAGE are handled; any other layer returns null.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.Layers;

import java.util.EnumMap;

public final class HomeConfigJsonParser {
    public final EnumMap<Layers, Config> mLayerConfigs = new EnumMap<Layers, Config>(Layers.class);
    private final Context mContext;
    public int mNbrOfDoneConfigs;
    public boolean mIsRetainState;

    public HomeConfigJsonParser(Context context) {
        mContext = context;
    }

    public final Config createConfig(String configPath, Layers layer)
            throws ConfigException {
        Config config = null;
        JsonLayerParser jsonLayerParser;
        // A fresh layer parser is created on each call, so no parsing state carries over between
        // layers.
        switch (layer) {
            case DESKTOP:
                jsonLayerParser = new DesktopLayerJsonParser(mContext);
                config = jsonLayerParser.createConfig(configPath, layer);
                break;
            case STAGE:
                jsonLayerParser = new StageLayerJsonParser(mContext);
                config = jsonLayerParser.createConfig(configPath, layer);
                break;
            default:
                break;
        }
        return config;
    }
}
