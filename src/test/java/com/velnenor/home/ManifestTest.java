/*
 * Uses the manifest that Robolectric loads into its package manager. For each declared activity,
 * receiver, service and provider, it resolves an intent or authority and asserts the fully
 * qualified class that the lookup lands on. Each helper uses the PackageManager lookup that
 * matches its component kind and puts the intent or authority in the failure message.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Each component's intent reaches the program's class through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    /**
     * JUnit makes a new instance for each test method, so these are read from the application
     * Robolectric sets up for that test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final PackageManager mPm = mContext.getPackageManager();

    @Test
    public void componentIntentsResolveToTheProgramsClasses() {
        // The HOME and MAIN pair must resolve to the program's home activity.
        activity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                "com.velnenor.home.HomeActivity");
        activity(new Intent(Intent.ACTION_SET_WALLPAPER), "com.velnenor.home.WallpaperPicker");
        // The pin confirmation actions are given as strings and must each reach their own confirm
        // activity.
        activity(new Intent("android.content.pm.action.CONFIRM_PIN_SHORTCUT"),
                "com.velnenor.home.shortcut.ShortcutConfirmPinActivity");
        activity(new Intent("android.content.pm.action.CONFIRM_PIN_APPWIDGET"),
                "com.velnenor.home.widget.WidgetConfirmPinActivity");

        // Receivers are resolved by action alone, apart from the data-cleared case below.
        receiver(new Intent("com.sonyericsson.home.action.UPDATE_BADGE"),
                "com.velnenor.home.badge.sony.LegacyBadgeReceiver");
        // Carries package data, as the system's broadcast of this action does, since an intent
        // filter that names a data scheme matches no intent without data.
        receiver(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:a.b")),
                "com.velnenor.home.badge.sony.ClearDataReceiver");
        receiver(new Intent("com.android.launcher.action.INSTALL_SHORTCUT"),
                "com.velnenor.home.shortcut.ShortcutReceiver");
        receiver(new Intent("android.appwidget.action.APPWIDGET_HOST_RESTORED"),
                "com.velnenor.home.AppWidgetRestoredReceiver");
        receiver(new Intent("android.content.pm.action.SESSION_COMMITTED"),
                "com.velnenor.home.SessionCommitReceiver");
        // The set and get configuration actions are both expected to reach the same receiver.
        receiver(new Intent("com.velnenor.home.action.SET_CONFIGURATION"),
                "com.velnenor.home.configuration.RemoteConfigurationReceiver");
        receiver(new Intent("com.velnenor.home.action.GET_CONFIGURATION"),
                "com.velnenor.home.configuration.RemoteConfigurationReceiver");
        receiver(new Intent(
                "com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE"),
                "com.velnenor.home.XperiaServicesReceiver");
        receiver(new Intent("android.app.action.DEVICE_ADMIN_ENABLED"),
                "com.velnenor.home.policy.HomeDeviceAdminReceiver");

        service(new Intent("android.service.notification.NotificationListenerService"),
                "com.velnenor.home.badge.NotificationListener");

        // Providers are found by authority, not by intent.
        provider("com.velnenor.home.resourceprovider",
                "com.velnenor.home.resourceprovider.HomeResourceProvider");
        provider("com.velnenor.home.settings.searchindexablesprovider",
                "com.velnenor.home.settings.SearchIndexablesProvider");
    }

    private void activity(Intent intent, String name) {
        // With flags 0 the lookup returns the best match, or null when nothing matches, which the
        // next assertion reports with the intent.
        ResolveInfo info = mPm.resolveActivity(intent, 0);
        assertNotNull(intent.toString(), info);
        assertEquals(name, info.activityInfo.name);
    }

    private void receiver(Intent intent, String name) {
        // The services receiver is declared, and switched off at run time while suggestions are.
        List<ResolveInfo> infos = mPm.queryBroadcastReceivers(intent,
                PackageManager.MATCH_DISABLED_COMPONENTS);
        // Exactly one match is required, so a second receiver declared for the same action fails
        // the test as surely as a missing one.
        assertEquals(intent.toString(), 1, infos.size());
        assertEquals(name, infos.get(0).activityInfo.name);
    }

    private void service(Intent intent, String name) {
        // The match's serviceInfo carries the class name, not activityInfo.
        ResolveInfo info = mPm.resolveService(intent, 0);
        assertNotNull(intent.toString(), info);
        assertEquals(name, info.serviceInfo.name);
    }

    private void provider(String authority, String name) {
        // A null result means that no provider in the manifest declares the authority.
        ProviderInfo info = mPm.resolveContentProvider(authority, 0);
        assertNotNull(authority, info);
        assertEquals(name, info.name);
    }
}
