/*
 * Checks that in a started app the activate broadcast switches the online-suggestions user setting
 * on and the deactivate broadcast switches it off again. A package info for com.android.vending is
 * registered in the package-manager shadow before either broadcast.
 */
package com.velnenor.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.velnenor.home.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XperiaServicesReceiverTest {

    @Test
    public void servicesActivationTurnsOnlineSuggestionsOnAndDeactivationOff() throws Exception {
        HomeApplication app = HomeApplicationTest.startedApp();
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        play.applicationInfo = new ApplicationInfo();
        play.applicationInfo.packageName = play.packageName;
        shadowOf(app.getPackageManager()).installPackage(play);

        app.sendBroadcast(new Intent(
                "com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE"));
        // Idles until the setting reads true. The deactivate broadcast is sent only after this, so
        // the second wait sees the change that broadcast caused and not the starting value.
        HomeApplicationTest.idleUntil(() ->
                UserSettings.readBoolean(app, UserSettings.Setting.GET_ONLINE_SUGGESTIONS));

        app.sendBroadcast(new Intent(
                "com.velnenor.xperiaservices.intent.action.ACTION_DEACTIVATE_SERVICE"));
        HomeApplicationTest.idleUntil(() ->
                !UserSettings.readBoolean(app, UserSettings.Setting.GET_ONLINE_SUGGESTIONS));
    }
}
