// Stand-in for Fabric (io.fabric.sdk.android), which Maven Central does not serve: it starts the kits it is
// given, here the Crashlytics stand-in, which records in memory.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts kits.
 */
public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
    }
}
