/*
 * Listens for SIM toolkit broadcasts, stores the SET UP MENU title for each SIM slot, and tells
 * the package handler that com.android.stk changed. A title comes either straight from a string
 * extra or, for the generic command broadcast, from a CatCmdMessage parcelable read by reflection
 * on internal telephony classes. storeSetupMenuTitle keeps the broadcast alive with goAsync and
 * writes on the app's single-thread executor. It holds the preference manager's lock so its writes
 * do not interleave with StkManager's loads and reads. A SIM reaching the LOADED state also
 * triggers the package change.
 */
package com.velnenor.home.stk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;

import com.velnenor.home.ApplicationPreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.util.IntentUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Registers stk command receiver.
 */
public final class StkCommandReceiver extends BroadcastReceiver {

    /** {@inheritDoc} */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Either being null ends handling with no effect.
        if (intent == null || context == null) {
            return;
        }

        final String action = intent.getAction();

        // Only the two STK actions are logged with a full intent dump. SIM state broadcasts are
        // not logged here.
        if ("com.velnenor.stk.SET_UP_MENU".equals(action)
                || "android.intent.action.stk.command".equals(action)) {
            Log.d("StkCommandReceiver", "Received intent: " + debugIntentToStr(intent));
        }

        if ("com.velnenor.stk.SET_UP_MENU".equals(action)) {
            // This action always stores into slot 0. A missing extra yields null, which is stored
            // and written over the previous title.
            storeSetupMenuTitle(context, intent.getStringExtra("alpha_identifier"), 0);
        } else if ("android.intent.action.stk.command".equals(action)) {
            try {
                // Get classes
                Class<?> catCmdClass = Class.forName("com.android.internal.telephony.cat.CatCmdMessage");
                Class<?> menuClass = Class.forName("com.android.internal.telephony.cat.Menu");

                Parcelable parcelable = intent.getParcelableExtra("STK CMD");

                if (parcelable != null) {
                    Method m = catCmdClass.getMethod("getCmdType");

                    // The command type is compared by its string form rather than by type, since
                    // the class is known only reflectively.
                    Object type = m.invoke(parcelable);
                    if (type.toString().equals("SET_UP_MENU")) {
                        m = catCmdClass.getMethod("getMenu");
                        Object menu = m.invoke(parcelable);
                        if (menu != null) {
                            // A missing SLOT_ID extra defaults to slot 0. Larger slots are dropped
                            // by the check below.
                            int simId = intent.getIntExtra("SLOT_ID", 0);

                            // Only the first two SIM slots are stored
                            if (simId == 0 || simId == 1) {
                                // The title is read from the menu's public field by reflection and
                                // cast to String.
                                storeSetupMenuTitle(context,
                                        (String)menuClass.getField("title").get(menu), simId);
                            }
                        }
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException
                    | NoSuchMethodException | InvocationTargetException
                    | NoSuchFieldException | IllegalArgumentException e) {
            }
        }

        // This check is separate from the STK branches. It requires the "ss" extra to equal
        // LOADED.
        if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            if (intent.getExtras() != null
                    && "LOADED".equals(intent.getExtras().getString("ss"))) {
                Log.d("StkCommandReceiver", "LOADED");

                ((HomeApplication)context.getApplicationContext()).mPackageHandler
                        .packageChanged("com.android.stk", Process.myUserHandle());
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void storeSetupMenuTitle(Context context, final String setupMenuTitle, final int simSlotIndex) {
        // The cast requires the application context to be a HomeApplication. The manager supplies
        // both the lock and the title array used below.
        final StkManager stkManager = ((HomeApplication)context.getApplicationContext()).getStkManager();

        // goAsync keeps the broadcast active past onReceive until finish is called at the end of
        // the background task. It must be called during onReceive, which holds because this method
        // is only called from there.
        final PendingResult pendingResult = goAsync();

        // A single-thread executor runs title updates one at a time in the order they arrive.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] ignored) {
                final StkManager manager = stkManager;
                String title = setupMenuTitle;

                // Make sure preferences are loaded
                manager.loadPreferences();
                // Store the new setup menu title
                synchronized(manager.mPrefManager) {
                    ApplicationPreferenceManager prefManager = manager.mPrefManager;
                    // An out-of-range index skips the in-memory update, but both slots are still
                    // rewritten from memory below.
                    if (simSlotIndex >= 0 && simSlotIndex < 2) {
                        prefManager.mSetUpMenuTitles[simSlotIndex] = title;
                    }
                    SharedPreferences.Editor editor = prefManager.mContext
                            .getSharedPreferences("home_application_preferences", Context.MODE_PRIVATE).edit();
                    // Both slots are written each time with key suffix 0 or 1. These are the keys
                    // that StkManager.loadPreferences reads back.
                    for (int i = 0; i < 2; i++) {
                        editor.putString("stk_preference_set_up_menu_title" + i,
                                prefManager.mSetUpMenuTitles[i]);
                    }
                    // commit writes synchronously, and it does so inside the lock so that a
                    // concurrent load cannot read a half-updated state.
                    editor.commit();
                }

                // Runs after the commit, so anything that asks getSetUpMenuTitle during the change
                // sees the new title.
                manager.mPackageHandler.packageChanged("com.android.stk", Process.myUserHandle());
                pendingResult.finish();
                return null;
            }
        }.executeOnExecutor(HomeApplication.getSingleThreadExecutor());
    }

    /**
     * Builds a log line from the intent's toString, its extras and any non-null action, type,
     * data, package and data string. A null intent gives a fixed message.
     */
    private static String debugIntentToStr(Intent intent) {
        if (intent != null) {
            StringBuilder sb = new StringBuilder(intent.toString());
            Bundle b = intent.getExtras();
            if (b != null) {
                sb.append(", Extras = ");
                sb.append(IntentUtils.bundleToString(b));
            }
            if (intent.getAction() != null) {
                sb.append(", Action = ");
                sb.append(intent.getAction());
            }
            if (intent.getType() != null) {
                sb.append(", Type = ");
                sb.append(intent.getType());
            }
            if (intent.getData() != null) {
                sb.append(", Data = ");
                sb.append(intent.getData());
            }
            if (intent.getPackage() != null) {
                sb.append(", Package = ");
                sb.append(intent.getPackage());
            }
            if (intent.getDataString() != null) {
                sb.append(", DataString = ");
                sb.append(intent.getDataString());
            }
            return sb.toString();
        } else {
            return "intent is null";
        }
    }
}
