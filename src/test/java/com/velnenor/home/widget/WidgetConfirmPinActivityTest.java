/*
 * Checks how WidgetConfirmPinActivity handles an app's request to pin one of its widgets. Each
 * test starts the activity with a pin intent wrapping a request built by HomeTestSupport, then
 * inspects what follows. For a widget request, the activity shows a dialog labelled with the
 * provider's label. A positive click runs the request's callback, finishes the activity and
 * schedules AddWidgetJobService carrying the provider info. A shortcut request finishes at once,
 * with no dialog, no callback and no job.
 */
package com.velnenor.home.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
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

/** An app asks to pin one of its widgets on the desktop. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfirmPinActivityTest {

    /**
     * Counts runs of the callback given to the pin request; JUnit makes a new instance per test,
     * so each test starts at 0.
     */
    private int mAccepted;

    @After
    public void forgetStorage() {
        // Clears what HomeTestSupport stored, so the next test starts without it.
        HomeTestSupport.forgetStorage();
    }

    private Activity start(HomeApplication app, int requestType) throws Exception {
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName(app, "com.example.ClockWidget");
        provider.providerInfo = new ActivityInfo();
        provider.providerInfo.packageName = app.getPackageName();
        provider.providerInfo.name = "com.example.ClockWidget";
        provider.providerInfo.applicationInfo = app.getApplicationInfo();
        provider.providerInfo.nonLocalizedLabel = "Clock";
        // The provider info built above travels inside the request, with the counting lambda as
        // its callback.
        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_APPWIDGET)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, HomeTestSupport.pinItemRequest(
                        requestType, true, provider, () -> mAccepted++));
        // setup() drives create, start and resume, so the activity has already read the intent and
        // reacted before this returns.
        return Robolectric.buildActivity(WidgetConfirmPinActivity.class, intent).setup().get();
    }

    @Test
    public void anAppsWidgetIsHandedToTheAddJobOnceTheUserAddsIt() throws Exception {
        HomeApplication app = HomeTestSupport.startHome();
        Activity activity = start(app, LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Clock",
                ((TextView) dialog.findViewById(R.id.label_view)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread before anything is asserted.
        ShadowLooper.idleMainLooper();

        assertEquals(1, mAccepted);
        assertTrue(activity.isFinishing());
        // get(0) throws if no job was scheduled, so this line also checks that one was.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(new ComponentName(app, AddWidgetJobService.class), job.getService());
        AppWidgetProviderInfo handed =
                job.getTransientExtras().getParcelable("widget_provider_info");
        assertEquals("com.example.ClockWidget", handed.provider.getClassName());
    }

    @Test
    public void aShortcutRequestIsNoWidgetToPin() throws Exception {
        HomeApplication app = HomeTestSupport.startHome();
        Activity activity = start(app, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT);

        assertTrue(activity.isFinishing());
        // Null here means no dialog was shown at all during this test.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(0, mAccepted);
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
