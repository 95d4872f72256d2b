/*
 * Turns Crashlytics on once the user has accepted a recent enough privacy policy, and routes
 * uncaught exceptions through a handler that chooses between Crashlytics and the earlier default.
 * tryEnableCrashlytics runs the consent check on the storage executor.
 * updateCrashlyticsAvailability sets the shared mIsEnabled flag and, on the first consent only,
 * installs the handlers. logNonFatalEvent reads that state. The check and the logging both lock on
 * the class, so the flag and the handler fields are seen together.
 */
package com.velnenor.home.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.storage.StorageManager;

import io.fabric.sdk.android.Fabric;

/**
 * Wrapper around Fabric & Crash/Answers/Beta
 */
public final class SomcFabric {
    /**
     * Holds whatever default handler is in place right after Fabric.with. It stays null until the
     * first consent, which logNonFatalEvent uses as its setup test.
     */
    static volatile Thread.UncaughtExceptionHandler sCrashlyticsExceptionHandler;
    /**
     * The handler that was in place before Crashlytics. A non-null value also marks that the
     * one-time setup has run.
     */
    static volatile Thread.UncaughtExceptionHandler sDefaultExceptionHandler;
    /**
     * The latest consent result. SomcFabricExceptionHandler reads it on every crash, so a later
     * refusal sends crashes back to the earlier handler without uninstalling anything.
     */
    static boolean mIsEnabled;

    /**
     * Throws even on reflective construction, so the class is used only through its static
     * methods.
     */
    private SomcFabric() {
        throw new UnsupportedOperationException();
    }

    /**
     * Enables crashlytics in the background if allowed.
     */
    @SuppressLint("StaticFieldLeak")
    public static void tryEnableCrashlytics(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateCrashlyticsAvailability(context);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Initializes crashlytics if a privacy policy version has been accepted.
     *
     * @param context context
     */
    public static void updateCrashlyticsAvailability(Context context) {
        synchronized (SomcFabric.class) {
            SharedPreferences preferences = PrivacyPreferenceManager.getInstance(context).getPreferences();
            // Consent holds if either stored version meets its own threshold. A missing key reads
            // as -1 and counts as no consent. For example, a home version of 20 with no services
            // key gives true.
            boolean consented = preferences.getInt("xperia_services_privacy_accept_version", -1) >= 30
                    || preferences.getInt("home_privacy_accept_version", -1) >= 20;
            if (consented) {
                mIsEnabled = true;
                // The setup runs once per process. Later calls with consent only set the flag, and
                // a refusal never removes the installed handler.
                if (sDefaultExceptionHandler == null) {
                    sDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

                    Crashlytics crashlyticsKit = new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build();
                    Fabric.with(context, crashlyticsKit);
                    Crashlytics.setString("BuildType", Build.TYPE);

                    // Read after Fabric.with so that the wrapper installed next can delegate to
                    // it.
                    sCrashlyticsExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                    Thread.setDefaultUncaughtExceptionHandler(new SomcFabricExceptionHandler(context));
                }
            } else {
                mIsEnabled = false;
            }
        }
    }

    /**
     * Log a handled exception/error to crashlytics.
     */
    public static void logNonFatalEvent(Throwable throwable) {
        synchronized (SomcFabric.class) {
            // The handler check shows that Fabric was set up, and the flag shows that consent
            // still holds. Both must be true before anything is logged.
            if (mIsEnabled && sCrashlyticsExceptionHandler != null) {
                Crashlytics.getInstance().core.logException(throwable);
            }
        }
    }
}
