/*
 * Answers broadcast requests that either apply a JSON home configuration to the application's
 * models or export their current configuration, replying to the caller through a PendingIntent
 * carried in the request. Each broadcast is kept alive with goAsync, moved to the main thread, and
 * dispatched by action once the application has finished customizing. The apply path parses on the
 * storage executor, checks that every parsed layer has a model, and then configures each layer's
 * model. It counts completions on the parser and answers once every layer is done and user
 * settings have loaded. The export path waits for all models to load, collects one Config per
 * model and serializes them on the storage executor. A set of failed pending results is shared
 * across these callbacks, so work still queued for a failed request does nothing.
 */
package com.velnenor.home.configuration;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.configuration.parser.jsonParser.HomeConfigJsonParser;
import com.velnenor.home.configuration.serializer.HomeConfigJsonSerializer;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.model.FunctionIconHandler;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles remote configuration requests.
 */
public class RemoteConfigurationReceiver extends BroadcastReceiver {
    /**
     * Bound to the main looper so the work for each broadcast runs on the main thread instead of
     * inside onReceive itself.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending results of requests that hit an error; queued per-layer runnables and the
     * final settings listener read it to skip configuration or report failure for that request.
     */
    final Set<PendingResult> mErrorSessions = new HashSet<>();

    /**
     * Sends the result to the callback intent and finishes the pending result.
     * @param responseIntent The intent for the response.
     * @param callbackIntent The callback intent to be sent to the receiver.
     * @param pendingResult The pending result from the receiver.
     * @param out If the json data will be sent, otherwise an error.
     */
    final void sendResponse(Context context, PendingIntent callbackIntent, Intent responseIntent,
            PendingResult pendingResult, boolean out) {
        // The "success" extra is added before sending, so the caller always receives the flag,
        // even when no configuration data is attached.
        try {
            addResponseResult(responseIntent, out);
            // Sends the callback with result code 1 and responseIntent as the fill-in intent,
            // which supplies the extras to the receiving side.
            callbackIntent.send(context, 1, responseIntent);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled callback is only logged; the pending result is still cleaned up and
            // finished below, so the broadcast does not stay open.
            ConfigExceptionHandler.logException(e, "RemoteConfService", responseIntent);
        }

        // Clears any earlier error mark for this request before finishing it, so a normal response
        // leaves no entry behind.
        mErrorSessions.remove(pendingResult);
        pendingResult.finish();
    }

    /**
     * Handles both case; if there is an exception thrown or if it won't be success in configuring
     * the desktop.
     * @param context The context.
     * @param responseIntent The intent for the response.
     * @param callbackIntent The callback intent to be sent to the receiver.
     * @param pendingResult The pending result from the receiver.
     * @param error The exception to log.
     */
    final void handleError(Context context, final Intent responseIntent,
            final PendingIntent callbackIntent, final PendingResult pendingResult, Exception error) {
        // The failure response is sent first, and that call removes the request from
        // mErrorSessions. Adding it back on the next line therefore leaves it marked, so any layer
        // runnables still queued for this request skip configureModel and the final success check
        // turns false.
        sendResponse(context, callbackIntent, responseIntent, pendingResult, false);
        mErrorSessions.add(pendingResult);
        ConfigExceptionHandler.logException(error, "RemoteConfService");
    }

    /**
     * Reports true only when every parsed layer config has been marked done; with no layer configs
     * the loop never runs, so an empty parse counts as successful.
     */
    static boolean isConfigSuccessful(HomeConfigJsonParser jsonParser) {
        for (Config config : jsonParser.mLayerConfigs.values()) {
            if (!config.isConfigDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The configuration string is attached only when out is true. A failed export therefore
     * carries just "success" = false and no "configuration" extra.
     */
    static void addIntentData(Intent intent, String data, boolean out) {
        if (out) {
            intent.putExtra("configuration", data);
        }
        addResponseResult(intent, out);
    }

    private static void addResponseResult(Intent intent, boolean out) {
        intent.putExtra("success", out);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Keeps the broadcast open past onReceive. The request paths below end by calling finish
        // through sendResponse, and the default case calls it directly.
        final PendingResult pendingResult = goAsync();

        final Context appContext = context.getApplicationContext();
        // The cast requires the process's application object to be a HomeApplication; any other
        // class throws ClassCastException here.
        final HomeApplication homeApplication = (HomeApplication) appContext;

        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                // The action is handled only inside onCustomizationDone, so both requests see the
                // application after its customization step has finished.
                homeApplication.customize(new HomeApplication.CustomizationListener() {

                    @Override
                    public void onCustomizationDone() {
                        switch (intent.getAction()) {
                            // Reads the JSON text, the "retain" flag (defaults to false) and the
                            // callback PendingIntent. All three are captured by the task below.
                            case "com.velnenor.home.action.SET_CONFIGURATION": {
                                final String configuration = intent.getStringExtra(
                                        "configuration");
                                final boolean retainState = intent.getBooleanExtra(
                                        "retain", false);
                                final PendingIntent callbackIntent =
                                      intent.getParcelableExtra(
                                              "callback");

                                // Parsing runs on the storage executor through doInBackground.
                                // onPostExecute then continues on the main thread with the parser,
                                // which is returned even when parsing failed.
                                new AsyncTask<Void, Void, HomeConfigJsonParser>() {
                                    // Set by parseConfiguration on the background thread and read
                                    // in onPostExecute; a non-null value means the parser's
                                    // contents must not be used.
                                    private ConfigException mException;

                                    @Override
                                    protected HomeConfigJsonParser doInBackground(Void... params) {
                                        return parseConfiguration();
                                    }

                                    @Override
                                    protected void onPostExecute(final HomeConfigJsonParser parser) {
                                    final Intent responseIntent = new Intent();
                                    if (mException != null) {
                                        handleError(context, responseIntent, callbackIntent,
                                                pendingResult, mException);
                                        return;
                                    }

                                    // No layer produced a config, so nothing needs applying.
                                    // isConfigSuccessful returns true for the empty map, and the
                                    // caller receives success without any model being touched.
                                    if (parser.mLayerConfigs.isEmpty()) {
                                        sendResponse(context, callbackIntent, responseIntent,
                                                pendingResult, isConfigSuccessful(parser));
                                        return;
                                    }
                                    // Every layer's model is checked before any layer is
                                    // configured. For example, if two layers parsed but the second
                                    // has no model, the request fails before the first layer is
                                    // changed.
                                    for (Layers layer : parser.mLayerConfigs.keySet()) {
                                        if (homeApplication.getModel(layer.mLayer) == null) {
                                            handleError(context, responseIntent, callbackIntent,
                                                    pendingResult,
                                                    new ConfigException("No model for layer"));
                                            return;
                                        }
                                    }
                                    // Each layer is configured independently. The loop only queues
                                    // work, so the response comes later from whichever layer's
                                    // completion callback arrives last.
                                    for (Map.Entry<Layers, Config> layerConfig : parser.mLayerConfigs
                                            .entrySet()) {
                                        final Config config = layerConfig.getValue();
                                        final Model model = homeApplication.getModel(
                                                layerConfig.getKey().mLayer);
                                        if (model != null) {
                                            // Queues the configuration on the model through
                                            // addOnLoadedRunnable instead of calling it directly,
                                            // so each layer is applied when its own model runs the
                                            // runnable.
                                            model.addOnLoadedRunnable(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // If another layer of the same request has already
                                                    // failed, this layer is skipped. Its config is never
                                                    // marked done, so no success response is sent from
                                                    // this path.
                                                    if (!mErrorSessions.contains(pendingResult)) {
                                                        try {
                                                            model.configureModel(config,
                                                                    new OnConfigCompletedCallback() {
                                                                        @Override
                                                                        public void onConfigCompleted() {
                                                                            // Marking the config done is what isConfigSuccessful
                                                                            // checks later. The counter on the parser is shared
                                                                            // by all layers of this one request.
                                                                            config.setConfigDone();
                                                                            parser.mNbrOfDoneConfigs++;
                                                                            // Only the completion that brings the count up to
                                                                            // the number of layer configs continues. For
                                                                            // example, with 3 layers, the calls that raise the
                                                                            // count to 1 and 2 stop here, and the call that
                                                                            // reaches 3 registers the settings listener.
                                                                            if (parser.mNbrOfDoneConfigs == parser.
                                                                                    mLayerConfigs
                                                                                    .size()) {
                                                                                final HomeApplication homeApplication =
                                                                                        (HomeApplication) context
                                                                                        .getApplicationContext();
                                                                                final UserSettings settings =
                                                                                        homeApplication.mUserSettings;
                                                                                // The response waits until user settings report
                                                                                // loaded, because the desktop adjustments below read
                                                                                // and write those settings.
                                                                                settings.addUserSettingsListener(
                                                                                        new UserSettings.UserSettingsListener() {
                                                                                            @Override
                                                                                            public void onUserSettingsLoaded() {
                                                                                                DesktopModel desktopModel;
                                                                                                // The response is successful only if every layer
                                                                                                // config is done and the request is not in
                                                                                                // mErrorSessions. The non-short-circuit & evaluates
                                                                                                // both checks every time.
                                                                                                boolean success =
                                                                                                        isConfigSuccessful(parser)
                                                                                                        & !mErrorSessions
                                                                                                        .contains(pendingResult);
                                                                                                // The completion count is checked again when the
                                                                                                // listener fires. Only a request whose layers all
                                                                                                // completed gets the desktop adjustments and the
                                                                                                // model update.
                                                                                                if (parser.mNbrOfDoneConfigs == parser.mLayerConfigs.size()) {

                                                                                                    // The desktop adjustments apply only when the model
                                                                                                    // registered as "desktop" is a DesktopModel;
                                                                                                    // otherwise they are skipped and the update below
                                                                                                    // still runs.
                                                                                                    Model desktop =
                                                                                                            homeApplication
                                                                                                            .getModel("desktop");
                                                                                                    if (desktop instanceof DesktopModel) {
                                                                                                        desktopModel =
                                                                                                                 (DesktopModel) desktop;
                                                                                                        // Re-applies the stored hide-app-tray preference to
                                                                                                        // the "apptray" function item on the freshly
                                                                                                        // configured desktop model.
                                                                                                        FunctionIconHandler.applyFunctionItemUserSettingOnModels(
                                                                                                                desktopModel,
                                                                                                                "apptray",
                                                                                                                homeApplication,
                                                                                                                false,
                                                                                                                UserSettings
                                                                                                                .shouldHideApptrayIcon());

                                                                                                        // If the Google Now page is
                                                                                                        // on
                                                                                                        // desktop and not first set
                                                                                                        // it to false.
                                                                                                        if (settings
                                                                                                                .isGoogleNowPageOnDesktopEnabled()
                                                                                                                && desktopModel
                                                                                                                .getHomePagePosition()
                                                                                                                != 0) {
                                                                                                            // Writes false with Source.DEFAULT when that page
                                                                                                            // setting is enabled but the new desktop's home page
                                                                                                            // is not at position 0, so the stored setting
                                                                                                            // follows the imported layout.
                                                                                                            UserSettings.writeValue(
                                                                                                                    homeApplication,
                                                                                                                    UserSettings.Setting.GOOGLE_NOW_PAGE_ON_DESKTOP,
                                                                                                                    UserSettings.Source.DEFAULT,
                                                                                                                    false);
                                                                                                        }
                                                                                                    }
                                                                                                    // model here is the model of the layer whose
                                                                                                    // completion callback arrived last, captured from
                                                                                                    // the enclosing loop. It receives an update with an
                                                                                                    // empty list.
                                                                                                    model.updateModel(
                                                                                                            Collections.emptyList());
                                                                                                }
                                                                                                // Sent whether or not the count check above passed,
                                                                                                // carrying the combined success flag.
                                                                                                sendResponse(
                                                                                                        context,
                                                                                                        callbackIntent,
                                                                                                        responseIntent,
                                                                                                        pendingResult,
                                                                                                        success);
                                                                                                // The listener removes itself after answering, so a
                                                                                                // later settings load cannot send a second response
                                                                                                // for an already finished request.
                                                                                                settings
                                                                                                .removeUserSettingsListener(
                                                                                                        this);
                                                                                            }

                                                                                            // The remaining UserSettingsListener callbacks are
                                                                                            // empty; this listener reacts only to
                                                                                            // onUserSettingsLoaded.
                                                                                            @Override
                                                                                            public void onIconSizeChanged() {

                                                                                            }

                                                                                            @Override
                                                                                            public void onPageTransitionChanged(
                                                                                                    UserSettings.PageTransition transition) {

                                                                                            }

                                                                                            @Override
                                                                                            public void onGridSizeChanged() {

                                                                                            }

                                                                                            @Override
                                                                                            public void onHideAppTrayIconChanged(
                                                                                                    boolean hidden) {

                                                                                            }

                                                                                            @Override
                                                                                            public void onAllowRotateChanged() {

                                                                                            }

                                                                                            @Override
                                                                                            public void onAutoArrangeItemsChanged() {

                                                                                            }

                                                                                            @Override
                                                                                            public void onShowLabelsInStageChanged() {
                                                                                            }

                                                                                            @Override
                                                                                            public void onIconPackChanged() {
                                                                                            }

                                                                                            @Override
                                                                                            public void onResourcesChanged() {
                                                                                            }

                                                                                            @Override
                                                                                            public void onGoogleNowPageOnDesktopChanged(
                                                                                                    boolean enabled,
                                                                                                    boolean init) {
                                                                                            }

                                                                                            @Override
                                                                                            public void onIconScalingChanged() {
                                                                                            }

                                                                                            @Override
                                                                                            public void onIconBackPlateChanged() {
                                                                                            }

                                                                                            @Override
                                                                                            public void onOnlineSuggestionsStatusChanged(
                                                                                                    boolean enabled) {
                                                                                            }
                                                                                        });
                                                                            }
                                                                        }
                                                                    });
                                                        } catch (ConfigException e) {
                                                                // A ConfigException from configureModel fails the
                                                                // whole request and marks it errored, which makes
                                                                // runnables still queued for the other layers do
                                                                // nothing.
                                                                handleError(context, responseIntent,
                                                                        callbackIntent, pendingResult,
                                                                        e);
                                                            }
                                                        }
                                                    }
                                            });
                                        }
                                    }
                                }

                                // Validates the envelope and then asks the parser for a config for
                                // each layer, built from the full configuration string. A layer
                                // whose createConfig returns null is left out of mLayerConfigs.
                                private HomeConfigJsonParser parseConfiguration() {
                                    HomeConfigJsonParser parser =
                                            new HomeConfigJsonParser(homeApplication);
                                    try {
                                        try {
                                            JSONObject configJson =
                                                    new JSONObject(configuration);
                                            // Both "type" and "version" are required. A missing
                                            // key or a malformed string raises JSONException,
                                            // which is passed to logAndThrowException below.
                                            String type = configJson.getString("type");
                                            if (!"XperiaHomeConfiguration".equals(type)) {
                                                    throw new ConfigException(
                                                            "Only type XperiaHomeConfiguration is supported");
                                            }

                                            // Only format version exactly 1 is accepted; any other
                                            // number is rejected with a ConfigException.
                                            int version = configJson.getInt("version");
                                            if (version != 1) {
                                                throw new ConfigException(
                                                        "Unsupported format version");
                                                }

                                            // Every Layers value is tried in declaration order, so
                                            // the map holds at most one config per layer.
                                            for (Layers layer : Layers.values()) {
                                                Config layerConfig =
                                                    parser.createConfig(
                                                                configuration,
                                                                layer);
                                                if (layerConfig != null) {
                                                    parser.mLayerConfigs
                                                        .put(layer, layerConfig);
                                                    }
                                                }

                                            } catch (JSONException e) {

                                                ConfigExceptionHandler.logAndThrowException(
                                                        e, "HomeConfigJsonParser");
                                            }
                                        // The retain flag is recorded only when validation and
                                        // layer parsing finished without throwing.
                                        parser.mIsRetainState = retainState;
                                    } catch (ConfigException e) {
                                        mException = e;
                                    }
                                    // The parser is returned even on failure; onPostExecute checks
                                    // mException first and ignores the parser in that case.
                                    return parser;
                                }
                                }.executeOnExecutor(StorageManager.getStorageExecutor());
                                break;
                            }

                            case "com.velnenor.home.action.GET_CONFIGURATION": {
                                // The resource provider URI is optional. Without it, null is
                                // passed to the serializer as its URI.
                                String resourceProviderUriString =
                                        intent.getStringExtra("resourceProvider");
                                final PendingIntent callbackIntent =
                                      intent.getParcelableExtra("callback");
                                final Intent responseIntent = new Intent();
                                Uri resourceProviderUri = resourceProviderUriString != null ?
                                        Uri.parse(resourceProviderUriString) : null;
                                // The effectively final copy lets the anonymous task below capture
                                // the URI.
                                final Uri uri = resourceProviderUri;
                                final List<Model> models = ((HomeApplication) context.getApplicationContext()).getModels();
                                // Configs are collected only after all models are loaded, so each
                                // model reports its loaded state.
                                Model.waitForModelsToBeLoaded(models, new Runnable() {

                                    @Override
                                    public void run() {
                                        // One Config per model, in the order getModels returned
                                        // them; that order is passed on to the serializer.
                                        final List<Config> configs = new ArrayList<>();
                                        for (Model model : models) {
                                            configs.add(model.createConfig());
                                        }

                                        new AsyncTask<Void, Void, String>() {

                                            // Stays false unless serializeConfigs gets through
                                            // createHomeConfigJson without a ConfigException; it
                                            // is written in the background and read in
                                            // onPostExecute.
                                            boolean mSuccess;

                                            @Override
                                            protected String doInBackground(Void... voids) {
                                                return serializeConfigs();
                                            }

                                            @Override
                                            protected void onPostExecute(String data) {
                                                // On failure no configuration extra is added. On
                                                // success data is the JSON text, or null when the
                                                // serializer returned no object.
                                                addIntentData(responseIntent, data, mSuccess);
                                                sendResponse(context, callbackIntent, responseIntent, pendingResult, mSuccess);
                                            }

                                            private String serializeConfigs() {
                                                String data = null;
                                                try {
                                                    // A ConfigException from building or serializing is
                                                    // logged and leaves mSuccess false and data null,
                                                    // which the caller sees as "success" = false.
                                                    HomeConfigJsonSerializer serializer = new HomeConfigJsonSerializer(
                                                            context, uri);
                                                    JSONObject configJson = serializer.createHomeConfigJson(
                                                            configs.toArray(new Config[configs.size()]));
                                                    if (configJson != null) {
                                                        data = configJson.toString();
                                                    }

                                                    mSuccess = true;
                                                } catch (ConfigException e) {
                                                    ConfigExceptionHandler.logException(e, "RemoteConfService");
                                                }
                                                return data;
                                            }
                                        }.executeOnExecutor(StorageManager.getStorageExecutor());
                                    }
                                });
                                break;
                            }

                            // Unknown actions get no callback; the broadcast is just finished so
                            // goAsync does not leave it open.
                            default: {
                                pendingResult.finish();
                            }
                        }
                    }
                });
            }
        });
    }
}
