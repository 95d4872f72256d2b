// Stand-in for the Google feed launcher client (com.google.android.libraries.gsa.launcherclient),
// which Maven Central does not serve. The overlay app is not on this machine, so no overlay service is bound.
package com.google.android.libraries.gsa.launcherclient;

import java.lang.ref.WeakReference;

/**
 * The connection to the overlay service, shared by the clients of one activity and its
 * successors after a configuration change.
 */
public class c {

    /** The shared connection, until its service is destroyed. */
    public static c a;

    /** The client that connected last. */
    public WeakReference<LauncherClient> c;

    /** Unbinds the overlay service; none is bound here. */
    public void a() {
    }

    /** @return the client that connected last, or null */
    public LauncherClient d() {
        return c != null ? c.get() : null;
    }
}
