/*
 * Keeps a per-activity list of launch counts and install times, persisted under the "statistics"
 * storage entity. The constructor starts an asynchronous read. Once both the read and the package
 * loader have finished, it adopts the stored list, syncs it against the packages and replays any
 * starts reported before then. Package add, change and remove events from the PackageLoader sync
 * the list again, and each change that affects it is written back whole through writeToStorage.
 * Owners must call onDestroy to unregister the listener and cancel a pending read.
 */
package com.sonyericsson.home.statistics;

import android.content.Context;

import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.SyncHelper;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for collecting launch statistics for different items.
 * <p>
 * In order to use this class, {@link #onDestroy()} needs to be called by the owner of this
 * object when it is not needed any longer.
 */
public class Statistics {

    /**
     * Stored next to the list; data read with any other version, or with no version key (read as
     * -1), is ignored and the list stays empty.
     */
    private static final int STORAGE_VERSION_VALUE = 1;
    private static final String STORAGE_ENTITY_NAME = "statistics";
    private static final String STORAGE_VERSION_KEY = "version";
    /**
     * List of all tracked activities; it is replaced by the stored list after loading and
     * serialized whole on each save.
     */
    LinkedList<ActivityStats> mActivityStats = new LinkedList<ActivityStats>();
    private PackageLoader mPackageLoader;
    private Context mContext;
    /**
     * Non-null only while the storage read is pending, so onDestroy knows whether there is a read
     * to cancel.
     */
    private Object mReadHandle;
    private SyncHelper.Syncable mSyncable = createSyncable();
    private PackageLoader.OnPackageUpdateListener mOnPackageUpdateListener =
            createOnPackageUpdateListener();

    /**
     * True only around the sync calls. It makes addDuringSync record an install time and stops
     * getStats from writing for each new entry, so one write follows the whole sync.
     */
    private boolean mAddDuringSyncIsInstall = false;

    /**
     * Set once the stored list has been adopted and synced; until then registerActivityStart only
     * queues.
     */
    private boolean mLoaded = false;
    /**
     * Starts reported before loading completes are queued here and replayed in order once mLoaded
     * is set.
     */
    private final List<ActivityInfo> mPendingStarts = new ArrayList<ActivityInfo>();

    /**
     * Constructor for {@link Statistics}
     *
     * @param context The context.
     * @param packageLoader The {@link PackageLoader} used to load packages and update statistics
     *            accordingly.
     */
    public Statistics(final Context context, final PackageLoader packageLoader) {
        mContext = context;
        mPackageLoader = packageLoader;

        // Registered before the read starts, so package events in the meantime are still handled,
        // acting on the initial empty list.
        mPackageLoader.addOnPackageUpdateListener(mOnPackageUpdateListener);
        mReadHandle = Storage.readRoot(mContext, STORAGE_ENTITY_NAME,
                new Storage.OnReadCompletedCallback() {

            @Override
            public void onReadCompleted(final Root root) {
                mReadHandle = null;
                // The stored list is applied only once the package loader has finished loading,
                // since the sync below is given that loader.
                mPackageLoader.addOnLoadCompletedCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (root != null) {
                            int version = root.getInt(STORAGE_VERSION_KEY, -1);
                            if (version == STORAGE_VERSION_VALUE) {
                                @SuppressWarnings("unchecked")
                                LinkedList<ActivityStats> activityStats = (LinkedList<ActivityStats>)
                                        NodeManager.fromNode(LinkedList.class,
                                                root.getFirstChild(LinkedList.class));
                                // A null result keeps the existing list.
                                if (activityStats != null) {
                                    mActivityStats = activityStats;
                                }
                            }
                        }
                        // During Sync is install will add ActivityStats objects
                        mAddDuringSyncIsInstall = true;
                        // With the flag set, each activity the sync adds gets an entry via
                        // getStats stamped with the current time as its install time; the single
                        // storage write happens here if anything changed.
                        boolean changed = SyncHelper.sync(mSyncable, getAllInfos(), mPackageLoader);
                        mAddDuringSyncIsInstall = false;
                        if (changed) {
                            writeToStorage();
                        }
                        mLoaded = true;
                        // mLoaded is set first so the replayed calls count starts instead of
                        // queueing again.
                        for (ActivityInfo pending : mPendingStarts) {
                            registerActivityStart(pending);
                        }
                        mPendingStarts.clear();
                    }
                });
            }
        });
    }

    /**
     * Increases the start count by one on the statistics object belonging to the application that
     * the provided {@link ActivityInfo} represents.
     *
     * @param info The application that has been started.
     */
    public void registerActivityStart(final ActivityInfo info) {
        if (!mLoaded) {
            mPendingStarts.add(info);
            return;
        }
        if (mActivityStats != null) {
            boolean found = false;
            // Every entry whose info equals the given one is incremented, since the loop does not
            // stop at the first match. With no match, a new entry with a count of 1 is appended.
            // Each call writes the whole list.
            for (ActivityStats stats : mActivityStats) {
                if (stats.getInfo().equals(info)) {
                    stats.registerStart();
                    found = true;
                }
            }

            if (!found) {
                ActivityStats stats = new ActivityStats(info);
                stats.registerStart();
                mActivityStats.add(stats);
            }
            writeToStorage();
        }
    }

    /**
     * Retrieves the {@link ActivityStats} object associated with this {@link ActivityInfo},
     * creating it if it does not exist yet.
     *
     * @param info The application to be retrieved.
     * @return The statistics object for this application, or <code>null</code> if no
     *         statistics are available.
     */
    public ActivityStats getStats(final ActivityInfo info) {
        // Searches without incrementing; a miss appends a new entry with zero starts and install
        // time 0.
        if (mActivityStats != null) {
            for (ActivityStats stats : mActivityStats) {
                if (stats.getInfo().equals(info)) {
                    return stats;
                }
            }
            ActivityStats stats = new ActivityStats(info);
            mActivityStats.add(stats);

            // During a sync the write is left to the caller, which writes once if the sync
            // reported a change.
            if (!mAddDuringSyncIsInstall) {
                writeToStorage();
            }
            return stats;
        }
        return null;
    }

    /**
     * Called by the owner when this object is no longer needed.
     */
    public void onDestroy() {
        mPackageLoader.removeOnPackageUpdateListener(mOnPackageUpdateListener);
        if (mReadHandle != null) {
            Storage.cancelReadRoot(mReadHandle);
        }
    }

    private SyncHelper.Syncable createSyncable() {
        SyncHelper.Syncable syncable = new SyncHelper.Syncable() {

            @Override
            public boolean removeDuringSync(final Info info) {
                boolean changed = false;
                Iterator<ActivityStats> iterator = mActivityStats.iterator();
                while (iterator.hasNext()) {
                    ActivityStats stats = iterator.next();
                    // Matches by reference rather than equals, and removes at most one entry, the
                    // first one found.
                    if (stats.getInfo() == info) {
                        iterator.remove();
                        changed = true;
                        break;
                    }
                }

                return changed;
            }

            @Override
            public boolean addDuringSync(final Info info) {
                boolean changed = false;
                // When the install flag is not set, as during a package-removed sync, additions
                // are ignored and report no change.
                if (info instanceof ActivityInfo && mAddDuringSyncIsInstall) {
                    ActivityInfo activityInfo = (ActivityInfo) info;
                    ActivityStats stats = getStats(activityInfo);
                    stats.registerInstall(System.currentTimeMillis());
                    changed = true;
                }
                return changed;
            }

        };

        return syncable;
    }

    private List<Info> getAllInfos() {
        // Entries whose infos are equal contribute one element; for example three entries where
        // two infos are equal give a list of two.
        List<Info> allInfos = new ArrayList<Info>(mActivityStats.size());
        for (ActivityStats stats : mActivityStats) {
            if (!allInfos.contains(stats.getInfo())) {
                allInfos.add(stats.getInfo());
            }
        }
        return allInfos;
    }

    private PackageLoader.OnPackageUpdateListener createOnPackageUpdateListener() {
        return new PackageLoader.OnPackageUpdateListener() {

            @Override
            public void onPackageRemoved(final String packageName) {
                // No install flag is set here, so the sync can only remove entries; any additions
                // it reports are ignored by addDuringSync.
                boolean changed = SyncHelper.syncPackageRemoved(mSyncable, getAllInfos(),
                        packageName);
                if (changed) {
                    writeToStorage();
                }
            }

            @Override
            public void onPackageChanged(final String packageName) {
                // During Sync is install will add ActivityStats objects
                mAddDuringSyncIsInstall = true;

                boolean changed = SyncHelper.syncPackageChanged(mSyncable, getAllInfos(),
                        mPackageLoader, packageName);
                mAddDuringSyncIsInstall = false;

                if (changed) {
                    writeToStorage();
                }
            }

            @Override
            public void onPackageAdded(final String packageName) {
                // During Sync is install will add ActivityStats objects
                mAddDuringSyncIsInstall = true;
                boolean changed = SyncHelper.syncPackageAdded(mSyncable, getAllInfos(),
                        mPackageLoader.getActivityInfoSet(packageName));
                mAddDuringSyncIsInstall = false;

                if (changed) {
                    writeToStorage();
                }
            }

            @Override
            public void onPackagesUnavailable(final String[] packageNames) {
                // Do nothing
            }

            @Override
            public void onPackagesAvailable(final String[] packageNames) {
                // Do nothing
            }

            @Override
            public void onPendingPackagesEmpty() {
                // Do nothing
            }
        };
    }

    private void writeToStorage() {
        // In safe mode nothing is persisted, so changes live only in memory.
        if (!mPackageLoader.isSafeMode()) {
            Root root = new Root(STORAGE_ENTITY_NAME);
            root.put(STORAGE_VERSION_KEY, STORAGE_VERSION_VALUE);
            // The version key and the whole list, as one child node, are serialized on every
            // write.
            root.addChild(mActivityStats.getClass(), NodeManager.toNode(mActivityStats));
            Storage.write(mContext, root, true);
        }
    }
}
