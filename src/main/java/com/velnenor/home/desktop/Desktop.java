/*
 * Builds and runs the home screen desktop. The constructor wires a Stage, the application's
 * DesktopModel, a DesktopPresenter, a DesktopAdapter and a DesktopView into listeners on one
 * another. The lifecycle callbacks then route show, hide, pause, resume, layout and configuration
 * changes to those objects. Touch stays disabled until the shared desktop model reports it is
 * loaded; a queued runnable then rebuilds the grid and replays the last layout. A drag from the
 * app tray removes duplicate copies of the dragged app from the desktop, stage and folders, and
 * onTransferEnd either keeps that removal or restores the copies.
 */
package com.velnenor.home.desktop;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeKeyboardFocusManager;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.LifeCycleBase;
import com.velnenor.home.RemoveDuplicatesManager;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemInsideFolder;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.deletearea.screenwrapper.DeleteDropZoneScreenWrapper;
import com.velnenor.home.deletearea.screenwrapper.DeleteDropZoneWrapper;
import com.velnenor.home.desktop.cui.CuiPresenter;
import com.velnenor.home.desktop.cui.CuiPresenterListener;
import com.velnenor.home.desktop.preview.WallpaperPreviewView;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.FunctionIconHandler;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.search.HomeSearchManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageGridHandler;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.stage.StagePresenter;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.stage.dynamic.DynamicStageView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is the main desktop of Home, containing the grid where the apps and folders are
 * located.
 */
public final class Desktop extends LifeCycleBase
        implements ItemTransferredFromAppTrayListener,
        MainViewResident,
        ModelObserver,
        UserSettings.UserSettingsListener {
    /**
     * Shared by the add button's show and hide animations in showCuiFab and hideCuiFab.
     */
    private static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR
            = HomeAnimationUtils.getDecelerateInterpolator();

    /**
     * Used by hide and swipeHide, and evaluated by hand in swipeHideProgress. A factor above 1
     * makes the deceleration stronger than the default factor of 1.
     */
    private static final Interpolator ALPHA_HIDE_INTERPOLATOR =
            new DecelerateInterpolator(1.5f);
    /**
     * Used by show and swipeShow. A factor of 1 gives the plain squared curve, so at half the
     * duration the alpha is 0.25.
     */
    public static final Interpolator ALPHA_SHOW_INTERPOLATOR =
            new AccelerateInterpolator(1.0f);

    /**
     * onModelChanged looks this up in both the desktop model and the stage model to decide whether
     * the hidden proxy text view should exist.
     */
    private static final ActivityItem PLAY_STORE_ACTIVITY = new ActivityItem(
            "com.android.vending",
            "com.android.vending.AssetBrowserActivity");

    /**
     * Parent component supplied by the caller. The stage view and the add button are attached to
     * it, and onDetach removes the button from it again.
     */
    private final Component mContainerView;

    /**
     * Stage fade task from the last fade in or fade out, kept so abortAnimations can remove it
     * from the scene.
     */
    protected ComponentAnimation mStageAnim;

    final Context mApplicationContext;
    public final TransferView mTransferView;
    private final FolderOpener mFolderOpener;
    private final FolderManager mFolderManager;
    private final AppContextMenuManager mAppContextMenuManager;
    private final HomeKeyboardFocusManager mKeyboardFocusManager;
    final FragmentHandler mFragmentHandler;
    /**
     * Bound to the main looper. onTransferDropAnimationFinished posts through it so the visibility
     * resend runs after the current main-thread work.
     */
    final Handler mNotifyAssistHandler;
    /**
     * Holds the dragged app and every duplicate removed for it, from onItemTransferredFromAppTray
     * until onTransferEnd resets it.
     */
    private final RemoveDuplicatesManager mRemoveDuplicatesManager;
    private final UserSettings mUserSettings;
    public final DesktopModel mDesktopModel;
    public DesktopView mDesktopView;

    public final Scene mScene;
    public DesktopAdapter mDesktopAdapter;
    public DesktopPresenter mDesktopPresenter;

    public final Stage mStage;
    private StagePresenter.StagePresenterListener mStagePresenterListener;
    private final HomeWallpaperManager mHomeWallpaperManager;
    /**
     * Looked up by id in the scene in the constructor. start turns its dim layer on or off from
     * the live wallpaper state.
     */
    private final BlurredWallpaperView mBlurredWallpaperView;

    /**
     * Invisible focus target placed over the desktop view. onStateChanged hides it on entering
     * states 3 to 11 and shows it on leaving them, each time only when isCuiMenuState is false for
     * the other state.
     */
    CuiFocusComponent mCuiFocusComponent;
    final DeleteDropZoneScreenWrapper mDeleteDropZoneScreenWrapper;
    /**
     * One reusable animation for the add button. showCuiFab and hideCuiFab reset and reconfigure
     * it on each use instead of creating a new one.
     */
    private ComponentAnimation mCuiFabAnimation;
    private Animation.Listener mCuiFabAnimationListener;

    /**
     * Registered on both the desktop presenter and the stage presenter, so either app tray button
     * opens the tray through the fragment handler. onDestroy unregisters it from both.
     */
    private final PageViewPresenter.AppTrayButtonClickListener mAppTrayButtonClickListener =
            new PageViewPresenter.AppTrayButtonClickListener() {
                @Override
                public void onAppTrayButtonClicked() {
                    mFragmentHandler.showAppTray();
                }
            };

    /**
     * The running desktop show or hide animation, or null. Each finish runnable and
     * abortAnimations set it back to null.
     */
    protected HomeAnimationUtils.ShowHideAnimation mDesktopAnim;
    protected ComponentAnimation mCuiGridViewAnim;
    /**
     * Queued on the desktop model only when the model was not loaded at construction time.
     * onDestroy dequeues it and clears the field.
     */
    private Runnable mOnModelLoadedRunnable;
    /**
     * Starts the shared widget host listening once the model is loaded. onActivityCreated queues
     * it, and onDetach and onDestroy dequeue it.
     */
    private Runnable mOnModelLoadedRunnableStartAppWidgetListener;
    /**
     * Records what showCuiFab and hideCuiFab last applied, independent of whether the button view
     * exists. It starts as true.
     */
    private boolean mCuiFabIsVisible = true;
    /**
     * Null until createCuiFab finds an activity context, and set back to null by onDetach and
     * onDestroy. layout, hide and setAllSubComponentsVisible check it before use.
     */
    ViewWrapper mCuiFabView;
    /**
     * Last main view passed to layout. The model-loaded runnable replays layout with it when
     * loading finishes after layout has already run.
     */
    MainViewResident mLayoutReference;
    ItemLocationManager mItemLocationManager;
    /**
     * Receives every touch through onTouchEvent. Its listener is the desktop presenter, so scale
     * gestures are reported to the presenter.
     */
    private ScaleGestureDetector mScaleGestureDetector;

    public Desktop(Scene scene, Context context, PackageHandler packageHandler,
            ResourceHandler resourceHandler, TipManager tipManager,
            StatisticsManager statisticsManager,
            TransferView transferView,
            Component statusBarView,
            DialogHandler dialogHandler, final ItemCreator itemCreator,
            HomeKeyboardFocusManager keyboardFocusManager,
            FolderOpener folderOpener,
            Component containerView,
            AdvWidgetExceptionHandler advWidgetExceptionHandler,
            IntentHandler intentHandler, FragmentHandler fragmentHandler,
            FolderManager folderManager, AppContextMenuManager appContextMenuManager) {
        mContainerView = containerView;
        mScene = scene;
        mApplicationContext = context;
        mTransferView = transferView;
        mFolderOpener = folderOpener;
        mFolderManager = folderManager;
        mAppContextMenuManager = appContextMenuManager;
        mKeyboardFocusManager = keyboardFocusManager;
        mFragmentHandler = fragmentHandler;
        mNotifyAssistHandler = new Handler(Looper.getMainLooper());

        mRemoveDuplicatesManager = new RemoveDuplicatesManager();

        // The context must be the HomeApplication itself; any other context makes this cast throw
        // ClassCastException.
        HomeApplication application = (HomeApplication)context;

        // One instance is shared by the adapter and the view created further down.
        DesktopTouchConsumedHandler touchConsumedHandler = new DesktopTouchConsumedHandler();
        mUserSettings = application.mUserSettings;

        mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(mApplicationContext);
        mBlurredWallpaperView = (BlurredWallpaperView)
                mScene.findById(R.id.blurred_wallpaper_view);

        Resources res = mScene.getContext().getResources();
        DownUpSwipeGestureDetector downUpSwipeGestureDetector =
                new DownUpSwipeGestureDetector(scene.getContext());
        int statusBarHeightTopMargin = DisplayData.getTopInset();

        // The swipe detector ignores the area above the status bar inset plus a dimension
        // resource. For example, a 24 px inset and a 40 px dimension give a top margin of 64 px.
        downUpSwipeGestureDetector.mTopMargin =
                res.getDimensionPixelSize(R.dimen.search_gesture_top_margin)
                        + statusBarHeightTopMargin;

        // Default stage grid built from the user's desktop grid data. The same variable is later
        // reassigned to the desktop grid, or to null when the model is not loaded.
        Grid grid = StageGridHandler.getDefaultStageGrid(mScene,
                mUserSettings.mDesktopGridData);
        mStage = new Stage(scene, mApplicationContext, packageHandler, resourceHandler,
                statisticsManager, grid, transferView, itemCreator, folderOpener, mUserSettings,
                intentHandler, dialogHandler, fragmentHandler, downUpSwipeGestureDetector,
                appContextMenuManager);
        // Makes onModelChanged run for stage model changes too, so the proxy view follows items in
        // either model.
        mStage.mStageModel.addModelObserver(this);

        // The callbacks read mDesktopPresenter and mDeleteDropZoneScreenWrapper, which are
        // assigned later in this constructor. They therefore depend on firing only after
        // construction has finished.
        mStagePresenterListener = new StagePresenter.StagePresenterListener() {
            @Override
            public void onEditModeEnter() {
                // Entering edit mode from the stage moves the desktop from normal state to state 2
                // and refreshes the top components for the current transfer. If the desktop is
                // already out of normal state, nothing changes.
                if (mDesktopPresenter.isInNormalState()) {
                   mDesktopPresenter.setState(2);
                   mDesktopPresenter.updateTopComponentsVisibility(
                           mTransferView.isInTransfer(), false);
                }
            }

            @Override
            public void onEditModeExit() {
                // Acts only when the desktop is out of normal state, and then always sets state 1,
                // whichever state it was in.
                if (!mDesktopPresenter.isInNormalState()) {
                    mDesktopPresenter.setState(1);
                }
            }

            @Override
            public void onTransferModeEnter() {
                mDesktopPresenter.enterTransferMode();
            }

            @Override
            public void onTransferModeExit() {
                mDesktopPresenter.exitTransferMode();
            }
            @Override
            public void onItemDragged(Item item) {
                // Only removable items show the delete drop zone. Its argument says whether the
                // ongoing transfer can be cancelled.
                if (item.isRemovable()) {
                    mDeleteDropZoneScreenWrapper.show(mTransferView.isCancellable());
                }
            }

        };

        mStage.mStagePresenter.mListeners.add(mStagePresenterListener);
        containerView.addChild(mStage.mStageView);

        // The desktop model is owned by the application and may already be loaded when this
        // constructor runs, which decides between the two branches below.
        mDesktopModel = application.getDesktopModel();
        mDesktopModel.setResourceHandler(resourceHandler);
        // If the model is loaded, the desktop grid is built now and applied to the stage.
        // Otherwise touch is blocked, the same work is deferred to a runnable, and grid is left
        // null for the presenter and view created below.
        if (mDesktopModel.isLoaded()) {
            GridData gridData = mDesktopModel.getGridData();
            grid = DesktopPresenter.createDesktopGrid(mApplicationContext, gridData);
            mStage.updateConfiguration(grid, gridData);
        } else {
            // Disable touch until model is loaded.
            mScene.disableTouch();

            mOnModelLoadedRunnable = new Runnable() {
                @Override
                public void run() {
                    // Both flags are true, so the presenter, adapter, view, drop zone, stage and
                    // visibility broadcast are all refreshed with the loaded grid.
                    updateConfiguration(true, true);
                    // Replays layout only if layout already ran before loading finished; otherwise
                    // the first normal layout call handles it.
                    if (mLayoutReference != null) {
                        layout(mLayoutReference);
                    }
                    mScene.enableTouch();
                }
            };
            mDesktopModel.addOnLoadedRunnable(mOnModelLoadedRunnable);
            grid = null;
        }
        mDesktopModel.addModelObserver(this);

        // Created before the presenter so it can be passed in. Its presenter fields are set
        // further down, and until then setUserInteracting returns early.
        mItemLocationManager = new ItemLocationManager(mApplicationContext);

        // Create DesktopPresenter with normal desktop grid.
        // If Desktop model isn't loaded grid is null.
        mDesktopPresenter = new DesktopPresenter(mScene,
                mDesktopModel,
                statisticsManager,
                transferView,
                packageHandler,
                grid,
                statusBarView,
                dialogHandler, itemCreator,
                keyboardFocusManager,
                tipManager,
                advWidgetExceptionHandler,
                mUserSettings,
                intentHandler,
                fragmentHandler,
                appContextMenuManager,
                mItemLocationManager,
                HomeApplication.getHomeWallpaperManager(mScene.getContext()));

        mDesktopAdapter = new DesktopAdapter(mScene, mDesktopModel, mDesktopPresenter,
                touchConsumedHandler, mUserSettings);
        // Like this class, the adapter observes the model. onDestroy removes both observers along
        // with the widget-id listener added next.
        mDesktopModel.addModelObserver(mDesktopAdapter);
        mDesktopModel.mUpdateWidgetIdsListeners.add(mDesktopPresenter);

        // Opening and closing a folder toggles the interacting flag, which sends the hidden or
        // visible broadcast. The uninstall and long-press callbacks do nothing here.
        folderOpener.addOpenFolderListener(new FolderOpener.OpenFolderListener() {
            @Override
            public void onFolderOpen() {
                mItemLocationManager.setUserInteracting(true);
            }

            @Override
            public void onFolderClosed(boolean wasAppLaunched) {
                mItemLocationManager.setUserInteracting(false);
            }

            @Override
            public void onUninstall(Item item) {
            }

            @Override
            public void onFolderItemLongPressed(Item item) {
            }
        });
        mDesktopPresenter.mFolderOpener = folderOpener;

        mDesktopPresenter.addAppTrayButtonClickListener(mAppTrayButtonClickListener);

        StagePresenter stagePresenter = mStage.mStagePresenter;
        stagePresenter.mAddItemListener = mDesktopPresenter;

        // From here on, setUserInteracting and sendVisibleIntentToAssist can reach both
        // presenters.
        mItemLocationManager.mDesktopPresenter = mDesktopPresenter;
        mItemLocationManager.mStagePresenter = stagePresenter;

        // Gets the same, possibly null, grid that the presenter got, and the swipe detector that
        // was also given to the stage.
        mDesktopView = new DesktopView(scene, grid, mUserSettings, touchConsumedHandler,
                mDesktopPresenter.mCuiPresenter, downUpSwipeGestureDetector);

        // The presenter listens to the view's interaction, page, touch, selection, home-page,
        // page-delete and resize events. onDestroy undoes each of these registrations.
        mDesktopView.addInteractionListener(mDesktopPresenter);
        mDesktopView.addPageViewGroupListener(mDesktopPresenter);
        mDesktopView.mTouchListeners.add(mDesktopPresenter);
        mDesktopView.mSelectionListeners.add(mDesktopPresenter);
        mDesktopView.mSelectHomePageListener = mDesktopPresenter;
        mDesktopView.mDeletePageListener = mDesktopPresenter;
        mDesktopView.setResizableFrameListener(mDesktopPresenter);

        mDesktopView.mDesktopFocusListener = mDesktopPresenter.new DesktopViewFocusListener();

        // Applies the system bar insets before any layout has run.
        updateStatusAndNavBarMargins();

        mCuiFocusComponent = new CuiFocusComponent(mScene);
        mCuiFocusComponent.setName("CuiFocusComponent");
        mDesktopView.addChild(mCuiFocusComponent);

        // The presenter also serves as the scale gesture listener.
        mScaleGestureDetector = new ScaleGestureDetector(mApplicationContext, mDesktopPresenter);

        // A long press reported by the Cui presenter brings the stage back with animation.
        mDesktopPresenter.mCuiPresenter.addListener(new CuiPresenterListener() {

            @Override
            public void onLongPressItem() {
                showStage(true);
            }
        });

        // Keeps the stage, add button, focus component and blurred wallpaper in step with desktop
        // state changes. It also handles transfer, drag and grid-size events.
        DesktopPresenter.DesktopPresenterListener touchEffectListener =
                new DesktopPresenter.DesktopPresenterListener() {

            @Override
            public void onStateChanged(int oldState, int newState, boolean animate) {
                // The first switch undoes effects of the old state and the second applies the new
                // one. For example, going from 2 to 1 hides the button with animation, then exits
                // stage edit mode if it is active and hides the blurred wallpaper.
                switch (oldState) {
                    case 2:
                        setCuiFabVisible(false, true, false);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // On leaving states 3 to 11, the stage and focus component come back only
                        // when isCuiMenuState rejects the new state.
                        if (!DesktopPresenter.isCuiMenuState(newState)) {
                            showStage(animate);
                            mCuiFocusComponent.setVisible(true);
                        }
                        // Returning to state 2 shows the button again if the presenter allows
                        // opening the menu, animated but not forced.
                        if (newState == 2) {
                            setCuiFabVisible(
                                    mDesktopPresenter.canOpenCuiMenu(),  true, false);
                        }
                        break;
                    default:
                        break;
                }

                StagePresenter stagePresenter = mStage.mStagePresenter;
                switch (newState) {
                    case 1:
                        // State 1 leaves stage edit mode and hides the blurred wallpaper.
                        if (stagePresenter.mIsInEditMode) {
                            stagePresenter.exitEditMode();
                        }
                        mFragmentHandler.setBlurredWallpaperVisibility(false);
                        break;
                    case 2:
                        // During a transfer the button is left as it is; onTransferEnd sets its
                        // visibility once the transfer ends.
                        if (!mTransferView.isInTransfer()) {
                            setCuiFabVisible(mDesktopPresenter.canOpenCuiMenu(), true, false);
                        }
                        if (!stagePresenter.mIsInEditMode) {
                            stagePresenter.enterEditMode();
                        }
                        mFragmentHandler.setBlurredWallpaperVisibility(true);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Entered from a state that isCuiMenuState rejects: the focus component,
                        // drop zone and stage are hidden. The stage is also put into edit mode
                        // with the blurred wallpaper, if it was not in edit mode already.
                        if (!DesktopPresenter.isCuiMenuState(oldState)) {
                            mCuiFocusComponent.setVisible(false);
                            mDeleteDropZoneScreenWrapper.hide();
                            hideStage(true);
                            if (!stagePresenter.mIsInEditMode) {
                                stagePresenter.enterEditMode();
                                mFragmentHandler.setBlurredWallpaperVisibility(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTransferModeEnter() {
                mStage.mStagePresenter.enterTransferMode();
            }

            @Override
            public void onTransferModeExit() {
                StagePresenter stagePresenter = mStage.mStagePresenter;
                // Clears the stage's transfer flag directly, and notifies its listeners only when
                // the stage is not in edit mode. One of those listeners is the stage listener
                // above, which calls exitTransferMode on the desktop presenter.
                if (stagePresenter.mInTransferMode) {
                    stagePresenter.mInTransferMode = false;
                    if (!stagePresenter.mIsInEditMode) {
                        for (StagePresenter.StagePresenterListener listener
                                : stagePresenter.mListeners) {
                            listener.onTransferModeExit();
                        }
                    }
                }
            }


            @Override
            public void onItemDragged() {
                // A drag that starts while a menu state is active closes the menu and brings the
                // stage back.
                if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
                    mDesktopPresenter.mCuiPresenter.hide();
                    showStage(true);
                }
            }

            @Override
            public void onGridSizeChanged() {
                // Content refresh is skipped while the preview sub-menu state is active. The first
                // argument is false, telling the presenter this change is not an orientation
                // change.
                updateConfiguration(false, !mDesktopPresenter.isInCuiPreviewSubMenuState());
            }
        };

        mDesktopPresenter.mListeners.add(touchEffectListener);

        // The presenter holds the same view in three places: as its page view group, on its drop
        // target, and directly.
        mDesktopPresenter.mPageViewGroup = mDesktopView;
        mDesktopPresenter.mDropTarget.mDesktopView = mDesktopView;
        mDesktopPresenter.mDesktopView = mDesktopView;
        mDesktopPresenter.mDesktopView.setProperty("DropTarget.DropTarget",
                mDesktopPresenter.mDropTarget);
        mDesktopPresenter.mDesktopView.setProperty("DropTarget.IsBackgroundDropTarget");
        mDesktopPresenter.mDesktopView.setPageIndicatorView(mDesktopPresenter.mPageIndicatorView);
        mDesktopPresenter.mDesktopView.mItemViewChangeListener = mDesktopPresenter;
        // If the presenter is already showing loading progress, the new view shows its progress
        // bar as well.
        if (mDesktopPresenter.mShowLoadingProgress) {
            mDesktopPresenter.mDesktopView.showProgressBar();
        }
        mDesktopPresenter.mDesktopView.mStageView = mStage.mStageView;

        mStage.mStagePresenter.addAppTrayButtonClickListener(mAppTrayButtonClickListener);

        // Assigned only here, near the end of construction, although the stage listener and layout
        // use it.
        mDeleteDropZoneScreenWrapper = new DeleteDropZoneWrapper(scene, mDesktopView,
                dialogHandler, fragmentHandler);
        mDesktopPresenter.mDeleteDropZoneScreenWrapper = mDeleteDropZoneScreenWrapper;

        // Requested as hidden. Without an activity context yet, no button is created, and
        // onActivityCreated tries again.
        createCuiFab(containerView, false);

        // Starts the app widget host at most once, guarded by the manager's mListening flag. It is
        // queued from onActivityCreated, not from here.
        mOnModelLoadedRunnableStartAppWidgetListener = new Runnable() {
            @Override
            public void run() {
                HomeAppWidgetManager homeAppWidgetManager =
                        HomeWidgetManagerFactory.sHomeAppWidgetManager;
                if (!homeAppWidgetManager.mListening) {
                    homeAppWidgetManager.mListening = true;
                    homeAppWidgetManager.mHomeAppWidgetHost.startListening();
                }
            }
        };

        mUserSettings.addUserSettingsListener(this);
    }

    @Override
    public void onHideAppTrayIconChanged(boolean hideAppTrayIcon) {
        // Applies the app tray setting to the function items in the desktop model. The up swipe is
        // then enabled exactly when the icon is hidden, if the view has a detector.
        FunctionIconHandler.applyFunctionItemUserSettingOnModels(
                mDesktopModel, "apptray", (HomeApplication)mApplicationContext,
                false, hideAppTrayIcon);
        DownUpSwipeGestureDetector downUpSwipeGestureDetector =
                mDesktopView.mDownUpSwipeGestureDetector;
        if (downUpSwipeGestureDetector != null) {
            downUpSwipeGestureDetector.setUpSwipeEnabled(hideAppTrayIcon);
        }
    }

    @SuppressLint("NewApi")
    private void createCuiFab(Component containerView, boolean visible) {
        // Without an activity context, the button is not built and mCuiFabView stays null.
        if (mFragmentHandler.getActivityContext() == null) {
            return;
        }
        View fabView = ViewWrapper.inflate(mApplicationContext, R.layout.desktop_cui_add_fab);
        final FloatingActionButton fab = (FloatingActionButton)fabView
                .findViewById(R.id.cui_fab_view);
        fab.setBackgroundTintList(ColorStateList.valueOf(
                ThemeUtils.getAccentColor(mApplicationContext)));
        // A tap asks the presenter to open the menu with 0 and 0; the presenter decides whether
        // that is allowed.
        fab.setOnClickListener(v -> mDesktopPresenter.openCuiMenuIfIsAllowed(0, 0));
        mCuiFabView = new ViewWrapper(mScene, fabView);
        mCuiFabView.setAutoUpdateViewBounds(true);
        mCuiFabView.setId(R.id.cui_fab);
        mCuiFabView.setName("CuiFabView");
        // Applied before the button is attached, and forced so the requested state takes effect
        // even if mCuiFabIsVisible already matches it.
        setCuiFabVisible(visible, false, true);
        containerView.addChild(mCuiFabView);

        mCuiFabAnimation = new ComponentAnimation(mCuiFabView);
        // On finish, alpha and scale return to 1, so a later show or hide without animation starts
        // from a fully opaque, unscaled button.
        mCuiFabAnimationListener = new Animation.Listener() {
            @Override
            public void onFinish(Animation anim) {
                mCuiFabView.setDescendantAlpha(1f);
                mCuiFabView.setScaling(1f);
            }

            @Override
            public void onStart() {
            }
        };

        mCuiFabAnimation.addListener(mCuiFabAnimationListener);
    }

    @Override
    public void updateConfiguration() {
        updateConfiguration(true, true);
    }

    /**
     * Does nothing until the model is loaded; the runnable queued in the constructor calls it
     * again once loading finishes. The presenter, adapter, view, drop zone and stage are then
     * updated in that order, all with one grid built from the adapter model's grid data.
     */
    final void updateConfiguration(boolean isTriggeredByOrientationChange,
            boolean refreshContent) {
        if (mDesktopModel.isLoaded()) {
            // Extract the current grid data.
            GridData gridData = mDesktopAdapter.mModel.getGridData();

            Grid desktopGrid = DesktopPresenter.createDesktopGrid(mApplicationContext, gridData);
            Log.i("Desktop", "updateConfiguration(): " + desktopGrid);

            mDesktopPresenter.updateConfiguration(desktopGrid, isTriggeredByOrientationChange);
            mDesktopAdapter.updateIconLabelViewValues();
            mDesktopView.updateConfiguration(desktopGrid);
            // When refreshContent is false, both the visibility resend and the view's content
            // refresh are skipped.
            if (refreshContent) {
                mItemLocationManager.resendVisibleIntentToAssist();
                mDesktopView.onContentChanged();
            }
            mDeleteDropZoneScreenWrapper.updateConfiguration();
            mStage.updateConfiguration(desktopGrid, gridData);
        }
    }

    /**
     * Both paths use mCuiFabView, so callers need the button to exist. isForced bypasses the check
     * against the last applied state.
     */
    public void setCuiFabVisible(boolean visible, boolean animate, boolean isForced) {
        if (visible) {
            showCuiFab(animate, isForced);
        } else {
            hideCuiFab(animate, isForced);
        }
    }

    @Override
    public boolean focusView() {
        // While scene touch is disabled, for example before the model loads, nothing takes focus
        // and false is returned.
        if (!mScene.isTouchEnabled()) {
            return false;
        }
        // hand over focus to folder if it's open
        if (mFolderOpener.mIsOpen) {
            // An open folder gets focus before anything on the desktop.
            mKeyboardFocusManager.focus(mFolderOpener.mView);
            return true;
        }
        // otherwise find closest item near center of screen to focus
        Component componentToFocus = mKeyboardFocusManager.findClosest(
                mScene.getWidth() * 0.5f, mScene.getHeight() * 0.5f);
        // The search point is the scene's centre, for example (540, 960) for a 1080 by 1920 scene.
        // If nothing is found there, false is returned.
        if (componentToFocus != null) {
            mKeyboardFocusManager.focus(componentToFocus);
            return true;
        }

        return false;
    }

    @Override
    public void onHomeButtonPressed(boolean fromTaskSwitcher) {
        mDesktopPresenter.homeButtonPressed(fromTaskSwitcher);
    }

    @Override
    public void onScreenOff() {
        mDesktopPresenter.onScreenOff();
    }

    @Override
    public void onPointerNavigationModeChanged(boolean enabled) {
        mDesktopView.onPointerNavigationModeChanged(enabled);
    }

    public void setVisible(boolean visible) {
        mDesktopView.setVisible(visible);
    }

    /**
     * Sets this Desktop's position.
     */
    @Override
    public void setPosition() {
        mDesktopView.setPosition(0, 0);
    }

    @Override
    public void layout(MainViewResident oldMainView) {
        // Stores the caller so the model-loaded runnable can repeat this layout later.
        mLayoutReference = oldMainView;
        mDesktopView.setSizeToParent();
        mDesktopView.setPosition(0, 0);
        updateStatusAndNavBarMargins();
        // The stage is laid out before the desktop and before the add button, which layoutCuiFab
        // places against the stage's bounds.
        layoutStage();
        mDesktopView.layoutDesktop(true);
        Layouter.place(mCuiFocusComponent, mDesktopView, 101, 101);
        mDeleteDropZoneScreenWrapper.layout();
        if (mCuiFabView != null) {
            layoutCuiFab();
        }

        // The lock screen wallpaper preview is repositioned for the current state only when it
        // exists.
        WallpaperPreviewView wallpaperPreviewView =
                mDesktopPresenter.mDesktopView.mLockScreenWallpaperPreviewView;
        if (wallpaperPreviewView != null) {
            mDesktopPresenter.updateLockScreenWallpaperPreviewPositions(
                    mDesktopPresenter.mState, false);
            wallpaperPreviewView.updateLayout();
        }
    }

    @Override
    public void onAttachedToWindow() {
        mDesktopPresenter.updateWallpaperOffsets();
    }

    @Override
    public void onActivityCreated() {
        // Removing and then adding means a repeated call re-registers the same instance instead of
        // adding a second entry, provided removal matches that instance.
        mDesktopModel.removeOnLoadedRunnable(mOnModelLoadedRunnableStartAppWidgetListener);
        mDesktopModel.addOnLoadedRunnable(mOnModelLoadedRunnableStartAppWidgetListener);

        // Creates the button if the constructor could not. When the menu is locked to portrait,
        // the button is visible only in edit mode and in portrait; otherwise it takes the last
        // applied visibility.
        if (mCuiFabView == null) {
            final boolean isVisible;
            if (mDesktopPresenter.mCuiLockedToPortrait) {
                isVisible = mDesktopPresenter.isInEditMode()
                        && !LayoutUtils.isLandscapeOrientation(mScene.getContext());
            } else {
                isVisible = mCuiFabIsVisible;
            }
            createCuiFab(mContainerView, isVisible);
            layoutCuiFab();
        }
    }

    @Override
    public void onModelChanged() {
        // Keeps one hidden text view with a fixed id in the scene's root view while either model
        // contains PLAY_STORE_ACTIVITY, and removes it once neither does. The lookup by id
        // prevents a second view from being added.
        View playStoreProxyView = mScene.getView().findViewById(R.id.play_store_proxy);
        if (mDesktopModel.contains(PLAY_STORE_ACTIVITY)
                || mStage.mStageModel.contains(PLAY_STORE_ACTIVITY)) {
            if (playStoreProxyView == null) {
                // Hover events are ignored, and the view is excluded from accessibility, not
                // drawn, and placed 1000 px above the top edge.
                final AppCompatTextView textView = new AppCompatTextView(mApplicationContext) {
                    @Override
                    public boolean onHoverEvent(MotionEvent event) {
                        return false;
                    }
                };
                textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                textView.setId(R.id.play_store_proxy);
                textView.setText("Play Store");
                textView.setWillNotDraw(true);
                textView.setY(-1000);
                ((ViewGroup)mScene.getView()).addView(textView);
            }
        } else if (playStoreProxyView != null) {
            ((ViewGroup)mScene.getView()).removeView(playStoreProxyView);
        }
    }

    /**
     * Copies the four display insets into the view's inner margins. It is called from the
     * constructor and on every layout.
     */
    private void updateStatusAndNavBarMargins() {
        mDesktopView.setInnerMargin(
                DisplayData.getLeftInset(),
                DisplayData.getTopInset(),
                DisplayData.getRightInset(),
                DisplayData.getBottomInset());
    }

    @Override
    public void updateResources() {
        mDesktopModel.updateResources();
    }

    /**
     * Part of the keyboard focus chain. Asks for the component that special cases want to
     * initially focus. When focus moves up, the app tray button of the stage is returned.
     * @param direction The focus direction.
     * @return The specific focus component, or null if there is none.
     */
    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        // Any other direction, or a missing stage view, yields null.
        if (direction == View.FOCUS_UP) {
            StageView stageView = mStage.mStageView;
            if (stageView != null) {
                return stageView.findById(R.id.app_tray_button);
            }
        }
        return null;
    }

    /**
     * Starts global search.
     * @param initialQuery The query to bet set in the search box by default.
     * @param selectInitialQuery Selects the initial query on start if true.
     * @param appSearchData Extra data to be sent to the search app.
     */
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        HomeSearchManager homeSearchManager = mDesktopPresenter.mHomeSearchManager;
        // The search manager's global search activity becomes the explicit target of the intent.
        // If there is none, the method logs and returns.
        ComponentName globalSearchActivity =
                homeSearchManager.mSearchManager.getGlobalSearchActivity();
        if (globalSearchActivity == null) {
            Log.w("HomeSearchManager", "No global search activity found.");
            return;
        }
        Intent intent = new Intent("android.search.action.GLOBAL_SEARCH");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(globalSearchActivity);
        Bundle searchData;
        // The caller's bundle is copied, so adding the source key leaves it unchanged; a null
        // bundle becomes an empty one.
        if (appSearchData == null) {
            searchData = new Bundle();
        } else {
            searchData = new Bundle(appSearchData);
        }
        searchData.putString("source", "launcher-search");
        intent.putExtra("app_data", searchData);
        // An empty or null query adds no query extra, and then select_query is omitted even when
        // requested.
        if (!TextUtils.isEmpty(initialQuery)) {
            intent.putExtra("query", initialQuery);
            if (selectInitialQuery) {
                intent.putExtra("select_query", true);
            }
        }
        // A SecurityException or ActivityNotFoundException from the launch is logged, not
        // rethrown.
        try {
            homeSearchManager.mContext.startActivity(intent);
        } catch (SecurityException | ActivityNotFoundException e) {
            Log.w("HomeSearchManager", "Failed to start activity  - " + e.getMessage());
        }
    }

    @Override
    public void cancelOngoingDownSwipeTrackingIfNeeded() {
        mDesktopView.mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
    }

    /**
     * Cancels touches for all items currently being touched.
     */
    @Override
    public void cancelTouchOnTouchedItems() {
        mDesktopView.cancelTouchOnTouchedItems();
        mStage.mStageView.cancelTouchOnTouchedItems();
    }

    /**
     * Returns {@code true} if the desktop shows its leftmost page, is in normal state and
     * dragging is enabled.
     * @return whether the desktop is on the page next to the Google Now page
     */
    @Override
    public boolean isOnPageNextToGoogleNowPage() {
        return mDesktopView.getCurrentPagePosition() == mDesktopView.getLeftmostPagePosition()
                && mDesktopPresenter.isInNormalState() && mDesktopView.isDragEnabled();
    }

    @Override
    public void onFocus() {
        mDesktopPresenter.mDesktopView.onFocus();
    }

    @Override
    public void onDefocus() {
        mDesktopPresenter.mDesktopView.onDefocus();
    }

    /**
     * Returns {@code true} if user is in a state which makes it ready for showing the Google Now
     * page. This is true if no transfer is in progress, Desktop is in normal state, resizing
     * of a widget is not in progress, tracking of down/up swipe is not in progress,
     * no folder or app context menu is open.
     * @return {@code true} if user is in a state which makes it ready for showing the Google Now
     * page
     */
    @Override
    public boolean isPreparedToShowGoogleNowPage() {
        DownUpSwipeGestureDetector downUpSwipeGestureDetector =
                mDesktopView.mDownUpSwipeGestureDetector;
        // Evaluated left to right, so the swipe, transfer, folder, resize and menu checks run only
        // when the desktop is in normal state with drag enabled.
        return mDesktopPresenter.isInNormalState()
                && mDesktopView.isDragEnabled()
                && !(downUpSwipeGestureDetector.mIsTrackingDownSwipe
                        || downUpSwipeGestureDetector.mIsTrackingUpSwipe)
                && !mTransferView.isInTransfer()
                && !mFolderOpener.mIsOpen
                && !mDesktopView.isResizableFrameShown()
                && !mAppContextMenuManager.isMenuOpen();
    }

    /**
     * Performs a fade in animation on screen.
     */
    @Override
    public void showWithFadeInAnimation() {
        // A fade-in that is already running is left alone; a running fade-out is aborted and
        // replaced.
        if (mDesktopAnim != null && mDesktopAnim.isRunning()
                && mDesktopAnim.mIsShowAnimation) {
            return;
        }
        abortAnimations();

        // The fade starts from fully transparent, whatever alpha the view had before.
        mDesktopView.setDescendantAlpha(0);
        mDesktopAnim = HomeAnimationUtils.createFadeInAnimation(mDesktopView,
                mKeyboardFocusManager);

        DynamicStageView stageView = mStage.mStageView;
        if (stageView != null) {
            mStageAnim = HomeAnimationUtils.createFadeInAnimation(stageView, mKeyboardFocusManager);
            mScene.addTask(mStageAnim);
        }
        mScene.addTask(mDesktopAnim);

        CuiPresenter cuiPresenter = mDesktopPresenter.mCuiPresenter;
        // In a menu state, the grid on top of the menu stack fades in together with the desktop.
        if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
            CuiGridView gridView = cuiPresenter.getGridViewAtTopOfMenuStack();
            if (gridView != null) {
                mCuiGridViewAnim = HomeAnimationUtils.createFadeInAnimation(gridView,
                        mKeyboardFocusManager);
                mScene.addTask(mCuiGridViewAnim);
            }
        }

        // The button shows only in edit mode, and with portrait locking only in portrait. It is
        // shown without animation but forced, and this method never hides it.
        final boolean shouldShowFab;
        if (mDesktopPresenter.isInEditMode()) {
            if (mDesktopPresenter.mCuiLockedToPortrait) {
                shouldShowFab = !LayoutUtils.isLandscapeOrientation(mScene.getContext());
            } else {
                shouldShowFab = true;
            }
        } else {
            shouldShowFab = false;
        }

        if (shouldShowFab && !mCuiFabIsVisible) {
            showCuiFab(false, true);
        }
    }

    /**
     * Performs a fade out animation on screen.
     */
    @Override
    public void hideWithFadeOutAnimation() {
        // Unlike the fade-in, there is no early return: any running animation is aborted and a
        // fade-out always starts.
        abortAnimations();
        mDesktopAnim = HomeAnimationUtils.createFadeOutAnimation(mDesktopView,
                mKeyboardFocusManager);

        DynamicStageView stageView = mStage.mStageView;
        if (stageView != null) {
            mStageAnim = HomeAnimationUtils.createFadeOutAnimation(stageView,
                    mKeyboardFocusManager);
            mScene.addTask(mStageAnim);
        }
        mScene.addTask(mDesktopAnim);

        CuiPresenter cuiPresenter = mDesktopPresenter.mCuiPresenter;
        if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
            CuiGridView gridView = cuiPresenter.getGridViewAtTopOfMenuStack();
            if (gridView != null) {
                mCuiGridViewAnim = HomeAnimationUtils.createFadeOutAnimation(gridView,
                        mKeyboardFocusManager);
                mScene.addTask(mCuiGridViewAnim);
            }
        }

        // In edit mode, a visible button is hidden with animation.
        if (mDesktopPresenter.isInEditMode() && mCuiFabIsVisible) {
            hideCuiFab(true, true);
        }
    }

    @Override
    public Grid getOpenFolderGrid() {
        return mDesktopPresenter.mGrid;
    }

    @Override
    public String getPageViewName() {
        return mDesktopModel.getPageViewName();
    }

    @Override
    public void setWindowFocused(boolean focused) {
        // Gaining focus clears the interacting flag, which may send the visible broadcast, and
        // then resends it after resetting the sent flag. Losing focus sets interacting, which
        // sends the hidden broadcast if the visible one was sent.
        if (mItemLocationManager != null) {
            mItemLocationManager.setUserInteracting(!focused);
            if (focused) {
                mItemLocationManager.resendVisibleIntentToAssist();
            }
        }
    }

    @Override
    public void refreshViewContent() {
        // Sends the presenter's adapter a model-changed call even though the model itself did not
        // change.
        mDesktopPresenter.mAdapter.onModelChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the scale detector sees touches here, and its result is returned as the consumed
        // flag.
        return mScaleGestureDetector.onTouchEvent(event);
    }

    /**
     * Shows the desktop and the stage.
     * @param animate True if the desktop should fade in.
     */
    public void show(boolean animate) {
        // start runs first, so the current page and the wallpaper dim are refreshed before
        // anything becomes visible.
        start();
        // The status bar is hidden during a transfer and shown otherwise.
        mFragmentHandler.showStatusBar(!mTransferView.isInTransfer());
        abortAnimations();
        if (animate) {
            // Touch stays off until the fade's finish runnable calls onResume, which turns it back
            // on.
            setTouchEnabled(false);
            // During a transfer, the top components are updated with true and the transfer's
            // cancel state. Otherwise transfer mode is exited and both arguments are false.
            if (mTransferView.isInTransfer()) {
                mDesktopPresenter.updateTopComponentsVisibility(true,
                        mTransferView.isCancellable());
            } else {
                mDesktopPresenter.exitTransferMode();
                mDesktopPresenter.updateTopComponentsVisibility(false, false);
            }
            // A 200 ms fade from alpha 0 to 1 on the accelerate curve, with the view made visible
            // when it starts.
            mDesktopAnim = new HomeAnimationUtils.ShowHideAnimation(mDesktopView, 200, true,
                    mKeyboardFocusManager);
            mDesktopAnim.setDescendantAlpha(0f, 1f).setInterpolator(ALPHA_SHOW_INTERPOLATOR)
                    .setVisibleOnStart().setRunnableOnFinish(() -> {
                        onResume();
                        focusView();
                        mDesktopAnim = null;
                    });
            mScene.addTask(mDesktopAnim);
        } else {
            // Without animation everything happens immediately, and the drop zone is laid out and
            // then hidden.
            onResume();
            mDesktopView.setVisible(true);
            mDesktopView.setDescendantAlpha(1f);
            mDeleteDropZoneScreenWrapper.layout();
            mScene.findById(R.id.dropzone).setVisible(false);
            focusView();
        }
        // The stage follows the same animate flag as the desktop.
        showStage(animate);
        mScene.invalidate();
    }

    /**
     * Hides the desktop and the stage.
     * @param animate True if the desktop should fade out.
     */
    public void hide(boolean animate) {
        // Pausing and turning touch off happen at once on both paths, before any fade begins.
        onPause();
        mDesktopPresenter.cancelDelayedStatusBarChanges();
        abortAnimations();
        setTouchEnabled(false);
        if (animate) {
            mDesktopAnim = new HomeAnimationUtils.ShowHideAnimation(mDesktopView, 200, false,
                    mKeyboardFocusManager);
            mDesktopAnim.setDescendantAlpha(1f, 0f).setInterpolator(ALPHA_HIDE_INTERPOLATOR)
                    .setInvisibleOnEnd(true).setRunnableOnFinish(() -> {
                        // After the fade the presenter stops, alpha returns to 1 for the next
                        // show, and the state goes back to 1.
                        mDesktopPresenter.onStop();
                        mDesktopView.setDescendantAlpha(1f);
                        mDesktopPresenter.setState(1);
                        mDesktopAnim = null;
                    });
            mScene.addTask(mDesktopAnim);
        } else {
            mDesktopPresenter.onStop();
            mDesktopView.setVisible(false);
            mDesktopView.setDescendantAlpha(1f);
            mDesktopPresenter.setState(1);
        }
        hideStage(animate);
        // A visible button is hidden immediately, forced and without animation.
        if (mCuiFabView != null && mCuiFabView.isSetToVisible()) {
            setCuiFabVisible(false, false, true);
        }
        mScene.invalidate();
    }

    /**
     * Prepares a manual swipe: it pauses, cancels pending status bar changes, stops animations and
     * cancels touches. Alpha and visibility are left to swipeHideProgress and the calls that end
     * the swipe.
     */
    public void swipeHideStart() {
        onPause();
        mDesktopPresenter.cancelDelayedStatusBarChanges();
        abortAnimations();
        mDesktopView.cancelTouchOnTouchedItems();
    }

    public void swipeHideProgress(float progress) {
        // Alpha is the hide curve evaluated at the given progress, and it is applied to both the
        // desktop and the stage.
        float alpha = HomeAnimationUtils.interpolate(ALPHA_HIDE_INTERPOLATOR, progress);
        mDesktopView.setDescendantAlpha(alpha);
        mStage.mStageView.setDescendantAlpha(alpha);
        mScene.invalidate();
    }

    public void swipeHideFling(float progress) {
        // The part of the swipe still to go sets the duration. For example, progress 0.25 gives
        // swipeHide(0.75), a 150 ms fade.
        swipeHide(1f - progress);
    }

    public void swipeHideCancelled(float progress) {
        // The progress reached scales the show duration directly. For example, 0.4 gives an 80 ms
        // fade back in.
        swipeShow(progress);
    }

    public void swipeShow(float durationFactor) {
        abortAnimations();
        setTouchEnabled(false);
        // The duration is 200 ms times the factor, truncated to a long; a factor of 0.5 gives 100
        // ms.
        mDesktopAnim = new HomeAnimationUtils.ShowHideAnimation(mDesktopView,
                (long)(200f * durationFactor), true, mKeyboardFocusManager);
        mDesktopAnim.setDescendantAlpha(Float.POSITIVE_INFINITY, 1f);
        mDesktopAnim.setInterpolator(ALPHA_SHOW_INTERPOLATOR);
        // The stage animation is nested inside the desktop animation, so one scene task and one
        // abort cover both.
        ComponentAnimation stageAnimation = new ComponentAnimation(mStage.mStageView)
                .setDescendantAlpha(Float.POSITIVE_INFINITY, 1f).setVisibleOnStart();
        mDesktopAnim.addAnimation(stageAnimation);
        // Touch comes back only when onResume runs in this finish runnable.
        mDesktopAnim.setRunnableOnFinish(() -> {
            onResume();
            focusView();
            mDesktopAnim = null;
        });
        mScene.addTask(mDesktopAnim);
        mScene.invalidate();
    }

    public void swipeHide(float durationFactor) {
        abortAnimations();
        setTouchEnabled(false);
        // Same timing rule as swipeShow. Both the desktop and the stage end invisible, and their
        // alpha is reset to 1 afterwards so a later show starts opaque.
        mDesktopAnim = new HomeAnimationUtils.ShowHideAnimation(mDesktopView,
                (long)(200f * durationFactor), false, mKeyboardFocusManager);
        mDesktopAnim.setDescendantAlpha(Float.POSITIVE_INFINITY, 0f)
                .setInterpolator(ALPHA_HIDE_INTERPOLATOR).setInvisibleOnEnd(true);
        ComponentAnimation stageAnimation = new ComponentAnimation(mStage.mStageView)
                .setDescendantAlpha(Float.POSITIVE_INFINITY, 0f).setInvisibleOnEnd(true);
        mDesktopAnim.addAnimation(stageAnimation);
        mDesktopAnim.setRunnableOnFinish(() -> {
            mDesktopPresenter.onStop();
            mDesktopView.setDescendantAlpha(1f);
            mStage.mStageView.setDescendantAlpha(1f);
            mDesktopPresenter.setState(1);
            mDesktopAnim = null;
        });
        mScene.addTask(mDesktopAnim);
        mScene.invalidate();
    }

    @Override
    public void onTransferStart(Transferable transferable) {
        // With a folder open, the desktop stays out of transfer mode and an item without a
        // location keeps none.
        if (!mFolderOpener.mIsOpen) {
            mDesktopPresenter.enterTransferMode();
            // An item without a location gets one with -1 as its first three values and the
            // transferable's spans. For example, a transferable spanning 2 by 1 gives spans 2 and
            // 1.
            if (transferable.getItem().mLocation == null) {
                Item item = transferable.getItem();
                ItemLocation location = new ItemLocation(-1,
                        -1,
                        -1,
                        transferable.getColSpan(),
                        transferable.getRowSpan());
                item.setLocation(location);
            }
        }
        // Runs even with a folder open. The top components reflect whether the dragged item is
        // removable and whether the transfer can be cancelled.
        mDesktopPresenter.updateTopComponentsVisibility(transferable.getItem().isRemovable(),
                transferable.isCancellable());

        if (mDesktopPresenter.isInEditMode()) {
            setCuiFabVisible(false, false, true);
        }

        // Marks the user as interacting, which sends the hidden broadcast if the visible one had
        // been sent.
        mItemLocationManager.setUserInteracting(true);
    }

    @Override
    public void onTransferEnd() {
        mDesktopPresenter.exitTransferMode();

        // After a transfer in a menu state, the stage stays hidden and, if no folder is open, the
        // menu is shown again. Otherwise the stage returns without animation unless a folder is
        // open.
        if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
            hideStage(true);
            if (!mFolderOpener.mIsOpen) {
                mDesktopPresenter.mCuiPresenter.showShowingMenuAfterTransfer();
            }
        } else if (!mFolderOpener.mIsOpen) {
            showStage(false);
        }

        // In edit mode the button visibility follows canOpenCuiMenu, forced, but not while a
        // folder is open.
        if (mDesktopPresenter.isInEditMode() && !mFolderOpener.mIsOpen) {
            setCuiFabVisible(mDesktopPresenter.canOpenCuiMenu(), false, true);
        }

        mDesktopPresenter.updateTopComponentsVisibility(false, false);
        mDesktopPresenter.deleteEmptyPagesAddedOnPageSwitchIfNeeded();

        // Duplicate handling runs only when the setting is on and onItemTransferredFromAppTray
        // recorded an item.
        if (UserSettings.shouldRemoveAppDuplicatesFromDesktop()) {
            StageModel stageModel = mStage.mStageModel;
            if (mRemoveDuplicatesManager.mItem != null) {
                // Folder removal is re-enabled before the placement check, ending the period
                // started in onItemTransferredFromAppTray.
                Model.setIsRemovalOfFoldersTemporarilyDisabled(false);
                // The item counts as placed if either model holds it directly or inside a folder.
                if (mDesktopModel.existsInItemListOrInFolder(mRemoveDuplicatesManager.mItem)
                        || stageModel.existsInItemListOrInFolder(
                                mRemoveDuplicatesManager.mItem)) {
                    // The transferred item was placed, so the duplicates stay removed.
                    for (FolderItem folderItem
                            : mRemoveDuplicatesManager.mFolderDuplicateItems.keySet()) {
                        // Folders left with fewer than two items, for example one whose only other
                        // entry was the duplicate, get a change notification.
                        if (mFolderManager.getNumberOfItemsInFolder(folderItem) < 2) {
                            mFolderManager.notifyFolderChanged(folderItem.mUniqueId);
                        }
                    }
                    // With auto-pack on, only removed desktop duplicates whose old cell is now
                    // vacant are packed, followed by a model update with an empty list.
                    if (UserSettings.isAutoPackItemsEnabled()
                            && !mRemoveDuplicatesManager.mDesktopDuplicateItems.isEmpty()) {
                        ArrayList<Item> vacantItems = new ArrayList<>();
                        for (Item item : mRemoveDuplicatesManager.mDesktopDuplicateItems) {
                            if (mDesktopModel.isVacant(item.mLocation)) {
                                vacantItems.add(item);
                            }
                        }
                        if (!vacantItems.isEmpty()) {
                            mDesktopModel.packItems(vacantItems);
                            mDesktopModel.updateModel(Collections.emptyList());
                        }
                    }
                } else {
                    // The transfer did not place the item, so the duplicates are restored.
                    mRemoveDuplicatesManager.restoreFolderItems(mFolderManager);
                    // Restoration covers folders, the desktop and the stage; stage items are
                    // re-added from a copy of the list.
                    mRemoveDuplicatesManager.restoreDesktopItems(mDesktopModel);
                    if (!mRemoveDuplicatesManager.mStageDuplicateItems.isEmpty()) {
                        stageModel.addItemsToStage(
                                new ArrayList<>(mRemoveDuplicatesManager.mStageDuplicateItems));
                    }
                }
                // Reset runs on both outcomes, so the next transfer starts with empty lists.
                mRemoveDuplicatesManager.reset();
            }
        }
        mItemLocationManager.setUserInteracting(false);
    }

    @Override
    public void onTransferDropAnimationFinished() {
        // Each adapter's pending drop item is cleared before its change is delivered, so the field
        // is already null when onModelItemChanged runs.
        if (mDesktopAdapter.mDropAnimatedItem != null) {
            Item animatedItem = mDesktopAdapter.mDropAnimatedItem;
            mDesktopAdapter.mDropAnimatedItem = null;
            mDesktopAdapter.onModelItemChanged(animatedItem);
        }
        StageAdapter stageAdapter = mStage.mStageAdapter;
        if (stageAdapter.mDropAnimatedItem != null) {
            Item animatedItem = stageAdapter.mDropAnimatedItem;
            stageAdapter.mDropAnimatedItem = null;
            stageAdapter.onModelItemChanged(animatedItem);
        }

        mFolderOpener.onTransferDropAnimationFinished();

        // Posted to the main looper, so the resend happens after the current work has finished.
        mNotifyAssistHandler.post(new Runnable() {
            @Override
            public void run() {
                mItemLocationManager.resendVisibleIntentToAssist();
            }
        });
    }

    @Override
    public void setAllSubComponentsVisible(boolean visible) {
        setVisible(visible);
        mStage.mStageView.setVisible(visible);
        // The menu grid is included only in a menu state, and the button only in edit mode when it
        // exists.
        if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
            CuiGridView gridView = mDesktopPresenter.mCuiPresenter.getGridViewAtTopOfMenuStack();
            if (gridView != null) {
                gridView.setVisible(visible);
            }
        }
        if (mDesktopPresenter.isInEditMode() && mCuiFabView != null) {
            mCuiFabView.setVisible(visible);
        }
    }

    @Override
    public Component getView() {
        return mDesktopView;
    }

    // Unsupported callbacks
    @Override
    public void onMultiWindowModeChanged() {
    }

    @Override
    public void onIconBackPlateChanged() {
    }

    @Override
    public void onOnlineSuggestionsStatusChanged(boolean enabled) {
    }

    @Override
    public void onGoogleNowPageOnDesktopChanged(boolean enabled, boolean onlyUpdateSettings) {
    }

    @Override
    public void onAutoArrangeItemsChanged() {
    }

    @Override
    public void onGridSizeChanged() {
    }

    @Override
    public void onIconScalingChanged() {
    }

    @Override
    public void onIconSizeChanged() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onResourcesChanged() {
    }

    @Override
    public void onIconPackChanged() {
    }

    @Override
    public void onAllowRotateChanged() {
    }

    @Override
    public void onTransferDragStarted(Transferable transferable) {
    }

    @Override
    public void onItemTransferredFromAppTray(Transferable transferable) {
        Item baseItem = transferable.getItem();
        // Only activity items are handled, and only when the remove-duplicates setting is on.
        if (baseItem instanceof ActivityItem
                && UserSettings.shouldRemoveAppDuplicatesFromDesktop()) {
            ActivityItem activityItem = (ActivityItem)baseItem;
            StageModel stageModel = mStage.mStageModel;
            // Reset first so nothing from an earlier transfer remains; the dragged item is kept
            // for onTransferEnd.
            mRemoveDuplicatesManager.reset();
            mRemoveDuplicatesManager.mItem = activityItem;
            // Both models fill the same folder map, so folder duplicates found through the desktop
            // and through the stage are collected together.
            mDesktopModel.getAllOccurrences(activityItem,
                    mRemoveDuplicatesManager.mDesktopDuplicateItems,
                    mRemoveDuplicatesManager.mFolderDuplicateItems);
            stageModel.getAllOccurrences(activityItem,
                    mRemoveDuplicatesManager.mStageDuplicateItems,
                    mRemoveDuplicatesManager.mFolderDuplicateItems);
            if (!mRemoveDuplicatesManager.mDesktopDuplicateItems.isEmpty()) {
                // Removal works on a copy, leaving the manager's own list intact for a later
                // restore.
                ArrayList<Item> items =
                        new ArrayList<>(mRemoveDuplicatesManager.mDesktopDuplicateItems);
                mDesktopModel.removeAll(items);
                mDesktopModel.updateModel(items);
            }
            if (!mRemoveDuplicatesManager.mStageDuplicateItems.isEmpty()) {
                ArrayList<Item> items =
                        new ArrayList<>(mRemoveDuplicatesManager.mStageDuplicateItems);
                stageModel.removeAll(items);
                // The stage is packed after its duplicates are removed; the desktop is not packed
                // here.
                stageModel.packItems(-1, true);
                stageModel.updateModel(items);
            }
            if (!mRemoveDuplicatesManager.mFolderDuplicateItems.isEmpty()) {
                // Folder removal is disabled while items are taken out of folders, and stays
                // disabled until onTransferEnd re-enables it.
                Model.setIsRemovalOfFoldersTemporarilyDisabled(true);
                for (ArrayList<ItemInsideFolder> folderItems
                        : mRemoveDuplicatesManager.mFolderDuplicateItems.values()) {
                    for (ItemInsideFolder itemInsideFolder : folderItems) {
                        mFolderManager.removeFolderItem(itemInsideFolder.folder,
                                itemInsideFolder.item.mUniqueId);
                    }
                }
            }
        }
    }

    @Override
    public void onModelOrderChanged() {
    }

    @Override
    public void onModelItemChanged(Item item) {
    }

    @Override
    public void onShowLabelsInStageChanged() {
    }

    @Override
    public void onPageTransitionChanged(UserSettings.PageTransition value) {
    }

    @Override
    public boolean onMenuButtonPressed() {
        return false;
    }

    @Override
    public void onUserSettingsLoaded() {
    }

    /**
     * Abort running animations and perform clean up of animation resources
     */
    public void abortAnimations() {
        // Each task is removed from the scene and its field cleared, and the stage presenter stops
        // its own animations. The button animation is not touched here; showCuiFab and hideCuiFab
        // remove it themselves.
        if (mDesktopAnim != null) {
            mScene.removeTask(mDesktopAnim);
            mDesktopAnim = null;
        }
        if (mStageAnim != null) {
            mScene.removeTask(mStageAnim);
            mStageAnim = null;
        }
        mStage.mStagePresenter.stopAnimationsIfNeeded();
        if (mCuiGridViewAnim != null) {
            mScene.removeTask(mCuiGridViewAnim);
            mCuiGridViewAnim = null;
        }
    }

    private void hideCuiFab(boolean animate, boolean forceChange) {
        // Without force, hiding a button already recorded as hidden does nothing.
        if (!forceChange && !mCuiFabIsVisible) {
            return;
        }
        mCuiFabIsVisible = false;
        // Touch and visibility turn off at once. When animated, the visible-on-start flag shows
        // the button again for a 300 ms fade from alpha 1 to 0 while it grows from scale 1 to 1.3,
        // and the invisible-on-end flag hides it when the fade ends.
        mCuiFabView.setTouchEnabled(false);
        mCuiFabView.setVisible(false);
        if (animate) {
            // The task is removed before reset, so a running show animation on the same object is
            // taken off the scene first.
            mScene.removeTask(mCuiFabAnimation);

            mCuiFabAnimation.reset();
            mCuiFabAnimation.setDuration(300);
            mCuiFabAnimation.setScaling(1f, 1.3f);
            mCuiFabAnimation.setDescendantAlpha(1f, 0f);
            mCuiFabAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
            mCuiFabAnimation.setVisibleOnStart();
            mCuiFabAnimation.setInvisibleOnEnd(true);
            mScene.addTask(mCuiFabAnimation);
        }
    }

    private void showCuiFab(boolean animate, boolean forceChange) {
        // The mirror of hideCuiFab: when animated, the button shrinks from scale 1.3 to 1 and
        // fades from 0 to 1 over 300 ms, then stays visible at the end.
        if (!forceChange && mCuiFabIsVisible) {
            return;
        }
        mCuiFabIsVisible = true;
        mCuiFabView.setTouchEnabled(true);
        mCuiFabView.setVisible(true);
        if (animate) {
            mScene.removeTask(mCuiFabAnimation);

            mCuiFabAnimation.reset();
            mCuiFabAnimation.setDuration(300);
            mCuiFabAnimation.setScaling(1.3f, 1f);
            mCuiFabAnimation.setDescendantAlpha(0f, 1f);
            mCuiFabAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
            mCuiFabAnimation.setVisibleOnStart();
            mCuiFabAnimation.setInvisibleOnEnd(false);
            mScene.addTask(mCuiFabAnimation);
        }
    }

    /**
     * Show stage and start an animation if indicated.
     * @param animate True if an animation should be executed.
     */
    public void showStage(boolean animate) {
        // Both showStage and hideStage lay the stage out first, which also stops its running
        // animations.
        layoutStage();
        mStage.mStagePresenter.show(animate);
    }

    /**
     * Hide stage and start an animation if indicated.
     * @param animate True if an animation should be executed.
     */
    public void hideStage(boolean animate) {
        layoutStage();
        mStage.mStagePresenter.hide(animate);
    }

    private void layoutStage() {
        mStage.mStagePresenter.stopAnimationsIfNeeded();
        final StageView stageView = mStage.mStageView;
        stageView.updateContentSize();
        // In landscape the stage is anchored with fractions (1.0, 0.5) against the scene, at the
        // right edge and vertically centred. In portrait it uses (0.5, 1.0), at the bottom edge
        // and horizontally centred.
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            stageView.setOrder(0);
            Layouter.place(stageView, 1.0f, 0.5f, mScene, 1.0f, 0.5f, 2);
        } else {
            stageView.setOrder(-1);
            Layouter.place(stageView, 0.5f, 1.0f, mScene, 0.5f, 1.0f, 2);
        }
    }

    private void layoutCuiFab() {
        final StageView stage = mStage.mStageView;
        Resources res = mScene.getContext().getResources();
        float verticalOffset = res.getDimension(R.dimen.desktop_cui_fab_vertical_offset);
        float horizontalOffset = res.getDimension(R.dimen.desktop_cui_fab_horizontal_offset);

        // Landscape anchors the button's (1, 1) point to the stage's (0, 1) point. Portrait
        // anchors it to the stage's top edge: on the left for right-to-left layouts, on the right
        // otherwise.
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(mCuiFabView, 1f, 1f, stage, 0f, 1f);
        } else {
            if (res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                Layouter.place(mCuiFabView, 0f, 1f, stage, 0f, 0f);
                // For right-to-left layouts the horizontal offset changes sign; for example 16 px
                // becomes -16 px, mirroring the shift.
                horizontalOffset *= -1;
            } else {
                Layouter.place(mCuiFabView, 1f, 1f, stage, 1f, 0f);
            }
        }
        mCuiFabView.move(horizontalOffset, verticalOffset);
    }

    @Override
    public void onDestroy() {
        // Undoes the constructor's registrations after stopping animations: the queued runnables,
        // the model observers, the listeners on the presenter, view and stage presenter, and the
        // settings listener.
        abortAnimations();

        if (mOnModelLoadedRunnableStartAppWidgetListener != null) {
            // Remove on loaded listener if we have created one.
            mDesktopModel.removeOnLoadedRunnable(mOnModelLoadedRunnableStartAppWidgetListener);
            mOnModelLoadedRunnableStartAppWidgetListener = null;
        }

        if (mOnModelLoadedRunnable != null) {
            // Remove on loaded listener if we have created one.
            mDesktopModel.removeOnLoadedRunnable(mOnModelLoadedRunnable);
            mOnModelLoadedRunnable = null;
        }
        mDesktopModel.removeModelObserver(mDesktopAdapter);
        mDesktopModel.mUpdateWidgetIdsListeners.remove(mDesktopPresenter);
        mDesktopModel.removeModelObserver(this);

        mDesktopPresenter.removeAppTrayButtonClickListener(mAppTrayButtonClickListener);

        mDesktopPresenter.onDestroy();

        mDesktopView.setResizableFrameListener(null);
        mDesktopView.mSelectHomePageListener = null;
        mDesktopView.mDeletePageListener = null;
        mDesktopView.setAdapter(null);
        mDesktopView.removeInteractionListener(mDesktopPresenter);
        mDesktopView.removePageViewGroupListener(mDesktopPresenter);
        mDesktopView.mTouchListeners.remove(mDesktopPresenter);
        mDesktopView.mSelectionListeners.remove(mDesktopPresenter);

        StagePresenter stagePresenter = mStage.mStagePresenter;
        if (stagePresenter != null && mStagePresenterListener != null) {
            stagePresenter.mListeners.remove(mStagePresenterListener);
            stagePresenter.removeAppTrayButtonClickListener(mAppTrayButtonClickListener);
        }
        mStage.mStageModel.removeModelObserver(this);

        mStage.onDestroy();

        mRemoveDuplicatesManager.reset();

        // Detaches the finish listener and drops the button reference. Unlike onDetach, it does
        // not remove the button from its container.
        if (mCuiFabAnimationListener != null && mCuiFabAnimation != null) {
            mCuiFabAnimation.removeListener(mCuiFabAnimationListener);
            mCuiFabAnimationListener = null;
        }
        mCuiFabView = null;

        mUserSettings.removeUserSettingsListener(this);

        HomeApplication.watch(mApplicationContext, this);
    }

    @Override
    public void onStart() {
        // Widgets are warmed up before start refreshes the current page.
        mDesktopPresenter.mDesktopModel.warmUpWidgets();
        start();
    }

    /**
     * Called when Desktop is going to be shown.
     */
    public void start() {
        // The dim layer is shown exactly when a live wallpaper is set.
        mBlurredWallpaperView.setDimVisibility(
                mHomeWallpaperManager.isLiveWallpaperCurrentlySet());
        PageViewGroup desktopView = mDesktopPresenter.mDesktopView;
        // Only the current page is started; if no page exists at that position, nothing happens.
        PageView currentPageView = desktopView.findPage(desktopView.getCurrentPagePosition());
        if (currentPageView != null) {
            currentPageView.onStart();
        }
    }

    @Override
    public void onStop() {
        mDesktopPresenter.onStop();
    }

    @Override
    public void onPause() {
        // Marks the presenter as closed, removes focus, pauses the view, drops any page transition
        // preview, and turns off widget auto advance through the static switch.
        mDesktopPresenter.mIsOpen = false;
        mDesktopPresenter.mDesktopView.onDefocus();
        mDesktopPresenter.mDesktopView.onPause();
        mDesktopPresenter.mDesktopView.removePageTransitionPreview(false);
        DesktopPresenter.enableWidgetAutoAdvance(false);
    }

    @Override
    public void onResume() {
        // Scene touch is enabled only after loading, matching the constructor's disableTouch; view
        // and stage touch are enabled either way.
        if (mDesktopModel.isLoaded()) {
            mScene.enableTouch();
        }
        setTouchEnabled(true);
        mDesktopPresenter.onResume();
        mDesktopPresenter.updateTopComponentsVisibility(mTransferView.isInTransfer(),
                mTransferView.isCancellable());
        mStage.mStagePresenter.onResume();
    }

    private void setTouchEnabled(boolean touchEnabled) {
        // The desktop view and the stage view always switch touch together.
        mDesktopView.setTouchEnabled(touchEnabled);
        mStage.mStageView.setTouchEnabled(touchEnabled);
    }

    @Override
    public boolean onBackButtonPressed() {
        return mDesktopPresenter.backButtonPressed();
    }

    @Override
    public void onDetach() {
        // Unlike onDestroy, this removes the button from its container and its task from the
        // scene, so onActivityCreated builds a new one. The widget runnable is dequeued, but its
        // field is kept for the next onActivityCreated.
        if (mCuiFabView != null) {
            mScene.removeTask(mCuiFabAnimation);
            mContainerView.removeChild(mCuiFabView);
            mCuiFabView = null;
        }
        if (mDesktopView != null) {
            mDesktopView.onDetach();
        }
        mStage.onDetach();
        if (mOnModelLoadedRunnableStartAppWidgetListener != null) {
            mDesktopModel.removeOnLoadedRunnable(mOnModelLoadedRunnableStartAppWidgetListener);
        }
    }

    /**
     * Helper class that tracks whether notify app visibility intents should be sent.
     */
    public static final class ItemLocationManager {
        /** The desktop presenter. */
        DesktopPresenter mDesktopPresenter;

        /** The stage presenter. */
        StagePresenter mStagePresenter;

        /** True if send visibility intent has been sent. */
        boolean mHasShownAssist = false;

        /** True if desktop has window focus. */
        boolean mDesktopViewHasFocus = false;

        /**
         * Used only to send the broadcasts.
         */
        private final Context mContext;

        /**
         * Creates an item location manager.
         * @param context The context to use.
         */
        public ItemLocationManager(Context context) {
            mContext = context;
        }

        /**
         * Sends intent to Assist about that user is interacting as side effect.
         * @param isUserInteracting {@code true} if user is interacting.
         */
        public void setUserInteracting(boolean isUserInteracting) {
            // Does nothing until the constructor has set both presenter fields.
            if (mDesktopPresenter == null || mStagePresenter == null) {
                return;
            }
            if (isUserInteracting) {
                // The hidden broadcast goes out only if the visible one was sent, and the flag is
                // then cleared, so repeated interaction sends it once.
                if (mHasShownAssist) {
                    Intent disableCardIntent =
                            new Intent("com.velnenor.home.intent.action.NOTIFY_APP_VISIBILITY");
                    disableCardIntent.putExtra(
                            "com.velnenor.home.intent.extra.VISIBLE_ON_DESKTOP_PAGE",
                            false);
                    sendIntentToAssist(disableCardIntent);
                    mHasShownAssist = false;
                }
            } else {
                // Not interacting tries to send the visible broadcast, subject to that method's
                // own checks.
                sendVisibleIntentToAssist();
            }
        }

        /**
         * Sends at most once until mHasShownAssist is cleared, and only while the desktop view has
         * focus and neither presenter reports interaction.
         */
        final void sendVisibleIntentToAssist() {
            final boolean isUserInteracting = mDesktopPresenter.isUserInteracting()
                    || mStagePresenter.isUserInteracting();
            if (mHasShownAssist || !mDesktopViewHasFocus || isUserInteracting) {
                return;
            }
            // Scans the current page for the first item whose package and class match the two
            // strings below. With no page, no match, or a match that is not visible, nothing is
            // sent.
            PageView currentPage = mDesktopPresenter.mDesktopView.getCurrentPageView();
            PageItemView assistPageItemView = null;
            if (currentPage != null) {
                for (PageItemView pageItemView
                        : currentPage.mPageItems.getTypedIterator()) {
                    Item item = pageItemView.mItem;
                    if ("com.velnenor.assist".equals(item.getPackageName())
                            && "com.velnenor.assist.widget.IntroductionWidget".equals(
                            item.getClassName())) {
                        assistPageItemView = pageItemView;
                        break;
                    }
                }
            }
            if (assistPageItemView == null) {
                return;
            }

            if (!assistPageItemView.isVisible()) {
                return;
            }

            ItemLocation location = assistPageItemView.mItem.mLocation;
            // A visible match must have a location; a null location throws NullPointerException
            // with this message.
            if (location == null) {
                throw new NullPointerException("Location must be set if the item is visible");
            }
            // The broadcast carries the widget's screen bounds, its column and row span (for
            // example 4 and 2 for a widget spanning four columns and two rows), and the visible
            // flag.
            Intent intent = new Intent("com.velnenor.home.intent.action.NOTIFY_APP_VISIBILITY");
            intent.putExtra("com.velnenor.home.intent.extra.SCREEN_BOUNDS",
                    assistPageItemView.getScreenBounds());
            intent.putExtra("com.velnenor.home.intent.extra.COLUMN_SPAN",
                    location.grid.colSpan);
            intent.putExtra("com.velnenor.home.intent.extra.ROW_SPAN", location.grid.rowSpan);
            intent.putExtra("com.velnenor.home.intent.extra.VISIBLE_ON_DESKTOP_PAGE", true);
            sendIntentToAssist(intent);
            mHasShownAssist = true;
        }

        /**
         * Resets the visibility state and sends the visibility intent again if needed.
         */
        private void resendVisibleIntentToAssist() {
            // Clearing the flag lets the visible broadcast go out again even if it was already
            // sent.
            mHasShownAssist = false;
            sendVisibleIntentToAssist();
        }

        private void sendIntentToAssist(Intent intent) {
            // Addressed to one package and delivered only to receivers holding the named
            // permission, as sendBroadcast does with a receiver permission.
            intent.setPackage("com.velnenor.assist");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.sendBroadcast(intent,
                    "com.velnenor.home.permission.XPERIA_ASSIST_INTEGRATION");
        }
    }

    /**
     * Focusable placeholder that the desktop places in layout. A keyboard focus event with key 2
     * asks the presenter to open the menu at (0, 0) if allowed.
     */
    private final class CuiFocusComponent extends Component implements
            KeyboardFocusManager.Focusable {

        public CuiFocusComponent(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onKeyboardFocusEvent(KeyboardFocusManager keyboardFocusManager, int key,
                Component other, int action) {
            if (key == 2) {
                mDesktopPresenter.openCuiMenuIfIsAllowed(0, 0);
            }
            // Every event is reported as handled, not only key 2.
            return true;
        }
    }
}
