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

@RunWith(RobolectricTestRunner.class)
public class GaTrackingTest {

    @Test
    public void eventsAndExceptionsReachTheDataLayerOnceAnalyticsIsOn() throws InterruptedException {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        DataLayer dataLayer = TagManager.getInstance(app).getDataLayer();

        Settings.System.putInt(app.getContentResolver(), "somc.google_analytics_enabled", 1);
        GaTracking.init(app);
        GaTracking.sendEvent("Desktop", "ItemMoved", "label", 2);

        HomeApplicationTest.idleUntil(() -> "ItemMoved".equals(dataLayer.get("gagtm-eventAction")));
        assertNull(dataLayer.get("gagtm-exceptionDescription"));
        TrackingUtil.trackNonFatalException(new IllegalStateException("broken"));
        HomeApplicationTest.idleUntil(() -> String.valueOf(dataLayer.get(
                "gagtm-exceptionDescription")).startsWith("IllegalStateException (broken) @ "));
    }
}
