/*
 * Checks under Robolectric that the launcher application loads its user settings on start, but
 * loads its packages only after the user-unlocked broadcast. It also supplies idleUntil, which
 * other tests in the package reuse to pump the main looper until background loads land, and
 * startedApp, which unlocks the user and waits for both loads.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import com.sonyericsson.home.R;
import com.velnenor.home.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeApplicationTest {

    /**
     * Runs the main looper until the condition holds; the loads run on background executors and
     * finish on the main thread.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds of wall time; the 10 ms sleep lets the background executors
        // make progress between runs of the main looper.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the condition once more, so a loop that stopped at the deadline fails with "timed
        // out" instead of returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Unlocks the user, as the system does after boot, and waits for the application's settings
     * and package loads.
     */
    public static HomeApplication startedApp() throws InterruptedException {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // The shadow's unlocked state is set before the broadcast, so a check of UserManager made
        // on receipt finds the user unlocked.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        // Waits for both loads: the settings flag and the package handler's atomic initialized
        // flag.
        idleUntil(() -> app.mUserSettings.mLoaded && app.mPackageHandler.mInitialized.get());
        return app;
    }

    @Test
    public void onCreateLoadsUserSettingsAndPackagesOnceTheUserIsUnlocked()
            throws InterruptedException {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // No unlock has been sent yet, so only the settings load is expected to finish.
        idleUntil(() -> app.mUserSettings.mLoaded);
        assertEquals(app.getResources().getBoolean(R.bool.enable_double_tap_to_sleep),
                UserSettings.isDoubleTapToSleepEnabled());
        // Before the unlock, the package handler must not have initialized.
        assertFalse(app.mPackageHandler.mInitialized.get());

        // Fails by timeout if the unlock broadcast does not start the package load.
        startedApp();
    }
}
