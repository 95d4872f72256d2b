/*
 * Maintains an in-memory index of launcher items for local search and ranks their labels against a
 * query. storeModel rebuilds one model's entries in the shared DataSet and fills label and icon
 * from the ResourceHandler. Entries whose resources arrive later are completed in
 * onResourceLoaded, which then notifies both update listeners. Queries are matched against
 * NFD-lowercased labels, with and without diacritical marks. mAreModelsStored gates later updates
 * and is reset by clearModel, which also unregisters the observers kept in the shared
 * sModelObservers map.
 */
package com.velnenor.home.search

import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.support.v4.util.ArrayMap
import com.velnenor.home.bitmap.ScalableBitmapDrawable
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.FolderItem
import com.velnenor.home.data.Item
import com.velnenor.home.data.ShortcutItem
import com.velnenor.home.model.Model
import com.velnenor.home.model.ModelObserver
import com.velnenor.home.model.ResourceHandler
import com.velnenor.home.model.ResourceItem
import com.velnenor.home.presenter.resource.IconResource
import com.velnenor.home.search.entry.LocalAppEntry
import java.lang.ref.WeakReference
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * Implements the resource-loaded callback that clearModel unregisters from mResourceHandler.
 */
class SearchAdapterHelper(@JvmField val mResourceHandler: ResourceHandler) : ResourceHandler.OnResourceLoadedCallback {
    @JvmField var mSearchSuggestionsUpdateListener: SearchableModelsWrapper.LocalSearchEntryCacheUpdateListener? = null
    @JvmField var mSearchResultUpdateListener: SearchableModelsWrapper.LocalSearchEntryCacheUpdateListener? = null

    @JvmField val mMainThreadHandler = Handler(Looper.getMainLooper())

    @JvmField val mDataSet = DataSet()

    /**
     * While false, onResourceLoaded and StoreModelRunnable leave the data set untouched;
     * clearModel sets it back to false.
     */
    @JvmField var mAreModelsStored = false

    // flags: 1 = activities, 2 = shortcuts, 4 = folders
    fun storeModel(model: Model, flags: Int) {
        // Drop every entry that came from this model, compared by identity through the weak parent
        // reference, so the rebuild below replaces them instead of adding to them.
        var entryIterator = mDataSet.mBackingMap.entries.iterator()

        while (entryIterator.hasNext()) {
            val key = entryIterator.next().key
            if (key.parentModel.get() === model) {
                entryIterator.remove()
            }
        }

        val entriesToAdd = arrayListOf<LocalAppEntry>()

        val items = model.items
        val addActivities = flags and 1 != 0
        val addShortcuts = flags and 2 != 0
        val addFolderItemFolders = flags and 4 != 0

        for (item in items) {
            // Folder contents are always scanned; flag 4 only decides whether the folder itself
            // becomes an entry. Items inside a folder are passed that folder as their parent.
            if (item is FolderItem) {
                if (addFolderItemFolders) {
                    val folderEntry = LocalAppEntry(model, item, null)
                    entriesToAdd.add(folderEntry)
                }

                val folderContent = model.getFolderItems(item)
                if (folderContent != null) {
                    for (folderItem in folderContent) {
                        addItemToSearchEntriesIfPossible(
                                model, folderItem, item, addActivities, addShortcuts, entriesToAdd
                        )
                    }
                }
            } else {
                addItemToSearchEntriesIfPossible(
                        model, item, null, addActivities, addShortcuts, entriesToAdd
                )
            }
        }

        // Entries whose label and bitmap are not both available yet are still stored;
        // onResourceLoaded fills them in later.
        for (entry in entriesToAdd) {
            addResourcesToSearchEntry(
                    entry, mResourceHandler.getResource(entry.modelItem)
            )

            // The map keys each entry to itself, so put returns an equal entry already stored, if
            // any. In that case the new entry takes over its suggestionId; otherwise it draws the
            // next id from the counter shared by all helper instances.
            val oldEntry = mDataSet.mBackingMap.put(entry, entry)

            if (oldEntry == null) {
                entry.suggestionId = sIdCounter.getAndIncrement()
            } else {
                entry.suggestionId = oldEntry.suggestionId
            }
        }
    }

    private fun addItemToSearchEntriesIfPossible(
            model: Model,
            item: Item,
            folder: FolderItem?,
            addActivities: Boolean,
            addShortcuts: Boolean,
            entriesToAdd: ArrayList<LocalAppEntry>
    ) {
        // Activities need flag 1; shortcuts need flag 2 and must not be launcher shortcuts.
        if (item is ActivityItem && addActivities) {
            entriesToAdd.add(LocalAppEntry(model, item, folder))
        } else if (item is ShortcutItem && addShortcuts && !item.isLauncherShortcut()) {
            val label = item.mLabel
            val intent = item.intent
            val component = intent?.component

            // Skip shortcuts that duplicate an entry with the same label and component
            val alreadyExists = label != null && component != null && mDataSet.getData().any {
                label == it.mLabel && component == it.modelItem?.intent?.component
            }

            if (!alreadyExists) {
                entriesToAdd.add(LocalAppEntry(model, item, folder))
            }
        }
    }

    /**
     * The observer map lives in the companion object, so this detaches every observer in it, not
     * just ones tied to this instance.
     */
    fun clearModel() {
        mDataSet.mBackingMap.clear()

        for ((modelObserver, modelRef) in sModelObservers) {
            val model = modelRef.get()
            model?.removeModelObserver(modelObserver)
        }

        sModelObservers.clear()

        mResourceHandler.removeOnResourceLoadedCallback(this)
        mAreModelsStored = false
    }

    fun notifySearchUpdateListeners() {
        mSearchSuggestionsUpdateListener?.onLocalSearchEntryCacheUpdate()
        mSearchResultUpdateListener?.onLocalSearchEntryCacheUpdate()
    }

    /**
     * Listeners are notified only when the resource supplied both a label and a bitmap, since
     * otherwise the entry is unchanged.
     */
    override fun onResourceLoaded(item: Item, resource: ResourceItem?) {
        if (mAreModelsStored) {
            val entry = getSearchEntry(item)
            if (entry != null) {
                val addedResource = addResourcesToSearchEntry(entry, resource)
                if (addedResource) {
                    notifySearchUpdateListeners()
                }
            }
        }
    }

    fun containsItem(item: Item): Boolean {
        return getSearchEntry(item) != null
    }

    /**
     * Linear scan comparing model items with equals; returns the first match or null.
     */
    fun getSearchEntry(item: Item): LocalAppEntry? {
        mDataSet.getData().forEach {
            if (it.modelItem == item) {
                return it
            }
        }

        return null
    }

    /**
     * Appends each matching entry to matchingEntries and sets its searchPriority, lower being
     * better: 0 for a label prefix, 1 for a prefix once accents are stripped, 2i or 2i+1 for the
     * same tests on word i, Int.MAX_VALUE for a substring. An empty query matches every entry at
     * 0. Query "café" against label "Cafe" fails the first test because the query keeps its
     * combining accent, but both fold to "cafe", giving 1.
     */
    fun getSearchEntriesFromQueryFoundInLabelTokens(query: String, matchingEntries: ArrayList<LocalAppEntry>) {
        val normalizedQuery = normalizeString(query)
        val foldedQuery = removeDiacriticals(normalizedQuery)

        for (entry in mDataSet.getData()) {
            val normalizedLabel = normalizeString(entry.mLabel)
            val foldedLabel = removeDiacriticals(normalizedLabel)

            var isMatchingEntry = false

            if (normalizedLabel.startsWith(normalizedQuery)) {
                isMatchingEntry = true
                entry.searchPriority = 0
            }

            if (!isMatchingEntry && foldedLabel.startsWith(foldedQuery)) {
                isMatchingEntry = true
                entry.searchPriority = 1
            }

            if (!isMatchingEntry) {
                val labelWords = SPLIT_PATTERN.split(normalizedLabel)
                val foldedWords = SPLIT_PATTERN.split(foldedLabel)
                var foldedPrioValue = 3
                var prioValue = 2

                // Word 0 begins at the start of the label, which the whole-label tests already
                // cover, so the loop starts at 1 and runs no times for one-word labels. For "my
                // foo bar" and query "bar", word 1 fails, prioValue becomes 4, and word 2 matches
                // with 4.
                for (i in 1..Math.min(labelWords.size, foldedWords.size) - 1) {
                    if (labelWords[i].startsWith(normalizedQuery)) {
                        isMatchingEntry = true
                        entry.searchPriority = prioValue
                    }

                    prioValue += 2

                    if (!isMatchingEntry && foldedWords[i].startsWith(foldedQuery)) {
                        isMatchingEntry = true
                        entry.searchPriority = foldedPrioValue
                    }

                    foldedPrioValue += 2

                    if (isMatchingEntry) {
                        break
                    }
                }
            }

            // A match anywhere in the unfolded label ranks after every prefix match.
            if (!isMatchingEntry && normalizedLabel.contains(normalizedQuery)) {
                isMatchingEntry = true
                entry.searchPriority = Int.MAX_VALUE
            }

            if (isMatchingEntry) {
                matchingEntries.add(entry)
            }
        }
    }

    /**
     * Keys map to themselves so put hands back the stored equal entry; getData returns the map's
     * key view, not a copy.
     */
    class DataSet {
        @JvmField val mBackingMap = ArrayMap<LocalAppEntry, LocalAppEntry>()

        fun getData(): Set<LocalAppEntry> {
            return mBackingMap.keys
        }
    }

    /**
     * Runs mAction at once on a whole-model change but debounces item changes: each cancels the
     * pending run and reposts it, so changes arriving 30 ms apart trigger one run 100 ms after the
     * last.
     */
    class DelayedModelObserver(
            private val mHandler: Handler,
            private val mAction: Runnable) : ModelObserver {

        private val mDelay: Long = 100

        override fun onModelChanged() {
            mAction.run()
        }

        override fun onModelItemChanged(item: Item) {
            mHandler.removeCallbacks(mAction)
            mHandler.postDelayed(mAction, mDelay)
        }

        override fun onModelOrderChanged() {
            // Let's ignore this for the search result data set
        }
    }

    companion object {
        private val REMOVE_DIACRITICALS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
        /**
         * Words are split on runs of whitespace, Unicode space characters or hyphens, so "wi-fi
         * settings" gives three words.
         */
        private val SPLIT_PATTERN = Pattern.compile("[\\s\\p{javaSpaceChar}-]+")

        /**
         * Models are held weakly; if one is already collected, clearModel only drops its observer.
         */
        @JvmField val sModelObservers = ArrayMap<ModelObserver, WeakReference<Model>>()

        private val sIdCounter = AtomicInteger(1)

        /**
         * Returns true and overwrites label, centered icon and badge only for an IconResource with
         * both label and bitmap; anything else, including null, leaves the entry as it is.
         */
        private fun addResourcesToSearchEntry(entry: LocalAppEntry, resourceItem: ResourceItem?): Boolean {
            if (resourceItem is IconResource) {
                val label = resourceItem.label
                val bitmap = resourceItem.bitmap

                if (label != null && bitmap != null) {
                    entry.mLabel = label
                    entry.icon = ScalableBitmapDrawable(bitmap, Matrix.ScaleToFit.CENTER)
                    entry.mBadgeData = resourceItem.badgeData
                    return true
                }
            }

            return false
        }

        /**
         * Null becomes empty. NFD splits accented letters into base letter plus combining mark,
         * which removeDiacriticals then strips; lowercasing uses the default locale.
         */
        private fun normalizeString(original: String?): String {
            var person = original
            if (person == null) {
                person = ""
            }

            return Normalizer.normalize(person, Normalizer.Form.NFD).lowercase(Locale.getDefault())
        }

        private fun removeDiacriticals(original: String?): String {
            val person = original ?: ""
            return REMOVE_DIACRITICALS_PATTERN.matcher(person).replaceAll("")
        }
    }
}
