/*
 * Tests the badge insert path of the launcher's content provider under a faked calling uid. The
 * mail app is installed, reported as enabled by LauncherApps for the current user, and its uid is
 * mapped to its package. An insert first throws SecurityException while the package lacks the
 * provider's permission. Once the package info lists that permission as granted, the insert
 * returns the badge URI and the badge manager holds a count of 4 for that activity.
 */
package com.velnenor.home.resourceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.storage.StorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** An app badges its own launcher activity through the launcher's provider. */
@RunWith(RobolectricTestRunner.class)
public class HomeResourceProviderTest {

    /**
     * The permission the calling package must hold for the insert to succeed.
     */
    private static final String PERMISSION = "com.velnenor.home.permission.PROVIDER_INSERT_BADGE";

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    @Test
    public void onlyAnAppHoldingTheInsertPermissionBadgesItsActivity() {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        HomeStartTest.install(app, "com.example.mail", "com.example.mail.Inbox", "Mail");
        // LauncherApps must also report the package as enabled for this user, in addition to the
        // install.
        shadowOf(app.getSystemService(android.content.pm.LauncherApps.class))
                .addEnabledPackage(Process.myUserHandle(), "com.example.mail");
        // The mail app calls in with its own uid.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.example.mail");
        // ShadowBinder makes Binder.getCallingUid return 10123, so the provider resolves the
        // caller to com.example.mail through the uid mapping above.
        ShadowBinder.setCallingUid(10123);
        ContentResolver resolver = app.getContentResolver();
        Uri badges = Uri.parse("content://com.velnenor.home.resourceprovider/badge");
        ContentValues values = new ContentValues();
        values.put("package_name", "com.example.mail");
        values.put("activity_name", "com.example.mail.Inbox");
        values.put("badge_count", 4);

        // Without the permission the insert must be rejected; the badge count is only checked
        // after the later insert.
        assertThrows(SecurityException.class, () -> resolver.insert(badges, values));

        PackageInfo mail = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo("com.example.mail");
        // Edits the shadow's mutable package info; the two arrays are parallel, so the flag at
        // index 0 marks the permission at index 0 as granted, as the next assertion confirms
        // through checkPermission.
        mail.requestedPermissions = new String[] {PERMISSION};
        mail.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        assertEquals(PackageManager.PERMISSION_GRANTED,
                app.getPackageManager().checkPermission(PERMISSION, "com.example.mail"));
        // On success the provider returns the same URI that was passed in.
        assertEquals(badges, resolver.insert(badges, values));
        // The badge is looked up by package, activity and current user, which must match the
        // inserted values.
        assertEquals(4, StorageManager.getBadgeManager(app).getBadgeData(new ActivityItem(
                "com.example.mail", "com.example.mail.Inbox", Process.myUserHandle()))
                .mBadgeCount);
    }
}
