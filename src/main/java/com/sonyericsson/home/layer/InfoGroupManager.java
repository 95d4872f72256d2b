/*
 * Keeps an ordered list of Info entries for each group UUID, loads the lists from storage in the
 * background and saves them after each change. The constructor reads the stored root and then
 * waits for the package loader to finish. Only then does it build the map, prune it against
 * installed packages, subscribe to package updates and run any queued load callbacks. Until then
 * the map is null, and most accessors and mutators report an error instead of acting. Mutators
 * change a list, write the whole map to storage unless in safe mode, and then notify the
 * registered InfoGroupListeners.
 */
package com.sonyericsson.home.layer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.data.InfoGroupInterface;
import com.sonyericsson.home.data.SyncHelper;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;
import com.sonyericsson.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Class that keeps track of all InfoLists.
 * Also keeps references to its listeners in a broadcast like manner.
 *
 */
public class InfoGroupManager implements InfoGroupInterface {

    private static final String STORAGE_ENTITY_NAME = "infogroups";
    private static final String STORAGE_VERSION_KEY = "version";
    /**
     * Version written with every save. On load, 1 means String-keyed lists, 2 means UUID-keyed
     * lists, and any other value starts from an empty map.
     */
    private static final int STORAGE_VERSION_VALUE = 2;

    /**
     * Null until loading finishes, which is what isLoadCompleted tests. Keys are group UUIDs and
     * values hold each group's contents in order.
     */
    private HashMap<UUID, ArrayList<Info>> mInfoLists;
    private ArrayList<InfoGroupListener> mInfoGroupListeners = new ArrayList<InfoGroupListener>();
    private Context mContext;
    private Activity mOwner;
    /**
     * Runnables registered before loading finished; they are run once when the map is built and
     * the list is then cleared.
     */
    private LinkedList<Runnable> mOnLoadCompletedCallbacks = new LinkedList<Runnable>();
    /**
     * Single optional listener that only hears about Infos pruned by package syncing, not about
     * removals made through remove().
     */
    private InfoListener mInfoListener;
    private PackageLoader mPackageLoader;

    public InfoGroupManager(final Context context, final PackageLoader packageLoader) {
        mContext = context;
        mPackageLoader = packageLoader;

        // The read completes asynchronously. A null root means nothing was stored and leads to an
        // empty map.
        Storage.readRoot(mContext, STORAGE_ENTITY_NAME, new Storage.OnReadCompletedCallback() {
            @Override
            public void onReadCompleted(final Root root) {
                // Building the map is deferred until the package loader finishes, because
                // syncAllInfoGroups checks every entry against mPackageLoader.
                packageLoader.addOnLoadCompletedCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (root == null) {
                            mInfoLists = new HashMap<UUID, ArrayList<Info>>();
                        } else {
                            // A missing version key yields -1, which falls to the final else
                            // branch and starts with an empty map.
                            int storageVersion = root.getInt(STORAGE_VERSION_KEY, -1);
                            if (storageVersion == 1) {
                                // Handle the old InfoGroups as String UUIDs
                                mInfoLists = new HashMap<UUID, ArrayList<Info>>();

                                HashMap<String, LinkedList<Info>> readInfoLists;
                                // Version 1 stored String keys with LinkedList values, so each
                                // entry is converted to a UUID key and an ArrayList copy.
                                // UUID.fromString throws IllegalArgumentException for a malformed
                                // key.
                                readInfoLists = NodeManager.fromNode(HashMap.class,
                                        root.getFirstChild(HashMap.class));

                                for (Map.Entry<String, LinkedList<Info>> entry : readInfoLists
                                        .entrySet()) {
                                    mInfoLists.put(UUID.fromString(entry.getKey()),
                                            new ArrayList<Info>(entry.getValue()));
                                }

                            } else if (storageVersion == STORAGE_VERSION_VALUE) {
                                // Version 2 matches the current format and is read back as-is.
                                mInfoLists =
                                        NodeManager.fromNode(HashMap.class, root.getFirstChild(
                                                HashMap.class));
                            } else {
                                // Default initialization of new infoLists
                                // TODO If another StorageVersion is introduced, this must be
                                // handled
                                mInfoLists = new HashMap<UUID, ArrayList<Info>>();
                            }
                        }
                        // Assigning mInfoLists above already makes isLoadCompleted true. Syncing
                        // runs before the queued callbacks so that they see lists already pruned
                        // of stale entries.
                        syncAllInfoGroups();
                        packageLoader.addOnPackageUpdateListener(mOnPackageUpdateListener);
                        // Callbacks run on this thread in registration order. The clear afterwards
                        // keeps any of them from running twice.
                        for (Runnable callback : mOnLoadCompletedCallbacks) {
                            callback.run();
                        }
                        mOnLoadCompletedCallbacks.clear();
                    }
                });
            }
        });
    }

    public boolean isLoadCompleted() {
        return mInfoLists != null;
    }

    /**
     * Only removal and change events alter the lists; the other events are ignored.
     */
    private final PackageLoader.OnPackageUpdateListener mOnPackageUpdateListener =
            new PackageLoader.OnPackageUpdateListener() {

        @Override
        public void onPackageRemoved(String packageName) {
            // A set, so a group that loses several Infos is still written and notified only once.
            HashSet<UUID> changedInfoGroups = new HashSet<UUID>();
            // enumerate through all InfoGroups
            for (final Map.Entry<UUID, ArrayList<Info>> infoListEntry : mInfoLists.entrySet()) {

                // Removes from the live list and records the group. It returns true for every item
                // SyncHelper asks to remove.
                SyncHelper.Syncable syncable = new SyncHelper.Syncable() {

                    @Override
                    public boolean removeDuringSync(Info info) {
                        infoListEntry.getValue().remove(info);
                        changedInfoGroups.add(infoListEntry.getKey());
                        if (mInfoListener != null) {
                            mInfoListener.onInfoRemoved(info);
                        }
                        return true;
                    }

                    @Override
                    public boolean addDuringSync(Info info) {
                        // Should not add anything here.
                        return false;
                    }
                };
                // A clone is passed so that SyncHelper walks a snapshot while removeDuringSync
                // edits the real list.
                SyncHelper.syncPackageRemoved(syncable, (ArrayList<Info>)
                        infoListEntry.getValue().clone(), packageName);
            }
            // If no Info matched the package, nothing is written and no listener is called.
            if (!changedInfoGroups.isEmpty()) {
                writeToStorage();
                notifyContentChanged(changedInfoGroups);
            }
        }

        @Override
        public void onPackageChanged(String packageName) {
            // Same pruning as onPackageRemoved, but driven by SyncHelper.syncPackageChanged, which
            // also receives the package loader.
            HashSet<UUID> changedInfoGroups = new HashSet<UUID>();
            // enumerate through all InfoGroups
            for (final Map.Entry<UUID, ArrayList<Info>> infoListEntry : mInfoLists.entrySet()) {
                SyncHelper.Syncable syncable = new SyncHelper.Syncable() {

                    @Override
                    public boolean removeDuringSync(Info info) {
                        infoListEntry.getValue().remove(info);
                        changedInfoGroups.add(infoListEntry.getKey());
                        if (mInfoListener != null) {
                            mInfoListener.onInfoRemoved(info);
                        }
                        return true;
                    }

                    @Override
                    public boolean addDuringSync(Info info) {
                        //should not add anything here.
                        return false;
                    }
                };
                SyncHelper.syncPackageChanged(syncable, (ArrayList<Info>) infoListEntry.getValue()
                        .clone(), mPackageLoader, packageName);
            }
            // Storage is written only if something was removed.
            if (!changedInfoGroups.isEmpty()) {
                writeToStorage();
            }
            // Every group gets onContentChanged on any package change, even when nothing was
            // removed.
            notifyChangedInfos();
        }

        @Override
        public void onPackageAdded(String packageName) {
        }

        @Override
        public void onPackagesAvailable(String[] packageNames) {
        }

        @Override
        public void onPackagesUnavailable(String[] packages) {
        }

        @Override
        public void onPendingPackagesEmpty() {
        }
    };

    /**
     * Helper method that will get an existing or creates a new InfoList with the specified id.
     * @param uuid The UUID of the InfoGroup.
     * @return The existing or newly created InfoList.
     */
    private ArrayList<Info> getOrCreateInfoList(UUID uuid) {
        // Lazily creates and stores an empty list. Because contains() also calls this, querying an
        // unknown group leaves an empty entry in the map; that entry is saved on the next write.
        ArrayList<Info> list = mInfoLists.get(uuid);
        if (list == null) {
            list = new ArrayList<Info>();
            mInfoLists.put(uuid, list);
        }
        return list;
    }

    @Override
    public int getInfoCount(InfoGroup infoGroup) {
        int size = 0;
        // Before loading finishes, the count is reported as 0 after the error is logged.
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "getInfoCount() called before "
                    + "InfoGroupManager initialized.");
        } else {
            // A group with no list counts as empty rather than failing.
            ArrayList<Info> list = mInfoLists.get(infoGroup.getUuid());
            if (list != null) {
                size = list.size();
            }
        }
        return size;
    }

    @Override
    public Info getInfo(InfoGroup infoGroup, int location) {
        Info info = null;
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "getInfo() called before "
                    + "InfoGroupManager initialized.");
        } else {
            // The group must already have a list, and location must lie in 0..size-1; otherwise
            // ArrayList.get throws IndexOutOfBoundsException.
            info = mInfoLists.get(infoGroup.getUuid()).get(location);
        }
        return info;
    }

    public List<Info> getInfos(InfoGroup infoGroup) {
        List<Info> retList = null;
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "getInfos() called before "
                    + "InfoGroupManager initialized.");
        } else {
            ArrayList<Info> list = mInfoLists.get(infoGroup.getUuid());
            if (list != null) {
                // A read-only view backed by the live list, so later changes show through it. The
                // result is null for an unknown group or before loading finishes.
                retList = Collections.unmodifiableList(list);
            }
        }
        return retList;
    }

    @Override
    public void add(InfoGroup infoGroup, int location, Info info) {
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "add() called before "
                    + "InfoGroupManager initialized.");
        } else {
            UUID uuid = infoGroup.getUuid();
            ArrayList<Info> list = getOrCreateInfoList(uuid);
            // location may range from 0 to size inclusive; anything else throws before any write
            // or notification happens.
            list.add(location, info);
            // Storage is written before listeners are told, so a listener that reads back sees the
            // saved state.
            writeToStorage();
            notifyContentChanged(uuid);
        }
    }

    @Override
    public void addLast(InfoGroup infoGroup, Info info) {
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "addLast() called before "
                    + "InfoGroupManager initialized.");
        } else {
            UUID uuid = infoGroup.getUuid();
            ArrayList<Info> list = getOrCreateInfoList(uuid);
            list.add(info);
            writeToStorage();
            notifyContentChanged(uuid);
        }
    }

    /**
     * Creates a new InfoGroup with the same content as another InfoGroup.
     * @param infoGroup The InfoGroup to copy.
     * @return The new InfoGroup.
     */
    public Info createCopy(InfoGroup infoGroup) {
        // The result is an InfoGroup returned through the Info type. It is null before loading
        // finishes or when the source group has no list.
        InfoGroup ret = null;
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "createCopy() called before "
                    + "InfoGroupManager initialized.");
            return ret;
        }
        ArrayList<Info> list = mInfoLists.get(infoGroup.getUuid());
        if (list != null) {
            // The copy keeps the source label, and its own getUuid() value becomes its key in the
            // map.
            InfoGroup newInfoGroup = new InfoGroup(infoGroup.getLabel());
            ArrayList<Info> newList = getOrCreateInfoList(newInfoGroup.getUuid());
            // A shallow copy: both groups now refer to the same Info objects.
            newList.addAll(list);
            writeToStorage();
            notifyContentChanged(newInfoGroup.getUuid());
            ret = newInfoGroup;
        }
        return ret;
    }

    @Override
    public Info remove(InfoGroup infoGroup, int location) {
        Info info = null;
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "remove() called before "
                    + "InfoGroupManager initialized.");
        } else {
            UUID uuid = infoGroup.getUuid();
            ArrayList<Info> list = mInfoLists.get(uuid);
            if (list != null) {
                // ArrayList.remove(int) throws for an index outside 0..size-1. A null result skips
                // the write and the notification.
                info = list.remove(location);
            }

            if (info != null) {
                writeToStorage();
                notifyContentChanged(uuid);
            }
        }
        return info;
    }

    @Override
    public boolean remove(InfoGroup infoGroup, Info info) {
        boolean retVal = false;
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "remove() called before "
                    + "InfoGroupManager initialized.");
        } else {
            UUID uuid = infoGroup.getUuid();
            ArrayList<Info> list = mInfoLists.get(uuid);
            if (list != null) {
                // Removes only the first entry equal to info; false when absent or when the group
                // has no list.
                retVal = list.remove(info);
            }

            if (retVal) {
                writeToStorage();
                notifyContentChanged(uuid);
            }
        }
        return retVal;
    }

    @Override
    public boolean remove(InfoGroup infoGroup) {
        boolean retVal = false;
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "remove() called before "
                    + "InfoGroupManager initialized.");
        } else {
            UUID uuid = infoGroup.getUuid();
            // Drops the whole list. Listeners get onGroupRemoved rather than onContentChanged.
            ArrayList<Info> removedList = mInfoLists.remove(uuid);
            if (removedList != null) {
                writeToStorage();
                notifyGroupRemoved(uuid);
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public boolean contains(InfoGroup infoGroup, Info info) {
        boolean contains = false;
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "contains() called before "
                    + "InfoGroupManager initialized.");
        } else {
            // Creates an empty list for an unknown group as a side effect, then answers false.
            ArrayList<Info> infos = getOrCreateInfoList(infoGroup.getUuid());
            if (infos.contains(info)) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * Tests if the InfoGroup contains a certain Infoobject in the first
     * nItemsToSearch objects in the list.
     *
     * @param infoGroup The InfoGroup to check.
     * @param info The Info to search for.
     * @param nItemsToSearch max number in the list to search.
     * @return True if the Info was found, else false.
     */
    public boolean contains(InfoGroup infoGroup, Info info, int nItemsToSearch) {
        if (mInfoLists == null) {
            LogUtil.reportError("InfoGroupManager", "contains() called before "
                    + "InfoGroupManager initialized.");
        } else {
            // Also creates an empty list for an unknown group as a side effect.
            ArrayList<Info> infos = getOrCreateInfoList(infoGroup.getUuid());
            int index = 0;
            for (Info infoEntry : infos) {
                // Only the first nItemsToSearch entries are compared. With list [a,b,c,d] and
                // nItemsToSearch 3, searching for d checks indices 0 to 2, breaks at index 3 and
                // returns false. Zero or a negative limit always gives false.
                if (index >= nItemsToSearch) {
                    break;
                }
                if (infoEntry.equals(info)) {
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    /**
     * Nothing stops duplicates, so a listener added twice receives every event twice.
     */
    public void registerInfoGroupListener(InfoGroupListener infoGroupListener) {
        mInfoGroupListeners.add(infoGroupListener);
    }

    public void unregisterInfoGroupListener(InfoGroupListener infoGroupListener) {
        // ArrayList.remove drops only the first occurrence of the listener.
        mInfoGroupListeners.remove(infoGroupListener);
    }

    /**
     * Replaces any previous listener; passing null stops the removal reports.
     */
    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    /**
     * For each group in iteration order, every listener is called before moving on to the next
     * group.
     */
    private void notifyContentChanged(Iterable<UUID> infoGroupUUIDs) {
        for (UUID infoGroupUUID : infoGroupUUIDs) {
             for (InfoGroupListener listener : mInfoGroupListeners) {
                 listener.onContentChanged(infoGroupUUID);
             }
        }
    }

    private void notifyContentChanged(UUID infoGroupUUID) {
        for (InfoGroupListener listener : mInfoGroupListeners) {
            listener.onContentChanged(infoGroupUUID);
        }
    }

    private void notifyGroupRemoved(UUID infoGroupUUID) {
        for (InfoGroupListener listener : mInfoGroupListeners) {
            listener.onGroupRemoved(infoGroupUUID);
        }
    }

    /**
     * Only called by notifyInfoSharabilityChanged; it sends one onSharabilityChanged per group to
     * every listener.
     */
    private void notifySharabilityChanged(Iterable<UUID> infoGroupUUIDs) {
        for (UUID infoGroupUUID : infoGroupUUIDs) {
            for (InfoGroupListener listener : mInfoGroupListeners) {
                listener.onSharabilityChanged(infoGroupUUID);
            }
        }
    }

    /**
     * Runs once after loading. It only prunes and saves; InfoGroupListeners are not notified here,
     * only mInfoListener for each removed Info.
     */
    private void syncAllInfoGroups() {
        boolean changed = false;
        // enumerate through all InfoGroups
        for (final Map.Entry<UUID, ArrayList<Info>> infoListEntry : mInfoLists.entrySet()) {

            SyncHelper.Syncable syncable = new SyncHelper.Syncable() {

                @Override
                public boolean removeDuringSync(Info info) {
                    infoListEntry.getValue().remove(info);
                    if (mInfoListener != null) {
                        mInfoListener.onInfoRemoved(info);
                    }
                    return true;
                }

                @Override
                public boolean addDuringSync(Info info) {
                    // Should not add anything here.
                    return false;
                }
            };
            // The |= keeps changed true once any group reports a change, so storage is written at
            // most once for the whole pass.
            changed |= SyncHelper.sync(syncable, (ArrayList<Info>) infoListEntry.getValue()
                    .clone(), mPackageLoader);
        }
        if (changed) {
            writeToStorage();
        }
    }

    /**
     * Tells all listeners unconditionally that the icon of the InfoGroup has changed.
     * @param infoGroup The relevant InfoGroup.
     */
    public void notifyIconChanged(InfoGroup infoGroup) {
        // Not guarded by the load check, since it only touches the listener list.
        for (InfoGroupListener listener : mInfoGroupListeners) {
            listener.onIconChanged(infoGroup.getUuid());
        }
    }

    public void notifyLabelChanged(InfoGroup infoGroup) {
        for (InfoGroupListener listener : mInfoGroupListeners) {
            listener.onLabelChanged(infoGroup.getUuid());
        }
    }

    private void writeToStorage() {
        // In safe mode changes stay in memory only and are lost when the process ends.
        if (!mPackageLoader.isSafeMode()) {
            // The whole map is rewritten each time, tagged with the current version so the loader
            // picks the version 2 branch.
            Root root = new Root(STORAGE_ENTITY_NAME);
            root.put(STORAGE_VERSION_KEY, STORAGE_VERSION_VALUE);
            root.addChild(mInfoLists.getClass(), NodeManager.toNode(mInfoLists));
            Storage.write(mContext, root, true);
        }
    }

    public void registerOnLoadCompletedCallback(Runnable callback) {
        // Once loaded, the callback runs immediately on the caller's thread; otherwise it waits in
        // the queue for the constructor's load step.
        if (isLoadCompleted()) {
            callback.run();
        } else {
            mOnLoadCompletedCallbacks.add(callback);
        }
    }

    /**
     * Registers a callback that will preCache all shortcuts on Info load completed.
     * @param resourceLoader The resourceLoader to do the work.
     */
    public void cacheShortcuts(final ResourceLoader resourceLoader) {
        // Deferred through the load queue so that mInfoLists is non-null when the loop runs.
        registerOnLoadCompletedCallback(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<UUID, ArrayList<Info>> pair : mInfoLists.entrySet()) {
                    resourceLoader.preCacheShortcuts(pair.getValue());
                }
            }
        });
    }

    public void bind(Activity owner, ResourceLoader resourceLoader) {
        // Binding a new owner first unbinds the old one, which clears every registered listener,
        // including ones that other callers added.
        if (mOwner != null) {
            unbind(mOwner);
        }

        mOwner = owner;
        // Each bind queues another pre-cache pass, and the resource loader is registered as a
        // group listener so it hears about later changes.
        cacheShortcuts(resourceLoader);
        registerInfoGroupListener(resourceLoader);
    }

    public void unbind(Activity owner) {
        // Only the currently bound owner can unbind. Doing so removes all listeners, not just the
        // resource loader registered by bind.
        if (mOwner == owner && mOwner != null) {
            mOwner = null;
            mInfoGroupListeners.clear();
        }
    }

    /**
     * Will tell all listeners that any images and label for a single info has changed.
     * @param info The info object.
     */
    public void notifyChangedInfo(Info info) {
        if (mInfoLists == null) {
            Log.w("InfoGroupManager", "notifyChangedInfo() called before "
                    + "InfoGroupManager initialized.");
        } else {
            // Each group appears at most once, because map keys are unique, so listeners get one
            // event per group that holds the Info.
            ArrayList<UUID> changedContainers = new ArrayList<UUID>();
            for (Map.Entry<UUID, ArrayList<Info>> pair : mInfoLists.entrySet()) {
                if (pair.getValue().contains(info)) {
                    changedContainers.add(pair.getKey());
                }
            }
            notifyContentChanged(changedContainers);
        }
    }

    /**
     * Will tell all listeners that some Infos has changed.
     */
    public void notifyChangedInfos() {
        if (mInfoLists == null) {
            Log.w("InfoGroupManager", "notifyChangedInfos() called before "
                    + "InfoGroupManager initialized.");
        } else {
            // Every group is reported, whether or not its contents actually changed.
            ArrayList<UUID> changedContainers = new ArrayList<UUID>();
            for (Map.Entry<UUID, ArrayList<Info>> pair : mInfoLists.entrySet()) {
                changedContainers.add(pair.getKey());
            }
            notifyContentChanged(changedContainers);
        }
    }

    /**
     * Will tell all listeners that a single info has changed sharability.
     * @param info The info object.
     */
    public void notifyInfoSharabilityChanged(Info info) {
        if (mInfoLists == null) {
            Log.w("InfoGroupManager", "notifyChangedInfo() called before "
                    + "InfoGroupManager initialized.");
        } else {
            // Same search as notifyChangedInfo, but the matching groups receive
            // onSharabilityChanged instead of onContentChanged.
            ArrayList<UUID> changedContainers = new ArrayList<UUID>();
            for (Map.Entry<UUID, ArrayList<Info>> pair : mInfoLists.entrySet()) {
                if (pair.getValue().contains(info)) {
                    changedContainers.add(pair.getKey());
                }
            }
            notifySharabilityChanged(changedContainers);
        }
    }

    /**
     * Interface for listeners to receive Info events.
     */
    public interface InfoListener {
        /**
         * Called when an Info has been removed.
         * @param info Info removed
         */
        void onInfoRemoved(Info info);
    };

       /**
         * Interface for listeners to receive events from a InfoGroupInterface.
         */
    public interface InfoGroupListener {

        /**
         * Called when either an InfoGroup get a new Info, or an Info changes its image(s) or label.
         *
         * @param uuid The UUID of the container.
         */
        void onContentChanged(UUID uuid);

        /**
         * Called when an InfoGroup is removed.
         * @param uuid The UUID of the container.
         */
        void onGroupRemoved(UUID uuid);

        /**
         * Called when an InfoGroup changes its icon.
         * @param uuid The UUID of the container.
         */
        void onIconChanged(UUID uuid);

        /**
         * Called when an InfoGroup changes its label.
         * @param uuid The UUID of the container.
         */
        void onLabelChanged(UUID uuid);

        /**
         * Called when an InfoGroup changes its sharability.
         * @param uuid The UUID of the container.
         */
        void onSharabilityChanged(UUID uuid);
    }

}
