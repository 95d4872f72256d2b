package com.velnenor.home.statistics;

import android.content.Context;

import com.velnenor.gagtmhelper.GaGtmSystemSetting;

/**
 * UncaughtExceptionHandler that switches between the default & Crashlytics engine.
 */
final class SomcFabricExceptionHandler implements Thread.UncaughtExceptionHandler {
    final Context context;

    SomcFabricExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // Both settings are read at crash time. Crashlytics gets the crash only when the GA
        // setting is 1 and consent is enabled. Both delegates are set before this handler is
        // installed.
        final boolean gaEnabled = 1 == GaGtmSystemSetting.readSomcGaSetting(context);
        final boolean sharingEnabled = SomcFabric.mIsEnabled;

        if (gaEnabled && sharingEnabled) {
            // Pass exception to crashlytics
            SomcFabric.sCrashlyticsExceptionHandler.uncaughtException(thread, ex);
        } else {
            // Pass exception to default uncaught exception handler
            SomcFabric.sDefaultExceptionHandler.uncaughtException(thread, ex);
        }
    }
}
