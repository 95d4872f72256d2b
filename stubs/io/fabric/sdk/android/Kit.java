// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: it starts the kits it is
// given, here the Crashlytics stand-in, which records in memory.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * A part that {@link Fabric} starts.
 */
public abstract class Kit {

    /** Called once by {@link Fabric#with}. */
    protected abstract void onStart(Context context);
}
