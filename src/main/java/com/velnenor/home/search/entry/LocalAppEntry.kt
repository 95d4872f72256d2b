/*
 * Wraps a model item as a local-app search result and holds the model only weakly. Two entries are
 * equal and hash alike whenever their items are equal, so duplicates collapse in sets.
 * PriorityComparator sorts by ascending searchPriority, then by label.
 */
package com.velnenor.home.search.entry

import android.graphics.drawable.Drawable
import com.velnenor.home.data.FolderItem
import com.velnenor.home.data.Item
import com.velnenor.home.model.Model
import java.lang.ref.WeakReference
import java.text.Collator

/**
 * Search entry for a local app.
 */
class LocalAppEntry(model: Model, @JvmField val modelItem: Item,
                    private val associatedFolderItem: FolderItem?) :
        SearchEntry(SearchEntry.Type.LOCAL_APP_SEARCH_RESULT, "") {

    @JvmField var icon: Drawable? = null

    @JvmField var suggestionId = -1

    /**
     * Lower values sort first; the MAX_VALUE default puts entries with no priority last.
     */
    var searchPriority = Integer.MAX_VALUE

    val parentModel: WeakReference<Model> = WeakReference(model)

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        // Entries of different runtime classes are never equal.
        if (javaClass != other?.javaClass) {
            return false
        }

        val localAppEntry = other as LocalAppEntry

        return modelItem == localAppEntry.modelItem
    }

    override fun hashCode(): Int {
        return modelItem.hashCode()
    }

    /**
     * Compares two local app entries according to their priority.
     */
    class PriorityComparator : Comparator<LocalAppEntry> {
        private val mCollator: Collator

        init {
            mCollator = Collator.getInstance()
            mCollator.strength = Collator.TERTIARY
        }

        override fun compare(a: LocalAppEntry, b: LocalAppEntry): Int {
            // For example, with a at 5 and b at 3 this returns 1, so b sorts first.
            if (a.searchPriority > b.searchPriority) {
                return 1
            } else if (b.searchPriority > a.searchPriority) {
                return -1
            }
            // Equal priorities fall back to locale-aware label order, where TERTIARY strength also
            // tells case and accents apart.
            return mCollator.compare(a.label, b.label)
        }
    }
}
