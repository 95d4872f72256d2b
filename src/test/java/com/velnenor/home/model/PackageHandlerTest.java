/*
 * Checks that PackageHandler follows apps appearing and disappearing, both for the current user
 * and for a work profile user. Apps are added to ShadowLauncherApps under a given user, and the
 * launcher is told about them by a package callback or a managed profile broadcast. The tests then
 * idle until isActivityInstalled reports the expected state, because the handler updates after the
 * notification returns.
 */
package com.velnenor.home.model;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.HomeStartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLauncherApps;

@RunWith(RobolectricTestRunner.class)
public class PackageHandlerTest {

    /**
     * Both this field and the handler come from the running application, so they refer to the same
     * launcher instance the tests start.
     */
    private final HomeApplication mApp = (HomeApplication) RuntimeEnvironment.getApplication();

    private final PackageHandler mHandler = mApp.mPackageHandler;

    private final ShadowLauncherApps mLauncherApps =
            shadowOf(mApp.getSystemService(LauncherApps.class));

    /**
     * Only records a launcher activity named package plus ".Main" for the user; the handler learns
     * of it only once notified.
     */
    private void addApp(String packageName, UserHandle user) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        mLauncherApps.addActivity(user, HomeStartTest.launcherActivityInfo(mApp, activity, user));
    }

    /**
     * Uses the same package plus ".Main" naming as addApp, so the two helpers always agree on the
     * class name.
     */
    private boolean installed(String packageName, UserHandle user) {
        return mHandler.isActivityInstalled(packageName, packageName + ".Main", user);
    }

    @Test
    public void installedAndRemovedAppsAreTracked() throws InterruptedException {
        HomeApplicationTest.startedApp();
        UserHandle user = Process.myUserHandle();
        addApp("com.example.app", user);
        // Delivers the package-added callback; the activity has to be recorded before this call
        // for the handler to find it.
        mLauncherApps.notifyPackageAdded("com.example.app");
        HomeApplicationTest.idleUntil(() -> installed("com.example.app", user));

        mLauncherApps.notifyPackageRemoved("com.example.app");
        HomeApplicationTest.idleUntil(() -> !installed("com.example.app", user));
    }

    @Test
    public void workProfileAppsComeAndGoWithTheProfile() throws InterruptedException {
        HomeApplicationTest.startedApp();
        // Any user id other than the current one stands for the work profile here.
        UserHandle work = UserHandle.of(10);
        addApp("com.example.work", work);
        // The profile's apps become visible only through this broadcast, which carries the
        // profile's user handle.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED)
                .putExtra(Intent.EXTRA_USER, work));
        HomeApplicationTest.idleUntil(() -> installed("com.example.work", work));

        // Removing the profile is expected to drop its apps without any package-removed callback.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED)
                .putExtra(Intent.EXTRA_USER, work));
        HomeApplicationTest.idleUntil(() -> !installed("com.example.work", work));
    }
}
