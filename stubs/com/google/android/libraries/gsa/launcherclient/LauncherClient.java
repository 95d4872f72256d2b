// Stand-in for the Google feed launcher client (com.google.android.libraries.gsa.launcherclient),
// which no registry serves. The overlay app is not on this machine: each attempt to connect
// reports to the callbacks, on the main thread, that the overlay is not available, and the
// overlay calls (move, hide, hotword) have no overlay to reach.
package com.google.android.libraries.gsa.launcherclient;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The launcher's side of the connection to the feed overlay shown left of the desktop.
 */
public class LauncherClient {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    private final LauncherClientCallbacksAdapter mCallbacks;
    private boolean mAttached;
    private boolean mDestroyed;

    public LauncherClient(Activity activity, LauncherClientCallbacksAdapter callbacks) {
        mActivity = activity;
        mCallbacks = callbacks;
    }

    /** Connects once the launcher's window is attached. */
    public void onAttachedToWindow() {
        if (!mDestroyed) {
            mAttached = true;
            connect();
        }
    }

    public void onDetachedFromWindow() {
        mAttached = false;
    }

    /** Tries the connection again, for instance after the overlay app changed. */
    public void reconnect() {
        if (!mDestroyed && mAttached) {
            connect();
        }
    }

    /** Ends the connection for good; the callbacks hear nothing more. */
    public void onDestroy() {
        mDestroyed = true;
        mAttached = false;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /** @return whether the overlay is connected: never, as it is not on this machine */
    public boolean isConnected() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void startMove() {
    }

    /** @param progressX how far the overlay is dragged open, from 0 to 1 */
    public void updateMove(float progressX) {
    }

    public void endMove() {
    }

    public void hideOverlay(boolean animate) {
    }

    public void requestHotwordDetection(boolean start) {
    }

    private void connect() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && !mActivity.isDestroyed()) {
                    mCallbacks.onServiceStateChanged(false, false);
                }
            }
        });
    }
}
