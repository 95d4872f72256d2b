package com.velnenor.home.badge.sony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.storage.StorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Clearing an app's data takes its badges away, and only its own. */
@RunWith(RobolectricTestRunner.class)
public class ClearDataReceiverTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void clearedDataRemovesThatPackagesBadges() throws InterruptedException {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        BadgeManager badgeManager = StorageManager.getBadgeManager(app);
        ActivityItem inbox = new ActivityItem("com.android.email", "com.android.email.Inbox",
                Process.myUserHandle());
        ActivityItem chat = new ActivityItem("com.example.chat", "com.example.chat.Main",
                Process.myUserHandle());
        // The app's start-up check, which clears the badges on a first run, ends first.
        HomeApplicationTest.idleUntil(() -> app.getSharedPreferences("android_version_pref",
                Context.MODE_PRIVATE).contains("android_version_key"));
        for (ActivityItem item : new ActivityItem[] {inbox, chat}) {
            badgeManager.addSonyBadge(BadgeData.createSonyBadge(2, null, item.mPackageName,
                    item.mClassName, item.mUser));
        }

        // Host fix: Robolectric registers the manifest's receivers with their actions only; the
        // manifest's filter also names the package scheme, which the cleared package's intent has.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof ClearDataReceiver) {
                wrapper.intentFilter.addDataScheme("package");
            }
        }
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED,
                Uri.fromParts("package", "com.android.email", null)));

        HomeApplicationTest.idleUntil(() -> badgeManager.getBadgeData(inbox) == null);
        assertEquals(2, badgeManager.getBadgeData(chat).mBadgeCount);
        // The database lost it too: a new start reads the badges back without it.
        HomeTestSupport.forgetStorage();
        assertEquals(1, StorageManager.getStorage(app).getBadges().size());
    }
}
