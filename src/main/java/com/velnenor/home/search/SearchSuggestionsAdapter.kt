/*
 * Feeds a RecyclerView with the local part of search: at most one card or an out-of-box entry at
 * the top, a heading, and the local app results, while a separate online model adds its own
 * entries to the same mSearchEntries list. Construction starts a background task on the app's
 * single-thread executor that builds the module manager. Only when that task completes, and only
 * if the adapter is not destroyed, does the adapter register for cache updates and create the
 * online model. updateLocalItems rebuilds the local section in place, sends item-level
 * notifications for the top rows and a full refresh for result changes. The NotifyContainerChanged
 * callbacks pass the online model's changes on to RecyclerView.
 */
package com.velnenor.home.search

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.support.v7.widget.RecyclerView

import com.sonyericsson.home.R
import com.velnenor.home.HomeApplication
import com.velnenor.home.search.entry.HeadingEntry
import com.velnenor.home.search.entry.LocalOutOfBoxEntry
import com.velnenor.home.search.entry.PersonalizeCardEntry
import com.velnenor.home.search.entry.SearchEntry.Type.LOCAL_APP_SEARCH_RESULT
import com.velnenor.home.search.entry.SearchEntry.Type.LOCAL_HEADING
import com.velnenor.home.search.entry.SearchEntry.Type.PERSONALIZE_CARD_LARGE
import com.velnenor.home.search.entry.SearchEntry.Type.PERSONALIZE_CARD_SMALL
import com.velnenor.home.search.entry.SearchEntry.Type.RECOMMENDATIONS_CARD
import com.velnenor.home.search.suggest.OnlineSuggestionsModel
import com.velnenor.home.settings.UserSettings

/**
 * This adapter presents local search suggestions, personalization and recommendation cards and
 * online suggestions. It also asynchronously loads the search modules.
 */
class SearchSuggestionsAdapter(
        @JvmField val context: Context,
        userSettings: UserSettings,
        private val suggestionsModel: SearchSuggestionsModel,
        searchableModelsWrapper: SearchableModelsWrapper,
        recyclerView: RecyclerView,
        columns: Int,
        maxSearchCount: Int,
        lineSpacing: Int,
        itemSpacing: Int
) : SearchAdapter(columns, maxSearchCount, userSettings, searchableModelsWrapper, recyclerView, lineSpacing, itemSpacing),
        NotifyContainerChanged, SearchableModelsWrapper.LocalSearchEntryCacheUpdateListener {
    /**
     * Set by onDestroy and checked when the background task completes, so a destroyed adapter
     * never registers listeners or creates the online model.
     */
    private var isDestroyed: Boolean = false
    /**
     * Null until the background load finishes and again after onDestroy; while it is null,
     * updateLocalItems skips every card decision.
     */
    private var moduleManager: SearchModuleManager? = null
    @JvmField var onlineSuggestionsModel: OnlineSuggestionsModel? = null
    /**
     * The single card kept at position 0: the small or large personalize card, or the
     * recommendations card. When present, it pushes the heading down to position 1.
     */
    private var personalizeCardEntry: PersonalizeCardEntry? = null
    /**
     * Present only while there are local results; when there are none and no card is shown, the
     * out-of-box entry takes position 0 instead.
     */
    private var localHeadingEntry: HeadingEntry? = null
    private var localOutOfBoxEntry: LocalOutOfBoxEntry? = null


    init {
        loadPersonalizationModules()
    }

    @SuppressLint("StaticFieldLeak")
    private fun loadPersonalizationModules() {
        object : AsyncTask<Void, Void, SearchModuleManager>() {

            override fun doInBackground(vararg params: Void) =
                SearchModuleManager(context)

            /**
             * Runs on the main thread after the manager has been built in the background.
             */
            override fun onPostExecute(searchModuleManager: SearchModuleManager) {
                if (!isDestroyed) {
                    moduleManager = searchModuleManager
                    // Cards depend on moduleManager, so this is the first pass of updateLocalItems
                    // that can add them; it runs now only if the suggestions have already loaded.
                    if (suggestionsModel.isLoaded) {
                        updateLocalItems()
                    }
                    // Registering only after the manager exists keeps cache updates from reaching
                    // updateLocalItems before cards can be chosen.
                    mSearchableModelsWrapper.setSearchSuggestionsUpdateListener(
                            this@SearchSuggestionsAdapter)
                    // The online model shares mSearchEntries and is given this adapter, so its
                    // changes come back through the NotifyContainerChanged methods below.
                    onlineSuggestionsModel =
                            if (UserSettings.isOnlineSuggestionsEnabled()) {
                                OnlineSuggestionsModel(context, mSearchEntries,
                                        this@SearchSuggestionsAdapter,
                                        HomeApplication.getPackageHandler(context))
                            } else {
                                null
                            }
                }
            }
        }.executeOnExecutor(HomeApplication.getSingleThreadExecutor())
    }

    /**
     * Updates the search modules and refreshes the local items if they changed.
     */
    fun updateSearchModules() {
        // Does nothing before the background load has produced a manager, or after onDestroy;
        // otherwise a true result from update() triggers a rebuild of the local rows.
        val moduleManager = moduleManager ?: return
        if (moduleManager.update()) {
            updateLocalItems()
        }
    }

    override fun onLocalSearchEntryCacheUpdate() {
        updateLocalItems()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Together, the flag, the cleared manager and the removed listener stop further rebuilds
        // from updateSearchModules and cache callbacks, and block a still-pending background task.
        isDestroyed = true
        moduleManager = null
        mSearchableModelsWrapper.setSearchSuggestionsUpdateListener(null)
        onlineSuggestionsModel?.onDestroy()
    }

    /**
     * Update the local part of the adapter.
     * Shows either a heading or the local out of box entry depending on if there are any
     * local shortcuts available.
     * Also adds either a heading for local shortcuts (if there are any shortcuts available).
     * If there are no shortcuts available the LocalOutOfBoxEntry will be shown instead.
     */
    private fun updateLocalItems() {
        // The number of local entries allowed is rows times columns, e.g. 2 rows in a 4-column
        // grid gives 8; the row count comes from a different resource when online suggestions are
        // on.
        val displayCount =
                if (UserSettings.isOnlineSuggestionsEnabled()) {
                    context.resources
                            .getInteger(R.integer.search_max_suggested_rows_online) *
                            numberOfColumns
                } else {
                    context.resources
                            .getInteger(R.integer.search_max_suggested_rows_offline) *
                            numberOfColumns
                }
        val localItems = suggestionsModel.getAvailableItems(displayCount)
        val localContent = localItems.isNotEmpty()
        var dataChanged = false
        // Local results have just appeared: any card or out-of-box entry at position 0 is removed,
        // the heading goes in at 0, and a small card may then be placed back above it.
        if (localContent && localHeadingEntry == null) {
            personalizeCardEntry?.let {
                mSearchEntries.remove(it)
                personalizeCardEntry = null
                notifyItemRemoved(0)
            }
            // The card is removed first, which moves the out-of-box entry to 0, so both removals
            // report position 0.
            localOutOfBoxEntry?.let {
                mSearchEntries.remove(it)
                localOutOfBoxEntry = null
                notifyItemRemoved(0)
            }

            val heading = context.getString(R.string.home_search_suggested_apps_header)
            val hint = context.getString(R.string.home_search_suggested_apps_header_hint)
            localHeadingEntry = HeadingEntry(LOCAL_HEADING, heading, true, hint)
            mSearchEntries.add(0, localHeadingEntry!!)
            notifyItemInserted(0)
            // Personalization takes priority over recommendations for the card placed above the
            // heading, and no card is added until a manager exists.
            if (moduleManager != null && personalizeCardEntry == null) {
                if (moduleManager!!.shouldShowPersonalizeCard()) {
                    personalizeCardEntry =
                            PersonalizeCardEntry(PERSONALIZE_CARD_SMALL)
                } else if (moduleManager!!.shouldShowRecommendationsCard()) {
                    personalizeCardEntry =
                            PersonalizeCardEntry(RECOMMENDATIONS_CARD)
                }
                personalizeCardEntry?.let {
                    mSearchEntries.add(0, it)
                    notifyItemInserted(0)
                }
            }
        } else if (!localContent) {
            // The heading sits at position 1 when a card is above it, otherwise at position 0.
            if (localHeadingEntry != null) {
                //hide heading
                val headingPosition = if (personalizeCardEntry != null) 1 else 0
                mSearchEntries.remove(localHeadingEntry!!)
                localHeadingEntry = null
                notifyItemRemoved(headingPosition)
            }
            // With no local results, the large personalize card is tried first and then
            // recommendations; an existing card is removed only when the manager wants neither.
            if (moduleManager != null) {
                //hide or show card based on search behavior
                //Add large card if needed
                if (personalizeCardEntry == null && moduleManager!!.shouldShowPersonalizeCard()) {
                    val card = PersonalizeCardEntry(PERSONALIZE_CARD_LARGE)
                    mSearchEntries.add(0, card)
                    notifyItemInserted(0)
                    personalizeCardEntry = card
                }
                //Recommendations
                else if (personalizeCardEntry == null &&
                        moduleManager!!.shouldShowRecommendationsCard()) {
                    val card = PersonalizeCardEntry(RECOMMENDATIONS_CARD)
                    mSearchEntries.add(0, card)
                    notifyItemInserted(0)
                    personalizeCardEntry = card
                } else if (personalizeCardEntry != null &&
                        !(moduleManager!!.shouldShowPersonalizeCard()) &&
                        !(moduleManager!!.shouldShowRecommendationsCard())) {
                    //Hide card
                    mSearchEntries.remove(personalizeCardEntry!!)
                    personalizeCardEntry = null
                    notifyItemRemoved(0)
                }
            }
            if (personalizeCardEntry == null && localOutOfBoxEntry == null) {
                //add out of box entry if there is neither a card nor an out of box entry yet
                val box = LocalOutOfBoxEntry()
                mSearchEntries.add(0, box)
                notifyItemInserted(0)
                localOutOfBoxEntry = box
            }
        }


        // Results go right after the heading: index 2 below a card, 1 otherwise. The loop only
        // runs with local content, when the heading is present.
        var index = if (personalizeCardEntry != null) {
            2
        } else {
            1
        }
        // All earlier result rows are dropped and then reinserted in the current order;
        // removeTypes reports whether any were removed, so a refresh still happens when the list
        // becomes empty.
        if (mSearchEntries.removeTypes(LOCAL_APP_SEARCH_RESULT)) {
            dataChanged = true
        }
        for (item in localItems) {
            // Items without a cached entry are skipped, so fewer than displayCount rows may be
            // inserted.
            val entry = mSearchableModelsWrapper.getSearchEntry(item) ?: continue
            mSearchEntries.add(index, entry)
            index++
            dataChanged = true
        }
        // A single full refresh covers both the removal and the inserts, because the positions of
        // individual results are not tracked.
        if (dataChanged) {
            notifyDataSetChanged()
        }
    }

    /**
     * An empty range sends no notification.
     */
    override fun itemRangeInserted(positionStart: Int, count: Int) {
        if (count > 0) {
            notifyItemRangeInserted(positionStart, count)
        }
    }

    override fun itemRangeRemoved(position: Int) {
        notifyItemRemoved(position)
    }

    override fun dataSetChanged() {
        notifyDataSetChanged()
    }

    override fun itemChanged(position: Int) {
        notifyItemChanged(position)
    }

    /**
     * Does nothing while online suggestions are disabled or before the background load has created
     * the model.
     */
    fun updateRecommendations() {
        onlineSuggestionsModel?.update()
    }

    /**
     * Tries to show the Facebook promotion, if there is an online suggestions model.
     */
    fun tryToShowFacebookPromotion() {
        onlineSuggestionsModel?.tryToShowFacebookPromotion()
    }

    companion object {
    }
}
