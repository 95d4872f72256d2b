/*
 * Builds and runs the home screen as a single flix scene hosted in an Android view. When the scene
 * is created, onSceneCreated assembles a container that holds the background gradient, the blurred
 * wallpaper, the desktop, the app tray, an open-folder layer and the transfer view. It then
 * connects the desktop and app tray swipe gestures. The container stays hidden and touch stays off
 * until both the home page and the stage resource callbacks have run; whichever of the two runs
 * second enters the requested state and fades the container in. The activity lifecycle methods
 * record mLifeCycleState and forward to the current resident, and scene creation, layout, sizing
 * and hover handling check that state before doing any work. mCurrentMainViewResident, the desktop
 * or the app tray, is swapped only through updateMainViewResident, which also moves the transfer
 * listener registration to the new resident.
 */
package com.velnenor.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.math.MathUtils;
import android.util.Log;
import android.view.Display;
import android.view.FocusFinder;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateInterpolator;

import com.sonyericsson.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.home.GoogleNowGestureDetector.GestureEvent;
import com.velnenor.home.GoogleNowGestureDetector.TouchState;
import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.apptray.AppTrayDropZoneView;
import com.velnenor.home.apptray.AppTrayListener;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.BlurredWallpaperView;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.desktop.DesktopDropTarget;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.desktop.ItemTransferredFromAppTrayListener;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.folder.OpenFolderAdapter;
import com.velnenor.home.folder.OpenFolderPresenter;
import com.velnenor.home.mainview.AccessibleTransferHandlerListener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.view.BackgroundGradient;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.search.SearchAdapterHelper;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeDebug;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The MainView of the Home application.
 * See {@link #showDesktop(boolean)} and {@link #showAppTray}
 */
public final class MainView extends SceneView
        implements ViewWrappersRoot.ViewWrapperFocusListener, HomeKeyboardFocusManager.ViewInteractionConnector,
        HomeWallpaperManager.WallpaperListener, AppTrayListener {

    /**
     * Stays null until onSceneCreated creates it, so lifecycle and home-button code check it for
     * null. The same instance is handed to the folder opener, the desktop and the app tray, and is
     * also given to the app tray a second time as a separate argument.
     */
    protected TransferView mTransferView = null;

    /**
     * True from the first pointer's ACTION_DOWN until ACTION_UP, ACTION_CANCEL or
     * ACTION_POINTER_UP in onTouchEvent. While it is set, onHomeButtonPressed ignores home
     * presses.
     */
    boolean mTouching;

    /**
     * Created in onSceneCreated with PorterDuff SRC mode and order -100. It stays hidden whenever
     * translucent system bars are enabled, and its visibility and alpha are otherwise driven by
     * setNavigationBgAlpha, showDesktop and prepareForApptrayLaunch.
     */
    private BackgroundGradient mBgGradient;

    /**
     * The application context is cast to HomeApplication in the constructor and in onDestroy, so
     * the hosting application must be a HomeApplication.
     */
    protected final Context mApplicationContext;

    /**
     * Ordered at -99 in the container, one step above the gradient. It is shown behind open
     * folders and the app tray, according to shouldShowBlurredWallpaper, and receives wallpaper
     * bitmaps and offsets through the HomeWallpaperManager listener callbacks.
     */
    BlurredWallpaperView mBlurredWallpaperView;

    protected final IntentHandler mIntentHandler;

    protected final FragmentHandler mFragmentHandler;

    protected final PackageHandler mPackageHandler;

    protected final ResourceHandler mResourceHandler;

    protected final FolderManager mFolderManager;

    protected final BadgeManager mBadgeManager;

    protected final DialogHandler mDialogHandler;

    /**
     * Taken from the HomeApplication instance rather than passed in. It is read for the Google Now
     * page setting, the grid size setting and configuration updates.
     */
    protected final UserSettings mUserSettings;

    /**
     * Passed unchanged to the folder opener, the desktop and the app tray when the scene is
     * created.
     */
    private ItemCreator mItemCreator = null;

    /**
     * Obtained from GoogleNowPage.getInstance with the application context. onTouchEvent sets its
     * mMainView to this view on every first-pointer down before forwarding the gesture.
     */
    private final GoogleNowPage mGoogleNowPage;

    /** The scene of this view. */
    Scene mScene;

    /** Manager of the app context menu. */
    AppContextMenuManager mAppContextMenuManager;

    /** The desktop, installed into the container view */
    Desktop mDesktop;

    /** The app tray */
    AppTray mAppTray;

    /**
     * Handles the switching between the views contained in the MainView.
     */
    protected MainViewSwitcher mViewSwitcher;

    /**
     * The currently active MainViewResident (Desktop or AppTray)
     */
    MainViewResident mCurrentMainViewResident;

    /** The System UI Visibility wrapper */
    private final SystemUiVisibilityWrapper mSystemUiVis;

    /** The manager for the wallpaper in the home screen */
    protected final HomeWallpaperManager mHomeWallpaperManager;

    /** Window insets received through the insets listener, used before Marshmallow. */
    WindowInsets mCompatibilityInsets;

    /** {@link Display} object associated with this view. */
    private final Display mDisplay;

    /**
     * Read once from resources in the constructor. When true, the background gradient is never
     * shown, and onAttachedToWindow always takes the translucent window flag path.
     */
    private final boolean mEnableTranslucentSystemBars;

    /**
     * Created in onSceneCreated and installed as both the focus-change and key listener of this
     * view. setLastEventSource and onHomeButtonPressed check it for null because they can run
     * before the scene exists.
     */
    protected HomeKeyboardFocusManager mKeyboardFocusManager;

    /**
     * Forwarded only to the Desktop constructor.
     */
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    /**
     * Velocity threshold deciding whether a canceled swipe still completes.
     */
    final float mMinSwipeVelocity;

    /** Listener used to receive callbacks of dragItems from AppTray to Desktop. */
    private ItemTransferredFromAppTrayListener mItemTransferredFromAppTrayListener;

    /** Listener triggered when all home page resources are loaded to memory. */
    DesktopModel.OnHomePageResourcesBatchLoadedCallback mOnHomePageResourcesBatchLoadedCallback;

    /** Listener triggered when all stage resources are loaded to memory. */
    StageModel.OnStageResourcesBatchLoadedCallback mOnStageResourcesBatchLoadedCallback;

    /** Keeping track of if home page resource is loaded to memory. */
    boolean mHomePageResourcesLoaded;

    /** Keeping track of if stage resource is loaded to memory. */
    boolean mStageResourcesLoaded;

    /** The folder opener, displays folders on top of the the home surface. */
    protected FolderOpener mFolderOpener;
    /**
     * Registered on mFolderOpener at the end of onSceneCreated, and removed and set to null in
     * onDestroy.
     */
    private FolderOpener.OpenFolderListener.Adapter mOpenFolderListener;

    /**
     * Whether the scene is wider than it is tall.
     */
    protected boolean mLandscape;

    /** Whether accessibility is enabled for the scene. */
    protected boolean mAccessibilityEnabled;

    /**
     * Whether the touch events of the current gesture are forwarded to the Google Now page.
     */
    private boolean mSendTouchEventsToGoogleNowPage;

    /**
     * Used when starting to drag the google now page. It's only meant to be invoked the first time
     * it's started to drag.
     */
    private boolean mCancelTouchWhenStartDraggingGoogleNowPage = true;

    /** Touch is disabled until the container view has faded in. */
    private boolean mTouchDisabled = true;

    /** Current bit mask specifying where the last interaction occurred. */
    private int mLastEventSource = InputDevice.SOURCE_UNKNOWN;

    /** Display size used to hold current display width and height. */
    private final Point mDisplaySize = new Point();

    /** Location of scene inside its window. */
    private final int[] mSceneLocation = new int[2];

    /** Visible area of window. */
    private final Rect mWindowRect = new Rect();

    /** Location of view on screen. */
    private final int[] mLocationOnScreen = new int[2];

    /** Handles home button presses that arrive during a transfer. */
    private final MainViewTransferViewListener mTransferViewListener = new MainViewTransferViewListener();

    /**
     * Set if the screen size has changed but the system has not yet caught up. Used to defer a
     * {@link #onSizeChanged(int, int, int, int)} call.
     */
    Runnable mOnSizeChangedRunnable;

    /**
     * Is the motion event currently in the process of hovering over the view
     */
    boolean mIsHovered = false;

    /**
     * Current state of the life cycle of the main view: 0 initialized, 1 created, 3 started,
     * 4 resumed, 5 paused, 8 destroyed.
     * See {@link #onCreate()}, {@link #onStart()}, {@link #onResume()},
     * {@link #onPause()} {@link #onDestroy()}
     */
    int mLifeCycleState = 0;

    /**
     * The main view residents, Desktop and AppTray.
     */
    final Set<MainViewResident> mMainViewResidents = new HashSet<>();

    /** Set when a child view sends a hover enter accessibility event. */
    boolean mChildViewHasAccessibilityFocus = false;

    /** State entered once all resources are loaded. */
    final int mRequestedState;

    /**
     * Keeps the accessibility focus of the scene consistent with the focus of child views.
     */
    private class HomeAccessibilityDelegate extends AccessibilityDelegate {

        /** Tracks whether previous announcement was from widget or not. */
        private boolean mPreviousAnnouncementWasFromWidget = false;

        /**
         * A hover-enter event from the host marks that a child holds accessibility focus. The next
         * announcement in onRequestSendAccessibilityEvent consumes and resets that mark.
         */
        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            if (eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                // Store that a child view is being hovered
                mChildViewHasAccessibilityFocus = true;
            }
            // The event is always forwarded after the flag is updated, so this delegate never
            // suppresses an event.
            super.sendAccessibilityEvent(host, eventType);
        }

        /**
         * For announcements, decides whether stale focus must be cleared. While the pointer
         * hovers, only focus on external views is cleared. Otherwise both the external views and
         * the scene are reset, either when a hover-enter preceded the announcement or when the
         * previous announcement came from a widget and this one does not.
         */
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child,
                AccessibilityEvent event) {

            // Make sure that the accessibility focus is displayed when navigating from a widget
            // which is above our content.

            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                // The cast relies on onSceneCreated installing a HomeAccessibility as the scene's
                // accessibility object.
                HomeAccessibility homeAccessibility = (HomeAccessibility) mScene.getAccessibility();
                final boolean currentAnnouncementFromWidget = homeAccessibility.mCurrentAnnouncementFromWidget;

                // While hovering, the scene focus is kept and only the wrapped widgets lose
                // theirs.
                if (mIsHovered) {
                    // Hovering over the screen clears focus outlines.
                    clearAccessibilityFocusFromExternalViews();
                } else if (mChildViewHasAccessibilityFocus
                        || (mPreviousAnnouncementWasFromWidget && !currentAnnouncementFromWidget)) {
                    // Reset the focus for both the external views and the scene.
                    mChildViewHasAccessibilityFocus = false;
                    // External views are cleared before the scene.
                    // clearAccessibilityFocusFromExternalViews works by focusing the scene's
                    // accessibility view, which clearSceneAccessibilityFocus then removes again.
                    clearAccessibilityFocusFromExternalViews();
                    clearSceneAccessibilityFocus(mScene);
                }

                // Recording the source after the checks means a switch from a widget announcement
                // to a non-widget one triggers the reset only once. For example, the sequence
                // widget, home, home resets on the second announcement only.
                mPreviousAnnouncementWasFromWidget = currentAnnouncementFromWidget;
            }

            // When a view wrapped by the view wrappers root gains accessibility focus, and the
            // user is not hovering, the scene's own focus is dropped so that only one element
            // shows focus.
            if (!mIsHovered && event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                    && child instanceof ViewWrappersRoot.RootView) {
                clearSceneAccessibilityFocus(mScene);
            }

            // Whether the event is finally sent is left to the default delegate.
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }

    private boolean mFirstDraw = true;

    /**
     * Only stores collaborators and sets view flags here. Every scene-dependent object is built
     * later in onSceneCreated, so fields such as mScene, mDesktop and mKeyboardFocusManager are
     * still null after construction. requestedState is kept until both resource callbacks have
     * fired.
     */
    public MainView(Context context, IntentHandler intentHandler, FragmentHandler fragmentHandler,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            FolderManager folderManager, BadgeManager badgeManager, DialogHandler dialogHandler,
            ItemCreator itemCreator, AdvWidgetExceptionHandler advWidgetExceptionHandler,
            int requestedState) {

        // The wrapped context makes getResources return the skinned resources when HomeApplication
        // provides them, and the plain resources otherwise.
        super(new SkinnedContextResources(context));

        mApplicationContext = context.getApplicationContext();
        mIntentHandler = intentHandler;
        mFragmentHandler = fragmentHandler;
        mPackageHandler = packageHandler;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mBadgeManager = badgeManager;
        mDialogHandler = dialogHandler;
        mUserSettings = ((HomeApplication) mApplicationContext).mUserSettings;
        // One shared instance per application. The touch code later points it back at this view.
        mGoogleNowPage = GoogleNowPage.getInstance(mApplicationContext);
        // Used in onAttachedToWindow to apply the full-transparency flag on systems before
        // Marshmallow.
        mSystemUiVis = SystemUiVisibilityWrapper.newInstance(this);
        mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(context);
        // Kept for getRealSize in isSystemOrientationConsistent and for DisplayData.update.
        mDisplay = ((WindowManager) mApplicationContext.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Falls back to the context's own resources when no skinned resources are loaded, so the
        // flag below can always be read.
        Resources res = HomeApplication.getSkinnedResources();
        if (res == null) {
            res = context.getResources();
        }
        mEnableTranslucentSystemBars = res.getBoolean(R.bool.enable_translucent_system_bars);

        // Lay out the view behind the system bars.
        int uiVisibility = SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Together with the two layout flags above, these make the content lay out under both the
        // status bar and the navigation bar. DisplayData insets are then applied as scene margins
        // in updateSceneMargins.
        uiVisibility |= SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Combined with the current flags instead of replacing them, so any flags already set on
        // the view survive.
        setSystemUiVisibility(getSystemUiVisibility() | uiVisibility);
        mItemCreator = itemCreator;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
        // The threshold is 100 dp converted to pixels with this context's resources. The
        // swipe-cancel handlers compare it with the release velocity.
        mMinSwipeVelocity = LayoutUtils.dpToPx(context.getResources(), 100);
        // Making the view focusable lets the key and focus listeners installed in onSceneCreated
        // receive events.
        setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setDefaultFocusHighlightEnabled exists only from API 26, so it is version-guarded.
            // It stops the platform from drawing its own highlight over the keyboard focus that
            // the scene manages.
            setDefaultFocusHighlightEnabled(false);
        }
        setContentDescription(context.getResources()
                .getString(R.string.home_application_name_txt));
        // Installed before the scene exists. The delegate reads mScene only when an announcement
        // arrives.
        setAccessibilityDelegate(new HomeAccessibilityDelegate());
        // The compat status bar height is refreshed before any layout, so DisplayData insets are
        // ready for updateSceneMargins.
        DisplayData.updateCompatStatusBarHeight(mApplicationContext);
        // getRootWindowInsets requires Marshmallow, so older systems capture the insets from this
        // listener instead, and getWindowInsets returns them.
        if (!CompatUtils.hasMarshmallowOrHigher()) {
            setOnApplyWindowInsetsListener((v, insets) -> {
                // Only insets dispatched to this view itself are stored. The insets are returned
                // unchanged so that dispatch continues normally.
                if (MainView.this == v) {
                    mCompatibilityInsets = insets;
                }
                return insets;
            });
        }
        mRequestedState = requestedState;
        // The view itself is hidden from accessibility services. The HomeAccessibility view added
        // as a child in onSceneCreated presents the scene content instead.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public boolean focusView() {
        // Delegates to the current resident, which onSceneCreated sets through the view switcher.
        return mCurrentMainViewResident.focusView();
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        return mCurrentMainViewResident.getSpecialCaseFocusComponent(direction);
    }

    /**
     * Records the input source and reacts only when its device class changes. For example, moving
     * from a keyboard (button class) to a touchscreen (pointer class) clears keyboard focus,
     * forbids further keyboard focus and tells every resident that pointer navigation started. Two
     * touches in a row change nothing.
     */
    @Override
    public void setLastEventSource(int eventSource) {
        final int lastEventSource = mLastEventSource;
        mLastEventSource = eventSource;
        // Only the SOURCE_CLASS_MASK bits are compared, so a switch between two pointer devices,
        // such as a touchscreen and a mouse, does not count as a mode change.
        if ((eventSource & InputDevice.SOURCE_CLASS_MASK)
                != (lastEventSource & InputDevice.SOURCE_CLASS_MASK)) {
            boolean isPointerClassEvent = isPointerClassEvent(eventSource);
            if (mKeyboardFocusManager != null) {
                if (isPointerClassEvent) {
                    mKeyboardFocusManager.clearFocus();
                }
                // Keyboard focus is allowed exactly when the new source is not a pointer, and is
                // cleared first so no stale highlight remains.
                mKeyboardFocusManager.mFocusAllowed = !isPointerClassEvent;
            }
            // Every resident is notified, not only the current one, because a hidden resident can
            // become current later.
            for (MainViewResident resident : mMainViewResidents) {
                resident.onPointerNavigationModeChanged(isPointerClassEvent);
            }
        }
    }

    @Override
    public boolean isInPointerNavigationMode() {
        // Derived from the last recorded source, so before any event it reports SOURCE_UNKNOWN,
        // which has no pointer class bit.
        return isPointerClassEvent(mLastEventSource);
    }

    /**
     * Sets window focus on all the MainViewResidents.
     * @param focus true if window focused
     */
    public void setWindowFocused(boolean focus) {
        // Forwarded to every resident, including the one not currently shown.
        for (MainViewResident resident : mMainViewResidents) {
            resident.setWindowFocused(focus);
        }
    }

    /**
     * Builds the entire scene graph once per scene. A view that has already been destroyed (state
     * 8) returns at once. The steps run in a fixed order: shared helpers, container layers,
     * desktop and its adapter wiring, the two resource-loaded callbacks, the app tray, residents,
     * the view switcher, swipe listeners and grid validation, and finally an initial size pass and
     * the folder listener.
     */
    @Override
    public final void onSceneCreated(Scene scene, int width, int height) {
        if (mLifeCycleState == 8) {
            return;
        }
        mScene = scene;
        // Auto invalidation lets the scene redraw on component changes. The code below still calls
        // invalidate explicitly after animation steps.
        mScene.setAutoInvalidation();

        // One context-menu manager per scene, shared by the folder opener, desktop and app tray.
        // onDestroy stops its handler.
        mAppContextMenuManager = new AppContextMenuManager(mApplicationContext, mPackageHandler,
                mScene);

        // Reset the map to make sure it's cleared between instances
        FlixUsageWarnings.PerformanceWarnings.BitmapLoadedMultipleTimes.mLoadedBitmapResIds
                .clear();

        // A fresh bitmap cache per scene, so bitmaps from a previous scene are not reused.
        BitmapCache bitmapCache = new BitmapCache();
        mScene.setBitmapCache(bitmapCache);

        Accessibility accessibility = new HomeAccessibility(getContext());
        mScene.setAccessibility(accessibility);
        // The accessibility view is a real child of this view. onDestroy removes it from whatever
        // parent holds it.
        addView(accessibility.mAccessibilityView);

        // Applies the DisplayData insets as inner margins before any child is laid out.
        // onSceneSizeChanged repeats this on every size change.
        updateSceneMargins();

        // The container id is the one later used by getContainerView and
        // fadeInContainerViewAndEnableTouch. Sorting is enabled on it, and the layers below carry
        // order values (-100 gradient, -99 blurred wallpaper).
        Component containerView = new Component(mScene);
        containerView.setId(R.id.main_view_container);
        containerView.setName("MainViewContainer");
        containerView.setSortingEnabled(true);
        mScene.addChild(containerView);
        containerView.setSizeToParent();

        Resources resources = mScene.getContext().getResources();
        // When blur is not supported, the blurred wallpaper is never requested, but the view is
        // still created, because other code calls it unconditionally.
        boolean supportsWallpaperBlur = resources.getBoolean(R.bool.enable_blurred_background);
        mBlurredWallpaperView = new BlurredWallpaperView(mScene, mFragmentHandler);
        mBlurredWallpaperView.setOrder(-99f);
        containerView.addChild(mBlurredWallpaperView);
        mBlurredWallpaperView.setSizeToParent();

        // Unregistered in onDestroy. The blurred bitmap, if requested, arrives through
        // onBlurredWallpaperBitmapLoaded.
        mHomeWallpaperManager.registerListener(this);
        if (supportsWallpaperBlur) {
            mHomeWallpaperManager.loadSystemWallpaperBlurred();
        }

        mBgGradient = new BackgroundGradient(mScene);
        // SRC mode makes the gradient replace the pixels beneath it instead of blending with them.
        mBgGradient.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mBgGradient.setOrder(-100f);
        containerView.addChild(mBgGradient);
        if (mEnableTranslucentSystemBars) {
            // With translucent system bars the gradient is created but kept hidden.
            // setNavigationBgAlpha and prepareForApptrayLaunch also leave it alone in that mode.
            mBgGradient.setVisible(false);
        }

        mKeyboardFocusManager = new HomeKeyboardFocusManager(mScene, this);
        mKeyboardFocusManager.setAllowedAngle();
        // Together with setAllowedAngle, this tunes how the keyboard focus manager picks the next
        // component for a direction key.
        mKeyboardFocusManager.setAnglePenalty(0.35f);

        // Focusable components added to the scene are registered automatically, so residents do
        // not have to register them one by one.
        mKeyboardFocusManager.enableAutoAddFocusables(mScene);

        Storage flixStorage = StorageManager.getStorage(mApplicationContext);

        setOnFocusChangeListener(mKeyboardFocusManager);
        // The same manager receives both focus changes and key events of this view, which is why
        // the constructor made the view focusable.
        setOnKeyListener(mKeyboardFocusManager);

        // The scene consumes the touch events it receives, which pairs with dispatchTouchEvent
        // always returning true.
        mScene.setConsumeTouchEvents();
        mTransferView = new TransferView(mScene);
        // Accessibility handling for drags is attached before the residents register their own
        // transfer listeners.
        mTransferView.addTransferListener(new AccessibleTransferHandlerListener(mScene));

        Component cuiLayer = new Component(mScene);
        cuiLayer.setName("CuiLayer");
        containerView.addChild(cuiLayer);
        // Sized to the scene rather than to its parent, unlike the container itself.
        cuiLayer.setSizeTo(mScene);

        TipManager tipManager = TipManager.getInstance();
        StatisticsManager statisticsManager = StorageManager
                .getStatistics(mApplicationContext, mPackageHandler);

        // The folder opener is built before the desktop and the app tray because both take it as a
        // constructor argument.
        mFolderOpener = new FolderOpener(mScene, flixStorage, mPackageHandler, mBadgeManager,
                mFolderManager, mResourceHandler, statisticsManager, mDialogHandler, mTransferView,
                mKeyboardFocusManager, mItemCreator, mUserSettings, mFragmentHandler,
                mAppContextMenuManager);

        SearchAdapterHelper searchAdapterHelper = new SearchAdapterHelper(mResourceHandler);
        // The wrapper starts empty and receives the three models after the residents exist.
        SearchableModelsWrapper models = new SearchableModelsWrapper(searchAdapterHelper);

        mDesktop = new Desktop(mScene, mApplicationContext, mPackageHandler, mResourceHandler,
                tipManager, statisticsManager, mTransferView, cuiLayer, mDialogHandler, mItemCreator,
                mKeyboardFocusManager, mFolderOpener, containerView, mAdvWidgetExceptionHandler,
                mIntentHandler, mFragmentHandler, mFolderManager, mAppContextMenuManager);
        // Inserted at index 0, so the desktop view comes before the gradient and wallpaper layers
        // that were added earlier.
        containerView.addChildAt(0, mDesktop.mDesktopView);

        // Connect the desktop adapter to the presenter, drop target and view.
        DesktopPresenter desktopPresenter = mDesktop.mDesktopPresenter;
        // The presenter's adapter must be set first. The drop target copies it on the next line,
        // and the drop hint helper then reads the adapter's page item view updater.
        desktopPresenter.mAdapter = mDesktop.mDesktopAdapter;
        DesktopDropTarget dropTarget = desktopPresenter.mDropTarget;
        dropTarget.mAdapter = desktopPresenter.mAdapter;
        dropTarget.mDropHintHelper.mPageItemViewUpdater = dropTarget.mAdapter.mPageItemViewUpdater;
        mDesktop.mDesktopView.setAdapter(mDesktop.mDesktopAdapter);

        mDesktop.setVisible(true);
        // Items dragged from the app tray are routed to the desktop through
        // onItemTransferredFromAppTrayToDesktop.
        mItemTransferredFromAppTrayListener = mDesktop;

        // The container stays invisible until fadeInContainerViewAndEnableTouch runs, which also
        // keeps touch disabled until the fade-in finishes.
        containerView.setVisible(false); // Hide container view until everything is loaded.

        // A final copy is captured by the callback below so that it does not read the mDesktop
        // field later.
        final Desktop desktop = mDesktop;

        // One half of a two-way join with the stage callback. If the stage resources are already
        // in, this call enters the requested state and fades in. Otherwise it only records that
        // the home page is loaded, and the stage callback does that work later. Either way it
        // removes itself and clears the field, so onDestroy does not try to remove it again.
        mOnHomePageResourcesBatchLoadedCallback = () -> {
            DesktopView desktopView = desktop.mDesktopView;
            if (desktopView != null) {
                desktopView.hideProgressBar();
            }

            Activity activityContext = mFragmentHandler.getActivityContext();
            if (activityContext != null) {
                // Reports full drawing as soon as the home page resources are in, independently of
                // the stage resources.
                activityContext.reportFullyDrawn();
            }

            if (mStageResourcesLoaded) {
                onEnterRequestedState(mRequestedState);
                fadeInContainerViewAndEnableTouch();
            }

            desktop.mDesktopModel.removeOnResourceBatchLoadedListener(
                    mOnHomePageResourcesBatchLoadedCallback);
            mOnHomePageResourcesBatchLoadedCallback = null;

            // The flag is set after the check above, so the stage callback sees it only when it
            // runs afterwards, and the fade-in runs once.
            mHomePageResourcesLoaded = true;
        };

        DesktopModel desktopModel = desktop.mDesktopModel;
        // The listener list is created lazily here if the model has none yet.
        if (desktopModel.mOnHomePageResourcesBatchLoadedListeners == null) {
            desktopModel.mOnHomePageResourcesBatchLoadedListeners = new ArrayList<>();
        }
        desktopModel.mOnHomePageResourcesBatchLoadedListeners.add(
                mOnHomePageResourcesBatchLoadedCallback);

        final Stage stage = desktop.mStage;

        // Mirror of the home page callback. It fades in only if the home page has already loaded,
        // then removes itself and marks the stage as loaded.
        mOnStageResourcesBatchLoadedCallback = new StageModel.OnStageResourcesBatchLoadedCallback() {
            @Override
            public void onStageResourcesLoaded() {
                if (mHomePageResourcesLoaded) {
                    onEnterRequestedState(mRequestedState);
                    fadeInContainerViewAndEnableTouch();
                }
                stage.mStageModel.removeOnResourceBatchLoadedListener(
                        mOnStageResourcesBatchLoadedCallback);
                mOnStageResourcesBatchLoadedCallback = null;
                mStageResourcesLoaded = true;
            }
        };

        StageModel stageModel = stage.mStageModel;
        if (stageModel.mOnStageResourcesBatchLoadedListeners == null) {
            stageModel.mOnStageResourcesBatchLoadedListeners = new ArrayList<>();
        }
        stageModel.mOnStageResourcesBatchLoadedListeners.add(mOnStageResourcesBatchLoadedCallback);

        // Tells the app tray drop zone whether a drop can be accepted. An activity or shortcut
        // item always returns true. Any other item, or no transferable at all, returns true only
        // if the desktop model reports free space, so a dragged folder on a full desktop yields
        // false.
        AppTrayDropZoneView.AppTrayDropZoneSpaceCallback appTrayDropZoneSpaceCallback = () -> {
            boolean isActivityOrShortcut = false;
            Transferable transferable = mTransferView.mTransferable;
            if (transferable != null) {
                Item item = transferable.getItem();
                if (item != null) {
                    isActivityOrShortcut = (item instanceof ActivityItem)
                            || (item instanceof ShortcutItem);
                }
            }
            return (isActivityOrShortcut
                    || mDesktop.mDesktopPresenter.mDesktopModel.isSpaceAvailable());
        };

        // getWidth() is whatever width the view has at this moment. Sizes are refreshed later
        // through onSceneSizeChanged and the residents' updateConfiguration.
        mAppTray = new AppTray(mScene, mApplicationContext, appTrayDropZoneSpaceCallback,
                getWidth(), mResourceHandler, mPackageHandler, mFolderManager, mBadgeManager,
                flixStorage, statisticsManager, mTransferView, mIntentHandler, mFragmentHandler,
                mDialogHandler, mItemCreator, mTransferView, mFolderOpener, mKeyboardFocusManager,
                this, models, mDesktop.mDesktopPresenter, mAppContextMenuManager);
        containerView.addChild(mAppTray.mAppTrayView);
        containerView.addChild(mAppTray.mDropZoneView);
        // The app tray starts hidden. The view switcher below decides which resident is shown.
        mAppTray.setVisible(false);

        Component openFolderLayer = new Component(mScene);
        openFolderLayer.setId(R.id.open_folder_layer);
        // The open-folder layer has its own id and is added after the app tray views.
        containerView.addChild(openFolderLayer);

        // The transfer view is added after all other children of the container.
        containerView.addChild(mTransferView);

        mMainViewResidents.add(mDesktop);
        // The resident set is a HashSet, so the loops over it visit the desktop and app tray in no
        // fixed order.
        mMainViewResidents.add(mAppTray);

        // Perform delayed onActivityCreated() on residents.
        for (MainViewResident resident : mMainViewResidents) {
            // This runs when the view was already created, started, resumed or paused (1, 3, 4
            // or 5) before the scene existed. A destroyed view (8) never gets this far, because of
            // the early return at the top.
            if (mLifeCycleState >= 1) {
                resident.onActivityCreated();
            }
        }

        // Set the models in the SearchableModelsWrapper
        models.addModel(mAppTray.mAppTrayModel, 1);
        // The desktop and stage models are added with the same priority value, and the app tray
        // model with a different one.
        models.addModel(mDesktop.mDesktopModel, 2);
        models.addModel(mDesktop.mStage.mStageModel, 2);

        // In multi-window mode the home starts on the app tray. Otherwise it starts on the
        // desktop, in both cases without animation.
        mViewSwitcher = new MainViewSwitcher(mDesktop, mAppTray);
        if (mFragmentHandler.isHomeInMultiWindowMode()) {
            updateMainViewResident(mViewSwitcher.setAppTray(false));
        } else {
            updateMainViewResident(mViewSwitcher.setDesktop(false));
        }

        // Both up and down swipes on the desktop open the app tray. The start callback hides the
        // desktop, each progress step maps the app tray's swipe progress onto the desktop's hide
        // progress, and a fling finishes both.
        mDesktop.mDesktopView.mDownUpSwipeGestureDetector.addListener(
                new DownUpSwipeGestureDetector.DownUpSwipeListener() {

            @Override
            public void onDownSwipe(float velocity) {
                // The app tray becomes the current resident first, so the transfer listener
                // registration moves with it before the animation starts.
                updateMainViewResident(mAppTray);
                mAppTray.swipeShow(velocity);
                float progress = mAppTray.getSwipeAnimationProgress();
                mDesktop.swipeHideFling(progress);
                // Hides the background gradient when translucent bars are off.
                prepareForApptrayLaunch();
            }

            @Override
            public void onDownSwipeStarted() {
                mDesktop.swipeHideStart();
                mAppTray.swipeShowStart(2);
            }

            @Override
            public void onDownSwipeProgress(float value) {
                mAppTray.swipeShowProgress(value);
                float progress = mAppTray.getSwipeAnimationProgress();
                mDesktop.swipeHideProgress(progress);
            }

            @Override
            public void onDownSwipeCanceled(float velocity) {
                // A canceled swipe still completes when it has passed 60 percent and the release
                // velocity is below mMinSwipeVelocity. For example, at progress 0.7 a slow release
                // still opens the app tray, while at 0.5 the app tray slides back and the desktop
                // returns.
                float progress = mAppTray.getSwipeAnimationProgress();
                if (progress > 0.6f && velocity < mMinSwipeVelocity) {
                    onDownSwipe(velocity);
                } else {
                    mAppTray.swipeHide(velocity);
                    mDesktop.swipeHideCancelled(progress);
                }
            }

            @Override
            public void onUpSwipe(float velocity) {
                // Same as the down-swipe completion, plus a launch statistic for the app tray
                // gesture.
                updateMainViewResident(mAppTray);
                mAppTray.swipeShow(velocity);
                float progress = mAppTray.getSwipeAnimationProgress();
                mDesktop.swipeHideFling(progress);
                prepareForApptrayLaunch();

                // Track swipe up on Desktop.
                IddTracking.trackLaunch("desktop", TrackingInput.create("gesture", "swipe_up"),
                        TrackingTarget.APP_TRAY);
            }

            @Override
            public void onUpSwipeStarted() {
                mDesktop.swipeHideStart();
                mAppTray.swipeShowStart(1);
            }

            @Override
            public void onUpSwipeProgress(float value) {
                mAppTray.swipeShowProgress(value);
                float progress = mAppTray.getSwipeAnimationProgress();
                mDesktop.swipeHideProgress(progress);
            }

            @Override
            public void onUpSwipeCanceled(float velocity) {
                // Uses the same 60 percent and velocity rule as the down-swipe cancel above.
                float progress = mAppTray.getSwipeAnimationProgress();
                if (progress > 0.6f && velocity < mMinSwipeVelocity) {
                    onUpSwipe(velocity);
                } else {
                    mAppTray.swipeHide(velocity);
                    mDesktop.swipeHideCancelled(progress);
                }
            }
        });

        // On the app tray only the down swipe is handled, through the Adapter base. It hides the
        // app tray and fades the desktop back in.
        mAppTray.mAppTrayView.mDownUpSwipeGestureDetector.addListener(
                new DownUpSwipeGestureDetector.DownUpSwipeListener.Adapter() {

            @Override
            public void onDownSwipe(float velocity) {
                // The desktop becomes current before the animations, so transfer events go to it
                // from now on.
                updateMainViewResident(mDesktop);
                mAppTray.swipeHide(velocity);
                float progress = mAppTray.getSwipeAnimationProgress();
                // The desktop alpha is the complement of the app tray's swipe progress. For
                // example, progress 0.25 shows the desktop at 0.75.
                float alpha = 1 - progress;
                mDesktop.swipeShow(alpha);
                // The navigation background is restored to full alpha once the desktop is
                // committed.
                setNavigationBgAlpha(1.0f);

                // Track swipe down on AppTray.
                IddTracking.trackLaunch("apptray", TrackingInput.create("gesture", "swipe_down"),
                        TrackingTarget.DESKTOP);
            }

            @Override
            public void onDownSwipeStarted() {
                // Prepare the desktop to be shown.
                Desktop desktop = mDesktop;
                // The desktop is reset to a clean state and made visible at descendant alpha 0, so
                // the progress callback can fade it in.
                desktop.mDesktopPresenter.cancelDelayedStatusBarChanges();
                desktop.mDesktopPresenter.exitTransferMode();
                desktop.mDesktopPresenter.updateTopComponentsVisibility(false, false);
                desktop.start();
                desktop.abortAnimations();
                desktop.mDesktopView.setDescendantAlpha(0.0f);
                desktop.mDesktopView.setVisible(true);
                desktop.mStage.mStageView.setDescendantAlpha(0.0f);
                desktop.mStage.mStageView.setVisible(true);
                desktop.mScene.invalidate();

                // Prepare the app tray to be hidden.
                AppTray appTray = mAppTray;
                appTray.abortAnimations();
                appTray.mBlurredWallpaperView.cancelAnimations();
                appTray.onPause();
                // The app tray's drag range runs from 0 to 20 percent of its height. For example,
                // a 2000 px tall tray can move down by at most 400 px.
                appTray.mSwipeAnimStartY = 0.0f;
                appTray.mSwipeAnimEndY = appTray.mAppTrayView.getHeight() * 0.2f;
                appTray.mAppTrayView.cancelTouchOnTouchedItems();
                // The app tray asks for a non-opaque window so that the desktop and wallpaper
                // behind can be seen during the swipe.
                appTray.mFragmentHandler.setWindowOpaque(false);
                appTray.mScene.invalidate();
            }

            @Override
            public void onDownSwipeProgress(float value) {
                // This progress is read before the app tray moves, and it drives the desktop alpha
                // and the navigation background. The app tray's own alpha uses the value read
                // after the move.
                float progress = mAppTray.getSwipeAnimationProgress();

                AppTray appTray = mAppTray;
                // The app tray follows the finger at half speed within its range. With a range of
                // 0 to 400, a value of 300 moves it to 150, and a value of 1000 is clamped to 400.
                appTray.mAppTrayView.setY(MathUtils.clamp(value * 0.5f, appTray.mSwipeAnimStartY,
                        appTray.mSwipeAnimEndY));
                float appTrayProgress = appTray.getSwipeAnimationProgress();
                // Progress is capped at 1 before interpolation so the alpha stays within range.
                float appTrayAlpha = HomeAnimationUtils.interpolate(AppTray.ALPHA_HIDE_INTERPOLATOR,
                        Math.min(1.0f, appTrayProgress));
                appTray.mAppTrayView.setDescendantAlpha(appTrayAlpha);
                float wallpaperAlpha = HomeAnimationUtils.interpolate(
                        AppTray.ALPHA_HIDE_WALLPAPER_INTERPOLATOR, appTrayProgress);
                appTray.mBlurredWallpaperView.setDescendantAlpha(wallpaperAlpha);
                appTray.mScene.invalidate();

                Desktop desktop = mDesktop;
                float desktopAlpha = Desktop.ALPHA_SHOW_INTERPOLATOR.getInterpolation(
                        Math.min(1.0f, progress));
                desktop.mDesktopView.setDescendantAlpha(desktopAlpha);
                desktop.mStage.mStageView.setDescendantAlpha(desktopAlpha);
                desktop.mScene.invalidate();

                // The navigation background alpha follows the same progress as the desktop fade.
                setNavigationBgAlpha(progress);
            }

            @Override
            public void onDownSwipeCanceled(float velocity) {
                float progress = mAppTray.getSwipeAnimationProgress();
                // The down swipe completes when progress passes 60 percent and the velocity is
                // greater than minus mMinSwipeVelocity. Otherwise the app tray is shown again, the
                // navigation background is cleared and the desktop is hidden.
                if (progress > 0.6f && velocity > -mMinSwipeVelocity) {
                    onDownSwipe(velocity);
                } else {
                    setNavigationBgAlpha(0.0f);
                    mAppTray.swipeShow(velocity);
                    mDesktop.mDesktopPresenter.cancelDelayedStatusBarChanges();
                    mDesktop.swipeHide(progress);
                }
            }
        });

        // Grid validation only applies when the grid size setting is enabled. It waits until both
        // the app tray and desktop models report that they are loaded.
        if (mUserSettings.mIsGridSizeSettingEnabled) {
            // Validate the grid size once the app tray and desktop models are loaded.
            ArrayList<Model> modelsToLoad = new ArrayList<>(2);
            modelsToLoad.add(mAppTray.mAppTrayModel);
            modelsToLoad.add(mDesktop.mDesktopModel);
            Model.waitForModelsToBeLoaded(modelsToLoad, () -> {
                // The completion is posted to the main looper, so the validation and the lifecycle
                // check run on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // States below 6 cover every value this class sets except 8, the destroyed
                    // state. After destruction the validation is only flagged for onStart.
                    if (mLifeCycleState < 6) {
                        mDesktop.mDesktopModel.validateGridSizeOnStartup();
                    } else {
                        // Flag it, this will be done in onStart().
                        mShouldValidateGridSizeOnStartup = true;
                    }
                });
            });
        }

        // Runs one size pass with the size supplied by the scene, so residents and layers are laid
        // out before the first layout callback.
        onSceneSizeChanged(mScene, width, height);
        mOpenFolderListener = new FolderOpener.OpenFolderListener.Adapter() {
            @Override
            public void onFolderOpen() {
                // Posted rather than run directly, so the blurred screenshot is taken in a later
                // message, after the open folder state is in place.
                post(() -> showBlurredFolderBackground(false));
            }

            @Override
            public void onFolderClosed(boolean byAction) {
                // On close, the current resident fades back in, and the blurred wallpaper is
                // hidden with animation if it should remain visible afterwards.
                mCurrentMainViewResident.showWithFadeInAnimation();
                mBlurredWallpaperView.hide(shouldShowBlurredWallpaper());
            }
        };
        mFolderOpener.addOpenFolderListener(mOpenFolderListener);
    }

    /**
     * Switch to the state defined by the given constant.
     * @param requestedState The requested state; states other than 1 to 5 open no menu.
     */
    public void onEnterRequestedState(int requestedState) {
        // In multi-window mode nothing happens, not even the switch back to the desktop.
        if (mFragmentHandler.isHomeInMultiWindowMode()) {
            // Requested states are not processed in multi window mode.
            return;
        }

        // Every requested state first returns to the desktop as if home were pressed, and hides
        // the blurred wallpaper. Only states 1 to 5 then open a menu.
        DesktopPresenter presenter = mDesktop.mDesktopPresenter;
        presenter.homeButtonPressed(false);
        mFragmentHandler.showDesktop();
        mBlurredWallpaperView.hide(false);

        String appName = "system_settings";
        String target = "wallpaper_picker";
        int cuiMenu;

        // Maps the requested state to a menu value and a tracking target. For example, state 2
        // opens menu 5 and is tracked as system_settings with target grid_size_picker. State 1
        // keeps the wallpaper_picker target but changes the app name to system_wallpaper_picker.
        switch (requestedState) {
            case 1:
                cuiMenu = 4;
                appName = "system_wallpaper_picker";
                break;
            case 2:
                cuiMenu = 5;
                target = "grid_size_picker";
                break;
            case 3:
                cuiMenu = 6;
                target = "transition_picker";
                break;
            case 4:
                cuiMenu = 2;
                target = "widget_picker";
                break;
            case 5:
                cuiMenu = 3;
                target = "shortcut_picker";
                break;
            default:
                cuiMenu = 0;
                break;
        }

        // A zero menu, reached through the default branch, skips both tracking and the menu call.
        if (cuiMenu != 0) {
            IddTracking.trackLaunch(appName, null, new TrackingTarget(target));
            presenter.openCuiMenuIfIsAllowed(cuiMenu, 12, 1, null, true);
        }
    }

    /**
     * Shows CUI widgets menu.
     * @param cuiWidgetsMenuUserPackage The user package which should be selected from widgets menu
     */
    public void openCuiWidgetsMenuForPackage(UserPackage cuiWidgetsMenuUserPackage) {
        // Switches to the desktop fragment first, then asks the presenter to open the widgets menu
        // with the given package selected.
        mFragmentHandler.showDesktop();
        mDesktop.mDesktopPresenter.openCuiMenuIfIsAllowed(2, 1, 1,
                cuiWidgetsMenuUserPackage, false);
    }

    /**
     * Sets "background" alpha of navigation bar area.
     */
    void setNavigationBgAlpha(float alpha) {
        // Alpha 0 also hides the gradient, and any other value shows it. For example, 0.4 draws it
        // at 40 percent. With translucent bars the call does nothing.
        if (!mEnableTranslucentSystemBars) {
            mBgGradient.setVisible(alpha != 0);
            mBgGradient.setAlpha(alpha);
        }
    }

    /**
     * Rebuilds the blurred backdrop of an open folder from a screenshot of the scene. The blur
     * view and the folder view are hidden first so they are not captured. With noAnimation the
     * resident is made visible for the capture, then hidden, and the blur appears at once.
     * Otherwise the blur animates in while the resident fades out.
     */
    void showBlurredFolderBackground(boolean noAnimation) {
        // Does nothing when no folder opener exists or no folder is open, which can happen because
        // the calls are posted.
        if (mFolderOpener == null || !mFolderOpener.mIsOpen) {
            return;
        }

        mBlurredWallpaperView.setVisible(false);
        mFolderOpener.mView.setVisible(false);

        if (noAnimation) {
            // Make the resident visible so that it is part of the blurred screenshot.
            mCurrentMainViewResident.setAllSubComponentsVisible(true);
        }

        // Blur using the scaling of the HomeWallpaperManager.
        Bitmap bitmap = BlurredWallpaperView.getBlurredScreenshot(mHomeWallpaperManager, mScene,
                mHomeWallpaperManager.mScaling);
        // If no screenshot could be made, the previous overlay image stays in place.
        if (bitmap != null) {
            // Update blurred bitmap.
            mBlurredWallpaperView.setOverlayImage(bitmap);
        }

        if (noAnimation) {
            // Blurred wallpaper must be shown immediately.
            mCurrentMainViewResident.setAllSubComponentsVisible(false);
            mBlurredWallpaperView.setVisible(true);
        } else {
            mBlurredWallpaperView.show(shouldShowBlurredWallpaper());
            mCurrentMainViewResident.hideWithFadeOutAnimation();
        }
        // The folder view is shown again in both branches, after the backdrop is ready.
        mFolderOpener.mView.setVisible(true);
    }

    /**
     * True for the app tray, and true for the desktop only while it is in a CUI menu state or edit
     * mode. With no current resident, or any other resident type, it returns false.
     */
    boolean shouldShowBlurredWallpaper() {
        if (mCurrentMainViewResident instanceof AppTray) {
            return true;
        }
        return ((mCurrentMainViewResident instanceof Desktop)
                && ((DesktopPresenter.isCuiMenuState(
                        mDesktop.mDesktopPresenter.mState)
                || mDesktop.mDesktopPresenter.isInEditMode())));
    }

    /**
     * Fades in the container view and enables touch when the fade in is finished.
     */
    void fadeInContainerViewAndEnableTouch() {
        // Start fade in as soon as all resources are loaded
        Component containerView = mScene.findById(R.id.main_view_container);
        // Fades the container's descendants from 0 to 1 over 400 ms with an accelerating curve.
        // The container is made visible when the animation starts.
        ComponentAnimation anim = new ComponentAnimation(containerView);
        anim.setDuration(400);
        anim.setInterpolator(new AccelerateInterpolator(1.5f));
        anim.setDescendantAlpha(0, 1);
        anim.setVisibleOnStart();
        anim.addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public void onFinish(ComponentAnimation anim) {
                // Touch is enabled only when the fade finishes. Until then onTouchEvent returns
                // false for every event.
                mTouchDisabled = false;
            }
        });
        // The animation runs as a scene task, and the invalidate call starts the drawing that
        // advances it.
        mScene.addTask(anim);
        mScene.invalidate();
    }

    /**
     * Coordinates keyboard focus between scene components and real views wrapped in the scene.
     * Event 0 moves focus away from a wrapped view, and event 3 clears all scene focus. Events 1
     * and 2 are accepted and ignored, and any other value throws.
     */
    @Override
    public void onViewWrapperFocusEvent(ViewWrappersRoot vwr, int event, ViewWrapper vw, View v,
            int keyCode) {

        switch(event) {
            case 0:
                // user press a key that is not handled by the focused view
                if (vw instanceof KeyboardViewDefocusedListener) {
                    // A wrapped view that implements KeyboardViewDefocusedListener can veto the
                    // move by returning false.
                    if (!((KeyboardViewDefocusedListener) vw).onDefocused(v)) {
                        return;
                    }
                }
                // A scene component in the key's direction is preferred. This view requests focus
                // first, so further key events reach its key listener.
                Component result = mKeyboardFocusManager.getNext(keyCode);
                if (result != null) {
                    // focus flix component
                    requestFocus();
                    mKeyboardFocusManager.focus(result, keyCode);
                } else {
                    // see if we have another view to go to instead
                    View nextFocus = null;
                    final View root = getRootView();
                    if (root instanceof ViewGroup) {
                        // Otherwise the platform focus finder searches the whole window from this
                        // view in the key's direction.
                        nextFocus = FocusFinder.getInstance().findNextFocus((ViewGroup)
                                root, this, keyCode);
                    }

                    // Focus goes to a platform view only if it lies outside the view wrappers. A
                    // wrapped target, or none at all, hands focus back to the view wrappers root
                    // instead.
                    if (nextFocus != null && vwr.findViewWrapper(nextFocus) == null) {
                        // focus system view
                        nextFocus.requestFocus();
                        mKeyboardFocusManager.clearFocus();
                    } else {
                        // return it!
                        vwr.returnFocus();
                    }
                }
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                // clear all flix focus!
                mKeyboardFocusManager.clearFocus();
                break;

            default:
                throw new IllegalArgumentException("Unknown event " + event);
        }

    }

    /**
     * Closes the AppTray by showing the desktop.
     *
     * @param animate whether to use animation or not
     */
    @Override
    public void closeAppTray(boolean animate) {
        // The app tray is closed by showing the desktop, which also restores the gradient.
        showDesktop(animate);
    }

    /**
     * Listener which notifies Desktop when an application is dragged to desktop from AppTray.
     * @param transferable The transferable which was dragged.
     */
    @Override
    public void onItemTransferredFromAppTrayToDesktop(Transferable transferable) {
        // The listener is the desktop after onSceneCreated and is null after onDestroy, when the
        // call is dropped.
        if (mItemTransferredFromAppTrayListener != null) {
            mItemTransferredFromAppTrayListener.onItemTransferredFromAppTray(transferable);
        }
    }

    /**
     * Returns false when there is no scene or while touch is disabled during the fade-in.
     * Multi-pointer events go straight to the current resident, but only the first pointer drives
     * the rest. If the gesture started next to the Google Now page, the event also feeds that
     * page's gesture detector, and it is consumed there while the page is dragged and visible.
     * Anything not consumed goes to the scene.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScene == null || mTouchDisabled) {
            return false;
        }
        final int action = event.getAction();
        // The input source is updated only on down and scroll, so a single gesture cannot flip the
        // navigation mode halfway.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_SCROLL) {
            setLastEventSource(event.getSource());
        }

        boolean result = false;

        // Multi-touch gestures such as pinches go to the resident directly, unless the Google Now
        // page is being dragged.
        if (mScene.isTouchEnabled() && event.getPointerCount() > 1
                && !mGoogleNowPage.isDragged()) {
            mCurrentMainViewResident.onTouchEvent(event);
        }

        // Only the first pointer is handled.
        if (event.getActionIndex() != 0) {
            // Events whose action index is not 0, such as a second finger's down or up, stop here
            // without reaching the scene.
            return false;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
            // A touch clears the keyboard focus manager's record of the last focused component.
            mKeyboardFocusManager.setLastFocused(null);

            mCancelTouchWhenStartDraggingGoogleNowPage = true;
            // Forwarding is decided once per gesture at the down event. It requires the page to be
            // available, the setting to be on, the resident to be on the page next to it, and
            // scene touch to be enabled.
            mSendTouchEventsToGoogleNowPage = mGoogleNowPage.isAvailable()
                    && mUserSettings.isGoogleNowPageOnDesktopEnabled()
                    && mCurrentMainViewResident.isOnPageNextToGoogleNowPage()
                    && mScene.isTouchEnabled();
            mGoogleNowPage.mMainView = this;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // ACTION_POINTER_UP for the first pointer is rewritten to ACTION_UP in place, so the
            // detector and the scene treat it as the end of the gesture.
            event.setAction(MotionEvent.ACTION_UP);
            mTouching = false;
        }

        // Send the event to the Google Now page
        if (mSendTouchEventsToGoogleNowPage) {
            // If the page is not being dragged and the resident is not prepared to show it,
            // forwarding stops for the rest of this gesture.
            if (!mGoogleNowPage.isDragged()
                    && !mCurrentMainViewResident.isPreparedToShowGoogleNowPage()) {
                // Don't forward the rest of this gesture.
                mSendTouchEventsToGoogleNowPage = false;
            } else {
                GoogleNowGestureDetector detector = mGoogleNowPage.mGoogleNowGestureDetector;
                // The detector is fed only when it exists and the page has an attach helper and a
                // main view.
                if (mGoogleNowPage.mAttachHelper != null && mGoogleNowPage.mMainView != null
                        && detector != null) {
                    TouchEvent touchEvent = TouchEvent.obtain(event);
                    if (touchEvent != null) {
                        switch (touchEvent.getActionMasked()) {
                            // A down records the press point in raw screen coordinates and enters
                            // PRESSED, so later moves are measured from the press.
                            case MotionEvent.ACTION_DOWN: {
                                float rawX = touchEvent.mMotionEvent.getRawX();
                                float rawY = touchEvent.mMotionEvent.getRawY();
                                detector.mPressX = rawX;
                                detector.mPressY = rawY;
                                detector.mLastX = rawX;
                                detector.mState = TouchState.PRESSED;
                                detector.gestureEvent(GestureEvent.PRESSED);
                                detector.mDraggingOutsideDragSlop = false;
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                                // An up in any state other than RESTING ends the gesture. A
                                // gesture still in PRESSED, which never moved past the slop, emits
                                // PRESSED again before RELEASED.
                                if (detector.mState != TouchState.RESTING) {
                                    detector.mLastX = touchEvent.mMotionEvent.getRawX();
                                    if (detector.mState == TouchState.PRESSED) {
                                        detector.gestureEvent(GestureEvent.PRESSED);
                                    }
                                    detector.handleTouchEnd();
                                    detector.gestureEvent(GestureEvent.RELEASED);
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (detector.mState != TouchState.RESTING) {
                                    float rawX = touchEvent.mMotionEvent.getRawX();
                                    float rawY = touchEvent.mMotionEvent.getRawY();
                                    detector.mLastX = rawX;
                                    if (detector.mState == TouchState.PRESSED
                                            || detector.mState == TouchState.DISABLED_DRAG) {
                                        // The squared distance from the press is compared with the
                                        // squared touch slop, which avoids a square root. For
                                        // example, with dx 10 and dy 3 the sum is 109. If that
                                        // exceeds the slop, the mostly horizontal movement
                                        // switches to DRAGGING.
                                        int dx = (int) (rawX - detector.mPressX);
                                        int dy = (int) (rawY - detector.mPressY);
                                        int dxSquared = dx * dx;
                                        int dySquared = dy * dy;
                                        if (dxSquared + dySquared > detector.mTouchSlopSq) {
                                            // Mostly horizontal movement starts a drag.
                                            if (dxSquared > dySquared) {
                                                detector.mState = TouchState.DRAGGING;
                                            }
                                            // A drag starts only when the finger moved right of
                                            // the press point. A drag to the left, or a vertical
                                            // movement beyond the drag slop, disables the drag
                                            // instead. A first small sideways move from PRESSED
                                            // reports STARTED_DISABLED_DRAG.
                                            if (detector.mState == TouchState.DRAGGING
                                                    && rawX > detector.mPressX) {
                                                detector.gestureEvent(GestureEvent.STARTED_DRAGGING);
                                                detector.mDragStartX = rawX;
                                                detector.mDraggingOutsideDragSlop = false;
                                            } else if (Math.abs(dy) > detector.mDragSlop) {
                                                detector.mState = TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                                            } else if (detector.mState == TouchState.PRESSED) {
                                                detector.mState = TouchState.DISABLED_DRAG;
                                                detector.gestureEvent(GestureEvent.STARTED_DISABLED_DRAG);
                                            }
                                        }
                                    }
                                    if (detector.mState == TouchState.DRAGGING) {
                                        // mDraggingOutsideDragSlop is raised once the horizontal
                                        // distance from the press exceeds the drag slop. Every
                                        // move in DRAGGING reports DRAGGED.
                                        if (!detector.mDraggingOutsideDragSlop
                                                && Math.abs((int) (rawX - detector.mPressX))
                                                > detector.mDragSlop) {
                                            detector.mDraggingOutsideDragSlop = true;
                                        }
                                        detector.gestureEvent(GestureEvent.DRAGGED);
                                    }
                                }
                                break;
                            default:
                                // Any other masked action, such as cancel, ends the gesture in the
                                // detector and reports CANCELED.
                                detector.handleTouchEnd();
                                detector.gestureEvent(GestureEvent.CANCELED);
                                break;
                        }
                    }
                }

                // The event is consumed while the Google Now page is dragged and visible.
                result = mGoogleNowPage.isDragged() && mGoogleNowPage.isVisible();
                // The first time the page starts being dragged in a gesture, touches on the
                // resident's items are canceled, so they do not also act as clicks or long
                // presses.
                if (mCancelTouchWhenStartDraggingGoogleNowPage && mGoogleNowPage.isDragged()) {
                    mCurrentMainViewResident.cancelTouchOnTouchedItems();
                    mCancelTouchWhenStartDraggingGoogleNowPage = false;
                }
            }
        }

        if (!result) {
            // The scene gets the event only when the Google Now page did not consume it.
            result = super.onTouchEvent(event);
        }

        // Once the page takes over, any down-swipe tracking in the resident is canceled, so the
        // app tray swipe does not run at the same time.
        if (mSendTouchEventsToGoogleNowPage && mGoogleNowPage.isDragged()) {
            // Cancel everything once we let Google Now page take over scrolling
            mCurrentMainViewResident.cancelOngoingDownSwipeTrackingIfNeeded();
        }

        return result;
    }

    /**
     * Clear accessibility focus from all views created outside the scene itself. In practice, this
     * means all widgets, as they are contained in ViewWrappers.
     */
    void clearAccessibilityFocusFromExternalViews() {
        // Focusing the scene's own accessibility view pulls the focus away from every wrapped
        // widget, and clearing it right after leaves nothing focused. Both steps are skipped when
        // accessibility is off.
        if (mScene != null) {
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility != null && accessibility.isEnabled()) {
                accessibility.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                accessibility.performAction(
                        AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
            }
        }
    }

    /**
     * Ignored while a finger is down. Otherwise it drops keyboard and accessibility focus and then
     * handles the press, or queues it until an ongoing transfer ends. The context menu check runs
     * whether or not the press was handled or queued.
     */
    public void onHomeButtonPressed(boolean fromHomeScreen) {
        //If pressing the home button while touching, don't do anything
        if (mTouching) {
            return;
        }
        if (mKeyboardFocusManager != null) {
            mKeyboardFocusManager.clearFocus();
        }
        clearAccessibilityFocusFromExternalViews();

        if (mCurrentMainViewResident != null && mTransferView != null) {
            // During a drag the press is deferred to MainViewTransferViewListener, which calls
            // handleHomeButtonPressed when the transfer ends.
            if (mTransferView.isInTransfer()) {
                // If we're in transfer mode, delay the handling of a home button press until
                // the transfer mode is finished.
                mTransferViewListener.queueHomeButtonPressForTransfer(fromHomeScreen);
            } else {
                handleHomeButtonPressed(fromHomeScreen);
            }
        }

        // If the context menu is open, check if we should close it when a Home button is pressed.
        if (mAppContextMenuManager != null) {
            mAppContextMenuManager.closeMenuIfNeeded(fromHomeScreen);
        }
    }

    /**
     * Checks the transfer state again because it is also reached later from the transfer listener.
     * If every resident's view is visible, as in the middle of a swipe, and the desktop is
     * current, the switcher snaps to the desktop without animation. The resident then handles the
     * press.
     */
    private void handleHomeButtonPressed(boolean fromHomeScreen) {
        if (mCurrentMainViewResident != null && mTransferView != null
                && !mTransferView.isInTransfer()) {
            boolean allViewsVisible = true;

            // If all views are visible, switch to the desktop,
            // but only if the desktop is the current resident.
            for (MainViewResident resident : mMainViewResidents) {
                if (!resident.getView().isVisible()) {
                    allViewsVisible = false;
                }
            }
            if (allViewsVisible && mViewSwitcher != null
                    && mCurrentMainViewResident instanceof Desktop) {
                updateMainViewResident(mViewSwitcher.setDesktop(false));
            }
            // The current resident gets the press even when the switch above did not happen.
            mCurrentMainViewResident.onHomeButtonPressed(fromHomeScreen);
        }
    }

    /**
     * Notifies {@link MainViewResident}'s when the screen has turned off
     */
    public void onScreenOff() {
        // An open dialog is canceled before the resident is told that the screen is off.
        mFragmentHandler.cancelOpenDialogIfNeeded();
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onScreenOff();
        }
    }

    /**
     * Called when the activity instance is first created
     */
    public void onCreate() {
        // The resident set is empty until onSceneCreated fills it, so this loop may notify nobody.
        // onSceneCreated then calls onActivityCreated itself when the state is already 1 or
        // higher.
        for (MainViewResident resident : mMainViewResidents) {
            resident.onActivityCreated();
        }
        mLifeCycleState = 1;
    }

    /**
     * Called when the activity is destroyed.
     */
    public void onDestroy() {
        // Tears down in order: the residents, pending resource listeners, transfers, the folder
        // opener graph, the context menu handler and the wallpaper links. It then marks the state
        // destroyed, destroys the view wrappers and accessibility, and finally replaces the scene
        // with an empty dummy scene.
        for (MainViewResident resident : mMainViewResidents) {
            resident.onDestroy();
        }
        if (mOnHomePageResourcesBatchLoadedCallback != null) {
            // The pending callbacks are removed from the application's models. A callback that has
            // already fired is null here and is skipped.
            DesktopModel desktopModel = ((HomeApplication) mApplicationContext).mDesktopModel;
            if (desktopModel != null) {
                desktopModel.removeOnResourceBatchLoadedListener(
                        mOnHomePageResourcesBatchLoadedCallback);
            }
        }
        if (mOnStageResourcesBatchLoadedCallback != null) {
            StageModel stageModel = ((HomeApplication) mApplicationContext).mStageModel;
            if (stageModel != null) {
                stageModel.removeOnResourceBatchLoadedListener(
                        mOnStageResourcesBatchLoadedCallback);
            }
        }
        if (mTransferView != null) {
            mTransferView.cancelTransfer();
            // Clearing the transfer listeners also drops the listener registrations of both
            // residents and of the accessibility handler.
            mTransferView.mTransferListeners.clear();
        }
        if (mFolderOpener != null) {
            // The folder opener is dismantled from the outside in: close any open folder, detach
            // its listeners, cut the presenter from its view, model and dialog handler, then
            // release the view, background, adapter and model references.
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);

            // Tear down the folder opener.
            FolderOpener folderOpener = mFolderOpener;
            if (folderOpener.mIsOpen) {
                folderOpener.close(false);
            }
            folderOpener.mListeners.clear();
            folderOpener.mPresenter.mListeners.remove(folderOpener.mListener);
            OpenFolderPresenter presenter = folderOpener.mPresenter;
            if (presenter.mView != null) {
                presenter.mView.mListener = null;
            }
            presenter.mModel.removeModelObserver(presenter.mDropTarget);
            presenter.mDialogHandler.removeDialogActionListener(
                    DialogFactory.Action.FOLDER_NAME.mDialogActionCode);
            presenter.mListeners.clear();
            folderOpener.mPresenter = null;
            folderOpener.mView.close(false);
            folderOpener.mView = null;
            folderOpener.mBgView = null;
            OpenFolderAdapter adapter = folderOpener.mAdapter;
            adapter.mModel.removeModelObserver(adapter);
            adapter.mModel.removeFolderChangeListener(adapter);
            adapter.mOpenFolderHintView = null;
            adapter.mUserSettings.removeUserSettingsListener(adapter.mUserSettingsListener);
            folderOpener.mAdapter = null;
            folderOpener.mModel.onDestroy();
            folderOpener.mModel = null;
        }
        mOpenFolderListener = null;

        if (mAppContextMenuManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The context menu manager is unregistered from notification changes only from API
                // 26, and its pending handler messages are dropped on every version.
                NotificationListener.removeNotificationsChangedListener(mAppContextMenuManager);
            }
            mAppContextMenuManager.mHandler.removeCallbacksAndMessages(null);
        }

        if (mBlurredWallpaperView != null) {
            mBlurredWallpaperView.clear();
        }
        stopOnSizeChangedRunnable();
        mItemTransferredFromAppTrayListener = null;
        mHomeWallpaperManager.unregisterListener(this);
        // From here on, onSceneCreated, onLayout, onSizeChanged and dispatchHoverEvent return
        // early.
        mLifeCycleState = 8;
        if (mDebugLiveComponents != null) {
            // A debug-only path requests a garbage collection and posts a count of the components
            // that are still alive.
            System.gc();
            getHandler().post(new SceneView.LiveComponentsCounter(mDebugLiveComponents));
        }
        mContentComponent = null;
        destroyViewWrappers();
        if (super.mScene.getAccessibility() != null) {
            Accessibility accessibility = super.mScene.getAccessibility();
            if (accessibility.mAccessibilityView.getParent() instanceof ViewGroup) {
                ((ViewGroup) accessibility.mAccessibilityView.getParent()).
                        removeView(accessibility.mAccessibilityView);
            }
            if (accessibility.mTextToSpeech != null) {
                accessibility.mTextToSpeech.stop();
                accessibility.mTextToSpeech.shutdown();
                accessibility.mTextToSpeech = null;
            }
            super.mScene.setAccessibility(null);
        }
        // The destroyed scene is replaced by an empty named scene, so later calls on the
        // superclass field do not reach the destroyed one.
        super.mScene.destroy();
        super.mScene = new Scene();
        super.mScene.setName("Flix dummy scene");
    }

    /**
     * Stops the {@link #mOnSizeChangedRunnable}, if any.
     */
    private void stopOnSizeChangedRunnable() {
        // Removing the callback and clearing the field are both needed. A runnable that has
        // already been taken off the queue checks the field and does nothing once it is null.
        if (mOnSizeChangedRunnable != null) {
            removeCallbacks(mOnSizeChangedRunnable);
            mOnSizeChangedRunnable = null;
        }
    }

    /**
     * Flag to indicate whether to run {@link DesktopModel#validateGridSizeOnStartup()} in
     * {@link #onStart()}.
     */
    boolean mShouldValidateGridSizeOnStartup;

    /**
     * Invoked when the activity is started.
     */
    public void onStart() {
        // Only the current resident is started. The hidden resident gets no onStart here.
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onStart();
        }
        mLifeCycleState = 3;

        // A folder left open is re-blurred without animation in a posted call, so the backdrop
        // matches the current screen contents.
        if (mFolderOpener != null && mFolderOpener.mIsOpen) {
            post(() -> showBlurredFolderBackground(true));
        }

        // Validate the grid size if it was deferred.
        if (mShouldValidateGridSizeOnStartup) {
            // A validation deferred by the grid size check in onSceneCreated runs here, and the
            // flag is cleared only if the desktop model exists.
            if (mDesktop != null && mDesktop.mDesktopModel != null) {
                mDesktop.mDesktopModel.validateGridSizeOnStartup();
                mShouldValidateGridSizeOnStartup = false;
            }
        }
    }

    /**
     * Invoked when Activity is paused
     */
    public void onPause() {
        // Disable touch input while paused.
        if (mScene != null) {
            // Scene touch is disabled while paused. This also makes onTouchEvent skip Google Now
            // forwarding and multi-pointer forwarding.
            mScene.disableTouch();
        }

        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onPause();
        }
        // A running drag is canceled on pause unless the intent handler has a pending request,
        // which lets a drag survive an activity launched for a result.
        if (mTransferView != null && !mIntentHandler.isRequestPending()) {
            mTransferView.cancelTransfer();
        }

        mLifeCycleState = 5;
    }

    /**
     * Refreshes accessibility focus and the current resident, releases an item left pressed by an
     * open folder, and may start an asynchronous reload of pinned shortcuts. It then requests a
     * layout so that sizes are checked again.
     */
    public void onResume() {
        if (mScene != null) {
            clearAccessibilityFocusFromExternalViews();
        }
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onResume();
            mCurrentMainViewResident.onActivityResume();
        }
        if (mFolderOpener != null) {
            OpenFolderPresenter presenter = mFolderOpener.mPresenter;
            // The pressed state of a clicked item in the open folder is released, and the
            // reference is dropped.
            if (presenter.mClickedView != null) {
                presenter.mClickedView.setStayPressed(false);
                presenter.mClickedView = null;
            }
        }

        // Asynchronously reloads all pinned shortcuts if necessary.
        PackageHandler packageHandler = mPackageHandler;
        synchronized (packageHandler.mAllPinnedShortcuts) {
            // The reload is scheduled only when the package handler is initialized and the
            // shortcuts are not yet loaded. Holding the lock on the shortcut list keeps the check
            // and the submission together.
            if (packageHandler.mInitialized.get() && !packageHandler.mAllPinnedShortcutsLoaded) {
                packageHandler.mThreadExecutor.execute(packageHandler.new ShortcutsReloadTask());
            }
        }

        mLifeCycleState = 4;
        requestLayout();
    }

    /**
     * Notifies the current resident that a Search is starting
     */
    public void startSearch(String initialQuery, boolean selectInitialQuery,
            Bundle appSearchData) {
        if (mViewSwitcher != null && mCurrentMainViewResident != null) {
            mCurrentMainViewResident.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    /**
     * Notifies the current resident that it has the focus
     */
    public void onFocus() {
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onFocus();
        }
    }

    /**
     * Reacts to layout only while the view is alive and the scene exists. If the configuration
     * orientation disagrees with the view or display size, a new layout is posted and tried again.
     * Otherwise the scene is resized only when DisplayData reports a change.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mLifeCycleState != 8 && mScene != null) {
            int orientation = getResources().getConfiguration().orientation;
            int width = right - left;
            int height = bottom - top;
            if (isSystemOrientationConsistent(orientation, width, height)) {
                if (updateDisplayData(width, height)) {
                    onSceneSizeChanged(getScene(), width, height);
                }
            } else {
                post(this::requestLayout);
            }
        }
    }

    /**
     * Checks that the configuration orientation matches both this view's size and the real display
     * size. For example, a landscape configuration with a 1080x1920 view returns false until the
     * sizes catch up. An orientation that is neither landscape nor portrait always passes.
     */
    private boolean isSystemOrientationConsistent(int orientation, int width, int height) {
        // This may be called when the system hasn't been resized yet.
        mDisplay.getRealSize(mDisplaySize);
        // When the system thinks the device is in landscape, the system should have the correct
        // size.
        return (orientation != Configuration.ORIENTATION_LANDSCAPE
                || (width >= height && mDisplaySize.x >= mDisplaySize.y))
                // When the system thinks the device is in portrait, the system should have
                // the correct size.
                && (orientation != Configuration.ORIENTATION_PORTRAIT
                || (width <= height && mDisplaySize.x <= mDisplaySize.y));
    }

    /**
     * Returns false without touching DisplayData when no insets are available yet, which happens
     * before the first inset dispatch on older systems.
     */
    private boolean updateDisplayData(int width, int height) {
        boolean updated = false;
        WindowInsets insets = getWindowInsets();
        if (insets != null) {
            int rootTop = 0;
            getWindowVisibleDisplayFrame(mWindowRect);
            getLocationInWindow(mSceneLocation);
            getLocationOnScreen(mLocationOnScreen);

            // Position of the window on the screen.
            int mainViewWindowX = mLocationOnScreen[0] - mSceneLocation[0];
            int mainViewWindowY = mLocationOnScreen[1] - mSceneLocation[1];

            // Remove the vertical translation of this view from the scene location.
            rootTop = Math.round(getY());
            mSceneLocation[1] -= rootTop;

            // The result of DisplayData.update decides whether onLayout propagates a scene size
            // change.
            updated = DisplayData.update(mDisplay, insets, mainViewWindowX, mainViewWindowY, width,
                    height);
        }
        return updated;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private WindowInsets getWindowInsets() {
        WindowInsets insets;
        if (CompatUtils.hasMarshmallowOrHigher()) {
            insets = getRootWindowInsets();
        } else {
            insets = mCompatibilityInsets;
        }
        return insets;
    }

    /**
     * Any earlier deferred retry is canceled first. Calls after destruction or with a zero
     * dimension are logged and ignored. If the orientation check fails, the call is retried every
     * 5 ms with the same sizes until the system size catches up, so the superclass only ever sees
     * a consistent size.
     */
    @Override
    public final void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        stopOnSizeChangedRunnable();
        if (mLifeCycleState == 8) {
            Log.w("MainView", "onSizeChanged failed: " + w + "x" + h + ", lifeCycleState="
                    + mLifeCycleState);
            return;
        }
        if (w == 0 || h == 0) {
            // The size isn't yet initialized:
            Log.w("MainView", "onSizeChanged failed: " + w + "x" + h);
            return;
        }

        final int orientation = getResources().getConfiguration().orientation;
        if (isSystemOrientationConsistent(orientation, w, h)) {
            updateDisplayData(w, h);
            Log.i("MainView", "onSizeChanged: " + w + "x" + h + ", orientation="
                    + HomeDebug.orientationToString(orientation));

            super.onSizeChanged(w, h, oldw, oldh);
        } else {
            Log.w("MainView", "onSizeChanged failed due to incorrect orientation. Retrying later. " + w
                    + "x" + h + ", orientation=" + HomeDebug.orientationToString(orientation));
            mOnSizeChangedRunnable = () -> {
                // Only a runnable that is still registered in the field runs the retry. A stopped
                // one returns without doing anything.
                if (mOnSizeChangedRunnable != null) {
                    Log.w("MainView", "Delayed onSizeChanged: " + w + "x" + h + ", orientation="
                            + HomeDebug.orientationToString(orientation));
                    onSizeChanged(w, h, oldw, oldh);
                }
            };
            postDelayed(mOnSizeChangedRunnable, 5);
        }
    }

    /**
     * Propagates a new scene size: margins, the landscape flag, the accessibility flag, the
     * background layers, user settings, every resident's configuration and an open folder. The
     * current resident's position is set before every resident lays out against it.
     */
    @Override
    public final void onSceneSizeChanged(Scene scene, int w, int h) {
        if (w == 0 || h == 0) {
            // The size isn't yet initialized:
            return;
        }

        // Update Scene insets.
        updateSceneMargins();

        // Update flag to indicate if device is in landscape mode.
        boolean landscape = w > h;
        // The landscape flag is w > h, so a square scene counts as portrait.
        boolean landscapeChanged = landscape != mLandscape;
        mLandscape = landscape;

        // Store whether accessibility is enabled
        Accessibility accessibility = scene.getAccessibility();
        // The accessibility state is sampled only on size changes, so it may lag until the next
        // resize.
        mAccessibilityEnabled = accessibility != null && accessibility.isEnabled();

        getContainerView().setSizeToParent();

        // Update background components.
        if (!mEnableTranslucentSystemBars) {
            // Without translucent bars the gradient bitmap is reset on every size change.
            mBgGradient.setBitmap(R.drawable.bg_gradient_v2);
        }
        mBgGradient.setSizeToParent();
        mBlurredWallpaperView.layout();

        if (landscapeChanged) {
            for (Object creator : PageItemViewFactory.getFactory().mCreators.values()) {
            }
        }

        mUserSettings.updateConfiguration();

        for (MainViewResident resident : mMainViewResidents) {
            resident.updateConfiguration();
        }

        // Update open folder (if any).
        if (mFolderOpener != null && mFolderOpener.mIsOpen) {
            // An open folder takes its grid and page view name from the current resident. Its view
            // is refreshed only while it still exists.
            mFolderOpener.updateConfiguration(mCurrentMainViewResident.getOpenFolderGrid(),
                    mCurrentMainViewResident.getPageViewName());
            if (mFolderOpener.mView != null) {
                mFolderOpener.mView.mGridView.onContentChanged();
            }
            if (mFolderOpener.mView != null) {
                mFolderOpener.mView.updateOpenFolderSizeAndPosition();
            }
        }
        mCurrentMainViewResident.setPosition();
        for (MainViewResident resident : mMainViewResidents) {
            resident.layout(mCurrentMainViewResident);
        }
    }

    /**
     * Lets the system bars draw over the content with the window's translucent status and
     * navigation flags, instead of the view drawing the bar backgrounds.
     */
    @SuppressLint("InlinedApi")
    private void enableTranslucentSystemBarsCompat() {
        Activity activity = mFragmentHandler.getActivityContext();
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /** Called from onSceneCreated and onSceneSizeChanged */
    private void updateSceneMargins() {
        // Uses the insets held in DisplayData, which updateDisplayData refreshes during layout and
        // size changes.
        getScene().setInnerMargin(DisplayData.getLeftInset(), DisplayData.getTopInset(),
                DisplayData.getRightInset(), DisplayData.getBottomInset());
    }

    /**
     * Returns this activities container view.
     */
    protected final Component getContainerView() {
        // Looks the container up by the id given in onSceneCreated, so the result is null before
        // the scene is built.
        return getScene().findById(R.id.main_view_container);
    }

    /**
     * Shows the Desktop
     * @param animate whether to use animation or not
     */
    public void showDesktop(boolean animate) {
        // The gradient is shown again only when translucent bars are off. The scene is invalidated
        // in both cases.
        updateMainViewResident(mViewSwitcher.setDesktop(animate));
        if (!mEnableTranslucentSystemBars) {
            mBgGradient.show(animate);
        }
        mScene.invalidate();
    }

    /**
     * Shows the AppTray and hides the background gradient.
     */
    public void showAppTray() {
        // Always switches with animation, then hides the gradient.
        updateMainViewResident(mViewSwitcher.setAppTray(true));
        prepareForApptrayLaunch();
    }

    /**
     * hides gradient
     */
    final void prepareForApptrayLaunch() {
        // The gradient is hidden only when it can be shown at all, which means translucent bars
        // are off.
        if (!mEnableTranslucentSystemBars) {
            mBgGradient.hide();
            mScene.invalidate();
        }
    }

    /**
     * Chooses how the system bars are drawn. Translucent mode always uses the translucent window
     * flags. Otherwise Marshmallow and later draw the bar backgrounds. Older systems request full
     * transparency through the visibility wrapper when it is supported, and otherwise fall back to
     * the translucent flags.
     */
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set up how the system bars are drawn over the window.
        if (mEnableTranslucentSystemBars) {
            enableTranslucentSystemBarsCompat();
        } else {
            if (CompatUtils.hasMarshmallowOrHigher()) {
                Activity activity = mFragmentHandler.getActivityContext();
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                if (mSystemUiVis != null
                        && SystemUiVisibilityWrapper.supportsTranslucentBackgroundOpacity()) {
                    Activity activity = mFragmentHandler.getActivityContext();
                    Window window = activity.getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

                    // Request full transparency and apply the changed flags to the view.
                    int fullTransparency = SystemUiVisibilityWrapper.SYSTEM_UI_FLAG_FULL_TRANSPARENCY;
                    // The full-transparency bit is set and marked as changed. Only the marked bits
                    // are then replaced in the view's current visibility, for example old flags
                    // A|B with mask B become A plus the new value of B. The mask is then reset.
                    mSystemUiVis.mSystemUiVisibility |= fullTransparency;
                    mSystemUiVis.mChangedMask |= fullTransparency;
                    int visibility = mSystemUiVis.mView.getSystemUiVisibility();
                    int changed = mSystemUiVis.mSystemUiVisibility & mSystemUiVis.mChangedMask;
                    mSystemUiVis.mView.setSystemUiVisibility(
                            (visibility & ~mSystemUiVis.mChangedMask) | changed);
                    mSystemUiVis.mChangedMask = 0;
                } else {
                    enableTranslucentSystemBarsCompat();
                }
            }
        }

        // The current resident is told about the attach after the window flags are in place.
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onAttachedToWindow();
        }
    }

    /**
     * Hover state is tracked only while accessibility is enabled. A mouse leaving the view clears
     * the scene's accessibility focus. The event is always reported as handled once it has been
     * dispatched.
     */
    @Override
    protected final boolean dispatchHoverEvent(MotionEvent ev) {
        if (mScene == null || mLifeCycleState == 8) {
            return false;
        }

        Accessibility accessibility = mScene.getAccessibility();
        if (accessibility != null && accessibility.isEnabled()) {
            if (ev.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                mIsHovered = true;
            } else if (ev.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                mIsHovered = false;
                // Clear the scene's accessibility focus when a mouse leaves the view.
                if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
                    clearSceneAccessibilityFocus(mScene);
                }
            }
        }

        super.dispatchHoverEvent(ev);
        return true;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // The return value of the superclass is ignored, so this view keeps receiving the whole
        // gesture even when nothing handled the down event.
        super.dispatchTouchEvent(event);
        return true;
    }

    /**
     * Updates the blurred wallpaper view with the loaded blurred wallpaper, or removes the
     * wallpaper image and shows the dim if no bitmap was loaded.
     */
    @Override
    public void onBlurredWallpaperBitmapLoaded(Bitmap bitmap, float alpha) {
        // A loaded bitmap replaces the blurred image, shown according to
        // shouldShowBlurredWallpaper. A null bitmap removes any old image and shows only the dim
        // layer.
        if (bitmap != null) {
            mBlurredWallpaperView.setBlurredImage(bitmap, alpha, shouldShowBlurredWallpaper());
        } else {
            mBlurredWallpaperView.cancelAnimations();
            if (mBlurredWallpaperView.mWallpaperImage != null) {
                mBlurredWallpaperView.removeChild(mBlurredWallpaperView.mWallpaperImage);
                mBlurredWallpaperView.mWallpaperImage = null;
            }
            mBlurredWallpaperView.setDimVisibility(true);
        }
    }

    @Override
    public void onWallpaperOffsetChange(float offsetX, float offsetY) {
        // Offsets are forwarded so that the blurred copy moves with the real wallpaper.
        mBlurredWallpaperView.updateOffsets(offsetX, offsetY);
    }

    /**
     *  Sets the MainViewResident that is now in the foreground.
     *
     *  @param fetchedFromViewSwitcher a MainViewResident whom to replace mCurrentMainViewResident.
     */
    void updateMainViewResident(MainViewResident fetchedFromViewSwitcher) {
        // The transfer listener moves from the old resident to the new one before the field
        // changes, so only the current resident hears about transfers. A null argument clears the
        // registration and the field.
        if (mTransferView != null) {
            if (mCurrentMainViewResident != null) {
                // Unregister the current main view resident as a listener.
                mTransferView.removeTransferListener(mCurrentMainViewResident);
            }
            if (fetchedFromViewSwitcher != null) {
                // Register the new main view resident as a listener.
                mTransferView.addTransferListener(fetchedFromViewSwitcher);
            }
        }
        mCurrentMainViewResident = fetchedFromViewSwitcher;
    }

    @Override
    public final Scene newScene() {
        return super.newScene();
    }

    /**
     * True when every bit of SOURCE_CLASS_POINTER is present in the source. For example, a
     * touchscreen or mouse source counts, and a keyboard source does not.
     */
    private static boolean isPointerClassEvent(int eventSource) {
        int inputDeviceClass = eventSource & InputDevice.SOURCE_CLASS_POINTER;
        return inputDeviceClass == InputDevice.SOURCE_CLASS_POINTER;
    }

    /**
     * Context wrapper that supplies the skinned resources when they are available.
     */
    final private static class SkinnedContextResources extends ContextWrapper {

        public SkinnedContextResources(Context context) {
            super(context);
        }

        /**
         * The skinned resources are looked up on every call, so they apply once HomeApplication
         * provides them.
         */
        @Override
        public Resources getResources() {
            Resources skinnedResources = HomeApplication.getSkinnedResources();
            if (skinnedResources != null) {
                return skinnedResources;
            }
            return super.getResources();
        }
    }

    /**
     * Temporary TransferViewListener to be able to handle pending onHomeButtonPressed() requests
     * at the end of a drag transfer.
     */
    private final class MainViewTransferViewListener implements TransferView.TransferViewListener {

        /**
         * Holds the fromHomeScreen value of the most recent queued press. A later press during the
         * same transfer overwrites it.
         */
        private boolean isHomeScreenInFront;

        /**
         * Removing before adding keeps at most one registration of this listener, however many
         * presses arrive during one transfer.
         */
        final void queueHomeButtonPressForTransfer(boolean fromHomeScreen) {
            // First remove the listener - it will be re-added when this function is triggered
            // again later.
            mTransferView.removeTransferListener(this);
            isHomeScreenInFront = fromHomeScreen;
            // Wait for the current transfer mode to be finished, then handle the pending button
            // press.
            mTransferView.addTransferListener(this);
        }

        @Override
        public void onTransferStart(Transferable transferable) {
            // Ignore.
        }

        @Override
        public void onTransferDragStarted(Transferable transferable) {
            // Ignore.
        }

        @Override
        public void onTransferEnd() {
            // The queued press is handled before this listener unregisters itself, so later
            // transfers do not repeat it.
            handleHomeButtonPressed(isHomeScreenInFront);
            mTransferView.removeTransferListener(this);
        }

        @Override
        public void onTransferDropAnimationFinished() {
            // Ignore.
        }

    }

}
