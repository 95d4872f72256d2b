/*
 * Tracks a late customization through a saved state number and reports when it begins. The
 * constructor starts a worker thread, which loads the stored state (1 when none is stored) and
 * runs prepareState. Each call to changeLateCustomizationState saves the new value and, once that
 * first load has run, calls prepareState again. State 1 waits for the package handler to report a
 * change to the configured package, state 2 waits for matching installer sessions or a done
 * broadcast, state 3 parses the customization and posts onLateCustomizationStarted to listeners on
 * the main thread, and state 4 does nothing further.
 */
package com.velnenor.home.customization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.model.PackageHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LateCustomizationHandler implements PackageHandler.OnPrepareForPackageChangeListener {

    final Context mContext;

    final PackageManager mPackageManager;

    private Handler mWorkerHandler;

    private Handler mMainThreadHandler;

    /**
     * Saved progress value; prepareState handles 1 to 4 and only logs any other value. It is
     * volatile so that reads from other threads see what the worker thread wrote.
     */
    volatile int mLateCustomizationState = 0;

    volatile String mLateCustomizationPackage;

    /**
     * Stays false until the stored state has been loaded, so an earlier state change only saves
     * the value and leaves the work to the worker's first run.
     */
    volatile boolean mIsActive;

    private volatile LateCustomization mLateCustomization;

    private UpdateCenterDoneReceiver mUpdateCenterDoneReceiver;

    final PackageHandler mPackageHandler;

    /**
     * Iterated on the main thread, without copying, each time state 3 is prepared.
     */
    public final List<LateCustomizationListener> mLateCustomizationListeners = new ArrayList<>();

    /**
     * Creates a new instance that is responsible for managing late customization tasks.
     *
     * @param context An Android context
     * @param packageHandler Package handler
     * @param mainThreadHandler Handler of the main thread
     */
    public LateCustomizationHandler(Context context, PackageHandler packageHandler,
            Handler mainThreadHandler) {
        mContext = context;
        mPackageHandler = packageHandler;
        mPackageManager = mContext.getPackageManager();
        mMainThreadHandler = mainThreadHandler;

        HandlerThread ht = new HandlerThread("LateCustomizationHandler");
        ht.start();
        Looper looper = ht.getLooper();
        // getLooper waits for the new thread's looper and returns null only if the thread is no
        // longer alive.
        if (looper == null) {
            throw new IllegalStateException();
        }
        mWorkerHandler = new Handler(looper);
        // Load the stored state and activate on the worker thread
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // A missing preference yields 1, so a fresh start begins by waiting for the
                // package change.
                mLateCustomizationState = mContext
                        .getSharedPreferences("cust_shared_prefs",
                                Context.MODE_PRIVATE).getInt("late_customization", 1);
                mLateCustomizationPackage = ConfigUtil.getConfigApkPackageName(
                        "com.velnenor.updatecenter.config.action.LATE_CMZ", mPackageManager);
                mIsActive = true;
                prepareState();
            }
        });
    }

    /**
     * Returns the active late customization or null if late customization not active.
     * @return {@link LateCustomization} or null
     */
    public final LateCustomization getLateCustomization() {
        // States 1 and 2 hide any value parsed so far; later states return the field, which may
        // still be null.
        if (mLateCustomizationState == 1
                || mLateCustomizationState == 2) {
            return null;
        }
        return mLateCustomization;
    }

    /**
     * Saves before preparing again, so a restart resumes from the new state; a failed commit is
     * only logged and the in-memory state still moves on.
     */
    final void changeLateCustomizationState(int newState) {
        mLateCustomizationState = newState;
        if (!mContext.getSharedPreferences("cust_shared_prefs",
                Context.MODE_PRIVATE).edit()
                .putInt("late_customization", mLateCustomizationState).commit()) {
            Log.e("CustomizationProcess", "setLateCustomizationState: Couldn't write preferences");
        }
        if (mIsActive) {
            prepareState();
        }
    }

    final void prepareState() {
        switch (mLateCustomizationState) {
            case 1: {
                // Registering here makes onPrepareForPackageChange the way out of state 1.
                mPackageHandler.addOnPrepareForPackageChangeListener(this);
            } break;
            case 2: {
                // Parsed with no package filter so that every listed package counts in the session
                // check.
                mLateCustomization = new LateCustomizationParser(mContext).getLateCustomization(
                        null);

                boolean pendingSessions = false;
                if (mLateCustomization != null) {
                    Set<String> currentSessions = getPackageInstallerSessionPackageNames(true);
                    // Example: with listed packages {a, b} and update-app sessions for {b, c}, the
                    // intersection {b} is not empty, so the handler goes straight to state 3
                    // without waiting for the broadcast.
                    currentSessions.retainAll(mLateCustomization.mPackageNames);
                    pendingSessions = !currentSessions.isEmpty();
                }
                if (!pendingSessions) {
                    // Wait until Update Center reports that it is done
                    mUpdateCenterDoneReceiver = new UpdateCenterDoneReceiver();
                    // Broadcasts are delivered on the worker handler, so the state change stays on
                    // the worker thread. Only a sender holding INSTALL_PACKAGES, as Update Center
                    // does, can deliver it.
                    mContext.registerReceiver(mUpdateCenterDoneReceiver,
                            new IntentFilter("com.sonyericsson.updatecenter.action.LATE_CUST_DONE"),
                            "android.permission.INSTALL_PACKAGES", mWorkerHandler);
                } else {
                    // Prepares state 3 recursively within the same worker task.
                    changeLateCustomizationState(3);
                }
            } break;
            case 3: {
                // Unregisters only if this instance registered in state 2; after a restart at a
                // stored state 3 the field is null.
                if (mUpdateCenterDoneReceiver != null) {
                     mContext.unregisterReceiver(mUpdateCenterDoneReceiver);
                     mUpdateCenterDoneReceiver = null;
                }
                // Packages are now limited to those with any current installer session, whichever
                // app created it.
                mLateCustomization = new LateCustomizationParser(mContext).getLateCustomization(
                        getPackageInstallerSessionPackageNames(false));
                // Checked on the worker thread, so listeners added after this point miss the start
                // notification.
                if (!mLateCustomizationListeners.isEmpty()) {
                    mMainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            for (LateCustomizationListener listener : mLateCustomizationListeners) {
                                listener.onLateCustomizationStarted();
                            }
                        }
                    });
                }
                // Example: listed {a, b} with sessions only for {c} leaves an empty set, so the
                // customization is cleared and state 4 is stored; a null result leaves the state
                // at 3.
                if (mLateCustomization != null && mLateCustomization.mPackageNames.size() == 0) {
                    mLateCustomization = null;
                    changeLateCustomizationState(4);
                }
            } break;
            case 4: {
            } break;
            default: {
                Log.e("LateCustHandler", "prepareState invalid " + mLateCustomizationState);
            } break;
        }
    }

    /**
     * @return Set of the packages of the PackageInstaller sessions, optionally only those
     *         installed by Update Center
     */
    private Set<String> getPackageInstallerSessionPackageNames(boolean updateCenterOnly) {
        List<PackageInstaller.SessionInfo> sessionInfos = mContext.getPackageManager()
                .getPackageInstaller().getAllSessions();
         // A package with several sessions is recorded once.
         Set<String> packages = new HashSet<>(sessionInfos.size());
        for (PackageInstaller.SessionInfo info : sessionInfos) {
            // With the flag false every session is kept; with it true only sessions whose
            // installer is the update app's package.
            if (!updateCenterOnly
                    || "com.sonyericsson.updatecenter".equals(info.getInstallerPackageName())) {
                packages.add(info.getAppPackageName());
            }
        }
        return packages;
    }

    @Override
    public final void onPrepareForPackageChange(String packageName) {
        // Reacts only to the package that the configuration lookup returned; if the lookup gave
        // null, every change is ignored.
        if (mLateCustomizationPackage != null && packageName.equals(mLateCustomizationPackage)) {
            if (mLateCustomizationState == 1) {
                // The state change runs on the worker thread, in order with the other worker
                // tasks.
                mWorkerHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        changeLateCustomizationState(2);
                    }
                });
            }
            // Removal is posted whether or not the state was 1, so the first matching change
            // always drops this listener.
            mMainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    mPackageHandler.removeOnPrepareForPackageChangeListener(
                            LateCustomizationHandler.this);
                }
            });
        }
    }

    public interface LateCustomizationListener {
        /**
         * Is called when a late customization process has started.
         */
        void onLateCustomizationStarted();
    }

    private final class UpdateCenterDoneReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Ignores null intents and any other action.
            if (intent == null
                    || !"com.sonyericsson.updatecenter.action.LATE_CUST_DONE".equals(
                            intent.getAction())) {
                return;
            }
            // Only a broadcast that arrives while waiting in state 2 moves the state on; repeats
            // in later states do nothing.
            if (mLateCustomizationState == 2) {
                changeLateCustomizationState(3);
            }
        }
    }
}
