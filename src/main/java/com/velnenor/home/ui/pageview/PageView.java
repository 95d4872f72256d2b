package com.velnenor.home.ui.pageview;

import android.graphics.Canvas;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.Typed;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.PageProperties;

/**
 * The view that presents a subset of items in a {@link PageViewGroup} pages component.
 * <p>
 * {@link #onPause()}, {@link #onResume()}, {@link #onStart()},
 * {@link #onStop()} and {@link #onDestroy()}
 * propagate the respective life cycle events to the items in this page.
 */
public class PageView extends Component implements Scene.LifeCycleListener, Scene.Touchable.Dispatcher {

    /**
     * A listener for when new {@link PageItemView}s are added to a {@link PageView}.
     */
    public interface PageItemViewAddedListener {
        /**
         * Called when a page item view has been added.
         */
        void onPageItemViewAdded();
    }

    /**
     * The position of this page in the {@link PageViewGroup}.
     */
    public final int mPosition;

    /**
     * True if the page is set to be on screen.
     */
    public boolean mOnScreen;

    /**
     * Indicates if the PageView should be set to hidden when it's offscreen.
     */
    public boolean mEnableHiddenIfNotOnScreen = true;

    /**
     * The position offset of the page.
     */
    public float mPositionOffset;

    public PageItemViewAddedListener mPageItemViewAddedListener;

    /**
     * If set to true, and the page is on screen, the page accepts new touch events.
     */
    boolean mFocused;

    @Override
    public final void onSceneCreated() {
        // Empty
    }

    @Override
    public final void onSceneSizeChanged(final Scene scene, final int newWidth, final int newHeight,
            final int oldWidth, final int oldHeight) {
        // Empty
    }

    /**
     * The page size component.
     */
    public final Component mContent;

    /**
     * The group with items.
     */
    public final Typed.Group<PageItemView> mPageItems;

    /**
     * Creates a PageView component.
     *
     * @param scene The rendering scene.
     * @param position The position of this page.
     */
    public PageView(final Scene scene, final int position) {
        super(scene);

        mPosition = position;
        // Starting as on screen means a new page's first setOnScreen(true) does nothing, while
        // setOnScreen(false) pauses and stops its items.
        mOnScreen = true;
        setCullingEnabled(true);

        mContent = new Component(scene);
        mContent.setName("Content");
        mContent.setCameraProjection(2);
        addChild(mContent);

        mPageItems = new Typed.Group<PageItemView>(scene, PageItemView.class);
        mPageItems.setName("PageItems");
        mContent.addChild(mPageItems);

        setKeepUpdatedTransformMatrix();
    }

    /**
     * Gets the position where the page is located including for ex. left hand neighbours scrolling.
     *
     * @return The page position for the current scroll position.
     */
    public final float getOffsetPagePosition() {
        // For example, page 2 with an offset of -0.5 reports 1.5.
        return mPosition + mPositionOffset;
    }

    // /CLOVER:OFF

    /**
     * Sets if this page is on screen or not. Only pages on-screen receive new touch events.
     * Pages off-screen are not drawn.
     *
     * @param onScreen True if on-screen. False if off-screen.
     */
    public final void setOnScreen(final boolean onScreen) {
        // Lifecycle calls fire only on a real change, so repeated calls with the same value never
        // start, resume, pause or stop the items twice. Going on screen runs start then resume;
        // going off runs pause then stop, the reverse order.
        if (onScreen && !mOnScreen) {
            mOnScreen = true;
            setVisible(true);
            onStart();
            onResume();
        } else if (!onScreen && mOnScreen) {
            mOnScreen = false;
            // With hiding disabled the page keeps its visibility flag, but draw() still skips it
            // because mOnScreen is now false.
            if (mEnableHiddenIfNotOnScreen) {
                setVisible(false);
            }
            onPause();
            onStop();
        }
    }

    // /CLOVER:ON

    // Dispatch Touchable callbacks to children if onScreen --------------

    @Override
    public boolean onDispatchTouchEvent(final TouchEvent event) {
        // Only events with action 0 are gated by being on screen and focused. Every other action
        // is always forwarded, so a sequence that began here keeps reaching the children after the
        // page leaves the screen or loses focus.
        if ((mOnScreen && mFocused) || event.mAction != 0) {
            return mScene.dispatchTouchEventToChildren(this, event);
        }
        return false;
    }

    @Override
    public final boolean onDispatchHoverEvent(final TouchEvent event) {
        if (mOnScreen) {
            return mScene.dispatchHoverEventToChildren(this, event);
        }
        return false;
    }

    // LifeCycle listeners dispatched to children ------------------------

    /**
     * Pauses the items.
     */
    public final void onPause() {
        int nbrItems = mPageItems.getNbrChildren();
        for (int n = 0; n < nbrItems; n++) {
            mPageItems.getChild(n).pause();
        }
    }

    /**
     * Resumes the items.
     */
    public final void onResume() {
        int nbrItems = mPageItems.getNbrChildren();
        for (int n = 0; n < nbrItems; n++) {
            mPageItems.getChild(n).resume();
        }
    }

    /**
     * Stops the items.
     */
    public final void onStop() {
        int nbrItems = mPageItems.getNbrChildren();
        for (int n = 0; n < nbrItems; n++) {
            mPageItems.getChild(n).stop();
        }
    }

    /**
     * Starts the items.
     */
    public final void onStart() {
        int nbrItems = mPageItems.getNbrChildren();
        for (int n = 0; n < nbrItems; n++) {
            mPageItems.getChild(n).start();
        }
    }

    /**
     * Destroys the items.
     * <p>
     * It is up to the subclasses to call this method from the same method in their own class.
     */
    public void onDestroy() {
        // Children are destroyed one by one before the group is emptied.
        int nbrItems = mPageItems.getNbrChildren();
        for (int n = 0; n < nbrItems; n++) {
            mPageItems.getChild(n).destroy();
        }
        mPageItems.clearAllDescendants();
    }

    /**
     * Adds an item view to this page.
     *
     * @param pageItemView The item view to be added.
     */
    public void add(final PageItemView pageItemView) {
        // The listener is told only after the view is in the group, and may be null.
        mPageItems.addChild(pageItemView);
        if (mPageItemViewAddedListener != null) {
            mPageItemViewAddedListener.onPageItemViewAdded();
        }
    }

    /**
     * Releases any item views owned by this page when it has been recycled.
     *
     * @param adapter The adapter to use to report the release.
     */
    public void release(final PageViewAdapter adapter) {
        // Each view is handed back to the adapter before the group is cleared, so none is dropped
        // without being reported.
        int nbrItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrItems; i++) {
            adapter.releaseView(mPageItems.getChild(i));
        }
        mPageItems.clearAllDescendants();
    }

    /**
     * Gets the child item view with a specific id.
     *
     * @param itemId The id of the item that the view should show.
     * @return The item view or null if not found.
     */
    public final PageItemView getItemView(final long itemId) {
        // Linear search; if several views share an id, the one with the lowest index is returned.
        int nbrItems = mPageItems.getNbrChildren();
        for (int i = 0; i < nbrItems; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            if (itemId == pageItemView.mItem.mUniqueId) {
                return pageItemView;
            }
        }
        return null;
    }

    /**
     * Gets the child item view for a specific item.
     *
     * @param item The item to get the view for.
     * @return The item view or null if not found.
     */
    public final PageItemView getItemView(final Item item) {
        // A null item yields null instead of failing on mUniqueId.
        if (item == null) {
            return null;
        }

        return getItemView(item.mUniqueId);
    }

    /**
     * Removes all item views from the page.
     */
    public void removeAllItems() {
        // Unlike release() and onDestroy(), no per-item callback is made before the views are
        // removed.
        mPageItems.clear();
    }

    // /CLOVER:OFF

    @Override
    public final void draw(final Canvas canvas, final float parentWidth, final float parentHeight,
            final DrawingState parentState) {
        // Off-screen pages skip drawing regardless of their visibility flag.
        if (mOnScreen) {
            // if on-screen. Draw it
            super.draw(canvas, parentWidth, parentHeight, parentState);
        }
    }

    /**
     * Sets the transition properties for this page.
     *
     * @param pageProperties The page properties to apply.
     */
    public final void setTransitionProperties(final PageProperties pageProperties) {
        // On or off screen?
        setOnScreen(pageProperties.mOnScreen);

        // Apply the transition values
        if (pageProperties.mValid) {
            // Transforms are applied only for valid properties, but the on-screen state above is
            // updated either way.
            setX(pageProperties.mX);
            setY(pageProperties.mY);
            setZ(pageProperties.mZ);
            setRotation(pageProperties.mRotationX, pageProperties.mRotationY,
                    pageProperties.mRotationZ);
            setDescendantAlpha(pageProperties.mAlpha);
        }
    }
    // /CLOVER:ON
}
