/*
 * Drops the current user's badges for a package when the system reports that the package's data
 * was cleared. The package name comes from the broadcast's data URI. goAsync keeps the broadcast
 * pending while the removal runs on SonyBadgeManager's badge executor.
 */
package com.velnenor.home.badge.sony;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.storage.StorageManager;

/**
 * A Broadcast receiver for handling cleared data intents.
 */
public class ClearDataReceiver extends BroadcastReceiver {

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_PACKAGE_DATA_CLEARED.equals(intent.getAction())) {
            return;
        }

        Uri data = intent.getData();
        // For a package: URI the scheme-specific part is the bare package name; with no URI the
        // broadcast is ignored.
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        if (packageName == null) {
            return;
        }

        // Make sure to handle it off the main thread
        final BroadcastReceiver.PendingResult result = goAsync();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                BadgeManager badgeManager = StorageManager.getBadgeManager(context);
                badgeManager.mSonyBadgeManager.removeBadge(packageName);
                // Releases the pending broadcast only after the badges are removed.
                result.finish();
                return null;
            }
        }.executeOnExecutor(SonyBadgeManager.getExecutor());
    }
}
