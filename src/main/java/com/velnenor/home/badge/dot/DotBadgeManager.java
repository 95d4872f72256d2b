package com.velnenor.home.badge.dot;

import android.service.notification.StatusBarNotification;
import android.support.v4.util.ArraySet;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.util.CompatUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manager for the dot badge. Listens on events from the NotificationListener,
 * keeps track of which Items that currently should have a badge being shown
 * and provides those with their BadgeData.
 */
public final class DotBadgeManager implements NotificationListener.NotificationsChangedListener {
    /**
     * Called from the NotificationListener callbacks on the UI thread, sometimes while holding the
     * lock on mNotificationDots.
     */
    private final Listener mListener;
    /**
     * BadgeData cached per item. It is cleared entirely on a full refresh, and per user-package
     * when its last dot is removed.
     */
    private final ConcurrentMap<Item, BadgeData> mDotBadgeMap = new ConcurrentHashMap<>();

    /*
     * Used to keep track of the notification entries that have dots.
     * Access should always be synchronized on this object.
     */
    public final Map<UserPackage, Set<NotificationKeyData>> mNotificationDots
            = Collections.synchronizedMap(new HashMap<UserPackage, Set<NotificationKeyData>>());

    public interface Listener {
        /**
         * Called when a dot badge has changed for a package.
         *
         * @param userPackage The user-package which changed.
         */
        void onDotBadgeChanged(final UserPackage userPackage);
    }

    public DotBadgeManager(Listener listener) {
        mListener = listener;
    }

    public final BadgeData getBadgeData(Item item) {
        // Returns null before Android O or for a null item.
        if (!CompatUtils.hasOreoOrHigher() || item == null) {
            return null;
        }

        BadgeData data = mDotBadgeMap.get(item);
        if (data != null) {
            return data;
        }

        // Iterating the keySet of a synchronizedMap requires holding the map's lock.
        synchronized (mNotificationDots) {
            for (UserPackage userPackage : mNotificationDots.keySet()) {
                // This is a linear scan that matches by package name and user, not a map lookup.
                if (userPackage.equals(item.getPackageName(), item.getUser())) {
                    data = new BadgeData(1, 0, null, item
                            .getPackageName(), null, item.getUser());
                    // Cached so later calls for the same item skip the scan.
                    mDotBadgeMap.put(item, data);
                    return data;
                }
            }
        }

        return null;
    }

    /*
     * Data handling methods that are dispatched from the NotificationListener.
     */
    @Override
    public final void onNotificationPosted(final UserPackage userPackageKey,
                                           final NotificationKeyData notificationKey,
                                           boolean shouldBeFilteredOut) {
        // A repost that is now filtered out removes the earlier visible entry with the same key.
        if (!shouldBeFilteredOut) {
            // A new notification has been posted, surface this as a dotBadge.
            boolean added = addNotificationKeyData(userPackageKey, notificationKey);
            // The listener hears only when the user-package goes from no dots to some; further
            // dots for it stay silent.
            if (added) {
                mListener.onDotBadgeChanged(userPackageKey);
            }
        } else {
            // The notification that is posted should be removed from view - hide the badge
            // when no notifications are left for the user-package
            boolean shouldHideDotBadge = removeNotificationKeyData(userPackageKey, notificationKey);
            // Only fires when this was the last dot of the user-package.
            if (shouldHideDotBadge) {
                mListener.onDotBadgeChanged(userPackageKey);
            }
        }
    }

    @Override
    public final void onNotificationRemoved(final UserPackage userPackageKey,
                                            final NotificationKeyData notificationKey) {
        // Removing an unknown key, or a non-last key, fires nothing.
        boolean removed = removeNotificationKeyData(userPackageKey, notificationKey);

        if (removed) {
            mListener.onDotBadgeChanged(userPackageKey);
        }
    }

    @Override
    public final void onNotificationFullRefresh(final List<StatusBarNotification>
                                                        notifications) {
        if (notifications == null) {
            // Nothing to do here
            return;
        }

        synchronized (mNotificationDots) {
            // Copied because keySet is a live view that the clear below would empty.
            Set<UserPackage> previouslyShown = new ArraySet<>(mNotificationDots.keySet());

            // Rebuild all entries from the refreshed notifications.
            mNotificationDots.clear();
            // Cleared so getBadgeData rebuilds badges against the new dot set.
            mDotBadgeMap.clear();
            for (StatusBarNotification notification : notifications) {
                UserPackage userPackageKey = new UserPackage(notification.getPackageName(),
                        notification.getUser());
                NotificationKeyData notificationKey = NotificationKeyData.fromNotification
                        (notification);
                // The return value is not needed; changes are derived below from the difference
                // between the two sets.
                addNotificationKeyData(userPackageKey, notificationKey);
            }

            // A live view, stable here because the lock is held.
            Set<UserPackage> nowShowing = mNotificationDots.keySet();

            // The different cases that should be handled that needs to trigger a callback.
            // - Removed item from previous version
            // - New item that did not exist before
            for (UserPackage removedItem : previouslyShown) {
                if (!nowShowing.contains(removedItem)) {
                    mListener.onDotBadgeChanged(removedItem);
                }
            }
            for (UserPackage addedItem : nowShowing) {
                if (!previouslyShown.contains(addedItem)) {
                    mListener.onDotBadgeChanged(addedItem);
                }
            }
        }
    }

    /**
     * Add a notification to the set of visible notification dots for the UserPackage.
     *
     * @param userPackageKey The identifier for the target user and the package.
     * @param notificationKey The notification that is currently active.
     * @return True if this is the first notification dot for the UserPackage, false if the
     * UserPackage already had notification dots.
     */
    private boolean addNotificationKeyData(final UserPackage userPackageKey,
                                           final NotificationKeyData notificationKey) {
        Set<NotificationKeyData> entries;
        boolean firstEntry = false;

        synchronized (mNotificationDots) {
            entries = mNotificationDots.get(userPackageKey);
            if (entries == null) {
                // An ArraySet stores equal keys once, so a repost of the same notification does
                // not add a second dot.
                entries = new ArraySet<>();
                mNotificationDots.put(userPackageKey, entries);
                firstEntry = true;
            }
            entries.add(notificationKey);
        }
        return firstEntry;
    }

    /**
     * Remove a notification from the set of visible notification dots for the UserPackage.
     *
     * @param userPackageKey The identifier for the target user and the package.
     * @param notificationKey The notification that is currently active.
     * @return True if the notification was removed and there are NO more dots left to be shown for
     * the package.
     */
    private boolean removeNotificationKeyData(final UserPackage userPackageKey,
                                              final NotificationKeyData notificationKey) {
        synchronized (mNotificationDots) {
            Set<NotificationKeyData> availableEntries = mNotificationDots.get(userPackageKey);
            boolean removedLastElement = false;

            // Remove the element from the mirrored map
            if (availableEntries != null) {
                // Every stored set was created with one entry, so a set only becomes empty here,
                // and is then dropped. No user-package maps to an empty set.
                availableEntries.remove(notificationKey);
                if (availableEntries.isEmpty()) {
                    mNotificationDots.remove(userPackageKey);
                    // We also need to remove the entry from the corresponding BadgeData
                    Iterator<Item> iterator = mDotBadgeMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        Item item = iterator.next();
                        if (userPackageKey.equals(item.getPackageName(), item.getUser())) {
                            iterator.remove();
                        }
                    }
                    removedLastElement = true;
                }
            }
            return removedLastElement;
        }
    }
}
