/*
 * Takes legacy badge update broadcasts and hands each intent, unchanged, to the shared badge
 * manager on a background executor, keeping the broadcast open until that work ends.
 */
package com.velnenor.home.badge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velnenor.home.storage.StorageManager;

/**
 * BroadcastReceiver for receiving legacy badge requests
 */
public class LegacyBadgeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sonyericsson.home.action.UPDATE_BADGE".equals(action)) {
                // goAsync lets onReceive return at once while the task runs; result.finish() must
                // follow the manager call or the broadcast stays pending.
                final PendingResult result = goAsync();
                    new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        BadgeManager manager = StorageManager.getBadgeManager(context);
                        manager.onReceiveLegacyIntent(intent);
                        result.finish();
                        return null;
                    }
                }.executeOnExecutor(BadgeManager.getExecutor());
            }
        }
    }

}
