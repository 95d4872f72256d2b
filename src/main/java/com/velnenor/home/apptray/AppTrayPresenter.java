/*
 * Runs the app tray: it connects the paged tray view, action bar, page indicator, search page,
 * drop zone and drag-and-drop, and routes their callbacks to the model, sorter and tracking. A
 * long press opens the context menu and, for draggable items, starts a transfer through
 * mAppTrayDragSource. In own-order mode the adapter leaves a hole at the item's position, and the
 * drag source callbacks later restore or drop the item there. Sort changes go from the options
 * menu to a dialog, then to AppTraySortModeDialogActionListener and handleSortModeItemClicked.
 * mView, mAdapter and mAppTraySorter are not set in the constructor, so they must be assigned
 * before lifecycle or input callbacks run, and updateConfiguration supplies the grid.
 */
package com.velnenor.home.apptray;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.policy.HomeScreenLockManager;
import com.velnenor.home.presenter.HomeActionBar;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.presenter.view.PageIndicatorView;
import com.velnenor.home.search.AppTraySearchListener;
import com.velnenor.home.search.AppTraySearchView;
import com.velnenor.home.search.NotifyContainerChanged;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.SearchSuggestionsAdapter;
import com.velnenor.home.search.SearchTransferable;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.search.SearchablePageViewPresenter;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.search.suggest.GenreUpdateTask;
import com.velnenor.home.settings.HomeSettingsActivity;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.AppContextMenuView;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewGroupListener;
import com.velnenor.home.ui.pageview.PageViewInteractionListener;
import com.velnenor.home.util.HapticUtil;

import java.util.Collections;
import java.util.List;

/**
 * Presenter that handles the behavior of the app tray.
 */
public final class AppTrayPresenter extends SearchablePageViewPresenter
        implements ScaleGestureDetector.OnScaleGestureListener, PopupMenu.OnMenuItemClickListener,
                   ActivityResultHandler.ActivityResultListener,
                   AppTrayView.AppTrayViewTouchListener, AddItemListener, PageIndicatorView.Listener,
                   AppTraySearchListener, PageItemViewListener, PageViewGroupListener, PageViewInteractionListener {
    /**
     * Number of times the user has opened an application in the current session.
     */
    private static int sSessionAppStartCount;

    /**
     * Read only in onResume, and even when set it requests search bar focus only if the search
     * page is the active page.
     */
    boolean mShouldRequestSearchBarFocusOnResume;
    /**
     * Captured once in the constructor. It makes back presses always consumed, keeps the tray open
     * on screen off, blocks drag transfers on long press and keeps swipe gestures off after search
     * closes.
     */
    boolean mIsMultiWindowMode;
    /**
     * Records whether the last failed search was a cancellation; it is written by
     * handleFailedSearch.
     */
    boolean mSearchCancelled;
    AppTrayAdapter mAdapter;
    /**
     * Model whose item list decides whether a cancelled drag puts its item back, and which
     * receives items dropped on persistent targets.
     */
    final AppTrayModel mAppTrayModel;
    AppTrayActionBar mAppTrayActionBar;
    HomeActionBar.ActionButtonListener mOptionsButtonListener;

    AppTrayView mView;
    AppTraySorter mAppTraySorter;
    /**
     * Created in the constructor with this presenter as listener; it shares mGrid and holds the
     * view being dragged between onLongPress and the drag source callbacks.
     */
    final AppTrayDropTarget mDropTarget;
    Grid mGrid;
    PageIndicatorView mPageIndicatorView;
    final AppTraySearchView mAppTraySearchView;
    final TransferHandler mTransferHandler;
    final AppTrayDropZonePresenter mDropZonePresenter;
    /**
     * Tray page that was current when search was started from the tray, or Integer.MIN_VALUE when
     * search was not started that way; the back button jumps back to it.
     */
    private int mAppTrayPageWhenStartingSearch;

    /**
     * Comes from a boolean resource and decides whether the page indicator gets an extra leading
     * search icon.
     */
    private final boolean mSearchPaneEnabled;
    /**
     * Added to view page positions to get indicator indices: with the search pane, tray page 0
     * shows as indicator index 1 and index 0 is the search icon.
     */
    private final int mSearchPageOffset;

    /**
     * Localized sort mode names, used only as accessibility announcements after the sort mode
     * changes.
     */
    private final String mAlphabeticalSortModeTitle;
    private final String mMostUsedSortModeTitle;
    private final String mDownloadedSortModeTitle;
    private final String mOwnOrderSortModeTitle;

    /**
     * Drag source for items picked up from the tray grid; its callbacks undo or finish the adapter
     * hole created in onLongPress.
     */
    private final DragSource mAppTrayDragSource = new DragSource() {
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            // Without an original pickup position (any mode other than own order) there is no hole
            // to fill, so only the dragged view reference is cleared.
            if (!mAdapter.hasOriginalPickupPosition()) {
                mDropTarget.mDraggedView = null;
                return;
            }

            // A null drop event or a local drop skips both branches and only clears the pickup
            // bookkeeping below.
            if (dropEvent != null) {
                if (!dropEvent.isLocal) {
                    // Persistent target: the hole is removed and the item is handed to the model,
                    // so the tray rebuilds from model data rather than from the adapter hole.
                    if (dropEvent.targetPersistent) {
                        mAdapter.clearPickup();
                        mDropTarget.mDraggedView = null;
                        List<Item> items = Collections.singletonList(transferable.getItem());
                        mAppTrayModel.updateModel(items);
                    } else {
                        // Non-persistent target: the dragged item is put back at its original slot
                        // in the adapter.
                        PageItemView draggedView = mDropTarget.mDraggedView;
                        if (draggedView != null) {
                            Item item = draggedView.mItem;
                            boolean isPromiseItem = item instanceof PromiseItem;
                            // A promise item is put back only while its install session still
                            // exists; with no session it stays out of the adapter.
                            PackageInstallerHandler.InstallSession session = isPromiseItem ?
                                    HomeApplication.getPackageHandler(mContext).mPackageInstallerHandler
                                            .getInstallSession(((PromiseItem) item).mSessionId) : null;
                            if (!isPromiseItem || session != null) {
                                mAdapter.dropItem(draggedView.mItem);
                                mAdapter.mObservable.notifyContentChanged();
                            }
                        }
                    }
                }
            }

            // Runs for every path that passed the first check, so a later drag never sees a stale
            // original position.
            mAdapter.clearOriginalPickupPosition();
            mDropTarget.mDraggedView = null;
        }

        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            transferable.getComponent().setVisible(true);
            mAdapter.clearPickup();
            if (mDropTarget.mDraggedView != null) {
                Item pickupItem = mDropTarget.mDraggedView.mItem;
                // The item is re-inserted only if the model still holds it and an original
                // position was recorded; an item that left the model during the drag is not
                // brought back.
                if (mAppTrayModel.getItems().contains(pickupItem)) {
                    if (mAdapter.hasOriginalPickupPosition()) {
                        mAdapter.dropItem(mDropTarget.mDraggedView.mItem);
                    }
                }
            }

            mAdapter.clearOriginalPickupPosition();
            mDropTarget.mDraggedView = null;
            mDropZonePresenter.close(true);
            mPageIndicatorView.setVisible(true);
            mAppTrayActionBar.show();
            mAdapter.mObservable.notifyContentChanged();

            if (needsTransferZoom()) {
                mView.zoomTo(0.0f, true);
            }

            return null;
        }
    };

    /**
     * Folder listener that removes itself when the folder closes, so it stays registered only
     * while a folder is open.
     */
    private final class AppTrayOpenFolderListener extends FolderOpener.OpenFolderListener.Adapter {
        @Override
        public void onFolderClosed(boolean backButtonPressed) {
            mFolderOpener
                    .removeOpenFolderListener(mOpenFolderListener);
            // Closing a folder with the back button while the tray is visible puts the tray back
            // into transfer mode, with drop zone and zoom.
            if (backButtonPressed && mView.isVisible()) {
                enterTransferMode();
            }
        }

        @Override
        public void onFolderItemLongPressed(Item longPressedItem) {
        }

        @Override
        public void onUninstall(Item itemToUninstall) {
            handleUninstall(itemToUninstall);
        }
    }

    /**
     * Drag source for items dragged out of search results; completion and cancel do no tray
     * bookkeeping and cancel gives no drop location.
     */
    final DragSource mAppTraySearchDragSource = new DragSource() {
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
        }

        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            return null;
        }
    };

    /**
     * Transferable for tray items, which always occupy a single cell (1 column by 1 row) whatever
     * the wrapped view reports.
     */
    private static final class AppTrayTransferable extends PageItemViewTransferable {
        public AppTrayTransferable(PageItemView pageItemView) {
            super(pageItemView);
        }

        @Override
        public int getColSpan() {
            return 1;
        }

        @Override
        public int getRowSpan() {
            return 1;
        }
    }

    /**
     * Wires listeners in dependency order: the action bar is built before its search and options
     * listeners are attached, and the drop target is built after mTransferHandler is set, because
     * it receives it.
     */
    public AppTrayPresenter(Scene scene,
            AppTrayModel model,
            StatisticsManager statisticsManager,
            TransferHandler transferHandler,
            PackageHandler packageHandler,
            IntentHandler intentHandler,
            FragmentHandler fragmentHandler,
            AppTrayDropZonePresenter dropZonePresenter,
            DialogHandler dialogHandler,
            ItemCreator itemCreator,
            UserSettings userSettings,
            SearchableModelsWrapper searchableModelProxy,
            AppTraySearchView searchView,
            KeyboardFocusManager focusManager,
            AddItemListener addItemListener,
            AppContextMenuManager appContextMenuManager) {

        super(scene,
                model,
                intentHandler,
                dialogHandler,
                fragmentHandler,
                packageHandler,
                statisticsManager,
                searchableModelProxy,
                userSettings,
                appContextMenuManager);

        mSearchCancelled = false;
        // Starts with the sentinel meaning search was not opened from a tray page.
        mAppTrayPageWhenStartingSearch = Integer.MIN_VALUE;

        Resources res = mContext.getResources();
        mAlphabeticalSortModeTitle = res.getString(R.string
                .home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt);
        mMostUsedSortModeTitle = res.getString(R.string
                .home_app_tray_sort_mode_dialog_most_used_sort_mode_txt);
        mDownloadedSortModeTitle = res.getString(R.string
                .home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt);
        mOwnOrderSortModeTitle = res.getString(R.string
                .home_app_tray_sort_mode_dialog_own_order_sort_mode_txt);

        mAppTrayModel = model;
        mTransferHandler = transferHandler;
        mAddItemListener = addItemListener;

        // One folder listener instance is kept so that it can unregister itself by reference in
        // onFolderClosed.
        mOpenFolderListener = new AppTrayOpenFolderListener();

        mAppTrayActionBar = new AppTrayActionBar(mScene, focusManager, mUserSettings);

        mAppTrayActionBar.mSearchEditTextListener = new AppTrayActionBar.SearchEditTextListener() {
            @Override
            public boolean onSearchEditTextClicked() {
                // Only do a search transition if not already searching
                if (!isShowingSearch()) {
                    // Started from the app tray search button
                    mAppTraySearchView.mStartedFromState = 3;

                    startSearchPageFromAppTray();
                    mAppTraySearchView.onFullyDisplayed(false);
                }
                return false;
            }

            @Override
            public void onSearchEditTextTyped(int key) {
                // Only positive key values open search, and only when search is not already shown.
                if (key > 0 && !isShowingSearch()) {
                    // When the search view has not loaded yet, both flags are turned off for the
                    // transition and set back to true straight after onFullyDisplayed, so they are
                    // off only during that call.
                    if (!mAppTraySearchView.mCurrentlyLoaded) {
                        mAppTrayActionBar.mAllowSearchBarFocusChange = false;
                        mAppTraySearchView.mAllowSearchTextChangeOnFullyDisplayedEvent = false;
                    }

                    // Started by typing in the app tray search bar
                    mAppTraySearchView.mStartedFromState = 4;

                    startSearchPageFromAppTray();
                    mAppTraySearchView.onFullyDisplayed(false);

                    mAppTrayActionBar.mAllowSearchBarFocusChange = true;
                    mAppTraySearchView.mAllowSearchTextChangeOnFullyDisplayedEvent = true;
                }
            }
        };

        // Opens the options menu only when no dialog is open, with this presenter receiving the
        // item clicks in onMenuItemClick and the search state deciding the menu variant.
        mOptionsButtonListener = () -> {
            boolean isDialogOpen = mFragmentHandler.hasOpenDialog();
            if (!isDialogOpen) {
                Activity activity = mFragmentHandler.getActivityContext();
                mAppTrayActionBar.showOptionsMenu(activity, AppTrayPresenter.this, isShowingSearch());
            }
        };
        mAppTrayActionBar.setOptionsButtonListener(mOptionsButtonListener);

        mDropTarget = new AppTrayDropTarget(scene, mContext, mAppTrayModel, mTransferHandler, itemCreator, this);
        // Stays null until updateConfiguration supplies the grid.
        mGrid = null;
        mDropZonePresenter = dropZonePresenter;

        // Sort mode dialog results come back through this listener, keyed by the SET_SORT_MODE
        // action code.
        dialogHandler.addDialogActionListener(DialogFactory.Action.SET_SORT_MODE.mDialogActionCode,
                new AppTraySortModeDialogActionListener());

        mSearchPaneEnabled = res.getBoolean(R.bool.include_app_tray_minus_one_pane);
        mPageIndicatorView = new PageIndicatorView(mScene);

        if (mSearchPaneEnabled) {
            // The search pane adds a leading indicator icon, matching the extra index counted in
            // mSearchPageOffset.
            mPageIndicatorView.setFirstIconDrawable(R.drawable.home_pagination_search,
                    R.drawable.home_pagination_search_selected);
        }

        mPageIndicatorView.setName("AppTrayPageIndicatorView");
        // Pivot at horizontal center, bottom edge.
        mPageIndicatorView.setPivotPoint(0.5f, 1.0f);
        mPageIndicatorView.setListener(this);
        mPageIndicatorView.setAutoHideAndUpdateVisibility(false);

        mAppTraySearchView = searchView;

        // Only request code 20 results are routed to onActivityResult here, and only when an
        // intent handler exists.
        if (intentHandler != null) {
            // Request code for the online suggestions choice
            intentHandler.addActivityResultListener(20, this);
        }

        // Set once from the pane flag: 1 with the search pane, 0 without.
        if (mSearchPaneEnabled) {
            mSearchPageOffset = 1;
        } else {
            mSearchPageOffset = 0;
        }

        mIsMultiWindowMode = mFragmentHandler.isHomeInMultiWindowMode();
    }

    /**
     * Update configuration.
     *
     * @param grid the grid
     */
    public void updateConfiguration(final Grid grid) {
        // The grid is shared with the drop target so both place items in the same cells.
        mGrid = grid;
        mDropTarget.mGrid = grid;

        TypedValue typedValue = new TypedValue();
        // The dimension is read as a raw TypedValue with references resolved, so a float scale can
        // be stored instead of a pixel size.
        mContext.getResources().getValue(R.dimen.apptray_folder_hint_scale_factor, typedValue, true);

        float folderHintScaleFactor = typedValue.getFloat();
        mDropTarget.mFolderHintManager.mFolderHintScaleFactor = folderHintScaleFactor;

        typedValue = new TypedValue();
        mContext.getResources().getValue(R.dimen.apptray_actionbar_zoom_position, typedValue, true);

        mAppTrayActionBar.updateConfiguration(grid);
    }

    public void onStart() {
        // Turns content changes and item animations back on before the search models are prepared
        // for launch.
        mView.setContentChangeEnabled(true);
        mView.mIsItemAnimationsEnabled = true;
        prepareSearchModelsForLaunch();
    }

    @Override
    public void onResume() {
        super.onResume();
        GaTracking.setScreen("Apptray");
        mView.onResume();
        // Focus, content changes, item animations and touch are all restored on resume, undoing
        // what onClicked, onStop and onLongPress may have disabled.
        mView.focus();
        mView.setContentChangeEnabled(true);
        mView.mIsItemAnimationsEnabled = true;
        mView.setTouchEnabled(true);
        mScene.enableTouch();
        if (mShouldRequestSearchBarFocusOnResume) {
            if (mView.isSearchPageActive()) {
                mAppTrayActionBar.requestSearchBarFocus(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Make sure item animations are off when the app stops.
        mView.mIsItemAnimationsEnabled = false;
        mView.setContentChangeEnabled(true);
        mView.onStop();

        // The search adapter model is cleared on every stop.
        if (mSearchableModelsWrapper != null) {
            mSearchableModelsWrapper.mSearchAdapterHelper.clearModel();
        }
        if (mAppTraySearchView != null) {
            // Reset the search query if an app was launched from the local search results.
            if (mAppTraySearchView.mAppStartedFromLocalSearchResults) {
                // Layout animation is turned off before the query is cleared, so the results grid
                // empties without animation; the flag is then reset so this happens once per
                // launch.
                mAppTraySearchView.mSearchGridView.setLayoutAnimationEnabled(false);
                mAppTraySearchView.updateEditText("", true);
                mAppTraySearchView.mAppStartedFromLocalSearchResults = false;
            }

            IddTracking.stopSessionForComponent("search");
        }
    }

    @Override
    public void onInteractionStart() {
        mAppContextMenuManager.closeMenuIfNeeded(false);
        mTransferHandler.cancelDropAnimationIfNeeded();
        mView.onDefocus();
        mPageIndicatorView.showPageIndicatorIfAllowed();
    }

    @Override
    public void onInteractionEnd() {
        // Focus is given back only when the view is visible; the page indicator may then hide
        // itself.
        if (mView.isVisible()) {
            mView.focus();
        }
        mView.hidePageIndicatorConditionally();
    }

    @Override
    public void onDestroy() {
        // The view is destroyed before the superclass cleanup runs.
        mView.onDestroy();
        super.onDestroy();
    }

    /**
     * Close open folders in the apptray.
     */
    public void closeFolders() {
        // Only an open folder is closed; the argument is the same value the folder opener passes
        // for animated closes elsewhere here.
        if (mFolderOpener.mIsOpen) {
            mFolderOpener.close(true);
        }
    }

    /**
     * Closes the shortcut popup menu immediately.
     */
    void closeAppShortcutMenu() {
        mAppContextMenuManager.closeMenuIfNeeded(false);
    }

    /**
     * Exit transfer mode.
     *
     * @param backToState the state
     */
    public void exitTransferMode(final boolean backToState) {
        mDropZonePresenter.close(backToState);
        mPageIndicatorView.setVisible(true);
        mAppTrayActionBar.show();

        if (needsTransferZoom()) {
            mView.zoomTo(0.0f, backToState);
        }
    }

    /**
     * Enter transfer mode.
     */
    public void enterTransferMode() {
        // No transfer mode while a folder is open; the folder listener enters it after the folder
        // closes through the back button.
        if (mFolderOpener.mIsOpen) {
            return;
        }

        // In straight-to-desktop mode the drop zone is not shown and the action bar stays visible.
        if (!UserSettings.isInStraightToDesktopMode()) {
            AppTrayDropZonePresenter dropZonePresenter = mDropZonePresenter;
            dropZonePresenter.stopAnimationsIfNeeded();
            // The show animation lasts 300 ms. Any running drop zone animation is stopped first so
            // two animations never drive the same component.
            dropZonePresenter.mShowAnimation = new ComponentAnimation(dropZonePresenter.mDropZone, 300L);
            Layouter.place(dropZonePresenter.mDropZone, 0.5f, 0.0f, dropZonePresenter.mScene, 0.5f, 0.0f);
            dropZonePresenter.mDropZone.move(0.0f, dropZonePresenter.mTopOffset);
            // Slide the drop zone in from above its final position
            dropZonePresenter.mShowAnimation.setY(dropZonePresenter.mDropZone.getY()
                    - dropZonePresenter.mDropZone.getHeight() - dropZonePresenter.mTopOffset,
                    dropZonePresenter.mDropZone.getY());
            dropZonePresenter.mShowAnimation.addListener(new AppTrayDropZonePresenter.ShowAnimationListener(dropZonePresenter));
            dropZonePresenter.mShowAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            dropZonePresenter.mScene.addTask(dropZonePresenter.mShowAnimation);
            mAppTrayActionBar.hide(false);
        }

        if (needsTransferZoom()) {
            mView.zoomTo(mView.mZoomedOutMaxPosition, true);
        }
    }

    boolean needsTransferZoom() {
        // Zoom is used only when the action bar is shown just on the search page and the home is
        // not in straight-to-desktop mode.
        return AppTray.shouldShowActionBarOnlyOnSearchPage(mScene.getContext(), mFragmentHandler)
                && !UserSettings.isInStraightToDesktopMode();
    }

    /**
     * Handle back button pressed.
     *
     * @return {@code true} if the back button was handled and should be consumed, else {@code false}
     */
    public boolean onBackButtonPressed() {
        // Back is offered in a fixed order: context menu first, then an open folder. Multi-window
        // always consumes it, and then a search opened from the tray returns to its tray page.
        boolean backHandled = mAppContextMenuManager.closeMenuIfNeeded(true);
        if (!backHandled && mFolderOpener != null) {
            backHandled = mFolderOpener.onBackButtonPressed();
        }
        if (mIsMultiWindowMode) {
            // Consume back button in multi-window mode.
            backHandled = true;
        }
        if (!backHandled) {
            // Example: search opened from tray page 2 sets the field to 2, so back jumps to page 2
            // and is consumed; onSearchHidden then resets the sentinel.
            if (mAppTrayPageWhenStartingSearch != Integer.MIN_VALUE) {
                IddTracking.trackLaunch("search",
                        TrackingInput.create("system", "back_button"),
                        new TrackingTarget("apptray"));
                mView.jumpTo(mAppTrayPageWhenStartingSearch);
                backHandled = true;
            }
        }
        // An unhandled back while search is visible is tracked as leaving search for the desktop;
        // the return value still lets the caller handle it.
        if (!backHandled && mAppTraySearchView.mViewWrapper.isSetToVisible()) {
            IddTracking.trackLaunch("search",
                    TrackingInput.create("system", "back_button"),
                    new TrackingTarget("desktop"));
        }
        return backHandled;
    }

    /**
     * Called when the screen is turned off.
     */
    public void onScreenOff() {
        // Multi-window keeps the tray as it is; otherwise a visible tray goes back to the desktop,
        // tracked as leaving from search or from the tray.
        if (mIsMultiWindowMode) {
            // If in multi-window mode, do not revert to desktop when the screen goes off.
            return;
        }
        if (mView.isSetToVisible()) {
            IddTracking.trackLaunch(mAppTraySearchView.mViewWrapper.isSetToVisible() ? "search"
                            : "apptray",
                    TrackingInput.create("system", "sleep"),
                    new TrackingTarget("desktop"));
            mFragmentHandler.showDesktop();
        }
    }

    @Override
    public void onClicked(PageItemView view) {
        final Item item = view.mItem;
        // In most-used order a launch can reorder the tray, so content changes are switched off
        // after a triggered click until onStart or onResume turns them on again.
        final boolean triggered = handleItemViewClickInNormalMode(view, item);
        if (triggered && mAppTraySorter.getSortMode() == AppTrayPreferenceManager.SortMode.MOST_USED) {
            mView.setContentChangeEnabled(false);
        }
    }

    @Override
    public Grid getOpenFolderGrid() {
        // Folders opened from the tray use the tray's own grid.
        return mGrid;
    }

    static void showCannotCustomizeDialog() {
        CannotCustomizeDialogFragment dialogFragment = CannotCustomizeDialogFragment.newInstance();
        DialogFactory.showDialog(DialogFactory.Action.CANNOT_CUSTOMIZE.mDialogTag,
                dialogFragment);
    }

    final boolean isOwnOrder() {
        // False when no sorter has been assigned yet.
        return mAppTraySorter != null
                && mAppTraySorter.getSortMode() == AppTrayPreferenceManager.SortMode.OWN_ORDER;
    }

    final void handleSortModeItemClicked(final AppTrayPreferenceManager.SortMode sortMode) {
        // Does nothing when the chosen mode equals the current one; otherwise it re-sorts with
        // temporary animations and announces the change.
        final boolean modified;

        final AppTrayPreferenceManager.SortMode currentSortMode = mAppTraySorter.getSortMode();
        if (currentSortMode != sortMode) {
            // The view's animation settings are saved here and restored after sorting, so the
            // popup effect applies only to this re-sort.
            final int originalUpdateAnimationType = mView.mUpdateItemAnimationType;
            final int originalAddAnimationType = mView.mAddItemAnimationType;
            final int originalDeleteAnimationType = mView.mDeleteItemAnimationType;
            final boolean originalAreItemAnimationsEnabled = mView.mIsItemAnimationsEnabled;
            mView.mIsItemAnimationsEnabled = true;
            mView.mUpdateItemAnimationType = PageViewGroup.ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION;
            mView.mAddItemAnimationType = PageViewGroup.ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION;
            mView.mDeleteItemAnimationType = PageViewGroup.ItemAnimationType.ITEM_NO_ANIMATION;

            if (sortMode != mAppTraySorter.getSortMode()) {
                AppTrayPreferenceManager preferences = mAppTraySorter.mPreferences;
                // The sort mode is written under the preference lock, and mHasChanged is set only
                // when the stored mode actually differs.
                synchronized (preferences.mPreferenceLock) {
                    if (sortMode != preferences.mSortMode) {
                        preferences.mHasChanged = true;
                    }
                    preferences.mSortMode = sortMode;
                }
                AppTrayModel sorterModel = mAppTraySorter.mModel;
                // The preferences are saved on the storage executor, off the calling thread.
                new AppTrayModel.WritePreferencesTask(sorterModel.mPreferences)
                        .executeOnExecutor(StorageManager.getStorageExecutor());
                // Observers are notified only when sort reports that the order changed.
                if (mAppTraySorter.sort(mAppTraySorter.getSortMode())) {
                    mAppTraySorter.mAdapter.mObservable.notifyContentChanged();
                }
            }

            mView.mIsItemAnimationsEnabled = originalAreItemAnimationsEnabled;
            mView.mUpdateItemAnimationType = originalUpdateAnimationType;
            mView.mAddItemAnimationType = originalAddAnimationType;
            mView.mDeleteItemAnimationType = originalDeleteAnimationType;

            modified = true;
        } else {
            modified = false;
        }

        if (modified) {
            GaTracking.sendEvent("ApptrayDrawer", "SortMode", sortMode.mText, 0);

            Accessibility accessibility = mScene.getAccessibility();
            String accessibilityText;
            // With accessibility enabled, the new mode's localized title is announced; any mode
            // not listed is announced as own order.
            if (accessibility.isEnabled()) {
                switch (sortMode) {
                    case ALPHABETICAL:
                        accessibilityText = mAlphabeticalSortModeTitle;
                        break;

                    case MOST_USED:
                        accessibilityText = mMostUsedSortModeTitle;
                        break;

                    case RECENTLY_INSTALLED:
                        accessibilityText = mDownloadedSortModeTitle;
                        break;

                    case OWN_ORDER:
                    default:
                        accessibilityText = mOwnOrderSortModeTitle;
                        break;
                }
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, accessibilityText);
            }
        }
    }

    /**
     * Start the search page. Show by either swiping to it or invoking search.
     */
    public void startSearchPage() {
        // Nothing happens without an intent handler. With the search pane the indicator may hide
        // itself; without it the indicator is hidden outright.
        if (mIntentHandler != null) {
            mView.startOnSearchPage();
            if (mSearchPaneEnabled) {
                mView.hidePageIndicatorConditionally();
            } else {
                mPageIndicatorView.setVisible(false);
            }

            // The result grid is scrolled to the top and any saved query is restored.
            mAppTraySearchView.mSearchGridView.scrollToPosition(0);

            mAppTraySearchView.restoreSearchQueryIfNeeded();
        }
    }

    @Override
    protected void handleFailedSearch(boolean cancelled) {
        mSearchCancelled = cancelled;
        prepareCloseSearch();
    }

    @Override
    protected void prepareForSearchActivityLaunch() {
        prepareCloseSearch();
    }

    private void prepareCloseSearch() {
        mPageIndicatorView.setVisible(true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Unknown menu ids return false so other handlers can take them.
        switch (item.getItemId()) {
            case R.id.app_tray_menu_option_home_settings: {
                HomeSettingsActivity.showHomeSettings(mContext, mIntentHandler);
                return true;
            }
            case R.id.app_tray_menu_option_sort_mode: {
                AppTrayPreferenceManager.SortMode currentSortMode = mAppTraySorter.getSortMode();
                // The dialog is opened with the current mode preselected; its result comes back
                // through AppTraySortModeDialogActionListener.
                AppTraySortModeDialogFragment dialogFragment = AppTraySortModeDialogFragment.newInstance(
                        currentSortMode, mContext);
                DialogFactory.showDialog(DialogFactory.Action.SET_SORT_MODE.mDialogTag, dialogFragment);
                return true;
            }
            default:
        }
        return false;
    }

    @Override
    public void onSearchShown(int startedFromState) {
        // Tray swipe gestures stay off while search is shown; onSearchHidden turns them back on.
        mView.setSwipeGesturesEnabled(false);
        SearchSuggestionsAdapter suggestionsAdapter = mAppTraySearchView.mSuggestionsAdapter;
        if (suggestionsAdapter != null) {
            suggestionsAdapter.updateSearchModules();
        }
        IddTracking.startSessionForComponent("search");
        // Start states 1 to 4 map to the four tracked entry points (swipe in tray, swipe on
        // desktop, bar tap, bar typing); any other value starts the session without a launch
        // event.
        switch (startedFromState) {
            case 1:
                trackSearchStarted("SearchSwipeAppTrayMinusOne");
                IddTracking.trackLaunch("apptray", TrackingInput.create("gesture", "swipe_right"),
                        new TrackingTarget("search"), "search");
                break;
            case 2:
                trackSearchStarted("SearchSwipeDesktop");
                IddTracking.trackLaunch("desktop", TrackingInput.create("gesture", "swipe_down"),
                        new TrackingTarget("search"), "search");
                break;
            case 3:
                trackSearchStarted("SearchButtonAppTray");
                IddTracking.trackLaunch("apptray_bar", TrackingInput.create("gesture", "tap"),
                        new TrackingTarget("search"), "search");
                break;
            case 4:
                trackSearchStarted("SearchAppTrayTypeText");
                IddTracking.trackLaunch("apptray_bar", TrackingInput.create("device", "write"),
                        new TrackingTarget("search"), "search");
                break;
            default:
                break;
        }
    }

    @Override
    public void onSearchHidden(boolean hiddenBySwipe) {
        // Clears bar focus and the saved start page, so a later back press no longer jumps to a
        // tray page.
        mAppTrayActionBar.clearSearchBarFocus();
        mAppTrayPageWhenStartingSearch = Integer.MIN_VALUE;
        mAppTraySearchView.setOpen(false);
        if (hiddenBySwipe) {
            IddTracking.trackLaunch("search", TrackingInput.create("gesture", "swipe_left"),
                    new TrackingTarget("apptray"));
        }
        // After search hides, swipes are re-enabled except in multi-window mode.
        mView.setSwipeGesturesEnabled(!mIsMultiWindowMode);
    }

    @Override
    protected int incrementTrackSessionAppStartCount() {
        // Static counter, so it is shared by every presenter instance in the process for the
        // session.
        sSessionAppStartCount++;
        return sSessionAppStartCount;
    }

    @Override
    public void onLongPress(final PageItemView pageItemView) {
        // The menu's top inset is the top edge of the current page: a page centered at world Y
        // 1200 with height 2000 gives 200. With no page, the display's top inset is used.
        PageView currentPageView = mPageViewGroup.getCurrentPageView();
        int topInset;
        if (currentPageView == null) {
            topInset = DisplayData.getTopInset();
        } else {
            topInset = (int) (currentPageView.getWorldY() - currentPageView.getHeight() / 2.0f);
        }
        boolean uninstallButtonShown = mAppContextMenuManager.openMenu(pageItemView, mGrid,
                new AppContextMenuView.MenuViewListener() {
            private final Item mItem = pageItemView.mItem;

            @Override
            public void uninstallApp() {
                AppTrayPresenter.this.handleUninstall(mItem);
                mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            @Override
            public void removeAppShortcut() {
            }

            @Override
            public void showAppInfo() {
                ShortcutUtils.startAppInfoActivity(mContext, mItem);
            }

            @Override
            public void closeMenu() {
                mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            @Override
            public void onMenuClosed() {
                mView.setDragEnabled(true);
            }

            @Override
            public void renameFolder() {
                if (pageItemView instanceof FolderItemView) {
                    mFolderOpener.showRenameFolderDialog((FolderItemView) pageItemView);
                    mAppContextMenuManager.closeMenuIfNeeded(false);
                }
            }

            @Override
            public void resizeWidget() {
            }

            @Override
            public void addWidgets(UserPackage userPackage) {
                mAppContextMenuManager.closeMenuIfNeeded(false);
                mFragmentHandler.openCuiWidgetsMenuForPackage(userPackage);
            }
        }, mPageViewGroup, mAddItemListener, mIsMultiWindowMode, topInset);
        // While the menu shows an uninstall button, dragging stays disabled until onMenuClosed
        // enables it again.
        if (uninstallButtonShown) {
            mView.setDragEnabled(false);
        }

        if (mView.mIsInteracting) {
            // Snap to the closest page at once if the user has started scrolling.
            mView.snapToClosestPage();
        }

        // The menu still opens, but no transfer starts while another transfer runs, while search
        // is visible, or in multi-window mode.
        if (mTransferHandler.isInTransfer() || mAppTraySearchView.mViewWrapper.isSetToVisible()
                || mIsMultiWindowMode) {
            // No transfer while searching or in multi-window mode
            if (mIsMultiWindowMode) {
                // but vibrate on the long press.
                HapticUtil.vibrate();
            }
            return;
        }
        if (pageItemView.isDraggable()) {
            // Touch on the view is cancelled so the grid stops scrolling once the item is picked
            // up.
            mScene.cancelTouch(mView);
            mDropTarget.mDraggedView = pageItemView;
            if (isOwnOrder()) {
                // In own-order mode the view is hidden before the transfer starts;
                // onTransferCanceled makes it visible again.
                pageItemView.setVisible(false);
            }
            mTransferHandler.startTransfer(mAppTrayDragSource, 12,
                    new AppTrayTransferable(pageItemView));
            if (isOwnOrder()) {
                // Leave a hole at the picked up item's position
                Item item = pageItemView.mItem;
                // Both the hole and the original slot are set to the item's location, and the item
                // is removed from the paged list, which leaves an empty cell.
                mAdapter.mHolePage = item.mLocation.page;
                mAdapter.mHolePosition = item.mLocation.position;
                mAdapter.mOriginalPage = mAdapter.mHolePage;
                mAdapter.mOriginalPosition = mAdapter.mHolePosition;
                mAdapter.mPickedUpItem = item;
                mAdapter.mPagedList.remove(item);
                mAdapter.mObservable.notifyContentChanged();
            } else {
                // In other sort modes no original position is kept, so the drag source callbacks
                // skip restoring the item.
                mAdapter.clearOriginalPickupPosition();
            }
        }
    }

    @Override
    public void onScroll(float position, float delta) {
        // Example: position 2.0, delta 0.25 and search page offset 1 give indicator position 2.75.
        mPageIndicatorView.setIndicatorPosition(position + mSearchPageOffset - delta);
    }

    @Override
    public void onSearchItemLongClicked(int gridPos, Rect cellBounds, final Bitmap cellIconBitmap) {
        Item item = getItemFromSearchId(gridPos);

        // Search ids with no matching item are ignored.
        if (item != null) {
            final Component placeholder = new Component(mScene);
            placeholder.setSize(cellIconBitmap.getWidth(), cellIconBitmap.getHeight());
            // The placeholder is added to the scene first, so its world position is known;
            // subtracting that position from the cell center puts it over the tapped icon.
            mScene.addChild(placeholder);

            placeholder.setPosition(
                    cellBounds.centerX() - placeholder.getWorldX(),
                    cellBounds.centerY() - placeholder.getWorldY());

            final Item finalItem = item;
            // The check runs after the next draw: the transfer starts only if the finger is still
            // down, and the placeholder is removed either way.
            mScene.addTaskAfterDraw(new Scheduler.Task() {
                @Override
                public boolean onUpdate(long frameTime) {
                    if (mTransferHandler.isTouching()) {
                        // Scales the search icon to tray icon size, for example a tray icon size
                        // of 96 with a 144-pixel bitmap gives 0.667.
                        float scaleFactor = (float) mAdapter.getIconSize() / cellIconBitmap.getWidth();
                        mTransferHandler.startTransfer(mAppTraySearchDragSource,
                                8,
                                new SearchTransferable(finalItem,
                                        cellIconBitmap,
                                        placeholder,
                                        scaleFactor));
                        IddTracking.trackLaunch("search",
                                TrackingInput.create("gesture", "long_press"),
                                new TrackingTarget("desktop"));
                    }
                    mScene.removeChild(placeholder);
                    mScene.invalidate();
                    return false;
                }
            });
            mScene.invalidate();
        }
    }

    @Override
    public void onShowMarketSearch(String uri, SuggestionEntry entry, int position, int inputType) {
        // Needs an active activity; without one nothing is launched or tracked.
        Activity activity = HomeFragment.getActiveActivity();
        if (activity != null) {
            // The Play Store app is tried first; if startActivitySafely reports failure, the same
            // path is opened as a web URL without a package restriction.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + uri));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!startActivitySafely(activity, intent)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/" + uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(activity, intent);
            }

            if (entry != null) {
                // A non-empty genre is recorded through GenreUpdateTask on the storage executor.
                if (!TextUtils.isEmpty(entry.mGenre)) {
                    new GenreUpdateTask(mGenreManager, entry.mGenre)
                            .executeOnExecutor(StorageManager.getStorageExecutor());
                }
                // Recommendation entries are tracked with label, package, genre and list position;
                // plain store searches only with the position.
                IddTracking.trackLaunch("search",
                        getInputTracking(inputType),
                        new TrackingTarget("recommendation",
                                entry.mLabel,
                                entry.mPackageName,
                                "sony_recommendations",
                                entry.mGenre,
                                position));

            } else {
                IddTracking.trackLaunch("search",
                        getInputTracking(inputType),
                        new TrackingTarget("google_play", position));
            }
        }
    }

    @Override
    public void onSearchItemAction(String packageName,
            int actionType,
            Rect viewBounds,
            int actionX,
            int actionY) {
        // The action is handled with the text currently in the search bar as the query.
        handleSearchItemAction(
                packageName,
                actionType,
                viewBounds,
                actionX,
                actionY,
                mAppTrayActionBar.mSearchEditText.getText().toString());
    }

    @Override
    public void onClick() {
        // A plain tap on the tray only removes focus from the search bar.
        mAppTrayActionBar.clearSearchBarFocus();
    }

    @Override
    public boolean onDoubleClick() {
        boolean triggered = false;
        // A double tap locks the screen only when the search page is not active, and reports
        // whether a lock was triggered.
        if (!mView.isSearchPageActive()) {
            triggered = HomeScreenLockManager.getInstance(mContext, mUserSettings).lockScreen();
        }
        return triggered;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Pinch gestures are accepted only when no transfer is running, no folder is open and
        // search is hidden; onScale itself consumes nothing.
        return !mTransferHandler.isInTransfer() && !mFolderOpener.mIsOpen
                && !mAppTraySearchView.mViewWrapper.isSetToVisible();
    }

    void startSearchPageFromAppTray() {
        // The current page is saved before search opens, so the back button can return to it.
        mAppTrayPageWhenStartingSearch = mView.getCurrentPagePosition();
        startSearchPage();
    }

    public boolean isShowingSearch() {
        return mAppTraySearchView.mViewWrapper.isSetToVisible();
    }

    @Override
    public void onNbrPagesChanged(int newNbrPages, float currentPagePosition) {
        // The indicator counts the search pane as a page: 3 tray pages with the pane show 4 icons.
        mPageIndicatorView.setNbrPages(newNbrPages + mSearchPageOffset);
        mPageIndicatorView.setIndicatorPosition(currentPagePosition + mSearchPageOffset);
    }

    @Override
    public void onIndicatorPressed(float indexOffset) {
        // A press jumps straight to the page; a drag scrolls only when the target changes.
        indicatorScroll(indexOffset, true);
    }

    @Override
    public void onIndicatorDragged(float indexOffset) {
        indicatorScroll(indexOffset, false);
    }

    @Override
    public void onIndicatorReleased() {
        // Undoes the drag lock that indicatorScroll sets.
        mView.setDragEnabled(true);
    }

    /**
     * @param indexOffset the index pressed on the indicator as an offset from the first icon and
     *                    onwards.
     */
    private void indicatorScroll(float indexOffset, boolean jumpEnabled) {
        // Grid dragging is disabled while the indicator is used, until onIndicatorReleased.
        mView.setDragEnabled(false);

        // Shifting by the offset makes indicator index 0 the search page: with leftmost page 0 and
        // offset 1, first is -1, and indexOffset 2.4 rounds to target 1.
        int first = mView.getLeftmostPagePosition() - mSearchPageOffset;
        int last = mView.getRightmostPagePosition();
        float target = first + Math.round(indexOffset);

        // Targets before the first page are ignored; targets past the last page are clamped to it.
        if (target < first) {
            return;
        }
        if (target > last) {
            target = last;
        }

        // Dragging only scrolls when the target differs from the current scroll target, which
        // avoids repeated scrolls and tracking events on every move.
        if (jumpEnabled || !Utils.equals(target, mView.getScrollTarget())) {
            mView.scrollTo(target);
            GaTracking.sendEvent("Apptray", "PageIndicatorScroll", "", 0);
        }
    }

    @Override
    public void onAddItem(Item item) {
        // Items added from the tray are passed on unchanged to the listener given to the
        // constructor.
        mAddItemListener.onAddItem(item);
    }

    private final class AppTraySortModeDialogActionListener
            implements DialogActionResultHandler.DialogActionListener {
        @Override
        public void onDialogActionPerformed(final int actionCode, final Bundle bundle) {
            final int dialogAction = DialogFactory.Action.SET_SORT_MODE.mDialogActionCode;
            if (actionCode == dialogAction && bundle != null) {
                // A missing index reads as -1 and is ignored; any other index is converted to a
                // sort mode and applied.
                final int radioBtnIdx = bundle.getInt("selectedRadioButtonIndex", -1);
                if (radioBtnIdx != -1) {
                    final AppTrayPreferenceManager.SortMode sortMode =
                            AppTraySortModeDialogFragment.convertIndexToSortMode(radioBtnIdx, mContext);
                    handleSortModeItemClicked(sortMode);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 20 is handled; other request codes are ignored.
        switch (requestCode) {
            // Online suggestions choice
            case 20:
                switch (resultCode) {
                    // Online suggestions accepted
                    case Activity.RESULT_OK:
                        // On acceptance the welcome screen is marked viewed and online suggestions
                        // are turned on. The online model is created only if the adapter does not
                        // have one yet, then recommendations and promotion are refreshed.
                        PrivacyPreferenceManager.getInstance(mContext).markWelcomeScreenAsViewed();
                        UserSettings.writeValue(mContext,
                                UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                                UserSettings.Source.WELCOME_SCREEN,
                                true);
                        SearchSuggestionsAdapter suggestionsAdapter =
                                mAppTraySearchView.mSuggestionsAdapter;
                        if (suggestionsAdapter != null) {
                            if (suggestionsAdapter.onlineSuggestionsModel == null) {
                                suggestionsAdapter.onlineSuggestionsModel = new OnlineSuggestionsModel(
                                        suggestionsAdapter.context,
                                        suggestionsAdapter.mSearchEntries,
                                        (NotifyContainerChanged) suggestionsAdapter,
                                        HomeApplication.getPackageHandler(suggestionsAdapter.context));
                            }
                            suggestionsAdapter.updateRecommendations();
                            suggestionsAdapter.tryToShowFacebookPromotion();
                        }
                        break;

                    // Online suggestions declined
                    case -2:
                        // On decline the screen is still marked viewed, a hint shows where to
                        // enable recommendations later, and the setting is written as false; any
                        // other result code changes nothing.
                        PrivacyPreferenceManager.getInstance(mContext).markWelcomeScreenAsViewed();
                        Toast.makeText(mContext,
                                mContext.getString(R.string.home_enable_app_recommendations_in_home_settings_hint_txt),
                                Toast.LENGTH_LONG)
                                .show();
                        UserSettings.writeValue(mContext,
                                UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                                UserSettings.Source.WELCOME_SCREEN,
                                false);
                        break;
                }
                break;
        }
    }
}
