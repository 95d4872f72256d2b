/*
 * Tests the lock manager's double-tap lock path through three device-admin states. While the
 * launcher's receiver is not an active admin, lockScreen returns true and starts the system's
 * add-device-admin screen naming that receiver. Once the shadow policy manager reports the
 * receiver as active, lockScreen locks the keyguard. After the receiver's onDisabled, the
 * double-tap-to-sleep setting goes off and lockScreen returns false.
 */
package com.velnenor.home.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenLockManagerTest {

    @Test
    public void doubleTapAsksForAdminThenLocksUntilAdminIsRemoved() throws InterruptedException {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // User settings load asynchronously, so the test polls the loaded flag before getInstance
        // reads them.
        HomeApplicationTest.idleUntil(() -> app.mUserSettings.mLoaded);
        HomeScreenLockManager lockManager =
                HomeScreenLockManager.getInstance(app, app.mUserSettings);
        ComponentName admin = new ComponentName(app, HomeDeviceAdminReceiver.class);

        // The first call returns true even though it only starts admin enrolment and does not
        // lock.
        assertTrue(lockManager.lockScreen());
        Intent enrol = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, enrol.getAction());
        assertEquals(admin, enrol.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Marks the receiver as an active admin in the shadow policy manager, as if the user had
        // accepted the enrolment screen.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        assertTrue(lockManager.lockScreen());
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());

        // Calls the receiver's callback directly; the setting changes asynchronously, so the test
        // polls the static flag before the final call.
        new HomeDeviceAdminReceiver().onDisabled(app, new Intent());
        HomeApplicationTest.idleUntil(() -> !UserSettings.isDoubleTapToSleepEnabled());
        assertFalse(lockManager.lockScreen());
    }
}
