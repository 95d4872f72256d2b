/*
 * Base component for a horizontally paged grid of item views that rebuilds its pages from a
 * PageViewAdapter whenever the adapter reports a content change. It builds a fixed container tree
 * (3D container, scrollable content, page container, 3D page container, pages group) and tracks a
 * scroll position in page units and a zoom value driven by a spring task. onContentChanged
 * detaches every item view, reuses or creates pages through the subclass's createPage and
 * updatePage, then puts item views back by unique id, animating additions, moves and removals as
 * scheduled tasks. Scrolling goes through mScrollController, which this class never assigns, so
 * subclasses must supply it before scrollTo, jumpTo, getScrollTarget, snapToClosestPage or onStop
 * run.
 */
package com.velnenor.home.ui.pageview;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.grid.Grid;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract PageViewGroup base class
 */
public abstract class PageViewGroup
        extends Component
        implements Scene.LifeCycleListener, ComponentFocusListener, PageViewObserver {

    /**
     * Interpolator used when animating the scrolling.
     */
    public static final Interpolator SCROLL_ANIM_INTERPOLATOR = new DecelerateInterpolator(3.0f);

    /**
     * Interpolator used when animating a moved icon to its final
     * destination.
     */
    public static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1f);

    /**
     * Interpolator used when scaling an icon.
     */
    public static final Interpolator SCALE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(
            1f);

    /**
     * Interpolator used when animating a popping up icon with width/height = 1
     */
    public static final Interpolator ADD_SMALL_ITEM_INTERPOLATOR = new OvershootInterpolator(3.0f);

    /**
     * Interpolator used when animating a popping up icon otherwise
     */
    public static final Interpolator ADD_LARGE_ITEM_INTERPOLATOR = new OvershootInterpolator();

    /**
     * Interpolator used when fading a deleted icon.
     */
    public static final Interpolator DELETE_ITEM_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /**
     * Types of item animations
     */
    public static final class ItemAnimationType {

        /**
         * No item animations
         */
        public static final int ITEM_NO_ANIMATION = 6;

        /**
         * Translation animation
         */
        public static final int ITEM_TRANSLATE_ANIMATION = 1;

        /**
         * Translation and scaling animation
         */
        public static final int ITEM_TRANSLATE_AND_SCALE_ANIMATION = 2;

        /**
         * Popup animation with a random delay
         */
        public static final int ITEM_RANDOM_POPUP_ANIMATION = 3;

        /**
         * Popup animation
         */
        public static final int ITEM_POPUP_ANIMATION = 4;

        /**
         * Fadeout animation
         */
        public static final int ITEM_FADEOUT_ANIMATION = 5;

        /**
         * Protected rather than private, so the holder can still be subclassed. The codes are
         * compared in switch statements in onContentChanged and updatePageItem, and any code a
         * switch does not match falls to that switch's default branch.
         */
        protected ItemAnimationType() {
            // Prevent instantiation of this class
        }
    }

    /**
     * Interface to observe when the queued update item animations are done
     */
    public interface UpdateItemAnimationListener {

        /**
         * Called when all queued animations are done
         */
        void onAllQueuedAnimationsFinished();
    }

    /**
     * Scroll tween between two page positions: each frame moves the scroll controller to start + p
     * * (end - start). For example, start 0.4, end 2 and p 0.5 give moveTo(1.2). It brackets
     * itself with interaction start and end notifications, so focus() stays suppressed while it
     * runs.
     */
    private final class ScrollAnimation extends Animation {

        private final float mStartPosition;

        private final float mEndPosition;

        public ScrollAnimation(float startPosition, float endPosition) {
            mStartPosition = startPosition;
            mEndPosition = endPosition;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            // Sets mIsInteracting as soon as the scheduler accepts the task, before the first
            // update.
            notifyInteractionStart();
        }

        @Override
        public void onUpdate(float p, float dpdt) {
            if (mScrollController != null) {
                // Without a controller the frame is skipped, but the animation still runs to its
                // end.
                mScrollController.moveTo(mStartPosition + p * (mEndPosition - mStartPosition));
            }
        }

        @Override
        public void onFinish() {
            if (mScrollController != null) {
                // Settles on the rounded current scroll position, e.g. 1.97 becomes page 2, so the
                // group ends exactly on a whole page.
                mScrollController.moveTo(getCurrentPagePosition());
            }

            // Runs even when there is no controller, so mIsInteracting is always cleared when the
            // animation finishes.
            notifyInteractionEnd();
        }

    }

    /**
     * Notified by index in registration order. A listener added twice is called twice.
     */
    private final List<PageViewInteractionListener> mInteractionListeners
            = new ArrayList<PageViewInteractionListener>();

    /**
     * True between notifyInteractionStart and notifyInteractionEnd; while it is set, focus() does
     * nothing.
     */
    public boolean mIsInteracting = false;

    private final List<PageViewGroupListener> mPageViewGroupListeners
            = new ArrayList<PageViewGroupListener>();

    /**
     * Source of pages, item views and locations. This group registers itself as the adapter's
     * observer in setAdapter.
     */
    protected PageViewAdapter mAdapter;

    /**
     * First and last page numbers taken from the adapter's page positions in onContentChanged.
     * They bound the pages createSetCurrentPageAnimation accepts and offset
     * getAdjustedScrollPosition.
     */
    protected int mLeftmostAdapterPage = 0;

    protected int mRightmostAdapterPage = 0;

    protected Grid mGrid;

    /**
     * Scroll position in page units: 0 is page 0 and 1.5 is halfway between pages 1 and 2.
     * Rounding it gives the current page, and the visibility checks compare page numbers against
     * it.
     */
    protected float mScrollPosition;

    /**
     * Latest zoom value from mZoomTask. At exactly 0, moved items and finished zooms are snapped
     * to whole pixels.
     */
    protected float mZoomPosition;

    protected final float mDensity;

    protected final Component mContainer3d;

    protected final Component mPageContainer;

    private final Component mPageContainer3d;

    /**
     * Pages are located by their mPosition through findPage, not by child index.
     */
    public final Typed.Group<PageView> mPages;

    protected final Component mScrollableContent;

    /**
     * Spring-driven task reused by every zoomTo; its callbacks forward to the onZoom hooks.
     */
    protected final DynamicsTask mZoomTask;

    protected GestureDetector mScrollGestureDetector;

    protected ListTouchHelper mScrollController;

    protected ListTouchHelper.Listener mScrollListener;

    /**
     * Stored already rounded by setGridHorizontalPosition and setGridVerticalPosition.
     */
    protected float mGridHorizontalPosition;

    protected float mGridVerticalPosition;

    /**
     * Set when a content change arrives while changes are disabled. Re-enabling replays a single
     * onContentChanged, so several suppressed changes collapse into one rebuild.
     */
    private boolean mPendingContentChange;

    /**
     * Cleared for one rebuild, after a scene size change or when no item views existed before, and
     * set back to true near the end of every onContentChanged pass that gets past the early
     * returns.
     */
    public boolean mIsItemAnimationsEnabled = true;

    /**
     * Codes from ItemAnimationType choosing how reused, added and removed item views animate.
     */
    public int mUpdateItemAnimationType = ItemAnimationType.ITEM_TRANSLATE_ANIMATION;

    public int mAddItemAnimationType = ItemAnimationType.ITEM_POPUP_ANIMATION;

    public int mDeleteItemAnimationType = ItemAnimationType.ITEM_FADEOUT_ANIMATION;

    /**
     * At most one running update animation per item view. An entry leaves when its animation
     * finishes or is replaced, and an empty map lets mUpdateItemAnimationListener fire.
     */
    public final Map<PageItemView, Animation> mOngoingUpdateAnimations =
            new HashMap<PageItemView, Animation>();

    /**
     * One-shot listener: notifyUpdateItemListenerIfNeeded clears it after calling it, and
     * onDestroy drops it.
     */
    public UpdateItemAnimationListener mUpdateItemAnimationListener;

    /**
     * Running fade-out animations of removed items. Each one removes itself from this list in its
     * own onFinish.
     */
    final List<ComponentAnimation> mOngoingDeleteAnimations = new ArrayList<ComponentAnimation>();

    protected boolean mHasValidPage = false;

    private boolean mContentChangeEnabled = true;

    /**
     * Set by onPause and cleared by onResume; while it is set, focus() does nothing.
     */
    private boolean mIsPaused = false;

    /**
     * True only while jumpTo runs its begin, move and end sequence on the controller.
     */
    protected boolean mIsJumping = false;

    /**
     * Registers the hierarchy listener before building the child containers, so it is in place for
     * every component added afterwards.
     */
    public PageViewGroup(Scene scene, Grid grid) {
        super(scene);
        mGrid = grid;

        mZoomPosition = 0.0f;

        Context context = mScene.getContext();
        mDensity = LayoutUtils.getScreenDensity(context);

        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {

            @Override
            public final void onComponentAdded(Component c) {
                // Stamps the enclosing page on each focusable component in the added subtree, so
                // onComponentFocused can scroll to that page.
                setContainingPageView(c);
            }

            @Override
            public final void onComponentRemoved(Component c) {
                // Only the removed component itself loses the property; its descendants are not
                // traversed here.
                if (c instanceof KeyboardFocusManager.Focusable) {
                    c.removeProperty("ContainingPageView");
                }
            }

            /**
             * Saves a reference to the containing PageView at the specified component if it is
             * focusable, and does the same for all of its descendants.
             *
             * @param cmp the component in the hierarchy.
             */
            private void setContainingPageView(Component cmp) {
                if (cmp instanceof KeyboardFocusManager.Focusable) {
                    // Look for a page view higher up in the hierarchy.
                    Component parent = cmp.getParent();
                    // Walks up to the nearest PageView ancestor. A focusable component outside any
                    // page gets no property.
                    while (parent != null && !(parent instanceof PageView)) {
                        parent = parent.getParent();
                    }
                    if (parent != null) {
                        cmp.setProperty("ContainingPageView", parent);
                    }
                }
                //Traverse the children.
                int n = cmp.getNbrChildren();
                // Recurses through every child, including non-focusable ones, so focusable
                // components deeper in the subtree are still reached.
                for (int i=0; i<n; i++) {
                    Component child = cmp.getChild(i);
                    setContainingPageView(child);
                }
            }
        });

        mContainer3d = new Component(scene);
        mContainer3d.setName("Container 3D");

        mPageContainer = new Component(scene);
        mPageContainer.setCameraProjection(2);

        mPageContainer3d = new Component(scene);
        mPageContainer.addChild(mPageContainer3d);

        // Typed group that holds only PageView children; page lookups and iteration go through it.
        mPages = new Typed.Group<PageView>(scene, PageView.class);
        mPages.setName("Pages");
        mPageContainer3d.addChild(mPages);

        // The scrollable content holds the page containers and also receives the temporary
        // containers of fading removed items.
        mScrollableContent = new Component(scene);
        mScrollableContent.setName("ScrollableContent");
        mContainer3d.addChild(mScrollableContent);
        mScrollableContent.addChild(mPageContainer);

        addChild(mContainer3d);

        SpringDynamics springDynamics = new SpringDynamics(400f, 1.1f);
        // Forwards every spring value to onZoomUpdated, and the start and end values to
        // onZoomStarted and onZoomFinished.
        mZoomTask = new DynamicsTask(springDynamics) {
            @Override
            public void onUpdate(float value) {
                PageViewGroup.this.onZoomUpdated(value);
            }

            @Override
            public void onStart(Dynamics dynamics) {
                SpringDynamics sd = (SpringDynamics) dynamics;
                PageViewGroup.this.onZoomStarted(sd.getValue());
            }

            @Override
            public void onFinish(Dynamics dynamics) {
                SpringDynamics sd = (SpringDynamics) dynamics;
                PageViewGroup.this.onZoomFinished(sd.getValue());
            }

            @Override
            public void onRemovedFrom(Scheduler scheduler) {
                super.onRemovedFrom(scheduler);
                PageViewGroup.this.onZoomTaskRemoved();
            }

            @Override
            protected void notifyFinish() {
                // Listeners are dropped after each finish because the same task object is
                // rescheduled by every zoomTo, and listeners added for one zoom must not fire on
                // the next.
                super.notifyFinish();
                // Drop all listeners once finished.
                clearListeners();
            }

        };

        // Runs the subclass override from inside the superclass constructor, before the subclass
        // constructor body, so that override sees the subclass's own fields still at their
        // defaults.
        updateFromTouch(false);
    }

    /**
     * Adds an interaction listener to this view. It will be notified when interactions start and
     * complete.
     *
     * @param listener the {@link PageViewInteractionListener} to add
     */
    public final void addInteractionListener(PageViewInteractionListener listener) {
        mInteractionListeners.add(listener);
    }

    /**
     * Removes an interaction listener from this view.
     *
     * @param listener the {@link PageViewInteractionListener} to remove
     */
    public final void removeInteractionListener(PageViewInteractionListener listener) {
        // Removes only the first occurrence of a listener that was added more than once.
        mInteractionListeners.remove(listener);
    }

    /**
     * Add a page view group listener
     *
     * @param l the listener to add
     */
    public final void addPageViewGroupListener(PageViewGroupListener l) {
        mPageViewGroupListeners.add(l);
    }

    /**
     * Remove a page view group listener
     *
     * @param l the listener to remove
     */
    public final void removePageViewGroupListener(PageViewGroupListener l) {
        mPageViewGroupListeners.remove(l);
    }

    /**
     * Unregisters from the old adapter first, so only one adapter observes this group. A null
     * adapter leaves the existing pages in place because no rebuild runs.
     */
    public final void setAdapter(PageViewAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(this);
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            mAdapter.registerObserver(this);
            // Builds the pages immediately for the newly registered adapter.
            onContentChanged();
        }
    }

    /**
     * Updates the grid used for the layout of this PageViewGroup.
     *
     * @param grid the new grid
     */
    public void updateConfiguration(Grid grid) {
        // Only replaces the grid; nothing is laid out again until the next onContentChanged.
        mGrid = grid;
    }

    /**
     * Sets the current page. This will cause the scrolling process to start if necessary.
     *
     * @param pageNumber the page to scroll to. If it is not a valid page, no scrolling is done.
     * @param l a {@link com.velnenor.flix.util.Animation.Listener} to allow for animation
     *          listening. Can be <code>null</code>.
     */
    public final void setCurrentPage(int pageNumber, Animation.Listener l) {
        // Uses a 500 ms scroll by default.
        setCurrentPage(pageNumber, l, 500L);
    }

    /**
     * Returns null when the page is out of range or there is no adapter. In that case the
     * listener's onFinish(null) is called at once, so callers waiting on it always continue.
     */
    public final Animation setCurrentPage(int pageNumber, Animation.Listener l, long duration) {
        Animation myAnimation = createSetCurrentPageAnimation(pageNumber, duration);

        if (myAnimation != null) {
            if (l != null) {
                myAnimation.addListener(l);
            }

            getScene().addTask(myAnimation);
        } else if (l != null) {
            // If we could not accept the new current page, finish the animation instantly.
            l.onFinish(null);
        }

        return myAnimation;
    }

    /**
     * Accepts only pages within the inclusive leftmost to rightmost range and starts from the
     * current mScrollPosition. With bounds 0 to 3, page 4 returns null, and page 2 requested at
     * position 0.7 animates from 0.7 to 2.
     */
    public final ScrollAnimation createSetCurrentPageAnimation(int pageNumber, long duration) {
        ScrollAnimation scrollAnimation = null;

        if (mAdapter != null
                && getLeftmostPagePosition() <= pageNumber
                && pageNumber <= getRightmostPagePosition()) {

            scrollAnimation = new ScrollAnimation(mScrollPosition, pageNumber);
            scrollAnimation.setDuration(duration);
            scrollAnimation.setInterpolator(SCROLL_ANIM_INTERPOLATOR);
        }

        return scrollAnimation;
    }

    /**
     * Scrolls to the given position.
     *
     * @param position the position to scroll to
     */
    public final void scrollTo(float position) {
        // Hands the target to the controller's snapTo. Unlike jumpTo, it does not call moveEnd
        // itself.
        mScrollController.moveBegin();
        mScrollController.snapTo(position);
    }

    /**
     * Jumps to the given position.
     *
     * @param position the position to jump to
     */
    public final void jumpTo(float position) {
        // The flag is true only for the duration of the three controller calls and false again
        // before this method returns.
        mIsJumping = true;
        mScrollController.moveBegin();
        mScrollController.moveTo(position);
        mScrollController.moveEnd();
        mIsJumping = false;
    }

    /**
     * Returns the scroll target.
     * @return the scroll target
     */
    public final float getScrollTarget() {
        // Requires mScrollController to be set.
        return mScrollController.getSnapTarget();
    }

    /**
     * gets the page which is currently visible to the user.
     *
     * @return the rounded value of the current page position
     */
    public int getCurrentPagePosition() {
        // Math.round rounds halves upward: 1.5 gives 2, 1.49 gives 1 and -0.5 gives 0.
        return Math.round(mScrollPosition);
    }

    public int getLeftmostPagePosition() {
        return mLeftmostAdapterPage;
    }

    public int getRightmostPagePosition() {
        return mRightmostAdapterPage;
    }

    /**
     * Defocus views.
     */
    public void onDefocus() {
        // Only pages flagged as focused have their items defocused; clearing the flag lets onFocus
        // focus them again later.
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            PageView pageView = mPages.getChild(i);
            if (pageView.mFocused) {
                pageView.mFocused = false;
                int nbrPageItems = pageView.mPageItems.getNbrChildren();
                for (int j = 0; j < nbrPageItems; j++) {
                    pageView.mPageItems.getChild(j).defocus();
                }
            }
        }
    }

    /**
     * Focus items.
     */
    public final void focus() {
        // Focus is skipped while a scroll interaction runs or while paused. Callers must call
        // focus() again afterwards, as onContentChanged does.
        if (!mIsInteracting && !mIsPaused) {
            onFocus();
        }
    }

    /**
     * Focus appropriate view(s).
     */
    public void onFocus() {
        // Focuses only the current page, and only once while its flag stays set. Other pages are
        // not defocused here.
        PageView pageView = findPage(getCurrentPagePosition());
        if (pageView != null && !pageView.mFocused) {
            pageView.mFocused = true;
            int nbrPageItems = pageView.mPageItems.getNbrChildren();
            for (int j = 0; j < nbrPageItems; j++) {
                pageView.mPageItems.getChild(j).focus();
            }
        }
    }

    /**
     * Pauses this PageViewGroup and its pages.
     */
    public void onPause() {
        mIsPaused = true;
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onPause();
        }
    }

    /**
     * Resumes this PageViewGroup and its pages.
     */
    public void onResume() {
        mIsPaused = false;
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onResume();
        }
    }

    /**
     * Snaps to the closest page and stops all pages.
     */
    public final void onStop() {
        // Snaps before stopping the pages, so it needs mScrollController to be set.
        snapToClosestPage();

        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onStop();
        }
    }

    /**
     * Releases the item views of all pages.
     */
    public final void onDetach() {
        // Releases every item view but leaves the pages and item views in the component tree.
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            PageView pageView = mPages.getChild(i);
            int nbrItems = pageView.mPageItems.getNbrChildren();
            for (int j = 0; j < nbrItems; j++) {
                PageItemView pageItem = pageView.mPageItems.getChild(j);
                pageItem.release();
            }
        }
    }

    /**
     * Finishes the ongoing delete animations and destroys all pages.
     */
    public void onDestroy() {
        // Iterates over a copy because each animation's onFinish removes itself from
        // mOngoingDeleteAnimations. With three animations, the copy keeps all three while the
        // original shrinks, so none is skipped.
        int nbrPageItemDeleteAnimations = mOngoingDeleteAnimations.size();
        List<ComponentAnimation> rmAnimations =
                new ArrayList<ComponentAnimation>(mOngoingDeleteAnimations);
        for (int i = 0; i < nbrPageItemDeleteAnimations; i++) {
            ComponentAnimation c = rmAnimations.get(i);
            c.onFinish();
            // Unschedules the task after its cleanup has already run.
            getScene().removeTask(c);
        }

        // Dropped so the update listener cannot fire after destruction.
        mUpdateItemAnimationListener = null;

        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onDestroy();
        }
    }

    public final Component getScrollableContent() {
        return mScrollableContent;
    }

    /**
     * Sets the vertical grid position.
     * Will be rounded to ensure that the icons fall on whole pixels.
     *
     * @param gridVerticalPosition the grid vertical position
     */
    protected final void setGridVerticalPosition(float gridVerticalPosition) {
        // Math.round yields an int stored back as a float, e.g. 12.5 becomes 13.0.
        mGridVerticalPosition = Math.round(gridVerticalPosition);
    }

    /**
     * Sets the horizontal grid position.
     * Will be rounded to ensure that the icons fall on whole pixels.
     *
     * @param gridHorizontalPosition the grid horizontal position
     */
    protected final void setGridHorizontalPosition(float gridHorizontalPosition) {
        mGridHorizontalPosition = Math.round(gridHorizontalPosition);
    }

    /**
     * Stores the position and passes it to every page-group listener along with the leftmost page
     * as a float.
     */
    public void setScrollPosition(float position) {
        mScrollPosition = position;

        float scrollPos = mScrollPosition;
        float startPage = getLeftmostPagePosition();
        int nbrListeners = mPageViewGroupListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mPageViewGroupListeners.get(i).onScroll(scrollPos, startPage);
        }
    }

    public final float getScrollPosition() {
        return mScrollPosition;
    }

    /**
     * Schedules a zoom task.
     *
     * @param targetZoom The zoom value where the zoom needs to end.
     * @param animate    If false, the zoom value is set to the target directly.
     */
    public final void zoomTo(float targetZoom, boolean animate) {
        // Unschedules the running zoom first so the spring restarts from its current value toward
        // the new target.
        getScene().removeTask(mZoomTask);
        // Without animation, set the new value immediately.
        if (!animate) {
            // Setting the value before the target makes the spring start already at the target
            // instead of moving toward it.
            mZoomTask.getDynamics().setValue(targetZoom);
        }
        mZoomTask.getDynamics().setTarget(targetZoom);
        mZoomTask.getDynamics().reset();
        getScene().addTask(mZoomTask);
    }

    /**
     * onContentChanged passes the scrollable content width and height as the first float pair and
     * the grid's pixel width and height as the second pair.
     */
    public abstract PageView createPage(Scene scene, int position, float cmHorizontal,
            float cmVertical, float contentWidth, float contentHeight);

    public void onZoomUpdated(float z) {
        mZoomPosition = z;
    }

    public void onZoomStarted(float z) {
        // Override w/ custom functionality
    }

    /**
     * Snaps descendants to whole pixels only when the zoom comes to rest at exactly 0.
     */
    public void onZoomFinished(float z) {
        if (z == 0.0f) {
            Layouter.snapDescendantsToPixel(this);
        }
    }

    public void onZoomTaskRemoved() {
        // Override w/ custom functionality
    }

    /**
     * Called with false from the constructor and after every content change, and with true on
     * scene creation and after a scene size change.
     */
    public abstract void updateFromTouch(boolean createListener);

    public void adjustScrollBounds() {
        // Override w/ custom functionality
    }

    public abstract PageView updatePage(PageView pageView, float cmHorizontal, float cmVertical,
            float contentWidth, float contentHeight);

    /**
     * Acts only on a real change. Re-enabling replays one pending change, if any.
     */
    public final void setContentChangeEnabled(boolean enable) {
        if (enable != mContentChangeEnabled) {
            mContentChangeEnabled = enable;
            if (enable && mPendingContentChange) {
                onContentChanged();
            }
        }
    }

    /**
     * Linear scan returning the first page whose mPosition matches, or null when no page has it.
     */
    public final PageView findPage(int position) {
        PageView container = null;
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            PageView pageContainer = mPages.getChild(i);
            if (pageContainer.mPosition == position) {
                container = pageContainer;
                break;
            }
        }
        return container;
    }

    public PageView getCurrentPageView() {
        return findPage(getCurrentPagePosition());
    }

    /**
     * Sets the flag before notifying, so listeners see mIsInteracting already true.
     */
    protected final void notifyInteractionStart() {
        mIsInteracting = true;
        int nbrListeners = mInteractionListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mInteractionListeners.get(i).onInteractionStart();
        }
    }

    /**
     * Clears the flag before notifying, so a listener calling focus() from onInteractionEnd is not
     * blocked by it.
     */
    protected final void notifyInteractionEnd() {
        mIsInteracting = false;
        int nbrListeners = mInteractionListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mInteractionListeners.get(i).onInteractionEnd();
        }
    }

    /**
     * Notifies interested parties about the fact that the number of pages has changed.
     */
    private void notifyNbrOfPagesChanged(int nbrPages, float scrollPos) {
        int nbrListeners = mPageViewGroupListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mPageViewGroupListeners.get(i).onNbrPagesChanged(nbrPages, scrollPos);
        }
    }

    @Override
    public void onComponentFocused(Component cmp) {
        // Components without the property yield null and cause no scroll; otherwise the group
        // scrolls to that page with the default 500 ms animation.
        PageView pageView = (PageView) cmp.getProperty("ContainingPageView");
        if (pageView != null) {
            setCurrentPage(pageView.mPosition, null);
        }
    }

    /**
     * Updates one item in place, and only when both its view and its adapter index exist. An
     * xOffset of 0 animates any move from the view's current x.
     */
    @Override
    public final void onPageItemChanged(long uniqueId) {
        if (mAdapter == null) {
            return;
        }

        PageItemView view = getPageItem(uniqueId);
        int index = mAdapter.getIndex(uniqueId);
        if (view != null && index != -1) {
            // The location is taken with obtain and handed back with recycle once the layout is
            // done.
            PageLocation loc = PageLocation.obtain();
            mAdapter.getLocation(index, loc);
            updatePageItem(view, index, loc, 0);
            layoutPageItem(view, loc);
            getScene().invalidate();
            loc.recycle();
        }
    }

    /**
     * No-op: a change in item order alone triggers no work here.
     */
    @Override
    public final void onPageItemOrderChanged() {

    }

    /**
     * Rebuild pass: it detaches all item views, reconciles pages with the adapter's page range,
     * then reattaches item views by unique id, creating, moving or fading out views as needed,
     * before the tail hooks run.
     */
    @Override
    public void onContentChanged() {

        // Records the change for setContentChangeEnabled(true) to replay.
        if (!mContentChangeEnabled) {
            mPendingContentChange = true;
            return;
        }

        // Without a grid no layout is possible. This return also skips the tail hooks and leaves
        // the pending flag unchanged.
        if (mGrid == null) {
            return;
        }

        mPendingContentChange = false;

        // With no adapter, the rebuild is skipped but the tail hooks below still run.
        if (mAdapter != null) {
            int[] pages = mAdapter.getPagePositions();
            // Returns early, so the page bounds keep their old values and the tail hooks do not
            // run.
            if (pages == null || pages.length == 0) {
                // No pages: release the item views and clear the pages.
                int nbrPages = mPages.getNbrChildren();
                for (int i = 0; i < nbrPages; i++) {
                    PageView page = mPages.getChild(i);
                    page.release(mAdapter);
                }

                mPages.clearAllDescendants();
                return;
            }

            int adapterItemCount = mAdapter.getItemCount();
            // The previous bounds decide below which pages are new and which may be reused.
            int prevLeftmostAdapterPage = mLeftmostAdapterPage;
            int prevRightmostAdapterPage = mRightmostAdapterPage;

            // Grid visible size
            int gridWidth = mGrid.mCellWidth * mGrid.mCols;
            int gridHeight = mGrid.mCellHeight * mGrid.mRows;

            // Scrollable content width and height.
            float contentWidth = mScrollableContent.getWidth();
            float contentHeight = mScrollableContent.getHeight();

            float sceneWidth = mScene.getWidth();

            List<PageView> newPages = new ArrayList<PageView>();

            // Only the first and last entries are used; every page number between them gets a
            // PageView, even if the array skips it.
            mLeftmostAdapterPage = pages[0];
            mRightmostAdapterPage = pages[pages.length - 1];
            // The getters are overridable. With the base versions these equal the adapter bounds,
            // and the extra leading and trailing pages below are created only when a subclass
            // widens the range.
            int minPagePosition = getLeftmostPagePosition();
            int maxPagePosition = getRightmostPagePosition();

            // Maps each existing item view's unique id to the view and to its old page number, so
            // views can be reused and moves measured. Every page is then emptied.
            LongSparseArray<PageItemView> oldItemViews = new LongSparseArray<PageItemView>();
            LongSparseArray<Integer> oldItemViewPositions = new LongSparseArray<Integer>();

            for (PageView pageView : mPages.getTypedIterator()) {
                for (PageItemView itemView : pageView.mPageItems.getTypedIterator()) {
                    long id = itemView.mItem.mUniqueId;
                    oldItemViews.put(id, itemView);
                    oldItemViewPositions.put(id, pageView.mPosition);
                }

                pageView.removeAllItems();
            }

            int nbrOfRemovedItems = oldItemViews.size();
            // Without earlier views there is nothing to animate from, so this pass adds items
            // without animations.
            if (nbrOfRemovedItems == 0) {
                // No item views existed before, so skip the item animations.
                mIsItemAnimationsEnabled = false;
            }


            // Pages are built from scratch when none exist, or when exactly one page exists and it
            // held no items; that single empty page is cleared first.
            boolean noPagesToBeReused = !(mPages.getNbrChildren() > 0);
            boolean allPagesToBeRemoved =
                    (mPages.getNbrChildren() == 1 && nbrOfRemovedItems == 0);

            if (noPagesToBeReused || allPagesToBeRemoved) {
                if (allPagesToBeRemoved) {
                    mPages.clearAllDescendants();
                }

                for (int page = minPagePosition; page <= maxPagePosition; page++) {
                    PageView pageView = createPage(getScene(), page, contentWidth, contentHeight,
                            gridWidth, gridHeight);
                    // Pages sit side by side one scene width apart, e.g. page 2 with a 1080 px
                    // scene sits at x 2160.
                    pageView.setPosition(page * sceneWidth, 0);
                    addPage(pageView);
                }
            } else {
                if (minPagePosition < mLeftmostAdapterPage) {
                    PageView pageView =
                            createPage(getScene(), minPagePosition, contentWidth, contentHeight,
                                    gridWidth, gridHeight);
                    newPages.add(pageView);
                }

                // Pages outside the previous bounds are created; pages inside are reused through
                // updatePage when found. A null result from updatePage leaves that position
                // without a page.
                for (int position = mLeftmostAdapterPage;
                     position <= mRightmostAdapterPage;
                     position++) {

                    PageView pageView = null;
                    if (position < prevLeftmostAdapterPage) {
                        pageView = createPage(mScene, position, contentWidth, contentHeight,
                                gridWidth, gridHeight);
                    } else if (position > prevRightmostAdapterPage) {
                        pageView = createPage(mScene, position, contentWidth, contentHeight,
                                gridWidth, gridHeight);
                    } else {
                        PageView existingPage = findPage(position);
                        if (existingPage == null) {
                            pageView = createPage(mScene, position, contentWidth, contentHeight,
                                    gridWidth, gridHeight);
                        } else {
                            pageView =
                                    updatePage(existingPage, contentWidth, contentHeight,
                                            gridWidth, gridHeight);
                        }
                    }
                    if (pageView != null) {
                        newPages.add(pageView);
                    }
                }

                if (maxPagePosition > mRightmostAdapterPage) {
                    PageView pageView =
                            createPage(mScene, maxPagePosition, contentWidth, contentHeight,
                                    gridWidth, gridHeight);
                    newPages.add(pageView);
                }

                // Replaces the group's children with the new list, built in ascending position
                // order; old pages not in the list are not added back.
                mPages.clear();

                int nbrOfNewPages = newPages.size();

                for (int i = 0; i < nbrOfNewPages; i++) {
                    PageView pageView = newPages.get(i);
                    addPage(pageView);
                    pageView.setPosition(pageView.mPosition * sceneWidth, 0);
                }
            }

            // The adjusted position counts from the leftmost page, e.g. scroll 3 with leftmost
            // page 1 reports 2.
            notifyNbrOfPagesChanged(getPageCount(), getAdjustedScrollPosition());

            // Snapshot used for all visibility checks in this pass.
            float scrollPos = mScrollPosition;

            // Add new item views and update the reused ones.
            for (int i = 0; i < adapterItemCount; i++) {
                PageLocation itemLocation = PageLocation.obtain();
                mAdapter.getLocation(i, itemLocation);
                int pageNumber = itemLocation.page;

                PageView page = findPage(pageNumber);
                // Items whose page does not exist are skipped. A reused view for such an item
                // stays in oldItemViews and is handled below as removed.
                if (page != null) {
                    long itemId = mAdapter.getItemId(i);
                    PageItemView item = oldItemViews.get(itemId);
                    if (item == null) {
                        item = mAdapter.getItemView(i);
                        if (item != null) {
                            page.add(item);

                            layoutPageItem(item, itemLocation);
                            updatePageItemLocation(item, itemLocation);

                            onPageItemViewAdded(item);

                            // Only items within one page of the scroll position animate in.
                            if (isVisible(itemLocation, scrollPos) && mIsItemAnimationsEnabled) {
                                ComponentAnimation animation;
                                switch (mAddItemAnimationType) {
                                    case ItemAnimationType.ITEM_NO_ANIMATION:
                                        animation = null;
                                        break;

                                    case ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION:
                                        // Hidden until the popup starts; the popup shows it on
                                        // start, and its removal hook shows it if it is still
                                        // hidden.
                                        item.setVisible(false);
                                        animation = createRandomPopupItemAnimation(item,
                                                itemLocation);
                                        break;

                                    case ItemAnimationType.ITEM_POPUP_ANIMATION:
                                    default:
                                        item.setVisible(false);
                                        animation = createPopupItemAnimation(item, itemLocation);
                                        break;
                                }
                                if (animation != null) {
                                    getScene().addTask(animation);
                                }
                            }
                        }
                    } else {
                        // Removing the id marks the view as kept, so it is not faded out below.
                        oldItemViews.remove(itemId);
                        page.add(item);
                        float xOffset = 0f;
                        Integer position = oldItemViewPositions.get(itemId);
                        if (position != null) {
                            // Expresses the old page's offset in the new page's coordinates:
                            // moving from page 1 to page 2 with a 1080 px scene gives -1080, so
                            // the translation starts one page to the left.
                            xOffset = (position.intValue() - pageNumber) * sceneWidth;
                        }
                        updatePageItem(item, i, itemLocation, xOffset);
                        layoutPageItem(item, itemLocation);
                    }

                    // Items landing on an already focused page are focused directly, because
                    // onFocus skips pages whose flag is set.
                    if (item != null && page.mFocused) {
                        item.focus();
                    }
                }

                itemLocation.recycle();
            }

            // Views still in the map belong to items the adapter no longer places on an existing
            // page.
            nbrOfRemovedItems = oldItemViews.size();
            for (int i = 0; i < nbrOfRemovedItems; i++) {
                PageItemView item = oldItemViews.valueAt(i);
                Item data = item.mItem;
                // Released at once when animations are off, this group is not set visible, the
                // item is picked up, or its data's page is more than one page from the scroll
                // position; otherwise it fades out.
                if (!mIsItemAnimationsEnabled
                        || !isSetToVisible()
                        || mAdapter.isItemPickedUp(data)
                        || !isVisible(data.mLocation.page, scrollPos)) {
                    mAdapter.releaseView(item);
                } else {
                    ComponentAnimation animation = null;
                    switch (mDeleteItemAnimationType) {
                        case ItemAnimationType.ITEM_NO_ANIMATION:
                            break;

                        case ItemAnimationType.ITEM_FADEOUT_ANIMATION:
                        default:
                            // Touch is disabled so a fading item cannot be interacted with.
                            item.setTouchEnabled(false);

                            //Add the item to a temporary 2D container to be able to fade and scale it.
                            final Component container2D = new Component(mScene);
                            container2D.setName("Removed item Container 2D");
                            container2D.setCameraProjection(2);
                            // The container takes the item's coordinates so the fade and scale
                            // happen where the item was shown.
                            container2D.setPosition(
                                    item.getX(),
                                    item.getY(),
                                    item.getZ()
                            );

                            //The container takes over the item's position, so the item is placed at its origin.
                            item.setPosition(
                                    0f,
                                    0f,
                                    0f
                            );
                            container2D.addChild(item);
                            mScrollableContent.addChild(container2D);

                            //Clean up by overriding onFinish instead of adding a listener.
                            animation = new ComponentAnimation(item) {

                                // Cleanup lives in onFinish, so it runs both at the natural end
                                // and when onDestroy finishes the animation early.
                                @Override
                                public void onFinish() {
                                    onPageItemViewRemoved();
                                    mAdapter.releaseView(item);
                                    container2D.removeFromScene();
                                    mOngoingDeleteAnimations.remove(this);
                                    super.onFinish();
                                }
                            };
                            animation.setDuration(300);
                            animation.setInterpolator(DELETE_ITEM_INTERPOLATOR);
                            // Fades from opaque to transparent while shrinking to a quarter size
                            // over 300 ms.
                            animation.setDescendantAlpha(1f, 0f);
                            animation.setScaling(1f, 0.25f);
                            mOngoingDeleteAnimations.add(animation);
                            getScene().addTask(animation);
                            break;
                    }
                }
            }

            // The scene is redrawn after a rebuild even if no animation was started.
            mScene.invalidate();
        }

        adjustScrollBounds();

        // Lets the subclass refresh its touch setup for the new page range, without a new
        // listener.
        updateFromTouch(false);

        // Animations are re-enabled for the next pass before focusing the current page and running
        // the completion hook.
        mIsItemAnimationsEnabled = true;
        focus();

        onContentChangedUpdateFinished();
    }

    public void onContentChangedUpdateFinished() {
        // Override w/ custom functionality
    }

    public void onPageItemViewAdded(PageItemView pageItem) {
        // Override w/ custom functionality
    }

    public void onPageItemViewRemoved() {
        // Override w/ custom functionality
    }

    /**
     * Example: scroll 2.5 with leftmost page 1 gives 1.5.
     */
    public final float getAdjustedScrollPosition() {
        return mScrollPosition - mLeftmostAdapterPage;
    }

    /**
     * Delay is 100 plus a random fraction of 300, truncated to whole milliseconds, so it lies from
     * 100 up to but not including 400 ms.
     */
    private static ComponentAnimation createRandomPopupItemAnimation(
            PageItemView pageItem,
            PageLocation itemLocation) {

        ComponentAnimation anim = createPopupItemAnimation(pageItem, itemLocation);
        anim.setDelay((long) (100 + Math.random() * 300));
        return anim;
    }

    private static ComponentAnimation createPopupItemAnimation(
            final PageItemView pageItem,
            PageLocation itemLocation) {

        // Forces the item visible when the task leaves the scheduler, so an item hidden before its
        // popup does not stay hidden.
        ComponentAnimation anim = new ComponentAnimation(pageItem) {
            @Override
            public void onRemovedFrom(Scheduler scheduler) {
                super.onRemovedFrom(scheduler);
                //safety check, make sure the item is shown once the animation is removed
                if (!pageItem.isVisible()) {
                    pageItem.setVisible(true);
                }
            }
        };
        // Single-cell items use the stronger overshoot over 200 ms; larger items use the default
        // overshoot over 300 ms.
        if (itemLocation.rowSpan == 1 && itemLocation.colSpan == 1) {
            anim.setInterpolator(ADD_SMALL_ITEM_INTERPOLATOR);
            anim.setDuration(200);
        } else {
            anim.setInterpolator(ADD_LARGE_ITEM_INTERPOLATOR);
            anim.setDuration(300);
        }
        // Grows from a quarter size and from transparent to full size and opaque.
        anim.setDescendantAlpha(0f, 1f);
        anim.setScaling(0.25f, 1f);
        anim.setVisibleOnStart();
        return anim;
    }

    private void addPage(PageView page) {
        mPages.addChild(page);
    }

    /**
     * Spans below 1 count as one cell: with 120 px cells, a colSpan of 0 lays out 120 px wide.
     */
    private void layoutPageItem(PageItemView pageItem, PageLocation pageLocation) {
        int cellWidth = mGrid.mCellWidth;
        int cellHeight = mGrid.mCellHeight;

        // Layout the view with a span of at least one cell
        int width = cellWidth * Math.max(1, pageLocation.colSpan);
        int height = cellHeight * Math.max(1, pageLocation.rowSpan);
        pageItem.layout(width, height, pageLocation);
    }

    /**
     * Applies the adapter's data and new location to a reused view, replacing any running update
     * animation. It animates from the recorded old geometry only when the item moved or resized,
     * or the update type is random popup, with the group visible and animations on.
     */
    private void updatePageItem(PageItemView pageItem, int adapterPosition, PageLocation itemLocation, float xOffset) {
        //Record the old position and size to animate from.
        float oldXPos = pageItem.getX() + xOffset;
        float oldYPos = pageItem.getY();
        float oldWidth = pageItem.getWidth();
        float oldHeight = pageItem.getHeight();

        // Keeps at most one update animation per item.
        Animation oldAnim = mOngoingUpdateAnimations.remove(pageItem);
        boolean ranOldAnim = oldAnim != null;

        if (ranOldAnim) {
            // The cancelled animation's scaling and alpha are reset to 1 so the new state starts
            // clean.
            getScene().removeTask(oldAnim);

            //reset the scaling left by the aborted animation.
            pageItem.setScaling(1);

            //reset the alpha left by the aborted animation.
            pageItem.setDescendantAlpha(1);

        }

        mAdapter.updateItemView(pageItem, adapterPosition);
        boolean locationUpdated = updatePageItemLocation(pageItem, itemLocation);

        boolean createdAnimation = locationUpdated ||
                mUpdateItemAnimationType == ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION;

        // Only animate if this view group is visible, the item was moved or resized (or
        // random popup is used), and the item is on or next to the current page.
        if (createdAnimation
                && isVisible()
                && mIsItemAnimationsEnabled) {

            float scrollPos = mScrollPosition;
            float containerWidth = mScrollableContent.getWidth();

            // Animates only items whose page is within one page of the scroll position, or whose
            // new x divided by the content width lies within 1.0 of it.
            if (isVisible(itemLocation, scrollPos)
                    || (Math.abs(pageItem.getX() / containerWidth - scrollPos) <= 1.0f)) {

                float myX = pageItem.getX();
                float myY = pageItem.getY();

                Animation anim = null;
                switch (mUpdateItemAnimationType) {

                    case ItemAnimationType.ITEM_NO_ANIMATION:
                        anim = null;
                        break;
                        //Scaling animation
                    case ItemAnimationType.ITEM_TRANSLATE_AND_SCALE_ANIMATION:
                        float newWidth = pageItem.getWidth();
                        float newHeight = pageItem.getHeight();
                        // New width and height must be positive because they divide the old size.
                        // Going from 120x120 to 240x120 scales from 0.5 and 1.
                        if (pageItem.supportsScaleAnimation() && newWidth > 0 && newHeight > 0) {
                            AnimationSet animSet = new AnimationSet(300);

                            ComponentAnimation transAnim = new ComponentAnimation(pageItem);
                            transAnim.setDuration(300);
                            transAnim.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
                            transAnim.setX(oldXPos, myX);
                            transAnim.setY(oldYPos, myY);
                            animSet.addAnimation(transAnim);

                            ComponentAnimation scaleAnim = new ComponentAnimation(pageItem);
                            scaleAnim.setDuration(300);
                            scaleAnim.setInterpolator(SCALE_ITEM_ANIM_INTERPOLATOR);
                            scaleAnim.setScalingFrom(oldWidth / newWidth, oldHeight / newHeight);
                            animSet.addAnimation(scaleAnim);
                            anim = animSet;
                        } else {
                            anim = createTranslateAnimation(pageItem, oldXPos, myX, oldYPos, myY);
                        }
                        break;
                    // Any other code, including the popup and fade-out codes, becomes a plain
                    // translation; only random popup and no-animation are treated differently.
                    default:
                        //Other types

                        switch (mUpdateItemAnimationType) {
                            case ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION:
                                pageItem.setVisible(false);
                                anim = createRandomPopupItemAnimation(pageItem, itemLocation);
                                break;
                            case ItemAnimationType.ITEM_NO_ANIMATION:
                                anim = null;
                                break;

                            case ItemAnimationType.ITEM_TRANSLATE_ANIMATION:
                            default:
                                anim = createTranslateAnimation(pageItem, oldXPos, myX, oldYPos, myY);
                                break;
                        }
                        break;
                }

                if (anim != null) {
                    // Finishing removes the map entry and may fire the all-finished listener.
                    anim.addListener(new Animation.Listener() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish(Animation animation) {
                            mOngoingUpdateAnimations.remove(pageItem);
                            notifyUpdateItemListenerIfNeeded();
                        }
                    });
                    mOngoingUpdateAnimations.put(pageItem, anim);
                    getScene().addTask(anim);
                }
            }
        }

        // When an old animation was cancelled and none replaced it, the map may now be empty, so
        // the listener check runs here too.
        if (ranOldAnim) {
            notifyUpdateItemListenerIfNeeded();
        }
    }

    /**
     * Fires only once all update animations are done, then clears the listener; it must be set
     * again for the next batch.
     */
    final void notifyUpdateItemListenerIfNeeded() {
        if (mUpdateItemAnimationListener != null && mOngoingUpdateAnimations.isEmpty()) {
            mUpdateItemAnimationListener.onAllQueuedAnimationsFinished();
            mUpdateItemAnimationListener = null;
        }
    }

    private static ComponentAnimation createTranslateAnimation(
            PageItemView pageItem,
            float oldXPos,
            float newXPos,
            float oldYPos,
            float newYPos) {
        ComponentAnimation anim = new ComponentAnimation(pageItem);
        anim.setDuration(300);
        anim.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        anim.setX(oldXPos, newXPos);
        anim.setY(oldYPos, newYPos);
        return anim;
    }

    /**
     * Returns whether the size or position changed. Spans are not clamped here, so a span of 0
     * gives a size of 0.
     */
    private boolean updatePageItemLocation(PageItemView pageItem, PageLocation itemLocation) {
        boolean locationUpdated = false;
        // Get the correct item position
        int x = calculatePageItemPositionX(mGrid, itemLocation);
        int y = calculatePageItemPositionY(mGrid, itemLocation);
        int itemWidth = itemLocation.colSpan * mGrid.mCellWidth;
        int itemHeight = itemLocation.rowSpan * mGrid.mCellHeight;

        // Correct the size
        if (itemWidth != pageItem.getWidth()
                || itemHeight != pageItem.getHeight()) {
            pageItem.setSize(itemWidth, itemHeight);
            locationUpdated = true;
        }

        // Correct the position
        if (x != Math.round(pageItem.getX())
                || y != Math.round(pageItem.getY())) {
            pageItem.setPosition(x, y);

            // Snap the item to whole pixels when not zoomed.
            if (mZoomPosition == 0.0f) {
                Layouter.snapToPixel(pageItem);
                Layouter.snapDescendantsToPixel(pageItem);
            }
            locationUpdated = true;
        }

        return locationUpdated;
    }

    /**
     * Get position x of a page item.
     *
     * @param grid         The grid
     * @param pageLocation The page location
     * @return The position of the page item
     */
    public int calculatePageItemPositionX(Grid grid, PageLocation pageLocation) {
        // Centers the grid on x 0. With 100 px cells and 4 columns, an item at column 1 spanning 2
        // gives round(100 * (1 - 2)) + 100 = 0. The half span uses integer division, so 1 * 101 /
        // 2 gives 50.
        int cellWidth = grid.mCellWidth;

        int xPos = Math.round(cellWidth * (pageLocation.col - grid.mCols * 0.5f))
                + pageLocation.colSpan * cellWidth / 2;

        return xPos;
    }

    /**
     * Get position y of a page item.
     *
     * @param grid         The grid
     * @param pageLocation The page location
     * @return The position of the page item
     */
    public int calculatePageItemPositionY(Grid grid, PageLocation pageLocation) {
        // Same centering vertically: rows count from the top half of the grid, so higher rows give
        // larger y.
        int cellHeight = grid.mCellHeight;
        int yPos = Math.round(cellHeight * (pageLocation.row - grid.mRows * 0.5f))
                + pageLocation.rowSpan * cellHeight / 2;
        return yPos;
    }

    /**
     * Returns a DropLocation instance which wraps the location of the item with the specified ID,
     * if the item exists on the current page.
     *
     * @param itemId the ID of the item to get a DropLocation of.
     *
     * @return the DropLocation instance wrapping the location of the item, or {@code null}
     * if the item does not exist on the current page.
     */
    public final DropLocation getDropLocation(long itemId) {
        PageView pageView = getCurrentPageView();
        if (pageView == null) {
            return null;
        }

        PageItemView pageItem = pageView.getItemView(itemId);
        if (pageItem == null) {
            return null;
        }

        float scaling = 1;
        float offset = 0;

        // Icon-label items allowed to use their icon as the transfer image report the icon's
        // scaling and shift the drop point by the image's y.
        if (pageItem instanceof IconLabelView) {
            IconLabelView view = (IconLabelView) pageItem;
            if (view.isAllowedToUseIconAsTransferImage()) {
                scaling = view.getIconScaling();
                offset = view.getImage().getY();
            }
        }

        return new DropLocation(pageItem.getWorldX(),
                pageItem.getWorldY() + offset, pageItem.getWorldZ(), scaling);
    }

    /**
     * Returns the {@link PageItemView} with the given {@code itemId}, if the given item currently
     * exist in the PageViewGroup.
     *
     * @param itemId the ID of the item to return
     *
     * @return the PageItemView with the specified ID, or {@code null} if the view does not exist.
     */
    public final PageItemView getPageItem(long itemId) {
        // Returns the match from the first page in child order.
        int nbrPageViews = mPages.getNbrChildren();
        for (int i = 0; i < nbrPageViews; i++) {
            PageView pageView = mPages.getChild(i);
            PageItemView itemView = pageView.getItemView(itemId);
            if (itemView != null) {
                return itemView;
            }
        }

        return null;
    }

    /**
     * Configures a horizontal paging controller with bounds starting at 0 to 0. Speeds are tied to
     * this component's current width, so the width must be known first.
     */
    protected final void setupHorizontalScrollController(ListTouchHelper scrollController) {
        scrollController.setDirection(1, true);
        scrollController.setDefaultParams();
        scrollController.setRubberbandLength(0.3f);
        scrollController.adjustRubberband();
        scrollController.setBounds(0, 0);
        scrollController.setAutoSnapping();
        scrollController.setFlingVelocityThreshold(Float.NaN);
        scrollController.adjustSnapping();
        scrollController.setDpiScaling();
        adjustHorizontalScrollSpeed(scrollController);
        scrollController.adjustScrolling(1.2f, 1.0f, 1.3f, 12);
    }

    /**
     * Scales the speeds of the scroll controller so that the width of this
     * view corresponds to one page.
     * @param scrollController The scroll controller to adjust.
     */
    protected final void adjustHorizontalScrollSpeed(ListTouchHelper scrollController) {
        // One view width of drag maps to one page unit: 1080 px gives a multiplier of 1/1080. A
        // width of 0 makes the float division yield Infinity.
        float multiplier = 1.0f / getWidth();
        scrollController.setDraggingSpeed(multiplier);
        scrollController.setFlingSpeed(multiplier);
        scrollController.setSnappedDistanceTolerance(multiplier);
    }

    /**
     * All four containers get the same size so pages and the scroll range share one extent.
     */
    public final void setScrollableContentSize(float width, float height) {
        mContainer3d.setSize(width, height);
        mScrollableContent.setSize(width, height);
        mPageContainer.setSize(width, height);
        mPageContainer3d.setSize(width, height);
    }

    public final void snapToClosestPage() {
        mScrollController.snapToClosest();
    }

    public int getPageCount() {
        // Without an adapter the count is reported as 1.
        return mAdapter != null ? mAdapter.getPageCount() : 1;
    }

    @Override
    public void onSceneCreated() {
        updateFromTouch(true);
    }

    @Override
    public void onSceneSizeChanged(Scene scene,
            int windowInsetLeft,
            int windowInsetTop,
            int windowInsetRight,
            int windowInsetBottom) {
        // A size change rebuilds touch handling, then relays out every page and item without item
        // animations.
        updateFromTouch(true);
        // No item animations for the relayout after a size change.
        mIsItemAnimationsEnabled = false;
        onContentChanged();
    }

    protected final void setLocationZ(float z) {
        mScrollableContent.setZ(z);
    }

    public final void set3dRenderingEnabled() {
        LayoutUtils.enable3dDrawing(mContainer3d);
        LayoutUtils.enable3dDrawing(mPageContainer3d);
    }

    public final Component.ComponentIterator<PageView> getPageIterator() {
        return mPages.getTypedIterator();
    }

    public final Grid getGrid() {
        return mGrid;
    }

    /**
     * Pixel width of one page: cell width times column count.
     */
    public final int getPageWidth() {
        return mGrid.mCellWidth * mGrid.mCols;
    }

    public final int getPageHeight() {
        return mGrid.mCellHeight * mGrid.mRows;
    }

    /**
     * Visible means within one page, inclusive: page 3 counts at scroll 2.0 but not at 1.9.
     */
    private static boolean isVisible(int pageNumber, float position) {
        return Math.abs(pageNumber - position) <= 1.0f;
    }

    private static boolean isVisible(PageLocation itemLocation, float position) {
        return isVisible(itemLocation.page, position);
    }
}
