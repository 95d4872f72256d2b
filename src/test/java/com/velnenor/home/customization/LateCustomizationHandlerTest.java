/*
 * Checks that LateCustomizationHandler leaves its waiting state on the done broadcast only when
 * the app holds INSTALL_PACKAGES. The stored state 2 is written before construction. The private
 * worker handler's looper is reached by reflection and idled after each step. The same broadcast
 * is sent twice: without the permission the state stays 2, and after the permission is granted it
 * becomes 3.
 */
package com.velnenor.home.customization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
public class LateCustomizationHandlerTest {

    @Test
    public void onlyTheUpdateCenterEndsTheWaitForItsDoneBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE).edit()
                .putInt("late_customization", 2).commit();
        LateCustomizationHandler handler = new LateCustomizationHandler(app, null,
                new Handler(Looper.getMainLooper()));
        Field worker = LateCustomizationHandler.class.getDeclaredField("mWorkerHandler");
        worker.setAccessible(true);
        Looper workerLooper = ((Handler) worker.get(handler)).getLooper();
        // Idling runs whatever is queued on the worker looper before the first broadcast is sent.
        shadowOf(workerLooper).idle();

        Intent done = new Intent("com.sonyericsson.updatecenter.action.LATE_CUST_DONE");
        app.sendBroadcast(done);
        shadowOf(workerLooper).idle();
        assertEquals(2, handler.mLateCustomizationState);

        shadowOf(app).grantPermissions("android.permission.INSTALL_PACKAGES");
        app.sendBroadcast(done);
        shadowOf(workerLooper).idle();
        assertEquals(3, handler.mLateCustomizationState);
    }
}
