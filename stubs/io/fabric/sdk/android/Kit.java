// Stand-in for Fabric (io.fabric.sdk.android), which Maven Central does not serve: it starts the kits it is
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
