/*
 * Tracks in-progress PackageInstaller sessions for apps that are not installed yet and passes
 * their lifecycle on to registered listeners. The constructor registers a SessionCallback on a
 * main-looper Handler, and loadSessions seeds the map from getAllSessions. From then on, the
 * callback adds, updates, replaces or removes InstallSession entries keyed by session id. The
 * synchronized session map is the shared state, and iteration and multi-step updates lock on the
 * map itself. A failed session is parked in mPendingRemovals for one second, so that a new session
 * for the same package can take it over through onInstallSessionReplaced instead of firing a
 * finish followed by a start.
 */
package com.velnenor.home.model;

import android.annotation.SuppressLint;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.data.PromiseItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Installed application handler using the PackageInstaller API.
 *
 * @see android.content.pm.PackageInstaller
 */
public final class PackageInstallerHandler {

    /**
     * Keyed by session id, with the SparseArray lint warning suppressed so a synchronizedMap can
     * wrap a HashMap. Single calls lock on their own, but iterating values() must hold the map's
     * lock, as getPromiseItems and getInstallSession(String) do.
     */
    @SuppressLint("UseSparseArrays")
    final Map<Integer, InstallSession> mPackageInstallerSessions =
            Collections.synchronizedMap(new HashMap<Integer, InstallSession>());
    /**
     * Listeners are notified in registration order, and every loop over this list runs outside the
     * map lock.
     */
    final ArrayList<PackageInstallerListener> mPackageInstallerListeners =
            new ArrayList<PackageInstallerListener>();
    /**
     * Failed sessions waiting out their one-second grace period, keyed by package name so
     * onCreated can match a new session for the same app; onCreated and onFinished touch it while
     * holding the mPackageInstallerSessions lock.
     */
    final HashMap<String, InstallSession> mPendingRemovals = new HashMap<String, InstallSession>();

    final PackageHandler mPackageHandler;
    final PackageInstaller mPackageInstaller;
    final PackageInstaller.SessionCallback mSessionCallback;

    /**
     * Constructor.
     *
     * @param packageInstaller The package installer service.
     * @param packageHandler Current application handler.
     */
    public PackageInstallerHandler(PackageInstaller packageInstaller, PackageHandler
            packageHandler) {
        mPackageInstaller = packageInstaller;
        mPackageHandler = packageHandler;
        mSessionCallback = new PackageInstallerCallback();
        // Session callbacks are delivered through this Handler, so onCreated, onProgressChanged
        // and the rest run on the main looper's thread.
        mPackageInstaller.registerSessionCallback(mSessionCallback, new Handler(
                Looper.getMainLooper()));
    }

    /**
     * Loads all install session and add it to the list.
     */
    public final void loadSessions() {
        // Skips entries that fail isValidSession and entries whose package already has a tracked
        // session, so the first session for a package in list order wins. Existing entries are
        // kept, so a second call adds nothing already tracked.
        List<PackageInstaller.SessionInfo> sessions = mPackageInstaller.getAllSessions();
        for (PackageInstaller.SessionInfo sessionInfo : sessions) {
            if (isValidSession(sessionInfo) && getInstallSession(sessionInfo.getAppPackageName())
                    == null) {
                mPackageInstallerSessions.put(sessionInfo.getSessionId(), new InstallSession
                        (sessionInfo));
            }
        }
    }

    /**
     * A session counts only if it has both a package name and a label and mPackageHandler reports
     * the package as not installed. A null SessionInfo, which getSessionInfo returns for an
     * unknown id, yields false.
     */
    final boolean isValidSession(PackageInstaller.SessionInfo sessionInfo) {
        return sessionInfo != null && sessionInfo.getAppPackageName() != null
                && !mPackageHandler.isPackageInstalled(sessionInfo.getAppPackageName())
                && sessionInfo.getAppLabel() != null;
    }

    /**
     * Builds a fresh list with one PromiseItem per tracked session while holding the map lock, so
     * a concurrent put or remove cannot break the iteration. The order follows HashMap iteration,
     * not session id or creation order.
     */
    public final List<PromiseItem> getPromiseItems() {
        List<PromiseItem> items = new ArrayList<PromiseItem>();
        synchronized (mPackageInstallerSessions) {
            for (InstallSession session : mPackageInstallerSessions.values()) {
                items.add(new PromiseItem(session));
            }
        }
        return items;
    }

    /**
     * Direct lookup by id, which returns null when the session is not tracked.
     */
    public final InstallSession getInstallSession(int sessionId) {
        return mPackageInstallerSessions.get(sessionId);
    }

    /**
     * Linear scan that returns the first session whose package matches, or null. packageName must
     * be non-null because equals is called on it. The lock is reentrant, so onCreated can call
     * this while it already holds the lock.
     */
    public final InstallSession getInstallSession(String packageName) {
        synchronized (mPackageInstallerSessions) {
            for (InstallSession session : mPackageInstallerSessions.values()) {
                if (packageName.equals(session.mSessionInfo.getAppPackageName())) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * On success, progress is forced to 1.0 so listeners see a full bar. Every listener is
     * notified before the entry is dropped from the map, so a listener can still look the session
     * up by id during its callback.
     */
    final void removeInstallSession(InstallSession session, boolean installed,
            boolean animate) {
        if (installed) {
            session.mProgress = 1.0F;
        }
        for (PackageInstallerListener listener : mPackageInstallerListeners) {
            listener.onInstallFinished(session, installed, animate);
        }
        mPackageInstallerSessions.remove(session.mSessionInfo.getSessionId());
    }

    /**
     * Add listener for changes to installations.
     *
     * @param listener The listener to add.
     */
    public final void addPackageInstallerListener(PackageInstallerListener listener) {
        // No duplicate check is made, so a listener added twice is notified twice.
        mPackageInstallerListeners.add(listener);
    }

    /**
     * Remove a listener.
     *
     * @param listener The listener to be removed.
     */
    public final void removePackageInstallerListener(PackageInstallerListener listener) {
        // Removes only one occurrence of the listener, matched with equals.
        mPackageInstallerListeners.remove(listener);
    }

    /**
     * Callback for getting PackageInstaller events.
     */
    final class PackageInstallerCallback extends PackageInstaller.SessionCallback {

        /**
         * A valid new session either replaces a failed session for the same package that is
         * waiting in mPendingRemovals, and listeners get onInstallSessionReplaced, or it is added
         * only when no session for that package is tracked, and listeners get onInstallStarted. A
         * second session for a package that is already tracked and has not failed is ignored.
         */
        @Override
        public final void onCreated(int sessionId) {
            PackageInstaller.SessionInfo sessionInfo = mPackageInstaller.getSessionInfo(sessionId);
            if (isValidSession(sessionInfo)) {
                boolean sessionAdded;
                InstallSession session;
                InstallSession pendingSession;
                session = new InstallSession(sessionInfo);
                sessionAdded = false;
                synchronized (mPackageInstallerSessions) {
                    // Taking the entry out here also cancels the delayed removal in onFinished,
                    // because that Runnable does nothing once it finds no entry for the package.
                    pendingSession = mPendingRemovals.remove(sessionInfo.getAppPackageName());
                    if (pendingSession != null) {
                        // The new id is added and the old id removed inside the same locked block,
                        // so no reader of the map sees the package without a session in between.
                        mPackageInstallerSessions.put(sessionId, session);
                        mPackageInstallerSessions.remove(
                                Integer.valueOf(pendingSession.mSessionInfo.getSessionId()));
                        sessionAdded = true;
                    } else if (getInstallSession(session.mSessionInfo.getAppPackageName()) == null) {
                        mPackageInstallerSessions.put(sessionId, session);
                        sessionAdded = true;
                    }
                }
                // Listeners run after the lock is released, so their work does not hold up other
                // threads that read the map.
                if (sessionAdded) {
                    if (pendingSession == null) {
                        for (PackageInstallerListener listener : mPackageInstallerListeners) {
                            listener.onInstallStarted(session);
                        }
                    } else {
                        for (PackageInstallerListener listener : mPackageInstallerListeners) {
                            listener.onInstallSessionReplaced(pendingSession, session);
                        }
                    }
                }
            }
        }

        /**
         * Refreshes the stored SessionInfo and progress of a tracked session so that label and
         * icon changes reach listeners through onResourcesChanged. Nothing is sent if the session
         * is untracked or the installer no longer returns info for it.
         */
        @Override
        public final void onBadgingChanged(int sessionId) {
            InstallSession session;
            boolean sessionFound;
            synchronized (mPackageInstallerSessions) {
                session = mPackageInstallerSessions.get(sessionId);
                sessionFound = false;
                if (session != null) {
                    PackageInstaller.SessionInfo sessionInfo =
                            mPackageInstaller.getSessionInfo(sessionId);
                    if (sessionInfo != null) {
                        session.mSessionInfo = sessionInfo;
                        session.mProgress = sessionInfo.getProgress();
                        sessionFound = true;
                    }
                }
            }
            if (sessionFound) {
                for (PackageInstallerListener listener : mPackageInstallerListeners) {
                    listener.onResourcesChanged(session);
                }
            }
        }

        /**
         * Stores the reported fraction, from 0.0 to 1.0, and then notifies listeners. Updates for
         * untracked sessions, such as ones rejected by isValidSession, are dropped.
         */
        @Override
        public final void onProgressChanged(int sessionId, float progress) {
            InstallSession session;
            synchronized (mPackageInstallerSessions) {
                session = mPackageInstallerSessions.get(sessionId);
                if (session != null) {
                    session.mProgress = progress;
                }
            }
            if (session != null) {
                for (PackageInstallerListener listener : mPackageInstallerListeners) {
                    listener.onProgressChanged(session);
                }
            }
        }

        /**
         * Active state is not tracked; isActive is read only in toString.
         */
        @Override
        public final void onActiveChanged(int sessionId, boolean active) {
        }

        /**
         * On failure the session stays in the map and is parked in mPendingRemovals, and 1000 ms
         * later the Runnable removes it with installed and animate both false unless onCreated has
         * claimed it first. On success it is removed with both flags true, but only while the
         * package is still reported as not installed; otherwise this method leaves the entry
         * alone.
         */
        @Override
        public final void onFinished(final int sessionId, final boolean success) {
            synchronized (mPackageInstallerSessions) {
                final InstallSession session = mPackageInstallerSessions.get(sessionId);
                if (session != null) {
                    if (!success) {
                        // Keep the session briefly so a new session for the same package can replace it
                        mPendingRemovals.put(session.mSessionInfo.getAppPackageName(), session);
                        mPackageHandler.mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The entry is looked up by package name when the delay ends, so
                                // if a replacement session has already taken it, null comes back
                                // and nothing is removed.
                                InstallSession pendingRemoval = mPendingRemovals.remove(
                                        session.mSessionInfo.getAppPackageName());
                                if (pendingRemoval != null) {
                                    removeInstallSession(pendingRemoval, false, false);
                                }
                            }
                        }, 1000);
                    } else if (!mPackageHandler.isPackageInstalled(
                            session.mSessionInfo.getAppPackageName())) {
                        removeInstallSession(session, true, true);
                    }
                }
            }
        }
    }

    /**
     * Provides information about a PackageInstaller session as well as its progress.
     */
    public static final class InstallSession {
        /**
         * Replaced in onBadgingChanged, so anyone holding this InstallSession sees the latest
         * label and icon.
         */
        public SessionInfo mSessionInfo;
        /**
         * Starts from SessionInfo.getProgress, is overwritten by onProgressChanged and
         * onBadgingChanged, and is set to 1.0 by removeInstallSession on success.
         */
        public float mProgress;

        public InstallSession(SessionInfo sessionInfo) {
            mSessionInfo = sessionInfo;
            mProgress = sessionInfo.getProgress();
        }

        /**
         * Before Android O the install reason cannot be read, so every session counts as
         * user-started; from O on, only INSTALL_REASON_USER does.
         */
        public final boolean isStartedByUser() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return getInstallReason(mSessionInfo) == PackageManager.INSTALL_REASON_USER;
            }
            return true;
        }

        /**
         * Returns -1 below O, which matches none of the PackageManager INSTALL_REASON constants
         * and which toString shows as "not supported".
         */
        private static int getInstallReason(SessionInfo sessionInfo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return sessionInfo.getInstallReason();
            }
            // Install reason is not available before Android O
            return -1;
        }

        /**
         * Debug text with the id, package, label, icon size (such as 96x96, or "none"), active
         * flag, install reason name, installer package and progress. Any reason code not listed
         * maps to "incorrect".
         */
        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("InstallSession{");
            sb.append("sessionInfo=");
            SessionInfo info = mSessionInfo;
            Bitmap icon = info.getAppIcon();
            StringBuilder infoSb = new StringBuilder();
            infoSb.append("SessionInfo{");
            infoSb.append(" id=");
            infoSb.append(info.getSessionId());
            infoSb.append(", package=");
            infoSb.append(info.getAppPackageName());
            infoSb.append(", label=");
            infoSb.append(info.getAppLabel());
            infoSb.append(", icon=");
            infoSb.append(icon != null ? icon.getWidth() + "x" + icon.getHeight()
                    : "none");
            infoSb.append(", active=");
            infoSb.append(info.isActive());
            infoSb.append(", reason=");
            String reasonString;
            switch (getInstallReason(info)) {
                case -1:
                    reasonString = "not supported";
                    break;
                case PackageManager.INSTALL_REASON_UNKNOWN:
                    reasonString = "unknown";
                    break;
                case PackageManager.INSTALL_REASON_POLICY:
                    reasonString = "policy";
                    break;
                case PackageManager.INSTALL_REASON_DEVICE_RESTORE:
                    reasonString = "device restore";
                    break;
                case PackageManager.INSTALL_REASON_DEVICE_SETUP:
                    reasonString = "device setup";
                    break;
                case PackageManager.INSTALL_REASON_USER:
                    reasonString = "user";
                    break;
                default:
                    reasonString = "incorrect";
                    break;
            }
            infoSb.append(reasonString);
            infoSb.append(", installer=");
            infoSb.append(info.getInstallerPackageName());
            infoSb.append('}');
            sb.append(infoSb.toString());
            sb.append(", progress=");
            sb.append(mProgress);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Interface for listeners of PackageInstaller events.
     */
    public interface PackageInstallerListener {
        /**
         * Called when a background installation has been started.
         * @param session Information regarding the installation session.
         */
        void onInstallStarted(InstallSession session);

        /**
         * Called when a background installation has been replaced by another session.
         * @param oldSession The old session.
         * @param newSession The new session.
         */
        void onInstallSessionReplaced(InstallSession oldSession, InstallSession newSession);

        /**
         * Called when the badging (label, icon) of an installation has changed.
         * @param session Information regarding the installation session.
         */
        void onResourcesChanged(InstallSession session);

        /**
         * Called when the progress of an installation has changed.
         * @param session Information regarding the installation progress.
         */
        void onProgressChanged(InstallSession session);

        /**
         * Called when an installation is finished.
         * @param session Information regarding the installation session.
         * @param success Whether the install was successful.
         * @param fadeOut If the installation artifact (icon) should fade out.
         */
        void onInstallFinished(InstallSession session, boolean success, boolean fadeOut);
    }
}
