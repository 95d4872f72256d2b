/*
 * Turns analytics on through a system setting, initialises GaTracking, and checks that an event
 * and then a non-fatal exception show up in the Tag Manager data layer. The helper reads the data
 * layer's model map by reflection while holding the layer's lock, and the test polls it with
 * idleUntil.
 */
package com.velnenor.home.statistics;

import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GaTrackingTest {

    @Test
    public void eventsAndExceptionsReachTheDataLayerOnceAnalyticsIsOn() throws InterruptedException {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        DataLayer dataLayer = TagManager.getInstance(app).getDataLayer();
        // The app's settings load ends first: its changes are sent as events once analytics is on.
        HomeApplicationTest.idleUntil(() -> app.mUserSettings.mLoaded);

        // The setting is written before init, so init sees analytics enabled; the event's action
        // is then polled for under the key gagtm-eventAction.
        Settings.System.putInt(app.getContentResolver(), "somc.google_analytics_enabled", 1);
        GaTracking.init(app);
        GaTracking.sendEvent("Desktop", "ItemMoved", "label", 2);

        HomeApplicationTest.idleUntil(
                () -> "ItemMoved".equals(pushed(dataLayer, "gagtm-eventAction")));
        // No exception has been tracked yet, so its key holds nothing until trackNonFatalException
        // runs.
        assertNull(pushed(dataLayer, "gagtm-exceptionDescription"));
        TrackingUtil.trackNonFatalException(new IllegalStateException("broken"));
        // String.valueOf turns a missing value into "null", so polling keeps going instead of
        // throwing; the description must start with the exception's simple class name and its
        // message in parentheses.
        HomeApplicationTest.idleUntil(() -> String.valueOf(pushed(dataLayer,
                "gagtm-exceptionDescription")).startsWith("IllegalStateException (broken) @ "));
    }

    /** The value last pushed under the key: the stand-in's data layer keeps its model in memory. */
    private static Object pushed(DataLayer dataLayer, String key) {
        // The model map is read while holding the data layer's own monitor.
        synchronized (dataLayer) {
            Map<String, Object> model = ReflectionHelpers.getField(dataLayer, "mModel");
            return model.get(key);
        }
    }
}
