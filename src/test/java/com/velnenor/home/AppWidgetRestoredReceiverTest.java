/*
 * Checks the restore path in its required order. The clock widget is bound under old id 7 and
 * placed on the desktop, then bound again under new id 12. The restore broadcast is sent with both
 * id lists. The test then waits until the model's widget shows the new id and keeps its place.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Process;
import android.os.UserManager;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

/** After a restore the desktop's widgets take the ids the restored host gave them. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetRestoredReceiverTest {

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    /**
     * Returns the model's only widget item, or null if there is none. The assertion inside fails
     * the test if a second widget item turns up.
     */
    private static WidgetItem widget(DesktopModel model) {
        WidgetItem found = null;
        for (Item item : model.getItems()) {
            if (item instanceof WidgetItem) {
                assertEquals(null, found);
                found = (WidgetItem) item;
            }
        }
        return found;
    }

    @Test
    public void restoredHostRemapsTheDesktopsWidgetIds() {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        AppWidgetProviderInfo info = HomeTestSupport.installClockWidget(app);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(app.getSystemService(UserManager.class)).setUserState(Process.myUserHandle(),
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        HomeTestSupport.startHome();
        DesktopModel model = app.getDesktopModel();
        // Before the backup the desktop showed the clock widget as id 7.
        shadowOf(widgets).bindAppWidgetId(7, info.provider);
        WidgetItem old = new WidgetItem(7, info.provider, Process.myUserHandle());
        // The placement must succeed so that the old item has a location to compare against after
        // the remap.
        assertTrue(model.addItemAtFirstVacantLocationOrNewPage(old, 2, 2));

        // The restored host gave the clock widget id 12 in place of 7.
        shadowOf(widgets).bindAppWidgetId(12, info.provider);
        // The old and new id arrays pair up by index, so 7 maps to 12.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED)
                .putExtra(AppWidgetManager.EXTRA_HOST_ID, 171808569)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[] {7})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {12}));

        // The remap happens only after the broadcast has been handled, so the test waits for id 12
        // rather than checking at once.
        HomeTestSupport.waitFor(() -> widget(model).mAppWidgetId == 12);
        // The remapped widget must still sit where the old item was placed.
        assertEquals(old.mLocation, widget(model).mLocation);
    }
}
