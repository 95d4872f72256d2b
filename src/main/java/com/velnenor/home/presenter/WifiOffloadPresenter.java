package com.velnenor.home.presenter;

import android.content.Context;
import android.content.Intent;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.model.PackageHandler;

/**
 * The WifiOffloadPresenter is responsible for notifying the Wi-Fi offload service
 * when an application is launched.
 */
public class WifiOffloadPresenter {

    /**
     * Sends a broad cast to the Wi-Fi offload service to indicate that an app is launched,
     * if Wi-Fi offload is enabled and the app has been granted internet permission.
     *
     * @param context The current context.
     * @param packageName package name of current app.
     */
    public static void sendWifiOffloadBroadcast(final Context context, final String packageName) {
        PackageHandler packageHandler = HomeApplication.getPackageHandler(context);
        if (packageHandler.mIsWifiOffloadEnabled &&
                packageHandler.isInternetPermissionGranted(packageName)) {
            Intent intent = new Intent("com.velnenor.vzwwifioffload.action.APP_LAUNCHED");
            // Restricting to one package makes the broadcast explicit, so only the offload service
            // receives the launched package name.
            intent.setPackage("com.velnenor.vzwwifioffload");
            intent.putExtra("name", packageName);
            // Replace-pending lets a newer launch replace a matching broadcast still waiting in
            // the queue. Include-stopped lets it reach the service even if that package is in the
            // stopped state.
            intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING |
                    Intent.FLAG_RECEIVER_FOREGROUND |
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        }
    }
}
