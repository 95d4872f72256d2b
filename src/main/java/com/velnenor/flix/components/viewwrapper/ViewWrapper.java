/*
 * Wraps an Android view so a scene component can draw it, size it and feed it input. The view
 * becomes the only child of a ViewWrapperContainer, and ViewWrappersRoot adds that container under
 * its own root view. When the view requests layout, the root calls handleOnMeasure and
 * handleOnLayout. onDraw draws the view through the container onto the scene canvas, and moves the
 * container to the drawn position when bounds tracking is on. Invalidations inside the view reach
 * the container, which turns them into scene repaints through invalidate: the whole scene if the
 * container itself was invalidated, otherwise the component's old and new screen bounds.
 */
package com.velnenor.flix.components.viewwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.sonyericsson.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.Utils;

/**
 * A view wrapper is a component used to display android views directly in a scene. The wrapped
 * view is placed in a container and drawn, measured, laid out and fed touch and hover events
 * through this component.
 *
 * A ViewWrapper needs a ViewWrappersRoot set up in the scene to work properly.
 */
public class ViewWrapper extends TouchArea {

    /**
     * Shared by every wrapper that turns on cached drawing; it is created on first use and never
     * released.
     */
    private static Paint sLayerPaint;


    /**
     * The wrapped view, which is the only child this wrapper's code adds to mContainer.
     */
    protected final View mView;

    protected final ViewWrapperContainer mContainer;

    /**
     * Set when the view's alpha must be brought in line with the component's; onDraw applies it
     * and clears the flag.
     */
    protected boolean mAlphaChanged;

    /**
     * Width last asked for, rounded to whole pixels; a negative value makes setSize use the
     * container's measured width.
     */
    protected int mRequestedWidth;

    protected int mRequestedHeight;

    /**
     * Passed to ViewWrappersRoot on add and remove; when true, the root also adds or removes
     * mContainer as its child view.
     */
    protected boolean mAutoUpdateViewHierarchy;

    /**
     * When true, visibility and culling changes are copied onto the view as VISIBLE or INVISIBLE.
     */
    protected boolean mAutoUpdateViewVisibility;

    protected boolean mAutoUpdateViewBounds;

    protected boolean mCachedDrawingEnabled;

    /**
     * Screen bounds from the previous partial invalidate, kept so a move repaints both the area
     * left and the area entered.
     */
    protected RectF mPrevDirty;

    protected RectF mDirty;

    /**
     * When true, onAddedTo applies the requested size; only setSizeOnAdd clears it.
     */
    protected boolean mSetSizeOnAdd;

    /**
     * Create a view wrapper with the specified view at its default size.
     * @param view the view to wrap
     */
    public ViewWrapper(Scene scene, View view) {
        // Minus one in both axes makes setSize fall back to the container's measured size.
        this(scene, view, -1, -1);
    }

    /**
     * Create a view wrapper with the specified view and size.
     * @param view the view to wrap
     * @param requestedWidth the width of the area, negative for the measured width
     * @param requestedHeight the height of the area, negative for the measured height
     */
    public ViewWrapper(Scene scene, View view, float requestedWidth, float requestedHeight) {
        this(scene, view, requestedWidth, requestedHeight, null);
    }

    /**
     * Create a view wrapper with the specified view and size.
     * @param view the view to wrap
     * @param requestedWidth the width of the area, negative for the measured width
     * @param requestedHeight the height of the area, negative for the measured height
     */
    public ViewWrapper(Scene scene, View view, int requestedWidth, int requestedHeight) {
        this(scene, view, requestedWidth, requestedHeight, null);
    }

    /**
     * Create a view wrapper around a newly inflated app tray search header layout.
     */
    public ViewWrapper(Scene scene) {
        // The layout is inflated without a parent, which the parent checks in the main constructor
        // require.
        this(scene, inflate(scene.getContext(), R.layout.app_tray_search_header), -1, -1, null);
    }

    public ViewWrapper(Scene scene, View view, float requestedWidth, float requestedHeight,
            ViewWrapperContainer container) {
        // Rounds to the nearest pixel, so 10.5 becomes 11 and -0.4 becomes 0, which then counts as
        // a zero size rather than a request for the measured size.
        this(scene, view, Math.round(requestedWidth), Math.round(requestedHeight), container);
    }

    public ViewWrapper(Scene scene, View view, int requestedWidth, int requestedHeight,
            ViewWrapperContainer container) {
        super(scene);
        // Checked before the general parent test, so a view already held by another wrapper gets a
        // message naming that wrapper.
        if (view.getParent() instanceof ViewWrapperContainer) {
            throw new IllegalArgumentException("View already has a ViewWrapper: " + view
                    + ", wrapper: "
                    + scene.getViewWrappersRoot().findViewWrapper(view));
        }
        if (view.getParent() != null) {
            throw new IllegalArgumentException("View already has a parent: " + view);
        }
        mView = view;
        mAutoUpdateViewVisibility = true;
        mAutoUpdateViewHierarchy = true;
        mRequestedWidth = requestedWidth;
        mRequestedHeight = requestedHeight;
        // A view that arrives already translucent has its alpha replaced by the component's alpha
        // on the first draw.
        if (mView.getAlpha() < 1) {
            mAlphaChanged = true;
        }
        if (container != null) {
            mContainer = container;
        } else {
            mContainer = new ViewWrapperContainer(scene.getContext());
        }
        mContainer.addView(view);
        mContainer.setViewWrapper(this);
        mPrevDirty = new RectF();
        mDirty = new RectF();
        mSetSizeOnAdd = true;
        setTrackTouchDragging();
        prepareForDrawing();
    }

    /**
     * Get the android view wrapped in this view wrapper.
     * @return the view which this view wrapper wraps
     */
    public final <T extends View> T getView() {
        return (T)mView;
    }

    /**
     * Tell whether or not the view's drawing should be cached in a hardware layer.
     * @param cachedDrawingEnabled {@code true} to enable drawing cache
     */
    public final void setCachedDrawingEnabled(boolean cachedDrawingEnabled) {
        // The layer type changes only when the flag flips, so repeated calls with the same value
        // leave the view untouched.
        if (cachedDrawingEnabled && !mCachedDrawingEnabled) {
            if (sLayerPaint == null) {
                sLayerPaint = new Paint();
            }
            mView.setLayerType(View.LAYER_TYPE_HARDWARE, sLayerPaint);
        } else if (!cachedDrawingEnabled && mCachedDrawingEnabled) {
            mView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        mCachedDrawingEnabled = cachedDrawingEnabled;
    }

    /**
     * Set whether the container's translation should follow the drawn position of this
     * component. If this is false the translation is reset to zero. The default is
     * {@code false}.
     * @param autoUpdateViewBounds true to let the view bounds follow the drawn position
     */
    public final void setAutoUpdateViewBounds(boolean autoUpdateViewBounds) {
        mAutoUpdateViewBounds = autoUpdateViewBounds;
        if (!autoUpdateViewBounds) {
            mContainer.setTranslationX(0);
            mContainer.setTranslationY(0);
        } else if (hasBeenDrawn()) {
            // mDrawnLeft and mDrawnTop are used only after a draw; before that, onDraw applies
            // them on the first draw.
            mContainer.setTranslationX(mDrawnLeft);
            mContainer.setTranslationY(mDrawnTop);
        }
    }

    protected final void handleOnMeasure() {
        // Re-measures with EXACTLY specs at the container's current measured size, so a layout
        // request from inside the view keeps the size chosen by setSize and only re-measures the
        // content.
        int parentWidthSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredWidth(),
                View.MeasureSpec.EXACTLY);
        int parentHeightSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredHeight(),
                View.MeasureSpec.EXACTLY);
        mContainer.measure(parentWidthSpec, parentHeightSpec);
    }

    protected final void handleOnLayout() {
        // The container is laid out at the origin; its place on screen comes from the translation
        // and the canvas used in onDraw.
        mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
    }

    protected final void invalidate(boolean fullInvalidate) {
        if (fullInvalidate) {
            // Setting mPrevDirty to the whole scene makes the next partial invalidate union with
            // the full scene once more, after which tracking narrows to the component's bounds.
            mScene.invalidate();
            mPrevDirty.set(0, 0, mScene.getWidth(), mScene.getHeight());
        } else {
            // Example: previous bounds 0,0,10,10 and new bounds 5,0,15,10 give a dirty rect of
            // 0,0,15,10 and store 5,0,15,10 for next time; unchanged bounds repaint just those
            // bounds.
            ComponentTransform.calculateComponentBoundingRectOnScreen(this, mDirty);
            if (!mDirty.equals(mPrevDirty)) {
                float left = mDirty.left;
                float top = mDirty.top;
                float right = mDirty.right;
                float bottom = mDirty.bottom;
                mDirty.union(mPrevDirty);
                mPrevDirty.set(left, top, right, bottom);
            }
            mScene.invalidate(mDirty);
        }
    }

    @Override
    public final void onAddedTo() {
        // Without a root, the container gets no view parent and no measure or layout passes from
        // one; debug builds log a warning.
        ViewWrappersRoot viewWrappersRoot = mScene.getViewWrappersRoot();
        if (viewWrappersRoot != null) {
            viewWrappersRoot.addComponent(this, mAutoUpdateViewHierarchy);
        } else if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.viewWrappersRootNotSetUp(this);
        }
        if (mSetSizeOnAdd) {
            setSize(mRequestedWidth, mRequestedHeight);
        }
    }

    @Override
    public final void setSize(float width, float height) {
        // Stored rounded, so a later onAddedTo reuses the same pixel size.
        mRequestedWidth = Math.round(width);
        mRequestedHeight = Math.round(height);
        Utils.measureView(mContainer, mRequestedWidth, mRequestedHeight, true);
        int measuredWidth = mContainer.getMeasuredWidth();
        int measuredHeight = mContainer.getMeasuredHeight();
        // Laid out right away, so the measured size read below is also the container's layout
        // size.
        mContainer.layout(0, 0, measuredWidth, measuredHeight);

        // Negative sizes fall back to the measured container size; for example, setSize(-1, 50)
        // gives the component the content's measured width and a height of 50.
        super.setSize(
                width < 0 ? mContainer.getMeasuredWidth() : width,
                height < 0 ? mContainer.getMeasuredHeight() : height);
    }

    @Override
    public final void visibilityChanged(boolean visible) {
        super.visibilityChanged(visible);
        updateViewVisibility();
    }

    @Override
    public final void cullingChanged(boolean culling) {
        super.cullingChanged(culling);
        updateViewVisibility();
    }

    private void updateViewVisibility() {
        if (mAutoUpdateViewVisibility) {
            // A hidden or culled component leaves the view INVISIBLE rather than GONE, so the view
            // keeps taking part in layout.
            mView.setVisibility(mVisible && !mCulled ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public final void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // The view's own alpha is updated lazily in onDraw.
        mAlphaChanged = true;
    }

    public final void setSizeOnAdd() {
        // Turns off the size normally applied in onAddedTo, so a size set earlier through setSize
        // is kept.
        mSetSizeOnAdd = false;
    }

    @Override
    public boolean onTouch(int touchAction, boolean intersects, float x, float y, TouchEvent event) {
        // Without a MotionEvent nothing can be forwarded, so the hit result alone decides
        // consumption.
        if (event == null) {
            return intersects;
        }
        // A copy is moved to x, y so the original event is untouched; the copy is recycled after
        // dispatch.
        MotionEvent motionEvent = MotionEvent.obtain(event.mMotionEvent);
        motionEvent.setLocation(x, y);
        boolean consumed = mView.dispatchTouchEvent(motionEvent);
        motionEvent.recycle();
        return consumed;
    }

    @Override
    public final boolean onHover(int touchAction, boolean intersects, float x, float y,
            TouchEvent event) {
        // Non-intersecting hovers are rejected before any accessibility focus change.
        if (!intersects) {
            return false;
        }
        // 11: hover enter
        if (touchAction == 11) {
            SceneView.clearSceneAccessibilityFocus(getScene());
        }
        if (event == null) {
            return intersects;
        }
        MotionEvent motionEvent = MotionEvent.obtain(event.mMotionEvent);
        motionEvent.setLocation(x, y);
        // Any other action value keeps the action of the copied event.
        switch (touchAction) {
            case 11:
                motionEvent.setAction(MotionEvent.ACTION_HOVER_ENTER);
                break;
            case 10:
                motionEvent.setAction(MotionEvent.ACTION_HOVER_EXIT);
                break;
            case 12:
                motionEvent.setAction(MotionEvent.ACTION_HOVER_MOVE);
                break;
        }
        boolean consumed = mView.dispatchGenericMotionEvent(motionEvent);
        motionEvent.recycle();
        return consumed;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // This also covers alpha set before the first draw and a view that was translucent when
        // wrapped.
        if (mAlphaChanged) {
            mAlphaChanged = false;
            mView.setAlpha(getAlpha());
        }
        if (mAutoUpdateViewBounds) {
            mContainer.setTranslationX(mDrawnLeft);
            mContainer.setTranslationY(mDrawnTop);
        }
        // Draws through the container, using the container's drawing time; the container never
        // draws anything of its own.
        mContainer.drawChild(canvas, mView);
    }

    protected final ViewGroup getContainer() {
        return mContainer;
    }

    public static <T extends View> T inflate(Context context, int layout) {
        // Inflated without a parent, so the result can be passed straight to a wrapper
        // constructor.
        return (T) LayoutInflater.from(context).inflate(layout, null);
    }

    @Override
    public void onRemovedFrom(Component parent) {
        ViewWrappersRoot viewWrappersRoot = mScene.getViewWrappersRoot();
        if (viewWrappersRoot != null) {
            // Uses the same hierarchy flag as onAddedTo, so a container the root added is removed
            // again.
            viewWrappersRoot.removeComponent(this, mAutoUpdateViewHierarchy);
        }
    }

    /**
     * Single-child ViewGroup that measures and lays out the wrapped view with the specs it
     * receives, and reports invalidations to its ViewWrapper instead of passing them to its own
     * parent.
     */
    public static class ViewWrapperContainer extends ViewGroup {

        private ViewWrapper mViewWrapper;

        /**
         * Set when the container itself is invalidated; the next report to the wrapper asks for a
         * whole-scene repaint and then clears the flag.
         */
        private boolean mFullInvalidate;

        public ViewWrapperContainer(Context context) {
            super(context);
            // The container has no content of its own; its child is drawn from ViewWrapper.onDraw.
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
        }

        protected void setViewWrapper(ViewWrapper viewWrapper) {
            mViewWrapper = viewWrapper;
        }

        @Override
        public void invalidate() {
            super.invalidate();
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(Rect dirty) {
            super.invalidate(dirty);
            mFullInvalidate = true;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View child = getChildAt(0);
            if (child != null) {
                // The child gets the same box as the container; after handleOnLayout, that box
                // runs from 0,0 to the measured size.
                child.layout(l, t, r, b);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View child = getChildAt(0);
            if (child != null) {
                child.measure(widthMeasureSpec, heightMeasureSpec);
                // resolveSize fits the child's size into the specs, so an EXACTLY spec overrides
                // the child's size and an AT_MOST spec caps it.
                setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec),
                        resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        protected void drawChild(Canvas canvas, View child) {
            drawChild(canvas, child, getDrawingTime());
        }

        @Override
        public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
            // Returning null ends the walk up the view tree; the repaint goes to the scene instead
            // of the window.
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            return null;
        }

        /**
         * Applies the same handling on the fast invalidation path.
         */
        protected ViewParent invalidateChildInParentFast(int left, int top, Rect dirty) {
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            return null;
        }

        @Override
        public void onDescendantInvalidated(View child, View target) {
            // Handles invalidation reports from descendants the same way as
            // invalidateChildInParent.
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
        }
    }
}
