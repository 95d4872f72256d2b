package com.velnenor.home.statistics

import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.Item
import com.velnenor.home.data.ShortcutItem
import com.velnenor.home.model.OnPackageChangeListener
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.ShortcutKey
import com.velnenor.home.storage.Storage
import com.velnenor.home.storage.StorageManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Class for storing and reading statistics.
 *
 * Statistics is separated from [Item] to keep the [Item]s
 * data separated and not mixing display information and statistics.
 */
class StatisticsManager(
        val storage: Storage,
        val packageHandler: PackageHandler
) {

    /**
     * Keyed by package, class and user. Entries are created on launch and dropped when their
     * package changes or is removed.
     */
    val statisticsItems = ConcurrentHashMap<StatisticsKey, StatisticsItem>()
    val statisticsObservers = ArrayList<StatisticsObserver>()
    val _isLoaded = AtomicBoolean()
    private var packageChangeListener: OnPackageChangeListener = object : OnPackageChangeListener {
        override fun onPackageAdded(packageName: String?, user: UserHandle?) {
        }

        override fun onPackageChanged(packageName: String, user: UserHandle) {
            // Only activities that are still visible are kept. If none are visible, nothing is
            // removed and all stats for the package stay.
            val activities = packageHandler.getVisibleActivityItemSet(packageName, user)
            if (activities.isNotEmpty()) {
                removeStatisticsData(packageName, user, activities.map { it.className })
            }
        }

        override fun onPackageRemoved(packageName: String, user: UserHandle) {
            // Start removing of statistics items
            val itemsToBeRemoved = ArrayList<StatisticsKey>()
            // Matching keys are collected first and removed afterwards, so the map is not changed
            // while its keys are being walked.
            for (keyItem in statisticsItems.keys) {
                if (keyItem.packageName == packageName && keyItem.user == user) {
                    itemsToBeRemoved.add(keyItem)
                }
            }

            for (keyItem in itemsToBeRemoved) {
                statisticsItems.remove(keyItem)
            }

            // The in-memory entries are already gone before the storage delete is queued, so
            // readers never see stats for a removed package.
            this@StatisticsManager.doAsyncStorage {
                storage.deleteStatistics(packageName, user)
            }
        }

        override fun onPackagesAvailable(packageNames: Array<String>?, user: UserHandle?) {
        }

        override fun onPackagesUnavailable(packageNames: Array<String>?, user: UserHandle?) {
        }

        override fun onPackagesSuspended(packageNames: Array<String>?, user: UserHandle?) {
        }

        override fun onPackagesUnsuspended(packageNames: Array<String>?, user: UserHandle?) {
        }

        override fun onShortcutsDeleted(ids: ArrayList<ShortcutKey>?) {
        }

        override fun onWidgetsAdded(packageName: String?, user: UserHandle?) {
        }
    }

    init {
        // Package callbacks are delivered on the main thread.
        packageHandler.addOnPackageChangeListener(packageChangeListener, Handler(Looper.getMainLooper()))
    }

    private fun incrementStartCount(packageName: String, className: String, user: UserHandle) {
        val key = StatisticsKey(packageName, className, user)
        // Reuses the existing entry or creates and stores a new one. The check and the insert are
        // separate steps, not one atomic update.
        val item = statisticsItems[key] ?: StatisticsItem(packageName, className, user).also { statisticsItems[key] = it }
        item.startCount++
        doAsyncStorage {
            storage.insertStatisticsItem(item)
        }
        for (observer in statisticsObservers) {
            observer.onStatisticsItemChanged()
        }
    }

    /**
     * Increments the number of launches of [Item].
     *
     * @param item The item that is launched.
     */
    fun incrementStartCount(item: Item) {
        when (item) {
            is ActivityItem -> incrementStartCount(item.packageName, item.className, item.user)
            is ShortcutItem -> {
                item.run {
                    if (packageName != null && className != null) {
                        // Shortcuts count only when they have both a package and a class and are
                        // launcher shortcuts. Other shortcuts are never counted.
                        if (item.isLauncherShortcut) {
                            incrementStartCount(packageName!!, className!!, user)
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all statistics associated with provided package name and user,
     * that is not in list.
     *
     * @param packageName The package name of items to remove.
     * @param user The [UserHandle] of items to remove.
     * @param activityNames Class names of activities not to remove
     */
    fun removeStatisticsData(packageName: String, user: UserHandle, activityNames: List<String>) {
        // This filter makes a separate map, so the later storage delete works on exactly the
        // removed items. Example: with stats for A, B and C and activityNames = [A], B and C are
        // removed.
        val itemsToRemove = statisticsItems
            .filter { entry ->
                entry.key.packageName == packageName && entry.key.user == user &&
                        !activityNames.contains(entry.key.className)
            }

        for (item in itemsToRemove.keys) {
            statisticsItems.remove(item)
        }

        doAsyncStorage {
            for (item in itemsToRemove.values) {
                storage.deleteStatisticsItem(item)
            }
        }
    }

    /**
     * Interface for notification when statistics changes.
     */
    interface StatisticsObserver {

        /**
         * Called when the data of a [StatisticsItem] is changed.
         */
        fun onStatisticsItemChanged()
    }

    /**
     * Equality uses all three fields, so the same class under a different user is a separate key.
     */
    data class StatisticsKey(val packageName: String,
                             val className: String,
                             val user: UserHandle?) {

        constructor(statisticsItem: StatisticsItem) : this(statisticsItem.packageName, statisticsItem.className, statisticsItem.user)

    }

    companion object {

        /**
         * @param task the tasks to be executed on a background thread
         * @return a reference to the [Future] that is returned from the executor
         */
        @JvmStatic
        fun <T> T.doAsyncStorage(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> =
            doAsync(exceptionHandler = trackingExceptionHandler, executorService = StorageManager.getStorageExecutor(), task = task)

        /**
         * @param item the item to get the number of starts for
         * @return the number of starts of the item, or -1 if it is not an [ActivityItem]
         */
        @JvmStatic
        fun getStartCount(
            item: Item,
            statisticsItems: Map<StatisticsKey, StatisticsItem>
        ): Int {
            if (item is ActivityItem) {
                return getStartCount(
                    item.packageName,
                    item.className,
                    item.user,
                    statisticsItems
                )
            }
            // -1 means the item type is not counted. This is different from 0, which means no
            // launches are recorded.
            return -1
        }

        fun getStartCount(
            packageName: String,
            className: String,
            user: UserHandle,
            statisticsItems: Map<StatisticsKey, StatisticsItem>
        ): Int {
            val key = StatisticsKey(packageName, className, user)
            val item = statisticsItems[key]
            return item?.startCount ?: 0
        }
    }
}
