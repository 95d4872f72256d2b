/*
 * Sends the legacy update-badge broadcast for two packages and checks that only com.android.email
 * ends up with a badge, with the count taken from the message. A later message of "0" for that
 * package removes its badge.
 */
package com.velnenor.home.badge.sony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegacyBadgeReceiverTest {

    /**
     * Builds the broadcast with the package, an activity named package plus ".Inbox", and the
     * count as a string extra, not an int.
     */
    private static Intent badgeIntent(String packageName, String count) {
        return new Intent("com.sonyericsson.home.action.UPDATE_BADGE")
                .putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", packageName)
                .putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", packageName + ".Inbox")
                .putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", count);
    }

    @Test
    public void broadcastFromAllowedAppSetsAndClearsItsBadge() throws InterruptedException {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        BadgeManager badgeManager = StorageManager.getBadgeManager(app);
        ActivityItem inbox = new ActivityItem("com.android.email", "com.android.email.Inbox",
                Process.myUserHandle());
        ActivityItem other = new ActivityItem("com.example.other", "com.example.other.Inbox",
                Process.myUserHandle());
        // The app's start-up check, which clears the badges on a first run, ends first.
        HomeApplicationTest.idleUntil(() -> app.getSharedPreferences("android_version_pref",
                Context.MODE_PRIVATE).contains("android_version_key"));

        // The badge work runs in order on one thread, so the other app's intent is handled first.
        app.sendBroadcast(badgeIntent("com.example.other", "5"));
        app.sendBroadcast(badgeIntent("com.android.email", "3"));
        // One wait covers both packages: the other package's intent was handled before this one,
        // so its null result below is settled, not pending.
        HomeApplicationTest.idleUntil(() -> badgeManager.getBadgeData(inbox) != null);
        BadgeData badge = badgeManager.getBadgeData(inbox);
        // The string "3" comes back as the count 3.
        assertEquals(3, badge.mBadgeCount);
        // The other package sent a valid count too, yet gets no badge.
        assertNull(badgeManager.getBadgeData(other));

        // A count of "0" clears the badge rather than storing zero.
        app.sendBroadcast(badgeIntent("com.android.email", "0"));
        HomeApplicationTest.idleUntil(() -> badgeManager.getBadgeData(inbox) == null);
    }
}
