/*
 * Checks that a dot badge posted for a package stays until the notification listener service is
 * told the notification was removed. The dot manager is registered as a listener before the post
 * and unregistered at the end. The removal hands the service a newly built notification with the
 * same arguments as the posted one, so the match must go by the notification's data, not by object
 * identity.
 */
package com.velnenor.home.badge;

import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.badge.dot.NotificationKeyData;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    /**
     * Builds a new object on each call with package com.example.chat, id 7, uid 10001 and the
     * current user; both calls pass identical arguments.
     */
    private static StatusBarNotification chatNotification() {
        return new StatusBarNotification("com.example.chat", "com.example.chat", 7, null, 10001, 0,
                new Notification(), Process.myUserHandle(), null, 0);
    }

    @Test
    public void dotStaysUntilTheListenerHearsItsNotificationRemoved() throws Exception {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        BadgeManager badges = StorageManager.getBadgeManager(app);
        NotificationListener.addNotificationsChangedListener(badges.mDotBadgeManager);
        UserPackage chat = new UserPackage("com.example.chat", Process.myUserHandle());
        ActivityItem chatApp = new ActivityItem("com.example.chat", "com.example.chat.Main",
                Process.myUserHandle());

        // Posted straight on the dot manager, not through the service, so only the removal path
        // goes through the listener.
        badges.mDotBadgeManager.onNotificationPosted(chat,
                NotificationKeyData.fromNotification(chatNotification()), false);
        assertNotNull(badges.getBadgeData(chatApp));

        // The platform hands the listener its own copy of the removed notification.
        NotificationListener listener =
                Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationRemoved(chatNotification());
        // The badge can clear on a later looper turn, so the test idles until it is gone instead
        // of checking at once.
        HomeApplicationTest.idleUntil(() -> badges.getBadgeData(chatApp) == null);
        // Unregisters the static listener so later tests do not feed this manager.
        NotificationListener.removeNotificationsChangedListener(badges.mDotBadgeManager);
    }
}
