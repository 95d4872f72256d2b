package com.velnenor.home.desktop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Size;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.desktop.preview.CropInfo;
import com.velnenor.home.desktop.preview.DesktopWallpaperPreviewView;
import com.velnenor.home.desktop.preview.LockScreenWallpaperPreviewView;
import com.velnenor.home.desktop.preview.WallpaperPreviewView;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.view.DesktopCellSizeCalculator;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.settings.UserSettings.PageTransition;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.ui.Point3D;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * The desktop view with pages.
 */
public final class DesktopView extends PageViewGroup
        implements Scene.Touchable.Dispatcher, GestureDetector.GestureEventListener, PageViewSelectionListener {
    /**
     * Current level of zoom (how close the user sees grid items and other components).
     */
    public enum DesktopZoomLevel {
        /**
         * Normal grid page view mode.
         */
        NORMAL,

        /**
         * Low grid page view mode.
         */
        LOW,

        /**
         * High grid page view mode.
         */
        HIGH,

        /**
         * One wallpaper being cropped view mode.
         */
        ONE_WALLPAPER_CROP_PREVIEW,

        /**
         * Start position for the enter animation of the one wallpaper being cropped view mode.
         */
        ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START,

        /**
         * One wallpaper view mode.
         */
        ONE_WALLPAPER_PREVIEW,

        /**
         * Two wallpapers view mode.
         */
        TWO_WALLPAPERS_PREVIEW,

        /**
         * Start position for the exit animation of the two wallpapers view mode.
         */
        TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START,

        /**
         * Start position for the enter animation of the one wallpaper view mode.
         */
        ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START,

        /**
         * Start position for the enter animation of the two wallpapers view mode.
         */
        TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START
    }

    /**
     * Listener that gets notified of changes related to the focus of this view.
     */
    public interface DesktopFocusListener {
        /**
         * Called when the view gains or loses focus.
         *
         * @param focused true if the view has focus.
         */
        void onFocusChange(boolean focused);
    }

    /**
     * Implement this and pass as argument to the
     * {@link com.velnenor.home.desktop.DesktopView#runDeletePageAnimation} method to be notified
     * when the animation is finished.
     */
    public interface DeletePageAnimationFinishedListener {

        /**
         * Notifies that the delete page animation is finished.
         */
        void onAnimationFinished();
    }

    /**
     * Listener that gets notified when a PageItemView has been added to a PageView.
     */
    public interface DesktopItemViewChangeListener {
        /**
         * Called when a PageItemView has been added to the desktop and can be mutated.
         * @param itemView The added PageItemView.
         */
        void onPageItemViewAdded(PageItemView itemView);
    }

    /**
     * Listener that gets notified of the zoom animations.
     */
    public interface ZoomListener {

        /**
         * Called when the zoom animation has started.
         * @param flags
         *     the current animation flags.
         */
        void onZoomStarted(int flags);

        /**
         * Called when the zoom animation is updated.
         * @param progress
         *     Current progress of the zoom animation.
         * @param flags
         *     the current animation flags.
         */
        void onZoomUpdated(float progress, int flags);

        /**
         * Called when the zoom animation has ended.
         * @param flags
         *     the current animation flags.
         */
        void onZoomFinished(int flags);
    }

    /**
     * Listeners that are notified for touches.
     */
    final ArrayList<DesktopViewTouchListener> mTouchListeners = new ArrayList<DesktopViewTouchListener>();

    /**
     * Listeners that are notified when a page view is selected.
     */
    final List<PageViewSelectionListener> mSelectionListeners = new ArrayList<PageViewSelectionListener>();

    /**
     * Animation for deleting a page.
     */
    private final class DeletePageAnimation extends AnimationSet {
        /**
         * Create new DeletePageAnimation.
         * @param pageViewToDelete The page to delete.
         */
        public DeletePageAnimation(final PageView pageViewToDelete) {
            ComponentAnimation removePageAnim = new ComponentAnimation(pageViewToDelete.mContent,
                    300);
            removePageAnim.setZ(0, mAddPageAnimationZ);
            removePageAnim.setDescendantAlpha(1, 0);
            removePageAnim.setInvisibleOnEnd(true);
            removePageAnim.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
            removePageAnim.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(final Animation animation) {
                    // setInvisibleOnEnd hides the content. Restoring z and alpha here, and making
                    // it visible again in runDeletePageAnimation, leaves the view reusable in its
                    // normal state.
                    pageViewToDelete.mContent.setZ(0);
                    pageViewToDelete.mContent.setDescendantAlpha(1.0f);
                }
            });
            addAnimation(removePageAnim);

            final int pagePosition = pageViewToDelete.mPosition;
            boolean shouldMovePages = pagePosition == mRightmostAdapterPage
                    || pagePosition == mLeftmostAdapterPage;
            if (!shouldMovePages) {
                Animation shiftAnim = new Animation(300, 100) {
                    @Override
                    public void onUpdate(final float runProgress, final float totalProgress) {
                        // The loop turns absolute positions into child indices by subtracting the
                        // leftmost page position. For example, with a left expand page at -1,
                        // deleting position 2 shifts children 4 up to the last child, each by up
                        // to one page to the left.
                        for (int i = pagePosition + 1 - getLeftmostPagePosition(),
                            n = getRightmostPagePosition() - getLeftmostPagePosition();
                            i <= n; i++) {
                            PageView pageViewToMove = mPages.getChild(i);
                            pageViewToMove.mPositionOffset = -runProgress;
                        }
                        updateFromTouch(false);
                    }

                    @Override
                    public void onFinish() {
                        // Offsets are cleared on finish so that pages do not stay shifted once the
                        // animation is done.
                        for (int i = pagePosition + 1 - getLeftmostPagePosition(),
                            n = getRightmostPagePosition() - getLeftmostPagePosition();
                            i <= n; i++) {
                            PageView pageViewToMove = mPages.getChild(i);
                            pageViewToMove.mPositionOffset = 0;
                        }
                    }
                };
                shiftAnim.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
                addAnimation(shiftAnim);
            } else {
                float pageForCurrentPage = getScrollPosition();
                int currentPageToGoTo = getCurrentPagePosition();
                // Deleting an edge page moves no pages. Instead the view scrolls off the page
                // being deleted. For example, with pages 0..3, deleting 3 while at 3 scrolls to 2,
                // and deleting 0 while at 0 scrolls to 1. The animation is added only when one is
                // returned.
                if (pagePosition == mRightmostAdapterPage
                    && pageForCurrentPage > mRightmostAdapterPage - 1) {
                    currentPageToGoTo = mRightmostAdapterPage - 1;
                } else if (pagePosition == mLeftmostAdapterPage
                    && pageForCurrentPage < mLeftmostAdapterPage + 1) {
                    currentPageToGoTo = mLeftmostAdapterPage + 1;
                }
                Animation anim = createSetCurrentPageAnimation(currentPageToGoTo,
                        500);
                if (anim != null) {
                    addAnimation(anim);
                }
            }
        }
    }

    /**
     * Listener for horizontal scrolling between pages.
     */
    private final class ScrollListener extends ListTouchHelper.Listener.Adapter {
        /**
         * The current page is captured in onMoveStarted, so onStop compares against the page the
         * drag started from.
         */
        int mCurrentPage = Integer.MIN_VALUE;

        @Override
        public void onMoveStarted() {
            notifyInteractionStart();
            cancelPreviewTransitionAnimation();
            mScene.cancelTouch(mScrollableContent);
            mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
            mCurrentPage = getCurrentPagePosition();
            if (mCurrentZoomLevel == DesktopZoomLevel.NORMAL
                    && mCurrentPageTransition != PageTransition.FLAT) {
                showScrollBackplate();
            }
        }

        @Override
        public void onMove(final float position) {
            if (position != mScrollPosition) {
                setScrollPosition(position);
                updateFromTouch(false);
                // The backplate is only wanted while scrolling at NORMAL zoom; at any other zoom
                // it is hidden quickly.
                if (mScrollBackplateVisible && mCurrentZoomLevel != DesktopZoomLevel.NORMAL) {
                    hideScrollBackplate(50);
                }
            }
        }

        @Override
        public void onStop() {
            Accessibility accessibility = mScene.getAccessibility();
            int page = getCurrentPagePosition();
            if (accessibility.isEnabled()
                    && mCurrentPage != page) {
                if (isExpandBoundsPage(page)) {
                    // The add-page expand bounds page gets its own announcement instead of a page
                    // number.
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mScene.getContext().getString(R.string.home_accessibility_desktop_new_pane_add_button_txt));
                } else {
                    // Pages are numbered from the leftmost adapter page plus one. For example,
                    // with leftmost -1, page 1 is announced as 3.
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            String.format(
                                    mScene.getContext().getString(R.string.home_accessibility_desktop_pane_switched),
                                    Math.abs(page - mLeftmostAdapterPage) + 1,
                                    getPageCount()));
                }
            }
            if (mScrollBackplateVisible) {
                hideScrollBackplate(400);
            }
            mCurrentPage = page;
            notifyInteractionEnd();
        }
    }

    /**
     * Progress bar view.
     */
    private ViewWrapper mProgressBarView;

    /**
     * The view for the wallpaper.
     */
    DesktopWallpaperPreviewView mDesktopWallpaperPreviewView;

    /**
     * The view for the lock screen wallpaper.
     */
    LockScreenWallpaperPreviewView mLockScreenWallpaperPreviewView;

    /**
     * Receiver for desktop focus changes.
     */
    DesktopFocusListener mDesktopFocusListener;

    /**
     * The page indicator view.
     */
    protected DesktopPageIndicatorView mPageIndicatorView;

    /**
     * Listener that gets notified when select home page button is clicked.
     */
    SelectHomePageListener mSelectHomePageListener;

    /**
     * Listener for delete page button clicked.
     */
    DeletePageListener mDeletePageListener;

    /**
     * Listener that gets notified when a PageItemView has been added.
     */
    DesktopItemViewChangeListener mItemViewChangeListener;

    /**
     * The StageView with Stage items.
     */
    StageView mStageView;

    /**
     * Animation for the preview transition.
     */
    Animation mPreviewTransitionAnimation;

    /**
     * The page position that we started the preview transition.
     */
    int mPreviewTransitionStartPosition;

    /**
     * The z value applied for the add page animation.
     */
    float mAddPageAnimationZ;

    /**
     * True when the left expand bounds page is enabled and should be created.
     */
    boolean mEnableExpandLeftBoundPage = false;

    /**
     * True when the right expand bounds page is enabled and should be created.
     */
    boolean mEnableExpandRightBoundPage = false;

    /**
     * True when the home button and delete button should be created.
     */
    boolean mEnableEditButtons = false;

    /**
     * True when the backplate should be created.
     */
    boolean mEnableBackplate = false;

    /**
     * True when the grid dividers should be created.
     */
    private boolean mEnableGridDividers = false;

    /**
     * Zoom positions by zoom level.
     */
    private final EnumMap<DesktopView.DesktopZoomLevel, Point3D> mZoomPositions = new EnumMap<DesktopZoomLevel, Point3D>(DesktopZoomLevel.class);

    /**
     * Current animation flags used by zoom animation.
     */
    private int mAnimationFlags = 0;

    /**
     * Current zoom level.
     */
    DesktopZoomLevel mCurrentZoomLevel = DesktopZoomLevel.NORMAL;

    /**
     * Current zoom level for portrait layout.
     */
    DesktopZoomLevel mPortraitZoomLevel = DesktopZoomLevel.NORMAL;

    /**
     * Current zoom level for landscape layout.
     */
    DesktopZoomLevel mLandscapeZoomLevel = DesktopZoomLevel.NORMAL;

    /**
     * Offset from top to place the backplate.
     */
    private int mBackplateTopOffset;

    /**
     * Padding between page and backplate.
     */
    private int mBackplatePadding;

    /**
     * Multiplier for how much height the current page should use of the height it normally
     * should when zoomed out.
     */
    private float mBackplateHeightScaleFactor;

    /**
     * Vertical offset from scrollable content to page indicator.
     */
    private float mPageIndicatorOffset;

    private final EnumMap<UserSettings.PageTransition, DesktopPageTransition> mTransitions =
            new EnumMap<UserSettings.PageTransition, DesktopPageTransition>(
                    UserSettings.PageTransition.class);

    UserSettings.PageTransition mCurrentPageTransition;

    private UserSettings.PageTransition mPreviewPageTransition;

    /**
     * If true will animate backwards, otherwise it will animate forwards when performing the preview
     * transition.
     */
    boolean mPreviewTransitionDirectionBack = false;

    /**
     * True if the scroll backplate is shown.
     */
    boolean mScrollBackplateVisible = false;

    /**
     * If {@link #mGrid} is specified, this can be used to check whether zoom positions have been
     * set up, see {@link #mZoomPositions}.
     */
    private boolean mZoomPositionsSetup = false;

    /**
     * Animation fading the scrollable content.
     */
    private ComponentAnimation mFadeScrollableContentAnimation;

    /**
     * Animation fading the lock screen wallpaper preview.
     */
    private ComponentAnimation mFadeLockScreenAnimation;

    /**
     * Space to leave to the left of the grid in landscape.
     */
    private float mLeftGridMargin;

    /**
     * Start position for lock screen preview when doing anim from zoom levels.
     */
    private Point3D mZoomAnimLockScreenPreviewStartPos;

    /**
     * End position for lock screen preview when doing anim from zoom levels.
     */
    private Point3D mZoomAnimLockScreenPreviewEndPos;

    /**
     * Start position for animating when zooming.
     */
    private Point3D mZoomAnimStartPos;

    /**
     * End position for animating when zooming.
     */
    private Point3D mZoomAnimEndPos;

    /**
     * The {@link PageView} that is currently being deleted.
     */
    PageView mPageViewToDelete;

    /**
     * Fraction of the screen width per page when not zoomed.
     */
    float mScreenFractionPerPageModifier;

    /**
     * Fraction of the screen width per page when zoomed.
     */
    float mZoomedScreenFractionPerPageModifier;

    /**
     * Distance in pages from the scroll position within which a page is on screen when not
     * zoomed.
     */
    float mVisibleDistancePerPageModifier;

    /**
     * Distance in pages from the scroll position within which a page is on screen when zoomed.
     */
    float mZoomedVisibleDistancePerPageModifier;

    /**
     * True if the desktop is touch enabled.
     */
    private boolean mTouchEnabled;

    /**
     * True if the desktop is drag enabled (scrolling and swipe up).
     */
    private boolean mDragEnabled;

    /**
     * Property indicating whether it's allowed to delete pages containing items.
     */
    private final boolean mAllowDeletionOfPagesContainingItems;

    /**
     * Zoom listener.
     */
    private final ZoomListener mZoomListener;

    /**
     * True if page buttons should be faded in the zoomed screen.
     */
    final boolean mFadePageButtons;

    /**
     * Touch area behind the pages that forwards clicks and long presses to the touch listeners.
     */
    private final PageViewTouchArea mPageViewTouchArea;

    /**
     * The frame is capable of showing resizable arrows around pageitem so user can resize widget.
     */
    final ResizableFrame mResizableFrame;

    /**
     * Detects up(and optionally down) swipe gestures on desktop (done also during item resize).
     */
    public final DownUpSwipeGestureDetector mDownUpSwipeGestureDetector;

    /**
     * Gets notified when touch is consumed by pages (like starting drag on a widget capable of
     * scrolling).
     */
    private final DesktopTouchConsumedHandler mTouchConsumedHandler;

    /**
     * The settings.
     */
    private final UserSettings mUserSettings;

    /**
     * Listener of setting changes.
     */
    private final UserSettings.UserSettingsListener mUserSettingsListener =
            new UserSettings.UserSettingsListener() {

                @Override
                public void onResourcesChanged() {
                    // do nothing
                }

                @Override
                public void onShowLabelsInStageChanged() {
                    // do nothing
                }

                @Override
                public void onAutoArrangeItemsChanged() {
                    // do nothing
                }

                @Override
                public void onIconScalingChanged() {
                    // do nothing
                }

                @Override
                public void onAllowRotateChanged() {
                    // do nothing
                }

                @Override
                public void onIconBackPlateChanged() {
                    // do nothing
                }

                @Override
                public void onIconPackChanged() {
                    // do nothing
                }

                @Override
                public void onPageTransitionChanged(final PageTransition pageTransition) {
                    // The pages are reset to the neutral transform before switching, so the new
                    // transition does not start from the rotations and offsets of the old one.
                    resetPageTransition();
                    mCurrentPageTransition = pageTransition;
                }

                @Override
                public void onIconSizeChanged() {
                    // do nothing
                }

                @Override
                public void onHideAppTrayIconChanged(boolean hidden) {
                    // do nothing
                }

                @Override
                public void onGridSizeChanged() {
                    // do nothing
                }

                @Override
                public void onUserSettingsLoaded() {
                    // do nothing
                }

                @Override
                public void onOnlineSuggestionsStatusChanged(boolean enabled) {
                    // do nothing
                }

                @Override
                public void onGoogleNowPageOnDesktopChanged(boolean enabled, boolean resolvedInstantMode) {
                    // do nothing
                }
            };

    /**
     * Creates a new desktop.
     */
    public DesktopView(final Scene scene,
            final Grid grid,
            final UserSettings settings,
            final DesktopTouchConsumedHandler desktopTouchConsumedHandler,
            final ZoomListener buttonHandler,
            final DownUpSwipeGestureDetector downUpSwipeGestureDetector) {
        super(scene, grid);
        setId(R.id.desktop);
        setName("DesktopView");
        set3dRenderingEnabled();
        Resources res = scene.getContext().getResources();
        mAllowDeletionOfPagesContainingItems = true;
        // Touch starts disabled and needs setTouchEnabled(true) before any events are handled.
        mTouchEnabled = false;
        mDragEnabled = true;
        mZoomListener = buttonHandler;

        mFadePageButtons = res.getBoolean(R.bool.desktop_zoomed_screen_fade_page_buttons);

        mPageViewTouchArea = new PageViewTouchArea(getScene());
        mPageViewTouchArea.setTouchListener(new PageViewTouchAreaListener() {

            @Override
            public void onSecondaryClick(final float x, final float y) {
                for (DesktopViewTouchListener listener : mTouchListeners) {
                    listener.onSecondaryClick(x, y);
                }
            }

            @Override
            public boolean onLongPress() {
                for (DesktopViewTouchListener listener : mTouchListeners) {
                    listener.onLongPress();
                }
                // A long press is always reported as consumed, even when no listeners are
                // registered.
                return true;
            }

            @Override
            public void onClick(final float x, final float y) {
                for (DesktopViewTouchListener listener : mTouchListeners) {
                    listener.onClick(x, y);
                }
            }

            @Override
            public boolean onDoubleClick() {
                boolean consumed = false;
                for (DesktopViewTouchListener listener : mTouchListeners) {
                    // Every listener is called, since |= does not short-circuit. The double click
                    // counts as consumed if any listener consumed it.
                    consumed |= listener.onDoubleClick();
                }
                return consumed;
            }
        });
        mPageViewTouchArea.setName("Page view backplate");
        mPageViewTouchArea.setTrackTouchFromOutside(true);
        // The touch area is child 0, so it lies behind everything added later.
        addChildAt(0, mPageViewTouchArea);

        mResizableFrame = new ResizableFrame(scene, grid);
        mResizableFrame.setVisible(false);

        mScrollGestureDetector = new GestureDetector(scene.getContext());
        mScrollGestureDetector.setVerticalDraggingEnabled();
        mScrollGestureDetector.setGestureEventListener(this);
        mScrollController = new ListTouchHelper(scene.getContext(),
                getScene().getScheduler());
        setupHorizontalScrollController(mScrollController);
        mScrollListener = new ScrollListener();
        mScrollController.addListener(mScrollListener);
        mScrollGestureDetector.addGestureListener(mScrollController);
        // An unbounded culling area means the scrollable content is never culled.
        mScrollableContent.setCullingArea(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        mDownUpSwipeGestureDetector = downUpSwipeGestureDetector;
        mDownUpSwipeGestureDetector.setUpSwipeEnabled(UserSettings.shouldHideApptrayIcon());
        mTouchConsumedHandler = desktopTouchConsumedHandler;

        // Resource values such as mLeftGridMargin have to be loaded before the zoom positions are
        // computed from them.
        updateResourceValues();

        setupZoomPositions();

        mUserSettings = settings;
        mUserSettings.addUserSettingsListener(mUserSettingsListener);

        mCurrentPageTransition = UserSettings.getPageTransition();
        mPreviewPageTransition = null;

        mTransitions.put(PageTransition.CONCAVE, new PageTransitionConcave(DesktopView.this));
        mTransitions.put(PageTransition.CONVEX, new PageTransitionConvex(DesktopView.this));
        mTransitions.put(PageTransition.FLAT, new PageTransitionFlat(DesktopView.this));
        mTransitions.put(PageTransition.FLOW, new PageTransitionFlow(DesktopView.this));
        mTransitions.put(PageTransition.WINDMILL, new PageTransitionWindmill(DesktopView.this));
    }

    /**
     * Shows progress bar.
     */
    public void showProgressBar() {
        if (mProgressBarView == null) {
            ProgressBar progressBar = new ProgressBar(mScene.getContext());
            progressBar.setIndeterminate(true);
            ViewWrapper progressBarView = new ViewWrapper(mScene, progressBar);
            mProgressBarView = progressBarView;
            // The progress bar is added right after the touch area. A second call while it is
            // shown does nothing.
            addChildAfter(mPageViewTouchArea, progressBarView);
            Layouter.place(progressBarView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

    /**
     * Hides the progress bar.
     */
    public void hideProgressBar() {
        if (mProgressBarView != null) {
            // The area is invalidated before the bar is hidden and removed, so the region it
            // covered is redrawn.
            mScene.invalidateComponent(mProgressBarView);
            mProgressBarView.setVisible(false);
            removeChild(mProgressBarView);
            mProgressBarView = null;
        }
    }

    /**
     * Enables the cropping of the {@link DesktopWallpaperPreviewView}.
     */
    public void enableHomeScreenWallpaperPreviewCropping() {
        if (mDesktopWallpaperPreviewView != null) {
            mDesktopWallpaperPreviewView.enableCropping(true, false);
            // The saved scaling comes from the crop preview depth, converted back by the same
            // 163.2f * mDensity factor. Dragging is turned off so the pages cannot scroll during
            // cropping.
            mDesktopWallpaperPreviewView.saveViewScaling(LayoutUtils.getScalingFromZ(mScene.getContext(),
                    mZoomPositions.get(DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW).z * (163.2f * mDensity)));
            setDragEnabled(false);
        }
    }

    /**
     * Enables the cropping of the {@link LockScreenWallpaperPreviewView}.
     */
    public void enableLockScreenWallpaperPreviewCropping() {
        if (mLockScreenWallpaperPreviewView != null) {
            mLockScreenWallpaperPreviewView.enableCropping(true, false);
            mLockScreenWallpaperPreviewView.saveViewScaling(LayoutUtils.getScalingFromZ(mScene.getContext(),
                    mZoomPositions.get(DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW).z * (163.2f * mDensity)));
            setDragEnabled(false);
        }
    }

    /**
     * Locks or unlocks the cropping of the wallpaper previews.
     *
     * @param lock
     *         lock if true
     */
    public void lockWallpaperPreviewCropping(boolean lock) {
        if (mDesktopWallpaperPreviewView != null) {
            mDesktopWallpaperPreviewView.enableCropping(!lock, false);
        }
        if (mLockScreenWallpaperPreviewView != null) {
            mLockScreenWallpaperPreviewView.enableCropping(!lock, false);
        }
    }

    /**
     * Asks the {@link DesktopView} for the {@link CropInfo} from
     * {@link DesktopWallpaperPreviewView}.
     *
     * @return The {@link CropInfo} for the {@link DesktopWallpaperPreviewView}.
     *         Null if one does not exist.
     */
    public CropInfo getHomeScreenWallpaperPreviewCropInfo() {
        if (mDesktopWallpaperPreviewView != null) {
            return mDesktopWallpaperPreviewView.getCropInfo();
        }
        return null;
    }

    public int getHomeScreenWallpaperPreviewRotation() {
        if (mDesktopWallpaperPreviewView != null) {
            return mDesktopWallpaperPreviewView.mWallpaperImage.mDegreesRotation;
        }
        return 0;
    }

    public int getLockScreenWallpaperPreviewRotation() {
        if (mLockScreenWallpaperPreviewView != null) {
            return mLockScreenWallpaperPreviewView.mWallpaperImage.mDegreesRotation;
        }
        return 0;
    }

    private void updateResourceValues() {

        Resources res = mScene.getContext().getResources();
        TypedValue typedValue = new TypedValue();

        // These entries are read with getFloat, so they must be stored as plain float resources,
        // not dimensions.
        res.getValue(R.dimen.desktop_screen_fraction_per_page_modifier, typedValue, true);
        mScreenFractionPerPageModifier = typedValue.getFloat();

        typedValue = new TypedValue();
        res.getValue(R.dimen.desktop_zoomed_screen_fraction_per_page_modifier, typedValue, true);
        mZoomedScreenFractionPerPageModifier = typedValue.getFloat();

        typedValue = new TypedValue();
        res.getValue(R.dimen.desktop_visible_distance_per_page_modifier, typedValue, true);
        mVisibleDistancePerPageModifier = typedValue.getFloat();

        typedValue = new TypedValue();
        res.getValue(R.dimen.desktop_zoomed_visible_distance_per_page_modifier, typedValue, true);
        mZoomedVisibleDistancePerPageModifier = typedValue.getFloat();

        mBackplateTopOffset = res.getDimensionPixelSize(R.dimen.desktop_backplate_top_offset);
        mBackplatePadding = res.getDimensionPixelSize(R.dimen.desktop_backplate_padding);

        typedValue = new TypedValue();
        res.getValue(R.dimen.desktop_backplate_height_scale_factor, typedValue, true);
        mBackplateHeightScaleFactor = typedValue.getFloat();

        typedValue = new TypedValue();
        res.getValue(R.dimen.desktop_page_indicator_vertical_offset, typedValue, true);
        mPageIndicatorOffset = typedValue.getFloat();

        mAddPageAnimationZ = res.getDimension(R.dimen.desktop_add_page_animation_z);

        mLeftGridMargin = mScene.getContext().getResources().getDimension(R.dimen.desktop_grid_left_margin);
    }

    @Override
    public void updateConfiguration(final Grid grid) {
        super.updateConfiguration(grid);
        updateResourceValues();

        // The frame is detached before it gets the new grid, so it is not left attached to an item
        // laid out for the old grid.
        mResizableFrame.detach();
        mResizableFrame.mGrid = grid;

        // destroy all grid dividers and create new ones as needed
        if (mEnableGridDividers) {
            updatePreviewGridDividers();
        }
    }

    @Override
    public void onDestroy() {
        if (mScrollController != null) {
            mScrollController.clearListeners();
            mScrollGestureDetector.setGestureEventListener(null);
        }
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        super.onDestroy();
    }

    @Override
    public void onAddedTo() {
        layoutDesktop(true);
    }

    @Override
    public void onSceneSizeChanged(final Scene scene, final int width, final int height,
            final int prevWidth, final int prevHeight) {
        // The layout is redone before super so the new size is in place. The zoom level for the
        // new orientation is applied after.
        layoutDesktop(true);
        super.onSceneSizeChanged(scene, width, height, prevWidth, prevHeight);
        setZoomLevel(LayoutUtils.isLandscapeScene(scene) ? mLandscapeZoomLevel : mPortraitZoomLevel, false);
    }

    @Override
    public void onFocus() {
        super.onFocus();
        if (mDesktopFocusListener != null) {
            mDesktopFocusListener.onFocusChange(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideResizableFrame();
    }

    @Override
    public void onDefocus() {
        super.onDefocus();
        if (mDesktopFocusListener != null) {
            mDesktopFocusListener.onFocusChange(false);
        }
    }

    /**
     * Sets the page indicator view.
     *
     * @param indicator The page indicator view.
     */
    public void setPageIndicatorView(final DesktopPageIndicatorView indicator) {
        mPageIndicatorView = indicator;
        addChild(indicator);
    }

    /**
     * Sets the size/position of this and children.
     *
     * @param forceZoomSetup If true the zoom positions are always set up again.
     */
    public void layoutDesktop(final boolean forceZoomSetup) {
        if (mGrid ==  null) {
            return;
        }
        setSizeToParent();

        setScrollableContentSize(mGrid.mCellWidth * mGrid.mCols, mGrid.mCellHeight * mGrid.mRows);

        if (!mZoomPositionsSetup || forceZoomSetup) {
            setupZoomPositions();
        }

        adjustHorizontalScrollSpeed(mScrollController);

        // A zoom still running when the layout changes is jumped straight to its target and
        // removed. Otherwise its stale interpolation would overwrite the positions recomputed here
        // for the new size.
        if (mZoomTask.isAdded()) {
            float newZoom = mZoomTask.getDynamics().getTarget();
            onZoomUpdated(newZoom);
            onZoomFinished(newZoom);
            mScene.removeTask(mZoomTask);
        }

        updateZoomPositions();
        updatePagePosition();
        updateWallpaperStagePreview();

        // Reposition the progress bar
        if (mProgressBarView != null) {
            Layouter.place(mProgressBarView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }

        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(mPageIndicatorView, 0.5f, 1.0f + mPageIndicatorOffset, this, 0.5f, 1.0f);
        } else {
            Layouter.place(mPageIndicatorView, 0.5f, 1.0f + mPageIndicatorOffset, this, 0.5f, 1.0f,
                    2);
            // In portrait the indicator also sits above the stage, so mStageView must be set
            // before layout. mPageIndicatorView is needed in both orientations.
            mPageIndicatorView.move(0.0f, -mStageView.getHeight());
        }
    }

    /**
     * Updates the grid position and zoom values.
     */
    private void updateZoomPositions() {
        Point3D position = mZoomPositions.get(mCurrentZoomLevel);
        setGridHorizontalPosition(position.x);
        setGridVerticalPosition(position.y);
        mZoomPosition = position.z;
    }

    /**
     * Setup zoom levels from grid settings.
     */
    private void setupZoomPositions() {
        if (mGrid == null) {
            return;
        }

        mZoomPositions.put(DesktopZoomLevel.NORMAL, getContentPosition());
        mZoomPositions.put(DesktopZoomLevel.LOW, getLowZoomPosition());
        mZoomPositions.put(DesktopZoomLevel.HIGH, getHighZoomPosition());

        mZoomPositions.put(DesktopZoomLevel.ONE_WALLPAPER_PREVIEW, getOneWallpaperPreviewZoomPositions(1.0f));
        // The home screen preview in the two-wallpaper modes is shifted a quarter width right,
        // leaving the left half for the lock screen preview. The exit start position uses no
        // shift.
        mZoomPositions.put(DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW, getTwoWallpaperPreviewsZoomPositions(1.0f, getWidth() / 4.0f));
        mZoomPositions.put(DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START, getTwoWallpaperPreviewsZoomPositions(0.5f, getWidth() / 4.0f));
        mZoomPositions.put(DesktopZoomLevel.ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START, getOneWallpaperPreviewZoomPositions(0.5f));
        mZoomPositions.put(DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START, getTwoWallpaperPreviewsZoomPositions(1.0f, 0.0f));

        int wallpaperButtonSpace = mScene.getContext().getResources().getDimensionPixelSize(R.dimen.cui_wallpaper_button_container_height);
        // The crop preview uses a top offset of 1/64 of the height, reserves the wallpaper button
        // container at the bottom and omits the preview margins. This gives it more room than the
        // plain one-wallpaper preview.
        mZoomPositions.put(DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW, getOneWallpaperPreviewZoomPositions(1.0f, getHeight() / 64.0f, wallpaperButtonSpace, false));
        mZoomPositions.put(DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START, getOneWallpaperPreviewZoomPositions(0.8f));

        updateZoomPositions();
        mZoomPositionsSetup = true;
    }

    /**
     * Gets the low zoom position.
     */
    private Point3D getLowZoomPosition() {
        TypedValue typedValue = new TypedValue();
        Resources res = getScene().getContext().getResources();

        res.getValue(R.dimen.desktop_low_zoom_depth, typedValue, true);
        float z = typedValue.getFloat();
        float x = res.getDimension(R.dimen.desktop_low_zoom_horizontal_position) + DisplayData.getXoffset();
        float y = res.getDimension(R.dimen.desktop_low_zoom_vertical_position) + DisplayData.getYoffset();

        return new Point3D(x, y, z);
    }

    private Point3D getOneWallpaperPreviewZoomPositions(float anchor) {
        return getOneWallpaperPreviewZoomPositions(anchor, 0, getScene().getContext().getResources().getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper), true);
    }

    private Point3D getOneWallpaperPreviewZoomPositions(float anchor, float topOffset, int bottomOffset, boolean includeWallpaperMargins) {
        // Calculate the correct position and scaling.
        Context context = mScene.getContext();

        SizeF layoutSpace = getWallpaperPreviewLayoutSpace(bottomOffset + Math.round(topOffset));

        Size size = WallpaperPreviewView.getSize(context, includeWallpaperMargins);
        int wallpaperMargin = context.getResources().getDimensionPixelSize(R.dimen.wallpaper_preview_padding);

        // The preview is fitted into the layout space minus the margin on both sides. With an
        // anchor below 1 it ends up smaller than the fit, as in the enter-animation start
        // positions (0.5 and 0.8).
        float scaling = Utils.calculateScalingToFit(size.getWidth(),
                size.getHeight(),
                layoutSpace.getWidth() - 2 * wallpaperMargin,
                layoutSpace.getHeight() - 2 * wallpaperMargin,
                false);

        //Use the anchor to scale between on screen and the final position.
        scaling *= anchor;

        float previewX = DisplayData.getXoffset();
        float previewScreenY = topOffset + getWallpaperPreviewScreenY(layoutSpace, size, scaling);
        // Values in mZoomPositions keep z divided by 163.2f * mDensity. Every consumer multiplies
        // by the same factor again (setLocationZ, saveViewScaling, the lock screen position), so
        // both sides must change together.
        float z = LayoutUtils.getZFromScaling(context, scaling) / (163.2f * mDensity);

        // x and y are stored divided by the scaling. For example, a screen y of 100 at scaling 0.5
        // is stored as 200.
        return new Point3D(previewX / scaling, previewScreenY / scaling, z);
    }

    /**
     * Get the {@link Point3D} where two wallpapers are shown.
     *
     * @param anchor
     *         factor applied to the scaling that fits the preview on screen.
     * @param extraOffsetX
     *         horizontal offset added to the preview position.
     * @return the {@link Point3D}
     */
    private Point3D getTwoWallpaperPreviewsZoomPositions(float anchor, float extraOffsetX) {
        Context context = mScene.getContext();
        Resources res = context.getResources();

        SizeF layoutSpace = getWallpaperPreviewLayoutSpace(res.getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper));

        Size size = WallpaperPreviewView.getSize(context, true);

        int wallpaperMargin = res.getDimensionPixelSize(R.dimen.wallpaper_preview_padding);

        float scaling = Utils.calculateScalingToFit(size.getWidth(),
                size.getHeight(),
                layoutSpace.getWidth() / 2.0f - 2 * wallpaperMargin,
                layoutSpace.getHeight() - 2 * wallpaperMargin,
                false);

        //Use the anchor to scale between on screen and the final position.
        scaling *= anchor;

        // Calculate the correct position and scaling.
        float previewX = DisplayData.getXoffset() + extraOffsetX;
        float previewScreenY = getWallpaperPreviewScreenY(layoutSpace, size, scaling);
        float z = LayoutUtils.getZFromScaling(context, scaling) / (163.2f * mDensity);

        return new Point3D(previewX / scaling, previewScreenY / scaling, z);
    }

    private SizeF getWallpaperPreviewLayoutSpace(int bottomMargin) {
        // Layout space is the scene minus the horizontal inset, and minus the bottom inset plus
        // the reserved bottom margin.
        float layoutSpaceWidth = mScene.getWidth() - DisplayData.getHorizontalInset();
        float layoutSpaceHeight = mScene.getHeight() - DisplayData.getBottomInset() - bottomMargin;
        return new SizeF(layoutSpaceWidth, layoutSpaceHeight);
    }

    private float getWallpaperPreviewScreenY(SizeF layoutSpace, Size size, float scaling) {
        // This centres the scaled preview on the page centre within the layout space. For example,
        // page height 1000, top offset 100, preview height 1200, scaling 0.5, layout height 1600
        // and view height 2000 give (500 + 100 - 600) * 0.5 + 800 - 1000 = -200.
        return (getPageHeight() / 2.0f + getPageTopOffset() - size.getHeight() / 2.0f) * scaling
                + layoutSpace.getHeight() / 2.0f
                - getHeight() / 2.0f;
    }

    private float getPageTopOffset() {
        return DisplayData.getTopInset() + mScene.getContext().getResources().getDimension(R.dimen.desktop_grid_top_margin);
    }

    /**
     * Gets the normal zoom position for the grid.
     * @return a vector with horizontal and vertical position and zoom depth.
     */
    private Point3D getContentPosition() {
        float zPosition = 0.0f;
        float x;
        float y;
        Context context = getScene().getContext();
        Resources res = context.getResources();

        if (LayoutUtils.isLandscapeScene(getScene())) {
            int rows = mGrid.mRows;
            // In landscape the depth comes from the smallest display height minus the landscape
            // margins, so it stays the same across rotations.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point smallestSize = new Point();
            display.getCurrentSizeRange(smallestSize, new Point());
            // Grid height is the smallest display height minus the landscape grid margins
            float gridHeight = smallestSize.y - res.getDimension(R.dimen.desktop_grid_bottom_margin_land)
                    - res.getDimension(R.dimen.desktop_grid_top_margin_land);
            zPosition = DesktopCellSizeCalculator.calculateZoomDepth(context,
                    gridHeight, rows);
        }

        // A depth of exactly 0, whether in portrait or from the calculation, positions the grid in
        // screen space instead of in depth.
        if (zPosition == 0.0f) {
            // Calculate position for when we are using the screen space for the desktop.
            x = 0;
            if (LayoutUtils.useLandscapeLayout(getScene())) {
                float width = getWidth();
                // This moves the page from centred to the left edge plus the margin. For example,
                // width 2000 and page width 1200 give -400 + mLeftGridMargin.
                x = -(width - getPageWidth()) / 2.0f + mLeftGridMargin;
            }
            x += DisplayData.getXoffset();
            y = -(getHeight() - getPageHeight()) / 2.0f + DisplayData.getTopInset() + res.getDimension(R.dimen.desktop_grid_top_margin);
        } else {
            // Calculate position for when we are using the whole scene.
            x = res.getDimension(R.dimen.desktop_grid_horizontal_offset) + DisplayData.getXoffset();
            y = res.getDimension(R.dimen.desktop_grid_vertical_offset) + DisplayData.getYoffset();
        }

        return new Point3D(x, y, zPosition);
    }

    /**
     * Gets the high zoom position.
     * @return a vector with horizontal and vertical position and zoom depth.
     */
    private Point3D getHighZoomPosition() {
        TypedValue typedValue = new TypedValue();
        Resources res = getScene().getContext().getResources();

        res.getValue(R.dimen.desktop_cui_zoom_depth, typedValue, true);
        float z = typedValue.getFloat();
        res.getValue(R.dimen.desktop_cui_zoom_vertical_position_factor, typedValue, true);
        float verticalFactor = typedValue.getFloat();
        res.getValue(R.dimen.desktop_cui_zoom_horizontal_position_factor, typedValue, true);
        float horizontalFactor = typedValue.getFloat();
        float h = res.getDimension(R.dimen.cui_grid_height_large);
        // Both offsets are negative multiples of the large grid height, scaled by factors read
        // from resources.
        float x = horizontalFactor * -h + DisplayData.getXoffset();
        float y = verticalFactor * -h + DisplayData.getYoffset();

        return new Point3D(x, y, z);
    }

    @Override
    public void onPageViewSelected(final int position) {
        for (PageViewSelectionListener listener : mSelectionListeners) {
            listener.onPageViewSelected(position);
        }
    }

    /**
     * Sets the touchable state to disabled or enabled.
     *
     * @param touchEnabled {@code true} if touch is enabled.
     */
    public void setTouchEnabled(final boolean touchEnabled) {
        if (mTouchEnabled != touchEnabled) {
            if (!touchEnabled) {
                // Touches in progress are cancelled before touch is disabled.
                mScene.cancelTouch(this);
            }
            mTouchEnabled = touchEnabled;
        }
    }

    /**
     * Sets the draggable state to disabled or enabled.
     * @param dragEnabled true if drag is enabled.
     */
    public void setDragEnabled(final boolean dragEnabled) {
        if (dragEnabled != mDragEnabled) {
            mDragEnabled = dragEnabled;
            // Any half-tracked swipe or scroll is cancelled so that it does not continue after the
            // state changed.
            mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
            mScrollGestureDetector.cancelTouch();
        }
    }

    /**
     * Returns {@code true} if the desktop can be dragged.
     *
     * @return {@code true} if the desktop can be dragged.
     */
    public boolean isDragEnabled() {
        // Dragging needs both flags; touch being disabled overrides the drag setting.
        return mDragEnabled && mTouchEnabled;
    }

    /**
     * Cancels any touch on all touchable children.
     */
    public void cancelTouchOnTouchedItems() {
        mScene.cancelTouch(mScrollableContent);
    }

    /**
     * Dispatch touch to scroll detector to handle scrolling.
     */
    @Override
    public boolean onDispatchTouchEvent(final TouchEvent touchEvent) {
        if (!mTouchEnabled) {
            return false;
        }
        if (mDragEnabled) {
            // A down event on the left half in two wallpapers preview mode does not scroll
            boolean isInAppTrackerArea = mCurrentZoomLevel == DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW
                    && touchEvent.mAction == 0
                    && touchEvent.mX < mLeftGridMargin + getPageWidth() / 2.0f + DisplayData.getXoffset();
            if (!isInAppTrackerArea) {
                mScrollGestureDetector.onTouchEvent(touchEvent);
            }
        }

        // The flag is cleared before dispatch so children can set it while handling this event; it
        // is read right after.
        mTouchConsumedHandler.mWasTouchOnScrollableConsumed = false;
        boolean touchConsumed = mScene.dispatchTouchEventToChildren(this, touchEvent);
        // The up/down swipe detector sees the event only when dragging is on, no page scroll is in
        // progress and no child took the touch for its own scrolling. Otherwise any tracking it
        // had is cancelled.
        if (mDragEnabled && !mIsInteracting && !mTouchConsumedHandler.mWasTouchOnScrollableConsumed) {
            mDownUpSwipeGestureDetector.onTouchEvent(touchEvent);
        } else {
            // cancel as the touch is handled elsewhere
            mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
        }
        return touchConsumed;
    }

    /**
     * Handler should be notified when pointer navigation mode is turned on or off and pass in if on
     * or off.
     * @param onPosition {@code true} if on
     */
    public void onPointerNavigationModeChanged(boolean onPosition) {
        int count = mPages.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageView page = mPages.getChild(i);
            page.mEnableHiddenIfNotOnScreen = onPosition;
            // In pointer navigation mode, pages that are off screen are hidden. Otherwise every
            // page is made visible.
            page.setVisible(page.mOnScreen || !onPosition);
        }
    }

    /**
     * Dispatch hover to children.
     * @param hoverEvent the event
     */
    @Override
    public boolean onDispatchHoverEvent(final TouchEvent hoverEvent) {
        return getScene().dispatchHoverEventToChildren(this, hoverEvent);
    }

    /**
     * Sets the resizable frame listener.
     * @param frameListener The listener to set.
     */
    public void setResizableFrameListener(final ResizableFrameListener frameListener) {
        mResizableFrame.mListener = frameListener;
    }

    /**
     * Get the page view with current position.
     * @return The current PageView.
     */
    @Override
    public PageView getCurrentPageView() {
        int currentPage = getCurrentPagePosition();
        return findPage(currentPage);
    }

    /**
     *  Sets the currently selected homepage position. Runs through all the pages and updates those
     *  that need it.
     *  @param position The new homepage position.
     */
    public void setHomePagePosition(final int position) {
        // Only adapter pages are visited, so expand bounds pages are skipped.
        for (int i = mLeftmostAdapterPage; i <= mRightmostAdapterPage; i++) {
            final PageView pageView = findPage(i);
            if (pageView != null) {
                Component component = pageView.findById(R.id.select_home_page_button);
                if (component instanceof SelectHomePageView) {
                    SelectHomePageView button = (SelectHomePageView) component;
                    button.selectAsHomePage(i == position);
                }
            }
        }
    }

    @Override
    public PageView updatePage(final PageView view,
                                  final float containerWidth,
                                  final float containerHeight,
                                  final float width,
                                  final float height) {
        if (view instanceof DesktopPageView) {
            DesktopPageView desktopPage = (DesktopPageView) view;
            desktopPage.setSize(width, height);
            desktopPage.updatePageSize(width, height,
                    mBackplateHeightScaleFactor, mBackplateTopOffset, mBackplatePadding);
            // The backplate is either fully shown or fully hidden here. Fades happen only during
            // zoom.
            desktopPage.setBackplateAlpha(mEnableBackplate ? 1.0f : 0.0f);
        }
        return view;
    }

    /**
     * Updates the home page button visibility of a page.
     *
     * @param pageView
     *            The {@link DesktopPageView} where to update the visibility.
     */
    private void updateHomeButtonVisibility(final DesktopPageView pageView) {
        SelectHomePageView homeButton = (SelectHomePageView) pageView.findById(R.id.select_home_page_button);
        // A difference of 0 means a single page, and then no home button is shown.
        int nbrOfPagesOnDesktop = mRightmostAdapterPage - mLeftmostAdapterPage;

        boolean visible = nbrOfPagesOnDesktop != 0 && mEnableEditButtons
                && !mUserSettings.isGoogleNowPageOnDesktopEnabled();
        homeButton.setVisible(visible);
    }

    /**
     * Updates the delete button visibility of a page.
     *
     * @param pageView
     *            The {@link DesktopPageView} where to update the visibility.
     */
    private void updateDeleteButtonVisibility(final DesktopPageView pageView) {
        if (mAdapter == null) {
            return;
        }
        int nbrOfPagesOnDesktop = Math.abs(mRightmostAdapterPage - mLeftmostAdapterPage);
        boolean visible = false;
        if (nbrOfPagesOnDesktop > 0) {
            visible = mEnableEditButtons;
            // Deletion of pages with items is allowed here, so an empty page is required only when
            // the page holds non-removable items.
            if (!mAllowDeletionOfPagesContainingItems ||
                    mAdapter.containsNonRemovableItems(pageView.mPosition)) {
                visible &= mAdapter.isPageEmpty(pageView.mPosition);
            }
        }
        DeletePageButton deleteButton = (DeletePageButton) pageView.findById(R.id.delete_page_button);
        deleteButton.setVisible(visible);
    }

    @Override
    public PageView createPage(final Scene scene,
                                  final int position,
                                  final float containerWidth,
                                  final float containerHeight,
                                  final float width,
                                  final float height) {
        if (isExpandBoundsPage(position)) {
            // The expand bounds page is as large as the backplate: the page width plus padding on
            // both sides, and the height times the scale factor plus padding. For example, width
            // 1000 and padding 20 give 1040.
            float paneGroupWidth = width + mBackplatePadding * 2;
            float paneGroupHeight = height * mBackplateHeightScaleFactor + mBackplatePadding * 2;
            final ExpandBoundsPageView paneGroup =
                new ExpandBoundsPageView(scene, position, paneGroupWidth, paneGroupHeight, mBackplateTopOffset);
            paneGroup.setSize(width, height);
            paneGroup.mSelectionListener = DesktopView.this;
            if (paneGroup.mSelectionListener != null) {
                paneGroup.mTouchArea.setTouchListener(paneGroup);
            }
            return paneGroup;
        } else {
            final DesktopPageView page = createDesktopPageView(scene, position, containerWidth, containerHeight, width, height);
            return page;
        }
    }

    private DesktopPageView createDesktopPageView(Scene scene, int position, float containerWidth, float containerHeight,
            float width, float height) {
        final DesktopPageView page =
            new DesktopPageView(scene, position, width, height, mBackplateHeightScaleFactor, mBackplateTopOffset, mBackplatePadding);
        page.setSize(width, height);
        updatePage(page, containerWidth, containerHeight, width, height);
        if (mEnableGridDividers) {
            page.enableGridDividers(mGrid.mCellWidth, mGrid.mCellHeight);
        }
        return page;
    }


    /**
     * To be called when the delete page button has been clicked.
     * A {@link com.velnenor.home.desktop.DeletePageListener} might have
     * been set by the listener/owner of {@link com.velnenor.home.desktop.DesktopView}.
     *
     * @param pagePosition The position of the page that is clicked.
     */
    final void notifyDeletePageClicked(final int pagePosition) {
        // mAdapter must be set whenever a delete listener is set. Non-removable items are checked
        // again at click time, since the button may have become visible earlier.
        if (mDeletePageListener != null && !mAdapter.containsNonRemovableItems(pagePosition)) {
            PageView pageView = findPage(pagePosition);
            if (pageView != null) {
                mDeletePageListener.onDeletePageClicked(pageView);
            }
        }
    }

    /**
     * Enables grid dividers so they may be shown.
     */
    public void enableGridDividersIfNeeded() {
        // The dividers are rebuilt only when the state actually changes.
        boolean update = !mEnableGridDividers;
        mEnableGridDividers = true;
        if (update) {
            updatePreviewGridDividers();
        }
    }

    /**
     * Disables grid dividers so they won't be shown.
     */
    public void disableGridDividersIfNeeded() {
        boolean update = mEnableGridDividers;
        mEnableGridDividers = false;
        if (update) {
            updatePreviewGridDividers();
        }
    }

    /**
     * Update grid dividers on page previews.
     */
    private void updatePreviewGridDividers() {
        if (mGrid == null || mAdapter == null) {
            return;
        }
        for (PageView page : mPages.getTypedIterator()) {
            if (page instanceof DesktopPageView) {
                DesktopPageView currentPage = (DesktopPageView) page;
                if (mEnableGridDividers) {
                    currentPage.enableGridDividers(mGrid.mCellWidth, mGrid.mCellHeight);
                } else {
                    currentPage.disableGridDividers();
                }
            }
        }
    }

    /**
     * Disable edit mode.
     * This will trigger {@link #onContentChanged()} if any edit mode properties changed.
     */
    public void disableEditMode() {
        boolean changed = false;
        if (mEnableEditButtons) {
            changed = true;
            mEnableEditButtons = false;
        }
        if (mEnableExpandLeftBoundPage) {
            changed = true;
            mEnableExpandLeftBoundPage = false;
        }
        if (mEnableExpandRightBoundPage) {
            changed = true;
            mEnableExpandRightBoundPage = false;
        }
        updateEditButtonsVisibility();
        if (changed) {
            // onContentChanged rebuilds the pages and drops expand pages. It runs only when a flag
            // flipped, while the button visibility is updated in every case.
            onContentChanged();
        }
    }

    /**
     * Update edit buttons.
     */
    public void updateEditButtonsVisibility() {
        for (PageView page : mPages.getTypedIterator()) {
            if (page instanceof DesktopPageView) {
                DesktopPageView currentPage = (DesktopPageView) page;
                updateHomeButtonVisibility(currentPage);
                updateDeleteButtonVisibility(currentPage);
            }
        }
    }

    /**
     * Update edit buttons transparency to an alpha value.
     */
    public static void updateEditButtonsTransparency(PageView page, float alpha) {
        if (page instanceof DesktopPageView) {
            ((DesktopPageView) page).setButtonsAlpha(alpha);
        }
    }

    /**
     * Remove and release the left and right expand bounds page.
     */
    public void removeExpandBoundsPages() {
        boolean changed = false;
        if (mEnableExpandLeftBoundPage) {
            changed = true;
            mEnableExpandLeftBoundPage = false;
        }
        if (mEnableExpandRightBoundPage) {
            changed = true;
            mEnableExpandRightBoundPage = false;
        }
        if (changed) {
            onContentChanged(); // removes the pages
        }
    }

    /**
     * Returns the absolute position of the leftmost {@link PageView}.
     * @return the leftmost page position.
     */
    @Override
    public int getLeftmostPagePosition() {
        // An enabled expand page takes one slot outside the adapter range on its side. For
        // example, adapter pages 0..4 with both expand pages give -1..5.
        return mEnableExpandLeftBoundPage ? mLeftmostAdapterPage - 1 : mLeftmostAdapterPage;
    }

    /**
     * Returns the absolute position of the rightmost {@link PageView}.
     * @return the rightmost page position.
     */
    @Override
    public int getRightmostPagePosition() {
        return mEnableExpandRightBoundPage ? mRightmostAdapterPage + 1 : mRightmostAdapterPage;
    }

    public void hideResizableFrame() {
        mResizableFrame.detach();
        getScene().invalidate();
    }

    /**
     * Returns @code{true} if any pages on desktop has a resize frame
     *
     * @return @code{true} if any pages on desktop has a resize frame
     */
    public boolean isResizableFrameShown() {
        return mResizableFrame.mPageItemView != null;
    }

    private void updatePagePosition() {
        mContainer3d.setPosition(mGridHorizontalPosition, mGridVerticalPosition);
        setLocationZ(mZoomPosition * (163.2f * mDensity));
        final PageTransition pageTransition;
        if (mPreviewPageTransition != null) {
            pageTransition = mPreviewPageTransition;
        } else {
            pageTransition = mCurrentPageTransition;
        }
        // Passing null has the transition apply its properties to the pages directly. A preview
        // transition takes precedence over the current one.
        if (pageTransition != null && mPages.getNbrChildren() > 0) {
            DesktopPageTransition transition = mTransitions.get(pageTransition);
            transition.setPageProperties(null);
        }
        getScene().invalidate();
    }

    /**
     * Updates the page positions after a change of scroll or zoom.
     */
    @Override
    public void updateFromTouch(boolean layoutChanged) {
        updatePagePosition();
    }

    /**
     * Resets page position and rotation to normal.
     */
    void resetPageTransition() {
        int count = mPages.getNbrChildren();
        if (count > 0) {
            float width = getWidth();
            float visibleDistance;
            float screenFraction;
            if (isZoomed()) {
                visibleDistance = mZoomedVisibleDistancePerPageModifier;
                screenFraction = width * mZoomedScreenFractionPerPageModifier;
            } else {
                visibleDistance = mVisibleDistancePerPageModifier;
                screenFraction = width * mScreenFractionPerPageModifier;
            }

            for (int i = 0; i < count; i++) {
                final PageView page = mPages.getChild(i);
                // Pages are placed at their distance from the scroll position times the per-page
                // screen fraction. For example, width 1080, fraction 1 and offset 1 gives x 1080.
                // A page is on screen only when its distance is below the visible distance.
                final float offset = page.getOffsetPagePosition() - getScrollPosition();
                page.setOnScreen(Math.abs(offset) < visibleDistance);
                page.setX(offset * screenFraction);
                page.setY(0);
                page.setZ(0);
                page.setDescendantAlpha(1.0f);
                page.setRotation(0.0f, 0.0f, 0.0f);
                updateEditButtonsTransparency(page, 1.0f);
            }
        }
    }

    /**
     * Pages within 0.1 page of the scroll position stay fully opaque, and alpha falls to 0 at one
     * page. For example, a distance of 0.55 gives (1 - 0.55) / 0.9 = 0.5.
     */
    protected final float calculateDescendantAlphaForPageViewBasedOnPosition(PageView pageView) {
        // Alpha falls off with the distance from the scroll position, clamped between 0 and 1
        return Utils.clamp((1.0f - Utils.clamp(
                Math.abs(pageView.getOffsetPagePosition() - getScrollPosition()),
                0f,
                1.0f)) / 0.9f, 0f, 1.0f);
    }

    /**
     * Run add page animation.
     *
     * @param pageToAdd The position of the added page.
     * @param animListener Listener for the animation.
     */
    public void runAddPageAnimation(final int pageToAdd, final Animation.Listener animListener) {
        if (mGrid == null) {
            return;
        }

        // pageToAdd is an absolute position. The child at that index is the expand bounds page the
        // new page appears over. Requires mAdapter, which is not checked here.
        final int childIndex = pageToAdd - getLeftmostPagePosition();
        final PageView expandPageView = mPages.getChild(childIndex);

        final float width = mScrollableContent.getWidth();
        final float height = mScrollableContent.getHeight();
        final float pWidth = mGrid.mCellWidth * mGrid.mCols;
        final float pHeight = mGrid.mCellHeight * mGrid.mRows;
        final PageView addedPageView = createDesktopPageView(getScene(), pageToAdd, width, height, pWidth, pHeight);

        SelectHomePageView homePageButton = (SelectHomePageView) addedPageView
                .findById(R.id.select_home_page_button);
        homePageButton.setVisible(!mUserSettings.isGoogleNowPageOnDesktopEnabled());
        homePageButton.getButton().setTouchEnabled(false);

        DeletePageButton deletePageButton = (DeletePageButton) addedPageView.findById(R.id.delete_page_button);
        deletePageButton.getButton().setTouchEnabled(false);

        mPages.addChild(addedPageView);

        // x offset
        final Animation xOffsetAnim = getPageCount() < mAdapter.getMaximumNumberOfPages() - 1 ? new Animation(300) {
            @Override
            public void onUpdate(final float runProgress,
                                 final float totalProgress) {
                // While more pages can still be added, the expand page slides one page outward:
                // left when it is child 0, right otherwise.
                expandPageView.mPositionOffset = childIndex == 0? -runProgress : runProgress;
                updateFromTouch(false);
            }
        } : new Animation(300) {
            @Override
            public void onUpdate(final float runProgress,
                                 final float totalProgress) {
                // When the page limit is being reached, the expand page fades out instead of
                // sliding.
                expandPageView.mContent.setDescendantAlpha(1 - runProgress);
                updateFromTouch(false);
            }
        };

        xOffsetAnim.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        mScene.addTask(xOffsetAnim);

        // alpha and z offset
        final ComponentAnimation sizeAnimation = new ComponentAnimation(addedPageView.mContent, 300);
        sizeAnimation.setZ(mAddPageAnimationZ, 0.0f);
        sizeAnimation.setDescendantAlpha(0.0f, 1.0f);
        sizeAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        sizeAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(final Animation animation) {
                // The temporary page leaves the scene when its animation ends. This listener was
                // added before animListener, so it runs first.
                mScene.removeChild(addedPageView);
            }
        });
        sizeAnimation.addListener(animListener);
        mScene.addTask(sizeAnimation);
    }

    /**
     * Run the delete page animation.
     *
     * @param pageToDelete The position of the page to delete.
     * @param animListener Listener the wait for the end of the animation.
     */
    public void runDeletePageAnimation(final int pageToDelete,
                                       final DeletePageAnimationFinishedListener animListener) {
        PageView page = findPage(pageToDelete);

        // Only one delete can run at a time; a second request while mPageViewToDelete is set is
        // dropped.
        if (page == null || mPageViewToDelete != null) {
            return;
        }

        // Touch stays disabled for the whole animation and is re-enabled only in onFinish.
        mScene.disableTouch();
        mIsItemAnimationsEnabled = false;
        mPageViewToDelete = page;
        DeletePageAnimation animation = new DeletePageAnimation(mPageViewToDelete);
        animation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(final Animation animation) {
                PageView pageView = mPageViewToDelete;
                int count = pageView.mPageItems.getNbrChildren();
                for (int i = 0; i < count; i++) {
                    PageItemView pageItemView = pageView.mPageItems.getChild(i);
                    pageItemView.remove();
                }

                // Items are removed before the caller is notified, and mPageViewToDelete is
                // cleared only afterwards.
                if (animListener != null) {
                    animListener.onAnimationFinished();
                }
                mPageViewToDelete.mContent.setVisible(true);
                mPageViewToDelete = null;
                mScene.enableTouch();
            }
        });

        mScene.addTask(animation);
    }

    /**
     * Set zoom level.
     * This will start a zoom animation.
     *
     * @param zoomLevel The new zoom level.
     * @param animated Set to {@code true} for an animation.
     */
    public void setZoomLevel(final DesktopZoomLevel zoomLevel, final boolean animated) {
        setZoomLevel(zoomLevel, animated, null);
    }

    /**
     * Set zoom level.
     * This will start a zoom animation.
     *
     * @param zoomLevel The new zoom level.
     * @param animated Set to {@code true} for an animation.
     * @param zoomListener The listener which will execute upon completion.
     */
    public void setZoomLevel(final DesktopZoomLevel zoomLevel,
                             final boolean animated,
                             final DynamicsTask.Listener zoomListener) {
        if (mCurrentZoomLevel == zoomLevel) {
            return;
        }

        mZoomAnimStartPos = mZoomPositions.get(mCurrentZoomLevel);
        mZoomAnimEndPos = mZoomPositions.get(zoomLevel);

        // mAnimationFlags only goes back to 0 in onZoomFinished, so a leftover bit 2 means the
        // previous zoom was cut short with the content partly faded. Restore full alpha before a
        // new animation starts from this state.
        if (HomeUtils.hasFlag(mAnimationFlags, 2)) {
            mScrollableContent.setDescendantAlpha(1);
        }

        // Animation flags: 2 fades the content, 4 fades in the backplate,
        // 8 fades out the backplate, 16 animates the lock screen preview
        int flags;
        // Each start level seeds a flag set that the target level then extends. The bits tested
        // below are 2 (fade the content), 4 (fade in the backplate), 8 (fade out the backplate)
        // and 16 (move the lock screen preview). So NORMAL gives 5 = 1|4, the two wallpaper
        // previews and the starts of their enter animations give 51 = 1|2|16|32, the crop preview
        // gives 17 = 1|16, and HIGH gives 3 = 1|2.
        // For example, going from HIGH to NORMAL ends up as 3|8 = 11: the content fades and the
        // backplate fades out.
        switch (mCurrentZoomLevel) {
            case NORMAL:
                flags = 5;
                break;
            case ONE_WALLPAPER_PREVIEW: // fall through
            case TWO_WALLPAPERS_PREVIEW: // fall through
            case ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START: // fall through
            case TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START:
                flags = 51;
                break;
            case ONE_WALLPAPER_CROP_PREVIEW:
                flags = 17;
                break;
            case HIGH:
                flags = 3;
                break;
            default:
                flags = 1;
                break;
        }

        switch (zoomLevel) {
            case NORMAL:
                flags |= 8;
                break;
            default:
                break;
        }
        mAnimationFlags = flags;

        if (HomeUtils.hasFlag(mAnimationFlags, 16) && mLockScreenWallpaperPreviewView != null) {
            // This must run before mCurrentZoomLevel is overwritten below, because the start
            // position is taken from the level being left. Both levels must be ones that
            // getLockScreenWallpaperPreviewPosition accepts, otherwise it throws.
            mZoomAnimLockScreenPreviewStartPos = getLockScreenWallpaperPreviewPosition(mCurrentZoomLevel);
            mZoomAnimLockScreenPreviewEndPos = getLockScreenWallpaperPreviewPosition(zoomLevel);
        }

        mZoomTask.clearListeners();
        if (zoomListener != null) {
            mZoomTask.addListener(zoomListener);
        }

        mCurrentZoomLevel = zoomLevel;
        // Progress always runs from 0 to 1 between the start and end positions captured above,
        // whatever the old and new levels are. onZoomUpdated interpolates with this progress.
        mZoomTask.getDynamics().setValue(0);
        zoomTo(1.0f, animated);
    }

    /**
     * Check if the current zoom position is different from the normal zoom position.
     *
     * @return true if we are zoomed in.
     */
    protected final boolean isZoomed() {
        if (!mZoomPositionsSetup) {
            // The zoom positions are not known yet
            return false;
        }
        float z = mZoomPositions.get(DesktopZoomLevel.NORMAL).z;
        // A tolerance of 0.05 keeps rounding around the NORMAL depth from counting as zoomed. With
        // NORMAL at z 0, only mZoomPosition below -0.05 is zoomed. Before setup this always
        // reports false.
        return mZoomPosition < z - 0.05f;
    }

    @Override
    public void onZoomStarted(float target) {
        super.onZoomStarted(target);
        mZoomListener.onZoomStarted(mAnimationFlags);
    }

    @Override
    public void onZoomFinished(float target) {
        super.onZoomFinished(target);
        mZoomListener.onZoomFinished(mAnimationFlags);
        // The listener still receives this animation's flags. Clearing them afterwards tells the
        // next setZoomLevel that nothing was left unfinished.
        mAnimationFlags = 0;
    }

    @Override
    public void onZoomUpdated(final float progress) {
        // interpolate zoom
        mZoomPosition = Utils.linear(mZoomAnimStartPos.z, mZoomAnimEndPos.z, progress);
        setGridHorizontalPosition(Utils.linear(mZoomAnimStartPos.x, mZoomAnimEndPos.x, progress));
        setGridVerticalPosition(Utils.linear(mZoomAnimStartPos.y, mZoomAnimEndPos.y, progress));
        boolean backplate = HomeUtils.hasFlag(mAnimationFlags, 4);
        boolean editModeExit = HomeUtils.hasFlag(mAnimationFlags, 8);
        // Bit 4 is only ever set when starting from NORMAL, and bit 8 only when going to NORMAL,
        // and leaving NORMAL for NORMAL returns early. So the two are never both set, and the
        // backplate alpha runs either 0 to 1 or 1 to 0.
        if (backplate || editModeExit) {
            float alpha = backplate ? progress : (1 - progress);
            int numChildren = mPages.getNbrChildren();
            for (int i = 0; i < numChildren; i++){
                // Every child is cast to BackplatePageView, so while bit 4 or 8 is set all pages,
                // expand bounds pages included, must be backplate pages or this throws
                // ClassCastException.
                BackplatePageView pageView = (BackplatePageView) mPages.getChild(i);
                pageView.setBackplateAlpha(alpha);
            }
        }
        if (HomeUtils.hasFlag(mAnimationFlags, 16) && mLockScreenWallpaperPreviewView != null) {
            Point3D startPosition = mZoomAnimLockScreenPreviewStartPos;
            Point3D endPosition = mZoomAnimLockScreenPreviewEndPos;
            float lockScreenPreviewX = Utils.linear(startPosition.x, endPosition.x, progress);
            float lockScreenPreviewY = Utils.linear(startPosition.y, endPosition.y, progress);
            float lockScreenPreviewZ = Utils.linear(startPosition.z, endPosition.z, progress);
            mLockScreenWallpaperPreviewView.setPosition(lockScreenPreviewX, lockScreenPreviewY, lockScreenPreviewZ);
        }

        // With bit 2 the content and both previews go from alpha 0 to 1 over the zoom. The content
        // is therefore fully transparent on the first frame.
        if (HomeUtils.hasFlag(mAnimationFlags, 2)) {
            // Fade the content and the wallpaper previews.
            mScrollableContent.setDescendantAlpha(progress);
            if (mLockScreenWallpaperPreviewView != null) {
                mLockScreenWallpaperPreviewView.setDescendantAlpha(progress);
            }
            if (mDesktopWallpaperPreviewView != null) {
                mDesktopWallpaperPreviewView.setDescendantAlpha(progress);
            }
        }

        mZoomListener.onZoomUpdated(progress, mAnimationFlags);
        updateFromTouch(false);
    }

    @Override
    public void onZoomTaskRemoved() {
        super.onZoomTaskRemoved();
        // Arriving back at NORMAL is what ends edit mode: the backplate and edit features are
        // switched off.
        if (mCurrentZoomLevel == DesktopZoomLevel.NORMAL) {
            mEnableBackplate = false;
            disableEditMode();
        }
    }

    /**
     * Adjust scroll bounds.
     */
    @Override
    public void adjustScrollBounds() {
        if (mScrollController != null) {
            mScrollController.setBounds(getLeftmostPagePosition(), getRightmostPagePosition());
            // If there's no valid page at the moment, scroll to
            // the default page position.
            final int position;
            if (mAdapter != null) {
                int defaultPosition = mAdapter.getDefaultPagePosition();
                if (mHasValidPage) {
                    defaultPosition = getCurrentPagePosition();
                } else {
                    // Integer.MAX_VALUE from the adapter means there is no default page; the
                    // leftmost position is used instead.
                    mHasValidPage = defaultPosition != Integer.MAX_VALUE;
                    if (!mHasValidPage) {
                        defaultPosition = getLeftmostPagePosition();
                    }
                }
                // Keep the position within the page range
                defaultPosition = MathUtil.clamp(defaultPosition, getLeftmostPagePosition(), getRightmostPagePosition());
                // The position has already been clamped to the page range. For example, a default
                // of 5 with pages -1..3 becomes 3.
                position = defaultPosition;
            } else {
                position = getCurrentPagePosition();
            }

            if (position != getCurrentPagePosition()) {
                // abort stops any fling first, then an immediate begin/move/end jumps to the
                // position without a scroll gesture.
                mScrollController.abort();
                mScrollController.moveBegin();
                mScrollController.moveTo(position);
                mScrollController.moveEnd();
            }
        }
    }

    /**
     * Notifies the listener about a new PageItemView added to the desktop.
     * @param itemView The PageItemView that has been added.
     */
    @Override
    public void onPageItemViewAdded(PageItemView itemView) {
        super.onPageItemViewAdded(itemView);
        if (mItemViewChangeListener != null) {
            mItemViewChangeListener.onPageItemViewAdded(itemView);
        }
    }

    @Override
    public void onPageItemViewRemoved() {
    }

    /**
     * Called when {@link #onContentChanged} is finished.
     *
     * Adds extra features to the desktop when in edit mode.
     */
    @Override
    public void onContentChangedUpdateFinished() {
        int count = mPages.getNbrChildren();
        for (int i = 0; i < count; i++) {
            final PageView page = mPages.getChild(i);

            if (!(page instanceof DesktopPageView)) {
                continue;
            }

            final DesktopPageView desktopPage = (DesktopPageView) page;
            final int leftmost = mLeftmostAdapterPage;
            final int rightmost = mRightmostAdapterPage;
            final int pageIndex = desktopPage.mPosition;
            // True only inside the adapter range, that is, for every page except the expand bounds
            // pages.
            final boolean nonEmptyPage = leftmost <= pageIndex && pageIndex <= rightmost;
            if (mEnableEditButtons && nonEmptyPage) {
                // add selected home page listener button
                final boolean homePage =
                    pageIndex == mAdapter.getHomePagePosition();
                final SelectHomePageView selectHomePageButton = (SelectHomePageView) desktopPage
                    .findById(R.id.select_home_page_button);
                selectHomePageButton.getButton().setName("SelectHomePage " + pageIndex);
                selectHomePageButton.selectAsHomePage(homePage);
                // The touch area grows by 15% of the button width. For example, a 100 px button
                // gets 15 px.
                selectHomePageButton.setTouchPadding(selectHomePageButton.getWidth() * 0.15f);
                final ButtonListener homePageButtonListener = new ButtonListener.Adapter() {
                    @Override
                    public void onClick() {
                        if (mSelectHomePageListener != null) {
                            mSelectHomePageListener.onSelectAsHomePageClicked(pageIndex);
                        }
                    }
                };
                // The previous listener is removed first, so repeated content changes do not pile
                // up handlers on the same button.
                if (selectHomePageButton.mListener != null) {
                    selectHomePageButton.removeButtonListener(selectHomePageButton.mListener);
                }
                selectHomePageButton.addButtonListener(homePageButtonListener);
                selectHomePageButton.mListener = homePageButtonListener;

                // add delete page listener button
                final DeletePageButton deletePageButton = (DeletePageButton) desktopPage
                    .findById(R.id.delete_page_button);
                deletePageButton.getButton().setName("DeletePage " + pageIndex);
                deletePageButton.setTouchPadding(deletePageButton.getWidth() * 0.15f);
                final ButtonListener deletePageButtonListener = new ButtonListener.Adapter() {
                    @Override
                    public void onClick() {
                        notifyDeletePageClicked(pageIndex);
                    }
                };
                if (deletePageButton.mListener != null) {
                    deletePageButton.removeButtonListener(deletePageButton.mListener);
                    deletePageButton.mListener = null;
                }
                deletePageButton.addButtonListener(deletePageButtonListener);
                deletePageButton.mListener = deletePageButtonListener;

                updateHomeButtonVisibility(desktopPage);
                updateDeleteButtonVisibility(desktopPage);
            }
        }
    }

    @Override
    public void onGestureEvent(final int event) {
        switch (event) {
            case GestureDetector.GestureEvent.CANCELED:
                // A canceled gesture snaps the view to the nearest page; on release the scroll
                // backplate is hidden.
                snapToClosestPage();
                break;
            case GestureDetector.GestureEvent.RELEASED:
                hideScrollBackplate(400);
                break;
            default:
                break;
        }
    }

    /**
     * Checking if given position is expand page.
     *
     * @param pagePosition The position of the page to check.
     * @return True if expand page.
     */
    final boolean isExpandBoundsPage(final int pagePosition) {
        return (pagePosition < mLeftmostAdapterPage && mEnableExpandLeftBoundPage)
                || (pagePosition > mRightmostAdapterPage && mEnableExpandRightBoundPage);
    }

    /**
     * Show the scroll backplate on the pages near the current page.
     */
    final void showScrollBackplate() {
        if (!mScrollBackplateVisible) {
            mScrollBackplateVisible = true;
            int count = mPages.getNbrChildren();
            int currentPagePosition = getCurrentPagePosition();
            for (int i = 0; i < count; i++) {
                PageView page = mPages.getChild(i);
                if (page instanceof DesktopPageView) {
                    DesktopPageView desktopPageView = (DesktopPageView) page;
                    int distanceFromCurrent = Math.abs(desktopPageView.mPosition - currentPagePosition);
                    // Only pages within two positions of the current page get the scroll
                    // backplate.
                    if (distanceFromCurrent <= 2) {
                        desktopPageView.showScrollBackplate();
                    }
                }
            }
        }
    }

    /**
     * Hide the scroll backplate.
     */
    final void hideScrollBackplate(long duration) {
        if (mScrollBackplateVisible) {
            mScrollBackplateVisible = false;
            int count = mPages.getNbrChildren();
            for (int i = 0; i < count; i++) {
                PageView page = mPages.getChild(i);
                if (page instanceof DesktopPageView) {
                    ((DesktopPageView) page).hideScrollBackplate(duration);
                }
            }
        }
    }

    /**
     * Sets the page transition to preview.
     * @param preview The new page transition.
     */
    public void setPreviewPageTransition(final PageTransition preview) {
        // With one page or none there is nowhere to scroll to, so no preview is set.
        if (mPages.getNbrChildren() <= 1) {
            return;
        }
        mPreviewPageTransition = preview;
        if (mPreviewTransitionAnimation != null) {
            mScene.removeTask(mPreviewTransitionAnimation);
            // While a demo is running, a new preview first returns to the start page if the demo
            // is still in its forward leg, or if the scroll has drifted 0.1 page or more from the
            // start.
            if (!mPreviewTransitionDirectionBack || !hasStartablePositionForPreviewTransition()) {
                // Go back to our starting position
                mPreviewTransitionDirectionBack = true;
                mPreviewTransitionAnimation = setCurrentPage(
                        mPreviewTransitionStartPosition,
                        new Animation.Listener.Adapter() {
                            @Override
                            public void onFinish(final Animation animation) {
                                mPreviewTransitionAnimation = null;
                            }
                        }, 350L);
                return;
            }
        }
        mPreviewTransitionDirectionBack = false;
        mPreviewTransitionStartPosition = getCurrentPagePosition();
        // The demo scrolls one page right, or left when already on the rightmost page, over 750
        // ms, then back over 350 ms. For example, starting at rightmost page 3 it goes to 2 and
        // back to 3.
        int position = getRightmostPagePosition() == mPreviewTransitionStartPosition ?
                mPreviewTransitionStartPosition - 1 : mPreviewTransitionStartPosition + 1;
        mPreviewTransitionAnimation = setCurrentPage(
                position,
                new Animation.Listener.Adapter() {
                    @Override
                    public void onFinish(Animation arg0) {
                        mPreviewTransitionAnimation = setCurrentPage(
                                mPreviewTransitionStartPosition,
                                new Animation.Listener.Adapter() {
                                    @Override
                                    public void onFinish(Animation arg0) {
                                        mPreviewTransitionAnimation = null;
                                    }
                                },
                                350L);
                    }
                },
                750L);
    }

    private boolean hasStartablePositionForPreviewTransition() {
        // Within 0.1 page of the start counts as being at the start position.
        return Math.abs(mScrollPosition - mPreviewTransitionStartPosition) < 0.1;
    }

    private List<PageProperties> getCurrentPageProperties() {
        List<PageProperties> pagePropertyArray = new ArrayList<PageProperties>();
        int count = mPages.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageView pageView = mPages.getChild(i);
            PageProperties pageProperties = new PageProperties();
            pageProperties.mX = pageView.getX();
            pageProperties.mY = pageView.getY();
            pageProperties.mZ = pageView.getZ();
            pageProperties.setRotation(pageView.getRotationX(), pageView.getRotationY(), pageView.getRotationZ());
            pageProperties.mAlpha = pageView.getDescendantAlpha();
            pagePropertyArray.add(pageProperties);
        }
        return pagePropertyArray;
    }

    /**
     * Removes the preview page transition.
     * @param animate The removal should be animated or not.
     */
    public void removePageTransitionPreview(boolean animate) {
        cancelPreviewTransitionAnimation();
        if (animate && mPreviewPageTransition != null && mCurrentPageTransition != mPreviewPageTransition) {
            // If the scroll has left the start position, the preview is dropped without animating
            // back.
            if (!hasStartablePositionForPreviewTransition()) {
                // Return directly since we can't animate it
                mPreviewPageTransition = null;
                return;
            }
            final PageTransition pageTransition = mCurrentPageTransition;
            ArrayList<PageProperties> targetPagePropertyArray = new ArrayList<PageProperties>(mPages.getNbrChildren());
            DesktopPageTransition transition = mTransitions.get(pageTransition);
            // The transition is expected to fill this list with one entry per page, in child
            // order. Both lists are then read by child index.
            transition.setPageProperties(targetPagePropertyArray);
            final List<PageProperties> originalPagePropertyArray = getCurrentPageProperties();
            // A spring of stiffness 500 and damping 25 (ratio 25 / (2 * sqrt(500))) carries the
            // progress from 0, the preview, to 1, the current transition.
            SpringDynamics spring = new SpringDynamics(500, 25 / (2 * (float) Math.sqrt(500)));
            spring.setAtRestDistance(0.1f);
            spring.setAtRestVelocity(0.1f);
            spring.setTarget(1.0f);
            DynamicsTask<SpringDynamics> animation = new DynamicsTask<SpringDynamics>(spring) {
                @Override
                public void onUpdate(float progress) {
                    // Both lists were sized at the start, so the number of pages must not grow
                    // while the spring runs, or get(i) throws.
                    for (int i = 0; i < mPages.getNbrChildren(); i++) {
                        PageView pageView = mPages.getChild(i);
                        PageProperties originalProperties = originalPagePropertyArray.get(i);
                        PageProperties targetProperties = targetPagePropertyArray.get(i);
                        pageView.setX(Utils.linear(originalProperties.mX, targetProperties.mX, progress));
                        pageView.setY(Utils.linear(originalProperties.mY, targetProperties.mY, progress));
                        pageView.setZ(Utils.linear(originalProperties.mZ, targetProperties.mZ, progress));
                        pageView.setRotation(Utils.linear(originalProperties.mRotationX, targetProperties.mRotationX, progress),
                                Utils.linear(originalProperties.mRotationY, targetProperties.mRotationY, progress),
                                Utils.linear(originalProperties.mRotationZ, targetProperties.mRotationZ, progress));
                        pageView.setDescendantAlpha(Utils.linear(originalProperties.mAlpha, targetProperties.mAlpha, progress));
                    }
                    mScene.invalidate();
                }

                @Override
                public void onRemovedFrom(Scheduler scheduler) {
                    // A task removed while it runs (one that ended has reset mStarted) snaps the
                    // pages to the neutral transform instead of leaving them part way.
                    if (mStarted) {
                        resetPageTransition();
                    }
                    super.onRemovedFrom(scheduler);
                }
            };
            getScene().addTask(animation);
        }
        mPreviewPageTransition = null;
    }

    private void cancelPreviewTransitionAnimation() {
        if (mPreviewTransitionAnimation != null) {
            getScene().removeTask(mPreviewTransitionAnimation);
            mPreviewTransitionAnimation = null;
        }
    }

    /**
     * Set a wallpaper preview for the {@link DesktopWallpaperPreviewView}.
     * @param image The wallpaper image, or null to remove the preview.
     * @param checksum 64bit number describing the bitmap passed.
     * @param width Width passed to the preview.
     * @param height Height passed to the preview.
     * @param buildAsPreview True if the wallpaper will be used as a preview.
     * @param setOriginal True if the checksum should be stored as the original wallpaper checksum.
     */
    public void setHomeScreenWallpaperPreview(Bitmap image, long checksum, int width, int height, boolean buildAsPreview, boolean setOriginal) {
        if (image != null) {
            if (mDesktopWallpaperPreviewView == null) {
                mDesktopWallpaperPreviewView = new DesktopWallpaperPreviewView(mScene);
                mDesktopWallpaperPreviewView.setVisible(false);
                // The preview goes in at index 0 of the scrollable content and stays invisible
                // until it has been placed below.
                getScrollableContent().addChildAt(0, mDesktopWallpaperPreviewView);
            }
            if (setOriginal) {
                mDesktopWallpaperPreviewView.setOriginalWallpaperChecksum(checksum);
            }
            mDesktopWallpaperPreviewView.setWallpaper(image, checksum, width, height, buildAsPreview);
            Layouter.place(mDesktopWallpaperPreviewView, 0.5f, 0.0f, getScrollableContent(), 0.5f, 0.0f);

            // The preview is anchored top-centre and then moved up by the page top offset.
            mDesktopWallpaperPreviewView.move(0, -getPageTopOffset());
            mDesktopWallpaperPreviewView.setVisible(true);
        } else {
            removeHomeScreenWallpaperPreview();
        }
    }

    /**
     * Remove the wallpaper preview for the {@link DesktopWallpaperPreviewView}.
     */
    public void removeHomeScreenWallpaperPreview() {
        if (mDesktopWallpaperPreviewView != null) {
            mDesktopWallpaperPreviewView.removeFromScene();
            mDesktopWallpaperPreviewView = null;
        }
    }

    public void setLockScreenWallpaperPreview(Bitmap image, long checksum, float scaleFactor, int gravity, boolean buildAsPreview, boolean setOriginal) {
        if (image != null) {
            if (mLockScreenWallpaperPreviewView == null) {
                mLockScreenWallpaperPreviewView =
                        new LockScreenWallpaperPreviewView(mScene, HomeApplication.getPackageHandler(mScene.getContext()));
                mLockScreenWallpaperPreviewView.setVisible(false);
                LayoutUtils.enable3dDrawing(this);
                // The lock screen preview is inserted before mContainer3d in the child order. 3D
                // drawing is enabled first.
                addChildBefore(mContainer3d, mLockScreenWallpaperPreviewView);
            }
            if (setOriginal) {
                mLockScreenWallpaperPreviewView.setOriginalWallpaperChecksum(checksum);
            }
            mLockScreenWallpaperPreviewView.setWallpaper(image, checksum, scaleFactor, gravity, buildAsPreview);
        } else {
            removeLockScreenWallpaperPreview();
        }
    }

    public void removeLockScreenWallpaperPreview() {
        if (mLockScreenWallpaperPreviewView != null) {
            removeFadeLockScreenAnimation();
            mLockScreenWallpaperPreviewView.removeFromScene();
            LockScreenWallpaperPreviewView previewView = mLockScreenWallpaperPreviewView;
            // Remove the clock widget if its registration could not be cancelled
            if (!previewView.mRegisterClockWidgetTask.cancel(false)) {
                previewView.removeClockWidget(previewView.mClockWidgetId);
            }
            mLockScreenWallpaperPreviewView = null;
            setCameraProjection(2);
        }
    }

    public void updateWallpaperStagePreview() {
        if (mDesktopWallpaperPreviewView != null) {
            if (LayoutUtils.useLandscapeLayout(mScene)) {
                mDesktopWallpaperPreviewView.setStagePreview(null);
            } else {
                final float alpha = mStageView.getDescendantAlpha();
                boolean visible = mStageView.isSetToVisible();

                // The stage is forced fully visible only for the snapshot, and its alpha and
                // visibility are restored right after. In landscape no stage preview is used.
                mStageView.setDescendantAlpha(1.0f);
                mStageView.setVisible(true);
                mDesktopWallpaperPreviewView.setStagePreview(mStageView.createBitmap());
                mStageView.setDescendantAlpha(alpha);
                mStageView.setVisible(visible);
            }
            mDesktopWallpaperPreviewView.updateLayout();
        }
    }

    private void fadeScrollableContent(boolean show) {
        float from = 0.0f;
        float to = 1.0f;
        // true here fades from 1 to 0, and false fades from 0 to 1.
        if (show) {
            from = 1.0f;
            to = 0.0f;
        }
        fadeScrollableContent(from, to, 250L);
    }

    /**
     * Fades the scrollable content between two alpha values.
     *
     * @param fromAlpha Alpha to start from.
     * @param toAlpha Alpha to aim for.
     * @param duration Duration in milliseconds.
     */
    public void fadeScrollableContent(float fromAlpha, float toAlpha, long duration) {
        removeFadeScrollableContentAnimationIfNeeded();
        // Nothing happens when the content is already in the target visibility state. It is hidden
        // at the end only when fading to below 0.001.
        boolean hideOnEnd = fromAlpha > toAlpha;
        if (!hideOnEnd && mScrollableContent.isSetToVisible() ||
            hideOnEnd && !mScrollableContent.isSetToVisible()) {
            return;
        }
        mFadeScrollableContentAnimation = new ComponentAnimation(mScrollableContent);
        mFadeScrollableContentAnimation.setDuration(duration);
        mFadeScrollableContentAnimation.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
        mFadeScrollableContentAnimation.setDescendantAlpha(
                fromAlpha,
                toAlpha);
        if (hideOnEnd && toAlpha < 0.001f) {
            mFadeScrollableContentAnimation.setInvisibleOnEnd(true);
        } else if (!hideOnEnd) {
            // Always show before the animation starts if going from hidden to visible.
            mFadeScrollableContentAnimation.setVisibleOnStart();
        }
        mScene.addTask(mFadeScrollableContentAnimation);
    }

    /**
     * Removes the fade animation if running.
     */
    public void removeFadeScrollableContentAnimationIfNeeded() {
        if (mFadeScrollableContentAnimation != null) {
            mFadeScrollableContentAnimation.stop();
            // onFinish is called by hand so the end state, such as invisible on end, is applied
            // before the task is removed.
            mFadeScrollableContentAnimation.onFinish();
            mScene.removeTask(mFadeScrollableContentAnimation);
            mFadeScrollableContentAnimation = null;
        }
    }

    private void fadeLockScreen(boolean fadeOut) {
        removeFadeLockScreenAnimation();
        // Callers must make sure mLockScreenWallpaperPreviewView exists; it is dereferenced
        // without a check.
        if (!fadeOut && mLockScreenWallpaperPreviewView.isSetToVisible() ||
                fadeOut && !mLockScreenWallpaperPreviewView.isSetToVisible()) {
            return;
        }
        mFadeLockScreenAnimation = new ComponentAnimation(mLockScreenWallpaperPreviewView);
        mFadeLockScreenAnimation.setDuration(250L);
        mFadeLockScreenAnimation.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
        if (fadeOut) {
            mFadeLockScreenAnimation.setDescendantAlpha(1.0f, 0.0f);
            mFadeLockScreenAnimation.setInvisibleOnEnd(true);
        } else {
            mFadeLockScreenAnimation.setDescendantAlpha(0.0f, 1.0f);
            mFadeLockScreenAnimation.setVisibleOnStart();
        }
        mScene.addTask(mFadeLockScreenAnimation);
    }

    private void removeFadeLockScreenAnimation() {
        if (mFadeLockScreenAnimation != null) {
            mFadeLockScreenAnimation.stop();
            mFadeLockScreenAnimation.onFinish();
            mScene.removeTask(mFadeLockScreenAnimation);
            mFadeLockScreenAnimation = null;
        }
    }

    /**
     * Show or hide the desktop wallpaper preview.
     * @param show The preview should be shown or not.
     */
    public void setDesktopWallpaperPreviewVisible(boolean show) {
        if (mDesktopWallpaperPreviewView != null) {
            if (show) {
                fadeScrollableContent(false);
            } else {
                fadeScrollableContent(true);
            }
        }
    }

    /**
     * Set the lock screen wallpaper preview's position.
     * @param zoomLevel   Zoom level defining the position.
     * @param anchor      Order value passed to the preview.
     * @param animated    True if the transition should animate.
     */
    public void setLockScreenWallpaperPreviewPosition(DesktopZoomLevel zoomLevel, float anchor,
                                                      boolean animated) {
        if (mLockScreenWallpaperPreviewView != null) {
            Point3D position = getLockScreenWallpaperPreviewPosition(zoomLevel);
            mLockScreenWallpaperPreviewView.updatePosition(position, animated);
            mLockScreenWallpaperPreviewView.setOrder(anchor);
        }
    }

    public void setLockScreenWallpaperPreviewVisible(boolean show) {
        if (mLockScreenWallpaperPreviewView != null) {
            if (show) {
                fadeLockScreen(false);
            } else {
                fadeLockScreen(true);
            }
        }
    }

    /**
     * Only the two-wallpaper, crop and exit-start levels are handled; any other level throws
     * IllegalArgumentException. Requires mDesktopWallpaperPreviewView to be set, because its y is
     * added to the position. The returned z is already multiplied by 163.2f * mDensity, unlike the
     * values stored in mZoomPositions.
     */
    Point3D getLockScreenWallpaperPreviewPosition(DesktopZoomLevel zoomLevel) {
        Point3D position = mZoomPositions.get(zoomLevel);
        switch (zoomLevel) {
            case TWO_WALLPAPERS_PREVIEW: // fall through
            case TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START: {
                // The lock screen preview is placed on the left half of the screen
                float panelZScaling = LayoutUtils.getScalingFromZ(mScene.getContext(),
                        position.z * (mDensity * 163.2f));
                // The lock screen preview is centred a quarter width left of the middle, mirroring
                // the +getWidth() / 4 offset of the home screen preview. x is divided by the
                // scaling at that depth.
                float lockScreenZX = -getWidth() / 4f + DisplayData.getXoffset();
                return new Point3D(lockScreenZX / panelZScaling, position.y + mDesktopWallpaperPreviewView.getY(), position.z * (163.2f * mDensity));
            }
            case ONE_WALLPAPER_CROP_PREVIEW: // fall through
            case ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START: // fall through
            case TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START: {
                return new Point3D(position.x, position.y + mDesktopWallpaperPreviewView.getY(), position.z * (163.2f * mDensity));
            }
            default:
                throw new IllegalArgumentException("Unsupported zoom level");
        }
    }

    public void clipPages(boolean clipping) {
        mPageContainer.setClippingEnabled(clipping);
        mScene.invalidate();
    }

    protected Typed.Group<PageView> getPages() {
        return mPages;
    }

    protected float getScrollableWidth() {
        return mScrollableContent.getWidth();
    }
}
