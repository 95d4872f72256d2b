/*
 * Keeps the app tray adapter's items ordered by the active sort mode. Model callbacks and a
 * statistics observer registered during construction all call sort. sort builds a sorted and
 * possibly filtered list from the adapter's original items, compares it with them, and hands it to
 * the adapter only if something differs. Each caller uses sort's return value to choose which
 * change notification to send.
 */
package com.velnenor.home.apptray

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.velnenor.home.FragmentHandler
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.Item
import com.velnenor.home.model.AppComparators
import com.velnenor.home.model.InstallTimeComparator
import com.velnenor.home.model.MostUsedComparator
import com.velnenor.home.model.ModelObserver
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.ResourceHandler
import com.velnenor.home.statistics.StatisticsManager
import com.velnenor.home.statistics.StatisticsManager.StatisticsObserver
import com.velnenor.home.storage.StorageManager
import java.util.Collections

@Suppress("DEPRECATION")
class AppTraySorter(
        context: Context,
        @JvmField val mModel: AppTrayModel,
        @JvmField val mAdapter: AppTrayAdapter,
        private val mResourceHandler: ResourceHandler,
        private val mPackageHandler: PackageHandler,
        private val mFragmentHandler: FragmentHandler
) : ModelObserver {

    /**
     * Statistics callbacks are reposted through this handler, so sorting and adapter notification
     * run on the main looper.
     */
    internal val mMainThreadHandler = Handler(Looper.getMainLooper())

    @JvmField val mPreferences: AppTrayPreferenceManager = mModel.mPreferences

    internal val mStatisticsManager: StatisticsManager = StorageManager.getStatistics(
        context, mPackageHandler)

    internal val mStatisticsObserver: StatisticsObserver

    init {
        // Registered in the manager's observer list as soon as the sorter is built, so any later
        // statistics change reaches this sorter.
        mStatisticsObserver = object : StatisticsObserver {
            override fun onStatisticsItemChanged() {
                // Usage counts only affect order in most-used mode, so other modes ignore the
                // event. The posted block reads sortMode again when it runs.
                if (sortMode == AppTrayPreferenceManager.SortMode.MOST_USED) {
                    mMainThreadHandler.post {
                        val hasChangedOrder = sort(sortMode)
                        if (hasChangedOrder) {
                            mAdapter.mObservable.notifyContentChanged()
                        }
                    }
                }
            }
        }
        mStatisticsManager.statisticsObservers.add(mStatisticsObserver)
    }

    val sortMode: SortMode
        get() {
            // Multi-window mode forces most-used order whatever the stored preference says.
            if (mFragmentHandler.isHomeInMultiWindowMode()) {
                return SortMode.MOST_USED
            } else {
                return mPreferences.sortMode
            }
        }

    /**
     * Sorts the current page.

     * @param sortMode  The selected sort mode.
     * *
     * @return True if something is changed. False otherwise.
     */
    fun sort(sortMode: SortMode): Boolean {
        val sorted: Boolean
        // This read-only view is both the sort input and the baseline that decides whether
        // anything changed.
        val modelItems = Collections.unmodifiableList(mAdapter.mOriginalItems)
        val toAdapter: MutableList<Item>

        when (sortMode) {
            // These modes build a new ordered list. Any other mode keeps the model's own item
            // order.
            SortMode.ALPHABETICAL, SortMode.MOST_USED, SortMode.RECENTLY_INSTALLED,
            SortMode.WORK -> {
                sorted = true
                // Extract only the non-folder items.
                toAdapter = mModel.getActivityAndPromiseItems(modelItems).toMutableList()
                val comparator: Comparator<Item>?

                when (sortMode) {
                    SortMode.MOST_USED -> {
                        // Copies the statistics into a snapshot map, so the comparator sees fixed
                        // counts for the whole sort. Ties are handed to the alphabetical
                        // comparator.
                        val statisticsItems = HashMap(mStatisticsManager.statisticsItems)
                        comparator = MostUsedComparator(statisticsItems, AppComparators.getAlphabeticalComparator(mResourceHandler.resources))
                    }
                    SortMode.RECENTLY_INSTALLED -> {
                        val installTimes = mPackageHandler.installTimes
                        comparator = InstallTimeComparator(installTimes, AppComparators.getAlphabeticalComparator(mResourceHandler.resources))
                    }
                    else -> {
                        comparator = AppComparators.getAlphabeticalComparator(mResourceHandler.resources)
                    }
                }

                // Collections.sort is stable, so items the comparator treats as equal keep their
                // relative order.
                Collections.sort(toAdapter, comparator)
                // Runs after sorting, so removing items does not disturb the order of those that
                // remain. Its return value is not used.
                filterItemsIfNeeded(toAdapter, sortMode)
            }
            else -> {
                sorted = false
                // Unsorted mode hands the model's list to the adapter as it is, and item locations
                // are compared.
                toAdapter = mModel.getItems()
            }
        }

        var hasChangedOrder = true
        val nbrApps = mModel.mNumberOfCellsOnPage

        // The adapter is left alone only when the page size is unchanged and the lists match. For
        // example, identical items with the page size going from 20 to 24 still trigger
        // setModelItems.
        if (nbrApps == mAdapter.mPagedList.mMaxPageSize && compareLists(toAdapter, modelItems, sorted)) {
            hasChangedOrder = false
        }

        if (hasChangedOrder) {
            mAdapter.setModelItems(toAdapter, nbrApps, sorted)
        }
        return hasChangedOrder
    }

    /**
     * Applies filtering for work apps if the current sort mode is work.

     * @param items    The items to potentially filter from.
     * *
     * @param sortMode The sort mode
     * *
     * @return true if items were removed
     */
    private fun filterItemsIfNeeded(items: MutableList<Item>, sortMode: SortMode): Boolean {
        // Only work mode builds a removal list. It drops every non-activity item and every
        // activity item that is not a work app. Other modes return false with the list untouched.
        var removed: MutableList<Item>? = null

        // Filter based on sortMode
        when (sortMode) {
            SortMode.WORK -> {
                removed = ArrayList(items.size)
                for (item in items) {
                    if (item is ActivityItem) {
                        if (!mPackageHandler.isWorkActivityItem(item)) {
                            removed.add(item)
                        }
                    } else {
                        removed.add(item)
                    }
                }
            }
            else -> {
            }
        }

        // If there are any items to be removed, filter based on that
        var removedAny = false
        if (removed != null) {
            // removeAll matches by equals, so every equal copy of a removed item is also dropped.
            items.removeAll(removed)
            removedAny = !removed.isEmpty()
        }

        return removedAny
    }

    override fun onModelChanged() {
        // Always notifies, even when sort reports no change, because the model as a whole has
        // changed.
        sort(sortMode)
        mAdapter.mObservable.notifyContentChanged()
    }

    override fun onModelItemChanged(item: Item) {
        when (sortMode) {
            // In sorted modes a changed item may move. A new order triggers a full content
            // notification; otherwise only that item is refreshed.
            SortMode.ALPHABETICAL, SortMode.MOST_USED, SortMode.RECENTLY_INSTALLED, SortMode.WORK -> {
                val hasChangedOrder = sort(sortMode)
                if (hasChangedOrder) {
                    mAdapter.mObservable.notifyContentChanged()
                } else {
                    mAdapter.onModelItemChanged(item)
                }
            }
            else -> mAdapter.onModelItemChanged(item)
        }
    }

    override fun onModelOrderChanged() {
        // Sends an order notification only when sort actually replaced the adapter's items.
        val hasChangedOrder = sort(sortMode)
        if (hasChangedOrder) {
            mAdapter.mObservable.notifyPageItemOrderChanged()
        }
    }

    companion object {
        /**
         * Compares if two lists are equal.

         * @param list1       List one to compare.
         * *
         * @param list2       List two to compare.
         * *
         * @param orderIsSet  If true, location in the lists will not be compared. If false, the item locations are compared as well.
         * *
         * @return True if they are the same. False otherwise.
         */
        private fun compareLists(list1: List<Item>, list2: List<Item>, orderIsSet: Boolean): Boolean {
            // Compares position by position. Equal contents in a different order count as
            // different.
            if (list1.size != list2.size) {
                return false
            }
            for (i in list1.indices) {
                val item1 = list1[i]
                val item2 = list2[i]
                if (item1 != item2) {
                    return false
                }
                // For example, with orderIsSet false, equal items at the same index but with
                // different mLocation make the lists unequal.
                if (!orderIsSet && item1.mLocation != item2.mLocation) {
                    return false
                }
            }
            return true
        }
    }
}
