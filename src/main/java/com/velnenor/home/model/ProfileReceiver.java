package com.velnenor.home.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

/**
 * Broadcast receiver that tells the package handler when a managed profile is added, removed,
 * made available or made unavailable. The work runs as a task on the handler's executor.
 */
public final class ProfileReceiver extends BroadcastReceiver {

    private final PackageHandler mPackageHandler;

    /**
     * @param packageHandler the {@link PackageHandler} that this receiver updates.
     */
    public ProfileReceiver(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UserHandle user = intent.getParcelableExtra(Intent.EXTRA_USER);
        // Events before the package load are dropped: the loader reads every profile itself.
        if (user == null || !mPackageHandler.mHasLoadStarted.get()) {
            return;
        }
        PackageHandler handler = mPackageHandler;
        Runnable task;
        switch (intent.getAction()) {
            case Intent.ACTION_MANAGED_PROFILE_ADDED:
                task = handler.new ProfileAddedTask(user);
                break;
            case Intent.ACTION_MANAGED_PROFILE_REMOVED:
                task = handler.new ProfileRemovedTask(user);
                break;
            case Intent.ACTION_MANAGED_PROFILE_AVAILABLE:
                task = handler.new ProfileAvailableTask(user);
                break;
            case Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE:
                task = handler.new ProfileUnavailableTask(user);
                break;
            default:
                return;
        }
        handler.mThreadExecutor.execute(task);
    }
}
