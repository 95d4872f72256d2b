package com.velnenor.home.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * BroadcastReceiver util methods
 */
public abstract class BroadcastReceiverUtils {

    private static final String LOG_TAG = "BroadcastReceiverUtils";

    /**
     * Calls {@link Context#registerReceiver(BroadcastReceiver, IntentFilter)}
     * and catches the possible {@link IllegalArgumentException}
     * @param context The context
     * @param receiver The receiver
     * @param filter The intent filter
     * @return The intent in case there is a sticky intent
     */
    public static Intent register(final Context context,
            final BroadcastReceiver receiver, final IntentFilter filter) {
        try {
            // The return value is the sticky intent, or null when there is none.
            return context.registerReceiver(receiver, filter);
        } catch (IllegalArgumentException exception) {
            Log.w(LOG_TAG, "Could not register fragment as broadcastreceiver for context, this implies serious problems");
            // Failure also returns null, so callers cannot tell a failed registration from one
            // with no sticky intent.
            return null;
        }
    }

    /**
     * Calls {@link Context#unregisterReceiver(BroadcastReceiver)}
     * and catches the possible {@link IllegalArgumentException}
     * @param context The context
     * @param receiver The receiver
     */
    public static void unregister(final Context context,
            final BroadcastReceiver receiver) {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // Here it only logs a warning, so unregistering twice does not throw.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException exception) {
            Log.w(LOG_TAG, "Could not unregister fragment as broadcastreceiver from context");
        }
    }
}
