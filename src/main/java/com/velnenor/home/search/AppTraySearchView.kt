/*
 * Runs the app tray search page: a search edit text, clear and options buttons, and a recycler
 * grid that shows a suggestions adapter while the query is empty and a results adapter once text
 * is entered. Text changes go from the TextWatcher into setNewSearchQuery, which swaps adapters
 * and passes the query to the results adapter. Key, IME and click callbacks send launches to the
 * AppTraySearchListener. setupView needs the view wrapper and the edit text and button fields
 * assigned, and it always tears down the previous adapters and listeners first. The last query is
 * kept for two minutes after the page closes, and swiped-away online suggestions can be undone
 * from a snack bar.
 */
package com.velnenor.home.search

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.MetricAffectingSpan
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.sonyericsson.home.R
import com.velnenor.flix.components.Component
import com.velnenor.flix.components.Scene
import com.velnenor.flix.components.accessibility.KeyboardFocusManager
import com.velnenor.flix.components.viewwrapper.ViewWrapper
import com.velnenor.grid.Grid
import com.velnenor.home.DisplayData
import com.velnenor.home.FragmentHandler
import com.velnenor.home.HomeApplication
import com.velnenor.home.HomeFragment
import com.velnenor.home.apptray.AppTrayActionBar
import com.velnenor.home.apptray.AppTrayCellSizeCalculator
import com.velnenor.home.bitmap.ScalableBitmapDrawable
import com.velnenor.home.permissions.PersonalizeSearchActivity
import com.velnenor.home.presenter.view.HasViewWrapper
import com.velnenor.home.search.entry.GenericSearchButtonEntry
import com.velnenor.home.search.entry.LocalAppEntry
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.search.entry.SuggestionEntry
import com.velnenor.home.search.suggest.DismissedRecommendationInserter
import com.velnenor.home.search.suggest.ItemSwipeHandler
import com.velnenor.home.search.suggest.OnlineSuggestionsModel
import com.velnenor.home.search.suggest.PrivacyConsentActivity
import com.velnenor.home.search.suggest.SuggestionRemovalRunnable
import com.velnenor.home.settings.UserSettings
import com.velnenor.home.statistics.IddTracking
import com.velnenor.home.statistics.TrackingInput
import com.velnenor.home.statistics.TrackingTarget
import com.velnenor.home.storage.StorageManager
import com.velnenor.home.util.LayoutUtils

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Search page component that is also a keyboard-focus target and the entry event listener for both
 * of its search adapters.
 */
class AppTraySearchView(scene: Scene, private val mSearchableModelsWrapper: SearchableModelsWrapper, private val mFragmentHandler: FragmentHandler, private val mUserSettings: UserSettings, internal val mKeyboardFocusManager: KeyboardFocusManager) : Component(scene), KeyboardFocusManager.Focusable, HasViewWrapper, SearchEntryEventListener {

    /**
     * The scroll listener of the search grid
     */
    private val mRecyclerScrollListener = object : RecyclerView.OnScrollListener() {
        // When a drag starts, the keyboard is hidden and keyboard focus moves from the edit text
        // to the grid wrapper, so navigation continues in the results instead of the text field.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hideKeyboard()
                mSearchEditText!!.clearFocus()
                mKeyboardFocusManager.focus(mViewWrapper!!)
            }
        }

        // Appends more recommendations as the user nears the end, but only while scrolling down in
        // the suggestions adapter; posting runs the append after this scroll callback instead of
        // changing the data during it.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0 && isSuggestionAdapterActive) {
                val layoutManager = mSearchGridView!!.layoutManager as GridLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                // Triggers when the last visible item is within one item of the end; for example
                // 20 items, first visible 12 and 7 visible gives 19 >= 19.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
                    mHandler.post(mAppendRecommendationsRunnable)
                }
            }
        }
    }

    /**
     * Listener for settings changes.
     */
    private val mUserSettingsListener = object : UserSettings.UserSettingsListener {

        // Settings that don't alter the search grid are ignored here.
        override fun onAllowRotateChanged() {}

        override fun onAutoArrangeItemsChanged() {}

        override fun onGoogleNowPageOnDesktopChanged(hasDesktopPage: Boolean, hasGoogleNowPage: Boolean) {}

        override fun onHideAppTrayIconChanged(show: Boolean) {}

        override fun onIconBackPlateChanged() {}

        // Icon size, scaling, icon pack, online suggestion and grid size changes each rebuild the
        // whole view through setupView, posted to the main looper rather than run inside the
        // settings callback.
        override fun onIconSizeChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onIconScalingChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onIconPackChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onOnlineSuggestionsStatusChanged(enable : Boolean) {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onPageTransitionChanged(pageTransition: UserSettings.PageTransition) {}

        override fun onResourcesChanged() {}

        override fun onGridSizeChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onUserSettingsLoaded() {}

        override fun onShowLabelsInStageChanged() {}
    }

    /**
     * Any change to the search module or the welcome and personalization screen states rebuilds
     * the view in the same posted way.
     */
    private val mPrivacyPreferenceListener = object : PrivacyPreferenceManager.PrivacyPreferenceListener {
        override fun onSearchModuleStateChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onWelcomeScreenViewedStateChanged() {
            mHandler.post(mUpdateViewRunnable)
        }

        override fun onPersonalizationScreenViewedStateChanged() {
            mHandler.post(mUpdateViewRunnable)
        }
    }

    /**
     * Handler for the swipe to dismiss feature.
     */
    private val mTouchHelperCallback: ItemSwipeHandler

    /**
     * Handler for the swipe to dismiss feature.
     */
    private val mTouchHelper: ItemTouchHelper

    /**
     * The snack bar used to allow user to undo the dismiss of a recommendation.
     */
    private var mDismissSnackBar: Snackbar? = null

    /**
     * The callback given to the dismiss snack bar. It stores the dismissal unless the user
     * pressed the undo button.
     * It is also used to check if we have any active undo possibility.
     */
    private var mItemDismissedSnackbarCallback: ItemDismissedSnackbarCallback? = null

    /**
     * The search query that is currently active, or the last one used if the user has exited the
     * search during the last [.SEARCH_MEMORY_LENGTH_MS] ms.
     */
    internal var mLastSearchQuery: String? = null

    /**
     * Time-stamp of when the last search was executed.
     * Used to determine if the [.mLastSearchQuery] still is valid.
     */
    private var mLastSearchQueryTimeMs: Long = 0

    /**
     * From what state was the search started from?
     */
    @JvmField var mStartedFromState: Int = 0

    /**
     * Did the app that was opened come from the local search results?
     */
    @JvmField var mAppStartedFromLocalSearchResults: Boolean = false

    /**
     * Divider decoration of the search grid.
     */
    private val mItemDecoration: RecyclerView.ItemDecoration

    /**
     * Holds the completion text shown behind the query; beforeTextChanged empties it and
     * updateCompletionText fills it again. These view fields are assigned from outside; setupView
     * dereferences mSearchEditText and mClearButton with !!, and updateButtonsVisibility
     * dereferences both buttons.
     */
    internal var mAutoCompleteEditText: EditText? = null
    internal var mSearchEditText: EditText? = null
    internal var mClearButton: ImageButton? = null
    internal var mOptionsButton: ImageButton? = null
    internal var mListener: AppTraySearchListener? = null
    /**
     * setOpen, layout and several runnables dereference this with !!, so it must be set before
     * they run; onDestroy removes it from the scene and sets it to null.
     */
    @JvmField var mViewWrapper: ViewWrapper? = null

    /**
     * The [SearchSuggestionsAdapter] set on the grid view for showing initial search suggestions.
     */
    @JvmField var mSuggestionsAdapter: SearchSuggestionsAdapter? = null

    /**
     * The [SearchResultAdapter] set on the grid view for showing search-result.
     */
    private var mSearchResultAdapter: SearchResultAdapter? = null

    /**
     * Most uses check this for null, but layout with a saved search bar focus and
     * mFocusStatusBarRunnable dereference it directly.
     */
    internal var mAppTrayActionBar: AppTrayActionBar? = null

    /**
     * Flag to indicate whether we should request focus back on the search bar once visible
     */
    internal var mSavedStateShouldRequestSearchBarFocus: Boolean = false

    /**
     * Flag to indicate whether we should request focus back on the options button once visible
     */
    internal var mSavedStateShouldRequestOptionsButtonFocus: Boolean = false

    /**
     * Flag to indicate whether we should request focus back on the clear button once visible
     */
    internal var mSavedStateShouldRequestClearButtonFocus: Boolean = false

    /**
     * The last position in the search recycler view that we should request focus for
     */
    internal var mSavedStateFocusedPosition = -1

    // Whether the search edit text may be changed on a FullyDisplayed event.
    @JvmField var mAllowSearchTextChangeOnFullyDisplayedEvent = true

    /**
     * Temporary rect used for getting view positions.
     */
    private val mTmpRect = Rect()

    /**
     * The grid of the search recycler view.
     */
    private var mGrid: Grid

    /**
     * Handler used to execute delayed call from the UI thread.
     */
    internal val mHandler = Handler(Looper.getMainLooper())

    /**
     * Icon and label pixel sizes are passed to both adapters when setupView creates them, so a
     * change from updateConfiguration takes effect only on the next rebuild.
     */
    internal var mApptrayIconSize: Int

    internal var mApptrayTextSize: Int

    /**
     * Set only by setupView and cleared by tearDownView; whichever adapter it currently holds
     * decides whether suggestions or results mode is active.
     */
    @JvmField var mSearchGridView: SearchRecyclerView? = null

    /**
     * Flag indicating whether or not a swipe dismiss is the process of running
     */
    @JvmField var mDismissSwipeOngoing = false

    /**
     * Flag indicating whether or not we should set the edit text on a search entry event.
     */
    private var mSetNewSearchQuery = true

    /**
     * The length of search text entered by the user.
     */
    private var mEnteredSearchTextLength: Int = 0

    /**
     * Used to determine if there is a need to do some special actions when the search is shown
     * again after being visible and then the activity is killed, i.e. that the
     * search view will not receive a onFullyDisplayed call when the activity is restored.
     */
    @JvmField var mCurrentlyLoaded: Boolean = false

    /**
     * Its listener is added at the end of setupView and removed in tearDownView.
     */
    private val mPrivacyPreferenceManager : PrivacyPreferenceManager

    init {
        val context = scene.context
        mItemDecoration = MarginDividerDecoration(context)
        mPrivacyPreferenceManager = PrivacyPreferenceManager.getInstance(context)
        setId<AppTraySearchView>(R.id.app_tray_search)
        mApptrayIconSize = context.resources.getDimensionPixelSize(R.dimen.apptray_icon_image_size)
        mApptrayTextSize = context.resources.getDimensionPixelSize(R.dimen.apptray_icon_label_text_size)
        // The starting grid comes from the current column and row settings and the multi-window
        // state; later grids arrive through updateConfiguration.
        mGrid = AppTrayCellSizeCalculator.calculateSize(context,
            mUserSettings.currentNumberOfAppTrayGridColumns,
            mUserSettings.currentNumberOfAppTrayGridRows, mFragmentHandler.isHomeInMultiWindowMode)
        // Swipe dismissal only removes ONLINE_SEARCH_RESULT entries at legal positions; other
        // entries, or an adapter that is gone, leave the data unchanged and no snack bar is shown.
        val itemDismissCallback = object : ItemSwipeHandler.ItemDismissCallback {
            override fun onDismissItem(position: Int) {
                val suggestionsAdapter = mSuggestionsAdapter
                if (suggestionsAdapter != null) {
                    var dismissedEntry: SuggestionEntry? = null
                    if (suggestionsAdapter.isPositionLegal(position)) {
                        val entry = suggestionsAdapter.mSearchEntries.get(position)
                        if (entry.mType == SearchEntry.Type.ONLINE_SEARCH_RESULT) {
                            dismissedEntry = entry as SuggestionEntry
                            // The entry is tracked as pending removal until the snack bar
                            // resolves; both the undo listener and ItemDismissedSnackbarCallback
                            // take it out of this list again.
                            suggestionsAdapter.mSearchEntries.mPendingRemovalSuggestions.add(dismissedEntry)
                            suggestionsAdapter.mSearchEntries.remove(entry)
                            // Notifying the removal at the same position keeps the grid in step
                            // with the entry list.
                            suggestionsAdapter.notifyItemRemoved(position)
                        }
                    }
                    if (dismissedEntry != null) {
                        showDismissSnackBar(position, dismissedEntry)
                    }
                }
            }

            override fun onSwipeDismissStarted() {
                // Exposed through @JvmField so code outside this class can see a swipe is running.
                mDismissSwipeOngoing = true
            }

            override fun onSwipeDismissStopped() {
                mDismissSwipeOngoing = false
            }
        }
        mTouchHelperCallback = ItemSwipeHandler(context, itemDismissCallback)
        mTouchHelper = ItemTouchHelper(mTouchHelperCallback)
        // The swipe handler gets a reference to its own ItemTouchHelper; the helper is attached to
        // the grid in setupView, not here.
        mTouchHelperCallback.mItemTouchHelper = mTouchHelper
    }

    /**
     * Posted by the settings and privacy listeners; always rebuilds with an empty query, so the
     * edit text content is not passed on.
     */
    private val mUpdateViewRunnable = Runnable { setupView() }

    /**
     * Clears the last seen search query string.
     */
    private val mClearSearchQuery = Runnable {
        // Runs after the memory delay and clears only while the page is hidden, so reopening in
        // time keeps the query; setOpen(true) also cancels this runnable. Passing "" switches back
        // to suggestions if text had been entered.
        if (!mViewWrapper!!.isSetToVisible) {
            resetSearchQuery()
            // Clear out any suggestions
            setNewSearchQuery("")
        }
    }

    private val mAppendRecommendationsRunnable = object : Runnable {
        override fun run() {
            val onlineSuggestionsModel = mSuggestionsAdapter!!.onlineSuggestionsModel
            // When no online model exists, nothing is appended.
            onlineSuggestionsModel?.appendRecommendations()
        }
    }

    /**
     * Used to focus the search bar once the status bar has been shown.
     */
    private val mFocusStatusBarRunnable = object : Runnable {
        override fun run() {
            // Checked again at run time because the page may have been closed during the delay.
            if (mViewWrapper!!.isSetToVisible) {
                mAppTrayActionBar!!.requestSearchBarFocus(true)
            }
        }
    }

    /**
     * Used to focus the top item in the result.
     */
    internal val mFocusTopItemRunnable = FocusTopItemRunnable()

    /**
     * Used to restore the focus to saved state position.
     */
    val mRestoreChildFocusRunnable = object : Runnable {
        override fun run() {
            // The saved position is used as a child index among the grid's attached views, not as
            // an adapter position. The delay is reset so the next restore runs at once unless set
            // again.
            if (mSavedStateFocusedPosition != -1 && mSearchGridView != null) {
                val viewAtPosition = mSearchGridView!!.getChildAt(mSavedStateFocusedPosition)
                viewAtPosition?.requestFocus()
            }
            mRestoreChildFocusDelayMilliSeconds = 0
        }
    }

    /**
     * The delay used for the Runnable [.mRestoreChildFocusRunnable]
     */
    internal var mRestoreChildFocusDelayMilliSeconds: Long = 0

    private val mEditTextWatcher = object : TextWatcher {

        // MetricAffectingSpans, such as those from pasted styled text, are stripped so the query
        // stays plain. mSetNewSearchQuery is a one-shot flag: when updateEditText set it to false,
        // this change is not searched and the flag goes back to true.
        override fun afterTextChanged(editable: Editable) {
            val spans = editable.getSpans(0, editable.length, MetricAffectingSpan::class.java)
            for (span in spans) {
                editable.removeSpan(span)
            }
            val query = editable.toString()
            if (mSetNewSearchQuery) {
                setNewSearchQuery(query)
                // Completion is worked out after the results adapter has the new query, because it
                // reads the first local entry from that adapter.
                updateCompletionText(query)
            } else {
                mSetNewSearchQuery = true
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            if (mAutoCompleteEditText != null) {
                // The completion is emptied before every change so a stale suffix never shows;
                // updateCompletionText puts it back if it still matches.
                mAutoCompleteEditText!!.setText("")
            }
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int,
                                   count: Int) {
            // Only changes made while the edit text has focus refresh the remembered query and its
            // timestamp, which start the two-minute memory window.
            val newQuery = charSequence.toString()
            if (newQuery != mLastSearchQuery) {
                if (mSearchEditText!!.hasFocus()) {
                    // The query has changed to something different, update timer and query
                    mLastSearchQueryTimeMs = System.currentTimeMillis()
                    mLastSearchQuery = newQuery
                }
            }
        }
    }

    /**
     * Adapters are swapped only when the length crosses zero. Non-empty to empty shows
     * suggestions, animated only if suggestions were not already shown; empty to non-empty shows
     * results. Typing "a" then "ab" swaps nothing and only updates the results adapter.
     */
    private fun setNewSearchQuery(query: String) {
        val newTextLength = query.length
        if (mEnteredSearchTextLength > 0 && newTextLength == 0) {
            showSuggestions(!isSuggestionAdapterActive)
        } else if (mEnteredSearchTextLength == 0 && newTextLength > 0) {
            showSearchResults()
        }

        // Enable the layout animation for the new results.
        if (mSearchGridView != null) {
            mSearchGridView!!.setLayoutAnimationEnabled(true)
        }
        // Stored after the comparisons so the next call compares against this length.
        mEnteredSearchTextLength = newTextLength

        if (mSearchResultAdapter != null) {
            mSearchResultAdapter!!.update(query)
        }
    }

    /**
     * Skipped when the remembered query is empty or when
     * mAllowSearchTextChangeOnFullyDisplayedEvent is false. Passing false to updateEditText means
     * the watcher does not run a new search for the restored text.
     */
    fun restoreSearchQueryIfNeeded() {
        if (mAllowSearchTextChangeOnFullyDisplayedEvent && !TextUtils.isEmpty(mLastSearchQuery)) {
            updateEditText(mLastSearchQuery!!, false)
            updateCompletionText(mLastSearchQuery!!)
            updateButtonsVisibility(mLastSearchQuery!!.length)
        }
    }

    /**
     * An empty query with timestamp -1; postClearSearchQuery ignores empty queries, so no clear is
     * scheduled after this.
     */
    internal fun resetSearchQuery() {
        mLastSearchQuery = ""
        mLastSearchQueryTimeMs = -1
    }

    /**
     * Does nothing when the visibility already matches. Opening cancels a pending query clear;
     * closing cancels a promotion that is still loading and schedules the query clear. Swipe
     * dismissal is enabled only while open.
     */
    fun setOpen(open: Boolean) {
        if (open != mViewWrapper!!.isSetToVisible) {
            mViewWrapper!!.setVisible(open)
            if (open) {
                mHandler.removeCallbacks(mClearSearchQuery)
            } else {
                val onlineSuggestionsModel = mSuggestionsAdapter!!.onlineSuggestionsModel
                if (onlineSuggestionsModel != null) {
                    // Cancel a Facebook promotion that is still loading
                    val nativeAd = onlineSuggestionsModel.mFacebookNativeAd
                    // The load is cancelled only when no promotion entry exists yet, an ad object
                    // exists and it is still loading; the model's ad reference is dropped on every
                    // close.
                    if (onlineSuggestionsModel.mFacebookPromotionEntry == null && nativeAd != null
                            && onlineSuggestionsModel.mPromotionIsLoading) {
                        val addPromotionRunnable = onlineSuggestionsModel.mAddFacebookPromotionRunnable
                        if (addPromotionRunnable != null) {
                            // The pending add runnable is removed from the model's own handler
                            // before the ad is destroyed, so it does not run later with the
                            // destroyed ad.
                            onlineSuggestionsModel.mMainThreadHandler.removeCallbacks(addPromotionRunnable)
                            onlineSuggestionsModel.mAddFacebookPromotionRunnable = null
                        }
                        nativeAd.destroy()
                        onlineSuggestionsModel.mPromotionIsLoading = false
                    }
                    onlineSuggestionsModel.mFacebookNativeAd = null
                }
                postClearSearchQuery()
            }
            mTouchHelperCallback.setSwipeDismissEnabled(open)
        }
    }

    fun setupView() {
        setupView("")
    }

    /**
     * Rebuilds the grid from scratch: teardown, query clear scheduling, both adapters, layout
     * manager, decoration, scroll listener, edit text and clear button wiring, swipe helper and
     * listeners. The query argument only seeds the entered length and button visibility; it
     * doesn't put text into the edit text.
     */
    fun setupView(query: String) {
        tearDownView()
        // Scheduled after teardown because teardown removes all handler callbacks, including a
        // pending clear.
        postClearSearchQuery()
        val searchGridView = mViewWrapper!!.getView<View>().findViewById<SearchRecyclerView>(R.id.home_search_apps_recycler_view)!!
        mSearchGridView = searchGridView
        val context = mScene.context
        val cols = mGrid.mCols
        // Both adapters get half the grid rows, rounded up; a grid with 5 rows gives 3.
        val rows = Math.ceil(mGrid.mRows / 2.0).toInt()
        val searchResultAdapter = SearchResultAdapter(context, cols, rows, mUserSettings, mSearchableModelsWrapper,
            searchGridView, mApptrayIconSize, mApptrayTextSize)
        mSearchResultAdapter = searchResultAdapter
        searchResultAdapter.mSearchEntryEventListener = this
        // The paddings are read at layout time, so the bottom padding follows the current bottom
        // inset of the display without a rebuild.
        val layoutManager = object : GridLayoutManager(context, cols) {
            override fun getPaddingBottom(): Int {
                return DisplayData.getBottomInset()
            }

            override fun getPaddingTop(): Int {
                return mScene.context.resources
                    .getDimensionPixelSize(R.dimen.search_recycler_view_vertical_padding)
            }
        }
        searchGridView.layoutManager = layoutManager
        // Removing before adding keeps repeated rebuilds from stacking the decoration; the scroll
        // listener below is handled the same way.
        searchGridView.removeItemDecoration(mItemDecoration)
        searchGridView.addItemDecoration(mItemDecoration)
        val searchSuggestionsModel = HomeApplication.getSearchSuggestionsModel(context)
        val suggestionsAdapter = SearchSuggestionsAdapter(context, mUserSettings, searchSuggestionsModel,
            mSearchableModelsWrapper, searchGridView, cols, rows, mApptrayIconSize, mApptrayTextSize)
        mSuggestionsAdapter = suggestionsAdapter
        suggestionsAdapter.mSearchEntryEventListener = this
        // The span lookup has to match the adapter shown; showSuggestions and showSearchResults
        // always switch both together.
        layoutManager.spanSizeLookup = suggestionsAdapter.mSpanSizeLookup
        searchGridView.adapter = suggestionsAdapter
        searchGridView.removeOnScrollListener(mRecyclerScrollListener)
        searchGridView.addOnScrollListener(mRecyclerScrollListener)
        if (mAppTrayActionBar != null) {
            searchGridView.setDefaultFocusCandidateView(mAppTrayActionBar!!.mSearchEditText)
        }
        // Seeds the length so the next text change detects a zero to non-zero transition relative
        // to this query.
        mEnteredSearchTextLength = query.length
        val searchEditText = mSearchEditText!!
        searchEditText.addTextChangedListener(mEditTextWatcher)
        searchEditText.setOnEditorActionListener(mEditorActionListener)
        searchEditText.setOnKeyListener(mEditTextKeyListener)
        // From API 23 the selection menu is customised to drop PROCESS_TEXT entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            searchEditText.customSelectionActionModeCallback = object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    // Hide the text processing entries offered by other apps
                    for (index in menu.size() - 1 downTo 0) {
                        val item = menu.getItem(index)
                        if (Intent.ACTION_PROCESS_TEXT == item.intent?.action) {
                            menu.removeItem(item.itemId)
                        }
                    }
                    return true
                }

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    return false
                }

                override fun onDestroyActionMode(mode: ActionMode) {}
            }
        }
        // Passing true lets the watcher run setNewSearchQuery(""), which returns to suggestions;
        // the remembered query is then forgotten and focus moves back to the edit text.
        mClearButton!!.setOnClickListener {
            updateEditText("", true)
            resetSearchQuery()
            mKeyboardFocusManager.clearFocus()
            mSearchEditText!!.requestFocus()
        }
        updateButtonsVisibility(query.length)
        mTouchHelper.attachToRecyclerView(searchGridView)
        // Swipe dismissal follows the current visibility, as in setOpen.
        mTouchHelperCallback.setSwipeDismissEnabled(mViewWrapper!!.isSetToVisible)
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter!!.updateRecommendations()
        }
        // Both registrations pair with the removals in tearDownView, which runs at the start of
        // every setupView.
        mUserSettings.addUserSettingsListener(mUserSettingsListener)
        mPrivacyPreferenceManager.mListeners.add(mPrivacyPreferenceListener)
    }

    /**
     * The snack bar is resolved first, while the suggestions adapter still exists, because its
     * dismissed callback needs the adapter's entries and online model. Removing all callbacks and
     * messages also cancels pending query clears, focus runnables and recommendation appends.
     */
    private fun tearDownView() {
        if (mSuggestionsAdapter != null) {
            dismissSnackBarIfNeeded()
            mSuggestionsAdapter!!.mSearchEntryEventListener = null
            mSuggestionsAdapter!!.onDestroy()
            mSuggestionsAdapter = null
        }
        val searchGridView = mSearchGridView
        if (searchGridView != null) {
            searchGridView.removeItemDecoration(mItemDecoration)
            searchGridView.clearOnScrollListeners()
            searchGridView.adapter = null
            mSearchGridView = null
        }
        if (mSearchResultAdapter != null) {
            mSearchResultAdapter!!.mSearchEntryEventListener = null
            mSearchResultAdapter!!.onDestroy()
            mSearchResultAdapter = null
        }
        if (mSearchEditText != null) {
            mSearchEditText!!.removeTextChangedListener(mEditTextWatcher)
            mSearchEditText!!.setOnEditorActionListener(null)
            mSearchEditText!!.setOnKeyListener(null)
        }
        if (mClearButton != null) {
            mClearButton!!.setOnClickListener(null)
        }
        mUserSettings.removeUserSettingsListener(mUserSettingsListener)
        mPrivacyPreferenceManager.mListeners.remove(mPrivacyPreferenceListener)
        mHandler.removeCallbacksAndMessages(null)
        hideKeyboard()
    }

    /**
     * Acts only when a snack bar is shown or queued and its callback is still held. The callback
     * is detached so the snack bar won't call it again, then called directly with
     * DISMISS_EVENT_MANUAL; as that is not the action event, the dismissal is committed at once.
     */
    private fun dismissSnackBarIfNeeded() {
        val dismissSnackBar = mDismissSnackBar
        val dismissedCallback = mItemDismissedSnackbarCallback
        if (dismissSnackBar != null && dismissSnackBar.isShownOrQueued && dismissedCallback != null) {
            dismissSnackBar.removeCallback(dismissedCallback)
            dismissSnackBar.dismiss()
            dismissedCallback.onDismissed(dismissSnackBar, BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_MANUAL)
            mItemDismissedSnackbarCallback = null
        }
    }

    /**
     * Shows a snack bar that allows the user to undo the dismiss of a recommendation.
     */
    private fun showDismissSnackBar(position: Int, entry: SuggestionEntry) {
        // Undo puts the entry back at the index it had when removed and takes it out of the
        // pending removal list.
        val undoListener = View.OnClickListener {
            val suggestionsAdapter = mSuggestionsAdapter!!
            suggestionsAdapter.mSearchEntries.add(position, entry)
            suggestionsAdapter.mSearchEntries.removePendingRemovalSuggestion(entry)
            suggestionsAdapter.notifyItemInserted(position)
        }
        val message = scene.context.getString(R.string.home_search_dismissed_item_snackbar_message)
        // A dismissal still on screen is committed before the new snack bar replaces it.
        dismissSnackBarIfNeeded()
        val iddSessionId = IddTracking.getSessionIdForComponent("search")
        mItemDismissedSnackbarCallback = ItemDismissedSnackbarCallback(entry, mSuggestionsAdapter!!, position,
            iddSessionId)
        val snackbar = Snackbar.make(mSearchGridView!!, message, Snackbar.LENGTH_LONG)
        snackbar.setAction(R.string.home_search_dismissed_item_snackbar_action, undoListener)
        snackbar.addCallback(mItemDismissedSnackbarCallback!!)
        mDismissSnackBar = snackbar
        // With a vertical navigation bar a fixed dimension is used as bottom padding; otherwise
        // the display's bottom inset keeps the snack bar above the navigation bar.
        val bottomPadding = if (DisplayData.isNavigationBarVertical()) {
            scene.context.resources.getDimensionPixelSize(R.dimen.search_nav_bar_on_right_snack_bar_bottom_padding)
        } else {
            DisplayData.getBottomInset()
        }
        snackbar.view.setPadding(0, 0, 0, bottomPadding)
        snackbar.show()
    }

    /**
     * The [EditText.OnKeyListener] that is used for detection of down/enter key events.
     */
    private val mEditTextKeyListener = object : View.OnKeyListener {
        // Only key-down events are handled; other actions, and any key when there is no adapter,
        // return false so default handling continues.
        override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
            val action = keyEvent.action
            if (action != KeyEvent.ACTION_DOWN) {
                return false
            }

            val adapter = getCurrentSearchAdapter() ?: return false

            when (keyCode) {
                // Enter or D-pad center launches the first suggestion. With none, results mode
                // runs a market search and suggestions mode returns false.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    val id = adapter.firstSearchSuggestionId
                    if (id != Int.MIN_VALUE) {
                        handleItemAction(id, ACTION_LAUNCH_ITEM, 0, LAUNCH_SOURCE_KEYBOARD)
                    } else if (adapter is SearchResultAdapter) {
                        handleSearchOnGooglePlay(adapter, LAUNCH_SOURCE_KEYBOARD)
                    } else {
                        return false
                    }
                    return true
                }
                // With the page not visible, focus goes to the first focusable element; otherwise
                // focus moves into the grid through FocusTopItemRunnable, with its retry count
                // reset and any earlier pending run removed.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!mViewWrapper!!.isSetToVisible) {
                        mKeyboardFocusManager.focusFirst()
                    } else {
                        mSearchEditText!!.clearFocus()
                        mKeyboardFocusManager.setLastFocused(mViewWrapper!!)
                        mHandler.removeCallbacks(mFocusTopItemRunnable)
                        mFocusTopItemRunnable.mRetryCount = 0
                        mHandler.post(mFocusTopItemRunnable)
                    }
                    return true
                }
            }
            return false
        }
    }

    /**
     * The [TextView.OnEditorActionListener] that is used to listen for ime-events.
     */
    private val mEditorActionListener = TextView.OnEditorActionListener { _, _, _ ->
        val adapter = getCurrentSearchAdapter()
        // Mirrors the enter key, but returns true whenever an adapter exists, even if nothing was
        // launched.
        if (adapter != null) {
            val id = adapter.firstSearchSuggestionId
            if (id != Int.MIN_VALUE) {
                handleItemAction(id, ACTION_LAUNCH_ITEM, 0, LAUNCH_SOURCE_IME)
            } else if (adapter is SearchResultAdapter) {
                handleSearchOnGooglePlay(adapter, LAUNCH_SOURCE_IME)
            }
            return@OnEditorActionListener true
        }
        // fall through, just cancel the IME
        false
    }

    /**
     * Schedules the clear two minutes after the last query change. A query typed at t=0 and closed
     * at t=30s gets a 90s delay; closed at t=150s the delay is 0 and the clear runs on the next
     * loop. Any earlier scheduled clear is replaced.
     */
    private fun postClearSearchQuery() {
        if (!TextUtils.isEmpty(mLastSearchQuery)) {
            // There is a last active query, clear it with a 2 minutes delay
            // or right away depending on the current time.
            // It is ok if it is later cleared or set again after this.
            val now = System.currentTimeMillis()
            var clearTime = mLastSearchQueryTimeMs + SEARCH_MEMORY_LENGTH_MS
            val timeTillClear = clearTime - now
            if (timeTillClear < 0) {
                // Time is already past
                clearTime = 0
            } else {
                clearTime = timeTillClear
            }
            mHandler.removeCallbacks(mClearSearchQuery)
            mHandler.postDelayed(mClearSearchQuery, clearTime)
        }
    }

    /**
     * The launch source is keyboard while the focus manager allows keyboard focus, otherwise
     * touch.
     */
    override fun onLocalAppClick(suggestionId: Int, position: Int) {
        handleItemAction(suggestionId, ACTION_LAUNCH_ITEM, position,
            if (mKeyboardFocusManager.mFocusAllowed)
                LAUNCH_SOURCE_KEYBOARD
            else
                LAUNCH_SOURCE_TOUCH)
    }

    override fun onOnlineEntryClick(query: String, recommendedItem: SuggestionEntry?, position: Int) {
        handleMarketAction(query, recommendedItem, position,
            if (mKeyboardFocusManager.mFocusAllowed)
                LAUNCH_SOURCE_KEYBOARD
            else
                LAUNCH_SOURCE_TOUCH)
    }

    /**
     * Nothing happens without an active activity; the recommendations card opens the privacy
     * consent screen and other cards the personalization screen.
     */
    override fun onPersonalizeCardClicked(isRecommendationsCard: Boolean) {
        val activity = HomeFragment.getActiveActivity()
        if (activity != null) {
            if (isRecommendationsCard) {
                PrivacyConsentActivity.showPrivacyConsentActivity(activity)
            }
            else {
                PersonalizeSearchActivity.showPersonalizeSearchActivity(activity)
            }
        }
    }

    /**
     * The contact opens only when some activity resolves the intent. The tracked position counts
     * from the contacts section: with the first contact at index 5, a click at 6 gives 6 - 4 = 2,
     * so the first contact is tracked as 1.
     */
    override fun onContactClicked(contactUri: Uri, position: Int) {
        val context = scene.context
        val intent = Intent(Intent.ACTION_VIEW, contactUri)
        intent.data = contactUri
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (intent.resolveActivity(context.packageManager) != null) {
            ContextCompat.startActivity(context, intent, null)
        }

        trackLaunch("contact", position - (mSearchResultAdapter!!.mSearchEntries.getFirstPositionOfType(SearchEntry.Type.CONTACTS) - 1))
    }

    /**
     * Group conversations are not opened and a toast is shown; a missing handler also shows a
     * toast. Tracking happens in every case, counted from the SMS section as for contacts.
     */
    override fun onSmsClicked(smsUri: Uri, position: Int, isGroup: Boolean) {
        val context = scene.context
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = smsUri
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        try {
            if (!isGroup) {
                ContextCompat.startActivity(context, intent, null)
            } else {
                // Group conversations are not supported
                Toast.makeText(context, R.string.home_error_group_conversation_not_supported, Toast.LENGTH_SHORT).show()
            }
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show()
        }

        trackLaunch("message", position - (mSearchResultAdapter!!.mSearchEntries.getFirstPositionOfType(SearchEntry.Type.SMS) - 1))
    }

    /**
     * Unlike contacts and messages, the web search is tracked with the raw adapter position.
     */
    override fun onWebSearchClicked(query: String, position: Int) {
        val context = scene.context
        val intent = Intent(Intent.ACTION_WEB_SEARCH)
        intent.putExtra(SearchManager.QUERY, query)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            ContextCompat.startActivity(context, intent, null)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show()
        }
        trackLaunch("web", position)
    }

    /**
     * Requests to hide the keyboard.
     */
    fun hideKeyboard() {
        // The keyboard is hidden by clearing the search bar's focus in the action bar; nothing
        // happens without an action bar.
        if (mAppTrayActionBar != null) {
            mAppTrayActionBar!!.clearSearchBarFocus()
        }
    }

    /**
     * Will remove the search menu if it is shown.
     * The menu will only appear when the window has focus, so to close the menu one only needs to
     * call `view.onWindowFocusChanged(false)`.
     */
    fun dismissSearchEditTextSelectionMenu() {
        // Does nothing when there is no edit text.
        if (mSearchEditText != null) {
            mSearchEditText!!.onWindowFocusChanged(false)
        }
    }

    /**
     * After tearDownView, all view references are dropped, so the !! dereferences in setupView
     * fail if it is called after this.
     */
    fun onDestroy() {
        tearDownView()
        mListener = null
        mAppTrayActionBar = null
        mAutoCompleteEditText = null
        mSearchEditText = null
        mClearButton = null
        mOptionsButton = null
        mHandler.removeCallbacksAndMessages(null)
        if (mViewWrapper != null) {
            mViewWrapper!!.removeFromScene()
            mViewWrapper = null
        }
    }

    override fun getViewWrapper(): ViewWrapper? {
        return mViewWrapper
    }

    /**
     * Uses the label of the first local result. Nothing is shown when the label or query is empty
     * or the query has an Arabic right-to-left character. The match is a case-insensitive prefix
     * test in the default locale; the shown text keeps the user's own characters: query "cam" with
     * label "Camera" shows "cam" + "era".
     */
    private fun updateCompletionText(query: String) {
        val labelCompletion = mSearchResultAdapter!!.mSearchEntries.firstLocalSearchEntry?.mLabel

        val queryHasRtlChar = query.indices.any {
            Character.getDirectionality(query[it]) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
        }

        if (!TextUtils.isEmpty(labelCompletion) && !queryHasRtlChar && !TextUtils.isEmpty(query)) {
            if (labelCompletion!!.lowercase(Locale.getDefault())
                    .startsWith(query.lowercase(Locale.getDefault())) && mAutoCompleteEditText != null) {
                val matchedPrefix = query + labelCompletion.substring(query.length)
                mAutoCompleteEditText!!.setText(matchedPrefix)
            }
        }
    }

    /**
     * The flag tells the watcher whether to search this text and is used up by afterTextChanged.
     * The remembered query and timestamp are saved and put back because onTextChanged overwrites
     * them when the edit text has focus.
     */
    fun updateEditText(text: String, allowSetNewSearchQuery: Boolean) {
        if (mSearchEditText != null) {
            mSetNewSearchQuery = allowSetNewSearchQuery
            val lastSearchQuery = mLastSearchQuery
            val lastSearchQueryTimeMs = mLastSearchQueryTimeMs
            mSearchEditText!!.setText(text, TextView.BufferType.EDITABLE)
            mLastSearchQuery = lastSearchQuery
            mLastSearchQueryTimeMs = lastSearchQueryTimeMs
        }
    }

    /**
     * Returns the current [SearchAdapter] of the [.mSearchGridView].
     *
     * @return the current adapter, null if no adapter.
     */
    fun getCurrentSearchAdapter(): SearchAdapter? {
        // Null when there is no grid; otherwise the grid's adapter is cast to SearchAdapter.
        return if (mSearchGridView == null) null else mSearchGridView!!.adapter as SearchAdapter?
    }

    /**
     * The span lookup is switched before the swap so the next layout uses the one that matches;
     * with empty text the options button shows again.
     */
    private fun showSuggestions(animate: Boolean) {
        if (mSearchGridView != null) {
            (mSearchGridView!!.layoutManager as GridLayoutManager).spanSizeLookup =
                mSuggestionsAdapter!!.mSpanSizeLookup
            mSearchGridView!!.swapAdapter(mSuggestionsAdapter, false, animate)
            updateButtonsVisibility(0)
        }
    }

    private fun showSearchResults() {
        if (mSearchGridView != null) {
            (mSearchGridView!!.layoutManager as GridLayoutManager).spanSizeLookup =
                    mSearchResultAdapter!!.mSpanSizeLookup
            // Button visibility follows the current edit text length.
            mSearchGridView!!.swapAdapter(mSearchResultAdapter, true, false)
            updateButtonsVisibility(mSearchEditText!!.text.length)
        }
    }

    /**
     * Starts a market search for the query of the Google Play entry.
     * @param adapter the adapter with the search entries
     * @param source how the event was triggered
     */
    internal fun handleSearchOnGooglePlay(adapter: SearchResultAdapter, source: Int) {
        // The query comes from the results adapter's market entry and is formatted first; an empty
        // result does nothing. No item and position 0 are passed.
        val searchText = GenericSearchButtonEntry.formatQuery(adapter.googlePlayEntry.searchText)
        if (!TextUtils.isEmpty(searchText)) {
            handleMarketAction(searchText, null, 0, source)
        }
    }

    /**
     * Empty text shows the options button, or keeps it INVISIBLE in multi-window mode, and hides
     * the clear button; any text shows only the clear button. INVISIBLE keeps each button's layout
     * space.
     */
    private fun updateButtonsVisibility(textLength: Int) {
        if (textLength == 0) {
            // Only set the option button as visible if we're not in multiwindow mode
            if (mFragmentHandler.isHomeInMultiWindowMode) {
                mOptionsButton!!.visibility = View.INVISIBLE
            } else {
                mOptionsButton!!.visibility = View.VISIBLE
            }
            mClearButton!!.visibility = View.INVISIBLE
        } else {
            mOptionsButton!!.visibility = View.INVISIBLE
            mClearButton!!.visibility = View.VISIBLE
        }
    }

    /**
     * Only stores the values; the grid is not rebuilt until the next setupView.
     */
    fun updateConfiguration(grid: Grid, iconSize: Int, textSize: Int) {
        mGrid = grid
        mApptrayIconSize = iconSize
        mApptrayTextSize = textSize
    }

    /**
     * Handles app launch and closes search keyboard.
     * @param id the suggestion id of the item.
     */
    internal fun handleItemAction(id: Int, action: String, position: Int, source: Int) {
        // Int.MIN_VALUE means no suggestion. Otherwise the first local app entry with this id is
        // looked up in the current adapter, and its laid-out view writes its global visible rect
        // into mTmpRect, which is passed on as the launch origin. If no entry or view is found,
        // mTmpRect keeps its previous contents.
        if (id == Int.MIN_VALUE || mListener == null) {
            mAppStartedFromLocalSearchResults = false
        } else {
            var localSearchEntryView: View? = null
            val searchGridViewAdapter = getCurrentSearchAdapter()
            if (searchGridViewAdapter != null) {
                var entryPosition = -1
                val size = searchGridViewAdapter.mSearchEntries.mEntries.size
                for (index in 0 until size) {
                    val entry = searchGridViewAdapter.mSearchEntries.get(index)
                    if (entry is LocalAppEntry && entry.suggestionId == id) {
                        entryPosition = index
                        break
                    }
                }
                if (entryPosition != -1) {
                    localSearchEntryView = mSearchGridView!!.findViewHolderForLayoutPosition(entryPosition)?.itemView
                }
            }
            localSearchEntryView?.getGlobalVisibleRect(mTmpRect)
            // Reset the search text
            resetSearchQuery()

            hideKeyboard()
            mAppStartedFromLocalSearchResults = true
            mListener!!.onSearchItemAction(action, id, mTmpRect, position, source)
        }
    }

    /**
     * Starts intent to display a market search or market entry.
     * @param searchText what to search for in Google Play
     * @param recommendedItem the item that was clicked
     * @param position the index position in the recommendation holder
     * @param launchSource the source so we can take action back on failure
     */
    private fun handleMarketAction(searchText: String, recommendedItem: SuggestionEntry?, position: Int, launchSource: Int) {
        // Online entries get positions counted from the last ONLINE_HEADING: with the heading at
        // 3, an item at 5 is reported as 2. mSuggestionsAdapter is dereferenced even when the
        // action comes from results mode.
        if (mListener != null) {
            val updatedPos = if (mSuggestionsAdapter!!.isOnlineSearchEntry(position)) {
                position - mSuggestionsAdapter!!.mSearchEntries.getLastPositionOfType(SearchEntry.Type.ONLINE_HEADING)
            } else {
                position
            }
            mListener!!.onShowMarketSearch(searchText, recommendedItem, updatedPos, launchSource)
        }
    }

    /**
     * Called once the page is fully shown: it notifies the listener, loads online suggestions, may
     * show a promotion, then either focuses the search bar or restores the query, and re-enables
     * scrolling.
     */
    fun onFullyDisplayed(restored: Boolean) {
        if (mListener != null) {
            mListener!!.onSearchShown(mStartedFromState)
        }

        val onlineSuggestionsModel = mSuggestionsAdapter!!.onlineSuggestionsModel
        onlineSuggestionsModel?.loadSuggestions()

        // Try to show the Facebook promotion, depending on the state the search was started from.
        val shouldShowPromotion = if (LayoutUtils.isLandscapeScene(scene)) {
            mStartedFromState == 1
        } else {
            mStartedFromState == 1 || mStartedFromState == 2
        }
        if (shouldShowPromotion && isSuggestionAdapterActive) {
            mSuggestionsAdapter!!.tryToShowFacebookPromotion()
        }

        // Handle focus of the search bar
        if (!restored) {
            if (mAppTrayActionBar != null) {
                mHandler.removeCallbacks(mFocusStatusBarRunnable)
                // Search bar focus is timed 350 ms after the status bar visibility change: a
                // change 100 ms ago gives a 250 ms delay, and a time already past focuses at once.
                // When the status bar is already shown, no focus is requested here.
                if (!mFragmentHandler.isStatusBarShown) {
                    // The focus should be set to the search bar
                    // as soon as the status bar is actually shown (if it is shown)
                    val timeToActualStatusBarShown = 350L +
                        mFragmentHandler.statusBarVisibilityChangeTimeMs - System.currentTimeMillis()
                    if (timeToActualStatusBarShown > 0) {
                        mHandler.postDelayed(mFocusStatusBarRunnable, timeToActualStatusBarShown)
                    } else {
                        // This should be unlikely, but anyway set focus
                        mFocusStatusBarRunnable.run()
                    }
                }
            }
        } else {
            // A restored page gets its remembered query back instead of a focus request.
            restoreSearchQueryIfNeeded()
        }

        enableScrolling()

        mCurrentlyLoaded = true
    }

    /**
     * The starting state is reset. A non-instant hide scrolls to the top and removes a promotion
     * entry after unregistering it; an instant hide skips both.
     */
    fun onFullyHidden(instant: Boolean) {
        mStartedFromState = 0

        if (!instant) {
            mSearchGridView!!.scrollToPosition(0)
            val suggestionsAdapter = mSuggestionsAdapter!!
            val onlineSuggestionsModel = suggestionsAdapter.onlineSuggestionsModel
            val promotionHandler = onlineSuggestionsModel?.mFacebookPromotionEntry
            if (promotionHandler != null) {
                val indexOfPromotion = suggestionsAdapter.mSearchEntries.indexOf(promotionHandler)
                if (onlineSuggestionsModel != null) {
                    onlineSuggestionsModel.unregisterPromotion()
                }
                // The entry is removed only when its index is legal in the adapter; it is
                // unregistered from the model either way.
                if (suggestionsAdapter.isPositionLegal(indexOfPromotion)) {
                    suggestionsAdapter.mSearchEntries.remove(promotionHandler)
                    suggestionsAdapter.notifyItemRemoved(indexOfPromotion)
                }
            }
        }
        // Passing false keeps the watcher from searching, so the adapters and entered length stay
        // as they were, and the remembered query survives until the scheduled clear.
        updateEditText("", false)
        updateButtonsVisibility(0)
        if (mListener != null) {
            mListener!!.onSearchHidden(instant)
        }
        // Pending focus work is cancelled so it doesn't act on a hidden page.
        mHandler.removeCallbacks(mFocusStatusBarRunnable)
        mHandler.removeCallbacks(mRestoreChildFocusRunnable)
        mHandler.removeCallbacks(mFocusTopItemRunnable)
        mRestoreChildFocusDelayMilliSeconds = 0

        mCurrentlyLoaded = false
    }

    fun enableScrolling() {
        val searchGridView = mSearchGridView
        if (searchGridView != null) {
            // Removes the grid's own mDisablingListener; nothing happens without a grid.
            searchGridView.removeOnItemTouchListener(searchGridView.mDisablingListener)
        }
    }

    /**
     * True while the grid shows suggestions; it dereferences the grid with !!, so it holds only
     * after setupView.
     */
    private val isSuggestionAdapterActive: Boolean
        get() = mSearchGridView!!.adapter is SearchSuggestionsAdapter

    /**
     * If a grid exists it is rebuilt with the remembered query, results are updated, the matching
     * adapter is shown, and saved focus is restored when the page was loaded. The component is
     * then sized to the scene minus the action bar height, and minus a horizontal offset when the
     * navigation bar is vertical.
     */
    fun layout() {
        if (mSearchGridView != null) {
            val searchQuery: String = mLastSearchQuery ?: ""
            // setupView doesn't put text back; the query only seeds the entered length and the
            // results.
            setupView(searchQuery)
            mSearchResultAdapter!!.update(searchQuery)
            if (!TextUtils.isEmpty(searchQuery)) {
                showSearchResults()
            } else {
                showSuggestions(false)
            }
            mSearchGridView!!.setLayoutAnimationEnabled(true)

            // Saved focus is restored in a fixed priority: search bar, options button, clear
            // button, otherwise the grid with a delayed child focus.
            if (mCurrentlyLoaded) {
                if (mSavedStateShouldRequestSearchBarFocus) {
                    // Touch mode is taken as the opposite of keyboard focus being allowed.
                    val isInTouchMode = !mKeyboardFocusManager.mFocusAllowed
                    mAppTrayActionBar!!.requestSearchBarFocus(isInTouchMode)
                    val len = mSearchEditText!!.length()
                    if (len in 0..mSearchEditText!!.length()) {
                        val text = mSearchEditText!!.text
                        // The cursor is placed at the end of the text.
                        Selection.setSelection(text, len)
                    }
                } else if (mSavedStateShouldRequestOptionsButtonFocus) {
                    mOptionsButton!!.requestFocus()
                } else if (mSavedStateShouldRequestClearButtonFocus) {
                    mClearButton!!.requestFocus()
                } else {
                    mKeyboardFocusManager.focus(mViewWrapper!!)
                    if (mSavedStateFocusedPosition != -1) {
                        mHandler.postDelayed(mRestoreChildFocusRunnable,
                            mRestoreChildFocusDelayMilliSeconds)
                    }
                }
            }
        }

        var horizontalOffset = 0.0f
        if (DisplayData.isNavigationBarVertical()) {
            horizontalOffset = (mScene.context.resources.getDimensionPixelSize(R.dimen.search_page_horizontal_nav_bar_offset) + DisplayData.getHorizontalInset()).toFloat()
        }
        val height = scene.height - mScene.context.resources.getDimension(R.dimen.actionbar_height)
        val width = scene.width - horizontalOffset
        setSize(width, height)
        mViewWrapper!!.setSizeToParent()
    }

    /**
     * Long-press dragging needs an IconLabelSearchItemView with a valid id, a listener, a visible
     * rect, no multi-window mode and a ScalableBitmapDrawable holding a bitmap. The icon's screen
     * rect is centred horizontally in the item: a view at left 100 and width 200 with a 120-wide
     * bitmap gives x = 140. Vertically it is offset by half the top padding left over after the
     * drawable, plus drawablePadding.
     */
    override fun onLocalAppLongClick(suggestionId: Int, view: View) {
        if (view is IconLabelSearchItemView && suggestionId != Int.MIN_VALUE &&
                mListener != null && view.getGlobalVisibleRect(mTmpRect)
                && !mFragmentHandler.isHomeInMultiWindowMode) {
            val drawable = view.getIconDrawable()
            if (drawable is ScalableBitmapDrawable) {
                val iconBitmap = drawable.mBitmap
                if (iconBitmap != null) {
                    val x = mTmpRect.left + (view.width - iconBitmap.width) / 2
                    val y = mTmpRect.top + (view.getIconTopPadding() - drawable.bounds.height()) / 2 + view.drawablePadding
                    val sourceRect = Rect(x, y, x + iconBitmap.width, y + iconBitmap.height)
                    hideKeyboard()
                    mListener!!.onSearchItemLongClicked(suggestionId, sourceRect, iconBitmap)
                }
            }
        }
    }

    override fun onKeyboardFocusEvent(manager: KeyboardFocusManager, event: Int, component: Component, direction: Int): Boolean {
        // Always returns false.
        return false
    }

    /**
     * Helper runnable for requesting focus on top hit in search result, retries until focus
     * is available on search result (waiting for the swipe down animation to complete) or
     * the number of retries are reached.
     */
    internal inner class FocusTopItemRunnable : Runnable {

        internal var mRetryCount = 0

        /**
         * Tries to focus this component up to MAX_FOCUS_RETRIES times, 100 ms apart, clearing
         * focus between tries. On success or when retries run out, it goes on to focus the first
         * focusable item anyway.
         */
        override fun run() {
            val focus = mKeyboardFocusManager.focus(this@AppTraySearchView)
            if (!focus && mRetryCount < MAX_FOCUS_RETRIES) {
                mKeyboardFocusManager.clearFocus()
                mRetryCount++
                mHandler.postDelayed(this, 100)
                return
            }
            var adapterPosition = 0
            var holder = mSearchGridView!!.findViewHolderForAdapterPosition(0)
            val firstItemNotLaidOut = holder == null
            var focusCandidate: View? = null
            // When adapter position 0 has no view holder, the search starts at the first visible
            // item and the grid scrolls to the one found; otherwise it starts at 0 and the scroll
            // position stays 0. Either search stops at the first position without a holder.
            if (firstItemNotLaidOut) {
                // Search from the first visible item and scroll to the found one
                var i = (mSearchGridView!!.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                while (focusCandidate == null) {
                    holder = mSearchGridView!!.findViewHolderForAdapterPosition(i)
                    if (holder != null) {
                        if (holder.itemView.isFocusable) {
                            focusCandidate = holder.itemView
                            adapterPosition = i
                            break
                        }
                    } else {
                        break
                    }
                    i++
                }
            } else {
                var i = 0
                while (focusCandidate == null) {
                    holder = mSearchGridView!!.findViewHolderForAdapterPosition(i)
                    if (holder != null) {
                        if (holder.itemView.isFocusable) {
                            focusCandidate = holder.itemView
                            break
                        }
                    } else {
                        break
                    }
                    i++
                }
            }
            if (focusCandidate != null) {
                mSearchGridView!!.scrollToPosition(adapterPosition)
                focusCandidate.requestFocus()
            }
        }
    }

    /**
     * Keeps the entry and adapter through weak references; the position and tracking session id
     * are the ones from the time of the dismissal.
     */
    private class ItemDismissedSnackbarCallback(
        removedEntry: SuggestionEntry, suggestionsAdapter: SearchSuggestionsAdapter,
        private val mPosition: Int, private val mIddSessionId: Long): Snackbar.Callback() {

        private val mRemovedEntry = WeakReference(removedEntry)
        private val mSuggestionsAdapter = WeakReference(suggestionsAdapter)

        /**
         * Stores the dismissal unless the undo action was used. Uses WeakReferences so the
         * entry and the adapter are not kept alive by the snack bar.
         */
        override fun onDismissed(snackbar: Snackbar?, event: Int) {
            snackbar?.removeCallback(this)
            // Any dismissal except the undo action commits: the entry leaves the pending list, the
            // package is stored as dismissed on the storage executor and queued for cache removal,
            // the dismissal is tracked, and more recommendations are requested when fewer than the
            // minimum remain and a request is allowed.
            if (event != DISMISS_EVENT_ACTION) {
                val suggestionAdapter = mSuggestionsAdapter.get()
                val suggestionEntry = mRemovedEntry.get()
                if (suggestionEntry != null && suggestionAdapter != null) {
                    val pos = mPosition
                    val iddSessionId = mIddSessionId
                    suggestionAdapter.mSearchEntries.removePendingRemovalSuggestion(suggestionEntry)
                    val onlineSuggestionsModel = suggestionAdapter.onlineSuggestionsModel
                    if (onlineSuggestionsModel != null) {
                        val packageName = suggestionEntry.mPackageName
                        val dismissedAppManager = onlineSuggestionsModel.mDismissedAppManager
                        StorageManager.getStorageExecutor().execute(DismissedRecommendationInserter(dismissedAppManager, packageName))
                        val suggestionCache = onlineSuggestionsModel.mSuggestionCache
                        // Runs under the removal list's lock; a new SuggestionRemovalRunnable is
                        // started only when this add makes the list non-empty, and adds to an
                        // already non-empty list start none.
                        synchronized(suggestionCache.mSuggestionRemoveList) {
                            val wasEmpty = suggestionCache.mSuggestionRemoveList.isEmpty()
                            suggestionCache.mSuggestionRemoveList.add(packageName)
                            if (wasEmpty) {
                                StorageManager.getStorageExecutor().execute(SuggestionRemovalRunnable(suggestionCache))
                            }
                        }
                        OnlineSuggestionsModel.trackOnlineSearchAction("SearchRecommendedDismissed")
                        val existingEntries = onlineSuggestionsModel.existingEntriesWithAds
                        if (existingEntries.size < onlineSuggestionsModel.mMinimumRecommendationCount &&
                                OnlineSuggestionsModel.canPerformRequest(onlineSuggestionsModel.mContext, onlineSuggestionsModel.mAppMetadataRequester)) {
                            onlineSuggestionsModel.appendRecommendations()
                        }
                    }

                    val to = TrackingTarget("recommendation",
                        suggestionEntry.mLabel, suggestionEntry.mPackageName,
                        "sony_recommendations", suggestionEntry.mGenre, pos)
                    IddTracking.trackDismiss("search", TrackingInput.create("gesture", "swipe_right"), to, "search", iddSessionId)
                }
            }
            // The base callback is called after the commit for every event.
            super.onDismissed(snackbar, event)
        }
    }

    companion object {

        /**
         * How long a query is kept after its last change: two minutes.
         */
        private val SEARCH_MEMORY_LENGTH_MS = TimeUnit.MINUTES.toMillis(2)

        private const val ACTION_LAUNCH_ITEM = "com.velnenor.home.search.intent.action.LAUNCH_ITEM"

        // Sources that started an item or market action
        private const val LAUNCH_SOURCE_KEYBOARD = 1
        /**
         * Launch source values passed to the listener with item and market actions.
         */
        private const val LAUNCH_SOURCE_TOUCH = 2
        private const val LAUNCH_SOURCE_IME = 3

        /**
         * With 100 ms between tries, this allows about one second of waiting for focus.
         */
        private const val MAX_FOCUS_RETRIES = 10

        /**
         * Every launch is tracked as a tap gesture, whatever the actual source was.
         */
        private fun trackLaunch(target: String, position: Int) {
            IddTracking.trackLaunch("search", TrackingInput.create("gesture", "tap"), TrackingTarget(target, position))
        }
    }
}
