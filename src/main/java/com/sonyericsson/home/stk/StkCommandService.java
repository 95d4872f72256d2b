package com.sonyericsson.home.stk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.home.HomeApplication;

/**
 * Service that stores the name of the main folder
 * on the SIM card (if any) and notifies
 * {@link StkManager.StkListener}s of the change.
 */
public class StkCommandService extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            StkManager stkManager = ((HomeApplication) getApplication()).getStkManager();

            String setupMenuTitle = intent.getStringExtra(StkManager.SET_UP_MENU_TITLE);
            stkManager.storeSetUpMenuTitleAsync(setupMenuTitle, new Runnable() {

                @Override
                public void run() {
                    StkCommandService.this.stopSelf(startId);
                }
            });
        }
        return START_REDELIVER_INTENT;
    }
}
