package com.velnenor.home.configuration;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.configuration.parser.jsonParser.HomeConfigJsonParser;
import com.velnenor.home.configuration.serializer.HomeConfigJsonSerializer;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.VerizonDesktopConfig;
import com.velnenor.home.desktop.VerizonDesktopJsonParser;
import com.velnenor.home.desktop.VerizonDesktopJsonSerializer;
import com.velnenor.home.model.EnsureFunctionIconExists;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.ServiceCommandTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles remote configuration of the home screen, via broadcast intents.
 *
 * - com.velnenor.home.SET_HOME_SCREEN
 *
 * - com.velnenor.home.GET_HOME_SCREEN
 *
 * - com.velnenor.home.RESTORE_HOME_SCREEN
 *
 * - com.velnenor.home.action.SET_CONFIGURATION
 *
 * - com.velnenor.home.action.GET_CONFIGURATION
 */
public class RemoteConfigurationService extends Service implements ServiceCommandTracker.ServiceStopper {

    private static final String TAG = RemoteConfigurationService.class.getSimpleName();

    private HomeApplication mHomeApplication;
    private ServiceCommandTracker mCommandTracker;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> mErrorSessions = new HashSet<Integer>();

    @Override
    public void onCreate() {
        super.onCreate();
        mHomeApplication = (HomeApplication) getApplication();
        mCommandTracker = new ServiceCommandTracker(this);
    }

    @Override
    public void onDestroy() {
        // The tracker is dropped and any error flags that were still pending are cleared.
        super.onDestroy();
        mCommandTracker = null;
        mErrorSessions.clear();
    }

    /**
     * The command is registered with the tracker before the work is posted, so the service is not
     * stopped while customization is still pending. START_REDELIVER_INTENT has the system
     * redeliver the intent if the process is killed before the command is stopped.
     */
    @Override
    public int onStartCommand(final Intent serviceIntent, int flags, final int startId) {
        mCommandTracker.startCommand(startId);
        // Some of the setup is done on the main thread, so dispatch to wait for initialization.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mHomeApplication.customize(new HomeApplication.CustomizationListener() {
                    @Override
                    public void onCustomizationDone() {
                        // The broadcast received by the receivers is carried inside EXTRA_INTENT
                        // and is unwrapped here.
                        Intent intent = serviceIntent.getParcelableExtra(Intent.EXTRA_INTENT);
                        onHandleIntent(intent, startId);
                    }
                });
            }
        });
        return Service.START_REDELIVER_INTENT;
    }

    private void onHandleIntent(Intent intent, final int startId) {
        String intentAction = intent.getAction();
        // A switch on a String throws NullPointerException if the action is null.
        switch (intentAction) {
            case "com.velnenor.home.SET_HOME_SCREEN":
                String verizonConfiguration = intent.getStringExtra("configuration");
                setVerizonHomeScreen(verizonConfiguration, startId);
                break;

            case "com.velnenor.home.GET_HOME_SCREEN":
                PendingIntent verizonCallback = intent.getParcelableExtra("callback");
                getVerizonHomeScreen(verizonCallback, startId);
                break;

            case "com.velnenor.home.RESTORE_HOME_SCREEN":
                restoreVerizonHomeScreen(startId);
                break;

            case "com.velnenor.home.action.SET_CONFIGURATION":
                String jsonConfigurationString = intent.getStringExtra("configuration");
                boolean retainState = intent.getBooleanExtra("retain", false);
                PendingIntent setConfigCallback = intent.getParcelableExtra("callback");
                setConfig(jsonConfigurationString, setConfigCallback, startId, retainState);
                break;

            case "com.velnenor.home.action.GET_CONFIGURATION":
                String resourceProvider = intent.getStringExtra("resourceProvider");
                PendingIntent callback = intent.getParcelableExtra("callback");
                getConfig(startId, callback, resourceProvider);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStopCommand(int startId) {
        stopSelf(startId);
    }

    /**
     * Process and configure the Desktop with the serialized items and layout from the
     * Verizon Desktop HomeScreen Service interface.
     *
     * @param jsonConfiguration the desktop layout and items to add to the desktop
     * @param startId the current intent start id
     */
    private void setVerizonHomeScreen(final String jsonConfiguration, final int startId) {
        // The same configuration is applied to every desktop model. Each model finishes the same
        // startId once its write completes.
        List<DesktopModel> desktopModels = mHomeApplication.getDesktopModels();
        for (final DesktopModel model : desktopModels) {
            setVerizonHomeScreenForModel(jsonConfiguration, startId, model);
        }
    }

    /**
     * Process and configure the Desktop with the serialized items and layout from the
     * Verizon Desktop HomeScreen Service interface.
     *
     * @param jsonConfiguration the desktop layout and items to add to the desktop
     * @param startId the current intent start id
     * @param model the model to apply the configuration to
     */
    private void setVerizonHomeScreenForModel(final String jsonConfiguration, final int startId, final DesktopModel model) {
        try {
            // The parser is built with this model's column and row span, so the configuration is
            // laid out for this model's grid.
            VerizonDesktopJsonParser parser = new VerizonDesktopJsonParser(getApplicationContext(), model.getColumnSpan(),
                        model.getRowSpan());
            final VerizonDesktopConfig desktopConfig =
                    parser.createConfigFromJson(jsonConfiguration);

            // Configuration waits until the model has loaded.
            model.addOnLoadedRunnable(new Runnable() {
                @Override
                public void run() {
                    model.configureVerizonDesktop(desktopConfig, new OnWriteCompletedCallback() {
                        @Override
                        public void onWriteCompleted() {
                            mCommandTracker.finishCommand(startId);
                        }
                    });
                }
            });
        } catch (IllegalArgumentException | JSONException e) {
            Log.w(TAG, "com.velnenor.home.SET_HOME_SCREEN : " + e.getMessage());
            mCommandTracker.finishCommand(startId);
        }
    }

    /**
     * On the first failure of a session, responds with success false and closes the session.
     * Reports the exception.
     */
    private void handleError(Intent responseIntent, PendingIntent pendingIntent, int startId, Exception exception) {
        if (mErrorSessions.add(startId)) {
            sendResponse(pendingIntent, responseIntent, startId, false);
        }
        ConfigExceptionHandler.trackException(exception, TAG);
    }

    /**
     * Builds the completion callback for one layer. The response goes out only when the done count
     * reaches the number of layer configs: with three layers, only the third successful completion
     * sends it. A failed layer responds at once through handleError.
     */
    private OnConfigCompletedCallback createOnConfigCompletedCallback(
            final Config config,
            final HomeConfigJsonParser homeConfigJsonParser,
            final PendingIntent pendingIntent,
            final int startId,
            final Intent responseIntent,
            final Model model) {

        return new OnConfigCompletedCallback() {
            @Override
            public void onConfigCompleted(boolean isSuccess) {
                if (isSuccess) {
                    config.setConfigDone(true);
                    homeConfigJsonParser.increaseNumberOfDoneConfigs();
                    // The done count comes from the shared parser, so every layer's callback in
                    // the session compares against the same total.
                    if (homeConfigJsonParser.getNbrOfDoneConfigs() == homeConfigJsonParser.getLayerConfigs().size()) {
                        boolean success = isConfigSuccessful(homeConfigJsonParser);
                        success &= !mErrorSessions.contains(startId);
                        // The callback of the last layer to finish ensures the apptray function
                        // icon on the desktop and updates its model.
                        final Model desktopModel = mHomeApplication.getModel("desktop");
                        if (desktopModel instanceof DesktopModel) {
                            EnsureFunctionIconExists
                                    .ensureExistOnceModelIsLoaded(
                                            (DesktopModel) desktopModel,
                                            "apptray",
                                            mHomeApplication);
                        }
                        model.updateModel();
                        sendResponse(pendingIntent, responseIntent, startId, success);
                    }
                } else {
                    handleError(responseIntent, pendingIntent, startId,
                            new ConfigException("onConfigCompleted failed for config " + config.toString()));
                }
            }
        };
    }

    /**
     * Parse and apply the HOME_CONFIG JSON asynchronously.
     *
     * @param configuration the configuration data
     */
    private void setConfig(final String configuration, final PendingIntent pendingIntent, final int startId, final boolean retainState) {
        // Parsing runs on the storage executor, off the main thread. onPostExecute runs on the
        // main thread, which is where the models are configured.
        final AsyncTask<Void, Void, HomeConfigJsonParser> setParsingTask = new AsyncTask<Void, Void, HomeConfigJsonParser>() {

            private ConfigException mException;

            @Override
            protected HomeConfigJsonParser doInBackground(Void... params) {
                // The parser is returned even when parsing failed. onPostExecute checks mException
                // before it uses the parser.
                HomeConfigJsonParser parser = new HomeConfigJsonParser(mHomeApplication);
                try {
                    parser.createConfig(configuration);
                    parser.setRetainState(retainState);
                } catch (ConfigException exception) {
                    mException = exception;
                }
                return parser;
            }

            @Override
            protected void onPostExecute(final HomeConfigJsonParser homeConfigJsonParser) {
                final Intent responseIntent = new Intent();

                if (mException != null) {
                    handleError(responseIntent, pendingIntent, startId, mException);
                } else if (homeConfigJsonParser.getLayerConfigs().isEmpty()) {
                    // No layer to configure, so no callback would ever respond.
                    sendResponse(pendingIntent, responseIntent, startId,
                            isConfigSuccessful(homeConfigJsonParser));
                } else {
                    for (Map.Entry<Layers, Config> entry : homeConfigJsonParser.getLayerConfigs().entrySet()) {
                        final Config config = entry.getValue();
                        // Layers whose model is not found fail the session.
                        final Model model = mHomeApplication.getModel(entry.getKey().getLayer());
                        if (model != null) {
                            model.addOnLoadedRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // Configuration is skipped for a session already flagged as
                                    // failed.
                                    if (!mErrorSessions.contains(startId)) {
                                        try {
                                            model.configureModel(
                                                    config,
                                                    createOnConfigCompletedCallback(
                                                            config,
                                                            homeConfigJsonParser,
                                                            pendingIntent,
                                                            startId,
                                                            responseIntent,
                                                            model));
                                        } catch (ConfigException e) {
                                            handleError(responseIntent, pendingIntent, startId, e);
                                        }
                                    }

                                }
                            });
                        } else {
                            handleError(responseIntent, pendingIntent, startId,
                                    new ConfigException("Model not found for layer " + entry.getKey().getLayer()));
                        }
                    }
                }
            }
        };
        setParsingTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Collect the layout JSON from the Model asynchronously.
     *
     * @param startId The start id to stop
     * @param pendingIntent The pending intent to send back for serialization of config
     * @param resourceProvider The optional resource provider that can be used to get icons
     */
    private void getConfig(final int startId, final PendingIntent pendingIntent, String resourceProvider) {
        final Intent responseIntent = new Intent();
        // The resource provider is optional. Without it, no icon provider URI is passed to the
        // serializer.
        final Uri iconResourceProviderUri = resourceProvider != null ? Uri.parse(resourceProvider) : null;
        final List<Model> models = mHomeApplication.getModels();
        // All models must be loaded before their configs are captured.
        Model.waitForModelsToBeLoaded(models, new Runnable() {
            @Override
            public void run() {
                createConfig(models, startId, pendingIntent, responseIntent, iconResourceProviderUri);
            }
        });
    }

    private void createConfig(List<Model> models, final int startId, final PendingIntent pendingIntent,
            final Intent responseIntent, final Uri iconResourceProviderUri) {

        // Configs are captured from the models before the background task starts, so the
        // serializer works on these snapshots.
        final ArrayList<Config> configs = new ArrayList<Config>();

        for (Model model : models) {
            configs.add(model.createConfig());
        }

        final AsyncTask<Void, Void, String> getConfigTask = new AsyncTask<Void, Void, String>() {
            private boolean mSuccess;

            @Override
            protected String doInBackground(Void... params) {
                String jsonConfigString = null;
                try {
                    HomeConfigJsonSerializer serializer =
                            new HomeConfigJsonSerializer(getApplicationContext(), iconResourceProviderUri);
                    JSONObject homeConfig =
                            serializer.createHomeConfigJson(configs.toArray(new Config[configs.size()]));
                    if (homeConfig != null) {
                        jsonConfigString = homeConfig.toString();
                    }
                    // A null JSON object still counts as success and produces a null configuration
                    // extra. Only a ConfigException leaves mSuccess false.
                    mSuccess = true;
                } catch (ConfigException exception) {
                    ConfigExceptionHandler.trackException(exception, TAG);
                }
                return jsonConfigString;
            }

            @Override
            protected void onPostExecute(String result) {
                addIntentData(responseIntent, result, mSuccess);
                sendResponse(pendingIntent, responseIntent, startId, mSuccess);
            }
        };
        getConfigTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Returns true only if every layer config is marked done. An empty map returns true.
     */
    private static boolean isConfigSuccessful(HomeConfigJsonParser homeConfigJsonParser) {
        for (Config config : homeConfigJsonParser.getLayerConfigs().values()) {
            if (!config.isConfigDone()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collect the DesktopConfig JSON from the model and send it to the callback.
     *
     * @param pendingIntent the callback to send the intent back to
     * @param startId the current intent start id
     */
    private void getVerizonHomeScreen(PendingIntent pendingIntent, final int startId) {
        final PendingIntent callbackIntent = pendingIntent;
        // Only the single desktop model from getDesktopModel is read, unlike SET_HOME_SCREEN,
        // which writes every desktop model.
        final DesktopModel desktopModel = mHomeApplication.getDesktopModel();
        desktopModel.addOnLoadedRunnable(new Runnable() {
            @Override
            public void run() {
                VerizonDesktopJsonSerializer serializer = new VerizonDesktopJsonSerializer();
                String jsonConfig = serializer.createJsonFromItems(
                        desktopModel.getItems(),
                        desktopModel.getLeftPageId(),
                        desktopModel.getPageCount(),
                        desktopModel.getColumnSpan(),
                        desktopModel.getRowSpan());
                sendGetCallbackIntent(callbackIntent, jsonConfig);
                // The command finishes whether or not the callback could be sent.
                mCommandTracker.finishCommand(startId);
            }
        });
    }

    /**
     * Helper method to add fields to a desktop configuration response for the config from the model
     * and result of the operation.
     *
     * @param intent the response intent to send data to
     * @param config the requested configuration, if any
     * @param success the result of the desktop configuration operation
     */
    private void addIntentData(final Intent intent, String config, boolean success) {
        intent.putExtra("configuration", config);
        addResponseResult(intent, success);
    }

    /**
     * Send the callback intent with the current desktop configuration to the provided callback.
     *
     * @param pendingIntent the callback to send the serialized desktop configuration to
     * @param jsonConfig the serialized desktop configuration
     */
    private void sendGetCallbackIntent(PendingIntent pendingIntent, String jsonConfig) {
        try {
            Intent intent = new Intent();
            intent.putExtra("configuration", jsonConfig);
            // A cancelled callback is only logged and the command still completes.
            pendingIntent.send(getApplicationContext(), 1, intent);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "com.velnenor.home.GET_HOME_SCREEN : Failed to send callback intent: " + pendingIntent);
        }
    }

    /**
     * Mark the customization for restore in the preferences, then stop the service and exit
     * the process.
     *
     * @param startId the current intent start id
     */
    private void restoreVerizonHomeScreen(final int startId) {
        final AsyncTask<Void, Void, Void> restoreTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The preference is set before the process ends. The command is never finished
                // because System.exit ends the process first.
                mHomeApplication.getPreferences().setRestoreCustomizationSync(true);
                stopSelf();
                System.exit(0);
                return null;
            }
        };
        restoreTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Adds the result of the operation to the response intent.
     *
     * @param responseIntent the response intent
     * @param success true if the operation was successful, false otherwise
     */
    private static void addResponseResult(Intent responseIntent, boolean success) {
        responseIntent.putExtra("success", success);
    }

    /**
     * Adds the success result to the response intent, sends it to the callback and closes
     * the session.
     *
     * @param pendingIntent the callback to send the response to
     * @param responseIntent the response intent
     * @param startId the current intent start id
     * @param success the result of the operation
     */
    private void sendResponse(final PendingIntent pendingIntent, final Intent responseIntent, final int startId,
            final boolean success) {
        try {
            addResponseResult(responseIntent, success);
            // Both callback sends use request code 1.
            if (pendingIntent != null) {
                pendingIntent.send(getApplicationContext(), 1, responseIntent);
            }
        } catch (PendingIntent.CanceledException e) {
            ConfigExceptionHandler.trackException(e, TAG, responseIntent);
        }
        // The session is closed even if the callback was cancelled, so the command always
        // finishes.
        closeSession(startId);
    }

    private void closeSession(final int startId) {
        // The error flag for this startId is kept, so pending layers of a failed session are
        // skipped. The flags are cleared in onDestroy.
        mCommandTracker.finishCommand(startId);
    }

    /**
     * Handles incoming intent and passes them to the configuration service.
     */
    public static class ConfigurationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, RemoteConfigurationService.class);
            serviceIntent.putExtra(Intent.EXTRA_INTENT, intent);

            HomeUtils.startServiceSafely(context, serviceIntent);
        }
    }

    /**
     * Handles incoming intent and passes them to the desktop configuration service.
     */
    public static class RemoteConfigurationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, RemoteConfigurationService.class);
            serviceIntent.putExtra(Intent.EXTRA_INTENT, intent);

            HomeUtils.startServiceSafely(context, serviceIntent);
        }
    }
}
