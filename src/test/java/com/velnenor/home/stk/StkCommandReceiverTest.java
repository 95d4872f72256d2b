/*
 * Starts the app and sends the SIM toolkit set-up-menu broadcast with a title in alpha_identifier.
 * It then polls until the STK manager reports that title for index 0, so the test passes only once
 * the title has been stored.
 */
package com.velnenor.home.stk;

import android.content.Intent;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StkCommandReceiverTest {

    @Test
    public void simToolkitMenuTitleIsStoredForTheStkIcon() throws InterruptedException {
        HomeApplication app = HomeApplicationTest.startedApp();
        app.sendBroadcast(new Intent("com.velnenor.stk.SET_UP_MENU")
                .putExtra("alpha_identifier", "Operator services"));
        HomeApplicationTest.idleUntil(() ->
                "Operator services".equals(app.getStkManager().getSetUpMenuTitle(0)));
    }
}
