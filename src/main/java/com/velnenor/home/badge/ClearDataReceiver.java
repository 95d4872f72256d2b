/*
 * Removes the badge of an app whose data was cleared: it takes the package name from the broadcast
 * and asks the shared badge manager, off the main thread, to drop that package's badge.
 */
package com.velnenor.home.badge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.home.badge.sony.SonyBadgeManager;
import com.velnenor.home.storage.StorageManager;

/**
 * BroadcastReceiver for receiving the clear data intent.
 */
public class ClearDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
                Uri data = intent.getData();
                // The data URI has the form package:name, so the scheme-specific part is the bare
                // package name; with no URI it is null and nothing is done.
                final String packageName = (data == null) ? null : data.getSchemeSpecificPart();
                if (packageName != null) {
                    final PendingResult result = goAsync();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            BadgeManager manager = StorageManager.getBadgeManager(context);
                            manager.mSonyBadgeManager.removeBadge(packageName);
                            result.finish();
                            return null;
                        }
                    }.executeOnExecutor(SonyBadgeManager.getExecutor());
                }
            }
        }
    }

}
