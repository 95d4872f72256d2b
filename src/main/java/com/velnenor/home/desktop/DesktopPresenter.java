/*
 * Drives the home-screen desktop: it connects the DesktopModel, the DesktopView with its pages,
 * the customization (CUI) menus run by CuiPresenter, and drag-and-drop through TransferHandler and
 * DesktopDropTarget. Behaviour hangs on an integer state held in mState and changed only through
 * setState. setState tears down the state being left, sets up the new one, and only then stores
 * the new value and tells DesktopPresenterListener instances. Items are placed by searching for
 * vacant cells and adding pages when needed, and an ItemMoveManager pushes other items aside while
 * an item is dragged or resized. Wallpaper previews are loaded by AsyncTasks tagged with a
 * home/lock type bitmask so they can be cancelled one side at a time. Wallpaper offsets are worked
 * out from the page scroll range and sent to a wallpaper worker handler.
 */
package com.velnenor.home.desktop;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Size;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.DeletePageDialogFragment;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.GoogleNowPage;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.cui.CuiGridApplyView;
import com.velnenor.home.cui.CuiGridGridSizeModel;
import com.velnenor.home.cui.CuiGridMainMenuModel;
import com.velnenor.home.cui.CuiGridShortcutModel;
import com.velnenor.home.cui.CuiGridTransitionModel;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.cui.CuiGridWallpaperModel;
import com.velnenor.home.cui.CuiGridWallpaperView;
import com.velnenor.home.cui.CuiGridWidgetFirstLevelModel;
import com.velnenor.home.cui.CuiGridWidgetSecondLevelModel;
import com.velnenor.home.cui.CuiWallpaperInfo;
import com.velnenor.home.cui.LiveWallpaperProvider;
import com.velnenor.home.cui.WallpaperProvider;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.deletearea.screenwrapper.DeleteDropZoneScreenWrapper;
import com.velnenor.home.desktop.cui.CuiCallbackHandler;
import com.velnenor.home.desktop.cui.CuiMenu;
import com.velnenor.home.desktop.cui.CuiPresenter;
import com.velnenor.home.desktop.cui.CuiPresenterListener;
import com.velnenor.home.desktop.preview.CropInfo;
import com.velnenor.home.desktop.preview.PreviewDesktopModel;
import com.velnenor.home.desktop.preview.WallpaperHintView;
import com.velnenor.home.desktop.preview.WallpaperPreviewView;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.itemorganizer.GroupItemMoveManager;
import com.velnenor.home.itemorganizer.ItemMoveManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.policy.HomeScreenLockManager;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.presenter.view.AdvWidgetItemView;
import com.velnenor.home.presenter.view.AppWidgetItemView;
import com.velnenor.home.presenter.view.TipItemView;
import com.velnenor.home.search.HomeSearchManager;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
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
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.widget.AdvWidgetException;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AdvWidgetExceptionObserver;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.ui.widget.WidgetAutoAdvanceManager;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HapticUtil;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.wallpaperprovider.WallpaperContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class DesktopPresenter extends PageViewPresenter implements ScaleGestureDetector.OnScaleGestureListener,
        AddItemListener, DeletePageListener, DesktopModel.GridSizeChangeListener, DesktopModel.PageChangeListener,
        DesktopModel.UpdateAppWidgetIdsListener, DesktopView.DesktopItemViewChangeListener, DesktopViewTouchListener,
        ResizableFrameListener, SelectHomePageListener, CuiCallbackHandler, PageItemViewListener, PageViewGroupListener,
        PageViewInteractionListener, PageViewSelectionListener, AdvWidgetExceptionObserver {
    /**
     * Static, so the count is shared by every DesktopPresenter in the process and survives
     * recreating the presenter; only incrementTrackSessionAppStartCount changes it.
     */
    private static int sSessionAppStartCount;
    /**
     * The adapter's mModel is normally mDesktopModel but is swapped for a PreviewDesktopModel
     * while a grid size is being previewed, which is why getActiveModel and isPreviewModelActive
     * read it.
     */
    public DesktopAdapter mAdapter;
    final Desktop.ItemLocationManager mItemLocationManager;
    /**
     * Rebuilt by setupAutoMoveManager whenever the grid or the auto-pack setting changes; the same
     * instance is handed to mDropTarget, so both always push items with the same manager.
     */
    ItemMoveManager mAutoMoveManager;
    final ArrayList<DesktopPresenterListener> mListeners;
    public final DesktopDropTarget mDropTarget;
    final CuiPresenter mCuiPresenter;
    DeleteDropZoneScreenWrapper mDeleteDropZoneScreenWrapper;
    DesktopView mDesktopView;
    Grid mGrid;
    DesktopPageIndicatorView mPageIndicatorView;
    /**
     * Read once from a boolean resource in the constructor.
     */
    boolean mShowLoadingProgress;

    /**
     * From a boolean resource; when true, canOpenCuiMenu refuses in landscape and opening a menu
     * in portrait locks the orientation until a CUI menu state is left.
     */
    boolean mCuiLockedToPortrait;
    /**
     * Set to true in onResume; it gates the status bar on entering or leaving CUI states, the
     * swipe detector, and the start of scale gestures.
     */
    boolean mIsOpen;
    final HomeWallpaperManager mHomeWallpaperManager;
    /**
     * Checksum of the home-screen preview taken when that preview is tapped in state 8;
     * showPreviewOfClickedWallpaper compares new previews with it to decide whether the select
     * button is enabled.
     */
    private long mOriginalHomeScreenWallpaperChecksum;
    private long mOriginalLockScreenWallpaperChecksum;
    /**
     * -1 means no page-switch gesture is being tracked; onInteractionStart fills it and
     * onInteractionEnd resets it after sending the switch command.
     */
    private int mPageSwitchStartPageIndex = -1;
    final TransferHandler mTransferHandler;
    /**
     * Task that loads the wallpapers currently set; its type bitmask (1 home, 2 lock) lets
     * cancelWallpaperPreviewLoadTaskIfNeeded stop it only when the requested type overlaps.
     */
    private WallpaperPreviewTask<Point, Void, Void> mWallpaperPreviewLoadTask;
    /**
     * Task that loads a wallpaper the user clicked in the menu; it is cancelled the same way as
     * mWallpaperPreviewLoadTask through cancelSetWallpaperPreviewTaskIfNeeded.
     */
    private WallpaperPreviewTask<Void, Void, Void> mSetWallpaperPreviewTask;
    /**
     * Set by applyWallpaper; on leaving the preview states, a clicked but unapplied home wallpaper
     * makes the presenter reload the blurred system wallpaper.
     */
    private boolean mWallpaperApplied;
    /**
     * Wallpaper chosen for the home-screen preview, or null when the preview shows the wallpaper
     * already set; onWallpaperApplyButtonClicked applies it.
     */
    CuiWallpaperInfo mClickedHomeScreenWallpaperInfo;
    CuiWallpaperInfo mClickedLockScreenWallpaperInfo;
    /**
     * Snapshot of the clicked home wallpaper taken before entering cropping, so cancelling a crop
     * can bring back the preview shown before.
     */
    private CuiWallpaperInfo mHomeScreenWallpaperToRestoreAfterCancellation;
    private CuiWallpaperInfo mLockScreenWallpaperToRestoreAfterCancellation;

    /**
     * True while a crop or a new click could be cancelled; setState reads it on return to state 6
     * or 8 to restore the earlier preview, and pressing select clears it.
     */
    private boolean mRestorePreviewWallpaperAfterCancellation;
    private boolean mWallpaperSelectButtonClicked;
    private WallpaperHintView mWallpaperHintView;
    private ComponentAnimation mWallpaperHintHideAnimation;

    /**
     * Desktop state; 1 is normal (isInNormalState) and 2 is edit mode (isInEditMode), 3 to 5 are
     * CUI menu states, 6 to 11 are wallpaper preview states and 9 to 11 among them are cropping
     * states.
     */
    public int mState = 1;
    private boolean mInTransferMode;
    /**
     * Float.MAX_VALUE means not yet recorded; updateWallpaperOffsets fills these with the first
     * page range it sees and later keeps an older range while the offset stays inside bounds.
     */
    private float mPreviousMinScrollPosition = Float.MAX_VALUE;
    private float mPreviousMaxScrollPosition = Float.MAX_VALUE;
    /**
     * Integer.MAX_VALUE means the page count is not yet known, in which case
     * isAllowedToShowPageIndicator allows the indicator.
     */
    private int mNumberOfPages = Integer.MAX_VALUE;
    private boolean mIsPortrait = true;
    /**
     * State that onExitCUIMenu moves to; it starts at 2 (edit mode), can be overridden by
     * openCuiMenuIfIsAllowed, and is reset to 2 whenever setState falls into its default branch.
     */
    private int mCuiExitState = 2;
    /**
     * Cell bounds of the item when its resize frame was pressed, compared on release to decide
     * whether the model must be written to storage.
     */
    private final GridRect mResizedItemOriginalCellBounds = new GridRect();
    private final ItemMoveManager.AutoMoveEventListener mAutoMoveEventListener;
    /**
     * One-shot callback run after the next delete-page animation and then cleared in
     * onPageDeleted; used to chain two page deletions.
     */
    DesktopView.DeletePageAnimationFinishedListener mDeletePageAnimationFinishedListener = null;
    /**
     * Animation type in force before a grid size preview switched to translate-and-scale; restored
     * when the preview model is removed or the grid size is applied.
     */
    private int mUpdateItemAnimationTypeToRestoreAfterPreview = PageViewGroup.ItemAnimationType.ITEM_TRANSLATE_ANIMATION;
    private final KeyboardFocusManager mKeyboardFocusManager;
    private final TipManager mTipManager;
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;
    final HomeSearchManager mHomeSearchManager;
    public final DesktopModel mDesktopModel;
    private final UserSettings.UserSettingsListener mUserSettingsListener;
    private final DragSource mDragSource;
    private final Runnable mShowStatusBarRunnable;

    public final boolean isUserInteracting() {
        // The desktop must be visible; then any CUI state, zoom, transfer, open folder, open
        // dialog or pending intent, or a visible resize frame counts as interaction.
        return (isCuiState(this.mState) || this.mDesktopView.isZoomed() || isCuiMenuState(this.mState) || this.mInTransferMode || this.mFolderOpener.mIsOpen || isActionOngoing() || (this.mDesktopView.isVisible() && this.mDesktopView.isResizableFrameShown())) && this.mDesktopView.isVisible();
    }

    /**
     * Forwards the desktop view's focus changes to the item location manager, treating loss of
     * focus as the user interacting.
     */
    final class DesktopViewFocusListener implements DesktopView.DesktopFocusListener {
        DesktopViewFocusListener() {
        }

        /**
         * Extra constructor that ignores its byte argument and delegates to the no-argument one.
         */
        DesktopViewFocusListener(byte unused) {
            this();
        }

        @Override
        public final void onFocusChange(boolean hasFocus) {
            Desktop.ItemLocationManager itemLocationManager = DesktopPresenter.this.mItemLocationManager;
            itemLocationManager.mDesktopViewHasFocus = hasFocus;
            new StringBuilder("desktop view now has ").append(hasFocus).append(" focus");
            // Interaction is the inverse of focus: losing focus marks the user as interacting and
            // regaining it clears the mark.
            itemLocationManager.setUserInteracting(!hasFocus);
        }
    }

    /**
     * Idempotent: a second call while already in transfer mode does nothing, and listeners hear
     * about it only in normal state, so drags that begin in CUI states notify no listener.
     */
    public final void enterTransferMode() {
        if (!this.mInTransferMode) {
            this.mInTransferMode = true;
            if (isInNormalState()) {
                // The status bar and the delete drop zone share the top of the screen, so the bar
                // is hidden while the zone is visible.
                if (this.mDeleteDropZoneScreenWrapper.isVisible()) {
                    this.mFragmentHandler.showStatusBar(false);
                }
                Iterator<DesktopPresenterListener> it = this.mListeners.iterator();
                while (it.hasNext()) {
                    it.next().onTransferModeEnter();
                }
            }
        }
    }

    /**
     * Mirrors enterTransferMode: the flag always clears, but listeners are told only when in
     * normal state.
     */
    public final void exitTransferMode() {
        if (this.mInTransferMode) {
            this.mInTransferMode = false;
            if (isInNormalState()) {
                Iterator<DesktopPresenterListener> it = this.mListeners.iterator();
                while (it.hasNext()) {
                    it.next().onTransferModeExit();
                }
            }
        }
    }

    /**
     * Needs a grid and a loaded model, and is skipped while a grid-size preview model is active so
     * previews never rebuild the real manager; the old manager is destroyed before it is replaced.
     */
    final void setupAutoMoveManager() {
        if (this.mGrid != null && this.mDesktopModel.isLoaded() && !isPreviewModelActive()) {
            if (this.mAutoMoveManager != null) {
                this.mAutoMoveManager.onDestroy();
            }
            DesktopAutoMoveManager autoMoveManager = new DesktopAutoMoveManager(this.mContext, this.mGrid, this.mDesktopModel);
            // With auto-pack on, the plain desktop manager is wrapped by a GroupItemMoveManager;
            // with it off, the plain one is used directly.
            if (UserSettings.isAutoPackItemsEnabled()) {
                this.mAutoMoveManager = new GroupItemMoveManager(this.mContext, this.mDesktopModel, autoMoveManager);
            } else {
                this.mAutoMoveManager = autoMoveManager;
            }
            this.mAutoMoveManager.registerListener(this.mAutoMoveEventListener);
            // The drop target keeps its own reference, so it has to be updated here every time the
            // manager is rebuilt.
            this.mDropTarget.mAutoMoveManager = this.mAutoMoveManager;
        }
    }

    private boolean addItemToDesktop(Item item) {
        // Default for one-cell items such as app shortcuts: a 1x1 span and no resize frame.
        return addItemToDesktop(item, 1, 1, false);
    }

    /**
     * Picks a page, finds the vacant cell nearest to it, adds a page at one edge if nothing is
     * free, scrolls there if needed and then adds the item. Returns false with a log when the item
     * is null or the model is not loaded, and with a "desktop full" toast when even a new page
     * gives no room.
     */
    private boolean addItemToDesktop(final Item item, int spanX, int spanY, final boolean addResizeFrame) {
        int pageToUse;
        int[] pagePositions;
        if (item == null || !this.mDesktopModel.isLoaded()) {
            Log.e("DesktopPresenter", "Adding item " + item + " with spanX " + spanX + " spanY " + spanY + " to the desktop failed due to model loaded is " + this.mDesktopModel.isLoaded());
            return false;
        }
        int currentPage = this.mDesktopView.getCurrentPagePosition();
        // An expand-bounds page sits one beyond either edge and holds no items, so the real page
        // next to it is searched instead.
        if (isLeftExpandBoundsPage(currentPage)) {
            pageToUse = currentPage + 1;
        } else if (isRightExpandBoundsPage(currentPage)) {
            pageToUse = currentPage - 1;
        } else {
            pageToUse = currentPage;
        }
        int[] pagePositions2 = this.mDesktopModel.getPagePositions();
        int columns = this.mDesktopModel.getColumnSpan();
        int rows = this.mDesktopModel.getRowSpan();
        ItemLocation foundEmptyLocation = pagePositions2 != null ? SearchUtil.getFirstVacantLocation(spanX, spanY, this.mDesktopModel.getItems(), pageToUse, pagePositions2, columns, rows, SearchUtil.PageIteratorType.DISTANCE) : null;
        // Example with pages -2..3 and pageToUse 0: 0-(-2)=2 is less than 3-0=3, so the page is
        // closer to the left edge and one is prepended; with the Google Now page enabled a page is
        // always appended, because the left side is not used.
        if (foundEmptyLocation == null && pagePositions2 != null) {
            int newPage = Integer.MAX_VALUE;
            boolean closerToLeftEdge = pageToUse - this.mDesktopModel.getLeftPagePosition() < this.mDesktopModel.getRightPagePosition() - pageToUse;
            if (!closerToLeftEdge || this.mUserSettings.isGoogleNowPageOnDesktopEnabled()) {
                newPage = this.mDesktopModel.appendPage();
            } else {
                newPage = this.mDesktopModel.prependPage();
            }
            // appendPage and prependPage return Integer.MAX_VALUE when no page was added, in which
            // case foundEmptyLocation stays null and the toast below is shown.
            if (newPage != Integer.MAX_VALUE && (pagePositions = this.mDesktopModel.getPagePositions()) != null) {
                foundEmptyLocation = SearchUtil.getFirstVacantLocation(spanX, spanY, this.mDesktopModel.getItems(), newPage, pagePositions, columns, rows, SearchUtil.PageIteratorType.DISTANCE);
            }
        }
        if (foundEmptyLocation != null) {
            item.setLocation(foundEmptyLocation);
            item.setPageViewName(this.mDesktopModel.getPageViewName());
            // When the cell is on another page, touch is disabled while the desktop scrolls and
            // the item is added only once the scroll ends, so it appears on the page the user
            // sees; touch comes back in onFinish.
            if (foundEmptyLocation.page != this.mDesktopView.getCurrentPagePosition()) {
                this.mScene.disableTouch();
                final int newWidgetPage = foundEmptyLocation.page;
                this.mDesktopView.setCurrentPage(newWidgetPage, new Animation.Listener.Adapter() {
                    @Override
                    public final void onFinish(Animation animation) {
                        DesktopPresenter.this.addItemToDesktop(item, addResizeFrame);
                        DesktopPresenter.this.removeExpandBoundsPagesIfNeeded();
                        DesktopPresenter.this.mScene.enableTouch();
                        Accessibility accessibility = DesktopPresenter.this.mScene.getAccessibility();
                        if (accessibility.isEnabled()) {
                            accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, DesktopPresenter.this.mContext.getString(R.string.home_accessibility_added_to_home_screen));
                        }
                    }
                });
            } else {
                addItemToDesktop(item, addResizeFrame);
                removeExpandBoundsPagesIfNeeded();
                // The accessibility announcement is sent in both branches, after the item has been
                // added.
                Accessibility accessibility = DesktopPresenter.this.mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, DesktopPresenter.this.mContext.getString(R.string.home_accessibility_added_to_home_screen));
                }
            }
            return true;
        }
        Toast.makeText(this.mContext, R.string.home_error_desktop_full_txt, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Adds straight into the model at the item's existing location. The resize frame is attached
     * only when the add succeeded, and only through the current page view, so an item on another
     * page gets no frame.
     */
    public final boolean addItemToDesktop(Item item, boolean addResizeFrame) {
        boolean success = this.mDesktopModel.addItemToDesktop(item);
        if (success && addResizeFrame) {
            PageView pageView = this.mDesktopView.getCurrentPageView();
            if (pageView != null) {
                addResizeFrameToItemViewIfNeeded(pageView.getItemView(item), item.mLocation.page);
            }
        }
        return success;
    }

    /**
     * Cleans up the empty pages the drop target added while a drag switched pages;
     * Integer.MAX_VALUE in both markers means none were added.
     */
    public final void deleteEmptyPagesAddedOnPageSwitchIfNeeded() {
        boolean hasPagesToDelete = true;
        final DesktopDropTarget desktopDropTarget = this.mDropTarget;
        if (desktopDropTarget.mLeftMostPageAddedOnPageSwitch == Integer.MAX_VALUE && desktopDropTarget.mRightMostPageAddedOnPageSwitch == Integer.MAX_VALUE) {
            hasPagesToDelete = false;
        }
        // Deletion waits until the desktop view has stopped interacting, since deleting pages runs
        // an animation.
        if (hasPagesToDelete && !desktopDropTarget.mDesktopView.mIsInteracting) {
            final int leftMostPage = desktopDropTarget.mLeftMostPageAddedOnPageSwitch;
            // Deletes animate one at a time: if the right-most page exists it goes first and the
            // left-most is deleted from the animation-finished callback; otherwise the left-most
            // is deleted directly.
            PageView pageView = desktopDropTarget.getEmptyPageViewAddedOnPageSwitch(desktopDropTarget.mRightMostPageAddedOnPageSwitch);
            if (pageView != null) {
                DesktopPresenter desktopPresenter = desktopDropTarget.mDesktopPresenter;
                // Once the right-most page is gone, delete the left-most one too
                desktopPresenter.mDeletePageAnimationFinishedListener = () -> {
                    PageView leftPageView = desktopDropTarget.getEmptyPageViewAddedOnPageSwitch(leftMostPage);
                    if (leftPageView != null) {
                        desktopDropTarget.mDesktopPresenter.deletePage(leftPageView);
                    }
                };
                desktopPresenter.deletePage(pageView);
            } else {
                PageView pageView2 = desktopDropTarget.getEmptyPageViewAddedOnPageSwitch(leftMostPage);
                if (pageView2 != null) {
                    desktopDropTarget.mDesktopPresenter.deletePage(pageView2);
                }
            }
            // Markers are reset in every case that reaches this point, whether or not a page view
            // was found.
            desktopDropTarget.mLeftMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
            desktopDropTarget.mRightMostPageAddedOnPageSwitch = Integer.MAX_VALUE;
        }
    }

    /**
     * Order matters: listeners and the CUI presenter are built first; mDropTarget must exist
     * before updateConfiguration, which writes its fields; mPageIndicatorView is created after it,
     * so updateConfiguration's null check skips the indicator; and mDesktopView is still null,
     * which updateWallpaperOffsets tolerates.
     */
    public DesktopPresenter(Scene scene, DesktopModel model, StatisticsManager statisticsManager, TransferHandler transferHandler, PackageHandler packageHandler, Grid grid, Component modalLayer, DialogHandler dialogHandler, ItemCreator itemCreator, KeyboardFocusManager keyboardFocusManager, TipManager tipManager, AdvWidgetExceptionHandler advWidgetExceptionHandler, UserSettings userSettings, IntentHandler intentHandler, FragmentHandler fragmentHandler, AppContextMenuManager appContextMenuManager, Desktop.ItemLocationManager itemLocationManager, HomeWallpaperManager homeWallpaperManager) {
        super(scene, model, intentHandler, dialogHandler, fragmentHandler, packageHandler, statisticsManager, userSettings, appContextMenuManager);
        this.mListeners = new ArrayList<>();
        // After the auto-move manager moves items, each one is re-sent to the adapter so its view
        // follows the new location.
        this.mAutoMoveEventListener = new ItemMoveManager.AutoMoveEventListener() {
            @Override
            public final void onItemsAutoMoved(List<Item> items) {
                for (Item item : items) {
                    DesktopPresenter.this.mAdapter.notifyPageItemChanged(item.mUniqueId);
                }
            }
        };
        // Restores or removes the dragged item when a drag that started on the desktop ends,
        // cancelled or completed elsewhere.
        this.mDragSource = new DragSource() {
            @Override
            public final DropLocation onTransferCanceled(Transferable transferable) {
                DropLocation dropLocation = null;
                transferable.getComponent().setVisible(true);
                Item item = transferable.getItem();
                // The item was removed from the model when the drag started, so it is put back:
                // first into a location reserved by packing other items, else into the first
                // vacant cell of its own page using its current span.
                GridRect targetLocation = DesktopPresenter.this.mDesktopModel.reserveLocationAndPackItems(item);
                boolean itemAdded;

                if (targetLocation != null) {
                    item.mLocation.grid.set(targetLocation);
                    itemAdded = DesktopPresenter.this.mDesktopModel.addItemToDesktop(item);
                } else {
                    GridRect gridRect = item.mLocation.grid;
                    itemAdded = DesktopPresenter.this.mDesktopModel.addItemAtFirstVacantLocation(item, gridRect.colSpan, gridRect.rowSpan, item.mLocation.page);
                }
                // A drop-back animation location is returned only when the item went back onto the
                // visible page and the transfer handler is ready to animate; otherwise null, and
                // the item simply appears.
                if (itemAdded && DesktopPresenter.this.mDesktopView.getCurrentPagePosition() == item.mLocation.page
                        && DesktopPresenter.this.mTransferHandler.isPreparedForDropAnimation()) {
                    dropLocation = DesktopPresenter.this.mPageViewGroup.getDropLocation(item.mUniqueId);
                    if (dropLocation != null) {
                        DesktopPresenter.this.mAdapter.mDropAnimatedItem = item;
                        DesktopPresenter.this.mAdapter.onModelItemChanged(item);
                    }
                }
                // Drag bookkeeping is cleared on every path, whether or not the item was re-added.
                DesktopPresenter.this.mDropTarget.mDragItem = null;
                DesktopPresenter.this.mAdapter.mPickedUpItem = null;
                return dropLocation;
            }

            @Override
            public final void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
                // Local drops are handled by the desktop drop target, so only drops onto another
                // target remove the item here.
                if (dropEvent != null && !dropEvent.isLocal && transferable != null) {
                    Item item = transferable.getItem();
                    if (transferable.getComponent() instanceof PageItemView) {
                        ((PageItemView) transferable.getComponent()).remove();
                    }
                    // When the target's actions include bit 2 the item is deleted from the model;
                    // otherwise it is only removed. Either way updateModel is then called for it.
                    if (HomeUtils.hasFlag(dropEvent.targetActions, 2)) {
                        DesktopPresenter.this.mDesktopModel.deleteItem(item);
                    } else {
                        DesktopPresenter.this.mDesktopModel.removeItem(item);
                    }
                    DesktopPresenter.this.mDesktopModel.updateModel(Collections.singletonList(item));
                    if ((item instanceof ActivityItem) || (item instanceof ShortcutItem) || (item instanceof FolderItem)) {
                        GaTracking.sendEvent(DesktopPresenter.this.getTrackingCategory(), "ItemRemoved", GaTracking.getTrackingName(item), 0L);
                    } else if ((item instanceof AdvWidgetItem) || (item instanceof WidgetItem)) {
                        GaTracking.sendEvent(DesktopPresenter.this.getTrackingCategory(), "WidgetRemoved", GaTracking.getTrackingName(item), 0L);
                    }
                }
                DesktopPresenter.this.mDropTarget.mDragItem = null;
                DesktopPresenter.this.mAdapter.mPickedUpItem = null;
            }
        };
        // Posted with a 200 ms delay by updateTopComponentsVisibility, so conditions are checked
        // again when it runs: the bar shows only in normal state with no folder open and no
        // transfer.
        this.mShowStatusBarRunnable = new Runnable() {
            @Override
            public final void run() {
                if (DesktopPresenter.this.isInNormalState() && !DesktopPresenter.this.mFolderOpener.mIsOpen && !DesktopPresenter.this.mTransferHandler.isInTransfer()) {
                    DesktopPresenter.this.mFragmentHandler.showStatusBar(true);
                }
            }
        };
        this.mDesktopModel = model;
        this.mDesktopModel.mPageChangeListeners.addListener(this);
        this.mDesktopModel.addGridSizeChangeListener(this);
        this.mHomeWallpaperManager = homeWallpaperManager;
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(this.mContext, packageHandler);
        this.mTipManager = tipManager;
        this.mAddItemListener = this;
        this.mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
        this.mAdvWidgetExceptionHandler.mAdvWidgetExceptionObservers.add(this);
        this.mHomeSearchManager = new HomeSearchManager(this.mContext);
        this.mUserSettingsListener = new UserSettings.UserSettingsListener() {
            @Override
            public final void onIconSizeChanged() {
            }

            @Override
            public final void onIconPackChanged() {
            }

            // Icon scaling changes label layout values, so the adapter recomputes them and tells
            // its observers that all content changed.
            @Override
            public final void onIconScalingChanged() {
                DesktopPresenter.this.mAdapter.updateIconLabelViewValues();
                DesktopPresenter.this.mAdapter.mObservable.notifyContentChanged();
            }

            @Override
            public final void onShowLabelsInStageChanged() {
            }

            // Toggling auto-arrange switches between the grouped and plain move managers, so the
            // manager is rebuilt.
            @Override
            public final void onAutoArrangeItemsChanged() {
                DesktopPresenter.this.setupAutoMoveManager();
            }

            @Override
            public final void onHideAppTrayIconChanged(boolean showInAppTray) {
            }

            @Override
            public final void onIconBackPlateChanged() {
            }

            @Override
            public final void onResourcesChanged() {
            }

            @Override
            public final void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
            }

            @Override
            public final void onAllowRotateChanged() {
            }

            @Override
            public final void onOnlineSuggestionsStatusChanged(boolean onlineSuggestionsAllowed) {
            }

            @Override
            public final void onUserSettingsLoaded() {
            }

            @Override
            public final void onGridSizeChanged() {
                // The model takes the new size once loaded; the auto-move manager depends on that
                // grid, so it is rebuilt after.
                DesktopPresenter.this.mDesktopModel.addOnLoadedRunnable(() -> {
                    DesktopPresenter.this.mDesktopModel.updateGridSize(false, true, false);
                    DesktopPresenter.this.setupAutoMoveManager();
                });
            }

            @Override
            public final void onGoogleNowPageOnDesktopChanged(final boolean enabled, boolean swipedAway) {
                DesktopPresenter.this.mDesktopModel.addOnLoadedRunnable(() -> {
                    // The Google Now page takes the left side: pages left of the home page move
                    // to its right (the second copy of this listener, ApplyGoogleNowPageSettingRunnable).
                    if (enabled) {
                        DesktopPresenter.this.mDesktopModel.moveAllPagesToRightSideOfHomePage();
                        DesktopPresenter.this.updateNbrOfPages(DesktopPresenter.this.mDesktopView.getPageCount(),
                                DesktopPresenter.this.mDesktopView.getAdjustedScrollPosition());
                    }
                    boolean isAvailable = enabled && GoogleNowPage.getInstance(DesktopPresenter.this.mContext).isAvailable();
                    DesktopPresenter.this.mPageIndicatorView.updateGoogleNowPageIndicatorVisibility(isAvailable);
                    DesktopPresenter.this.updatePageIndicatorVisibility();
                    DesktopPresenter.this.updateWallpaperOffsets();
                });
            }
        };
        this.mUserSettings.addUserSettingsListener(this.mUserSettingsListener);
        // Confirmation path for onDeletePageClicked: a non-empty page is deleted only after this
        // dialog action arrives.
        dialogHandler.addDialogActionListener(DialogFactory.Action.DELETE_PAGE.mDialogActionCode, (actionId, args) -> {
            // A missing args bundle is ignored. "pagePosition" holds a page position, as passed to
            // DeletePageDialogFragment.newInstance in onDeletePageClicked.
            if (args != null) {
                DesktopPresenter.this.mDesktopModel.deletePage(args.getInt("pagePosition"));
            }
        });
        this.mOpenFolderListener = new DesktopOpenFolderListener();
        // Read before the CUI presenter is built; canOpenCuiMenu and openCuiMenuIfIsAllowed
        // consult it.
        this.mCuiLockedToPortrait = this.mContext.getResources().getBoolean(R.bool.cui_menu_locked_to_portrait);
        this.mCuiPresenter = new CuiPresenter(this.mContext, this.mScene, this, packageHandler, transferHandler, modalLayer, keyboardFocusManager, shortcutManager, userSettings, intentHandler, this.mDesktopModel.getPageViewName(), dialogHandler);
        this.mCuiPresenter.addListener(new CuiPresenterListener() {
            @Override
            public final void onLongPressItem() {
                // In landscape, the first page switch during the drag that follows waits the long
                // duration, so the pointer does not flip pages as soon as it nears an edge; the
                // menu is then hidden.
                if (!DesktopPresenter.this.mIsPortrait) {
                    DesktopDropTarget desktopDropTarget = DesktopPresenter.this.mDropTarget;
                    desktopDropTarget.mCurrentPageSwitchDuration = desktopDropTarget.mFirstPageSwitchLongWaitDuration;
                    desktopDropTarget.mUseLongDurationOnFirstPageSwitch = true;
                }
                DesktopPresenter.this.mCuiPresenter.hide();
            }
        });
        this.mKeyboardFocusManager = keyboardFocusManager;
        this.mTransferHandler = transferHandler;
        this.mDropTarget = new DesktopDropTarget(this.mContext, scene, grid, model, itemCreator, transferHandler, appContextMenuManager, this);
        // The second argument recreates CUI menus, but at this point mState is 1, so no menu is
        // rebuilt.
        updateConfiguration(grid, true);
        this.mPageIndicatorView = new DesktopPageIndicatorView(this.mScene);
        this.mPageIndicatorView.setName("DesktopPageIndicatorView");
        // The Google Now indicator is shown only when the setting is on and the page itself
        // reports availability.
        boolean googleNowPageVisible = this.mUserSettings.isGoogleNowPageOnDesktopEnabled() && GoogleNowPage.getInstance(this.mContext).isAvailable();
        this.mPageIndicatorView.updateGoogleNowPageIndicatorVisibility(googleNowPageVisible);
        this.mPageIndicatorView.mAutoHide = this.mContext.getResources().getBoolean(R.bool.desktop_page_indicator_autohide);
        updatePageIndicatorVisibility();
        this.mDropTarget.mPageIndicatorView = this.mPageIndicatorView;
        this.mItemLocationManager = itemLocationManager;
        this.mShowLoadingProgress = this.mContext.getResources().getBoolean(R.bool.show_loading_progress);
    }

    /**
     * True when a dialog is open or an intent request is pending; such actions keep CUI states
     * alive through screen-off and count as user interaction.
     */
    private boolean isActionOngoing() {
        return this.mFragmentHandler.hasOpenDialog() || this.mIntentHandler.isRequestPending();
    }

    /**
     * Column and row counts are the same in both orientations; only cell width and height switch
     * between the land and port values.
     */
    public static Grid createDesktopGrid(Context context, GridData gridData) {
        if (LayoutUtils.isLandscapeOrientation(context)) {
            return new Grid(gridData.columns, gridData.rows, gridData.cellWidthLand, gridData.cellHeightLand);
        }
        return new Grid(gridData.columns, gridData.rows, gridData.cellWidthPort, gridData.cellHeightPort);
    }

    /**
     * Drops any pending delayed status-bar show so a later hide is not undone by it.
     */
    public final void cancelDelayedStatusBarChanges() {
        this.mMainThreadHandler.removeCallbacks(this.mShowStatusBarRunnable);
    }

    /**
     * Showing the delete zone returns at once after showing it. Hiding it happens only when it is
     * visible, and then the status bar comes back 200 ms later if the desktop is in normal state
     * with no folder open.
     */
    public final void updateTopComponentsVisibility(boolean showDeleteDropZone, boolean animate) {
        cancelDelayedStatusBarChanges();
        if (showDeleteDropZone) {
            this.mDeleteDropZoneScreenWrapper.show(animate);
            return;
        }
        if (this.mDeleteDropZoneScreenWrapper.isVisible()) {
            this.mDeleteDropZoneScreenWrapper.hide();
            if (isInNormalState() && !this.mFolderOpener.mIsOpen) {
                this.mMainThreadHandler.postDelayed(this.mShowStatusBarRunnable, 200L);
            }
        }
    }

    public final void onScreenOff() {
        // Turning the screen off closes CUI states and returns to normal, except while a dialog or
        // intent is pending or when the exit state is 12, which onExitCUIMenu treats as finishing
        // the host.
        if (isCuiState(this.mState) && !isActionOngoing() && this.mCuiExitState != 12) {
            this.mFolderOpener.close(false);
            setState(1, true);
        }
    }

    public final void removeExpandBoundsPagesIfNeeded() {
        // At 20 or more pages the expand-bounds pages are removed, matching setState, which does
        // not offer them once 20 pages exist.
        if (this.mDesktopModel.getPageCount() >= 20) {
            this.mDesktopView.removeExpandBoundsPages();
        }
    }

    public final boolean isLeftExpandBoundsPage(int pagePosition) {
        // Example: with the left-most real page at -1, the left expand-bounds page is -2.
        return pagePosition == this.mDesktopModel.getLeftPagePosition() - 1;
    }

    public final boolean isRightExpandBoundsPage(int pagePosition) {
        return pagePosition == this.mDesktopModel.getRightPagePosition() + 1;
    }

    private void sendWallpaperCommand(String action, int x, int y) {
        sendWallpaperCommand(action, x, y, null);
    }

    /**
     * Wallpaper commands need the scene's window token; with no view or no token the command is
     * dropped. The message is handed to the wallpaper worker's handler with what = 3.
     */
    private void sendWallpaperCommand(String action, int x, int y, Bundle extras) {
        IBinder binder;
        if (this.mScene.getView() == null) {
            binder = null;
        } else {
            binder = this.mScene.getView().getWindowToken();
        }
        if (binder != null) {
            WallpaperWorker worker = this.mHomeWallpaperManager.mWallpaperWorker;
            if (binder != null) {
                Handler handler = worker.lazilyInitializeHandler();
                handler.sendMessage(handler.obtainMessage(3, new WallpaperWorker.CommandAsyncParams(binder, action, x, y, extras)));
            }
        }
    }

    /**
     * The computed permission is stored on the indicator first, so its own show method can check
     * it. When allowed, it is shown and, with auto-hide on, scheduled to hide; otherwise it is
     * hidden with no delay.
     */
    final void updatePageIndicatorVisibility() {
        if (this.mPageIndicatorView != null) {
            boolean allowedToShowPageIndicator = isAllowedToShowPageIndicator();
            this.mPageIndicatorView.mShowAllowed = allowedToShowPageIndicator;
            if (allowedToShowPageIndicator) {
                this.mPageIndicatorView.showPageIndicatorIfAllowed();
                this.mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
                return;
            }
            this.mPageIndicatorView.hidePageIndicator(0L);
        }
    }

    /**
     * Only states 1 and 2 show the indicator. With a known count of exactly one page it is hidden,
     * unless the Google Now page is enabled, which makes a second indicator position.
     */
    private boolean isAllowedToShowPageIndicator() {
        if (this.mState != 1 && this.mState != 2) {
            return false;
        }
        if (this.mNumberOfPages != Integer.MAX_VALUE) {
            return !(!this.mUserSettings.isGoogleNowPageOnDesktopEnabled() && this.mNumberOfPages == 1);
        }
        return true;
    }

    /**
     * Public entry that always animates.
     */
    public final void setState(int state) {
        setState(state, true);
    }

    /**
     * Same-state calls return at once. this.mState keeps the old value until the end, so every
     * reference to mState before the assignment means the state being left. Steps: leave the menu
     * group, leave the preview group, clean up the old state, enter groups, set up the new state,
     * store zoom levels, assign, notify listeners.
     */
    private void setState(int newState, boolean animate) {
        int oldState = this.mState;
        if (newState != oldState) {
            // Leaving the CUI menu group as a whole, not moving within it, unlocks orientation and
            // removes every menu after cancelling their animations.
            if (isCuiMenuState(this.mState) && !isCuiMenuState(newState)) {
                this.mFragmentHandler.lockOrientationToPortrait(false);
                CuiPresenter cuiPresenter = this.mCuiPresenter;
                cuiPresenter.cancelAnimations();
                cuiPresenter.cancelOngoingOpenCloseAnimations();
                cuiPresenter.removeAllMenus(true);
            }
            // Leaving the preview states cancels both preview tasks (mask 3 covers home and lock),
            // removes both preview views and restores full alpha, touch and sorting on the
            // desktop.
            if (isWallpaperPreviewState(this.mState) && !isWallpaperPreviewState(newState)) {
                cancelWallpaperPreviewLoadTaskIfNeeded(3);
                cancelSetWallpaperPreviewTaskIfNeeded(3);
                DesktopView desktopView = this.mDesktopView;
                desktopView.removeHomeScreenWallpaperPreview();
                desktopView.removeLockScreenWallpaperPreview();
                desktopView.clipPages(false);
                desktopView.removeFadeScrollableContentAnimationIfNeeded();
                desktopView.getScrollableContent().setDescendantAlpha(1.0f);
                desktopView.getScrollableContent().setVisible(true);
                this.mDesktopView.setSortingEnabled(false);
                setPageViewTouchEnabled(true);
                // A home wallpaper was clicked but never applied, so the blurred background is
                // reloaded from the real system wallpaper to undo the preview blur.
                if (!this.mWallpaperApplied && this.mClickedHomeScreenWallpaperInfo != null) {
                    this.mHomeWallpaperManager.loadSystemWallpaperBlurred();
                }
                this.mClickedHomeScreenWallpaperInfo = null;
                this.mClickedLockScreenWallpaperInfo = null;
                this.mWallpaperApplied = false;
                // Old states 7 and 8 showed two previews, so the zoom is snapped without animation
                // to the two-preview exit start level.
                switch (this.mState) {
                    case 7:
                    case 8:
                        this.mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START, false);
                        break;
                    default:
                        break;
                }
            }
            switch (this.mState) {
                case 1:
                    this.mTrackUninstallCount = 0;
                    break;
                case 5:
                    // Leaving the grid-size/transition menu drops any preview model and re-runs
                    // updateGridSize on the real model so views return to the saved grid.
                    if (isPreviewModelActive()) {
                        removePreviewModel();
                        this.mDesktopModel.updateGridSize(false, true, true);
                    }
                    this.mDesktopView.disableGridDividersIfNeeded();
                    setPageViewTouchEnabled(true);
                    break;
                case 7:
                    this.mDesktopView.setDragEnabled(true);
                    break;
                // Leaving a cropping state turns cropping off on both preview views, re-enables
                // drag, shows the menu's grid items again and hides the hint without animation.
                case 9:
                case 10:
                case 11:
                    cancelSetWallpaperPreviewTaskIfNeeded(3);
                    DesktopView desktopView2 = this.mDesktopView;
                    if (desktopView2.mDesktopWallpaperPreviewView != null) {
                        desktopView2.mDesktopWallpaperPreviewView.enableCropping(false, true);
                    }
                    if (desktopView2.mLockScreenWallpaperPreviewView != null) {
                        desktopView2.mLockScreenWallpaperPreviewView.enableCropping(false, true);
                    }
                    desktopView2.setDragEnabled(true);
                    CuiGridView topMenuGridView = this.mCuiPresenter.getGridViewAtTopOfMenuStack();
                    if (topMenuGridView != null) {
                        topMenuGridView.showGridItemContainer();
                    }
                    hideWallpaperHint(false);
                    break;
                default:
                    break;
            }
            // Entering edit or any CUI menu state hides the status bar when the presenter is open,
            // removes the tip item stored at 0, shows edit buttons and stops widgets from taking
            // touches.
            if (isCuiState(newState)) {
                if (this.mIsOpen) {
                    this.mFragmentHandler.showStatusBar(false);
                }
                TipItem tip = this.mTipManager.mTipItems.get(0);
                if (tip != null) {
                    removeTipItem(tip);
                }
                this.mDesktopView.updateEditButtonsVisibility();
                enableWidgetInternalTouchEvents(false);
            }
            if (isWallpaperPreviewState(newState)) {
                // Coming from outside the preview group, content fades from 1 to 0.05 over 500 ms
                // while the current wallpapers load; that task's onPostExecute sets up the preview
                // views, and it accepts only new states 6 or 8.
                if (!isWallpaperPreviewState(this.mState)) {
                    this.mDesktopView.fadeScrollableContent(1.0f, 0.05f, 500L);
                    showPreviewOfCurrentlySetWallpaper(3, newState, true);
                    setPageViewTouchEnabled(false);
                    this.mDesktopView.setSortingEnabled(true);
                    this.mClickedHomeScreenWallpaperInfo = null;
                    this.mClickedLockScreenWallpaperInfo = null;
                    this.mWallpaperApplied = false;
                } else {
                    // Moving inside the preview group only repositions views: the lock preview is
                    // placed first on Nougat or later, then the zoom level for the new state is
                    // applied.
                    if (CompatUtils.hasNougatOrHigher()) {
                        updateLockScreenWallpaperPreviewPositions(newState, animate);
                    }
                    switch (newState) {
                        case 6:
                            this.mDesktopView.setDesktopWallpaperPreviewVisible(true);
                            this.mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW, animate);
                            break;
                        case 7:
                            this.mDesktopView.setDesktopWallpaperPreviewVisible(false);
                            this.mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW, animate);
                            break;
                        case 8:
                            this.mDesktopView.setDesktopWallpaperPreviewVisible(true);
                            this.mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW, animate);
                            break;
                        case 9:
                            this.mDesktopView.setDesktopWallpaperPreviewVisible(true);
                            this.mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW, animate);
                            break;
                        // State 11 first snaps to the one-preview zoom without animation so the
                        // crop zoom animates from a known start.
                        case 11:
                            this.mDesktopView.setDesktopWallpaperPreviewVisible(true);
                            this.mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW, false);
                            this.mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW, true);
                            break;
                        default:
                            break;
                    }
                }
            }
            // The buttons turn on entering a state that uses them and turn back off only when
            // leaving such a state.
            if (shouldStateShowSelectAndCancelButtons(newState)) {
                this.mCuiPresenter.setButtonsVisibility(false, true, true);
            } else if (shouldStateShowSelectAndCancelButtons(this.mState)) {
                this.mCuiPresenter.setButtonsVisibility(true, false, false);
            }

            // When the select and cancel buttons disappear while staying in previews, keyboard
            // focus moves to the first item of the top menu so it is not left on a hidden button.
            if (isWallpaperPreviewState(newState) && shouldStateShowSelectAndCancelButtons(this.mState) && !shouldStateShowSelectAndCancelButtons(newState)) {
                CuiPresenter cuiPresenter2 = this.mCuiPresenter;
                CuiGridView topMenuGridView2 = cuiPresenter2.getGridViewAtTopOfMenuStack();
                if (topMenuGridView2 != null && topMenuGridView2.hasItems()) {
                    cuiPresenter2.mKeyboardFocusManager.focus(topMenuGridView2.getItem(0));
                }
            }

            boolean isLandscape = LayoutUtils.isLandscapeScene(this.mScene);
            DesktopView.DesktopZoomLevel zoomLevel = getZoomLevelFromState(newState, isLandscape);
            switch (newState) {
                // States 2 to 4 keep item clicks silent. Edit buttons and expand-bounds pages are
                // turned on once: no left expand page with the Google Now page or at 20 pages, no
                // right one at 20 pages.
                case 2:
                case 3:
                case 4:
                    setPageViewClickSoundEnabled(false);
                    if (!this.mDesktopView.mEnableEditButtons) {
                        boolean maxPagesReached = this.mDesktopModel.getPageCount() == 20;
                        this.mDesktopView.mEnableBackplate = true;
                        DesktopView desktopView4 = this.mDesktopView;
                        boolean enableLeftExpandBoundPage = !maxPagesReached && !this.mUserSettings.isGoogleNowPageOnDesktopEnabled();
                        boolean enableRightExpandBoundPage = !maxPagesReached;
                        boolean contentChanged = false;
                        if (!desktopView4.mEnableEditButtons) {
                            desktopView4.mEnableEditButtons = true;
                            contentChanged = true;
                        }
                        if (!desktopView4.mEnableExpandLeftBoundPage && enableLeftExpandBoundPage) {
                            desktopView4.mEnableExpandLeftBoundPage = true;
                            contentChanged = true;
                        }
                        if (!desktopView4.mEnableExpandRightBoundPage && enableRightExpandBoundPage) {
                            desktopView4.mEnableExpandRightBoundPage = true;
                            contentChanged = true;
                        }
                        if (contentChanged) {
                            desktopView4.onContentChanged();
                        }
                        this.mDesktopView.removePageTransitionPreview(true);
                    }
                    this.mDesktopView.setZoomLevel(zoomLevel, true);
                    break;
                // State 5 previews grid or transition changes, so items ignore touch and edit mode
                // is turned off.
                case 5:
                    setPageViewTouchEnabled(false);
                    this.mDesktopView.mEnableBackplate = true;
                    this.mDesktopView.disableEditMode();
                    this.mDesktopView.setZoomLevel(zoomLevel, true);
                    break;
                case 6:
                    // On Nougat or later, state 6 is the home half of the two-preview screen; the
                    // clicked home wallpaper is saved so cancelling returns to it, and select
                    // stays off until something changes.
                    if (CompatUtils.hasNougatOrHigher()) {
                        this.mHomeScreenWallpaperToRestoreAfterCancellation = this.mClickedHomeScreenWallpaperInfo;
                        this.mCuiPresenter.enableWallpaperSelectButton(false);
                        break;
                    }
                    // Before Nougat, state 6 is the only preview screen, and returning from crop
                    // state 9 brings back the earlier preview if the crop was not confirmed; the
                    // restore fields are then cleared.
                    if (this.mState == 9) {
                        if (this.mRestorePreviewWallpaperAfterCancellation) {
                            if (this.mHomeScreenWallpaperToRestoreAfterCancellation == null) {
                                showPreviewOfCurrentlySetWallpaper(1, newState, false);
                            } else {
                                showPreviewOfClickedWallpaper(this.mHomeScreenWallpaperToRestoreAfterCancellation, 1);
                            }
                        }
                        this.mHomeScreenWallpaperToRestoreAfterCancellation = null;
                        this.mRestorePreviewWallpaperAfterCancellation = false;
                        this.mWallpaperSelectButtonClicked = false;
                    }
                    break;
                case 7:
                    // Same as case 6 on Nougat, but for the lock-screen side; dragging is also
                    // disabled.
                    this.mLockScreenWallpaperToRestoreAfterCancellation = this.mClickedLockScreenWallpaperInfo;
                    this.mCuiPresenter.enableWallpaperSelectButton(false);
                    this.mDesktopView.setDragEnabled(false);
                    break;
                case 8:
                    // Returning to state 8 restores what was shown before: from 6, 9 or 11 the
                    // home preview (and also the lock preview from 11), from 7 or 10 the lock
                    // preview. With nothing to restore, after select with a live wallpaper set and
                    // only a home choice, that choice is previewed on the lock side as well.
                    if (this.mState != 6 && this.mState != 9 && this.mState != 11) {
                        if ((this.mState == 7 || this.mState == 10) && this.mRestorePreviewWallpaperAfterCancellation) {
                            if (this.mLockScreenWallpaperToRestoreAfterCancellation == null) {
                                showPreviewOfCurrentlySetWallpaper(2, newState, false);
                            } else {
                                showPreviewOfClickedWallpaper(this.mLockScreenWallpaperToRestoreAfterCancellation, 2);
                            }
                        }
                    } else if (this.mRestorePreviewWallpaperAfterCancellation) {
                        if (this.mHomeScreenWallpaperToRestoreAfterCancellation == null) {
                            showPreviewOfCurrentlySetWallpaper(1, newState, false);
                        } else {
                            showPreviewOfClickedWallpaper(this.mHomeScreenWallpaperToRestoreAfterCancellation, 1);
                        }
                        if (this.mState == 11) {
                            if (this.mLockScreenWallpaperToRestoreAfterCancellation == null) {
                                showPreviewOfCurrentlySetWallpaper(2, newState, false);
                            } else {
                                showPreviewOfClickedWallpaper(this.mLockScreenWallpaperToRestoreAfterCancellation, 2);
                            }
                        }
                    } else if (this.mWallpaperSelectButtonClicked && this.mHomeWallpaperManager.isLiveWallpaperCurrentlySet() && this.mClickedHomeScreenWallpaperInfo != null && this.mClickedLockScreenWallpaperInfo == null) {
                        showPreviewOfClickedWallpaper(this.mClickedHomeScreenWallpaperInfo, 2);
                    }
                    this.mHomeScreenWallpaperToRestoreAfterCancellation = null;
                    this.mLockScreenWallpaperToRestoreAfterCancellation = null;
                    this.mRestorePreviewWallpaperAfterCancellation = false;
                    this.mWallpaperSelectButtonClicked = false;
                    break;
                case 9:
                    // States 9 and 11 both crop on the home-screen preview; state 11 differs only
                    // in its zoom sequence and in onWallpaperSelectButtonClicked.
                    showCuiWallpaperCropHomeScreen();
                    break;
                case 10:
                    // State 10 crops the lock-screen preview; that view is hidden at first while
                    // the grid items hide and focus moves to select.
                    this.mDesktopView.enableLockScreenWallpaperPreviewCropping();
                    this.mDesktopView.mLockScreenWallpaperPreviewView.setVisible(false);
                    this.mCuiPresenter.hideGridItemViewContainer();
                    this.mCuiPresenter.focusWallpaperSelectButton();
                    this.mRestorePreviewWallpaperAfterCancellation = true;
                    break;
                case 11:
                    showCuiWallpaperCropHomeScreen();
                    break;
                default:
                    // Any other state, in practice normal, undoes CUI set-up: click sounds and
                    // widget touches come back, expand-bounds pages go, and the view snaps to a
                    // whole page; the exit state is reset to 2.
                    setPageViewClickSoundEnabled(true);
                    this.mCuiExitState = 2;
                    if (this.mIsOpen) {
                        this.mFragmentHandler.showStatusBar(true);
                    }
                    enableWidgetInternalTouchEvents(true);
                    this.mDesktopView.removeExpandBoundsPages();
                    this.mDesktopView.snapToClosestPage();
                    this.mDesktopView.removePageTransitionPreview(false);
                    // Edit mode is switched off as the zoom-out starts; the backplate stays until it
                    // finishes, when the edit session is reported.
                    this.mDesktopView.setZoomLevel(zoomLevel, animate, new ExitEditModeListener(this));
                    break;
            }
            // Both orientation zoom levels are stored so the view can choose the right one after a
            // rotation without calling back here.
            this.mDesktopView.mLandscapeZoomLevel = getZoomLevelFromState(newState, true);
            this.mDesktopView.mPortraitZoomLevel = getZoomLevelFromState(newState, false);
            // Tracking screen, indicator and swipe detector are updated after mState holds the new
            // value, since they read it.
            GaTracking.setScreen(GaTracking.getDesktopScreen(newState));
            this.mState = newState;
            updatePageIndicatorVisibility();
            updateSwipeDetectorState();
            Iterator<DesktopPresenterListener> it = this.mListeners.iterator();
            while (it.hasNext()) {
                it.next().onStateChanged(oldState, newState, animate);
            }
        }
    }

    /**
     * The crop preview shows the home page, so the desktop jumps there without animation if
     * needed. Page content is hidden during cropping, and cancelling restores the earlier preview.
     */
    private void showCuiWallpaperCropHomeScreen() {
        int homePagePosition = this.mDesktopModel.getHomePagePosition();
        if (homePagePosition != this.mDesktopView.getCurrentPagePosition()) {
            this.mDesktopView.jumpTo(homePagePosition);
        }
        this.mDesktopView.enableHomeScreenWallpaperPreviewCropping();
        this.mDesktopView.getScrollableContent().setVisible(false);
        this.mCuiPresenter.hideGridItemViewContainer();
        this.mCuiPresenter.focusWallpaperSelectButton();
        this.mRestorePreviewWallpaperAfterCancellation = true;
    }

    /**
     * Applies to every item view on every page: touch, click sound and click animation are
     * switched together.
     */
    private void setPageViewTouchEnabled(boolean enabled) {
        Iterator<PageView> pageIterator = this.mDesktopView.getPageIterator().iterator();
        while (pageIterator.hasNext()) {
            for (PageItemView pageItemView : pageIterator.next().mPageItems.getTypedIterator()) {
                pageItemView.setTouchEnabled(enabled);
                pageItemView.enableClickSoundIfNeeded(enabled);
                pageItemView.mAnimateClick = enabled;
            }
        }
    }

    /**
     * Only the click sound changes here; items stay touchable, as in edit and menu states 2 to 4.
     */
    private void setPageViewClickSoundEnabled(boolean enabled) {
        Iterator<PageView> pageIterator = this.mDesktopView.getPageIterator().iterator();
        while (pageIterator.hasNext()) {
            for (PageItemView pageItemView : pageIterator.next().mPageItems.getTypedIterator()) {
                pageItemView.enableClickSoundIfNeeded(enabled);
            }
        }
    }

    /**
     * On Nougat or later, home and lock previews (states 6 and 7) and the cropping states use
     * select and cancel; before Nougat only the cropping states do.
     */
    private static boolean shouldStateShowSelectAndCancelButtons(int state) {
        if (CompatUtils.hasNougatOrHigher()) {
            if (state == 6 || state == 7 || isWallpaperCroppingState(state)) {
                return true;
            }
        } else if (isWallpaperCroppingState(state)) {
            return true;
        }
        return false;
    }

    // Wallpaper type flags: 1 = home screen, 2 = lock screen
    @SuppressLint("StaticFieldLeak")
    private void showPreviewOfCurrentlySetWallpaper(final int wallpaperType, final int desktopState, final boolean enterPreviewMode) {
        // Lock-screen previews need Nougat or later, so on older versions a lock flag is ignored;
        // only an earlier load overlapping these types is cancelled.
        final boolean hasWallpaperTypeHome = HomeUtils.hasFlag(wallpaperType, 1);
        final boolean hasWallpaperTypeLock = HomeUtils.hasFlag(wallpaperType, 2) && CompatUtils.hasNougatOrHigher();
        cancelWallpaperPreviewLoadTaskIfNeeded(wallpaperType);
        AsyncTask<Point, Void, Void> task = new AsyncTask<Point, Void, Void>() {
            private Bitmap mHomeScreenWallpaper;
            private int mHomeScreenWallpaperId = -1;
            private int mLockScreenWallpaperId = -1;
            private long mHomeScreenWallpaperChecksum;
            private Bitmap mLockScreenWallpaper;
            private long mLockScreenWallpaperChecksum;

            @Override
            protected final Void doInBackground(Point... points) {
                if (hasWallpaperTypeLock) {
                    this.mLockScreenWallpaper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? DesktopPresenter.this.mHomeWallpaperManager.loadWallpaper(WallpaperManager.FLAG_LOCK, 2) : null;
                    if (this.mLockScreenWallpaper != null) {
                        this.mLockScreenWallpaperId = DesktopPresenter.this.mHomeWallpaperManager.getCurrentWallpaperId(WallpaperManager.FLAG_LOCK);
                    }
                }
                // Without an own lock screen wallpaper, the home screen one is shown for both
                boolean noLockScreenWallpaper = hasWallpaperTypeLock && this.mLockScreenWallpaper == null;
                if (hasWallpaperTypeHome || noLockScreenWallpaper) {
                    WallpaperInfo liveWallpaperInfo = DesktopPresenter.this.mHomeWallpaperManager.mLiveWallpaperInfo;
                    Point screenSize = points[0];
                    // Previews are half the display size including bars, for example 1080x2280
                    // becomes 540x1140.
                    int requestedWidth = screenSize.x / 2;
                    int requestedHeight = screenSize.y / 2;
                    if (liveWallpaperInfo != null) {
                        Context context = DesktopPresenter.this.mContext;
                        LiveWallpaperProvider.WallpaperPreview wallpaperPreview = LiveWallpaperProvider.getWallpaperPreviewFromSkin(context, liveWallpaperInfo.getPackageName(), requestedWidth, requestedHeight);
                        if (wallpaperPreview == null) {
                            Drawable thumbnail = liveWallpaperInfo.loadThumbnail(context.getPackageManager());
                            if (thumbnail != null) {
                                wallpaperPreview = new LiveWallpaperProvider.WallpaperPreview(LiveWallpaperProvider.createBitmapFromDrawableAndScaleToFit(thumbnail, requestedWidth, requestedHeight), null);
                            }
                        }
                        if (wallpaperPreview != null) {
                            this.mHomeScreenWallpaper = wallpaperPreview.homeScreenBitmap;
                            // A skin preview may carry its own lock bitmap; using it cancels the
                            // copy of the home bitmap onto the lock side.
                            if (hasWallpaperTypeLock && wallpaperPreview.lockScreenBitmap != null) {
                                this.mLockScreenWallpaper = wallpaperPreview.lockScreenBitmap;
                                this.mLockScreenWallpaperId = DesktopPresenter.this.mHomeWallpaperManager.getCurrentWallpaperId(WallpaperManager.FLAG_LOCK);
                                noLockScreenWallpaper = false;
                            }
                        } else {
                            // With neither a skin preview nor a thumbnail, a half-size bitmap is
                            // filled with one ARGB color: alpha 38 (38.25 rounded) and all RGB
                            // bits set.
                            int color = Math.round(38.25f) << 24 | 16777215;
                            Bitmap backgroundBitmap = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);
                            new Canvas(backgroundBitmap).drawColor(color);
                            this.mHomeScreenWallpaper = backgroundBitmap;
                        }
                    }
                    // No live-wallpaper result means a static wallpaper, so the system wallpaper
                    // and its id are loaded; live previews keep the id at -1.
                    if (this.mHomeScreenWallpaper == null) {
                        this.mHomeScreenWallpaper = DesktopPresenter.this.mHomeWallpaperManager.loadCurrentSystemWallpaper(2);
                        this.mHomeScreenWallpaperId = DesktopPresenter.this.mHomeWallpaperManager.getCurrentWallpaperId(WallpaperManager.FLAG_SYSTEM);
                    }
                }
                if (noLockScreenWallpaper) {
                    this.mLockScreenWallpaper = this.mHomeScreenWallpaper;
                    this.mLockScreenWallpaperId = this.mHomeScreenWallpaperId;
                }
                // Checksums let the preview views tell whether a later bitmap differs, which
                // drives the apply and select buttons.
                this.mLockScreenWallpaperChecksum = BitmapUtils.computeBitmapChecksum(this.mLockScreenWallpaper);
                this.mHomeScreenWallpaperChecksum = BitmapUtils.computeBitmapChecksum(this.mHomeScreenWallpaper);
                return null;
            }

            @Override
            protected final void onCancelled() {
                // The field is cleared so the cancel helpers do not act on a finished task.
                DesktopPresenter.this.mWallpaperPreviewLoadTask = null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                boolean isAnyWallpaperPreviewChanged;
                // Not entering preview mode means a refresh inside the preview states: previews
                // are replaced without animation and apply is enabled only if either view reports
                // a change.
                if (!enterPreviewMode) {
                    isAnyWallpaperPreviewChanged = false;
                    if (hasWallpaperTypeHome && this.mHomeScreenWallpaper != null) {
                        DesktopPresenter.this.mDesktopView.setHomeScreenWallpaperPreview(this.mHomeScreenWallpaper, this.mHomeScreenWallpaperChecksum, 2, 0, true, false);
                        isAnyWallpaperPreviewChanged = DesktopPresenter.this.mDesktopView.mDesktopWallpaperPreviewView.hasWallpaperChanged();
                        DesktopPresenter.this.mDesktopView.mDesktopWallpaperPreviewView.mWallpaperId = this.mHomeScreenWallpaperId;
                        DesktopPresenter.this.mHomeWallpaperManager.setWallpaperPreview(this.mHomeScreenWallpaper, 2);
                        DesktopPresenter.this.mClickedHomeScreenWallpaperInfo = null;
                    }
                    if (hasWallpaperTypeLock && this.mLockScreenWallpaper != null) {
                        DesktopPresenter.this.mDesktopView.setLockScreenWallpaperPreview(this.mLockScreenWallpaper, this.mLockScreenWallpaperChecksum, 2.0f, 0, true, false);
                        if (!isAnyWallpaperPreviewChanged) {
                            isAnyWallpaperPreviewChanged = DesktopPresenter.this.mDesktopView.mLockScreenWallpaperPreviewView.hasWallpaperChanged();
                        }
                        DesktopPresenter.this.mDesktopView.mLockScreenWallpaperPreviewView.mWallpaperId = this.mLockScreenWallpaperId;
                        DesktopPresenter.this.mClickedLockScreenWallpaperInfo = null;
                    }
                    DesktopPresenter.this.mCuiPresenter.enableApplyButton(isAnyWallpaperPreviewChanged);
                    DesktopPresenter.this.mScene.invalidate();
                } else {
                    // Entering preview mode also turns off edit mode and backplate, clips pages,
                    // and wires taps on each preview to the handlers that switch between states 6,
                    // 7 and 8.
                    if (hasWallpaperTypeHome && this.mHomeScreenWallpaper != null) {
                        DesktopView desktopView = DesktopPresenter.this.mDesktopView;
                        desktopView.mEnableBackplate = false;
                        desktopView.disableEditMode();
                        desktopView.clipPages(true);
                        desktopView.setHomeScreenWallpaperPreview(this.mHomeScreenWallpaper, this.mHomeScreenWallpaperChecksum, 2, 0, true, true);
                        desktopView.updateWallpaperStagePreview();
                        desktopView.mDesktopWallpaperPreviewView.mWallpaperId = this.mHomeScreenWallpaperId;
                        desktopView.mDesktopWallpaperPreviewView.mClickListener = () -> DesktopPresenter.this.onHomeScreenWallpaperPreviewClicked();
                        DesktopPresenter.this.mClickedHomeScreenWallpaperInfo = null;
                    }
                    if (hasWallpaperTypeLock && this.mLockScreenWallpaper != null) {
                        DesktopView desktopView = DesktopPresenter.this.mDesktopView;
                        desktopView.setLockScreenWallpaperPreview(this.mLockScreenWallpaper, this.mLockScreenWallpaperChecksum, 2.0f, 0, true, true);
                        desktopView.mLockScreenWallpaperPreviewView.mWallpaperId = this.mLockScreenWallpaperId;
                        desktopView.mLockScreenWallpaperPreviewView.mClickListener = () -> DesktopPresenter.this.onLockScreenWallpaperPreviewClicked();
                        DesktopPresenter.this.mClickedLockScreenWallpaperInfo = null;
                    }
                    DesktopPresenter.this.updateWallpaperOffsets();
                    DesktopPresenter.this.mDesktopView.removeFadeScrollableContentAnimationIfNeeded();
                    DesktopPresenter.this.mDesktopView.getScrollableContent().setDescendantAlpha(1.0f);
                    DesktopPresenter.this.mDesktopView.getScrollableContent().setVisible(true);
                    DesktopView desktopView = DesktopPresenter.this.mDesktopView;
                    if (desktopView.mDesktopWallpaperPreviewView != null) {
                        desktopView.mDesktopWallpaperPreviewView.setVisible(true);
                    }
                    if (desktopView.mLockScreenWallpaperPreviewView != null) {
                        desktopView.mLockScreenWallpaperPreviewView.setVisible(true);
                    }
                    DesktopView.DesktopZoomLevel startZoomLevel;
                    DesktopView.DesktopZoomLevel endZoomLevel;
                    // The zoom animation runs from a start level to the final one; only states 6
                    // and 8 are accepted here, and any other throws IllegalStateException.
                    switch (desktopState) {
                        case 6:
                            startZoomLevel = DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START;
                            endZoomLevel = DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW;
                            break;
                        case 8:
                            startZoomLevel = DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START;
                            endZoomLevel = DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW;
                            break;
                        default:
                            throw new IllegalStateException("Invalid desktop state");
                    }
                    DesktopPresenter.this.mDesktopView.setZoomLevel(startZoomLevel, false);
                    DesktopPresenter.this.mDesktopView.setZoomLevel(endZoomLevel, true);
                }
                DesktopPresenter.this.mWallpaperPreviewLoadTask = null;
            }
        };
        this.mWallpaperPreviewLoadTask = new WallpaperPreviewTask<>(task, wallpaperType);
        // The display size is passed as points[0] for doInBackground to halve.
        this.mWallpaperPreviewLoadTask.asyncTask.executeOnExecutor(HomeWallpaperManager.getWallpaperExecutor(), DisplayData.getDisplaySizeIncludingBars());
    }

    /**
     * In state 6 the lock preview is moved to the two-preview position at progress 0 and then
     * falls through to state 11's branch, which hides it. States 7, 8 and 10 move it into place
     * and show it; other states leave it unchanged.
     */
    final void updateLockScreenWallpaperPreviewPositions(int newState, boolean animate) {
        switch (newState) {
            case 6:
                this.mDesktopView.setLockScreenWallpaperPreviewPosition(DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW, 0.0f, animate);
            case 11:
                this.mDesktopView.setLockScreenWallpaperPreviewVisible(false);
                return;
            case 7:
                this.mDesktopView.setLockScreenWallpaperPreviewPosition(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW, 1.0f, animate);
                this.mDesktopView.setLockScreenWallpaperPreviewVisible(true);
                return;
            case 8:
                DesktopView desktopView = this.mDesktopView;
                DesktopView.DesktopZoomLevel zoomLevel = DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW;
                if (desktopView.mLockScreenWallpaperPreviewView != null) {
                    desktopView.mLockScreenWallpaperPreviewView.updatePosition(desktopView.getLockScreenWallpaperPreviewPosition(zoomLevel), animate);
                }
                this.mDesktopView.setLockScreenWallpaperPreviewVisible(true);
                return;
            case 10:
                this.mDesktopView.setLockScreenWallpaperPreviewPosition(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW, 1.0f, animate);
                this.mDesktopView.setLockScreenWallpaperPreviewVisible(true);
                return;
            default:
                return;
        }
    }

    /**
     * Only on Nougat or later and only from state 8: tapping the home preview records its checksum
     * as the baseline for later comparisons and then focuses the home side (state 6).
     */
    private void onHomeScreenWallpaperPreviewClicked() {
        if (!CompatUtils.hasNougatOrHigher()) {
            return;
        }
        if (this.mState == 8) {
            this.mOriginalHomeScreenWallpaperChecksum = this.mDesktopView.mDesktopWallpaperPreviewView.mWallpaperChecksum;
            setState(6, true);
        }
    }

    /**
     * Lock-side counterpart from state 8 to state 7; there is no version check here because state
     * 8 is entered only on Nougat or later.
     */
    private void onLockScreenWallpaperPreviewClicked() {
        if (this.mState == 8) {
            this.mOriginalLockScreenWallpaperChecksum = this.mDesktopView.mLockScreenWallpaperPreviewView.mWallpaperChecksum;
            setState(7, true);
        }
    }

    /**
     * Walks every item view on every page; the per-view overload changes only widget views.
     */
    private void enableWidgetInternalTouchEvents(boolean enabled) {
        Iterator<PageView> pageIterator = this.mDesktopView.getPageIterator().iterator();
        while (pageIterator.hasNext()) {
            for (PageItemView pageItemView : pageIterator.next().mPageItems.getTypedIterator()) {
                enableWidgetInternalTouchEvents(pageItemView, enabled);
            }
        }
    }

    /**
     * For app and adv widget views, setConsumeTouchEvents is set to the opposite of enabled; other
     * item views are left as they are.
     */
    private static void enableWidgetInternalTouchEvents(PageItemView pageItemView, boolean enabled) {
        if (pageItemView instanceof AppWidgetItemView || pageItemView instanceof AdvWidgetItemView) {
            pageItemView.setConsumeTouchEvents(!enabled);
        }
    }

    /**
     * Example: state 3 gives HIGH when the main menu is large, or in landscape with the portrait
     * layout; otherwise LOW. Normal and edit use NORMAL and LOW.
     */
    private DesktopView.DesktopZoomLevel getZoomLevelFromState(int state, boolean isLandscapeMode) {
        switch (state) {
            case 2:
                return DesktopView.DesktopZoomLevel.LOW;
            case 3:
                if (this.mCuiPresenter.mHasLargeMainMenu) {
                    return DesktopView.DesktopZoomLevel.HIGH;
                }
                if (!isLandscapeMode || !LayoutUtils.usePortraitLayoutInLandscapeOrientation(this.mContext)) {
                    return DesktopView.DesktopZoomLevel.LOW;
                }
                return DesktopView.DesktopZoomLevel.HIGH;
            case 4:
            case 5:
                return DesktopView.DesktopZoomLevel.HIGH;
            case 6:
                return DesktopView.DesktopZoomLevel.ONE_WALLPAPER_PREVIEW;
            case 7:
            case 8:
                return DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW;
            case 9:
            case 11:
                return DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW;
            case 10:
                return DesktopView.DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW;
            default:
                return DesktopView.DesktopZoomLevel.NORMAL;
        }
    }

    /**
     * Opens the main menu (type 1) without a package filter or forcing.
     */
    public final void openCuiMenuIfIsAllowed(int exitState, int fallbackState) {
        openCuiMenuIfIsAllowed(1, exitState, fallbackState, null, false);
    }

    /**
     * Closes any app context menu first. When opening is not allowed and not forced, it moves to
     * fallbackState unless that is 0. exitState 0 keeps the previous exit state. Existing menus
     * are cleared before the new menu type is pushed.
     */
    public final void openCuiMenuIfIsAllowed(int menuType, int exitState, int fallbackState, UserPackage packageAndUserFilter, boolean force) {
        this.mAppContextMenuManager.closeMenuIfNeeded(false);
        if (!canOpenCuiMenu() && !force) {
            if (fallbackState != 0) {
                setState(fallbackState, true);
            }
        } else {
            if (exitState != 0) {
                this.mCuiExitState = exitState;
            }
            // Orientation is locked to portrait when opening in portrait with the lock resource
            // on, or whenever forced.
            if ((!LayoutUtils.isLandscapeOrientation(this.mContext) && this.mCuiLockedToPortrait) || force) {
                this.mFragmentHandler.lockOrientationToPortrait(true);
            }
            CuiPresenter cuiPresenter = this.mCuiPresenter;
            if (!cuiPresenter.mMenuStack.isEmpty()) {
                cuiPresenter.removeAllMenus(true);
            }
            switch (menuType) {
                case 1:
                    cuiPresenter.addMenuAtTop(1, new CuiGridMainMenuModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler));
                    // Only the main menu reports entering the CUI, which marks the user as
                    // interacting; other types are pushed with no such call.
                    cuiPresenter.mCuiCallbackHandler.onEnterCUIMenu();
                    break;
                case 2:
                    cuiPresenter.addMenuAtTop(2, new CuiGridWidgetFirstLevelModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler, cuiPresenter.mDesktopGridData, packageAndUserFilter));
                    break;
                case 3:
                    cuiPresenter.addMenuAtTop(3, new CuiGridShortcutModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler));
                    break;
                case 4:
                    cuiPresenter.addMenuAtTop(4, new CuiGridWallpaperModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler));
                    break;
                case 5:
                    // Grid size and transition menus start with an item highlighted through
                    // getInitialHighlightId.
                    cuiPresenter.addMenuAtTop(5, new CuiGridGridSizeModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler), true, true, cuiPresenter.getInitialHighlightId(5), false);
                    break;
                case 6:
                    cuiPresenter.addMenuAtTop(6, new CuiGridTransitionModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler), true, true, cuiPresenter.getInitialHighlightId(6), false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Menus can always open unless portrait locking is configured and the scene is in landscape.
     */
    public final boolean canOpenCuiMenu() {
        return !this.mCuiLockedToPortrait || !LayoutUtils.isLandscapeOrientation(this.mScene.getContext());
    }

    public final boolean isInCuiPreviewSubMenuState() {
        return this.mState == 5;
    }

    public final boolean isInEditMode() {
        return this.mState == 2;
    }

    /**
     * Covers the menu states 3 to 5 and every wallpaper preview state 6 to 11.
     */
    public static boolean isCuiMenuState(int state) {
        return state == 3 || state == 4 || state == 5 || isWallpaperPreviewState(state);
    }

    /**
     * Adds edit mode (2) to the menu states.
     */
    private static boolean isCuiState(int state) {
        return isCuiMenuState(state) || state == 2;
    }

    public final boolean isInNormalState() {
        return this.mState == 1;
    }

    /**
     * The down/up swipe detector works only in normal state while the presenter is open.
     */
    private void updateSwipeDetectorState() {
        this.mDesktopView.mDownUpSwipeGestureDetector.setEnabled(isInNormalState() && this.mIsOpen);
    }

    /**
     * Hides the status bar while a desktop folder is open and brings it back on close.
     */
    private final class DesktopOpenFolderListener implements FolderOpener.OpenFolderListener {
        DesktopOpenFolderListener() {
        }

        @Override
        public final void onFolderOpen() {
            DesktopPresenter.this.mFragmentHandler.showStatusBar(false);
        }

        @Override
        public final void onFolderClosed(boolean itemDragged) {
            // Removes itself from the opener after each close.
            DesktopPresenter.this.mFolderOpener.removeOpenFolderListener(DesktopPresenter.this.mOpenFolderListener);
            // An item dragged out of a folder continues as a desktop transfer when the desktop is
            // visible.
            if (itemDragged && DesktopPresenter.this.mDesktopView.isVisible()) {
                DesktopPresenter.this.enterTransferMode();
            }
            if (DesktopPresenter.this.isInNormalState() && !DesktopPresenter.this.mTransferHandler.isInTransfer()) {
                DesktopPresenter.this.mFragmentHandler.showStatusBar(true);
            }
        }

        @Override
        public final void onFolderItemLongPressed(Item item) {
            // Long-pressing an item in a folder shows the delete zone only for removable items.
            DesktopPresenter.this.updateTopComponentsVisibility(item.isRemovable(), false);
        }

        @Override
        public final void onUninstall(Item item) {
            DesktopPresenter.this.handleUninstall(item);
        }
    }

    /**
     * Callbacks to components that follow the desktop; onStateChanged runs after mState already
     * holds the new state.
     */
    public interface DesktopPresenterListener {
        void onGridSizeChanged();

        void onItemDragged();

        void onStateChanged(int oldState, int newState, boolean animate);

        void onTransferModeEnter();

        void onTransferModeExit();
    }

    /**
     * Pairs an AsyncTask with its wallpaper type bitmask (1 home, 2 lock) so the cancel helpers
     * can decide whether a request overlaps it.
     */
    private static final class WallpaperPreviewTask<Params, Progress, Result> {
        public final AsyncTask<Params, Progress, Result> asyncTask;
        public final int wallpaperType;

        public WallpaperPreviewTask(AsyncTask<Params, Progress, Result> asyncTask, int wallpaperType) {
            this.asyncTask = asyncTask;
            this.wallpaperType = wallpaperType;
        }

        @Override
        public final String toString() {
            return "asyncTask: " + this.asyncTask + ", wallpaper type: " + this.wallpaperType;
        }
    }

    /**
     * Called with each new grid: shares it with the drop target, recomputes orientation, rebuilds
     * CUI menus when asked, reloads drop-target sizes, and updates the page indicator, wallpaper
     * offsets and the auto-move manager.
     */
    public final void updateConfiguration(Grid grid, boolean recreateCuiMenus) {
        Resources resources = this.mContext.getResources();
        this.mDropTarget.mGrid = grid;
        this.mGrid = grid;
        // Orientation comes from scene size, so a square scene counts as portrait.
        this.mIsPortrait = this.mScene.getHeight() >= this.mScene.getWidth();
        this.mCuiPresenter.mIsPortrait = this.mIsPortrait;
        if (this.mWallpaperHintView != null) {
            this.mWallpaperHintView.updateLayout();
        }
        CuiPresenter cuiPresenter = this.mCuiPresenter;
        boolean isCuiMenuActive = isCuiMenuState(this.mState);
        // During a grid-size preview this is the preview model's grid, so rebuilt menus match what
        // is shown.
        GridData desktopGridData = getActiveModel().getGridData();
        cuiPresenter.readConfiguration();
        cuiPresenter.mDesktopGridData = desktopGridData;
        if (isCuiMenuActive && recreateCuiMenus) {
            @SuppressWarnings("unchecked")
            Stack<CuiMenu> menuStack = (Stack<CuiMenu>) cuiPresenter.mMenuStack.clone();
            cuiPresenter.removeAllMenus(false);
            for (CuiMenu menu : menuStack) {
                if (menu.model instanceof CuiGridMainMenuModel) {
                    cuiPresenter.addMenuAtTop(1, new CuiGridMainMenuModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler), false, false);
                } else if (menu.model instanceof CuiGridShortcutModel) {
                    cuiPresenter.addMenuAtTop(3, new CuiGridShortcutModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler), false, false);
                } else if (menu.model instanceof CuiGridWallpaperModel) {
                    boolean applyButtonVisible;
                    boolean selectButtonVisible;
                    boolean applyButtonEnabled;
                    boolean selectButtonEnabled;
                    boolean gridItemContainerVisible;
                    // Wallpaper menu button and container states are copied from the old view. If
                    // the view is a different type, defaults apply: apply visible but disabled,
                    // select hidden and disabled, container visible.
                    if (menu.view instanceof CuiGridWallpaperView) {
                        CuiGridWallpaperView wallpaperView = (CuiGridWallpaperView) menu.view;
                        applyButtonVisible = wallpaperView.mApplyButton.isSetToVisible();
                        selectButtonVisible = wallpaperView.mSelectButton.isSetToVisible();
                        applyButtonEnabled = wallpaperView.mApplyButton.mEnabled;
                        selectButtonEnabled = wallpaperView.mSelectButton.mEnabled;
                        gridItemContainerVisible = wallpaperView.isGridItemContainerSetToVisible();
                    } else {
                        applyButtonVisible = true;
                        gridItemContainerVisible = true;
                        applyButtonEnabled = false;
                        selectButtonEnabled = false;
                        selectButtonVisible = false;
                    }
                    cuiPresenter.addMenuAtTop(4, new CuiGridWallpaperModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler), false, false, Integer.MAX_VALUE, applyButtonEnabled, applyButtonVisible, selectButtonEnabled, selectButtonVisible, gridItemContainerVisible);
                } else if (menu.model instanceof CuiGridWidgetFirstLevelModel) {
                    UserPackage packageAndUserFilter = ((CuiGridWidgetFirstLevelModel) menu.model).mPackageAndUserFilter;
                    cuiPresenter.addMenuAtTop(2, new CuiGridWidgetFirstLevelModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler, cuiPresenter.mDesktopGridData, packageAndUserFilter), false, false);
                } else if (menu.model instanceof CuiGridGridSizeModel) {
                    // Integer.MAX_VALUE is passed when the old view gave no highlight, together
                    // with a disabled apply button.
                    int gridSizeHighlightedItemId = Integer.MAX_VALUE;
                    boolean gridSizeApplyButtonEnabled = false;
                    if (menu.view instanceof CuiGridApplyView) {
                        CuiGridApplyView applyView = (CuiGridApplyView) menu.view;
                        gridSizeHighlightedItemId = applyView.mHighlightedItemId;
                        gridSizeApplyButtonEnabled = applyView.mApplyButton.mEnabled;
                    }
                    cuiPresenter.addMenuAtTop(5, new CuiGridGridSizeModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler), false, false, gridSizeHighlightedItemId, gridSizeApplyButtonEnabled);
                } else if (menu.model instanceof CuiGridWidgetSecondLevelModel) {
                    CuiGridWidgetSecondLevelModel oldModel = (CuiGridWidgetSecondLevelModel) menu.model;
                    cuiPresenter.addMenuAtTop(2, new CuiGridWidgetSecondLevelModel(cuiPresenter.mContext, oldModel.mGroupItem, cuiPresenter.mPackageHandler, cuiPresenter.mDesktopGridData), false, false);
                } else if (menu.model instanceof CuiGridTransitionModel) {
                    int transitionHighlightedItemId = Integer.MAX_VALUE;
                    boolean transitionApplyButtonEnabled = false;
                    if (menu.view instanceof CuiGridApplyView) {
                        CuiGridApplyView applyView = (CuiGridApplyView) menu.view;
                        transitionHighlightedItemId = applyView.mHighlightedItemId;
                        transitionApplyButtonEnabled = applyView.mApplyButton.mEnabled;
                    }
                    cuiPresenter.addMenuAtTop(6, new CuiGridTransitionModel(cuiPresenter.mContext, cuiPresenter.mPackageHandler), false, false, transitionHighlightedItemId, transitionApplyButtonEnabled);
                }
            }
            // During a drag the rebuilt top menu is hidden, so it does not cover the desktop while
            // the item is being placed.
            if (cuiPresenter.mTransferHandler.isInTransfer()) {
                CuiMenu topMenu;
                if (cuiPresenter.mMenuStack.empty()) {
                    topMenu = null;
                } else {
                    topMenu = cuiPresenter.mMenuStack.lastElement();
                }
                if (topMenu != null) {
                    topMenu.view.setVisible(false);
                }
            }
        }
        DesktopDropTarget desktopDropTarget = this.mDropTarget;
        desktopDropTarget.mPageSwitchMarginLeft = resources.getDimensionPixelOffset(R.dimen.desktop_page_switch_margin_left);
        desktopDropTarget.mPageSwitchMarginRight = resources.getDimensionPixelOffset(R.dimen.desktop_page_switch_margin_right);
        desktopDropTarget.mPageSwitchMarginRightCui = resources.getDimensionPixelOffset(R.dimen.desktop_cui_page_switch_margin_right);
        desktopDropTarget.mPageSwitchNudgeOffset = resources.getDimensionPixelOffset(R.dimen.desktop_page_switch_nudge_offset);
        desktopDropTarget.mMinPageSwitchDuration = resources.getInteger(R.integer.desktop_min_page_switch_duration);
        desktopDropTarget.mFirstPageSwitchShortWaitDuration = resources.getInteger(R.integer.desktop_first_page_switch_wait_duration);
        desktopDropTarget.mFirstPageSwitchLongWaitDuration = resources.getInteger(R.integer.desktop_first_page_switch_long_wait_duration);
        // Each new configuration resets the first page-switch wait to the short duration; a
        // landscape CUI long-press sets the long one again.
        desktopDropTarget.mCurrentPageSwitchDuration = desktopDropTarget.mFirstPageSwitchShortWaitDuration;
        if (this.mPageIndicatorView != null) {
            boolean autoHide = resources.getBoolean(R.bool.desktop_page_indicator_autohide);
            // When the indicator may not show, only the flag is stored, so the indicator is not
            // made visible.
            if (isAllowedToShowPageIndicator()) {
                this.mPageIndicatorView.setAutoHideAndUpdateVisibility(autoHide);
            } else {
                this.mPageIndicatorView.mAutoHide = autoHide;
            }
        }
        updateWallpaperOffsets();
        setupAutoMoveManager();
    }

    /**
     * Returns the adapter's model when an adapter exists, which is the preview model during
     * grid-size preview; before the adapter is set, the real model.
     */
    private DesktopModel getActiveModel() {
        return this.mAdapter != null ? this.mAdapter.mModel : this.mDesktopModel;
    }

    /**
     * Marks the presenter open before updating the swipe detector, which reads mIsOpen. Widget
     * auto-advance restarts, and in normal state the status bar and widget touches come back
     * unless a transfer or folder is active.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.mIsOpen = true;
        updateSwipeDetectorState();
        this.mDesktopView.onResume();
        this.mDesktopView.onFocus();
        GaTracking.setScreen(GaTracking.getDesktopScreen(this.mState));
        enableWidgetAutoAdvance(true);
        if (isInNormalState()) {
            if (!this.mTransferHandler.isInTransfer() && !this.mFolderOpener.mIsOpen) {
                this.mFragmentHandler.showStatusBar(true);
            }
            enableWidgetInternalTouchEvents(true);
        }
        // The portrait lock is re-applied because a CUI menu can still be open after the pause.
        if (isCuiMenuState(this.mState) && this.mCuiLockedToPortrait) {
            this.mFragmentHandler.lockOrientationToPortrait(true);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        updateSwipeDetectorState();
        this.mDesktopView.onStop();
        CuiPresenter cuiPresenter = this.mCuiPresenter;
        // A third-party wallpaper picker launched from the menu is reported once, on the stop it
        // caused, which exits the CUI through on3rdPartyWallpaperPickerStarted.
        if (cuiPresenter.m3rdPartyWallpaperSetterStarted) {
            cuiPresenter.m3rdPartyWallpaperSetterStarted = false;
            cuiPresenter.mCuiCallbackHandler.on3rdPartyWallpaperPickerStarted();
        }
    }

    /**
     * Preview tasks are cancelled first so their callbacks cannot touch views being destroyed;
     * then model listeners, the CUI presenter's receiver, messages, menus and listeners, and the
     * settings listener are released before the super call.
     */
    @Override
    public final void onDestroy() {
        cancelWallpaperPreviewLoadTaskIfNeeded(3);
        cancelSetWallpaperPreviewTaskIfNeeded(3);
        this.mDesktopView.removeProperty("DropTarget.DropTarget");
        this.mDesktopView.onDestroy();
        this.mDesktopView.mItemViewChangeListener = null;
        this.mDesktopModel.mPageChangeListeners.removeListener(this);
        this.mDesktopModel.removeGridSizeChangeListener(this);
        CuiPresenter cuiPresenter = this.mCuiPresenter;
        if (cuiPresenter.mSkinChangeReceiver != null) {
            CuiPresenter.SkinChangeReceiver skinChangeReceiver = cuiPresenter.mSkinChangeReceiver;
            try {
                cuiPresenter.mContext.unregisterReceiver(skinChangeReceiver);
            } catch (IllegalArgumentException e) {
                Log.w("CuiPresenter", "Could not unregister broadcast receiver from context");
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            }
            cuiPresenter.mSkinChangeReceiver = null;
        }
        cuiPresenter.mMainThreadHandler.removeCallbacksAndMessages(null);
        cuiPresenter.removeAllMenus(true);
        cuiPresenter.mListeners.clear();
        this.mListeners.clear();
        if (this.mAutoMoveManager != null) {
            this.mAutoMoveManager.onDestroy();
        }
        this.mAdvWidgetExceptionHandler.mAdvWidgetExceptionObservers.remove(this);
        this.mUserSettings.removeUserSettingsListener(this.mUserSettingsListener);
        super.onDestroy();
    }

    /**
     * Order: app context menu, then drop animation and resize frame, then a folder, the Nougat
     * preview sides (6 or 7 back to 8), CUI menus and other states. Returns true when consumed; in
     * normal state the folder opener decides.
     */
    public final boolean backButtonPressed() {
        if (this.mAppContextMenuManager.closeMenuIfNeeded(true)) {
            return true;
        }
        this.mTransferHandler.cancelDropAnimationIfNeeded();
        this.mDesktopView.hideResizableFrame();
        if (!isInNormalState()) {
            if (this.mFolderOpener.mIsOpen) {
                this.mFolderOpener.onBackButtonPressed();
            } else if (!CompatUtils.hasNougatOrHigher() || (this.mState != 6 && this.mState != 7)) {
                if (isCuiMenuState(this.mState)) {
                    backCustomizeMode();
                } else {
                    setState(1);
                }
            } else {
                setState(8, true);
            }
            return true;
        }
        return this.mFolderOpener.onBackButtonPressed();
    }

    /**
     * The home button closes a folder or context menu first; a context menu closed with animation
     * ends the handling. CUI menus use the close path (code 1) with a dialog only when animating;
     * edit mode or a closed folder return to normal; otherwise the desktop scrolls to the home
     * page.
     */
    public final void homeButtonPressed(boolean withAnimations) {
        boolean interceptedEvent;
        if (this.mFolderOpener.mIsOpen) {
            this.mFolderOpener.close(withAnimations);
            interceptedEvent = true;
        } else if (this.mAppContextMenuManager.closeMenuIfNeeded(withAnimations) && withAnimations) {
            return;
        } else {
            interceptedEvent = false;
        }
        this.mTransferHandler.cancelDropAnimationIfNeeded();
        this.mDesktopView.hideResizableFrame();
        if (isCuiMenuState(this.mState)) {
            CuiPresenter cuiPresenter = this.mCuiPresenter;
            boolean isWallpaperBackButton = isWallpaperCroppingState(this.mState);
            if (withAnimations) {
                cuiPresenter.showExitDialogOrHandleCloseAction(1, isWallpaperBackButton);
            } else {
                cuiPresenter.handleCloseAction(1, false);
            }
        } else if (interceptedEvent || this.mState == 2) {
            if (!isInNormalState()) {
                setState(1, withAnimations);
            }
        } else if (withAnimations) {
            final int homePagePosition = this.mDesktopModel.getHomePagePosition();
            if (homePagePosition != this.mDesktopView.getCurrentPagePosition()) {
                // Dragging is disabled during the scroll to the home page so it cannot be
                // interrupted, and re-enabled when it finishes.
                this.mDesktopView.setCurrentPage(homePagePosition, new Animation.Listener() {
                    @Override
                    public final void onStart() {
                        DesktopPresenter.this.mDesktopView.setDragEnabled(false);
                    }

                    @Override
                    public final void onFinish(Animation animation) {
                        DesktopPresenter.this.mDesktopView.setDragEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Converts the home page position to an index into page positions. Example: positions [-1, 0,
     * 1, 2] with home 0 give index 1. Integer.MIN_VALUE means not found or no positions.
     */
    private int getIndicatorHomePageIndex() {
        int[] pagePositions = this.mAdapter.mModel.getPagePositions();
        if (pagePositions != null) {
            int homePage = this.mAdapter.mModel.getHomePagePosition();
            for (int i = 0; i < pagePositions.length; i++) {
                if (pagePositions[i] == homePage) {
                    return i;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Uses close code 0 for back, where homeButtonPressed uses 1; crop states tell the CUI
     * presenter it is the wallpaper back button.
     */
    private void backCustomizeMode() {
        if (isCuiMenuState(this.mState)) {
            CuiPresenter cuiPresenter = this.mCuiPresenter;
            boolean isWallpaperBackButton = isWallpaperCroppingState(this.mState);
            cuiPresenter.showExitDialogOrHandleCloseAction(0, isWallpaperBackButton);
        }
    }

    @Override
    public final void onUpdateWidgetIdsStarted() {
        // Item animations stay off while widget ids are rewritten, so views do not animate to
        // interim states.
        this.mDesktopView.mIsItemAnimationsEnabled = false;
    }

    /**
     * Deletes by the page view's position; the animation comes later from onPageDeleted.
     */
    public final void deletePage(PageView pageView) {
        int pagePositionToBeRemoved = pageView.mPosition;
        this.mDesktopModel.deletePage(pagePositionToBeRemoved);
    }

    @Override
    public final float getZTransferCoordinate() {
        return this.mDesktopView.getScrollableContent().getWorldZ();
    }

    /**
     * Outside CUI states a long press opens the app context menu and, if it opened, stops desktop
     * dragging. If the desktop is visible and nothing is being transferred, a normal item is then
     * dragged; a tip item is not dragged and opens the CUI menu from normal state instead.
     */
    @Override
    public final void onLongPress(PageItemView view) {
        if (!isCuiState(this.mState) && this.mFragmentHandler.isDesktopShown()) {
            Component anchor = LayoutUtils.isLandscapeScene(this.mScene) ? this.mPageViewGroup.getCurrentPageView() : this.mDesktopView.getScene();
            if (this.mAppContextMenuManager.openMenu(view, this.mGrid, new DesktopAppContextMenuCallbacks(this, view), anchor, this, false, DisplayData.getTopInset())) {
                this.mDesktopView.setDragEnabled(false);
            }
        }
        if (this.mDesktopView.isSetToVisible() && !this.mTransferHandler.isInTransfer() && !isGoogleNowPageDragged()) {
            if (this.mDesktopView.mIsInteracting) {
                this.mDesktopView.snapToClosestPage();
            }
            if (!(view.mItem instanceof TipItem)) {
                if (view.isDraggable()) {
                    this.mScene.cancelTouch(this.mDesktopView);
                    view.setVisible(false);
                    // The item leaves the model before the transfer starts, so its cell counts as
                    // free during the drag; the DragSource puts it back on cancel.
                    this.mDesktopModel.removeItem(view.mItem);
                    this.mAdapter.mPickedUpItem = view.mItem;
                    this.mDropTarget.mDragItem = view;
                    this.mTransferHandler.startTransfer(this.mDragSource, 4, new PageItemViewTransferable(view));
                    Iterator<DesktopPresenterListener> it = this.mListeners.iterator();
                    while (it.hasNext()) {
                        DesktopPresenterListener desktopPresenterListener = it.next();
                        desktopPresenterListener.onItemDragged();
                    }
                    return;
                }
                return;
            }
            if (isInNormalState()) {
                HapticUtil.vibrate();
                openCuiMenuIfIsAllowed(1, 2);
            }
        }
    }

    @Override
    public final void onSecondaryClick(float x, float y) {
        // Secondary taps go to the wallpaper only in normal state.
        if (isInNormalState()) {
            sendWallpaperCommand("android.wallpaper.secondaryTap", (int) x, (int) y);
        }
    }

    /**
     * Double tap locks the screen only in normal state, and is consumed only when the lock manager
     * reports success.
     */
    @Override
    public final boolean onDoubleClick() {
        if (this.mState != 1) {
            return false;
        }
        if (!HomeScreenLockManager.getInstance(this.mContext, this.mUserSettings).lockScreen()) {
            return false;
        }
        return true;
    }

    @Override
    public final void onInteractionStart() {
        this.mAppContextMenuManager.closeMenuIfNeeded(false);
        this.mTransferHandler.cancelDropAnimationIfNeeded();
        this.mDesktopView.onDefocus();
        this.mPageIndicatorView.showPageIndicatorIfAutoHidingIsEnabled();
        // Records the starting page index relative to the left-most page once per gesture; for
        // example, left-most -1 and current 1 give 2.
        if (this.mPageSwitchStartPageIndex == -1) {
            this.mPageSwitchStartPageIndex = this.mDesktopView.getCurrentPagePosition() - this.mDesktopView.getLeftmostPagePosition();
        }
    }

    @Override
    public final void onInteractionEnd() {
        // Focus returns to the desktop only while it is visible, open and neither shown nor
        // covered by a dragged Google Now page.
        if (this.mDesktopView.isVisible() && this.mIsOpen) {
            GoogleNowPage googleNowPage = GoogleNowPage.getInstance(this.mContext);
            if (!googleNowPage.isVisible() && !googleNowPage.isDragged()) {
                this.mDesktopView.onFocus();
                this.mScene.invalidate();
            }
        }
        this.mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
        // Pages added during a drag are kept until the transfer has ended.
        if (!this.mTransferHandler.isInTransfer()) {
            deleteEmptyPagesAddedOnPageSwitchIfNeeded();
        }
        // Sends from and to indices (relative to the left-most page) and the page count with the
        // custom SWITCH_PAGE command; coordinates are -1, since this is not a tap.
        if (this.mPageSwitchStartPageIndex != -1) {
            int pageSwitchedFromIndex = this.mPageSwitchStartPageIndex;
            int pageSwitchedToIndex = this.mDesktopView.getCurrentPagePosition() - this.mDesktopView.getLeftmostPagePosition();
            int pageCount = this.mDesktopView.getPageCount();
            Bundle extras = new Bundle();
            extras.putInt("switch_from_page", pageSwitchedFromIndex);
            extras.putInt("switch_to_page", pageSwitchedToIndex);
            extras.putInt("page_count", pageCount);
            sendWallpaperCommand("com.velnenor.home.wallpaper.command.SWITCH_PAGE", -1, -1, extras);
        }
        this.mPageSwitchStartPageIndex = -1;
    }

    /**
     * Wallpaper offsets follow every scroll. The indicator position is the scroll position minus
     * pixelsMoved, minus one more when a left expand page occupies the first slot.
     */
    @Override
    public final void onScroll(float position, float pixelsMoved) {
        updateWallpaperOffsets();
        float pagePositionWithInScroll = position;

        if (this.mDesktopView.mEnableExpandLeftBoundPage) {
            pagePositionWithInScroll -= pixelsMoved;
            pagePositionWithInScroll -= 1.0f;
        } else {
            pagePositionWithInScroll -= pixelsMoved;
        }

        this.mPageIndicatorView.setIndicatorPosition(pagePositionWithInScroll);
    }

    /**
     * Empty-space taps: normal passes the tap to the wallpaper, states 4 and 5 go back one menu
     * level, states 6 and 7 return to 8 on Nougat or later, 8 ignores it, and any other state
     * returns to normal.
     */
    @Override
    public final void onClick(float x, float y) {
        switch (this.mState) {
            case 1:
                sendWallpaperCommand("android.wallpaper.tap", (int) x, (int) y);
                return;
            case 4:
            case 5:
                backCustomizeMode();
                return;
            case 6:
            case 7:
                if (CompatUtils.hasNougatOrHigher()) {
                    setState(8, true);
                }
                return;
            case 8:
                return;
            default:
                setState(1);
                return;
        }
    }

    /**
     * Tapping a tip removes it. In state 5 and the preview states item taps are ignored. Normal
     * mode launches the item; in other states a resizable item gets a frame, and anything else
     * goes back one CUI level.
     */
    @Override
    public final void onClicked(PageItemView pageItemView) {
        if (pageItemView instanceof TipItemView) {
            Item tipItemViewItem = pageItemView.mItem;
            if (tipItemViewItem instanceof TipItem) {
                removeTipItem((TipItem) tipItemViewItem);
            }
        } else if (!isInCuiPreviewSubMenuState() && !isWallpaperPreviewState(this.mState)) {
            Item item = pageItemView.mItem;
            if (item != null) {
                if (isInNormalState()) {
                    handleItemViewClickInNormalMode(pageItemView, item);
                    return;
                }
                boolean didOpenResizeFrame = false;
                if (pageItemView.supportResizing()) {
                    addResizeFrameToItemViewIfNeeded(pageItemView, pageItemView.mItem.mLocation.page);
                    didOpenResizeFrame = true;
                }
                if (!didOpenResizeFrame) {
                    backCustomizeMode();
                }
            }
        }
    }

    /**
     * The tip is removed from the model and then from the tip manager by value, when it is still
     * present.
     */
    private void removeTipItem(TipItem tipItem) {
        this.mDesktopModel.removeItemAndUpdate(tipItem);
        TipManager tipManager = this.mTipManager;
        int index = tipManager.mTipItems.indexOfValue(tipItem);
        if (index >= 0) {
            tipManager.mTipItems.removeAt(index);
        }
    }

    /**
     * Long press on empty space toggles: any state other than normal returns to normal, and normal
     * opens the main menu with edit mode (2) as the fallback. The pinch and long-press event is
     * tracked only when the menu can open.
     */
    @Override
    public final boolean onLongPress() {
        if (!this.mDesktopView.isSetToVisible() || isGoogleNowPageDragged()) {
            return false;
        }
        this.mTransferHandler.cancelDropAnimationIfNeeded();
        HapticUtil.vibrate();
        if (this.mState != 1) {
            setState(1, true);
        } else {
            openCuiMenuIfIsAllowed(1, 2);
            if (canOpenCuiMenu()) {
                GaTracking.sendEvent("CUI", "EnteredByLongPress", "", 0L);
            }
        }
        return true;
    }

    @Override
    public final void onPageViewSelected(int pagePosition) {
        // In CUI states, tapping the current page when it is an expand-bounds page adds a real
        // page on that side; touch stays off until onPageAdded's animation ends. Tapping any other
        // page returns to normal.
        if (isCuiState(this.mState)) {
            if (this.mDesktopView.getCurrentPagePosition() == pagePosition
                    && (isLeftExpandBoundsPage(pagePosition) || isRightExpandBoundsPage(pagePosition))) {
                this.mScene.disableTouch();
                if (isLeftExpandBoundsPage(pagePosition)) {
                    this.mDesktopModel.prependPage();
                    return;
                }
                if (isRightExpandBoundsPage(pagePosition)) {
                    this.mDesktopModel.appendPage();
                }
                return;
            }
            setState(1, true);
        }
    }

    @Override
    public final void onSelectAsHomePageClicked(int pagePosition) {
        // A tap on a page that is not current exits to normal; on the current page it becomes home
        // if it is not already, updating model, indicator and view.
        if (this.mDesktopView.getCurrentPagePosition() != pagePosition) {
            setState(1, true);
        } else if (this.mDesktopModel.getHomePagePosition() != pagePosition) {
            this.mDesktopModel.setHomePagePosition(pagePosition);
            this.mPageIndicatorView.setHomePageIndex(getIndicatorHomePageIndex());
            this.mDesktopView.setHomePagePosition(pagePosition);
            GaTracking.sendEvent("CUI", "HomePageChanged", "", pagePosition);
        }
    }

    @Override
    public final void onDeletePageClicked(PageView pageView) {
        int pagePosition = pageView.mPosition;
        if (this.mDesktopView.getCurrentPagePosition() != pagePosition) {
            setState(1, true);
        } else if (this.mDesktopModel.getPageCount() > 1) {
            if (this.mDesktopModel.isPageEmpty(pagePosition)) {
                deletePage(pageView);
            } else {
                DialogFactory.showDialog(DialogFactory.Action.DELETE_PAGE.mDialogTag,
                        DeletePageDialogFragment.newInstance(DialogFactory.Action.DELETE_PAGE.mDialogActionCode, pagePosition));
            }
        }
    }

    /**
     * The auto-move manager learns which item and page are being resized, and the original bounds
     * are saved for comparison on release.
     */
    @Override
    public final void onResizableFramePressed(PageItemView itemView) {
        int pagePositionToWhereItemWasPickedUp = this.mDesktopView.getCurrentPagePosition();
        Item resizedItem = itemView.mItem;
        this.mAutoMoveManager.onResizeFramePressed(resizedItem, pagePositionToWhereItemWasPickedUp);
        this.mResizedItemOriginalCellBounds.set(resizedItem.mLocation.grid);
    }

    /**
     * Storage is written only when items were pushed aside or the resized item ended with
     * different bounds from those saved at press.
     */
    @Override
    public final void onResizableFrameReleased(ResizableFrame resizableFrame, PageItemView itemView) {
        boolean hadMoveEvents = this.mAutoMoveManager.hasMovedItems();
        this.mAutoMoveManager.reset();
        resizeItemViewIfNeeded(itemView, resizableFrame);
        boolean resized = !itemView.mItem.mLocation.grid.equals(this.mResizedItemOriginalCellBounds);
        if (hadMoveEvents || resized) {
            this.mDesktopModel.writeModelToStorage();
        }
    }

    /**
     * The manager first pushes items out of the new bounds (page id -1 as in
     * resizeItemViewIfNeeded), then the view is resized when the space is now vacant.
     */
    @Override
    public final void onResizableFrameCellBoundsChanged(ResizableFrame resizableFrame, PageItemView resizedItemView, GridRect newCellBounds) {
        ItemLocation resizedItemLocation = new ItemLocation(this.mDesktopView.getCurrentPagePosition(), -1);
        resizedItemLocation.grid.set(newCellBounds);
        this.mAutoMoveManager.onResizeFrameResized(resizedItemLocation);
        resizeItemViewIfNeeded(resizedItemView, resizableFrame);
    }

    @Override
    public final void onResizableFrameExited() {
        this.mScene.invalidate();
    }

    /**
     * Checks the frame's bounds against the grid and the other items on the current page; the item
     * itself is excluded so its old cells do not block it.
     */
    private void resizeItemViewIfNeeded(PageItemView pageItemView, ResizableFrame resizableFrame) {
        int page = this.mDesktopView.getCurrentPagePosition();
        List<Item> itemsOnPage = new ArrayList<>(this.mDesktopModel.getItemsOnPage(page));
        Item item = pageItemView.mItem;
        itemsOnPage.remove(item);
        ItemLocation location = new ItemLocation(page, -1);
        location.grid.set(new GridRect(resizableFrame.mCellBounds));
        // Example: 4 columns and colSpan 2 give maxCol 2, so col 3 would spill past the edge and
        // is rejected.
        int maxCol = this.mGrid.mCols - location.grid.colSpan;
        int maxRow = this.mGrid.mRows - location.grid.rowSpan;
        boolean testWithinGridBounds = location.grid.col >= 0 && location.grid.col <= maxCol && location.grid.row >= 0 && location.grid.row <= maxRow;
        if (testWithinGridBounds && Model.isVacant(location, itemsOnPage)) {
            // Item animations are off during the update so the view jumps to its new size instead
            // of animating.
            this.mDesktopView.mIsItemAnimationsEnabled = false;
            resizableFrame.updateAllowedCellBounds();
            pageItemView.onResizeLayout(location.grid.colSpan, location.grid.rowSpan);
            item.mLocation.grid.set(location.grid);
            this.mAdapter.notifyPageItemChanged(item.mUniqueId);
            this.mDesktopView.mIsItemAnimationsEnabled = true;
        }
    }

    /**
     * Attaches the desktop's single resize frame to an item view, only when the item is resizable,
     * the desktop is not being scrolled, the item's page is current and the item can still be
     * resized within the grid.
     */
    final void addResizeFrameToItemViewIfNeeded(Component targetView, int pagePositionOfItemToResize) {
        if (targetView instanceof PageItemView) {
            PageItemView itemView = (PageItemView) targetView;
            if (itemView.mItem.isResizable()) {
                DesktopView desktopView = this.mDesktopView;
                if (!desktopView.mIsInteracting && desktopView.getCurrentPagePosition() == pagePositionOfItemToResize) {
                    PageView pageView = desktopView.findPage(pagePositionOfItemToResize);
                    if (pageView != null) {
                        ResizableFrame resizableFrame = desktopView.mResizableFrame;
                        PageItemView.ResizeInfo resizeInfo = itemView.getResizeInfo();
                        boolean frameShown = false;
                        if (resizeInfo != null && PageItemView.isPossibleToResize(itemView.mItem.mLocation, resizeInfo, resizableFrame.mGrid)) {
                            // The frame is detached first because the same frame may be attached
                            // to another page view.
                            resizableFrame.detach();
                            resizableFrame.mResizeInfo = resizeInfo;
                            pageView.addChild(resizableFrame);
                            Component mainViewContainer = resizableFrame.getScene().findById(R.id.main_view_container);
                            // The frame's touch delegate is inserted at the floating button's
                            // index in the main container; its override delegates are added once
                            // each.
                            mainViewContainer.addChildAt(resizableFrame.getScene().findById(R.id.cui_fab).getIndexInParent(), resizableFrame.mTouchDelegate);
                            for (Component touchOverrideDelegate : resizableFrame.mTouchOverrideDelegates) {
                                if (!mainViewContainer.hasChild(touchOverrideDelegate)) {
                                    mainViewContainer.addChild(touchOverrideDelegate);
                                }
                            }
                            resizableFrame.mPageItemView = itemView;
                            resizableFrame.mDefaultPadding.set(itemView.getDefaultPadding());
                            for (int i = 0; i < resizableFrame.mHandles.getNbrChildren(); i++) {
                                Component handleImage = resizableFrame.mHandles.getChild(i).findByName("HandleImage");
                                if (handleImage != null) {
                                    handleImage.setAlpha(1.0f);
                                }
                            }
                            resizableFrame.setVisible(true);
                            GridRect cellBounds = resizableFrame.mPageItemView.mItem.mLocation.grid;
                            // Pixel bounds come from cell bounds. Example: col 1, colSpan 2, cell
                            // width 100 give left 100, right 300 and width 200.
                            resizableFrame.mFrameLeft = cellBounds.col * resizableFrame.mGrid.mCellWidth;
                            resizableFrame.mFrameTop = cellBounds.row * resizableFrame.mGrid.mCellHeight;
                            resizableFrame.mFrameRight = (cellBounds.col + cellBounds.colSpan) * resizableFrame.mGrid.mCellWidth;
                            resizableFrame.mFrameBottom = (cellBounds.row + cellBounds.rowSpan) * resizableFrame.mGrid.mCellHeight;
                            resizableFrame.setSize(resizableFrame.mFrameRight - resizableFrame.mFrameLeft,
                                    resizableFrame.mFrameBottom - resizableFrame.mFrameTop);
                            resizableFrame.setPosition(itemView.getX(), itemView.getY());
                            // Mode bit 1 allows horizontal resizing, bit 2 vertical resizing
                            resizableFrame.mHandleLeft.setVisible((resizableFrame.mResizeInfo.mode & 1) != 0);
                            resizableFrame.mHandleTop.setVisible((resizableFrame.mResizeInfo.mode & 2) != 0);
                            resizableFrame.mHandleRight.setVisible((resizableFrame.mResizeInfo.mode & 1) != 0);
                            resizableFrame.mHandleBottom.setVisible((resizableFrame.mResizeInfo.mode & 2) != 0);
                            resizableFrame.mCellBounds.set(cellBounds);
                            resizableFrame.updateAllowedCellBounds();
                            frameShown = true;
                        }
                        if (frameShown) {
                            desktopView.getScene().invalidate();
                        }
                    }
                }
            }
        }
    }

    /**
     * A page added at the left or right edge while expand-bounds pages are enabled animates in and
     * is scrolled to, with content changes paused until the animation ends. Any other new page is
     * simply made current.
     */
    @Override
    public final void onPageAdded(final int newPagePosition) {
        updateWallpaperOffsets();
        if ((this.mDesktopView.mEnableExpandLeftBoundPage && newPagePosition == this.mDesktopView.getLeftmostPagePosition()) || (this.mDesktopView.mEnableExpandRightBoundPage && newPagePosition == this.mDesktopView.getRightmostPagePosition())) {
            this.mDesktopView.setContentChangeEnabled(false);
            this.mDesktopView.runAddPageAnimation(newPagePosition, new Animation.Listener.Adapter() {
                @Override
                public final void onFinish(Animation animation) {
                    if (newPagePosition != Integer.MAX_VALUE) {
                        if (newPagePosition != DesktopPresenter.this.mDesktopView.getCurrentPagePosition()) {
                            DesktopPresenter.this.mDesktopView.setCurrentPage(newPagePosition, new Animation.Listener.Adapter() {
                                @Override
                                public final void onFinish(Animation animation) {
                                    DesktopPresenter.this.removeExpandBoundsPagesIfNeeded();
                                }
                            });
                        } else {
                            DesktopPresenter.this.removeExpandBoundsPagesIfNeeded();
                        }
                        GaTracking.sendEvent("CUI", "PageAdded", "", newPagePosition);
                    }
                    DesktopPresenter.this.mDesktopView.onContentChanged();
                    DesktopPresenter.this.mDesktopView.setContentChangeEnabled(true);
                    // Enables touch again; onPageViewSelected and addItemToDesktop turn it off
                    // before pages are added.
                    DesktopPresenter.this.mScene.enableTouch();
                }
            });
            return;
        }
        this.mDesktopView.onContentChanged();
        this.mDesktopView.setCurrentPage(newPagePosition, null);
    }

    /**
     * Content changes are paused during the animation. Its end runs the one-shot listener, then
     * either removes the expand-bounds pages in normal state or makes sure they exist in CUI
     * states.
     */
    @Override
    public final void onPageDeleted(final int removedPagePosition) {
        updateWallpaperOffsets();
        this.mDesktopView.setContentChangeEnabled(false);
        this.mDesktopView.runDeletePageAnimation(removedPagePosition, () -> {
            if (DesktopPresenter.this.mDeletePageAnimationFinishedListener != null) {
                DesktopPresenter.this.mDeletePageAnimationFinishedListener.onAnimationFinished();
                DesktopPresenter.this.mDeletePageAnimationFinishedListener = null;
            }
            if (DesktopPresenter.this.isInNormalState()) {
                DesktopPresenter.this.mDesktopView.removeExpandBoundsPages();
            } else {
                DesktopView desktopView = DesktopPresenter.this.mDesktopView;
                // In a CUI state the left expand page comes back only without the Google Now page;
                // the right one always does.
                boolean addLeftExpandBoundPage = !DesktopPresenter.this.isInNormalState() && !DesktopPresenter.this.mUserSettings.isGoogleNowPageOnDesktopEnabled();
                boolean addRightExpandBoundPage = !DesktopPresenter.this.isInNormalState();
                boolean contentChanged = false;
                if (addLeftExpandBoundPage && !desktopView.mEnableExpandLeftBoundPage) {
                    desktopView.mEnableExpandLeftBoundPage = true;
                    contentChanged = true;
                }
                if (addRightExpandBoundPage && !desktopView.mEnableExpandRightBoundPage) {
                    desktopView.mEnableExpandRightBoundPage = true;
                    contentChanged = true;
                }
                if (contentChanged) {
                    desktopView.onContentChanged();
                }
            }
            DesktopPresenter.this.mDesktopView.onContentChanged();
            DesktopPresenter.this.mDesktopView.setContentChangeEnabled(true);
            GaTracking.sendEvent("CUI", "PageRemoved", "", removedPagePosition);
        });
    }

    @Override
    public final void onPageItemViewAdded(PageItemView pageItemView) {
        // Views created outside normal state get the same widget touch setting that setState gave
        // the others.
        if (!isInNormalState()) {
            enableWidgetInternalTouchEvents(pageItemView, false);
        }
    }

    @Override
    public final void onNbrPagesChanged(int nbrOfPages, float headPagePosition) {
        if (nbrOfPages != this.mNumberOfPages) {
            updateNbrOfPages(nbrOfPages, headPagePosition);
        }
    }

    /**
     * Recomputes the indicator (home index, count, position) and lays out again. The wallpaper
     * worker gets the step per page: 5 pages give 1/4 = 0.25, and a single page uses 1.0 instead
     * of dividing by zero.
     */
    final void updateNbrOfPages(int nbrOfPages, float headPagePosition) {
        boolean changed;
        if (nbrOfPages != this.mNumberOfPages) {
            changed = true;
        } else {
            changed = false;
        }
        this.mNumberOfPages = nbrOfPages;
        if (changed) {
            updatePageIndicatorVisibility();
        }
        this.mPageIndicatorView.setHomePageIndex(getIndicatorHomePageIndex());
        this.mPageIndicatorView.setNbrPages(nbrOfPages);
        this.mPageIndicatorView.setIndicatorPosition(headPagePosition);
        this.mDesktopView.layoutDesktop(false);
        float stepSize = nbrOfPages != 1 ? 1.0f / (nbrOfPages - 1) : 1.0f;
        Handler handler = this.mHomeWallpaperManager.mWallpaperWorker.lazilyInitializeHandler();
        handler.sendMessage(handler.obtainMessage(2, new WallpaperWorker.OffsetStepsAsyncParams(stepSize)));
        updateWallpaperOffsets();
    }

    /**
     * Listeners hear about the new grid size before the desktop is laid out again with it.
     */
    @Override
    public final void onGridSizeChanged() {
        Iterator<DesktopPresenterListener> it = this.mListeners.iterator();
        while (it.hasNext()) {
            DesktopPresenterListener desktopPresenterListener = it.next();
            desktopPresenterListener.onGridSizeChanged();
        }
        this.mDesktopView.layoutDesktop(true);
    }

    @Override
    public final Grid getOpenFolderGrid() {
        return this.mGrid;
    }

    /**
     * Maps the top menu type to a state: main menu 3, wallpaper 8 on Nougat or later and 6 before,
     * grid size and transitions 5 (grid dividers only for grid size), all others 4.
     */
    @Override
    public final void onMenuChanged(int menuType) {
        switch (menuType) {
            case 1:
                setState(3, true);
                return;
            case 2:
            case 3:
            default:
                setState(4, true);
                return;
            case 4:
                if (CompatUtils.hasNougatOrHigher()) {
                    setState(8, true);
                    return;
                } else {
                    setState(6, true);
                    return;
                }
            case 5:
                setState(5, true);
                this.mDesktopView.enableGridDividersIfNeeded();
                return;
            case 6:
                setState(5, true);
                return;
        }
    }

    @Override
    public final void onEnterCUIMenu() {
        this.mItemLocationManager.setUserInteracting(true);
    }

    @Override
    public final void onExitCUIMenu(boolean withAnimations, Executor executor) {
        // Exit state 12 finishes the host through the fragment handler instead of changing state.
        // With an executor, the finish is queued on it and then posted to the main thread.
        if (this.mCuiExitState == 12) {
            final Runnable finishStartWidgetSelectRunnable = new Runnable() {
                @Override
                public final void run() {
                    DesktopPresenter.this.mFragmentHandler.finish();
                }
            };
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        DesktopPresenter.this.mMainThreadHandler.post(finishStartWidgetSelectRunnable);
                    }
                });
                return;
            } else {
                this.mMainThreadHandler.post(finishStartWidgetSelectRunnable);
                return;
            }
        }
        setState(this.mCuiExitState, withAnimations);
        this.mItemLocationManager.setUserInteracting(false);
    }

    /**
     * Portrait keeps the wallpaper at the top (0), landscape centers it vertically (0.5).
     */
    public static float calculateWallpaperYOffset(boolean isPortrait) {
        return isPortrait ? 0.0f : 0.5f;
    }

    /**
     * Maps the scroll position linearly onto [minWallpaperOffset, 1]. Example: range -1..3, scroll
     * 1 and min offset 0.2 give 0.8*2/4 + 0.2 = 0.6. An empty range gives 0.5, which the clamp
     * raises to the minimum when that is higher.
     */
    private static float calculateWallpaperXOffset(float scrollPosition, float minScrollPosition, float maxScrollPosition, float minWallpaperOffset) {
        float result;
        if (Utils.equals(maxScrollPosition, minScrollPosition)) {
            result = 0.5f;
        } else {
            result = (1.0f - minWallpaperOffset) * (scrollPosition - minScrollPosition) / (maxScrollPosition - minScrollPosition) + minWallpaperOffset;
        }
        return Utils.clamp(result, minWallpaperOffset, 1.0f);
    }

    /**
     * Runs only with a window token and a desktop view; computes offsets for the active model's
     * page range and sends them to listeners, the worker and the preview views.
     */
    final void updateWallpaperOffsets() {
        IBinder windowToken;
        View sceneView = this.mScene.getView();
        if (sceneView != null) {
            windowToken = sceneView.getWindowToken();
        } else {
            windowToken = null;
        }
        if (windowToken != null && this.mDesktopView != null) {
            float minScrollPosition = getActiveModel().getLeftPagePosition();
            float maxScrollPosition = getActiveModel().getRightPagePosition();
            float scrollPosition = this.mDesktopView.getScrollPosition();
            // The minimum offset depends on whether the Google Now page is enabled;
            // WallpaperContentProvider supplies the value.
            float minWallpaperOffset = WallpaperContentProvider.getWallpaperOffset(this.mUserSettings.isGoogleNowPageOnDesktopEnabled() ? 1 : 0);
            float xOffset;
            if (this.mPreviousMinScrollPosition == Float.MAX_VALUE) {
                this.mPreviousMinScrollPosition = minScrollPosition;
            }
            if (this.mPreviousMaxScrollPosition == Float.MAX_VALUE) {
                this.mPreviousMaxScrollPosition = maxScrollPosition;
            }
            // When the range is unchanged, or the stored range is empty, the current range is
            // used.
            if (Utils.equals(this.mPreviousMinScrollPosition, minScrollPosition) && Utils.equals(this.mPreviousMaxScrollPosition, maxScrollPosition) || Utils.equals(this.mPreviousMinScrollPosition, this.mPreviousMaxScrollPosition)) {
                xOffset = calculateWallpaperXOffset(scrollPosition, minScrollPosition, maxScrollPosition, minWallpaperOffset);
            } else {
                // Keep the previous page range while the offset stays within bounds to avoid wallpaper jumps
                xOffset = calculateWallpaperXOffset(scrollPosition, this.mPreviousMinScrollPosition, this.mPreviousMaxScrollPosition, minWallpaperOffset);
                // Once the old range puts the offset at or past a bound, the new range is used and
                // stored.
                if (xOffset <= minWallpaperOffset || xOffset >= 1.0f) {
                    xOffset = calculateWallpaperXOffset(scrollPosition, minScrollPosition, maxScrollPosition, minWallpaperOffset);
                    this.mPreviousMinScrollPosition = minScrollPosition;
                    this.mPreviousMaxScrollPosition = maxScrollPosition;
                }
            }
            float yOffset = calculateWallpaperYOffset(this.mIsPortrait);
            HomeWallpaperManager homeWallpaperManager = this.mHomeWallpaperManager;
            int listenerCount = homeWallpaperManager.mListeners.size();
            for (int i = 0; i < listenerCount; i++) {
                homeWallpaperManager.mListeners.get(i).onWallpaperOffsetChange(xOffset, yOffset);
            }
            WallpaperWorker worker = homeWallpaperManager.mWallpaperWorker;
            if (windowToken != null) {
                Handler handler = worker.lazilyInitializeHandler();
                // Parameter objects are taken from the worker's pool when one is available, and a
                // new one is made only when the pool is empty.
                WallpaperWorker.OffsetAsyncParams params = worker.mOffsetAsyncParamsPool.mOffsetAsyncParamsPool.acquire();
                if (params == null) {
                    params = new WallpaperWorker.OffsetAsyncParams();
                }
                params.winToken = windowToken;
                params.xOffset = xOffset;
                params.yOffset = yOffset;
                handler.sendMessage(handler.obtainMessage(1, params));
            }
            homeWallpaperManager.mXOffset = xOffset;
            DesktopView desktopView = this.mDesktopView;
            if (desktopView.mDesktopWallpaperPreviewView != null) {
                desktopView.mDesktopWallpaperPreviewView.updateWallpaperOffsets(xOffset, yOffset);
                // The lock preview follows the home offsets only when both show the same valid
                // wallpaper id; ids below 0, such as live previews, never share.
                if (desktopView.mLockScreenWallpaperPreviewView != null
                        && desktopView.mDesktopWallpaperPreviewView.mWallpaperId >= 0
                        && desktopView.mDesktopWallpaperPreviewView.mWallpaperId == desktopView.mLockScreenWallpaperPreviewView.mWallpaperId) {
                    desktopView.mLockScreenWallpaperPreviewView.updateWallpaperOffsets(xOffset, yOffset);
                }
            }
        }
    }

    /**
     * An exception that cannot be linked to a desktop widget is rethrown at once. Otherwise the
     * user sees a toast naming the widget when its label is known, the widget is deleted, and the
     * exception is rethrown from the delete callback.
     */
    @Override
    public final void onCaughtException(Throwable throwable, UUID widgetId) {
        AdvWidgetItem widgetItem = this.mDesktopModel.findAdvWidgetItemWithUuid(widgetId);
        if (widgetItem == null) {
            throw new AdvWidgetException(throwable);
        }
        String unknownWidgetMessage = this.mContext.getString(R.string.home_error_unknown_widget);
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (advWidgetManager != null) {
            HomeAdvWidget widget = advWidgetManager.mRegisteredWidgets.get(widgetId);
            String label = null;
            if (widget != null) {
                label = widget.mAdvWidgetProviderInfo.label;
            }
            if (label != null) {
                Toast.makeText(this.mContext, this.mContext.getString(R.string.home_error_running_widget, label), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.mContext, unknownWidgetMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this.mContext, unknownWidgetMessage, Toast.LENGTH_LONG).show();
        }
        final String widgetDescription = AdvWidgetExceptionHandler.buildWidgetDescription(this.mContext, widgetItem.mPackageName, widgetItem.mClassName);
        Log.e("DesktopPresenter", "Caught adv widget exception: " + widgetDescription);
        this.mDesktopModel.deleteItem(widgetItem, () -> {
            throw new AdvWidgetException(widgetDescription, throwable);
        });
    }

    @Override
    public final void onUncaughtException(Throwable throwable) {
        // Every adv widget from the package causing the exception is deleted, and the call then
        // waits for storage; only the first item is logged.
        List<Item> items = this.mDesktopModel.getAllAdvWidgetItemsInPackageCausingException(throwable);
        if (!items.isEmpty()) {
            Item item = items.get(0);
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
                Log.e("DesktopPresenter", "Uncaught adv widget exception in " + AdvWidgetExceptionHandler.buildWidgetDescription(this.mContext, advWidgetItem.mPackageName, advWidgetItem.mClassName));
            }
            this.mDesktopModel.deleteItems(items);
            StorageManager.waitForStorage();
        }
    }

    @Override
    protected final int incrementTrackSessionAppStartCount() {
        sSessionAppStartCount++;
        return sSessionAppStartCount;
    }

    /**
     * Auto-advance changes only when the app widget manager exists.
     */
    static void enableWidgetAutoAdvance(boolean isEnabled) {
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (appWidgetManager != null) {
            WidgetAutoAdvanceManager widgetAutoAdvanceManager = appWidgetManager.mWidgetAutoAdvanceManager;
            widgetAutoAdvanceManager.mIsEnabled = isEnabled;
            widgetAutoAdvanceManager.updateRunning();
        }
    }

    /**
     * Only changes the view's transition preview; nothing is saved until the apply button is
     * pressed.
     */
    @Override
    public final void onTransitionClicked(UserSettings.PageTransition transition) {
        this.mDesktopView.setPreviewPageTransition(transition);
    }

    @Override
    public final void onTransitionApplyButtonClicked(UserSettings.PageTransition apply) {
        UserSettings.writeValue(this.mContext, UserSettings.Setting.PAGE_TRANSITION, UserSettings.Source.USER, apply.name());
    }

    /**
     * The first click swaps the adapter onto a new PreviewDesktopModel with the real model's
     * helpers and switches to translate-and-scale animation. Every click reloads it with the real
     * items and the chosen size, and apply is enabled only when the size differs from the saved
     * one.
     */
    @Override
    public final void onGridSizeClicked(GridSizeSetting gridSize) {
        if (!isPreviewModelActive()) {
            PreviewDesktopModel model = new PreviewDesktopModel(this.mContext, this.mUserSettings, this.mPackageHandler, this.mDesktopModel.getResourceHandler(), this.mDesktopModel.getFolderManager(), this.mDesktopModel.getItemCreator(), this.mDesktopModel.mAppUpdateChecker, this.mDesktopModel.mLateCustomizationHandler);
            model.addModelObserver(this.mAdapter);
            this.mAdapter.mModel = model;
            model.addGridSizeChangeListener(this);
            this.mUpdateItemAnimationTypeToRestoreAfterPreview = this.mDesktopView.mUpdateItemAnimationType;
            this.mDesktopView.mUpdateItemAnimationType = PageViewGroup.ItemAnimationType.ITEM_TRANSLATE_AND_SCALE_ANIMATION;
        }
        PreviewDesktopModel previewModel = (PreviewDesktopModel) this.mAdapter.mModel;
        previewModel.loadPreviewModel(this.mDesktopModel.getItems(), this.mDesktopModel.getPreferences(), this.mDesktopModel.getGridData(), gridSize);
        previewModel.updateGridSize(gridSize.mNumberOfColumns, gridSize.mNumberOfRows, false, true, false, true);
        this.mCuiPresenter.enableApplyButton(this.mUserSettings.getGridSize() != gridSize);
        final CuiGridView gridViewAtTopOfMenuStack = this.mCuiPresenter.getGridViewAtTopOfMenuStack();
        // While update animations run on a non-empty desktop, grid dividers go away and the
        // grid-size menu ignores touch, and the animation listener posts its re-enabling on the
        // main thread.
        if (!this.mPageViewGroup.mOngoingUpdateAnimations.isEmpty() && this.mDesktopModel.getCount() != 0 && gridViewAtTopOfMenuStack != null) {
            this.mDesktopView.disableGridDividersIfNeeded();
            gridViewAtTopOfMenuStack.mTouchAreaEnabled = false;
            // Re-enable the grid size menu once the preview animations are done
            this.mPageViewGroup.mUpdateItemAnimationListener = () -> DesktopPresenter.this.mMainThreadHandler.post(
                    new ReenableGridSizeMenuRunnable(DesktopPresenter.this, gridViewAtTopOfMenuStack));
        }
    }

    /**
     * Does nothing unless a preview is active. A changed size drops the preview, writes the
     * setting with no item animation, then restores the animation type saved before the preview.
     */
    @Override
    public final void onGridSizeApplyButtonClicked(GridSizeSetting gridSize) {
        if (!isPreviewModelActive()) {
            return;
        }
        if (this.mUserSettings.getGridSize() != gridSize) {
            removePreviewModel();
            this.mDesktopView.mUpdateItemAnimationType = PageViewGroup.ItemAnimationType.ITEM_NO_ANIMATION;
            String gridSettingString = gridSize.getString(this.mContext.getResources());
            UserSettings.writeValue(this.mContext, UserSettings.Setting.GRID_SIZE, UserSettings.Source.USER, gridSettingString);
            this.mDesktopView.mUpdateItemAnimationType = this.mUpdateItemAnimationTypeToRestoreAfterPreview;
        }
    }

    private boolean isPreviewModelActive() {
        return this.mAdapter != null && (this.mAdapter.mModel instanceof PreviewDesktopModel);
    }

    /**
     * Detaches the preview model from the adapter and this presenter and destroys it before the
     * adapter goes back to the real model.
     */
    private void removePreviewModel() {
        if (isPreviewModelActive()) {
            DesktopModel model = this.mAdapter.mModel;
            model.removeModelObserver(this.mAdapter);
            model.removeGridSizeChangeListener(this);
            model.onDestroy();
            this.mAdapter.mModel = this.mDesktopModel;
            this.mDesktopView.mUpdateItemAnimationType = this.mUpdateItemAnimationTypeToRestoreAfterPreview;
        }
    }

    /**
     * Reloads only when the click differs from what that side already shows; state 8 updates both
     * sides (mask 3) unless both already show it. The single-side states mark the preview for
     * restoring on cancel.
     */
    @Override
    public final void onWallpaperClicked(CuiWallpaperInfo cuiWallpaperInfo) {
        switch (this.mState) {
            case 6:
                if (!cuiWallpaperInfo.equals(this.mClickedHomeScreenWallpaperInfo)) {
                    this.mRestorePreviewWallpaperAfterCancellation = true;
                    showPreviewOfClickedWallpaper(cuiWallpaperInfo, 1);
                    return;
                }
                return;
            case 7:
                if (!cuiWallpaperInfo.equals(this.mClickedLockScreenWallpaperInfo)) {
                    this.mRestorePreviewWallpaperAfterCancellation = true;
                    showPreviewOfClickedWallpaper(cuiWallpaperInfo, 2);
                    return;
                }
                return;
            case 8:
                if (!cuiWallpaperInfo.equals(this.mClickedLockScreenWallpaperInfo) || !cuiWallpaperInfo.equals(this.mClickedHomeScreenWallpaperInfo)) {
                    showPreviewOfClickedWallpaper(cuiWallpaperInfo, 3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onWallpaperPhotoPicked(CuiWallpaperInfo wallpaperInfo) {
        // The current choices are saved before the click replaces them, so cancelling the crop can
        // restore them.
        switch (this.mState) {
            case 6:
            case 7:
            case 8:
                this.mHomeScreenWallpaperToRestoreAfterCancellation = this.mClickedHomeScreenWallpaperInfo;
                this.mLockScreenWallpaperToRestoreAfterCancellation = this.mClickedLockScreenWallpaperInfo;
                break;
            default:
                break;
        }
        onWallpaperClicked(wallpaperInfo);
        // Each side moves to its crop state: 6 to 9, 7 to 10, 8 to 11.
        switch (this.mState) {
            case 6:
                setState(9, true);
                break;
            case 7:
                setState(10, true);
                break;
            case 8:
                setState(11, true);
                break;
            default:
                break;
        }
        // While the hint is shown the CUI buttons are hidden and cropping is locked; dismissing it
        // records the hint as seen, unlocks cropping, hides it with animation and shows the select
        // and cancel buttons.
        if (this.mDesktopModel.isWallpaperHintNeeded()) {
            this.mCuiPresenter.setButtonsVisibility(false, false, false);
            if (this.mWallpaperHintView == null) {
                this.mWallpaperHintView = new WallpaperHintView(this.mScene, (column, row) -> {
                    DesktopPresenter.this.mDesktopModel.setWallpaperHintNeeded();
                    DesktopPresenter.this.mDesktopView.lockWallpaperPreviewCropping(false);
                    DesktopPresenter.this.hideWallpaperHint(true);
                    DesktopPresenter.this.mCuiPresenter.setButtonsVisibility(false, true, true);
                }, this.mKeyboardFocusManager);
            }
            this.mScene.addChild(this.mWallpaperHintView);
            this.mDesktopView.lockWallpaperPreviewCropping(true);
            this.mWallpaperHintView.setVisible(true);
            WallpaperHintView wallpaperHintView = this.mWallpaperHintView;
            wallpaperHintView.mKeyboardFocusManager.focus(wallpaperHintView.mButton);
        }
    }

    /**
     * With animation the hint fades over 500 ms and is removed when the fade ends; without it, the
     * hint is removed at once. Both paths end with focus on select.
     */
    private void hideWallpaperHint(boolean animate) {
        if (this.mWallpaperHintView != null) {
            if (animate) {
                // A running hide animation is removed from the scene before the animation is reset
                // and added again.
                if (this.mWallpaperHintHideAnimation != null) {
                    this.mScene.removeTask(this.mWallpaperHintHideAnimation);
                }
                if (this.mWallpaperHintHideAnimation == null) {
                    this.mWallpaperHintHideAnimation = new ComponentAnimation(this.mWallpaperHintView);
                    this.mWallpaperHintHideAnimation.addListener(new Animation.Listener.Adapter() {
                        @Override
                        public final void onFinish(Animation animation) {
                            DesktopPresenter.this.mWallpaperHintHideAnimation = null;
                            DesktopPresenter.this.mScene.removeChild(DesktopPresenter.this.mWallpaperHintView);
                            DesktopPresenter.this.mCuiPresenter.focusWallpaperSelectButton();
                        }
                    });
                }
                this.mWallpaperHintHideAnimation.reset();
                this.mWallpaperHintHideAnimation.setDuration(500L);
                this.mWallpaperHintHideAnimation.setDescendantAlpha(1.0f, 0.0f);
                this.mWallpaperHintHideAnimation.setInvisibleOnEnd(true);
                this.mScene.addTask(this.mWallpaperHintHideAnimation);
                return;
            }
            this.mWallpaperHintView.setVisible(false);
            this.mScene.removeChild(this.mWallpaperHintView);
            this.mCuiPresenter.focusWallpaperSelectButton();
        }
    }

    /**
     * Both callbacks leave the CUI without animation and with no executor.
     */
    @Override
    public final void onLiveWallpaperSet() {
        onExitCUIMenu(false, null);
    }

    @Override
    public final void on3rdPartyWallpaperPickerStarted() {
        onExitCUIMenu(false, null);
    }

    @SuppressLint("StaticFieldLeak")
    private void showPreviewOfClickedWallpaper(final CuiWallpaperInfo wallpaperInfo, int wallpaperType) {
        final boolean updateHomeScreenWallpaper = HomeUtils.hasFlag(wallpaperType, 1);
        final boolean updateLockScreenWallpaper = HomeUtils.hasFlag(wallpaperType, 2) && CompatUtils.hasNougatOrHigher();
        if (updateHomeScreenWallpaper) {
            this.mClickedHomeScreenWallpaperInfo = wallpaperInfo;
        }
        if (updateLockScreenWallpaper) {
            this.mClickedLockScreenWallpaperInfo = wallpaperInfo;
        }
        cancelSetWallpaperPreviewTaskIfNeeded(wallpaperType);
        final CuiWallpaperInfo previewWallpaperInfo = new CuiWallpaperInfo(wallpaperInfo);

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private Bitmap mPreviewBackgroundBitmap;
            private Bitmap mWallpaperPreviewBitmap;
            private int mDegreesRotation = 0;
            // Type 17 is treated as an album photo; with no crop info yet, the task enters crop
            // mode and shows a progress bar while loading.
            private final boolean mIsAlbumPhoto = previewWallpaperInfo.type == 17;
            private final boolean mEnterCropMode = this.mIsAlbumPhoto && previewWallpaperInfo.cropInfo == null;
            private long mWallpaperChecksum;
            // Preview bitmaps are normally at half resolution (factor 2); the uncropped album path
            // loads at scale and sets 1.
            private int mDownScalingFactor = 2;

            @Override
            protected final void onPreExecute() {
                if (this.mEnterCropMode) {
                    DesktopPresenter.this.mDesktopView.showProgressBar();
                    DesktopPresenter.this.mCuiPresenter.enableWallpaperSelectButton(false);
                    DesktopPresenter.this.mCuiPresenter.enableWallpaperCancelButton(false);
                }
            }

            @Override
            protected final void onCancelled() {
                enableButtonsAndHideProgressBar();
                DesktopPresenter.this.mSetWallpaperPreviewTask = null;
            }

            private void performCropModeEnterAnimation() {
                DesktopPresenter.this.mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START, false);
                DesktopPresenter.this.mDesktopView.setZoomLevel(DesktopView.DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW, true);
            }

            private void enableButtonsAndHideProgressBar() {
                DesktopPresenter.this.mDesktopView.hideProgressBar();
                DesktopPresenter.this.mCuiPresenter.enableWallpaperCancelButton(true);
            }

            @Override
            protected final Void doInBackground(Void... params) {
                if (this.mIsAlbumPhoto) {
                    if (previewWallpaperInfo.cropInfo != null) {
                        // A photo already cropped is rebuilt from its crop at half the desired
                        // minimum wallpaper height.
                        this.mWallpaperPreviewBitmap = BitmapUtils.createCroppedBitmap(DesktopPresenter.this.mContext, previewWallpaperInfo.uri, previewWallpaperInfo.cropInfo, 0, DesktopPresenter.this.mHomeWallpaperManager.mWallpaperManager.getDesiredMinimumHeight() / 2);
                    } else {
                        Size imageSize = BitmapUtils.getImageSize(DesktopPresenter.this.mContext, wallpaperInfo.uri);
                        if (imageSize == null) {
                            // An unreadable image size returns with no bitmap, so onPostExecute
                            // only restores the buttons.
                            return null;
                        }
                        Size targetSize = DesktopPresenter.this.getCropPreviewTargetSize();
                        // Sample size is the inverse of the fit scale, rounded up: a fit scale of
                        // 0.4 gives 2.5, so every third pixel.
                        int inSampleSize = (int) Math.ceil(1.0f / Utils.calculateScalingToFit(imageSize.getWidth(), imageSize.getHeight(), targetSize.getWidth(), targetSize.getHeight(), false));
                        this.mWallpaperPreviewBitmap = BitmapUtils.loadDownsampledBitmap(DesktopPresenter.this.mContext, wallpaperInfo.uri, inSampleSize, true);
                        if (this.mWallpaperPreviewBitmap != null) {
                            Point displaySizeIncludingBars = DisplayData.getDisplaySizeIncludingBars();
                            float wallpaperScaleFactor = DesktopPresenter.this.mHomeWallpaperManager.mScaling;
                            // A display-sized background is cut from the photo after dividing by
                            // the wallpaper scaling; it feeds the blurred background.
                            this.mPreviewBackgroundBitmap = IconUtilities.createScaledAndCroppedBitmap(this.mWallpaperPreviewBitmap, Math.round(displaySizeIncludingBars.x / wallpaperScaleFactor), Math.round(displaySizeIncludingBars.y / wallpaperScaleFactor));
                            this.mDownScalingFactor = 1;
                        }
                    }
                    if (this.mWallpaperPreviewBitmap != null) {
                        this.mDegreesRotation = BitmapUtils.getRotationInDegreesFromPhotoUri(DesktopPresenter.this.mContext, wallpaperInfo.uri);
                    }
                } else {
                    this.mWallpaperPreviewBitmap = BitmapUtils.loadDownsampledBitmap(DesktopPresenter.this.mContext, wallpaperInfo.uri, 2, false);
                }
                this.mWallpaperChecksum = BitmapUtils.computeBitmapChecksum(this.mWallpaperPreviewBitmap);
                return null;
            }

            @Override
            protected final void onPostExecute(Void result) {
                // With no bitmap nothing changes except buttons and progress bar. Select is
                // enabled when either checksum differs from the baseline recorded in state 8, and
                // apply when either view reports a change.
                if (this.mWallpaperPreviewBitmap != null) {
                    boolean isAnyWallpaperPreviewChanged = false;
                    if (updateHomeScreenWallpaper) {
                        if (this.mPreviewBackgroundBitmap != null) {
                            HomeWallpaperManager homeWallpaperManager = DesktopPresenter.this.mHomeWallpaperManager;
                            homeWallpaperManager.notifyBlurredWallpaperLoaded(homeWallpaperManager.createBlurredBitmap(this.mPreviewBackgroundBitmap), homeWallpaperManager.mScaling);
                        } else {
                            DesktopPresenter.this.mHomeWallpaperManager.setWallpaperPreview(this.mWallpaperPreviewBitmap, this.mDownScalingFactor);
                        }
                        DesktopPresenter.this.mDesktopView.setHomeScreenWallpaperPreview(this.mWallpaperPreviewBitmap, this.mWallpaperChecksum, this.mDownScalingFactor, this.mDegreesRotation, !this.mEnterCropMode, false);
                        if (this.mWallpaperChecksum != DesktopPresenter.this.mOriginalHomeScreenWallpaperChecksum) {
                            isAnyWallpaperPreviewChanged = true;
                        }
                        if (this.mEnterCropMode) {
                            DesktopPresenter.this.mDesktopView.getScrollableContent().setVisible(true);
                            performCropModeEnterAnimation();
                        }
                    }
                    if (updateLockScreenWallpaper) {
                        // The lock side runs the crop enter animation only when the home side did
                        // not already run it.
                        boolean useEnterCropModeAnimation = this.mEnterCropMode && !updateHomeScreenWallpaper;
                        DesktopPresenter.this.mDesktopView.setLockScreenWallpaperPreview(this.mWallpaperPreviewBitmap, this.mWallpaperChecksum, this.mDownScalingFactor, this.mDegreesRotation, !useEnterCropModeAnimation, false);
                        isAnyWallpaperPreviewChanged |= this.mWallpaperChecksum != DesktopPresenter.this.mOriginalLockScreenWallpaperChecksum;
                        if (useEnterCropModeAnimation) {
                            DesktopPresenter.this.mDesktopView.mLockScreenWallpaperPreviewView.setVisible(true);
                            performCropModeEnterAnimation();
                        }
                    }
                    DesktopPresenter.this.mCuiPresenter.enableWallpaperSelectButton(isAnyWallpaperPreviewChanged);
                    DesktopPresenter.this.mCuiPresenter.enableApplyButton(DesktopPresenter.this.mDesktopView.mDesktopWallpaperPreviewView.hasWallpaperChanged() || DesktopPresenter.this.mDesktopView.mLockScreenWallpaperPreviewView.hasWallpaperChanged());
                    DesktopPresenter.this.mScene.invalidate();
                }
                enableButtonsAndHideProgressBar();
                DesktopPresenter.this.mSetWallpaperPreviewTask = null;
            }
        };
        this.mSetWallpaperPreviewTask = new WallpaperPreviewTask<>(task, wallpaperType);

        this.mSetWallpaperPreviewTask.asyncTask.executeOnExecutor(HomeWallpaperManager.getWallpaperExecutor(), new Void[0]);
    }

    /**
     * Cancels only when the masks overlap: a lock-only task (2) survives a home request (1) but
     * not a request with mask 3.
     */
    private void cancelSetWallpaperPreviewTaskIfNeeded(int wallpaperType) {
        if (this.mSetWallpaperPreviewTask != null && (this.mSetWallpaperPreviewTask.wallpaperType & wallpaperType) != 0) {
            cancelAsyncTaskIfNeeded(this.mSetWallpaperPreviewTask.asyncTask);
            this.mSetWallpaperPreviewTask = null;
        }
    }

    private void cancelWallpaperPreviewLoadTaskIfNeeded(int wallpaperType) {
        if (this.mWallpaperPreviewLoadTask != null && (this.mWallpaperPreviewLoadTask.wallpaperType & wallpaperType) != 0) {
            cancelAsyncTaskIfNeeded(this.mWallpaperPreviewLoadTask.asyncTask);
            this.mWallpaperPreviewLoadTask = null;
        }
    }

    /**
     * Finished tasks are left alone; others are cancelled with interruption.
     */
    private static void cancelAsyncTaskIfNeeded(AsyncTask<?, ?, ?> asyncTask) {
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            asyncTask.cancel(true);
        }
    }

    /**
     * One wallpaper chosen for both sides is applied once with mask 3; otherwise each chosen side
     * is applied on its own.
     */
    @Override
    public final void onWallpaperApplyButtonClicked() {
        if (this.mClickedHomeScreenWallpaperInfo == null || !this.mClickedHomeScreenWallpaperInfo.equals(this.mClickedLockScreenWallpaperInfo)) {
            if (this.mClickedHomeScreenWallpaperInfo != null) {
                applyWallpaper(this.mClickedHomeScreenWallpaperInfo, 1);
            }
            if (this.mClickedLockScreenWallpaperInfo != null) {
                applyWallpaper(this.mClickedLockScreenWallpaperInfo, 2);
                return;
            }
            return;
        }
        applyWallpaper(this.mClickedHomeScreenWallpaperInfo, 3);
    }

    @Override
    public final void onWallpaperCancelButtonClicked() {
        // Cancel returns to the two-preview state on Nougat or later and to the single preview
        // before it.
        setState(CompatUtils.hasNougatOrHigher() ? 8 : 6, true);
    }

    /**
     * Saves crop and rotation from the current crop state into the clicked info, swaps the preview
     * for the cropped bitmap so it shows the result, and returns to the preview state. Clearing
     * the restore flag keeps setState from bringing the old preview back.
     */
    @Override
    public final void onWallpaperSelectButtonClicked() {
        CropInfo cropInfo;
        this.mRestorePreviewWallpaperAfterCancellation = false;
        this.mWallpaperSelectButtonClicked = true;
        switch (this.mState) {
            case 9:
                cropInfo = this.mDesktopView.getHomeScreenWallpaperPreviewCropInfo();
                this.mClickedHomeScreenWallpaperInfo.cropInfo = cropInfo;
                this.mClickedHomeScreenWallpaperInfo.degreesRotation = this.mDesktopView.getHomeScreenWallpaperPreviewRotation();
                if (cropInfo != null) {
                    Bitmap croppedBitmap = createCroppedPreviewBitmap(cropInfo);
                    this.mDesktopView.setHomeScreenWallpaperPreview(croppedBitmap, BitmapUtils.computeBitmapChecksum(croppedBitmap), 2, this.mClickedHomeScreenWallpaperInfo.degreesRotation, true, false);
                    this.mHomeWallpaperManager.setWallpaperPreview(croppedBitmap, 2);
                    break;
                }
                break;
            case 10:
                cropInfo = null;
                if (this.mDesktopView.mLockScreenWallpaperPreviewView != null) {
                    cropInfo = this.mDesktopView.mLockScreenWallpaperPreviewView.getCropInfo();
                }
                this.mClickedLockScreenWallpaperInfo.cropInfo = cropInfo;
                this.mClickedLockScreenWallpaperInfo.degreesRotation = this.mDesktopView.getLockScreenWallpaperPreviewRotation();
                if (cropInfo != null) {
                    Bitmap croppedBitmap2 = createCroppedPreviewBitmap(cropInfo);
                    this.mDesktopView.setLockScreenWallpaperPreview(croppedBitmap2, BitmapUtils.computeBitmapChecksum(croppedBitmap2), 2.0f, this.mClickedLockScreenWallpaperInfo.degreesRotation, true, false);
                    break;
                }
                break;
            case 11:
                cropInfo = this.mDesktopView.getHomeScreenWallpaperPreviewCropInfo();
                this.mClickedHomeScreenWallpaperInfo.cropInfo = cropInfo;
                this.mClickedLockScreenWallpaperInfo.cropInfo = cropInfo;
                this.mClickedHomeScreenWallpaperInfo.degreesRotation = this.mDesktopView.getHomeScreenWallpaperPreviewRotation();
                this.mClickedLockScreenWallpaperInfo.degreesRotation = this.mDesktopView.getLockScreenWallpaperPreviewRotation();
                if (cropInfo != null) {
                    Bitmap croppedBitmap3 = createCroppedPreviewBitmap(cropInfo);
                    long bitmapChecksum = BitmapUtils.computeBitmapChecksum(croppedBitmap3);
                    this.mDesktopView.setHomeScreenWallpaperPreview(croppedBitmap3, bitmapChecksum, 2, this.mClickedHomeScreenWallpaperInfo.degreesRotation, true, false);
                    this.mDesktopView.setLockScreenWallpaperPreview(croppedBitmap3, bitmapChecksum, 2.0f, this.mClickedLockScreenWallpaperInfo.degreesRotation, true, false);
                    this.mHomeWallpaperManager.setWallpaperPreview(croppedBitmap3, 2);
                    break;
                }
                break;
            default:
                break;
        }
        if (CompatUtils.hasNougatOrHigher()) {
            setState(8, true);
        } else {
            setState(6, true);
        }
    }

    /**
     * Crops the bitmap shown by the lock preview in state 10, or the home preview otherwise, at
     * half the desired minimum height; outside the crop states it throws IllegalStateException.
     */
    private Bitmap createCroppedPreviewBitmap(CropInfo cropInfo) {
        if (isWallpaperCroppingState(this.mState)) {
            WallpaperPreviewView wallpaperPreview;
            if (this.mState == 10) {
                wallpaperPreview = this.mDesktopView.mLockScreenWallpaperPreviewView;
            } else {
                wallpaperPreview = this.mDesktopView.mDesktopWallpaperPreviewView;
            }
            int finalHeight = this.mHomeWallpaperManager.mWallpaperManager.getDesiredMinimumHeight() / 2;
            return BitmapUtils.createCroppedBitmap(wallpaperPreview.mWallpaperImage.getBitmap(), cropInfo, finalHeight);
        }
        throw new IllegalStateException("Attempt to create cropping preview bitmap in wrong state");
    }

    /**
     * Wallpapers without crop info are set straight from their URI; cropped ones go through a crop
     * task. Both run on the wallpaper executor and mark the wallpaper as applied.
     */
    private void applyWallpaper(CuiWallpaperInfo wallpaperInfo, int wallpaperType) {
        CuiPresenter cuiPresenter = this.mCuiPresenter;
        Log.i("CuiPresenter", "setWallpaper:  " + wallpaperInfo);
        if (wallpaperInfo.cropInfo == null) {
            new WallpaperProvider.SetWallpaperTask(cuiPresenter.mContext, wallpaperType).executeOnExecutor(HomeWallpaperManager.getWallpaperExecutor(), new Uri[]{wallpaperInfo.uri});
        } else {
            new WallpaperProvider.CropWallpaperTask(cuiPresenter.mContext, wallpaperInfo, wallpaperType).executeOnExecutor(HomeWallpaperManager.getWallpaperExecutor(), new Void[0]);
        }
        this.mWallpaperApplied = true;
        GaTracking.sendEvent("CUI", "WallpaperChangedByClick", wallpaperInfo.type == 17 ? "user_wallpaper" : wallpaperInfo.uri.getPath(), wallpaperType);
    }

    /**
     * On phone layouts the target is 1.8 times the wallpaper size, for example 1440x2560 becomes
     * 2592x4608; tablets keep it unchanged.
     */
    private Size getCropPreviewTargetSize() {
        Size size = HomeWallpaperManager.calculateWallpaperDimensions(this.mContext);
        int width = size.getWidth();
        int height = size.getHeight();
        if (!HomeApplication.useTabletLayout()) {
            width = Math.round(width * 1.8f);
            height = Math.round(height * 1.8f);
        }
        return new Size(width, height);
    }

    @Override
    public final void onItemClicked(Item item) {
        addItemToDesktop(item);
    }

    /**
     * Sized menu items, such as widgets, get the requested span and a resize frame when they land
     * on the current page.
     */
    @Override
    public final boolean onItemClicked(Item item, int spanX, int spanY) {
        return addItemToDesktop(item, spanX, spanY, true);
    }

    @Override
    public final void onGridHeaderClicked() {
        backButtonPressed();
    }

    @Override
    public final void onAddItem(Item item) {
        addItemToDesktop(item);
    }

    private static boolean isWallpaperCroppingState(int state) {
        return state == 9 || state == 10 || state == 11;
    }

    private static boolean isWallpaperPreviewState(int state) {
        return state == 6 || state == 7 || state == 8 || state == 9 || state == 10 || state == 11;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Pinch is ignored while closed, during a transfer, with a folder open or in any wallpaper
        // preview state.
        return this.mIsOpen && !this.mTransferHandler.isInTransfer() && !this.mFolderOpener.mIsOpen && !isWallpaperPreviewState(this.mState);
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // A pinch below 0.99 opens the CUI from normal; a spread above 1.010101 (the reciprocal of
        // 0.99) returns to normal. Both snap pages and cancel touch, and returning false keeps the
        // detector comparing against the gesture start.
        if (detector.getScaleFactor() < 0.99f) {
            this.mDesktopView.snapToClosestPage();
            if (isInNormalState()) {
                openCuiMenuIfIsAllowed(1, 2);
            }
            this.mScene.cancelTouch();
            GaTracking.sendEvent("CUI", "EnteredByPinch", "", 0L);
        } else if (detector.getScaleFactor() > 1.010101f) {
            this.mDesktopView.snapToClosestPage();
            setState(1, true);
            this.mScene.cancelTouch();
        }
        return false;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
    }
}
