package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ComponentTransform;

/**
 * A proxy view for mirroring general view components (or metadata thereof)
 * in the scene hierarchy. These proxy views are not visible but are rather
 * positioned to align with the component that they proxy.
 * 
 * Complementary test class for adding components for test purpose. Extends View
 */
public final class ProxyView extends View implements TestProxy {
    
    /** The proxied component. */
    protected Component mComponent;
    
    /** Listener for keeping the proxy view synchronized. */
    protected ProxyViewChangeHandler mProxyViewChangeHandler;
    
    /** Reusable holders of resources used in onMeasure() and layout(). */
    protected RectF mBoundingRect;
    
    
    /**
     * Creates a new proxyView for the given component.
     * @param context The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param component The component that is being proxied.
     */
    public ProxyView(Context context, Component component) {
        super(context);
        mComponent = component;
        mProxyViewChangeHandler = new ProxyViewChangeHandler(this);
        mBoundingRect = new RectF();
    }
    
    /**
     * @see TestProxy#onAddedForComponent(Component)
     */
    public final void onAddedForComponent(Component component) {
        setupProxyView(this, component, mProxyViewChangeHandler);
    }
    
    /**
     * @see TestProxy#onRemovedForComponent(Component)
     */
    public final void onRemovedForComponent(Component component) {
        discardProxyView(component, mProxyViewChangeHandler);
    }
    
    /**
     * @see TestProxy#getComponent()
     */
    public final Component getComponent() {
        return mComponent;
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, and the size comes only from the component's on-screen
        // bounds.
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        
        int left = (int) mBoundingRect.left;
        int top = (int) mBoundingRect.top;
        // Same rounding as layout(). For example, top 4.5 and bottom 9.1 give 4 and 10, a height
        // of 6.
        setMeasuredDimension((int) (mBoundingRect.right + 0.9999999) - left,
                             (int) (mBoundingRect.bottom + 0.9999999) - top);
    }
    
    @Override
    public final void layout(int l, int t, int r, int b) {
        // The layout arguments are ignored, and the position is recomputed from the component each
        // time.
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        
        int left = (int) mBoundingRect.left;
        int top = (int) mBoundingRect.top;
        int right = (int) (mBoundingRect.right + 0.9999999);
        int bottom = (int) (mBoundingRect.bottom + 0.9999999);
        // The measured size is kept consistent with the bounds passed to super.layout, even
        // without a measure pass first.
        setMeasuredDimension(right - left, bottom - top);
        super.layout(left, top, right, bottom);
    }
    
    /**
     * Ensures that the view is explicitly laid out.
     * @param location An int array of two elements in which the location in window will be stored.
     */
    @Override
    public final void getLocationInWindow(int[] location) {
        if (mComponent.isVisible()) {
            // Lays the proxy out at the component's current position before asking for the
            // location.
            layout(0, 0, 0, 0);
            super.getLocationInWindow(location);
        } else {
            // Invisible components report Integer.MIN_VALUE for both coordinates.
            location[0] = Integer.MIN_VALUE;
            location[1] = Integer.MIN_VALUE;
        }
    }
    
    @Override
    public final int getVisibility() {
        // Visibility is reported from the component and not from the View's own state.
        // setupProxyView sets the View to INVISIBLE, but callers see VISIBLE while the component
        // is visible.
        return getVisibility(mComponent);
    }
    
    @Override
    public final boolean isShown() {
        // A component that is visible but culled counts as not shown.
        return isShown(mComponent);
    }
    
    @Override
    protected final void onDraw(Canvas canvas) {
    }
    
    @Override
    protected final void dispatchDraw(Canvas canvas) {
    }
    
    @Override
    public final void draw(Canvas canvas) {
    }
    
    /**
     * Prepares the given proxy view by setting the id and registering the proxy view to be
     * notified of component changes.
     * @param proxyView The view to setup.
     * @param component The component for which the proxy view has been created.
     * @param proxyViewChangeHandler A change handler for keeping the proxy view in sync with the
     *      component. 
     */
    public static void setupProxyView(View proxyView, Component component,
            ProxyViewChangeHandler proxyViewChangeHandler) {
        // The id is copied once here. Later id changes arrive through the change handler
        // registered below.
        proxyView.setId(component.getId());
        // The View itself stays INVISIBLE, and the getVisibility() overrides report the
        // component's visibility instead.
        proxyView.setVisibility(View.INVISIBLE);
        proxyView.setWillNotCacheDrawing(true); /* Ensure that drawing cache will not be used. */
        proxyView.setWillNotDraw(true);
        // The handler holds a reference to the proxy view. It stays registered until
        // discardProxyView is called with the same handler.
        component.getListeners().addListener(proxyViewChangeHandler);
    }
    
    /**
     * De-registers a proxy view from receiving events from a component.
     * @param component The component of which the proxy view has received notifications.
     * @param proxyViewChangeHandler The listener that has been notifying the proxy view.
     */
    public static void discardProxyView(Component component,
            ProxyViewChangeHandler proxyViewChangeHandler) {
        // Only the listener is removed. The view's id and visibility are left as they are.
        component.getListeners().removeListener(proxyViewChangeHandler);
    }
    
    /**
     * Returns the visibility of a given component.
     * @param component The component in question.
     * @return The visibility of the given component.
     */
    public static int getVisibility(Component component) {
        // Maps only to VISIBLE or INVISIBLE, never GONE.
        return component.isVisible() ? VISIBLE : INVISIBLE;
    }
    
    /**
     * Returns true if the given component is visible and not culled.
     * @param component The component in question.
     * @return True if the given component is visible and not culled.
     */
    public static boolean isShown(Component component) {
        return component.isVisible() && !component.isCulled();
    }
    
    /**
     * A simple change listener for keeping proxy view IDs in sync with their proxied components in
     * the case when this change is made after the proxy view has been created.
     */
    public static final class ProxyViewChangeHandler extends ComponentListeners.ChangeListener.Adapter {
        
        /** The proxy view for which this change handler is written. */
        private final View mProxyView;
        
        /**
         * Creates a new proxy view change handler.
         * @param proxyView The proxy view for which this change handler is written.
         */
        public ProxyViewChangeHandler(View proxyView) {
            mProxyView = proxyView;
        }
        
        /**
         * Applies the new component id to the proxy view.
         */
        @Override
        public final void onIdChanged(int id) {
            // Keeps the view id equal to the component id when the id changes after setup.
            mProxyView.setId(id);
        }
        
    }
}
