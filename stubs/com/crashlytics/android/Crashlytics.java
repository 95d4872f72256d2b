// Stand-in for Crashlytics (com.crashlytics.android), which Maven Central does not serve. There is no crash
// report server: what it is given (keys, handled exceptions, crashes) is recorded in memory by
// its CrashlyticsCore.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * The crash reporting kit; started through {@link io.fabric.sdk.android.Fabric#with}.
 */
public class Crashlytics extends Kit {

    private static volatile Crashlytics sInstance;

    /** The part that records. */
    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** @return the started kit, or null before Fabric started one */
    public static Crashlytics getInstance() {
        return sInstance;
    }

    /** Records a key for the reports; ignored before the kit is started. */
    public static void setString(String key, String value) {
        Crashlytics instance = sInstance;
        if (instance != null) {
            instance.core.setString(key, value);
        }
    }

    @Override
    protected void onStart(Context context) {
        sInstance = this;
        core.start();
    }

    /**
     * Builds the kit.
     */
    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore != null ? mCore : new CrashlyticsCore.Builder().build());
        }
    }
}
