/*
 * Places a pinned clock widget on the desktop through AddWidgetJobService. The test installs the
 * widget, allows binding and marks the user running and unlocked. It also resets the shared home
 * widget manager before starting home and sets the widget host to allocate id 7. It then runs the
 * job with the provider info in its transient extras and waits until the job reports finished.
 * Finally it checks the success toast and that exactly one widget item with id 7 is on the
 * desktop. Binding for the provider's user goes through ShadowUserAppWidgetManager, named in
 * @Config.
 */
package com.velnenor.home.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.UserManager;

import com.sonyericsson.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUserManager;

/** A widget the user agreed to pin goes to the desktop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUserAppWidgetManager.class)
public class AddWidgetJobServiceTest {

    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    @Test
    public void aPinnedWidgetLandsOnTheDesktop() {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        AppWidgetProviderInfo info = HomeTestSupport.installClockWidget(app);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Binding is allowed, and the user is made running and unlocked, before home starts.
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        shadowOf(app.getSystemService(UserManager.class)).setUserState(Process.myUserHandle(),
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        // The widget manager outlives an earlier test's application; this one gets its own.
        HomeWidgetManagerFactory.sHomeAppWidgetManager = null;
        HomeTestSupport.startHome();
        // The next line reads the widget host from sHomeAppWidgetManager, which was set to null
        // above, so initAppWidgetManager has to build the manager again after startHome.
        app.initAppWidgetManager();
        // Fixing the allocated id at 7 lets the check below pick out the new item by mAppWidgetId.
        shadowOf(HomeWidgetManagerFactory.sHomeAppWidgetManager.mHomeAppWidgetHost)
                .setAppWidgetIdToAllocate(7);

        Bundle extras = new Bundle();
        extras.putParcelable("widget_provider_info", info);
        // The provider info goes in the transient extras under widget_provider_info; the job id is
        // 1 and the persistable extras are empty.
        JobParameters params = new JobParameters(null, null, 1, new PersistableBundle(), extras,
                null, 0, false, false, false, null, null, null);
        AddWidgetJobService service =
                Robolectric.buildService(AddWidgetJobService.class).create().get();
        // The job goes on after onStartJob returns, so it says so.
        assertTrue(service.onStartJob(params));

        // The job finishes after onStartJob returns, so the test waits for the shadow to report it
        // finished before reading the toast.
        HomeTestSupport.waitFor(() -> shadowOf(service).getIsJobFinished());
        assertEquals(app.getString(R.string.home_pin_item_to_desktop_success_message),
                ShadowToast.getTextOfLatestToast());
        // Counting rather than stopping at the first match catches a widget placed twice: exactly
        // one item with id 7 is expected.
        int placed = 0;
        for (Item item : app.getDesktopModel().getItems()) {
            if (item instanceof WidgetItem && ((WidgetItem) item).mAppWidgetId == 7) {
                placed++;
            }
        }
        assertEquals(1, placed);
    }
}
