/*
 * Turns broadcasts about apps on external storage into work for a PackageHandler. An available
 * event that is not a replacement queues a PackageAvailableTask on the handler's executor. A
 * replacing available event calls packageChanged for each package on the receiving thread. An
 * unavailable event queues a PackageUnavailableTask unless it is a replacement, which is ignored.
 * All work is done for the current process's user.
 */
package com.velnenor.home.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * Broadcast receiver that notifies packages handler of package availability or unavailability.
 */
public class AvailabilityReceiver extends BroadcastReceiver {
    private final PackageHandler mPackageHandler;

    /**
     * Constructor.
     *
     * @param packageHandler {@link PackageHandler} that this receiver sends notifications to.
     */
    public AvailabilityReceiver(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)) {
            // Extras are required because both handlers read the changed package list from them;
            // intents without extras are dropped.
            if (intent.getExtras() != null) {
                handleAvailableEvent(intent);
            }
        }
        if (intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {
            if (intent.getExtras() != null) {
                handleUnavailableEvent(intent);
            }
        }
    }

    private void handleAvailableEvent(Intent intent) {
        String[] pkgList = intent.getExtras().getStringArray(Intent.EXTRA_CHANGED_PACKAGE_LIST);
        if (pkgList != null) {
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // A non-replacing event is handled as a batch on the executor, while a replacing one
            // is treated as a change to each package.
            if (!replacing) {
                mPackageHandler.mThreadExecutor.execute(
                        mPackageHandler.new PackageAvailableTask(pkgList, Process.myUserHandle()));
            } else {
                for (String pkgName : pkgList) {
                    mPackageHandler.packageChanged(pkgName, Process.myUserHandle());
                }
            }
        }
    }

    private void handleUnavailableEvent(Intent intent) {
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        // A replacing unavailable event does nothing here.
        if (!replacing) {
            String[] pkgList = intent.getExtras().getStringArray(
                    Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (pkgList != null) {
                mPackageHandler.mThreadExecutor.execute(mPackageHandler.new PackageUnavailableTask(
                        pkgList, Process.myUserHandle()));
            }
        }
    }
}
