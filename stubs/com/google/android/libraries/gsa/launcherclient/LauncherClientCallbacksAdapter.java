// Stand-in for the Google feed launcher client (com.google.android.libraries.gsa.launcherclient),
// which Maven Central does not serve. The overlay app is not on this machine.
package com.google.android.libraries.gsa.launcherclient;

/**
 * Receives the overlay's state from a {@link LauncherClient}; each callback does nothing unless
 * overridden.
 */
public class LauncherClientCallbacksAdapter {

    /** @param fraction how far the overlay is open, from 0 (closed) to 1 (open) */
    public void onOverlayScrollChanged(float fraction) {
    }

    /**
     * @param overlayAttached whether the overlay is available
     * @param hotwordActive whether the overlay listens for the hotword
     */
    public void onServiceStateChanged(boolean overlayAttached, boolean hotwordActive) {
    }
}
