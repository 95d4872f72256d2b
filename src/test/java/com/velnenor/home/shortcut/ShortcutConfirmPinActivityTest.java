/*
 * Tests the shortcut pin confirmation screen. Each test builds an ACTION_CONFIRM_PIN_SHORTCUT
 * intent carrying a pin request made by HomeTestSupport, whose callback increments mAccepted, and
 * starts the confirm activity with it. The outcome is read from three places: the shown dialog,
 * the accept count, and the jobs pending in JobScheduler. An accepted pin is expected to queue a
 * job for AddShortcutJobService with the shortcut id and package. The tests cover adding,
 * cancelling, a request that is not valid, and a request from the launcher's own package, which is
 * accepted without a dialog.
 */
package com.velnenor.home.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** An app asks to pin one of its shortcuts on the desktop. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutConfirmPinActivityTest {

    /**
     * Counts calls of the callback passed to each pin request. JUnit makes a new instance for each
     * test, so the count starts at 0 every time.
     */
    private int mAccepted;

    /**
     * Calls HomeTestSupport.forgetStorage after every test, since this class uses startHome
     * without a storage rule.
     */
    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    /** The request the system hands the launcher, answering as the requesting app would. */
    private Intent pinRequest(Context app, String packageName, boolean valid) throws Exception {
        // ShortcutInfo.Builder takes the package from the context it is given, so this wrapper
        // makes the shortcut appear to come from packageName.
        Context asApp = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        ShortcutInfo info = new ShortcutInfo.Builder(asApp, "compose")
                .setShortLabel("Compose").setIntent(new Intent(Intent.ACTION_VIEW)).build();
        // valid sets whether the request reports itself valid, and the lambda is the callback
        // whose calls mAccepted counts.
        LauncherApps.PinItemRequest pinItemRequest = HomeTestSupport.pinItemRequest(
                LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT, valid, info, () -> mAccepted++);
        return new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, pinItemRequest);
    }

    /**
     * Lists the jobs the launcher has scheduled; an empty list means nothing was queued for
     * pinning.
     */
    private static List<JobInfo> pendingJobs(Context app) {
        return app.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    /**
     * setup() takes the activity through create, start and resume, so the dialog, or an early
     * finish, has happened by the time this returns.
     */
    private static Activity start(Intent intent) {
        return Robolectric.buildActivity(ShortcutConfirmPinActivity.class, intent).setup().get();
    }

    @Test
    public void anAppsShortcutIsPinnedOnceTheUserAddsIt() throws Exception {
        HomeApplication app = HomeTestSupport.startHome();
        Activity activity = start(pinRequest(app, "com.example.mail", true));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Compose",
                ((TextView) dialog.findViewById(R.id.label_view)).getText().toString());
        // Before the user answers, nothing has been accepted and no job is pending.
        assertEquals(0, mAccepted);
        assertTrue(pendingJobs(app).isEmpty());

        // After the add button is clicked, the main looper is idled. The request must then be
        // accepted exactly once and the activity must finish. The first pending job must target
        // AddShortcutJobService and carry the id "compose" and the requesting package in its
        // transient extras.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, mAccepted);
        assertTrue(activity.isFinishing());
        JobInfo job = pendingJobs(app).get(0);
        assertEquals(new ComponentName(app, AddShortcutJobService.class), job.getService());
        assertEquals("compose", job.getTransientExtras().getString("ShortcutReceiver.SHORTCUT_ID"));
        assertEquals("com.example.mail",
                job.getTransientExtras().getString(Intent.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void cancellingPinsNothing() throws Exception {
        HomeApplication app = HomeTestSupport.startHome();
        Activity activity = start(pinRequest(app, "com.example.mail", true));

        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves the accept count at 0 and schedules no job, but the activity still
        // finishes.
        ShadowLooper.idleMainLooper();

        assertEquals(0, mAccepted);
        assertTrue(activity.isFinishing());
        assertTrue(pendingJobs(app).isEmpty());
    }

    @Test
    public void aListedAppIsPinnedWithoutAskingAndAStaleRequestIsDropped() throws Exception {
        HomeApplication app = HomeTestSupport.startHome();

        // A request that reports itself not valid ends the activity at once, with no dialog and no
        // job.
        Activity stale = start(pinRequest(app, "com.example.mail", false));
        assertTrue(stale.isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(pendingJobs(app).isEmpty());

        // A request from the launcher's own package skips the dialog: it is accepted once and
        // queues one job straight away.
        Activity listed = start(pinRequest(app, "com.velnenor.home", true));
        assertTrue(listed.isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(1, mAccepted);
        assertEquals(1, pendingJobs(app).size());
    }
}
