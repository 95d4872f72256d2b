/*
 * Keeps the app tray's ordered list of entries (activities, pending installs and folders) and
 * places each one in a page and position cell. It keeps that list in step with installed packages,
 * folders, badges, usage statistics and loaded resources. Loading first runs doLoadModel to read
 * preferences, statistics and stored items. The packages-loaded listener then syncs folders and
 * items, removes duplicates, starts resource loading, fits items to the grid size and closes gaps,
 * and only after that marks the model loaded and writes it back. Package change callbacks go
 * through SyncHelper with this model's synchronizer and end in updateModel, which re-sorts and
 * compacts locations. Resource batches are serialized: a request made while a batch is pending
 * only sets mNeedsResourceUpdate, and the batch-loaded callback runs it when the current batch
 * ends.
 */
package com.velnenor.home.apptray

import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.UserHandle
import android.util.Log
import com.sonyericsson.home.R
import com.velnenor.home.badge.BadgeManager
import com.velnenor.home.configuration.Config
import com.velnenor.home.configuration.ConfigException
import com.velnenor.home.customization.CustomizedLocationFinder
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.AdvWidgetItem
import com.velnenor.home.data.FolderItem
import com.velnenor.home.data.Item
import com.velnenor.home.data.ItemCreator
import com.velnenor.home.data.ItemLocation
import com.velnenor.home.data.PromiseItem
import com.velnenor.home.data.WidgetItem
import com.velnenor.home.folder.FolderManager
import com.velnenor.home.model.AppComparators
import com.velnenor.home.model.Model
import com.velnenor.home.model.ModelSynchronizer
import com.velnenor.home.model.OnConfigCompletedCallback
import com.velnenor.home.model.OnPackageChangeListener
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.PackageInstallerHandler
import com.velnenor.home.model.ResourceHandler
import com.velnenor.home.model.ResourceItem
import com.velnenor.home.model.ShortcutKey
import com.velnenor.home.model.SyncHelper
import com.velnenor.home.settings.UserSettings
import com.velnenor.home.statistics.RemoveStatisticsItemAction
import com.velnenor.home.statistics.StatisticsItem
import com.velnenor.home.statistics.StatisticsManager
import com.velnenor.home.statistics.StatisticsManager.Companion.doAsyncStorage
import com.velnenor.home.storage.Storage
import com.velnenor.home.replacements.ReplacementManager
import java.util.Collections

/**
 * Model subclass for the app tray. It also holds the statistics manager, used to prune stale usage
 * statistics, and the user settings, which give the grid size as columns times rows.
 */
class AppTrayModel(
    context: Context,
    storage: Storage?,
    packageHandler: PackageHandler?,
    resourceHandler: ResourceHandler?,
    private val mStatisticsManager: StatisticsManager,
    badgeManager: BadgeManager?,
    folderManager: FolderManager?,
    itemCreator: ItemCreator?,
    private val mUserSettings: UserSettings
) : Model(context, "apptray", storage, packageHandler, resourceHandler, badgeManager, folderManager, itemCreator) {
    /**
     * Holds the sort mode and the flag for sorting the own order alphabetically once. doLoadModel
     * fills it, and doStoreModel and WritePreferencesTask persist it.
     */
    @JvmField val mPreferences: AppTrayPreferenceManager
    /**
     * Number of cells per page, equal to columns times rows, so 4 × 5 gives 20. It stays 0 until
     * doLoadModel reads it from storage or the packages-loaded listener computes it. addItemLast,
     * the relayout methods and isWithinBounds all depend on it.
     */
    internal var mNumberOfCellsOnPage = 0
    /**
     * Non-null while a resource load or update batch is running. The batch callback clears it, and
     * updateResources checks it so that batches never overlap.
     */
    private var mPendingLoadRequest: ResourceHandler.LoadRequest? = null
    /**
     * Set when a full resource update is requested before loading finishes or while a batch is
     * pending. Either the packages-loaded listener or the batch callback consumes it.
     */
    private var mNeedsResourceUpdate = false
    /**
     * Runs on the main thread handler when a batch finishes. The alphabetical sort waits for this
     * point because it compares the loaded resources. The per-item callback is registered here so
     * that later single loads notify item changes, and updateResources unregisters it before each
     * new batch.
     */
    private val mOnResourceBatchLoadedCallback: ResourceHandler.OnResourceBatchLoadedCallback = object : ResourceHandler.OnResourceBatchLoadedCallback {
        override fun onResourceBatchLoaded() {
            if (mPreferences.shouldOwnOrderBeSortedAlphabetically()) {
                val preferences = mPreferences
                // mHasChanged takes the flag's previous value before the flag is cleared, so the
                // one-time sort is marked as a preference change only if the flag was still set
                // under the lock.
                synchronized(preferences.mPreferenceLock) {
                    preferences.mHasChanged = preferences.mShouldOwnOrderBeSortedAlphabetically
                    preferences.mShouldOwnOrderBeSortedAlphabetically = false
                }
                sortAlphabeticallyAndUpdateModel()
            }
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler)
            notifyOnModelChanged()
            // The pending request has to be cleared before updateResources is called; otherwise
            // that call would only defer itself again.
            mPendingLoadRequest = null
            if (mNeedsResourceUpdate) {
                mNeedsResourceUpdate = false
                updateResources()
            }
        }
    }

    /**
     * Config is ignored here; the content comes from storage and package sync.
     */
    @Throws(ConfigException::class)
    override fun configureModel(config: Config?, callback: OnConfigCompletedCallback?) {
        //Do nothing
    }

    /**
     * Runs AppTrayPreferenceManager.store() on an AsyncTask background thread and returns null.
     */
    class WritePreferencesTask(private val mPreferences: AppTrayPreferenceManager) : AsyncTask<Any?, Any?, Any?>() {
        override fun doInBackground(vararg params: Any?): Any? {
            return writePreferences()
        }

        private fun writePreferences(): Void? {
            mPreferences.store()
            return null
        }
    }

    /**
     * Returns false for null, for an item already in the list (by equals) or when isVacant rejects
     * its location. An accepted item is appended unsorted, and a later updateModel call sorts it
     * into place.
     */
    override fun addItem(item: Item?): Boolean {
        item ?: return false
        var result = false
        if (!mItems.contains(item)) {
            val location = item.mLocation
            if (isVacant(location, mItems)) {
                item.setPageViewName(mPageViewName)
                mItems.add(item)
                result = true
            }
        }
        return result
    }

    /**
     * Places the item after the last used cell. It takes the highest page, counts the items on it
     * and uses that count as the next position. With 20 cells, a last page 2 holding 7 items gives
     * page 2 position 7, and one holding 20 gives page 3 position 0. An empty list gives page 0
     * position 0 whenever the cell count is above zero.
     */
    fun addItemLast(item: Item) {
        var lastPage = 0
        for (i in mItems) {
            val currentPage = i.mLocation.page
            if (currentPage > lastPage) {
                lastPage = currentPage
            }
        }
        var count = 0
        for (i in mItems) {
            if (i.mLocation.page == lastPage) {
                count++
            }
        }
        var position: Int
        if (count < mNumberOfCellsOnPage) {
            position = count
        } else {
            lastPage++
            position = 0
        }
        item.setLocation(ItemLocation(lastPage, position))
        item.setPageViewName(mPageViewName)
        mItems.add(item)
    }

    /**
     * Activity and promise items report true without a lookup; every other item is looked up in
     * the list.
     */
    override fun contains(item: Item?): Boolean {
        if (item == null) {
            return false
        }
        return if (item is ActivityItem) {
            // All activity items are in the app tray
            true
        } else if (item is PromiseItem) {
            // Every PromiseItem is also in the app tray
            true
        } else {
            mItems.contains(item)
        }
    }

    /**
     * Flattens the tray into activity and promise items, in list order, with a folder's contents
     * placed where the folder sits. Folders with no item list and any non-activity entries inside
     * folders are skipped. Before loading finishes the result is empty.
     */
    fun getActivityAndPromiseItems(resources: List<Item>?): List<Item> {
        if (!isLoaded) {
            return emptyList()
        }
        val itemCount = mPackageHandler.getTotalNumberOfActivityAndPromiseItems()
        val activityItems: MutableList<Item> = ArrayList(itemCount)
        val itemIterator = mItems.iterator()
        while (itemIterator.hasNext()) {
            val item = itemIterator.next()
            if (item is ActivityItem) {
                activityItems.add(item)
            } else if (item is PromiseItem) {
                activityItems.add(item)
            } else if (item is FolderItem) {
                val folderItems = mFolderManager.getFolderItems(item)
                if (folderItems == null) {
                    continue
                }
                val folderIterator: Iterator<*> = folderItems.iterator()
                while (folderIterator.hasNext()) {
                    val folderItem = folderIterator.next() as Item
                    if (folderItem !is ActivityItem && folderItem !is PromiseItem) {
                        continue
                    }
                    // indexOf matches by equals, so an equal entry from the caller's resources
                    // list is returned instead of a new copy made with create().
                    var resourceItem = -1
                    if (resources != null) {
                        resourceItem = resources.indexOf(folderItem)
                    }
                    val returnItem: Item
                    if (resourceItem != -1) {
                        returnItem = resources!![resourceItem]
                    } else {
                        returnItem = folderItem.create()
                        returnItem.setPageViewName("apptray")
                    }
                    activityItems.add(returnItem)
                }
            }
        }
        return activityItems
    }

    /**
     * Builds the listener that finishes loading. Folders are synced before items, and the folder
     * change listener is added only after both are done. Duplicates are removed before the
     * resource set and the layout are computed.
     */
    override fun createOnPackagesLoadedListener(): PackageHandler.OnPackagesLoadedListener {
        return object : PackageHandler.OnPackagesLoadedListener {
            override fun onPackagesLoaded() {
                var shouldWriteModel: Boolean
                // A cell count of 0 means none was stored, so the grid size is computed from the
                // settings and a write is forced.
                if (mNumberOfCellsOnPage == 0) {
                    mNumberOfCellsOnPage = mUserSettings.currentNumberOfAppTrayGridColumns
                        .times(mUserSettings.currentNumberOfAppTrayGridRows)
                    shouldWriteModel = true
                } else {
                    shouldWriteModel = false
                }
                // In safe mode both statistics pruning and the badge sync are skipped.
                if (!mPackageHandler.mIsSafeMode) {
                    // Drop statistics of activities that are no longer installed
                    val statisticsManager = mStatisticsManager
                    if (statisticsManager._isLoaded.get()) {
                        val statisticsIterator = statisticsManager.statisticsItems.values.iterator()
                        while (statisticsIterator.hasNext()) {
                            val statisticsItem = statisticsIterator.next()
                            val packageName = statisticsItem.packageName
                            val className = statisticsItem.className
                            val user = statisticsItem.user
                            // A statistic is dropped only when its activity is not installed and
                            // its package is not just unavailable for that user. A null user
                            // counts as not unavailable.
                            if (!statisticsManager.packageHandler.isActivityInstalled(packageName, className, user)
                                    && (user == null || !statisticsManager.packageHandler.isPackageUnavailable(packageName, user))) {
                                // Removing through the iterator keeps the map walk valid; the
                                // storage delete then runs asynchronously with a copied item.
                                statisticsIterator.remove()
                                statisticsManager.doAsyncStorage(RemoveStatisticsItemAction(statisticsManager,
                                        StatisticsItem(packageName, className, user, statisticsItem.startCount)))
                            }
                        }
                    }
                    syncBadges()
                }
                // Collects items that folder sync, item sync and duplicate removal take out, for
                // the replacement search and the final write.
                val needsReplacement: MutableList<Item> = ArrayList()
                shouldWriteModel = shouldWriteModel or syncFolders(needsReplacement)
                shouldWriteModel = shouldWriteModel or syncItems(needsReplacement)
                mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler)
                shouldWriteModel = shouldWriteModel or removeDuplicateItems(needsReplacement)
                // The resource set is the model items plus every visible activity; the HashSet
                // drops entries that appear in both.
                val currentItems: MutableCollection<Item?> = HashSet<Item?>(mItems)
                currentItems.addAll(mPackageHandler.visibleActivityItemSet)
                // If an update was requested before loading finished, a full update takes the
                // place of the plain load.
                if (mNeedsResourceUpdate) {
                    mNeedsResourceUpdate = false
                    mPendingLoadRequest = mResourceHandler.updateResources(currentItems, mOnResourceBatchLoadedCallback, mMainThreadHandler)
                } else {
                    mPendingLoadRequest = mResourceHandler.loadResources(currentItems, mOnResourceBatchLoadedCallback, mMainThreadHandler)
                }
                // A changed grid size relays out every item in order instead of only closing gaps.
                if (updateNumberOfCellsOnPage()) {
                    shouldWriteModel = true
                    relocateItemsToMatchNumberOfCellsOnPage()
                }
                shouldWriteModel = shouldWriteModel or updateItemLocations()
                if (!needsReplacement.isEmpty()) {
                    replaceItemsIfNeededAsync(needsReplacement, object : ReplacementManager.ReplacementListener {
                        override fun onReplacingItemsSearchComplete(replacingItems: MutableList<Item>) {
                            if (!mIsDestroyed && !replacingItems.isEmpty()) {
                                // The list is sorted first so that getIndex and the insert
                                // positions below refer to the current order.
                                sortApps()
                                if (replacingItems.size > 1) {
                                    Collections.sort(replacingItems, AppComparators.LocationComparator())
                                }
                                // Moves each replacing item left by the number of removed items
                                // before it on the same page, less the replacing items before it
                                // there. For a new item at page 1 position 5, with removed items
                                // at positions 1 and 3 and another replacing item at position 2,
                                // the correction is 2 − 1 = 1 and the new position is 4.
                                var indexCorrection: Int
                                for (newItem in replacingItems) {
                                    val newItemLocation = newItem.mLocation
                                    val origPos = newItemLocation.position
                                    val replacePosition = newItemLocation.page
                                    indexCorrection = 0
                                    for (item in needsReplacement) {
                                        val itemPosition = item.mLocation
                                        if (replacePosition == itemPosition.page && origPos > itemPosition.position) {
                                            indexCorrection++
                                        }
                                    }
                                    for (preItem in replacingItems) {
                                        if (replacePosition == preItem.mLocation.page && origPos > preItem.mLocation.position) {
                                            indexCorrection--
                                        }
                                    }
                                    val newPos = origPos - indexCorrection
                                    // A negative result leaves the position unchanged.
                                    if (newPos >= 0 && newPos != origPos) {
                                        newItem.mLocation.position = newPos
                                    }
                                }
                                val alreadyAddedItems = ArrayList<Item>(replacingItems.size)
                                for (newItem in replacingItems) {
                                    val newItemLocation = newItem.mLocation
                                    // With no item at the target cell, the item goes right after
                                    // the previous cell's item. If position 6 is empty and
                                    // position 5 is at index 5, the insert index is 6.
                                    var index = getIndex(newItemLocation)
                                    if (index == INVALID_INDEX) {
                                        val prevLoc = ItemLocation.copy(newItemLocation)
                                        prevLoc.position--
                                        val prevIndex = getIndex(prevLoc)
                                        if (prevIndex != INVALID_INDEX) {
                                            index = prevIndex + 1
                                        }
                                    }
                                    // The item is skipped when no index was found or when the same
                                    // item already sits at that index.
                                    if (index != INVALID_INDEX && !(index >= 0 && index < mItems.size && newItem == mItems[index])) {
                                        insertItem(newItem, index)
                                    } else {
                                        alreadyAddedItems.add(newItem)
                                    }
                                }
                                // Only items that were actually inserted remain, so listeners are
                                // notified and storage is written only when something moved.
                                replacingItems.removeAll(alreadyAddedItems)
                                if (!replacingItems.isEmpty()) {
                                    notifyOnModelChanged()
                                    writeModelToStorage()
                                }
                            }
                        }
                    })
                }
                // The model is marked loaded before the write, while the replacement search may
                // still be running and applies its own changes later.
                setModelLoaded()
                if (shouldWriteModel) {
                    writeModelToStorage(needsReplacement)
                }
            }
        }
    }

    /**
     * Waits until the model is loaded, then removes from the top level each item that now belongs
     * to the folder and updates the model with the removed items.
     */
    override fun handleOnFolderItemsReplaced(folderId: Long) {
        addOnLoadedRunnable {
            val removedItems: MutableList<Item> = ArrayList<Item>()
            val folder = getItemWithId(folderId)
            if (folder is FolderItem) {
                val items = mFolderManager.getFolderItems(folder)
                for (item in items) {
                    val index = mItems.indexOf(item)
                    if (index != -1) {
                        removedItems.add(mItems.removeAt(index))
                    }
                }
                if (!removedItems.isEmpty()) {
                    updateModel(removedItems)
                }
            }
        }
    }

    /**
     * Each change is synced through SyncHelper with this model's synchronizer, and updateModel
     * runs only when the sync reports a change.
     */
    override fun createOnPackageChangeListener(): OnPackageChangeListener {
        return object : OnPackageChangeListener {
            override fun onWidgetsAdded(packageName: String, user: UserHandle) {}

            /**
             * Resources for the new activities are loaded without batch callbacks before the sync
             * adds the items.
             */
            override fun onPackageAdded(packageName: String, user: UserHandle) {
                val activityItems = mPackageHandler.getVisibleActivityItemSet(packageName, user)
                if (!activityItems.isEmpty()) {
                    mResourceHandler.loadResources(Collections.unmodifiableCollection<Item>(activityItems), null, null)
                }
                val replaceableItems = ArrayList<Item>()
                val changed = SyncHelper.syncPackageAdded(packageName, user, mSynchronizer, mItems, activityItems, null, replaceableItems, true)
                if (changed) {
                    updateModel(replaceableItems)
                }
            }

            override fun onPackageChanged(packageName: String, user: UserHandle) {
                updatePackageItems(packageName, user)
                syncBadges()
            }

            override fun onPackageRemoved(packageName: String, user: UserHandle) {
                val outReplacableItems = ArrayList<Item>()
                val changed = SyncHelper.syncPackageRemoved(packageName, user, mSynchronizer, mItems, outReplacableItems)
                if (changed) {
                    updateModel(outReplacableItems)
                }
                syncBadges()
            }

            /**
             * packageNames must be non-null because !! throws otherwise. Listeners are notified
             * even when no item changed.
             */
            override fun onPackagesAvailable(packageNames: Array<String>?, user: UserHandle) {
                for (packageName in packageNames!!) {
                    updatePackageItems(packageName, user)
                }
                notifyOnModelChanged()
            }

            /**
             * Items are left as they are; listeners are only told to refresh.
             */
            override fun onPackagesUnavailable(packageNames: Array<String>?, user: UserHandle) {
                notifyOnModelChanged()
            }

            override fun onShortcutsDeleted(packageNamesAndShortcutIds: ArrayList<ShortcutKey>) {}

            override fun onPackagesSuspended(packageNames: Array<String>?, user: UserHandle) {
                notifyOnModelChanged()
            }

            override fun onPackagesUnsuspended(packageNames: Array<String>?, user: UserHandle) {
                for (packageName in packageNames!!) {
                    updatePackageItems(packageName, user)
                }
                notifyOnModelChanged()
            }

            /**
             * Resyncs one package against its visible activities and the set of unavailable apps,
             * reloads the resources of its activities and updates the model if the sync changed
             * anything.
             */
            private fun updatePackageItems(packageName: String, user: UserHandle) {
                val activityItems = mPackageHandler.getVisibleActivityItemSet(packageName, user)
                val mapUnaccessibleApps = Collections.unmodifiableSet(mPackageHandler.mUnavailableApps)
                val replaceableItems = ArrayList<Item>()
                val modelChanged = SyncHelper.syncPackageChanged(packageName, user, mSynchronizer, mItems, activityItems, mapUnaccessibleApps, Collections.emptySet(),
                        Collections.emptySet(), replaceableItems, true)
                if (!activityItems.isEmpty()) {
                    mResourceHandler.loadResources(Collections.unmodifiableCollection<Item>(activityItems))
                }
                if (modelChanged) {
                    updateModel(replaceableItems)
                }
            }
        }
    }

    /**
     * Single-item resource loads only notify that the item changed; the layout is not touched.
     */
    override fun createResourceLoaderCallbacks(): ResourceHandler.OnResourceLoadedCallback {
        return ResourceHandler.OnResourceLoadedCallback { item, resourceItem -> notifyOnModelItemChanged(item) }
    }

    /**
     * Starts a full resource reload of the items and visible activities. Before loading finishes
     * or while a batch is pending, it only records the request, which is then run when that batch
     * completes.
     */
    fun updateResources() {
        if (mIsDestroyed) {
            return
        }
        if (!isLoaded || mPendingLoadRequest != null) {
            mNeedsResourceUpdate = true
            return  // Delay full update until current one has been completed.
        }
        // Per-item notifications are paused during the batch, and the batch callback registers
        // them again.
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback)
        val loadItems: MutableCollection<Item?> = HashSet(mItems)
        loadItems.addAll(mPackageHandler.visibleActivityItemSet)
        mPendingLoadRequest = mResourceHandler.updateResources(loadItems, mOnResourceBatchLoadedCallback, mMainThreadHandler)
    }

    /**
     * Runs only when both managers exist and passes an empty list to the badge sync.
     */
    private fun syncBadges() {
        if (mBadgeManager != null && mPackageHandler != null) {
            mBadgeManager.mSonyBadgeManager.sync(mPackageHandler, ArrayList())
        }
    }

    /**
     * Accepts only activity and folder items; promise items are not accepted here, although
     * contains reports them.
     */
    override fun acceptItem(item: Item?): Boolean {
        if (item == null) {
            return false
        }
        return if (item is ActivityItem) {
            true
        } else (item is FolderItem)
    }

    override fun syncItems(itemsToReplace: Collection<Item?>) :Boolean {
        return SyncHelper.sync(mSynchronizer, mItems, mPackageHandler, mFolderManager, itemsToReplace, true)
    }

    /**
     * The synchronizer through which SyncHelper adds, removes and replaces items in this model.
     */
    override fun createSynchronizer(): ModelSynchronizer {
        return object : ModelSynchronizer {
            /**
             * Items already inside a folder are skipped. A promise item starts the install flow
             * from its session. Only the append path returns true, because the customized-location
             * path updates the model by itself.
             */
            override fun addDuringSync(item: Item): Boolean {
                if (!existsInFolder(item)) {
                    if (item is PromiseItem) {
                        val installSession = mPackageHandler.mPackageInstallerHandler.getInstallSession((item as PromiseItem?)!!.mSessionId)
                        onInstallStarted(installSession)
                    } else {
                        val installReason = mPackageHandler.getInstallReason(item.packageName)
                        // No recorded install reason (-1) and a user install append the item at the
                        // end and report a change. Any other reason goes through the
                        // customized-location lookup, which updates the model itself.
                        if (installReason == -1 || installReason == PackageManager.INSTALL_REASON_USER) {
                            // A null result from createItem adds nothing, and the method falls
                            // through to return false.
                            val replaceable = mItemCreator.createItem(item)
                            if (replaceable != null) {
                                addItemLast(replaceable)
                                return true
                            }
                        } else {
                            insertOnCustomizedLocation(item)
                        }
                    }
                }
                return false
            }

            override fun removeDuringSync(item: Item): Boolean {
                return removeItem(item)
            }

            /**
             * The old item is always removed and true is returned. Widget replacements are not
             * added, and any other replacement takes the old item's location.
             */
            override fun replaceDuringSync(prev: Item, next: Item): Boolean {
                removeItem(prev)
                if (next !is WidgetItem && next !is AdvWidgetItem) {
                    val replacement = mItemCreator.createItem(next)
                    replacement.setLocation(prev.mLocation)
                    addItem(replacement)
                }
                return true
            }
        }
    }

    /**
     * Sorts and compacts locations before the base class handles the update.
     */
    override fun updateModel(itemsToUpdate: List<Item?>) {
        updateItemLocations()
        super.updateModel(itemsToUpdate)
    }

    /**
     * Replaces the whole list, then sorts, compacts and updates.
     */
    fun updateModelAndItems(items: List<Item>, replaceableItems: List<Item?>) {
        mItems.clear()
        mItems.addAll(items)
        updateModel(replaceableItems)
    }

    private fun updateItemLocations(): Boolean {
        sortApps()
        return removeGapsAndEmptyPages(mItems)
    }

    /**
     * Expects items sorted by location. It starts a new output page whenever the source page
     * changes or the current page is full. With 4 cells, the cells (0,0), (0,2), (2,1) and (2,3)
     * become (0,0), (0,1), (1,0) and (1,1), and the method returns true. A fifth item on a full
     * page moves to the next page, and the items after it stay there.
     */
    private fun removeGapsAndEmptyPages(items: List<Item>): Boolean {
        var removed = false
        var index = -1
        var horizontal = 0
        var vertical = -1
        for (item in items) {
            val location = item.mLocation
            if (location.page == index && horizontal < mNumberOfCellsOnPage) {
                // Do nothing.
            } else {
                index = location.page
                vertical++
                horizontal = 0
            }
            removed = removed or (vertical != location.page || horizontal != location.position)
            location.page = vertical
            location.position = horizontal
            horizontal++
        }
        return removed
    }

    /**
     * The index may range from 0 to size inclusive. If an equal item is already present, that
     * instance is moved and takes the new item's location. The index drops by one when the old
     * slot came before it, so moving from 2 to 5 inserts at 4. Gaps are then compacted without
     * sorting.
     */
    fun insertItem(item: Item?, index: Int) {
        if (index < 0 || index > mItems.size) {
            throw IndexOutOfBoundsException("attempt to insert item at invalid index")
        }
        var changingItem = item
        var insertIndex = index
        val currentIndex = mItems.indexOf(changingItem)
        if (currentIndex != -1) {
            val foundItem = mItems.removeAt(currentIndex)
            foundItem.setLocation(changingItem!!.mLocation)
            changingItem = foundItem
            if (currentIndex < index) {
                insertIndex--
            }
        }
        mItems.add(insertIndex, changingItem)
        removeGapsAndEmptyPages(mItems)
    }

    /**
     * Linear scan that returns the first list index whose page and position both match, or
     * INVALID_INDEX.
     */
    private fun getIndex(itemLoc: ItemLocation): Int {
        for (index in mItems.indices) {
            val current = mItems[index]
            val currentLoc = current.mLocation
            if (currentLoc.page == itemLoc.page && currentLoc.position == itemLoc.position) {
                return index
            }
        }
        return INVALID_INDEX
    }

    /**
     * Recomputes columns times rows and returns true only when the value changed.
     */
    internal fun updateNumberOfCellsOnPage(): Boolean {
        val newValue: Int = mUserSettings.currentNumberOfAppTrayGridColumns
            .times(mUserSettings.currentNumberOfAppTrayGridRows)
        if (mNumberOfCellsOnPage != newValue) {
            Log.i(TAG, "Number of cells on AppTray changed from " + mNumberOfCellsOnPage + " to " + newValue)
            mNumberOfCellsOnPage = newValue
            return true
        }
        return false
    }

    /**
     * Sorts, then fills cells in order while ignoring the old page breaks. With 20 cells, list
     * index 24 goes to page 1 position 4. Returns true if any item moved.
     */
    internal fun relocateItemsToMatchNumberOfCellsOnPage(): Boolean {
        var changedPosition = false
        var currentPosition = 0
        var currentPage = 0
        sortApps()
        for (item in mItems) {
            changedPosition = changedPosition or (item.mLocation.position != currentPosition
                    || item.mLocation.page != currentPage)
            item.mLocation.position = currentPosition
            item.mLocation.page = currentPage
            if (currentPosition < mNumberOfCellsOnPage - 1) {
                currentPosition++
            } else {
                currentPosition = 0
                currentPage++
            }
        }
        return changedPosition
    }

    private fun sortApps() {
        Collections.sort(mItems, AppComparators.LocationComparator())
    }

    /**
     * Reads the cell count, the sort mode and the own-order flag, loads the statistics once, reads
     * the badges, then returns the stored items after loading their folders. An unknown sort_order
     * value is logged, and the default mode is kept.
     */
    override fun doLoadModel(): List<Item> {
        mNumberOfCellsOnPage = mStorage.getNumberOfCellsOnPage(mPageViewName)
        val preferences = mPreferences
        val sharedPreferences = preferences.mContext.getSharedPreferences("apptray", Context.MODE_PRIVATE)
        var sortMode: AppTrayPreferenceManager.SortMode = AppTrayPreferenceManager.DEFAULT_SORT_MODE
        val sortOrder = sharedPreferences.getString("sort_order", null)
        if (sortOrder != null) {
            try {
                sortMode = AppTrayPreferenceManager.SortMode.getSortMode(sortOrder)
            } catch (e: IllegalArgumentException) {
                Log.e("AppTrayPreferenceMgr", "Couldn't convert sort order preference")
            }
        }
        // Both preference fields are set under the same lock that the batch callback uses to clear
        // the flag.
        synchronized(preferences.mPreferenceLock) {
            preferences.mSortMode = sortMode
            preferences.mShouldOwnOrderBeSortedAlphabetically = sharedPreferences.getBoolean(
                    "preference_apptray_should_own_order_be_sorted_alphabetically",
                    preferences.mContext.resources.getBoolean(R.bool.sort_own_order_alphabetically))
        }
        val statisticsManager = mStatisticsManager
        // Statistics are loaded only once, and _isLoaded is set after the map is filled.
        if (!statisticsManager._isLoaded.get()) {
            val applicationStatistics = statisticsManager.storage.applicationStatistics
            if (applicationStatistics != null) {
                for (statisticsItem in applicationStatistics) {
                    statisticsManager.statisticsItems[StatisticsManager.StatisticsKey(statisticsItem)] = statisticsItem
                }
            }
            statisticsManager._isLoaded.set(true)
        }
        if (mBadgeManager != null) {
            mBadgeManager.mSonyBadgeManager.readFromStorage()
        }
        val items = mStorage.getPageViewItems(mPageViewName)
        loadFolders(items)
        return items
    }

    /**
     * Preferences are stored along with the items and the current cell count.
     */
    override fun doStoreModel(
        items: MutableList<Item?>?,
        nonPersistentItems: MutableList<Item?>?
    ) {
        mPreferences.store()
        mStorage.syncPageViewItems(mPageViewName, items, nonPersistentItems, mNumberOfCellsOnPage)
    }

    /**
     * Only the position is checked against the cell count; any page number passes.
     */
    override fun isWithinBounds(location: ItemLocation): Boolean {
        return location.position < mNumberOfCellsOnPage
    }

    /**
     * Sorts by the loaded resources and fills cells in order, so with 20 cells index 45 goes to
     * page 2 position 5. A cell count of 0 would make the division throw.
     */
    private fun sortAlphabeticallyAndUpdateModel() {
        val resourceMap: Map<Item, ResourceItem> = mResourceHandler.resources
        Collections.sort(mItems, AppComparators.getAlphabeticalComparator(resourceMap))
        var i = 0
        while (i < mItems.size) {
            val location = mItems[i].mLocation
            location.position = i % mNumberOfCellsOnPage
            location.page = i / mNumberOfCellsOnPage
            i++
        }
        updateModel(emptyList())
    }

    /**
     * An install started by the user is appended and laid out at once; any other install is placed
     * through the customized-location lookup.
     */
    override fun onInstallStarted(session: PackageInstallerHandler.InstallSession) {
        val promiseItem = PromiseItem(session)
        if (session.isStartedByUser) {
            addItemLast(promiseItem)
            updateModel(emptyList())
        } else {
            insertOnCustomizedLocation(promiseItem)
        }
    }

    /**
     * If the lookup yields a folder, the item joins the first top-level folder with the same name,
     * matched by name and not by id. If no such folder exists or the result is not a folder, the
     * item is appended, synced and laid out.
     */
    private fun insertOnCustomizedLocation(item: Item) {
        val customization = AppTrayCustomization(mContext, mPackageHandler, mFolderManager, mStorage)
        CustomizedLocationFinder.findLocation(item.packageName, customization) { location: Item? ->
            if (location is FolderItem) {
                for (topLevelItem in mItems) {
                    if (topLevelItem is FolderItem && topLevelItem.mName == location.mName) {
                        mFolderManager.addItem(topLevelItem, item)
                        syncFolder(topLevelItem)
                        return@findLocation
                    }
                }
            }
            addItemLast(item)
            val replaceableItems = ArrayList<Item>()
            syncItem(item, replaceableItems)
            updateModel(replaceableItems)
        }
    }

    /**
     * Walks the folders in order and removes activity items duplicated inside a folder or found in
     * an earlier folder. Then it removes top-level activities that repeat an earlier entry or any
     * folder item. Only successful top-level removals are queued for replacement, and only
     * top-level duplicates make the result true.
     */
    private fun removeDuplicateItems(needsReplacement: MutableList<Item>): Boolean {
        val duplicateCheckList = ArrayList<Item>()
        for (item in mItems) {
            if (item is FolderItem) {
                val folderItems = mFolderManager.getFolderItems(item)
                val duplicateFolderItems = findDuplicateActivityItems(folderItems, duplicateCheckList)
                for (duplicateFolderItem in duplicateFolderItems) {
                    val folderItemId = duplicateFolderItem.mUniqueId
                    mFolderManager.removeFolderItem(item, folderItemId)
                }
                duplicateCheckList.addAll(folderItems)
            }
        }
        val duplicateItems = findDuplicateActivityItems(mItems, duplicateCheckList)
        for (duplicateItem in duplicateItems) {
            val indexOfDuplicate = duplicateItem
            if (removeItem(indexOfDuplicate)) {
                needsReplacement.add(indexOfDuplicate)
            }
        }
        // Return whether or not duplicates were found.
        return !duplicateItems.isEmpty()
    }

    companion object {

        /**
         * Keeps the first occurrence by equals. Non-activity items are recorded for later checks
         * but are never flagged.
         */
        private fun findDuplicateActivityItems(
            items: List<Item>,
            duplicateCheckList: List<Item>
        ): List<Item> {
            val foundDuplicates: MutableList<Item> = ArrayList()
            val checkedItems = ArrayList<Item>()
            for (item in items) {
                if (item is ActivityItem && isItemDuplicate(item, checkedItems, duplicateCheckList)) {
                    foundDuplicates.add(item)
                    continue
                }
                checkedItems.add(item)
            }

            return foundDuplicates
        }

        private fun isItemDuplicate(check: Item, items: List<Item>, duplicateCheckList: List<Item>): Boolean {
            val containsDuplicate = items.contains(check) || duplicateCheckList.contains(check)
            if (containsDuplicate) {
                Log.e(TAG, "Found duplicate activity item: $check")
            }
            return containsDuplicate
        }

        private const val INVALID_INDEX = -1
        private const val TAG = "AppTrayModel"
    }

    /**
     * The listener and callback fields of the base model are filled from the create methods
     * overridden in this class.
     */
    init {
        mPreferences = AppTrayPreferenceManager(context)
        mOnPackagesLoadedListener = createOnPackagesLoadedListener()
        mOnPackageChangedListener = createOnPackageChangeListener()
        mOnResourceLoadedCallback = createResourceLoaderCallbacks()
    }
}
