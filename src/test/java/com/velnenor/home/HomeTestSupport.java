package com.velnenor.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velnenor.home.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Starts the launcher's application for a test as a device does: the user is unlocked, the first
 * customization runs and the desktop model loads.
 */
public final class HomeTestSupport {

    private HomeTestSupport() {
    }

    public static HomeApplication startHome() {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // Package loading waits for the unlock, as after a boot.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        boolean[] customized = {false};
        app.customize(() -> customized[0] = true);
        waitFor(() -> customized[0]);
        waitFor(app.getDesktopModel()::isLoaded);
        return app;
    }

    /**
     * Drops StorageManager's singletons, which outlive a test's application, so the next test's
     * launcher opens its own database.
     */
    public static void forgetStorage() {
        for (String field : new String[] {"sWrapper", "sStatisticsManager", "sBadgeManager",
                "sDismissedAppManager", "sFolderManager", "sGenreManager", "sShortcutManager"}) {
            ReflectionHelpers.setStaticField(StorageManager.class, field, null);
        }
    }

    /** Runs the main looper, while background work goes on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
