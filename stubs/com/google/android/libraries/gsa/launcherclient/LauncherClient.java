// Stand-in for the Google feed launcher client (com.google.android.libraries.gsa.launcherclient),
// which Maven Central does not serve. The overlay app is not on this machine: the overlay interface stays
// null, so the overlay calls (move, hide, hotword, state) have no overlay to reach, and each
// attempt to connect reports to the callbacks, on the main thread, that the overlay is not
// available.
package com.google.android.libraries.gsa.launcherclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * The launcher's side of the connection to the feed overlay shown left of the desktop.
 */
public class LauncherClient {

    /** The overlay's interface version, known once connected; 0 while it never was. */
    public static int a;

    /** The launcher's activity. */
    public final Activity b;
    /** Log of the calls toward the overlay. */
    public final OverlayLog d = new OverlayLog();
    /** Posts the reports to the callbacks on the main thread. */
    public final ReportHandler f = new ReportHandler();
    /** The connection shared with the clients of later activities. */
    public final c g;
    /**
     * Registered on the activity for as long as the client lives, and unregistered when it is
     * destroyed. It listens for nothing: the launcher itself reconnects when the overlay app
     * changes.
     */
    public final BroadcastReceiver h = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    /** The overlay's interface; null, as no overlay connects here. */
    public OverlayInterface i;
    /** The activity's state as sent to the overlay: 2 while resumed. */
    public int j;
    /** Whether this client is destroyed. */
    public boolean k;
    /** The window's attributes while the window is attached, else null. */
    public WindowManager.LayoutParams n;
    /** The report to the callbacks; null once destroyed. */
    public a o;

    public LauncherClient(Activity activity, LauncherClientCallbacksAdapter callbacks) {
        b = activity;
        o = new a(this, activity, callbacks);
        if (c.a == null) {
            c.a = new c();
        }
        g = c.a;
        activity.registerReceiver(h, new IntentFilter());
    }

    /** Records the window's attributes once the launcher's window is attached, and connects. */
    public void onAttachedToWindow() {
        if (!k) {
            a(b.getWindow().getAttributes());
            connect();
        }
    }

    /** @param params the window's attributes, or null once the window is detached */
    public void a(WindowManager.LayoutParams params) {
        n = params;
    }

    /** Tries the connection again, for instance after the overlay app changed. */
    public void reconnect() {
        if (!k && n != null) {
            connect();
        }
    }

    /** @return whether the overlay is connected to the attached window */
    public boolean b() {
        return n != null && i != null;
    }

    public void endMove() {
        d.a$616009b8(0, "endMove");
    }

    private void connect() {
        g.c = new WeakReference<>(this);
        f.post(o);
    }

    /** The calls of the overlay's interface. */
    public interface OverlayInterface {
        void a_() throws RemoteException;

        /** @param progressX how far the overlay is dragged open, from 0 to 1 */
        void a(float progressX) throws RemoteException;

        /** Hides the overlay; 1 animates. */
        void a(int options) throws RemoteException;

        void b(boolean hotwordDetection) throws RemoteException;

        /** @param state the activity's state flags, from version 4 */
        void b(int state) throws RemoteException;

        /** The activity paused, before version 4. */
        void c() throws RemoteException;

        /** The activity resumed, before version 4. */
        void d() throws RemoteException;
    }

    /** Reports to the callbacks that the overlay is not available, unless cleared. */
    public static class a implements Runnable {
        public LauncherClient b;
        public Activity c;
        public LauncherClientCallbacksAdapter e;

        a(LauncherClient client, Activity activity, LauncherClientCallbacksAdapter callbacks) {
            b = client;
            c = activity;
            e = callbacks;
        }

        @Override
        public void run() {
            if (b != null && !b.k && !c.isDestroyed()) {
                e.onServiceStateChanged(false, false);
            }
        }
    }

    public static class ReportHandler extends Handler {
        ReportHandler() {
            super(Looper.getMainLooper());
        }

        /** Drops the reports not yet delivered. */
        public void a() {
            removeCallbacksAndMessages(null);
        }
    }

    public static class OverlayLog {
        public void a$616009b8(int value, String call) {
            Log.d("LauncherClient", call + " " + value);
        }

        public void a(String call, boolean value) {
            Log.d("LauncherClient", call + " " + value);
        }
    }
}
