// The upload side of usage data logging (UDL): the UDL server is not part of this program and no
// address for it is known, so an upload hands the logged events to the log output and clears them.
package com.velnenor.udl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Usage data logging: while logging is on (online suggestions enabled), package installs and
 * removals are logged; an activation broadcast starts this service, which uploads the logged
 * events and clears them. The service runs in its own process.
 */
public class UdlUploadService extends Service {

    private static final String TAG = "UdlUploadService";

    private static final String PREFERENCES = "udl_preferences";

    private static final String KEY_LOGGING_ENABLED = "logging_enabled";

    private static final String EVENTS_FILE = "udl_events.log";

    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    /**
     * @return the executor that UDL work runs on, one task at a time.
     */
    public static Executor getExecutor() {
        return sExecutor;
    }

    /**
     * Turns the logging of package events on or off.
     */
    public static void initLogging(boolean enable, Context context) {
        getPreferences(context).edit().putBoolean(KEY_LOGGING_ENABLED, enable).apply();
    }

    /**
     * Logs an install or removal of a package, if logging is on.
     *
     * @param added true for an install, false for a removal.
     */
    public static void handlePackageManagementEvent(Context context, String packageName,
            boolean added) {
        final Context appContext = context.getApplicationContext();
        if (!getPreferences(appContext).getBoolean(KEY_LOGGING_ENABLED, false)) {
            return;
        }
        final String event = System.currentTimeMillis() + (added ? " added " : " removed ")
                + packageName + "\n";
        sExecutor.execute(() -> {
            synchronized (UdlUploadService.class) {
                try (Writer writer = new FileWriter(getEventsFile(appContext), true)) {
                    writer.write(event);
                } catch (IOException e) {
                    Log.w(TAG, "Could not log a package event", e);
                }
            }
        });
    }

    /**
     * Starts the upload of the logged events, on an activation broadcast.
     */
    public static void handleActivation(Context context, Intent intent) {
        context.startService(new Intent(context, UdlUploadService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        sExecutor.execute(() -> {
            upload(getApplicationContext());
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uploads the logged events and clears them.
     */
    static void upload(Context context) {
        synchronized (UdlUploadService.class) {
            File events = getEventsFile(context);
            if (!events.exists()) {
                return;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(events))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.i(TAG, "upload: " + line);
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not read the logged events", e);
                return;
            }
            if (!events.delete()) {
                Log.w(TAG, "Could not clear the logged events");
            }
        }
    }

    private static File getEventsFile(Context context) {
        return new File(context.getFilesDir(), EVENTS_FILE);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
