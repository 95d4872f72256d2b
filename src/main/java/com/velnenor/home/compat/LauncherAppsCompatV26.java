/*
 * Adds the API 26 pin-request and shortcut-configuration calls on top of the API 25 behavior,
 * passing each one straight to LauncherApps.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

@TargetApi(26)
final class LauncherAppsCompatV26 extends LauncherAppsCompatV25 {

    LauncherAppsCompatV26(Context context) {
        super(context);
    }

    @Override
    public final LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        return mLauncherApps.getPinItemRequest(intent);
    }

    @Override
    public final List<LauncherActivityInfoCompat> getShortcutConfigActivityList(UserHandle user) {
        // A null package asks for configuration activities from all packages of the user, and each
        // result is wrapped in LauncherActivityInfoCompatV21 so callers get the compat type.
        List<LauncherActivityInfo> infos = mLauncherApps.getShortcutConfigActivityList(null, user);
        List<LauncherActivityInfoCompat> compatInfos = new ArrayList<>(infos.size());
        for (LauncherActivityInfo info : infos) {
            compatInfos.add(new LauncherActivityInfoCompatV21(info));
        }
        return compatInfos;
    }

    @Override
    public final IntentSender getShortcutConfigActivityIntent(LauncherActivityInfoCompat info) {
        // Unwraps the compat object back into the platform LauncherActivityInfo that the system
        // call expects.
        return mLauncherApps.getShortcutConfigActivityIntent(info.getLauncherActivityInfo());
    }
}
