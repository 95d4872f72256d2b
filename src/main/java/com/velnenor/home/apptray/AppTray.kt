/*
 * Builds the app tray from its model, presenter, adapter, sorter, view, search view and drop zone,
 * wiring them to each other in a fixed order in init. It then acts as the tray's resident in the
 * main view, passing lifecycle, settings, key and transfer callbacks on to those parts. The model
 * is loaded and published on the application before the presenter is built, and the sorter
 * observes the model, so model changes reach the adapter through sorting. Swipe open and close run
 * two Scene tasks together: a spring task that moves the tray view's Y, and a show/hide task that
 * fades the tray and the blurred wallpaper. Both tasks are kept in fields so abortAnimations can
 * remove them before a new animation starts, and mSwipeAnimStartY and mSwipeAnimEndY define the
 * progress that drives alpha during a drag.
 */
package com.velnenor.home.apptray

import android.content.Context
import android.os.Bundle
import android.support.v4.math.MathUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.EditText
import android.widget.ImageButton

import com.sonyericsson.home.R
import com.velnenor.flix.components.Component
import com.velnenor.flix.components.Scene
import com.velnenor.flix.components.util.ComponentAnimation
import com.velnenor.flix.components.util.Layouter
import com.velnenor.flix.util.DynamicsTask
import com.velnenor.flix.util.SpringDynamics
import com.velnenor.grid.Grid
import com.velnenor.home.DialogHandler
import com.velnenor.home.DisplayData
import com.velnenor.home.FragmentHandler
import com.velnenor.home.HomeApplication
import com.velnenor.home.HomeKeyboardFocusManager
import com.velnenor.home.HomeWallpaperManager
import com.velnenor.home.IntentHandler
import com.velnenor.home.LifeCycleBase
import com.velnenor.home.badge.BadgeManager
import com.velnenor.home.data.Item
import com.velnenor.home.data.ItemCreator
import com.velnenor.home.desktop.AddItemListener
import com.velnenor.home.desktop.BlurredWallpaperView
import com.velnenor.home.folder.FolderManager
import com.velnenor.home.folder.FolderOpener
import com.velnenor.home.mainview.MainViewResident
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.ResourceHandler
import com.velnenor.home.presenter.HomeActionBar
import com.velnenor.home.presenter.HomeAnimationUtils
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector
import com.velnenor.home.presenter.view.PageIndicatorView
import com.velnenor.home.search.AppTraySearchView
import com.velnenor.home.search.SearchAdapter
import com.velnenor.home.search.SearchRecyclerView
import com.velnenor.home.search.SearchSuggestionsAdapter
import com.velnenor.home.search.SearchableModelsWrapper
import com.velnenor.home.settings.UserSettings
import com.velnenor.home.shortcut.AppContextMenuManager
import com.velnenor.home.statistics.IddTracking
import com.velnenor.home.statistics.StatisticsManager
import com.velnenor.home.statistics.TrackingInput
import com.velnenor.home.statistics.TrackingTarget
import com.velnenor.home.storage.Storage
import com.velnenor.home.storage.StorageManager
import com.velnenor.home.transfer.TransferHandler
import com.velnenor.home.transfer.TransferView
import com.velnenor.home.transfer.Transferable
import com.velnenor.home.util.LayoutUtils

import java.util.Collections

/**
 * Part of the view hierarchy.
 * Responsible for displaying the app tray.
 */
class AppTray(
    @JvmField val mScene: Scene,
    context: Context,
    appTrayDropZoneSpaceCallback: AppTrayDropZoneView.AppTrayDropZoneSpaceCallback?,
    dropZoneWidth: Int,
    resourceHandler: ResourceHandler,
    packageHandler: PackageHandler,
    folderManager: FolderManager,
    badgeManager: BadgeManager,
    storage: Storage,
    statisticsManager: StatisticsManager,
    transferHandler: TransferHandler,
    intentHandler: IntentHandler,
    @JvmField val mFragmentHandler: FragmentHandler,
    dialogHandler: DialogHandler,
    creator: ItemCreator,
    val mTransferView: TransferView,
    private val mFolderOpener: FolderOpener,
    val mKeyboardFocusManager: HomeKeyboardFocusManager,
    private val mAppTrayListener: AppTrayListener,
    wrapper: SearchableModelsWrapper,
    private val mAddItemListener: AddItemListener,
    appContextMenuManager: AppContextMenuManager) : LifeCycleBase(), AddItemListener, MainViewResident, UserSettings.UserSettingsListener {

    /**
     * A class implementing [ShowHideAnimation] responsible for fade-in / fade-out.
     *
     * To stop the animation, remove this from Scene using
     * [Scene.removeTask].
     */
    var mShowHideAnim: HomeAnimationUtils.ShowHideAnimation? = null

    /**
     * Y-position of the app tray when the swipe open animation starts.
     */
    @JvmField var mSwipeAnimStartY: Float = 0.0f

    /**
     * Target Y-position of the swipe open animation.
     */
    @JvmField var mSwipeAnimEndY: Float = 0.0f

    /**
     * Drop area that is sized in init and hidden at first; a transferable dropped on it closes the
     * tray and goes to the desktop through closeAppTrayAndMoveTransferable.
     */
    @JvmField var mDropZoneView: AppTrayDropZoneView
    /**
     * Handles drops on mDropZoneView; its listener is set in init and cleared in onDestroy.
     */
    private val mDropZonePresenter: AppTrayDropZonePresenter

    /**
     * User settings.
     */
    internal val mUserSettings: UserSettings

    /**
     * Search page component; the action bar is a child of either this view or mAppTrayView, as
     * chosen by attachActionBarToParent.
     */
    private val mAppTraySearchView: AppTraySearchView

    /**
     * Model that stores the apps.
     */
    @JvmField var mAppTrayModel: AppTrayModel

    /**
     * Sorter for the app tray items.
     */
    private var mAppTraySorter: AppTraySorter

    /**
     * Presenter of the app tray.
     */
    var mAppTrayPresenter: AppTrayPresenter

    /**
     * Adapter of the app tray view.
     */
    internal var mAppTrayAdapter: AppTrayAdapter

    /**
     * Scale gesture detector for pinch to zoom.
     */
    private var mScaleGestureDetector: ScaleGestureDetector

    /**
     * Action bar for app tray.
     */
    private var mAppTrayActionBar: AppTrayActionBar

    /**
     * The page indicator.
     */
    private var mAppTrayPageIndicatorView: PageIndicatorView

    /**
     * Vertical offset of the page indicator relative to the bottom of the app tray view.
     */
    private var mAppTrayPageIndicatorVerticalOffset: Float = 0.0f

    /**
     * Application context.
     */
    private val mContext: Context

    val mHomeWallpaperManager: HomeWallpaperManager

    /**
     * Blurred wallpaper shown behind the app tray.
     */
    @JvmField val mBlurredWallpaperView: BlurredWallpaperView

    /**
     * The spring dynamics model for the swipe up/down animation.
     */
    private val mSwipeDynamics = SpringDynamics(600.0f, 1.2f)

    /**
     * A class implementing [DynamicsTask] responsible for spring up/down animation.
     *
     * To stop the spring animation, remove this from Scene using [Scene.removeTask].
     */
    private var mSwipeAnimTask: DynamicsTask<SpringDynamics>? = null

    /**
     * Tells if dimming should happen for background wallpaper.
     */
    val mBackgroundDimmingEnabled: Boolean

    /**
     * The tray's root component. Init assigns this same instance as the presenter's view, page
     * view group and drop target view, and the swipe animations move it by setting its Y.
     */
    @JvmField var mAppTrayView: AppTrayView

    init {
        // Keeps the application context, which init and onDestroy cast to HomeApplication; any
        // other Context class would throw ClassCastException there.
        mContext = context.applicationContext

        mDropZoneView = AppTrayDropZoneView(mScene)
        mDropZoneView.setDropZoneSpaceCallback(appTrayDropZoneSpaceCallback)
        // The width comes from the caller and the height from a dimension resource.
        mDropZoneView.setSize(dropZoneWidth.toFloat(), context.getResources().getDimension(R.dimen.apptray_dropzone_height))
        mDropZoneView.setVisible(false)
        mDropZonePresenter = AppTrayDropZonePresenter(mScene, mDropZoneView)
        // The lambda passes the dropped transferable on, so the tray closes with animation and the
        // item is handed to the desktop listener.
        mDropZonePresenter.mDropZoneListener = AppTrayDropZonePresenter.AppTrayDropZoneListener { transferable ->
            closeAppTrayAndMoveTransferable(transferable)
        }

        val homeApplication = mContext as HomeApplication
        mUserSettings = homeApplication.mUserSettings

        mAppTraySearchView = AppTraySearchView(mScene, wrapper,
                mFragmentHandler,  mUserSettings, mKeyboardFocusManager)

        // Set up model.
        mAppTrayModel = AppTrayModel(mContext, storage, packageHandler,
                resourceHandler, statisticsManager, badgeManager, folderManager, creator, mUserSettings)
        // Loading happens before the model is published on the application and handed to the
        // presenter; onDestroy later clears the published reference only if it still refers to
        // this model.
        mAppTrayModel.load()
        homeApplication.mAppTrayModel = mAppTrayModel
        // This AppTray is passed in as one of the presenter's collaborators.
        mAppTrayPresenter = AppTrayPresenter(mScene, mAppTrayModel,
                StorageManager.getStatistics(mContext, packageHandler),
                transferHandler, packageHandler, intentHandler, mFragmentHandler, mDropZonePresenter, dialogHandler,
                creator, mUserSettings, wrapper, mAppTraySearchView, mKeyboardFocusManager, this, appContextMenuManager)
        mAppTrayPresenter.mFolderOpener = mFolderOpener

        // Set up adapter.
        mAppTrayAdapter = AppTrayAdapter(mUserSettings, mScene, mAppTrayModel, mAppTrayPresenter)

        // Set up sorting.
        mAppTrayPageIndicatorView = mAppTrayPresenter.mPageIndicatorView
        // The view takes the page indicator that the presenter has already created, so the
        // presenter must be built first.
        mAppTrayView = AppTrayView(mScene, mUserSettings, mAppTraySearchView,
                mAppTrayPageIndicatorView, mFragmentHandler)
        mAppTraySorter = AppTraySorter(mContext, mAppTrayModel, mAppTrayAdapter, resourceHandler,
                packageHandler, mFragmentHandler)
        // The sorter is shared with the presenter and registered as a model observer, so every
        // model change reaches the sorter, which feeds the adapter.
        mAppTrayPresenter.mAppTraySorter = mAppTraySorter
        mAppTrayModel.addModelObserver(mAppTraySorter)

        // Set up view.
        mAppTrayView.setAdapter(mAppTrayAdapter)
        // The same view serves as drop target, page group and presenter view; the properties mark
        // it as a background drop target, and its touches go to the presenter.
        mAppTrayPresenter.mDropTarget.mView = mAppTrayView
        mAppTrayPresenter.mPageViewGroup = mAppTrayView
        mAppTrayPresenter.mView = mAppTrayView
        mAppTrayPresenter.mView.setProperty("DropTarget.DropTarget", mAppTrayPresenter.mDropTarget)
        mAppTrayPresenter.mView.setProperty("DropTarget.IsBackgroundDropTarget")
        mAppTrayPresenter.mView.mTouchListeners.add(mAppTrayPresenter)
        // Swipe gestures on the view are off while the presenter is in multi-window mode.
        mAppTrayPresenter.mView.setSwipeGesturesEnabled(!mAppTrayPresenter.mIsMultiWindowMode)
        mAppTrayPresenter.mAdapter = mAppTrayAdapter
        mAppTrayPresenter.mDropTarget.mAdapter = mAppTrayAdapter
        mAppTrayView.addPageViewGroupListener(mAppTrayPresenter)
        // The presenter is the scale listener for pinch to zoom; onTouchEvent feeds every touch
        // event to this detector.
        mScaleGestureDetector = ScaleGestureDetector(mContext, mAppTrayPresenter)
        mAppTrayView.addChild(mAppTrayPageIndicatorView)

        // The indicator offset must be read before the first layout uses it.
        updateResourceValues()

        mAppTrayActionBar = mAppTrayPresenter.mAppTrayActionBar
        // The resource flag or multi-window state decides whether the action bar hangs under the
        // search view or under the tray view.
        attachActionBarToParent(shouldShowActionBarOnlyOnSearchPage())

        mAppTrayView.addInteractionListener(mAppTrayPresenter)
        mAppTraySearchView.mListener = mAppTrayPresenter

        // Connect the search view to the search bar of the action bar.
        mAppTraySearchView.mAppTrayActionBar = mAppTrayActionBar
        // The !! relies on the action bar assigned just above. The edit texts and buttons are then
        // looked up inside the search bar's view, and the !! calls below throw if an id is not
        // found there.
        val searchBarView: View = mAppTraySearchView.mAppTrayActionBar!!.mSearchBarViewWrapper.getView()
        mAppTraySearchView.mAutoCompleteEditText =
                searchBarView.findViewById<EditText>(R.id.home_search_apps_auto_complete_edit_text)
        mAppTraySearchView.mSearchEditText = searchBarView.findViewById<EditText>(R.id.home_search_apps_search_edit_text)
        mAppTraySearchView.mSearchEditText!!.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START)
        mAppTraySearchView.mAutoCompleteEditText!!.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START)
        mAppTraySearchView.mClearButton = searchBarView.findViewById<ImageButton>(R.id.home_search_suggestion_close_icon)
        mAppTraySearchView.mOptionsButton = searchBarView.findViewById<ImageButton>(R.id.home_search_options_menu_icon)

        // Registration waits until the model has loaded, so settings callbacks such as
        // onGridSizeChanged reach a loaded model; onDestroy removes the listener.
        mAppTrayModel.addOnLoadedRunnable(Runnable { mUserSettings.addUserSettingsListener(this) })

        mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(mContext)
        // The cast throws if the scene has no component with this id or if the component has
        // another type.
        mBlurredWallpaperView = mScene.findById(R.id.blurred_wallpaper_view) as BlurredWallpaperView
        mBackgroundDimmingEnabled = mContext.getResources().getBoolean(R.bool.apptray_dimming)
    }

    /**
     * Reads the resource as a raw float into mAppTrayPageIndicatorVerticalOffset, which layout
     * subtracts from the page indicator's bottom anchor; it is called from init and from
     * updateConfiguration.
     */
    private fun updateResourceValues() {
        val value = TypedValue()
        mContext.getResources().getValue(R.dimen.apptray_page_indicator_vertical_offset, value, true)
        mAppTrayPageIndicatorVerticalOffset = value.getFloat()
    }

    /**
     * One grid is computed from the current column and row counts and the multi-window state, then
     * given to the adapter, presenter, view and search view. The search view is updated after the
     * adapter, so it gets the adapter's icon and text sizes for the new grid.
     */
    override fun updateConfiguration() {
        val grid = AppTrayCellSizeCalculator.calculateSize(mContext,
                mUserSettings.getCurrentNumberOfAppTrayGridColumns(), mUserSettings.getCurrentNumberOfAppTrayGridRows(),
                mFragmentHandler.isHomeInMultiWindowMode())
        mAppTrayAdapter.updateConfiguration(grid)
        mAppTrayPresenter.updateConfiguration(grid)
        mAppTrayView.updateConfiguration(grid)

        mAppTraySearchView.updateConfiguration(grid, mAppTrayAdapter.getIconSize(),
                mAppTrayAdapter.getTextSize())

        // The drop zone reconfigures itself, and the indicator offset is read again from
        // resources.
        mDropZoneView.updateConfiguration()
        updateResourceValues()
    }

    override fun updateResources() {
        mAppTrayModel.updateResources()
    }

    /**
     * Passed on to the tray view's down/up swipe detector.
     */
    override fun cancelOngoingDownSwipeTrackingIfNeeded() {
        mAppTrayView.mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded()
    }

    override fun cancelTouchOnTouchedItems() {
        mAppTrayView.cancelTouchOnTouchedItems()
    }

    /**
     * Only the tray view's visibility changes; the drop zone and the wallpaper view are left as
     * they are.
     */
    override fun setAllSubComponentsVisible(visible: Boolean) {
        setVisible(visible)
    }

    /**
     * A running fade-in is left alone. Otherwise any fade-out or swipe task is aborted, and the
     * view is made visible at alpha 0 so the new fade starts from transparent.
     */
    override fun showWithFadeInAnimation() {
        if (mShowHideAnim == null || !mShowHideAnim!!.isRunning() || !mShowHideAnim!!.mIsShowAnimation) {
            abortAnimations()
            mAppTrayView.setVisible(true)
            mAppTrayView.setDescendantAlpha(0f)
            mShowHideAnim = HomeAnimationUtils.createFadeInAnimation(mAppTrayView, mKeyboardFocusManager)
            mScene.addTask(mShowHideAnim!!)
        }
    }

    /**
     * Unlike the fade-in, this aborts whatever is running, including another fade-out, and starts
     * a fresh fade-out.
     */
    override fun hideWithFadeOutAnimation() {
        abortAnimations()
        mShowHideAnim = HomeAnimationUtils.createFadeOutAnimation(mAppTrayView, mKeyboardFocusManager)
        mScene.addTask(mShowHideAnim!!)
    }

    override fun getOpenFolderGrid(): Grid {
        return mAppTrayPresenter.mGrid
    }

    override fun getPageViewName(): String {
        return mAppTrayModel.getPageViewName()
    }

    /**
     * Reuses the sorter's model-changed handling to refresh the items after the window mode
     * switches.
     */
    override fun onMultiWindowModeChanged() {
        if (mAppTraySorter != null) {
            mAppTraySorter.onModelChanged()
        }
    }

    private fun shouldShowActionBarOnlyOnSearchPage(): Boolean {
        return shouldShowActionBarOnlyOnSearchPage(mContext, mFragmentHandler)
    }

    /**
     * True moves the action bar under the search view, false under the tray view. The bar is first
     * removed from the other parent, and the hasChild check stops a second add when layout calls
     * this repeatedly with the same value.
     */
    private fun attachActionBarToParent(performAttachToSearch: Boolean) {
        if (performAttachToSearch) {
            mAppTrayView.removeChild(mAppTrayActionBar)
            if (!mAppTraySearchView.hasChild(mAppTrayActionBar)) {
                mAppTraySearchView.addChild(mAppTrayActionBar)
            }
        } else {
            mAppTraySearchView.removeChild(mAppTrayActionBar)
            if (!mAppTrayView.hasChild(mAppTrayActionBar)) {
                mAppTrayView.addChild(mAppTrayActionBar)
            }
        }
    }

    /**
     * The presenter gets the key first; when it does not consume it, the tray closes with
     * animation. True is returned in both cases, so the key is not passed on.
     */
    override fun onBackButtonPressed(): Boolean {
        var handled = true

        if (!mAppTrayPresenter.onBackButtonPressed()) {
            mAppTrayListener.closeAppTray(true)
        }

        return handled
    }

    /**
     * Opens the options menu through the presenter's listener and reports the key as handled.
     */
    override fun onMenuButtonPressed(): Boolean {
        var handled = true

        mAppTrayPresenter.mOptionsButtonListener.onClick()

        return handled
    }

    /**
     * Animations are aborted first, so no Scene task keeps moving or fading views while the rest
     * is torn down.
     */
    override fun onDestroy() {
        abortAnimations()
        mAppTrayModel.onDestroy()

        val homeApplication = mContext as HomeApplication
        // Another AppTray may have published its own model since then; the identity check keeps
        // that one in place.
        if (homeApplication.mAppTrayModel === mAppTrayModel) {
            homeApplication.mAppTrayModel = null
        }

        mAppTrayPresenter.onDestroy()

        // Empties the sorter's adapter, unregisters the sorter's statistics observer and drops its
        // pending handler messages, so no sorting result arrives after destruction.
        mAppTraySorter.mAdapter.setModelItems(null, 0, false)
        val statisticsManager: StatisticsManager = mAppTraySorter.mStatisticsManager
        val statisticsObserver = mAppTraySorter.mStatisticsObserver
        statisticsManager.statisticsObservers.remove(statisticsObserver)
        mAppTraySorter.mMainThreadHandler.removeCallbacksAndMessages(null)

        // The view releases its adapter and stops notifying the presenter.
        mAppTrayView.setAdapter(null)
        mAppTrayView.removePageViewGroupListener(mAppTrayPresenter)
        mAppTrayView.removeInteractionListener(mAppTrayPresenter)

        mAppTraySearchView.onDestroy()

        mDropZonePresenter.mDropZoneListener = null
        mDropZoneView.mAppTrayDropZoneSpaceCallback = null
        // Pairs with the registration made in init's on-loaded runnable.
        mUserSettings.removeUserSettingsListener(this)

        HomeApplication.watch(mContext, this)
    }

    /**
     * Only the pinch detector sees these events, and its return value is the result.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return mScaleGestureDetector.onTouchEvent(event)
    }

    /**
     * Turning pointer navigation off hides the search keyboard; in either mode, a loaded search
     * view posts a request to focus its top item.
     */
    override fun onPointerNavigationModeChanged(on: Boolean) {
        if (!on) {
            mAppTraySearchView.hideKeyboard()
        }
        if (mAppTraySearchView.mCurrentlyLoaded) {
            mAppTraySearchView.mHandler.post(mAppTraySearchView.mFocusTopItemRunnable)
        }
    }

    override fun onStart() {
        mAppTrayPresenter.onStart()
    }

    override fun onStop() {
        mAppTrayPresenter.onStop()
    }

    /**
     * Saves which search control had focus, and the focused result position, so they can be
     * restored on resume. It then dismisses the keyboard, the selection menu and any popup.
     */
    override fun onPause() {
        val appTrayPresenter = mAppTrayPresenter
        appTrayPresenter.mView.onDefocus()
        appTrayPresenter.mView.onPause()

        // Save the focus state of the search view so that it can be restored on resume.
        val appTraySearchView = appTrayPresenter.mAppTraySearchView
        // Each saved flag is false when its control is null or not focused.
        appTraySearchView.mSavedStateShouldRequestSearchBarFocus = appTraySearchView.mAppTrayActionBar != null
                && appTraySearchView.mAppTrayActionBar!!.mSearchEditText.hasFocus()
        appTraySearchView.mSavedStateShouldRequestOptionsButtonFocus = appTraySearchView.mOptionsButton != null
                && appTraySearchView.mOptionsButton!!.hasFocus()
        appTraySearchView.mSavedStateShouldRequestClearButtonFocus = appTraySearchView.mClearButton != null
                && appTraySearchView.mClearButton!!.hasFocus()
        val focusedChild: View? = if (appTraySearchView.mSearchGridView != null) {
            appTraySearchView.mSearchGridView!!.getFocusedChild()
        } else {
            null
        }
        // -1 records that no search result had focus.
        appTraySearchView.mSavedStateFocusedPosition = if (focusedChild != null)
            appTraySearchView.mSearchGridView!!.getChildAdapterPosition(focusedChild)
        else
            -1
        // Any pending focus restore is cancelled and its delay reset to 0. The delay becomes 600
        // ms only when the saved position is an online search entry in the current search adapter.
        appTraySearchView.mHandler.removeCallbacks(appTraySearchView.mRestoreChildFocusRunnable)
        appTraySearchView.mRestoreChildFocusDelayMilliSeconds = 0L
        if (appTraySearchView.mSavedStateFocusedPosition != -1) {
            val currentSearchAdapter: SearchAdapter? = appTraySearchView.getCurrentSearchAdapter()
            if (currentSearchAdapter != null
                    && currentSearchAdapter.isOnlineSearchEntry(appTraySearchView.mSavedStateFocusedPosition)) {
                appTraySearchView.mRestoreChildFocusDelayMilliSeconds = 600L
            }
        }

        // Clears the cancelled-search flag and records whether the action bar's edit text is
        // focused, for the presenter's resume.
        appTrayPresenter.mSearchCancelled = false
        appTrayPresenter.mShouldRequestSearchBarFocusOnResume =
                appTrayPresenter.mAppTrayActionBar.mSearchEditText.hasFocus()
        appTrayPresenter.mAppTraySearchView.dismissSearchEditTextSelectionMenu()
        appTrayPresenter.mAppTraySearchView.hideKeyboard()
        val actionBar: HomeActionBar = appTrayPresenter.mAppTrayActionBar
        // The dismissed popup is set to null, so a later pause does not dismiss it again.
        if (actionBar.mPopupMenu != null) {
            actionBar.mPopupMenu.dismiss()
            actionBar.mPopupMenu = null
        }
    }

    /**
     * Touch is enabled again here because swipeShow and swipeHide can turn it off on the tray
     * view.
     */
    override fun onResume() {
        mAppTrayPresenter.onResume()
        mAppTrayView.setTouchEnabled(true)
    }

    /**
     * Search modules are refreshed. If the search view is set visible, a search session is started
     * when the lookup yields -1, and a resume launch is tracked.
     */
    override fun onActivityResume() {
        val suggestionsAdapter: SearchSuggestionsAdapter? = mAppTrayPresenter.mAppTraySearchView.mSuggestionsAdapter
        if (suggestionsAdapter != null) {
            suggestionsAdapter.updateSearchModules()
        }
        if (mAppTrayPresenter.mAppTraySearchView.mViewWrapper!!.isSetToVisible()) {
            if (IddTracking.getSessionIdForComponent("search") == -1L) {
                IddTracking.startSessionForComponent("search")
            }
            IddTracking.trackLaunch("search", TrackingInput.create("system", "resume"), TrackingTarget("search"))
        }
    }

    override fun onScreenOff() {
        mAppTrayPresenter.onScreenOff()
    }

    override fun onDetach() {
        if (mAppTrayView != null) {
            mAppTrayView.onDetach()
        }
    }

    override fun onAttachedToWindow() {}

    /**
     * The presenter's adapter is the same instance as mAppTrayAdapter, so this redraws the tray
     * contents.
     */
    override fun refreshViewContent() {
        mAppTrayPresenter.mAdapter.mObservable.notifyContentChanged()
    }

    override fun setPosition() {
        mAppTrayView.setPosition(0f, 0f)
    }

    /**
     * With a folder open, focus goes to the folder's view instead of the tray; true is returned
     * either way.
     */
    override fun focusView(): Boolean {
        val focusSet: Boolean

        if (mFolderOpener.mIsOpen) {
            mKeyboardFocusManager.focus(mFolderOpener.mView)
        } else {
            mKeyboardFocusManager.focus(mAppTrayView)
        }
        focusSet = true

        return focusSet
    }

    /**
     * The shortcut menu and any open folder close first. In multi-window mode the tray stays open.
     * Otherwise a search-to-desktop launch is tracked when the search view is visible, and the
     * tray closes, animated only if requested and the search was not cancelled.
     */
    override fun onHomeButtonPressed(animate: Boolean) {
        mAppTrayPresenter.closeAppShortcutMenu()

        val isMultiWindow = mFragmentHandler.isHomeInMultiWindowMode()
        if (mFolderOpener.mIsOpen) {
            mFolderOpener.close(isMultiWindow)
        }

        if (!isMultiWindow) {
            if (mAppTrayPresenter.mAppTraySearchView.mViewWrapper!!.isSetToVisible()) {
                IddTracking.trackLaunch("search", TrackingInput.create("system", "home_button"), TrackingTarget("desktop"))
            }
            mAppTrayListener.closeAppTray(animate && !mAppTrayPresenter.mSearchCancelled)
        }
    }

    /**
     * Removing the tray from the transfer view's working targets and searching again lets the
     * transfer find a target outside the tray. The listener receives the item before the tray
     * closes.
     */
    internal fun closeAppTrayAndMoveTransferable(transferable: Transferable) {
        val component = mTransferView.getScene().findById<Component>(R.id.apptray)
        if (mTransferView.mWorkingTargets.remove(component)) {
            mTransferView.findTarget()
        }
        mAppTrayListener.onItemTransferredFromAppTrayToDesktop(transferable)
        mAppTrayListener.closeAppTray(true)
    }

    /**
     * If the number of cells per page changed, items are relocated. When relocation reports a
     * change, the model is updated with an empty list; otherwise it is only written to storage.
     * Configuration and view content are refreshed in every case.
     */
    override fun onGridSizeChanged() {
        if (mAppTrayModel.updateNumberOfCellsOnPage()) {
            if (mAppTrayModel.relocateItemsToMatchNumberOfCellsOnPage()) {
                mAppTrayModel.updateModel(Collections.emptyList())
            } else {
                mAppTrayModel.writeModelToStorage()
            }
        }
        updateConfiguration()
        refreshViewContent()
    }

    override fun onAllowRotateChanged() {
    }

    override fun onShowLabelsInStageChanged() {
    }

    /**
     * Down swipe on the tray view is enabled exactly when the app tray icon is hidden.
     */
    override fun onHideAppTrayIconChanged(hideAppTrayIcon: Boolean) {
        val downUpSwipeGestureDetector: DownUpSwipeGestureDetector? = mAppTrayView.mDownUpSwipeGestureDetector
        if (downUpSwipeGestureDetector != null) {
            downUpSwipeGestureDetector.setDownSwipeEnabled(hideAppTrayIcon)
        }
    }

    override fun onIconPackChanged() {
    }

    override fun onOnlineSuggestionsStatusChanged(enableOnlineSuggestions: Boolean) {
    }

    override fun onAutoArrangeItemsChanged() {
    }

    override fun onIconSizeChanged() {
    }

    /**
     * The adapter recomputes its icon and label values, which are then passed to the search view
     * with the current grid before the content is redrawn.
     */
    override fun onIconScalingChanged() {
        mAppTrayAdapter.updateIconLabelViewValues()
        mAppTraySearchView.updateConfiguration(
            mAppTrayView.getGrid(),
            mAppTrayAdapter.getIconSize(),
            mAppTrayAdapter.getTextSize()
        )
        mAppTrayAdapter.mObservable.notifyContentChanged()
    }

    override fun onIconBackPlateChanged() {
    }

    override fun setWindowFocused(isWindowFocused: Boolean) {
    }

    override fun onPageTransitionChanged(pageTransition: UserSettings.PageTransition) {
    }

    override fun onGoogleNowPageOnDesktopChanged(googleNowPageOnDesktop: Boolean, googleNowPageChange: Boolean) {
    }

    override fun isOnPageNextToGoogleNowPage(): Boolean {
        return false
    }

    /**
     * Applies the loaded settings to the grid and lays out the tray view again.
     */
    override fun onUserSettingsLoaded() {
        updateConfiguration()
        mAppTrayView.layout()
    }

    override fun onResourcesChanged() {
    }

    override fun isPreparedToShowGoogleNowPage(): Boolean {
        return false
    }

    /**
     * Removes both tasks from the Scene and clears their fields. Each fade or swipe start calls
     * this first, which also keeps the shared mSwipeDynamics driven by at most one task.
     */
    fun abortAnimations() {
        if (mShowHideAnim != null) {
            mScene.removeTask(mShowHideAnim!!)
            mShowHideAnim = null
        }
        if (mSwipeAnimTask != null) {
            mScene.removeTask(mSwipeAnimTask!!)
            mSwipeAnimTask = null
        }
    }

    fun setVisible(visible: Boolean) {
        mAppTrayView.setVisible(visible)
    }

    /**
     * The tray fills its parent and takes the left, right and bottom insets as inner margins, with
     * no top margin.
     */
    override fun layout(resident: MainViewResident) {
        mAppTrayView.setSizeToParent()
        mAppTrayView.setInnerMargin(DisplayData.getLeftInset().toFloat(), 0f, DisplayData.getRightInset().toFloat(),
                DisplayData.getBottomInset().toFloat())

        // In multi-window mode the indicator sits at the Scene's bottom centre. Otherwise it sits
        // at the tray view's bottom, raised by the offset unless the display has a positive Y
        // offset; for example, an offset of 0.05 gives an anchor of 0.95, and with a positive Y
        // offset the anchor stays at 1.
        if (mFragmentHandler.isHomeInMultiWindowMode()) {
            Layouter.place(mAppTrayPageIndicatorView, 0.5f, 1f,
                    mScene, 0.5f, 1f, 2)
        } else {
            Layouter.place(mAppTrayPageIndicatorView, 0.5f, 1f, mAppTrayView, 0.5f,
                    1f - if (DisplayData.getYoffset() > 0)
                        0f
                    else
                        mAppTrayPageIndicatorVerticalOffset, 2)
        }

        // For another resident, the tray's top centre is placed at that resident's bottom centre,
        // just below it; when the resident is this tray the step is skipped.
        if (resident !== this) {
            Layouter.place(mAppTrayView,
                    0.5f, 0f,
                    resident.view, 0.5f, 1f);
        }

        // The drop zone shares the tray's top centre.
        Layouter.place(mDropZoneView, 0.5f, 0f, mAppTrayView, 0.5f, 0f)

        // The parent is decided again on each layout, because the multi-window part of the
        // decision can change between layouts.
        val showActionBarOnSearchPageOnly = shouldShowActionBarOnlyOnSearchPage()
        attachActionBarToParent(showActionBarOnSearchPageOnly)

        mAppTrayActionBar.layout()
        // On the search-page-only path, the search view sits at the tray's top-left, pushed down
        // by the action bar's height, and the action bar's bottom-left is placed at the search
        // view's top-left. Otherwise the action bar is at the tray's top-left and the search view
        // hangs from the bar's bottom-left.
        if (showActionBarOnSearchPageOnly) {
            // Layout search input box
            mAppTraySearchView.layout()
            Layouter.place(mAppTraySearchView, 0.0f, 0.0f, mAppTrayView, 0.0f, 0.0f)
            mAppTraySearchView.move(0.0f, mAppTrayActionBar.getHeight().toFloat())
            mAppTrayView.initAppTraySearchPosition()

            Layouter.place(mAppTrayActionBar, 0.0f, 1.0f, mAppTraySearchView, 0.0f, 0.0f)
        } else {
            Layouter.place(mAppTrayActionBar, 0.0f, 0.0f, mAppTrayView, 0.0f, 0.0f)
            // Layout search input box
            mAppTraySearchView.layout()
            Layouter.place(mAppTraySearchView, 0.0f, 0.0f, mAppTrayActionBar, 0.0f, 1.0f)
            mAppTrayView.initAppTraySearchPosition()
        }

        mAppTrayView.layout()
    }

    /**
     * Resets the tray to its closed state; it is called when the swipe-hide spring ends and by
     * AppTrayHideRunnable. The zoom goes back to 0 only when the presenter needs it, and the
     * multi-window flag is cleared.
     */
    fun onClose() {
        val appTrayPresenter = mAppTrayPresenter
        appTrayPresenter.mAppTrayActionBar.show()
        appTrayPresenter.mPageIndicatorView.setVisible(true)
        if (appTrayPresenter.needsTransferZoom()) {
            appTrayPresenter.mView.zoomTo(0.0f, false)
        }
        val view = appTrayPresenter.mView
        view.updateScrollBounds()
        view.mAppTraySearchView.onFullyHidden(false)
        view.mAppTraySearchView.setOpen(false)
        appTrayPresenter.mIsMultiWindowMode = false
    }

    override fun onFocus() {
    }

    override fun onDefocus() {
    }

    override fun startSearch(query: String?, global: Boolean, appSearchData: Bundle?) {
    }

    /**
     * With the search page visible, the dragged item leaves for the desktop at once; otherwise the
     * tray enters its own transfer mode.
     */
    override fun onTransferStart(transferable: Transferable) {
        if (mAppTrayPresenter.mAppTraySearchView.mViewWrapper!!.isSetToVisible()) {
            moveToDesktop(transferable)
        } else {
            mAppTrayPresenter.enterTransferMode()
        }
    }

    /**
     * Marks the transfer as cancellable before the tray closes.
     */
    private fun moveToDesktop(transferable: Transferable) {
        transferable.setIsCancellable()
        closeAppTrayAndMoveTransferable(transferable)
    }

    override fun onTransferEnd() {
        mAppTrayPresenter.exitTransferMode(true)
    }

    /**
     * In straight-to-desktop mode, outside multi-window, a started drag leaves the tray
     * immediately.
     */
    override fun onTransferDragStarted(transferable: Transferable) {
        if (UserSettings.isInStraightToDesktopMode() && !mFragmentHandler.isHomeInMultiWindowMode()) {
            moveToDesktop(transferable)
        }
    }

    /**
     * The adapter's drop-animated item is cleared before onModelItemChanged, so the change is
     * reported with no drop animation pending.
     */
    override fun onTransferDropAnimationFinished() {
        val animItem = mAppTrayAdapter.mDropAnimatedItem
        if (animItem != null) {
            mAppTrayAdapter.mDropAnimatedItem = null
            mAppTrayAdapter.onModelItemChanged(animItem)
        }
        mFolderOpener.onTransferDropAnimationFinished()
    }

    /**
     * The tray closes before the desktop listener receives the item.
     */
    override fun onAddItem(item: Item) {
        mAppTrayListener.closeAppTray(true)
        mAddItemListener.onAddItem(item)
    }

    override fun getView(): Component {
        return mAppTrayView
    }

    override fun getSpecialCaseFocusComponent(direction: Int): Component? {
        return null
    }

    /**
     * State 2 opens the search page. The tray starts 20% of its height above its final position
     * for search and below it otherwise, and swipeShowProgress moves it toward 0; for example, a
     * height of 1000 gives a start of -200 for search and 200 otherwise. The tray and the
     * wallpaper are made visible at alpha 0.
     */
    fun swipeShowStart(appTrayState: Int) {
        val openSearchAsStartPage = appTrayState == 2
        abortAnimations()
        mAppTrayPresenter.onStart()
        mFragmentHandler.showStatusBar(false)
        setSearchAsStartPage(openSearchAsStartPage)
        mAppTrayView.initAppTraySearchPosition()

        if (openSearchAsStartPage) {
            mSwipeAnimStartY = -(mAppTrayView.getHeight() * 0.2f)
            mAppTrayView.mPageIndicatorView.hidePageIndicator(0L)
        } else {
            mSwipeAnimStartY = mAppTrayView.getHeight() * 0.2f
        }

        mSwipeAnimEndY = 0.0f

        mAppTrayView.setY(mSwipeAnimStartY)
        mAppTrayView.setDescendantAlpha(0.0f)
        mAppTrayView.setVisible(true)

        mBlurredWallpaperView.cancelAnimations()
        mBlurredWallpaperView.setDescendantAlpha(0.0f)
        mBlurredWallpaperView.setVisible(true)
        mScene.invalidate()
    }

    /**
     * The tray moves by half the finger delta, from the start toward 0, clamped between the two,
     * and the progress sets alpha. Example: start 200 and deltaY 100 give Y 150 and progress
     * (150-200)/(0-200) = 0.25; start -200 gives Y -150 and the same 0.25.
     */
    fun swipeShowProgress(deltaY: Float) {
        mAppTrayView.setY(if (mSwipeAnimStartY > 0)
            MathUtils.clamp(mSwipeAnimStartY - deltaY * 0.5f, 0f, mSwipeAnimStartY)
        else
            MathUtils.clamp(mSwipeAnimStartY + deltaY * 0.5f, mSwipeAnimStartY, 0f))

        val progress = swipeAnimationProgress
        val appTrayAlpha = ALPHA_SHOW_INTERPOLATOR.getInterpolation(Math.min(1.0f, 1.0f * progress))
        val wallpaperAlpha = ALPHA_SHOW_WALLPAPER_INTERPOLATOR.getInterpolation(progress)

        mAppTrayView.setDescendantAlpha(appTrayAlpha)
        mBlurredWallpaperView.setDescendantAlpha(wallpaperAlpha)
        mScene.invalidate()
    }

    /**
     * The search page focuses the action bar; otherwise focusView picks the open folder or the
     * tray.
     */
    fun initFocus(openSearchAsStartPage: Boolean) {
        if (openSearchAsStartPage) {
            mKeyboardFocusManager.focus(mAppTrayActionBar)
        } else {
            focusView()
        }
    }

    /**
     * Starts the search page, or jumps to the tray view's default page.
     */
    fun setSearchAsStartPage(openSearchAsStartPage: Boolean) {
        if (openSearchAsStartPage) {
            mAppTrayPresenter.startSearchPage()
        } else {
            mAppTrayView.jumpTo(mAppTrayView.getDefaultPagePosition().toFloat())
        }
    }

    /**
     * Finishes a swipe open from the current drag position. The fade takes 200 ms times the
     * remaining progress, so progress 0.25 gives 150 ms, while the spring moves Y to 0 with half
     * the release velocity. On the search page, touch stays off until the spring's onFinish calls
     * onResume.
     */
    fun swipeShow(velocity: Float) {
        abortAnimations()

        mFragmentHandler.showStatusBar(false)

        mAppTrayView.setTouchEnabled(!mAppTrayView.isSearchPageActive())

        val progress = swipeAnimationProgress
        val wallpaperDuration = (200 * (1f - progress)).toInt()
        val wallpaperAnimation = ComponentAnimation(mBlurredWallpaperView)
                .setDescendantAlpha(Float.POSITIVE_INFINITY, 1f)
                .setInterpolator(ALPHA_SHOW_WALLPAPER_INTERPOLATOR)

        mShowHideAnim = HomeAnimationUtils.ShowHideAnimation(mAppTrayView, wallpaperDuration.toLong(), true,
                mKeyboardFocusManager)
        mShowHideAnim!!.addAnimation(wallpaperAnimation)
        mShowHideAnim!!.setDescendantAlpha(Float.POSITIVE_INFINITY, 1f)
        mShowHideAnim!!.getDescendantAlpha().setInterpolator(ALPHA_SHOW_INTERPOLATOR)
        // Clearing the field on finish lets showWithFadeInAnimation and abortAnimations see that
        // nothing is running.
        mShowHideAnim!!.setRunnableOnFinish({ mShowHideAnim = null })
        mScene.addTask(mShowHideAnim!!)

        // The spring ending, not the fade, completes the open: it resumes the tray, reports a
        // search page as fully displayed with start state 2, sets focus and makes the window
        // opaque.
        mSwipeAnimTask = createSwipeDynamicsTask(velocity * 0.5f, 0f)
        mSwipeAnimTask!!.addListener(object : DynamicsTask.Listener.Adapter<SpringDynamics>() {
            override fun onFinish() {
                onResume()

                val openSearchAsStartPage = mAppTrayView.isSearchPageActive()
                if (openSearchAsStartPage) {
                    mAppTraySearchView.mStartedFromState = 2
                    mAppTraySearchView.onFullyDisplayed(false)
                }
                initFocus(openSearchAsStartPage)
                mFragmentHandler.setWindowOpaque(true)
                mSwipeAnimTask = null
            }
        })
        mScene.addTask(mSwipeAnimTask!!)
        mScene.invalidate()
    }

    /**
     * For a swipe close, the status bar is shown and touch is turned off. Both fades end invisible
     * and then restore alpha 1, so the components are opaque when next shown, while the spring
     * carries Y to the hide target.
     */
    fun swipeHide(velocity: Float) {
        // Swipe down
        abortAnimations()

        mFragmentHandler.showStatusBar(true)
        mAppTrayView.setTouchEnabled(false)
        mBlurredWallpaperView.setVisible(true)

        val progress = swipeAnimationProgress
        val duration = (200 * (1f - progress)).toInt()
        val wallpaperAnimation = ComponentAnimation(mBlurredWallpaperView)
                .setDescendantAlpha(Float.POSITIVE_INFINITY, 0f)
                .setInterpolator(ALPHA_HIDE_WALLPAPER_INTERPOLATOR)
                .setInvisibleOnEnd(true)
        mShowHideAnim = HomeAnimationUtils.ShowHideAnimation(mAppTrayView, duration.toLong(), false, mKeyboardFocusManager)
        mShowHideAnim!!.addAnimation(wallpaperAnimation)
        mShowHideAnim!!.setDescendantAlpha(Float.POSITIVE_INFINITY, 0f)
        mShowHideAnim!!.getDescendantAlpha().setInterpolator(ALPHA_HIDE_INTERPOLATOR)
        mShowHideAnim!!.setInvisibleOnEnd(true)
        mShowHideAnim!!.setRunnableOnFinish({
            mAppTrayView.setDescendantAlpha(1f)
            mBlurredWallpaperView.setDescendantAlpha(1f)
            mShowHideAnim = null
        })
        mScene.addTask(mShowHideAnim!!)

        // When the spring settles, the presenter stops and onClose resets the tray.
        mSwipeAnimTask = createSwipeDynamicsTask(velocity * 0.5f, getHideAnimationTargetPosition())
        mSwipeAnimTask!!.addListener(object : DynamicsTask.Listener.Adapter<SpringDynamics>() {
            override fun onFinish() {
                onStop()
                onClose()
                mSwipeAnimTask = null
            }
        })
        mScene.addTask(mSwipeAnimTask!!)

        mScene.invalidate()
    }

    /**
     * Retrieves target value for hide animation. Above the screen when the search page is
     * active, otherwise below.
     *
     * @return Target Y value for spring/tween hide animation.
     */
    fun getHideAnimationTargetPosition(): Float {
        // Example: a height of 1000 gives -200 with the search page active and 200 otherwise,
        // matching the start offsets in swipeShowStart.
        return if (mAppTrayView.isSearchPageActive()) {
            -(mAppTrayView.getHeight() * 0.2f)
        } else {
            mAppTrayView.getHeight() * 0.2f
        }
    }

    /**
     * @return The progress of the swipe animation, i.e. how far the app tray has moved
     * from [.mSwipeAnimStartY] to [.mSwipeAnimEndY], clamped to [0, 1].
     */
    val swipeAnimationProgress: Float
        get() = MathUtils.clamp((mAppTrayView.getY() - mSwipeAnimStartY)
                / (mSwipeAnimEndY - mSwipeAnimStartY), 0f, 1f)

    /**
     * Creates a [DynamicsTask] that moves the app tray view while the animation runs.
     *
     * @param velocity Initial velocity.
     * @param target Target position as Y-value.
     * @return a [DynamicsTask] instance.
     */
    private fun createSwipeDynamicsTask(velocity: Float, target: Float): DynamicsTask<SpringDynamics> {
        // The spring runs in density-independent units: positions and velocity are divided by the
        // density, and onUpdate multiplies back. With density 3, a Y of 600 px becomes 200, and
        // the rest thresholds equal half a pixel and one pixel per unit of time on screen.
        val screenDensity = LayoutUtils.getScreenDensity(mContext)
        // mSwipeDynamics is shared by every task created here, so reset clears the state left by a
        // previous swipe; both callers abort the previous task first, so two tasks never drive it.
        mSwipeDynamics.reset()
        mSwipeDynamics.setAtRestDistance(0.5f / screenDensity)
        mSwipeDynamics.setAtRestVelocity(1f / screenDensity)
        mSwipeDynamics.setValue(mAppTrayView.getY() / screenDensity)
        mSwipeDynamics.setTarget(target / screenDensity)
        mSwipeDynamics.setVelocity(velocity / screenDensity)

        val dynamicsTask = object : DynamicsTask<SpringDynamics>(mSwipeDynamics) {
            override fun onUpdate(value: Float) {
                mAppTrayView.setY(value * screenDensity)
                mScene.invalidate()
            }
        }

        return dynamicsTask
    }

    /**
     * Shared interpolators and the rule for where the action bar lives.
     */
    companion object {

        /**
         * The interpolation for the app tray moving upwards (fast in, less fast out).
         */
        @JvmField
        val APPTRAY_ANIM_SHOW_MOVE_INTERPOLATOR: Interpolator = DecelerateInterpolator(1.5f)

        /**
         * The interpolation for the app tray moving downwards (less fast in , fast out).
         */
        @JvmField
        val APPTRAY_ANIM_HIDE_MOVE_INTERPOLATOR: Interpolator = HomeAnimationUtils.getAccelerateInterpolator()

        /**
         * Interpolator for the app tray fading in when swipe opening app tray.
         */
        @JvmField
        val ALPHA_SHOW_INTERPOLATOR: Interpolator = HomeAnimationUtils.getFastOutSlowInInterpolator()

        /**
         * The interpolation for the blurred wallpaper fading in.
         */
        private val ALPHA_SHOW_WALLPAPER_INTERPOLATOR = HomeAnimationUtils.getDecelerateInterpolator()

        /**
         * The interpolation for the app tray fading out.
         */
        @JvmField
        val ALPHA_HIDE_INTERPOLATOR = HomeAnimationUtils.getDecelerateInterpolator()

        /**
         * The interpolation for the blurred wallpaper fading out.
         */
        @JvmField
        val ALPHA_HIDE_WALLPAPER_INTERPOLATOR = HomeAnimationUtils.getAccelerateInterpolator()

        /**
         * True when the resource flag keeps the search input box on the search page only, or when
         * home is in multi-window mode; init and layout both rely on this choice.
         */
        @JvmStatic
        fun shouldShowActionBarOnlyOnSearchPage(context: Context, fragmentHandler: FragmentHandler): Boolean {
            return context.getResources().getBoolean(R.bool.search_input_box_only_visible_on_search_page) || fragmentHandler.isHomeInMultiWindowMode()
        }
    }
}
