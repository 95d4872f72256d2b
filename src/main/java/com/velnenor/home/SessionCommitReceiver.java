/*
 * Listens for committed package installer sessions. For installs not started by the user, it
 * records the install reason under the package name in the package handler and reruns application
 * customization.
 */
package com.velnenor.home;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

/**
 * A {@link BroadcastReceiver} for listening to {@link PackageInstaller#ACTION_SESSION_COMMITTED}
 * actions commited by {@link android.content.pm.PackageInstaller.Session}.
 */
@TargetApi(26)
public class SessionCommitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !PackageInstaller.ACTION_SESSION_COMMITTED.equals(intent.getAction())) {
            // Null intents and other actions are ignored.
            return;
        }
        PackageInstaller.SessionInfo sessionInfo= intent.getParcelableExtra(PackageInstaller.EXTRA_SESSION);
        if (null != sessionInfo) {
            HomeApplication application = (HomeApplication) context.getApplicationContext();
            String packageName = sessionInfo.getAppPackageName();
            int installReason = sessionInfo.getInstallReason();

            // User-initiated installs are left alone; other reasons trigger customization, which
            // receives a method reference for the desktop model rather than the model itself.
            if (installReason != PackageManager.INSTALL_REASON_USER) {
                application.mPackageHandler.mInstallReasons.put(packageName, installReason);
                application.customize(application::getDesktopModel);
            }
        }
    }
}
