/*
 * Waits for the user-unlocked broadcast, then unregisters itself from the handler's context and
 * queues the given loader task on the handler's single-thread executor, so the package load runs
 * in the background after unlock.
 */
package com.velnenor.home.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the package loader task once the user is unlocked.
 */
public final class UserUnlockReceiver extends BroadcastReceiver {

    final PackageHandler packageHandler;

    final PackageHandler.PackageLoaderTask loaderTask;

    public UserUnlockReceiver(PackageHandler handler, PackageHandler.PackageLoaderTask task) {
        packageHandler = handler;
        loaderTask = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
            // Unregistering before queuing keeps a later unlock broadcast from starting the loader
            // again.
            packageHandler.mContext.unregisterReceiver(this);
            packageHandler.mThreadExecutor.execute(loaderTask);
        }
    }
}
