/*
 * Remaps restored app widget ids in the desktop model after the APPWIDGET_HOST_RESTORED broadcast.
 * goAsync keeps the broadcast alive while the work is posted to the main thread and waits for the
 * desktop model to finish loading. Each exit path finishes the pending result, including the path
 * through updateAppWidgetIds.
 */
package com.velnenor.home;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.desktop.DesktopModel;

import java.util.Arrays;

/**
 * A broadcast receiver that reacts to APPWIDGET_HOST_RESTORED intents, see
 * AppWidgetHost#startListening.
 */
public class AppWidgetRestoredReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null
                || !AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED.equals(intent.getAction())) {
            return;
        }
        final int hostId = intent.getIntExtra(AppWidgetManager.EXTRA_HOST_ID, -1);
        // A missing host id extra reads as -1, so only broadcasts for this one host id go on.
        if (hostId != 171808569) {
            return;
        }
        final BroadcastReceiver.PendingResult result = goAsync();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final HomeApplication app = (HomeApplication) context.getApplicationContext();
        // Before customization is done, no remap happens, but the async result is still finished
        // so the broadcast is released.
        if (!app.isCustomizationDone()) {
            result.finish();
            return;
        }
        mainHandler.post(() -> {
            Log.i("AppWidgetRestoredServ", "APPWIDGET_HOST_RESTORED");
            final int[] oldIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS);
            final int[] newIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // Old and new ids are paired by index, so a missing array or a length mismatch aborts
            // without touching the model.
            if (oldIds == null || newIds == null || oldIds.length != newIds.length) {
                Log.e("AppWidgetRestoredServ", "Received id list lengths don't match : "
                        + "old=" + Arrays.toString(oldIds)
                        + ", new=" + Arrays.toString(newIds));
                result.finish();
                return;
            }
            DesktopModel model = app.getDesktopModel();
            model.addOnLoadedRunnable(() -> {
                model.updateAppWidgetIds(oldIds, newIds, result::finish);
            });
        });
    }
}
