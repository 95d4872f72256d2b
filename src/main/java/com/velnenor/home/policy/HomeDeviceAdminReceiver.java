package com.velnenor.home.policy;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives info about policy changes from the device administrator
 *
 */
public class HomeDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        HomeScreenLockManager.disableDoubleTapToSleep(context);
    }
}
