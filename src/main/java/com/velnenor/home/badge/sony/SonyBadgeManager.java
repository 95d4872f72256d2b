package com.velnenor.home.badge.sony;

import android.os.AsyncTask;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Management of Sony badge data.
 */
public final class SonyBadgeManager {

    /**
     * Executor running on a single thread
     */
    private static final Executor sBadgeExecutor = ThreadUtils.createTimeOutSingleThreadExecutor("badge");

    private final Storage mStorage;
    /**
     * Guards the one-time load from storage. It is set only after the stored badges are in the
     * map.
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);
    /**
     * A concurrent map lets getBadgeData and sync read without the instance lock while the
     * synchronized methods write. It stays empty until readFromStorage runs.
     */
    private final ConcurrentMap<Item, BadgeData> mBadgeMap = new ConcurrentHashMap<>();
    private final Listener mListener;

    /**
     * A listener interface for badge changes.
     */
    public interface Listener {
        /**
         * Called when a badge is added or removed. This method is not guaranteed to be called on
         * the main thread.
         *
         * @param item the item that has the badge
         */
        void onSonyBadgeChanged(Item item);
    }

    /**
     * Create a new instance.
     *
     * @param storage the {@link Storage} handler
     * @param listener the listener
     */
    public SonyBadgeManager(Storage storage, Listener listener) {
        mStorage = storage;
        mListener = listener;
    }

    /**
     * Get the badge executor.
     *
     * @return the badge executor.
     */
    public static Executor getExecutor() {
        // Both receivers and the deferred storage deletes in sync run here, so badge work runs one
        // task at a time in submission order.
        return sBadgeExecutor;
    }

    /**
     * Get the badge data for a specific item.
     *
     * @param item the item for which to get the badge
     * @return badge data for specified item
     */
    public BadgeData getBadgeData(Item item) {
        return mBadgeMap.get(item);
    }

    /**
     * Add a badge.
     * If the badge count of the provided badge is zero or less, the badge for this item is removed.
     * This method is blocking until badge is added to memory and written to DB,
     * but onSonyBadgeChanged callback is not guaranteed to be called on the main thread.
     *
     * @param badge with data
     * @return True if badge updated, false if new badge equal with existing badge.
     */
    public synchronized boolean addOrRemoveBadge(BadgeData badge) {
        // Stored badges are loaded first, so the equality check compares against persisted state
        // rather than an empty map.
        readFromStorage();
        // Equal keys replace each other, so at most one badge is kept per package, activity and
        // user.
        ActivityItem item = new ActivityItem(badge.mPackageName, badge.mActivityName, badge.mUser);
        // An unchanged badge causes no write and no callback. A count of zero for an item without
        // a badge is not equal to null, so it still deletes and notifies.
        if (Objects.equals(badge, getBadgeData(item))) {
            return false;
        }

        // Only positive counts are stored. Zero or negative counts remove the badge.
        if (badge.mBadgeCount > 0) {
            mBadgeMap.put(item, badge);
            mStorage.insertBadge(badge);
        } else {
            mBadgeMap.remove(item);
            mStorage.deleteBadge(item.mPackageName, item.mClassName);
        }
        // The listener runs on the calling thread while this instance's lock is held.
        mListener.onSonyBadgeChanged(item);
        return true;
    }

    /**
     * Remove ActivityItem badges for package.
     *
     * @param packageName for the badge
     */
    public synchronized void removeBadge(String packageName) {
        // Only badges of the current user are removed. Other users' entries for the same package
        // stay.
        UserHandle user = Process.myUserHandle();
        // Concurrent-map key iterators support remove and do not throw when the map changes during
        // iteration.
        Iterator<Item> iterator = mBadgeMap.keySet().iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (item instanceof ActivityItem && item.getPackageName().equals(packageName) && user.equals(item.getUser())) {
                iterator.remove();
                mStorage.deleteBadge(item.getPackageName(), item.getClassName());
                mListener.onSonyBadgeChanged(item);
            }
        }
    }

    /**
     * Remove Activity badges.
     */
    public synchronized void removeBadges() {
        // Only ActivityItem keys are cleared. Badges of other item types are kept.
        Iterator<Item> iterator = mBadgeMap.keySet().iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (item instanceof ActivityItem) {
                iterator.remove();
                mStorage.deleteBadge(item.getPackageName(), item.getClassName());
                mListener.onSonyBadgeChanged(item);
            }
        }
    }

    /**
     * Remove the badge for a specific item from memory and from the database.
     *
     * @param item item to remove badge
     */
    public synchronized void removeBadge(Item item) {
        // The storage delete and the callback happen even when no badge was in memory.
        mBadgeMap.remove(item);
        mStorage.deleteBadge(item.getPackageName(), item.getClassName());
        mListener.onSonyBadgeChanged(item);
    }

    /**
     * Remove all orphan badges.
     *
     * @param packageHandler package handler used to check which items are available
     */
    public void sync(final PackageHandler packageHandler, List<ActivityItem> removedItems) {
        // Badges with a count of zero or less are always dropped. Positive ones are dropped only
        // when the activity is not installed. Results are appended to removedItems, and any
        // entries already in that list are removed too.
        for (Map.Entry<Item, BadgeData> entry : mBadgeMap.entrySet()) {
           Item item = entry.getKey();
            if (item instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem) item;
                if (entry.getValue().mBadgeCount <= 0) {
                    removedItems.add(activityItem);
                } else if (!packageHandler.isActivityInstalled(activityItem)) {
                    String packageName = activityItem.mPackageName;
                    UserHandle user = activityItem.mUser;
                    // Keep badges of packages that are only unavailable for the user
                    if (user == null || !packageHandler.isPackageUnavailable(packageName, user)) {
                        removedItems.add(activityItem);
                    }
                }
            }
        }

        if (!removedItems.isEmpty()) {
            for (ActivityItem item : removedItems) {
                // Memory is updated at once. The storage delete is deferred to the badge thread.
                mBadgeMap.remove(item);
            }
            // A copy is taken so later changes to the caller's list do not affect the deferred
            // delete.
            final List<ActivityItem> finalRemovedItems = new ArrayList<>(removedItems);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    removeFromStorage(finalRemovedItems);
                    return null;
                }
            }.executeOnExecutor(sBadgeExecutor);
        }
    }

    /**
     * Remove badges from storage
     *
     * @param items items to remove from storage
     */
    private synchronized void removeFromStorage(List<ActivityItem> items) {
        for (ActivityItem item : items) {
            // Items that received a badge again after sync are skipped, so the newer badge is not
            // deleted from storage.
            if (!mBadgeMap.containsKey(item)) {
                mStorage.deleteBadge(item.mPackageName, item.mClassName);
            }
        }
    }

    /**
     * Read all badges
     * This is a blocking call.
     */
    public synchronized void readFromStorage() {
        // Only the first call reads storage. Later calls return immediately.
        if (!mIsInitialized.get()) {
            mBadgeMap.putAll(mStorage.getBadges());
            mIsInitialized.set(true);
        }
    }
}
