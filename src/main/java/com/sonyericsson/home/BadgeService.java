/*
 * Turns incoming badge broadcasts into service starts and hands each intent to the application's
 * badge manager once that manager has started. The service instance for a start id is stopped
 * either right away, when the manager reports that it is not saving, or later from the storage
 * write-completed callback.
 */
package com.sonyericsson.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.home.badge.BadgeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;

public class BadgeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final BadgeManager badgeManager = ((HomeApplication)getApplication()).getBadgeManager();
        final Storage.OnWriteCompletedCallback callback = new Storage.OnWriteCompletedCallback() {
            @Override
            public void onWriteCompleted(Root root) {
                // stopSelfResult only stops the service if startId is still the most recent start,
                // so an earlier request finishing cannot cut off a later one.
                stopSelfResult(startId);
            }
        };
        badgeManager.addOnStartCompletedCallback(new Runnable() {
            @Override
            public void run() {
                // The intent is handled only after the manager signals start completion, so early
                // broadcasts are queued rather than handled against an unready manager.
                boolean saving = badgeManager.onReceive(intent, callback);
                if (!saving) {
                    stopSelfResult(startId);
                }
            }
        });
        // If the process is killed before stopSelfResult, the system restarts the service and
        // delivers the same intent again.
        return START_REDELIVER_INTENT;
    }

    public static class BadgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent(context, BadgeService.class);
            // Only the extras are copied; the service intent carries its own explicit component
            // rather than the broadcast's action.
            serviceIntent.putExtras(intent);
            context.startService(serviceIntent);
        }
    }
}
