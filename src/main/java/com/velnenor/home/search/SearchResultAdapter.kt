package com.velnenor.home.search

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.velnenor.globalsearch.GlobalSearch
import com.velnenor.globalsearch.OnGlobalSearchCompletedCallback
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.search.entry.GenericSearchButtonEntry
import com.velnenor.home.search.entry.HeadingEntry
import com.velnenor.home.search.entry.LoadingEntry
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.settings.UserSettings
import com.sonyericsson.home.R
import kotlin.LazyThreadSafetyMode

/**
 * Contains local application items, contacts, messages, Google Play
 * button, and Search on the web button for the search results.
 */
internal class SearchResultAdapter
/**
 * Constructor.
 *
 * @param context The Context to be used.
 * @param widthPixels The width of the view which the search results will be displayed in.
 * @param heightPixels The height of the view which the search results will be displayed in.
 * @param userSettings The user settings.
 * @param searchableAppsWrapper The SearchableModelsWrapper to get app entries.
 * @param recyclerView The RecyclerView showing the search results.
 * @param searchCellWidth The width of a cell in the recycler view.
 * @param searchCellHeight The height of a cell in the recycler view.
 */
(context: Context, widthPixels: Int,
 heightPixels: Int, userSettings: UserSettings,
 searchableAppsWrapper: SearchableModelsWrapper, recyclerView: RecyclerView,
 searchCellWidth: Int, searchCellHeight: Int
) : SearchAdapter
(widthPixels, heightPixels, userSettings, searchableAppsWrapper, recyclerView, searchCellWidth,
        searchCellHeight),
    SearchableModelsWrapper.LocalSearchEntryCacheUpdateListener {

    val contactsHeaderText = context.getString(R.string.home_search_contacts_header)
    val messagesHeaderText = context.getString(R.string.home_search_messages_header)

    /**
     * Check if Google Play is installed and enabled
     */
    private val isGooglePlayPackageInstalled = PackageHandler.isGooglePlayPackageInstalledAndEnabled(context)

    private val googleEntryIcon = context.getDrawable(R.drawable.ic_shop_20dp)!!
    private val searchWebEntryIcon = context.getDrawable(R.drawable.ic_search_20dp)!!

    private val googleEntryText = context.getString(R.string.google_play_button_txt)
    private val searchWebEntryText = context.getString(R.string.search_web_button_txt)

    // One shared instance is reused, so setSearchText updates the existing button.
    // LazyThreadSafetyMode.NONE does no locking, so first access must not race.
    internal val googlePlayEntry by lazy(LazyThreadSafetyMode.NONE) {
        GenericSearchButtonEntry(googleEntryText, googleEntryIcon, SearchEntry.Type.SEARCH_ON_GOOGLE_PLAY_BUTTON)
    }

    private val searchWebEntry by lazy(LazyThreadSafetyMode.NONE) {
        GenericSearchButtonEntry(
            searchWebEntryText,
            searchWebEntryIcon,
            SearchEntry.Type.SEARCH_ON_WEB_BUTTON
        )
    }

    private var previousQuery: String = ""

    /**
     * The global search API wrapper.
     */
    private val globalSearchApi = GlobalSearch()

    /**
     * The search module manager.
     */
    private val searchModuleManager = SearchModuleManager(context)

    /**
     * The handler to use for posting on main thread.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    /**
     * @see .addLoadingIndicatorAndNotifyWithDelay
     */
    private val showLoadingIndicator = Runnable {
        // The loading entry is appended only when more than two entries are already present;
        // otherwise the runnable does nothing and triggers no notify.
        if (mSearchEntries.count > 2) {
            mSearchEntries.add(LoadingEntry())
            notifyDataSetChanged()
        }
    }

    init {
        searchableAppsWrapper.setSearchResultUpdateListener(this)
    }

    /**
     * Should be called when the adapter is destroyed to handle cleanup.
     */
    override fun onDestroy() {
        // The pending indicator runnable is removed so the handler cannot run it after
        // destruction.
        mainThreadHandler.removeCallbacks(showLoadingIndicator)
        mSearchableModelsWrapper.setSearchResultUpdateListener(null)
        globalSearchApi.cancelOngoingSearchTask()
        super.onDestroy()
    }

    /**
     * Update the adapter with the search result.
     *
     * @param queryText The query to search for.
     */
    fun update(queryText: String) {
        // Trimming makes "abc" and "abc " count as the same query.
        val query = queryText.trim()
        // For a repeated query, including the cache-update refresh, only local app results are
        // rebuilt. Contacts and messages are kept and no new global search starts. The web button
        // is re-added only if it is missing.
        if (previousQuery == query) {
            // Note that it was the same query as last time
            if (!mSearchEntries.contains(SearchEntry.Type.SEARCH_ON_WEB_BUTTON)) {
                updateSearchWebEntry(query)
            }
            mSearchEntries.removeTypes(
                SearchEntry.Type.LOCAL_APP_SEARCH_RESULT
            )
            updateLocalApps(query)
            return
        } else {
            // A new query drops every entry, including results from the previous global search,
            // before anything is rebuilt.
            mSearchEntries.clear()
        }

        // An empty new query leaves the list empty and starts no global search, but is still
        // stored as previousQuery.
        if (query.isNotEmpty()) {
            // If there is a query, update the local application list.
            updateLocalApps(query)
            if (isGooglePlayPackageInstalled) {

                // The check keeps the Play button from being added twice.
                if (!mSearchEntries.contains(SearchEntry.Type.SEARCH_ON_GOOGLE_PLAY_BUTTON)) {
                    mSearchEntries.add(googlePlayEntry)
                }

                googlePlayEntry.searchText = query
            }

            updateGlobalSearchEntries(query)
        }

        previousQuery = query

    }

    /**
     * Populate the list with local application entries.
     */
    private fun updateLocalApps(queryText: String) {
        val nbrOfColumns = numberOfColumns
        val appEntries = mSearchableModelsWrapper.getSearchEntriesFromQuery(queryText, nbrOfColumns)
        if (!appEntries.isEmpty()) {
            mSearchEntries.addAll(appEntries)
        }
    }

    internal fun updateSearchWebEntry(query: String) {
        if (!mSearchEntries.contains(SearchEntry.Type.SEARCH_ON_WEB_BUTTON)) {
            mSearchEntries.add(searchWebEntry)
        }

        searchWebEntry.searchText = query
    }

    /**
     * Trigger list update.
     */
    override fun onLocalSearchEntryCacheUpdate() {
        // previousQuery always matches here, so this takes the repeated-query branch.
        update(previousQuery)
        notifyDataSetChanged()
    }

    /**
     * Removes the loading indicator and cancels a pending one.
     */
    internal fun removeLoadingIndicator() {
        mainThreadHandler.removeCallbacks(showLoadingIndicator)
        mSearchEntries.removeTypes(SearchEntry.Type.LOADING_INDICATOR)
    }

    /**
     * Adds a loading indicator with a short delay.
     */
    internal fun addLoadingIndicatorAndNotifyWithDelay() {
        removeLoadingIndicator()
        // Any pending indicator is cancelled first, so repeated calls restart the 100 ms delay
        // instead of queueing several loading entries.
        mainThreadHandler.postDelayed(showLoadingIndicator, 100L)
    }

    private fun updateContacts(searchEntries: ArrayList<SearchEntry>) {
        if (!searchEntries.isEmpty()) {
            mSearchEntries.add(HeadingEntry(SearchEntry.Type.CONTACTS_HEADING,
                    contactsHeaderText,
                    true, null))
            val columns = numberOfColumns
            // Contacts are cut to one row. For example, with 4 columns and 6 results, only the
            // first 4 are kept. This clears the tail of the caller's list in place.
            if (searchEntries.size > columns) {
                searchEntries.subList(columns, searchEntries.size)
                        .clear()
            }
            mSearchEntries.addAll(searchEntries)
        }
    }

    private fun updateMessages(searchEntries: ArrayList<SearchEntry>) {
        if (!searchEntries.isEmpty()) {
            mSearchEntries.add(HeadingEntry(SearchEntry.Type.SMS_HEADING,
                    messagesHeaderText,
                    true, null))
            mSearchEntries.addAll(searchEntries)
        }
    }

    private fun updateGlobalSearchEntries(query: String) {
        // will add a loading indicator if we don't have results within 100 ms

        addLoadingIndicatorAndNotifyWithDelay()

        val callback = object : OnGlobalSearchCompletedCallback<SearchEntry> {
            override fun onSingleSearchModuleQueryStarted() {
                addLoadingIndicatorAndNotifyWithDelay()
            }

            override fun onSingleSearchModuleQueryCompleted(
                moduleId: Int,
                searchResults: List<SearchEntry>?
            ) {
                when (moduleId) {
                    // Contacts
                    0 -> {
                        // Only module ids 0 and 1 are handled; any other id throws. The cast
                        // requires the results to be an ArrayList.
                        updateContacts(searchResults as ArrayList<SearchEntry>)
                    }
                    // Messages
                    1 -> {
                        updateMessages(searchResults as ArrayList<SearchEntry>)
                    }
                    else -> {
                        throw IllegalArgumentException("Invalid module id: $moduleId")
                    }
                }
            }

            // Module completions add entries without notifying; this single notify publishes them
            // after the indicator is removed, with the web button appended last.
            override fun onSearchQueryCompleted() {
                removeLoadingIndicator()
                updateSearchWebEntry(query)
                notifyDataSetChanged()
            }
        }

        // Replace any ongoing search with a new one
        globalSearchApi.cancelOngoingSearchTask()
        val task = GlobalSearch.SearchTask(query, searchModuleManager.activeModules, callback)
        task.executeOnExecutor(GlobalSearch.executor)
        globalSearchApi.currentSearchTask = task
    }
}
