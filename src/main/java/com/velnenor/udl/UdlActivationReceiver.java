/*
 * Hands each non-null broadcast intent to UdlUploadService.handleActivation on that service's
 * executor.
 */
package com.velnenor.udl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Receives activation broadcasts and passes them to the upload service in the background.
 */
public class UdlActivationReceiver extends BroadcastReceiver {

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onReceive(final Context context, final Intent intent) {
        // A null intent is dropped without going async.
        if (intent == null) {
            return;
        }

        // goAsync keeps the broadcast alive after onReceive returns, until finish is called once
        // the handler has returned on the worker thread.
        final PendingResult result = goAsync();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                UdlUploadService.handleActivation(context, intent);
                result.finish();
                return null;
            }
        }.executeOnExecutor(UdlUploadService.getExecutor());
    }
}
