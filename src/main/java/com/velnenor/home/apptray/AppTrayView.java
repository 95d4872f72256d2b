package com.velnenor.home.apptray;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.presenter.view.PageIndicatorView;
import com.velnenor.home.search.AppTraySearchView;
import com.velnenor.home.search.SearchRecyclerView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;

public final class AppTrayView
        extends PageViewGroup
        implements Scene.Touchable.Dispatcher, KeyboardFocusManager.FocusDelegate,
        GestureDetector.GestureEventListener {

    public final AppTraySearchView mAppTraySearchView;
    public final DownUpSwipeGestureDetector mDownUpSwipeGestureDetector;
    private final FragmentHandler mFragmentHandler;
    private final UserSettings mUserSettings;
    final PageIndicatorView mPageIndicatorView;
    final ArrayList<AppTrayViewTouchListener> mTouchListeners = new ArrayList<>(2);
    float mZoomedOutMaxPosition;
    private boolean mTouchEnabled;
    private boolean mDragEnabled;
    private boolean mIsSearchInputOnlyOnSearchPage;
    private float mDragNDropZoomHorizontalPosition;
    private float mDragNDropZoomVerticalPosition;
    private float mScreenFractionPerPageModifier;
    private float mZoomedScreenFractionPerPageModifier;
    private float mDragNDropZoomPosition;
    private float mNormalGridHorizontalPosition;
    private float mNormalGridVerticalPosition;

    public AppTrayView(Scene scene, UserSettings userSettings,
            AppTraySearchView appTraySearchView, PageIndicatorView pageIndicatorView,
            FragmentHandler fragmentHandler) {
        super(scene, null);
        setId(R.id.apptray);
        setName("AppTrayView");
        prepareForDrawing();
        set3dRenderingEnabled();

        mAppTraySearchView = appTraySearchView;
        mPageIndicatorView = pageIndicatorView;
        // Touch is ignored until setTouchEnabled(true) is called.
        mTouchEnabled = false;
        mDragEnabled = true;
        mUserSettings = userSettings;

        Resources resources = scene.getContext().getResources();
        mScrollGestureDetector = new GestureDetector(scene.getContext());
        mScrollGestureDetector.setVerticalDraggingEnabled();
        mScrollController = new ListTouchHelper(scene.getContext(), getScene().getScheduler());
        mScrollController.setSnappingStrategy(new ListTouchHelper.PeriodicSnappingStrategy());
        mScrollListener = new ScrollListener();
        mScrollController.addListener(mScrollListener);
        mScrollGestureDetector.addGestureListener(mScrollController);
        mScrollGestureDetector.setGestureEventListener(this);

        mDownUpSwipeGestureDetector = new DownUpSwipeGestureDetector(scene.getContext());
        // Down swipe is only enabled when the app tray icon is hidden; up swipe starts disabled.
        mDownUpSwipeGestureDetector.setDownSwipeEnabled(UserSettings.shouldHideApptrayIcon());
        mDownUpSwipeGestureDetector.setUpSwipeEnabled(false);
        // Top margin includes the top inset so it is measured from the screen edge.
        mDownUpSwipeGestureDetector.mTopMargin = resources
                .getDimensionPixelSize(R.dimen.search_gesture_top_margin)
                + DisplayData.getTopInset();

        mFragmentHandler = fragmentHandler;

        PageViewTouchArea touchArea = new PageViewTouchArea(scene);
        touchArea.setTouchListener(new PageViewTouchAreaListener() {
            @Override
            public boolean onLongPress() {
                for (AppTrayViewTouchListener listener : mTouchListeners) {
                }
                // The long press is always reported as consumed.
                return true;
            }

            @Override
            public void onSecondaryClick(float x, float y) {
            }

            @Override
            public void onClick(float x, float y) {
                for (AppTrayViewTouchListener listener : mTouchListeners) {
                    listener.onClick$2548a35();
                }
            }

            @Override
            public boolean onDoubleClick() {
                boolean consumeTouch = false;
                for (AppTrayViewTouchListener listener : mTouchListeners) {
                    // Non-short-circuit OR, so every listener sees the double click even after one
                    // has consumed it.
                    consumeTouch |= listener.onDoubleClick$2548a39();
                }
                return consumeTouch;
            }
        });
        touchArea.setName("AppTrayView touch area");
        touchArea.setTrackTouchFromOutside(true);
        // Index 0 keeps the touch area first among the children, ahead of the pages and search
        // view added later.
        addChildAt(0, touchArea);

        updateResourceValues();
    }

    @Override
    public void onDestroy() {
        // Listeners are detached before the super teardown so no callbacks reach a destroyed view.
        mScrollGestureDetector.removeGestureListener(mScrollController);
        mScrollGestureDetector.setGestureEventListener(null);
        mScrollController.clearListeners();
        mTouchListeners.clear();
        mAppTraySearchView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onAddedTo() {
        // Size must come from the parent first; the search view size below is derived from
        // getHeight().
        setSizeToParent();

        addChild(mAppTraySearchView);
        float actionBarHeight = mScene.getContext().getResources()
                .getDimension(R.dimen.actionbar_height);
        // The search view leaves room for the action bar and the bottom inset.
        float searchViewHeight = getHeight() - actionBarHeight - DisplayData.getBottomInset();
        float searchViewWidth = getWidth();
        mAppTraySearchView.setSize(searchViewWidth, searchViewHeight);
        View searchView = ViewWrapper.inflate(
                new ContextThemeWrapper(mAppTraySearchView.getScene().getContext(),
                        R.style.AppCompatTheme), R.layout.search_apps);
        mAppTraySearchView.mViewWrapper = new ViewWrapper(mAppTraySearchView.getScene(),
                searchView, searchViewWidth, searchViewHeight);
        mAppTraySearchView.mViewWrapper.setClippingEnabled(false);
        mAppTraySearchView.mViewWrapper.setAutoUpdateViewBounds(true);
        mAppTraySearchView.mViewWrapper.setVisible(false);
        mAppTraySearchView.addChild(mAppTraySearchView.mViewWrapper);
        mAppTraySearchView.mViewWrapper.setName("ViewWrapper_"
                + mAppTraySearchView.getClass().getSimpleName());
        mAppTraySearchView.setupView("");
        // Lays out with the freshly set size; old sizes are passed as 0.
        onSceneSizeChanged(mScene, 0, 0, (int)getWidth(), (int)getHeight());
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight,
            int newWidth, int newHeight) {
        // No layout is possible before a grid has been configured.
        if (mGrid == null) {
            return;
        }
        Resources resources = getScene().getContext().getResources();
        setSizeToParent();
        setScrollableContentSize(mGrid.mCellWidth * mGrid.mCols, mGrid.mCellHeight * mGrid.mRows);
        setupHorizontalScrollController(mScrollController);

        if (mFragmentHandler.isHomeInMultiWindowMode()) {
            if (LayoutUtils.isLandscapeOrientation(mScene.getContext())) {
                // Multi-window landscape: the grid is shifted by a quarter of the width left over
                // beside the page.
                mNormalGridHorizontalPosition = (getWidth() - getPageWidth()) / 4.0f;
                mNormalGridVerticalPosition = 0.0f;
            } else {
                mNormalGridHorizontalPosition = 0.0f;
                mNormalGridVerticalPosition = -(getHeight() - getPageHeight()) / 2.0f;
            }
        } else {
            mNormalGridVerticalPosition = -(getHeight() - getPageHeight()) / 2.0f
                    + resources.getDimension(R.dimen.apptray_grid_top_margin);
            if (LayoutUtils.useLandscapeLayout(getScene())) {
                mNormalGridHorizontalPosition = -(getWidth() - getPageWidth()) / 2.0f
                        + DisplayData.getLeftInset()
                        + resources.getDimension(R.dimen.apptray_grid_left_margin);
            } else {
                mNormalGridHorizontalPosition = 0.0f;
            }
        }

        setGridHorizontalPosition(mNormalGridHorizontalPosition);
        setGridVerticalPosition(mNormalGridVerticalPosition);

        mDragNDropZoomVerticalPosition = resources
                .getDimension(R.dimen.apptray_grid_zoom_offset) + DisplayData.getYoffset();
        mDragNDropZoomHorizontalPosition = mNormalGridHorizontalPosition;
        TypedValue value = new TypedValue();
        resources.getValue(R.dimen.apptray_dragndrop_zoom_position, value, true);
        mDragNDropZoomPosition = value.getFloat();

        updateScrollBounds();
        // Abort any fling, then re-apply the current position so pages are placed with the new
        // sizes.
        mScrollController.abort();
        mScrollController.moveTo(mScrollController.getCurrent());
        super.onSceneSizeChanged(mScene, oldWidth, oldHeight, newWidth, newHeight);
    }

    public int getDefaultPagePosition() {
        if (mAdapter != null) {
            return mAdapter.getDefaultPagePosition();
        } else {
            // Without an adapter the default page is 0.
            return 0;
        }
    }

    public void hidePageIndicatorConditionally() {
        if (isSearchPageActive()) {
            mPageIndicatorView.hidePageIndicator(1000);
        } else {
            mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
        }
    }

    public void initAppTraySearchPosition() {
        float progress = mScrollController.getPosition();
        // Same placement rule as setScrollPosition, applied to the current controller position.
        float searchOffScreenPosition = -(1.0f + progress) * getWidth();
        mAppTraySearchView.setX(searchOffScreenPosition);
    }

    @Override
    protected PageView createPage(Scene scene, int position, float offsetXInPages,
            float offsetYInPages, float pageWidth, float pageHeight) {
        AppTrayPageView pageView =
                new AppTrayPageView(scene, position, offsetXInPages, offsetYInPages);
        pageView.setSize(pageWidth, pageHeight);
        return pageView;
    }

    @Override
    public PageView updatePage(PageView page, float offsetXInPages,
            float offsetYInPages, float pageWidth, float pageHeight) {
        AppTrayPageView appTrayPageView = (AppTrayPageView) page;
        appTrayPageView.setSize(pageWidth, pageHeight);
        // Pages are reused; only their size and backplates are refreshed.
        appTrayPageView.updateBackplateSizesIfNeeded(offsetXInPages, offsetYInPages);
        return page;
    }

    final void updateScrollBounds() {
        // The lower bound is one below the leftmost page so the search page can be scrolled to.
        // With leftmost page 0, the bounds start at -1.
        int lastVisiblePage = getLeftmostPagePosition() - 1;
        mScrollController.setBounds(lastVisiblePage, getRightmostPagePosition());
    }

    @Override
    public int getPageCount() {
        // Count is derived from the rightmost position alone: rightmost 3 gives 4.
        return getRightmostPagePosition() + 1;
    }

    public void setTouchEnabled(boolean enabled) {
        if (enabled != mTouchEnabled) {
            if (!enabled) {
                // Cancels an in-flight touch so a gesture begun while enabled does not keep
                // running after touch is disabled.
                mScene.cancelTouch(AppTrayView.this);
            }

            mTouchEnabled = enabled;
        }
    }

    public void setDragEnabled(boolean enabled) {
        if (enabled != mDragEnabled) {
            mDragEnabled = enabled;
            // Both detectors are reset on a change so a gesture started under the old setting
            // cannot finish under the new one.
            mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
            mScrollGestureDetector.cancelTouch();
        }
    }

    public void setSwipeGesturesEnabled(boolean enabled) {
        mDownUpSwipeGestureDetector.setEnabled(enabled);
    }

    public void cancelTouchOnTouchedItems() {
        mScene.cancelTouch(mScrollableContent);
    }

    @Override
    public boolean onDispatchTouchEvent(TouchEvent touchEvent) {
        boolean consumedByChildren = false;
        if (mTouchEnabled) {
            if (mDragEnabled) {
                // While the search view's dismiss swipe runs, page scrolling is ended. It snaps to
                // a page unless already on the search page or snapping, and the search view gets
                // scrolling back.
                if (mAppTraySearchView.mDismissSwipeOngoing) {
                    if (mIsInteracting) {
                        if (getScrollPosition() != -1f && !mScrollController.isSnapping()) {
                            snapToClosestPage();
                        }

                        notifyInteractionEnd();
                        mAppTraySearchView.enableScrolling();
                    }
                } else {
                    mScrollGestureDetector.onTouchEvent(touchEvent);

                    // Down/up swipes are only tracked while no page scroll is in progress.
                    // Otherwise any tracking is cancelled so both gestures never act on one touch.
                    if (!mIsInteracting) {
                        mDownUpSwipeGestureDetector.onTouchEvent(touchEvent);
                    } else {
                        mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
                    }
                }
            }

            // Children get the event whenever touch is enabled, even with dragging disabled. With
            // touch disabled nothing is consumed.
            consumedByChildren = getScene().dispatchTouchEventToChildren(this, touchEvent);
        }
        return consumedByChildren;
    }

    @Override
    public boolean onDispatchHoverEvent(TouchEvent touchEvent) {
        return getScene().dispatchHoverEventToChildren(this, touchEvent);
    }

    @Override
    public void updateConfiguration(Grid grid) {
        // Super runs first so the new grid is in place before resources and pages are refreshed.
        super.updateConfiguration(grid);
        updateResourceValues();
        for (Component component : mPages) {
            if (component instanceof AppTrayPageView) {
                ((AppTrayPageView)component).updateConfiguration();
            }
        }
    }

    private void updateResourceValues() {
        Resources resources = mScene.getContext().getResources();
        TypedValue typedValue = new TypedValue();

        resources.getValue(R.dimen.apptray_zoom_out_max_position, typedValue, true);
        mZoomedOutMaxPosition = typedValue.getFloat();

        resources.getValue(R.dimen.apptray_screen_fraction_per_page_modifier, typedValue, true);
        mScreenFractionPerPageModifier = typedValue.getFloat();

        resources.getValue(R.dimen.apptray_zoomed_screen_fraction_per_page_modifier, typedValue,
                true);
        mZoomedScreenFractionPerPageModifier = typedValue.getFloat();

        mIsSearchInputOnlyOnSearchPage = resources
                .getBoolean(R.bool.search_input_box_only_visible_on_search_page);
    }

    @Override
    public void onZoomUpdated(float animatedZoom) {
        // animatedZoom 0 gives the normal grid position and zoom; 1 gives the full drag-and-drop
        // zoom and positions. Values in between are interpolated linearly.
        mZoomPosition = mDragNDropZoomPosition * animatedZoom;
        setGridHorizontalPosition(Utils.linear(mNormalGridHorizontalPosition,
                mDragNDropZoomHorizontalPosition, animatedZoom));
        setGridVerticalPosition(Utils.linear(mNormalGridVerticalPosition,
                mDragNDropZoomVerticalPosition, animatedZoom));
        updateFromTouch(false);
    }

    @Override
    protected void updateFromTouch(boolean forced) {
        float zAngle = mDensity * 163.2f;
        float z = mZoomPosition * zAngle;
        mContainer3d.setPosition(mGridHorizontalPosition, mGridVerticalPosition);
        // Z and culling are only recomputed when forced or when Z moved by more than 0.0001, so
        // frames without a zoom change skip this work.
        if (forced || Math.abs(z - mScrollableContent.getZ()) > 0.0001f) {
            setLocationZ(z);
            Scene scene = getScene();
            // Z culling scale: at world Z 0 the scale is 1 and the culling area is the full scene.
            // With world Z equal to -0.94 times zAngle, the scale is (1.88 + 0.94) / 1.88 = 1.5.
            float scale = (1.88f - (mScrollableContent.getWorldZ() / zAngle)) / 1.88f;

            // scale the culling area around the scene center
            float sceneWidth = scene.getWidth();
            float sceneHeight = scene.getHeight();
            float sceneCenterX = (0f + sceneWidth) * 0.5f;
            float sceneCenterY = (0f + sceneHeight) * 0.5f;
            float centerOffsetLeft = (0f - sceneCenterX) * scale;
            float centerOffsetRight = (sceneWidth - sceneCenterX) * scale;
            float centerOffsetTop = (0f - sceneCenterY) * scale;
            float centerOffsetBottom = (sceneHeight - sceneCenterY) * scale;
            mContainer3d.setCullingArea(sceneCenterX + centerOffsetLeft,
                    sceneCenterY + centerOffsetTop, sceneCenterX + centerOffsetRight,
                    sceneCenterY + centerOffsetBottom);
        }

        int nbrChildren = mPages.getNbrChildren();
        if (nbrChildren != 0) {
            // Below -0.05 the tray counts as zoomed out and uses the zoomed page spacing. Each
            // page's X is its offset from the scroll position times the spacing. With width 1080,
            // modifier 1 and page 2 at scroll 1.5, X is 540.
            boolean isZoomedOut = mZoomPosition < -0.05f;
            float viewWidth = getWidth();
            float pageSpacingInPixels = viewWidth * (isZoomedOut ? mZoomedScreenFractionPerPageModifier
                    : mScreenFractionPerPageModifier);
            for (int i = 0; i < nbrChildren; i++) {
                PageView child = mPages.getChild(i);
                float posOffsetFromCurrent = child.getOffsetPagePosition() - getScrollPosition();
                child.setY(0);
                child.setX(posOffsetFromCurrent * pageSpacingInPixels);
            }
        }
        getScene().invalidate();
    }

    @Override
    public void onComponentFocused(Component component) {
        boolean showKeyboard = component instanceof AppTraySearchView
                || (component instanceof AppTrayActionBar.SearchBarViewWrapper
                        && mIsSearchInputOnlyOnSearchPage);
        // Focusing the search input moves to the search page at -1. Other components snap to the
        // page stored in their "ContainingPageView" property; components without it cause no
        // scroll.
        if (showKeyboard && !isSearchPageActive()) {
            mScrollController.snapTo(-1f);
        } else {
            PageView pageView = (PageView)component.getProperty("ContainingPageView");
            if (pageView != null) {
                mScrollController.snapTo(pageView.mPosition);
            }
        }
    }

    @Override
    public boolean onDelegateKeyboardFocus(KeyboardFocusManager keyboardFocusManager,
            int direction) {
        boolean focused;
        if (isSearchPageActive()) {
            focused = keyboardFocusManager.focus(mAppTraySearchView, direction);
        } else {
            focused = keyboardFocusManager.focus(keyboardFocusManager.findFirstFocusable(this),
                    direction);
        }
        return focused;
    }

    public boolean isSearchPageActive() {
        // Exact float match, so this is only true once the scroll has come to rest on -1, not
        // part-way through a swipe or snap.
        return mScrollController.getPosition() == -1.0f;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mPageIndicatorView.isVisible()) {
            mPageIndicatorView.setVisible(true);
        }
        mPageIndicatorView.showPageIndicatorIfAllowed();
        hidePageIndicatorConditionally();
    }

    @Override
    protected void adjustScrollBounds() {
        // Keeps the current lower bound so the search page stays reachable. If the position is
        // beyond the new last page, it moves back onto it. For example, sitting on page 4 when the
        // rightmost becomes 2 moves to 2.
        float currentMinBound = mScrollController.getBoundsMin();
        float nextMaxBound = getRightmostPagePosition();
        if (getScrollPosition() > nextMaxBound) {
            mScrollController.setBounds(currentMinBound, nextMaxBound);
            mScrollController.moveTo(nextMaxBound);
        } else {
            mScrollController.setBounds(currentMinBound, nextMaxBound);
        }
    }

    @Override
    public void onGestureEvent(int gestureEvent) {
        if (gestureEvent == GestureDetector.GestureEvent.CANCELED) {
            // A cancelled gesture would otherwise leave the scroll resting between pages.
            snapToClosestPage();
        }
    }

    public void startOnSearchPage() {
        float minBound = -1f;
        // The lower bound is widened to -1 first so the jump target lies inside the bounds.
        mScrollController.setBounds(minBound, getRightmostPagePosition());
        jumpTo(minBound);
        mAppTraySearchView.setOpen(true);
    }

    @Override
    public void setScrollPosition(float position) {
        super.setScrollPosition(position);
        // The search view sits one view width left of page 0. At position -1 its X is 0 and it
        // fills the view; at 0 it is at -width; at 0.5 it is at -1.5 * width.
        float searchOffScreenPosition = -(1.0f + position) * getWidth();
        mAppTraySearchView.setX(searchOffScreenPosition);
    }

    private final class ScrollListener extends ListTouchHelper.Listener.Adapter {
        int mCurrentPage = Integer.MIN_VALUE;

        ScrollListener() {
        }

        @Override
        public void onMoveStarted() {
            notifyInteractionStart();
            if (mAppTraySearchView.mSearchGridView != null) {
                SearchRecyclerView searchGridView = mAppTraySearchView.mSearchGridView;
                // re-register so the disabling listener is added exactly once
                searchGridView.removeOnItemTouchListener(searchGridView.mDisablingListener);
                searchGridView.addOnItemTouchListener(searchGridView.mDisablingListener);
            }
            mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
            // Touches on items are cancelled so a press in progress does not fire while the pages
            // move.
            mScene.cancelTouch(mScrollableContent);
            // Remembered so onStop can tell whether the page changed.
            mCurrentPage = getCurrentPagePosition();
            mAppTraySearchView.dismissSearchEditTextSelectionMenu();
        }

        @Override
        public void onMove(float position) {
            // Negative positions mean the search page is at least partly on screen, so search
            // stays open and the keyboard is hidden while moving.
            if (position != mScrollPosition) {
                if (position < 0) {
                    // State 0 only becomes 1 when this view is set to visible.
                    if (mAppTraySearchView.mStartedFromState == 0
                            && isSetToVisible()) {
                        mAppTraySearchView.mStartedFromState = 1;
                    }
                    mAppTraySearchView.setOpen(true);
                    mAppTraySearchView.hideKeyboard();
                } else {
                    mAppTraySearchView.setOpen(false);
                }
                setScrollPosition(position);
                updateFromTouch(false);
            }
        }

        @Override
        public void onStop() {
            mAppTraySearchView.enableScrolling();
            notifyInteractionEnd();

            Accessibility accessibility = mScene.getAccessibility();
            int page = getCurrentPagePosition();
            if (page != mCurrentPage) {
                if (accessibility.isEnabled()) {
                    String paneSwitched = mScene.getContext().getString(
                            R.string.home_accessibility_apptray_pane_switched);
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            String.format(paneSwitched, page + 1, getPageCount()));
                }
            }
            // The search view is loaded only after the scroll stops exactly on the search page. It
            // is hidden when the scroll stops elsewhere while loaded; a jump passes false.
            if (page == -1
                    && !mAppTraySearchView.mCurrentlyLoaded
                    && mAppTraySearchView.mViewWrapper.isSetToVisible()
                    && mAppTraySearchView.mStartedFromState == 1) {
                AppTrayView.this.mAppTraySearchView.onFullyDisplayed(true);
            } else if (page != -1
                    && AppTrayView.this.mAppTraySearchView.mCurrentlyLoaded) {
                AppTrayView.this.mAppTraySearchView.onFullyHidden(!mIsJumping);
            }
            mCurrentPage = page;
        }
    }

    public final void layout() {
        // Re-runs the size-dependent layout with the current size.
        onSceneSizeChanged(mScene, 0, 0, (int)getWidth(), (int)getHeight());
    }

    public interface AppTrayViewTouchListener {
        void onClick$2548a35();

        boolean onDoubleClick$2548a39();
    }

    @Override
    public void onSceneCreated() {
    }
}
