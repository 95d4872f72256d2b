package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;

/**
 * A proxy view for mirroring text components (or metadata thereof) in the scene hierarchy. These
 * proxy views are not visible but are rather positioned to align with the component that they
 * proxy.
 * ProxyTextView is a complementary test class; Extends TextView. Needed for testing purpose.
 */
public final class ProxyTextView extends TextView implements TestProxy {
    
    /** The proxied component. */
    protected Component mComponent;
    
    /** Listener for keeping the proxy view synchronized. */
    protected ProxyView.ProxyViewChangeHandler mProxyViewChangeHandler;
    
    /** Reusable holders of resources used in onMeasure() and layout(). */
    protected RectF mBoundingRect;
    
    
    /**
     * Creates a new proxyTextView for the given component.
     * @param context The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param component The component that is being proxied.
     */
    public ProxyTextView(Context context, Component component) {
        super(context);
        mComponent = component;
        mProxyViewChangeHandler = new ProxyView.ProxyViewChangeHandler(this);
        mBoundingRect = new RectF();
    }
    
    /**
     * @see TestProxy#onAddedForComponent(Component)
     */
    public final void onAddedForComponent(Component component) {
        ProxyView.setupProxyView(this, component, mProxyViewChangeHandler);
        // The View text is copied only once, when the proxy is added. The getText() override below
        // reads the component on every call.
        setText(getText(component));
    }
    
    /**
     * @see TestProxy#onRemovedForComponent(Component)
     */
    public final void onRemovedForComponent(Component component) {
        ProxyView.discardProxyView(component, mProxyViewChangeHandler);
    }
    
    /**
     * @see TestProxy#getComponent()
     */
    public final Component getComponent() {
        return mComponent;
    }
    
    @Override
    public final CharSequence getText() {
        return getText(mComponent);
    }
    
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. The size always comes from the component's bounding
        // rectangle on screen, so the proxy cannot be resized by its parent.
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        
        int left = (int) mBoundingRect.left;
        int top = (int) mBoundingRect.top;
        // Left and top are truncated and right and bottom are rounded up, so the integer box
        // covers the whole float rectangle for non-negative coordinates. For example, left 10.3
        // and right 20.2 give 10 and 21, a width of 11. A right edge of exactly 20.0 stays at 20.
        setMeasuredDimension((int) (mBoundingRect.right + 0.9999999) - left,
                             (int) (mBoundingRect.bottom + 0.9999999) - top);
    }
    
    @Override
    public final void layout(int l, int t, int r, int b) {
        // The l, t, r and b arguments are ignored. The bounds are recomputed from the component on
        // every call, so the proxy follows the component wherever the caller tries to place it.
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        
        int left = (int) mBoundingRect.left;
        int top = (int) mBoundingRect.top;
        int right = (int) (mBoundingRect.right + 0.9999999);
        int bottom = (int) (mBoundingRect.bottom + 0.9999999);
        // The measured size is set here as well, so it matches the bounds given to super.layout
        // even when no measure pass came first.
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
            // Forces a layout from the component's current position, so the returned location is
            // up to date and not taken from an earlier pass.
            layout(0, 0, 0, 0);
            super.getLocationInWindow(location);
        } else {
            // Hidden components report Integer.MIN_VALUE in both coordinates instead of a real
            // location.
            location[0] = Integer.MIN_VALUE;
            location[1] = Integer.MIN_VALUE;
        }
    }
    
    @Override
    public final int getVisibility() {
        return ProxyView.getVisibility(mComponent);
    }
    
    @Override
    public final boolean isShown() {
        return ProxyView.isShown(mComponent);
    }
    
    /**
     * All drawing overrides are empty, so the proxy never renders anything even if it is made
     * visible.
     */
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
     * A utility method that returns the text of a component.
     * For non-text components, the component's name is returned.
     */
    private static CharSequence getText(Component component) {
        // Named non-text components also get this proxy type, so their name stands in as the text.
        if (component instanceof Component.TextComponent) {
            return ((Component.TextComponent) component).getText();
        } else {
            return component.getName();
        }
    }
}
