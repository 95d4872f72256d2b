/*
 * Checks how install sessions the user did not start reach the desktop after the first
 * customization. A committed session whose install reason is device setup lets an already
 * installed clock activity appear at its customized cell. A newly created calendar session shows a
 * promise item at another customized cell. The steps depend on order: the app is started and
 * customized first, then the clock activity is registered with the launcher-apps shadow and seen
 * by the package handler, then the commit broadcast goes out, and only after that is the calendar
 * session created.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Process;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.desktop.DesktopModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLauncherApps;

/**
 * An install session that the user did not start shows a promise icon where the desktop's
 * customization places the app, and a committed session of that kind lets the installed app land
 * there.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCommitReceiverTest {

    /**
     * The rule comes from HomeTestSupport and wraps each test; the cell checks below assume the
     * desktop holds only what the customization and these steps put there.
     */
    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    private final HomeApplication mApp = (HomeApplication) RuntimeEnvironment.getApplication();

    /**
     * Scans the model's items for the first one whose location equals the given one. Returns null
     * when none matches, so the instanceof checks below stay false until an item arrives.
     */
    private static Item itemAt(DesktopModel model, ItemLocation location) {
        for (Item item : model.getItems()) {
            if (location.equals(item.mLocation)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds a minimal ActivityInfo whose application info carries the same package name. It adds
     * this as a launcher activity for the current user in the launcher-apps shadow, then fires the
     * package-added callback. The activity is added before the notification so it is already there
     * when listeners react.
     */
    private void install(String packageName, String activityName) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = activityName;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        ShadowLauncherApps launcherApps = shadowOf(mApp.getSystemService(LauncherApps.class));
        launcherApps.addActivity(Process.myUserHandle(),
                HomeStartTest.launcherActivityInfo(mApp, activity, Process.myUserHandle()));
        launcherApps.notifyPackageAdded(packageName);
    }

    @Test
    public void nonUserInstallsGoToTheirCustomizedDesktopPlace() throws Exception {
        HomeApplicationTest.startedApp();
        HomeTestSupport.runFirstCustomization(mApp);

        // Clock, set up by the device after the first customization, is installed and committed:
        // the desktop places it where the customization puts it, column 2 of row 3.
        install("com.android.deskclock", "com.android.deskclock.DeskClock");
        // Waiting here keeps the order: the commit broadcast below follows the package handler's
        // own view of the clock activity, not only the shadow's.
        HomeTestSupport.waitFor(() -> mApp.mPackageHandler.isActivityInstalled(
                "com.android.deskclock", "com.android.deskclock.DeskClock", Process.myUserHandle()));
        PackageInstaller.SessionInfo committed = new PackageInstaller.SessionInfo();
        committed.appPackageName = "com.android.deskclock";
        // Device setup is an install reason other than a user install, which is the case under
        // test.
        committed.installReason = PackageManager.INSTALL_REASON_DEVICE_SETUP;
        mApp.sendBroadcast(new Intent(PackageInstaller.ACTION_SESSION_COMMITTED)
                .putExtra(PackageInstaller.EXTRA_SESSION, committed));
        DesktopModel desktop = mApp.getDesktopModel();
        // ItemLocation(0, 2, 3, 1, 1) is the place the comment above calls column 2 of row 3. The
        // item there must be an ActivityItem, not merely any item.
        HomeTestSupport.waitFor(() -> itemAt(desktop, new ItemLocation(0, 2, 3, 1, 1))
                instanceof ActivityItem);

        // Calendar's install session shows a promise icon on Calendar's place.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.android.calendar");
        params.setAppLabel("Calendar");
        // The session is only created, never committed; that alone must be enough for the promise
        // item to appear.
        mApp.getPackageManager().getPackageInstaller().createSession(params);
        // Differs from the clock's location only in its second argument.
        ItemLocation calendarPlace = new ItemLocation(0, 1, 3, 1, 1);
        HomeTestSupport.waitFor(() -> itemAt(desktop, calendarPlace) instanceof PromiseItem);
        // Checks that the promise belongs to the session's package, not just that some promise
        // landed on the cell.
        assertEquals("com.android.calendar", itemAt(desktop, calendarPlace).getPackageName());
    }
}
