package com.velnenor.home.badge;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.home.badge.dot.NotificationKeyData;
import com.velnenor.home.model.UserPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class to listen to notifications and provide access to the active set of notifications.
 * <p/>
 * Notification events are processed on a worker thread and dispatched to the registered
 * listeners on the UI thread.
 */
public class NotificationListener extends NotificationListenerService {

    private static final String TAG = "NotificationListener";

    /**
     * Interface for receiving notification listener events.
     */
    public interface NotificationsChangedListener {

        /**
         * Called when a notification has been posted.
         *
         * @param userPackageKey  The user-package which the notification has been posted into,
         *                        never null.
         * @param notificationKey The notification key data for the posted notification,
         *                        never null.
         * @param shouldBeFilteredOut False if the notification should be visible.
         */
        void onNotificationPosted(UserPackage userPackageKey, NotificationKeyData notificationKey,
                                  boolean shouldBeFilteredOut);

        /**
         * Called when a notification has been removed.
         *
         * @param userPackageKey  The user-package which the notification has been removed from,
         *                        never null.
         * @param notificationKey The notification key data for the removed notification,
         *                        never null.
         */
        void onNotificationRemoved(UserPackage userPackageKey, NotificationKeyData notificationKey);

        /***
         * Called when the complete set of notifications should be reloaded.
         *
         * @param notifications The currently active notifications that are not filtered out,
         *                      never null.
         */
        void onNotificationFullRefresh(List<StatusBarNotification> notifications);
    }

    /** Handler message id for a posted notification. */
    private static final int MESSAGE_NOTIFICATION_POSTED = 1;

    /** Handler message id for a removed notification. */
    private static final int MESSAGE_NOTIFICATION_REMOVED = 2;

    /** Handler message id for refreshing the complete set of notifications. */
    private static final int MESSAGE_NOTIFICATION_FULL_REFRESH = 3;

    /**
     * The NotificationListenerService is a singleton that is managed by the platform, we need to
     * keep track of the instance to be able to dispatch refresh notification requests etc.
     */
    private static NotificationListener sNotificationListenerInstance;

    /**
     * All active notifications is available to request as a cache of the platform data.
     * This is a mirrored map of all active notifications.
     */
    private final ConcurrentHashMap<String, StatusBarNotification> mNotificationMap;

    /** Handler for dispatching work to the background. */
    private final Handler mWorkerHandler;

    /** Handler for dispatching callbacks to the UI thread. */
    private final Handler mUiHandler;

    /** The currently available listeners for notification changes. */
    private static Set<NotificationsChangedListener> sNotificationChangeListeners
            = new HashSet<NotificationsChangedListener>();

    /** Temporary object to reuse when getting Ranking info from the platform. */
    private final Ranking mTempRanking = new Ranking();

    /** True if the listener is connected. */
    private static volatile boolean sIsConnected = false;

    /**
     * Constructor for the NotificationListener.
     *
     * The instance is created by the platform; it is kept as the single instance that
     * {@link #getInstanceIfConnected()} returns.
     */
    public NotificationListener() {
        // Posted, removed and refresh events all pass through this single background thread, so
        // they reach the UI thread in the order the platform delivered them.
        HandlerThread handlerThread = new HandlerThread("Notifications", Process
                .THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        // Field initializers run before this constructor body, so mWorkerCallback and mUiCallback
        // are already set when passed here.
        mWorkerHandler = new Handler(handlerThread.getLooper(), mWorkerCallback);
        // Listeners are only ever called from the main looper.
        mUiHandler = new Handler(Looper.getMainLooper(), mUiCallback);
        mNotificationMap = new ConcurrentHashMap<String, StatusBarNotification>();

        // The most recently constructed instance replaces any earlier one in the static reference.
        sNotificationListenerInstance = this;
    }

    /**
     * Returns an instance of the NotificationListener if the listener instance is currently connected.
     *
     * @return An instance of the NotificationListener or null if the listener is not available.
     */
    public static NotificationListener getInstanceIfConnected() {
        // Returns null between construction and onListenerConnected, and again after
        // onListenerDisconnected.
        return sIsConnected ? sNotificationListenerInstance : null;
    }

    /**
     * Adds the listener to listen for changes in the notification entries.
     *
     * @param listener The listener to add, should not be null.
     */
    public static void addNotificationsChangedListener(final NotificationsChangedListener listener) {
        // The set is a plain HashSet that mUiCallback iterates on the main thread. Adding the same
        // listener twice keeps one entry.
        sNotificationChangeListeners.add(listener);
    }

    /**
     * Removes a listener from receiving notification updates.
     *
     * @param listener The listener to remove.
     */
    public static void removeNotificationsChangedListener(final NotificationsChangedListener
                                                                  listener) {
        sNotificationChangeListeners.remove(listener);
    }

    /**
     * Requests a refresh of the notification data if the listener is connected.
     */
    public static void doNotificationFullRefresh() {
        if (sIsConnected && sNotificationListenerInstance != null) {
            sNotificationListenerInstance.onNotificationFullRefresh();
        }
    }

    /**
     * Marks the listener as connected and requests a full refresh of the notifications.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Must be set before the refresh is queued: the worker only queries getActiveNotifications
        // while sIsConnected is true, and otherwise sends an empty list.
        sIsConnected = true;
        onNotificationFullRefresh();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    private void onNotificationFullRefresh() {
        // The platform is queried on the worker thread, and the cache is replaced later on the UI
        // thread.
        mWorkerHandler.obtainMessage(MESSAGE_NOTIFICATION_FULL_REFRESH).sendToTarget();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // Refresh messages still queued after this point dispatch an empty list.
        sIsConnected = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWorkerHandler.getLooper().quitSafely();
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // The cache is updated at once on the calling thread, before listeners hear of it. The
        // platform key is the map key, so a repost with the same key replaces the entry.
        mNotificationMap.put(sbn.getKey(), sbn);
        // NotificationPostedMsg evaluates shouldBeFilteredOut here, on the calling thread, using
        // the ranking current at this moment.
        mWorkerHandler.obtainMessage(MESSAGE_NOTIFICATION_POSTED, new NotificationPostedMsg(sbn))
                .sendToTarget();
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);

        if (sbn == null) {
            // Without the StatusBarNotification instance there is nothing to remove.
            Log.e(TAG, "StatusBarNotification instance from platform was null");
            return;
        }
        mNotificationMap.remove(sbn.getKey());
        // The user-package and key data are captured now, so the UI thread receives them without
        // needing the StatusBarNotification.
        Pair<UserPackage, NotificationKeyData> entry = new Pair<>(new
                UserPackage(sbn.getPackageName(),
                sbn.getUser()), NotificationKeyData.fromNotification(sbn));
        mWorkerHandler.obtainMessage(MESSAGE_NOTIFICATION_REMOVED, entry).sendToTarget();
    }

    /**
     * Get all notifications that match the provided key entries.
     *
     * @param notificationKeys A list of all notifications to provide in the return set.
     * @param overflow The overflow value passed on to each created NotificationData.
     * @return A list of notifications or an empty list if no items match the requested criterias.
     */
    public final List<NotificationData> getNotificationDataList(Set<NotificationKeyData>
            notificationKeys, int overflow, Paint titlePaint, Paint contentPaint, Context context) {
        // An empty request returns the shared immutable empty list without reading the ranking.
        if (notificationKeys.isEmpty()) {
            return Collections.emptyList();
        }

        RankingMap currentRanking = getCurrentRanking();
        List<NotificationData> toReturn = new ArrayList<>(notificationKeys.size());
        for (NotificationKeyData notificationKeyData : notificationKeys) {
            // Keys missing from the cache are skipped, so the result can be shorter than the
            // requested set.
            StatusBarNotification notification = mNotificationMap.get(notificationKeyData
                    .notificationKey);
            if (notification != null) {
                // A notification without ranking info gets the largest possible rank.
                int ranking = Integer.MAX_VALUE;
                // getRanking fills mTempRanking and returns false when the key has no ranking.
                if (currentRanking.getRanking(notification.getKey(), mTempRanking)) {
                    ranking = mTempRanking.getRank();
                }
                toReturn.add(new NotificationData(notification, ranking, overflow, titlePaint,
                        contentPaint, context));
            }
        }

        return toReturn;
    }

    /**
     * Process the actual notifications on the worker thread. And dispatches them to the UI thread.
     */
    private Handler.Callback mWorkerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case MESSAGE_NOTIFICATION_POSTED:
                    // Posted and removed events are forwarded unchanged. They go through the
                    // worker so they stay ordered relative to full refreshes.
                    mUiHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
                    break;
                case MESSAGE_NOTIFICATION_REMOVED:
                    mUiHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
                    break;
                case MESSAGE_NOTIFICATION_FULL_REFRESH:
                    List<StatusBarNotification> notifications = null;
                    if (sIsConnected) {
                        try {
                            // May return null or throw SecurityException; both cases fall through
                            // to an empty list.
                            StatusBarNotification[] activeNotifications = getActiveNotifications();
                            if (activeNotifications != null) {
                                // Holds indexes, not notifications. For example, with 5 active
                                // notifications and 2 filtered out, the list is sized for 3.
                                Set<Integer> skip = new HashSet<>();
                                for (int i = 0; i < activeNotifications.length; i++) {
                                    if (shouldBeFilteredOut(activeNotifications[i])) {
                                        skip.add(i);
                                    }
                                }
                                // Copy the notifications that are not filtered out to a list.
                                notifications = new ArrayList<>(activeNotifications.length - skip
                                        .size());
                                for (int i = 0; i < activeNotifications.length; i++) {
                                    if (!skip.contains(i)) {
                                        notifications.add(activeNotifications[i]);
                                    }
                                }
                            }
                        } catch (SecurityException ex) {
                            // The framework may deny access to the active notifications.
                            Log.w(TAG, ex);
                        }
                    }

                    if (notifications == null) {
                        // Always dispatch an empty collection instead of null.
                        notifications = Collections.emptyList();
                    }

                    // msg.obj is never null here; the UI callback relies on that to replace the
                    // cache.
                    mUiHandler.obtainMessage(msg.what, notifications).sendToTarget();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Callbacks from the upstream processes that has been performed on the worker thread.
     */
    private Handler.Callback mUiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_NOTIFICATION_POSTED:
                    for (NotificationsChangedListener
                            listener : sNotificationChangeListeners) {
                        // With no listeners registered, the message is never unpacked.
                        NotificationPostedMsg entry = (NotificationPostedMsg) msg.obj;
                        listener.onNotificationPosted(entry.packageUserKey, entry
                                .notificationKey, entry.shouldBeFilteredOut);
                    }
                    break;
                case MESSAGE_NOTIFICATION_REMOVED:
                    for (NotificationsChangedListener
                            listener : sNotificationChangeListeners) {
                        Pair<UserPackage, NotificationKeyData> removed
                                = (Pair<UserPackage, NotificationKeyData>) msg
                                .obj;
                        listener.onNotificationRemoved(removed.first, removed.second);
                    }
                    break;
                case MESSAGE_NOTIFICATION_FULL_REFRESH:
                    List<StatusBarNotification> refreshed
                            = (List<StatusBarNotification>) msg.obj;
                    if (refreshed != null) {
                        // Don't clear if we don't have any values to replace the cache with
                        mNotificationMap.clear();
                        for (StatusBarNotification entry : refreshed) {
                            mNotificationMap.put(entry.getKey(), entry);
                        }
                        for (NotificationsChangedListener
                                listener : sNotificationChangeListeners) {
                            listener.onNotificationFullRefresh(refreshed);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * canShowBadge and getChannel on Ranking exist only from API 26.
     */
    @TargetApi(26)
    // Badges and notification channels require Android O
    private boolean shouldBeFilteredOut(final StatusBarNotification notification) {
        RankingMap currentRanking = getCurrentRanking();

        final Ranking ranking = new Ranking();
        currentRanking.getRanking(notification.getKey(), ranking);
        if (!ranking.canShowBadge()) {
            // The ranking does not allow a badge for this notification.
            return true;
        }

        final Notification platformNotification = notification.getNotification();
        String channelId = ranking.getChannel().getId();
        // Both conditions are needed: an ongoing notification in any other channel can still get a
        // badge.
        if (NotificationChannel.DEFAULT_CHANNEL_ID.equals(channelId)
                && (platformNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            // Ongoing events in the miscellaneous channel get no badge.
            return true;
        }

        // A group summary is always filtered out, as is a notification with neither title nor
        // text.
        boolean isGroupSummary = (platformNotification.flags
                & Notification.FLAG_GROUP_SUMMARY) != 0;

        CharSequence title = platformNotification.extras.getCharSequence(Notification
                .EXTRA_TITLE);
        CharSequence text = platformNotification.extras.getCharSequence(Notification
                .EXTRA_TEXT);
        boolean emptyNotification = TextUtils.isEmpty(title) && TextUtils.isEmpty(text);
        return isGroupSummary || emptyNotification;
    }

    /**
     * A simple class to hold the values of a posted notification that will be dispatched
     * to the UI thread.
     */
    private final class NotificationPostedMsg {
        /** The mirrored key data of a user and a package. */
        UserPackage packageUserKey;

        /** The mirrored notification data of a specific notification. */
        NotificationKeyData notificationKey;

        /** False if the notification should be visible. */
        boolean shouldBeFilteredOut;

        /**
         * Creates a message object with the sole purpose of populating a set of values that needs
         * to be accessed on the UI-thread.
         */
        NotificationPostedMsg(final StatusBarNotification sbn) {
            packageUserKey = new UserPackage(sbn.getPackageName(), sbn.getUser());
            notificationKey = NotificationKeyData.fromNotification(sbn);
            // Runs on the thread that builds the message, which is the platform callback thread in
            // onNotificationPosted.
            shouldBeFilteredOut = shouldBeFilteredOut(sbn);
        }
    }

}
