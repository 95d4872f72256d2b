package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;

/**
 * A specially designed view group that mirrors parts of the component hierarchy in a scene. It does
 * so by creating and maintaining {@link ProxyView} and {@link ProxyTextView} instances for the
 * components selected by the component type flags.
 * Complementary test class for adding component.
 * Extends FrameLayout
 */
public final class ProxyViewRoot extends FrameLayout {
    
    /**
     * Bit flags of which components that should be mirrored: 1 for components with an id, 2 for
     * text components, 4 for named components, or -1 for all components.
     */
    protected final int mComponentTypes;
    
    
    /**
     * Creates a new proxy view root that mirrors components with an id and text components.
     * @param context The context that the view is created in.
     * @param root The component tree that should be mirrored. The proxy view associated with this
     *      component will be the root of the mirrored hierarchy. It is monitored so that proxy
     *      views are added and removed accordingly as components are added and removed. 
     */
    public ProxyViewRoot(Context context, Scene root) {
        // 3 is flags 1 | 2: components with an id, and text components.
        this(context, root, 3);
    }
    
    /**
     * Creates a new proxy view root with the given component type flags and with the given root
     * component.
     * @param context The context that the view is created in.
     * @param root The component tree that should be mirrored. The proxy view associated with this
     *      component will be the root of the mirrored hierarchy. It is monitored so that proxy
     *      views are added and removed accordingly as components are added and removed. 
     * @param componentTypes The bit flags of which types of components in the tree should be
     *      mirrored.
     */
    public ProxyViewRoot(Context context, Scene root, int componentTypes) {
        super(context);
        
        mComponentTypes = componentTypes;
        // This listener mirrors components added or removed after construction. The tree walk
        // below covers the components that already exist.
        root.getListeners().addListener(new ComponentListeners.HierarchyChangeListener() {
            
            @Override
            public final void onComponentAdded(Component component) {
                addProxyViewsForTree(component);
            }
            
            @Override
            public final void onComponentRemoved(Component component) {
                removeProxyViewsForTree(component);
            }
            
        });
        // Mirrors the root itself and every existing descendant.
        addProxyViewsForTree(root);
        
        setWillNotCacheDrawing(true); /* Ensure that drawing cache will not be used. */
        setWillNotDraw(true);
    }
    
    /**
     * Adds proxy views for a component and all its descendants in the hierarchy.
     * @param component The component tree for which proxy views should be added.
     */
    protected final void addProxyViewsForTree(Component component) {
        Context context = getContext();
        TestProxy proxy = null;
        // Text components are checked first, so a text component with an id gets a proxy only
        // under flag 2. For other components an id takes precedence over a name. A component with
        // an id gets no proxy when flag 1 is clear, even if it is named.
        if (component instanceof Component.TextComponent) {
            if ((mComponentTypes & 2) != 0) {
                proxy = new ProxyTextView(context, component);
            }
        } else {
            if (component.getId() != -1) {
                if ((mComponentTypes & 1) != 0) {
                    proxy = new ProxyView(context, component);
                }
            } else if (component.getName() != null && component.getName().length() > 0) {
                if ((mComponentTypes & 4) != 0) {
                    proxy = new ProxyTextView(context, component);
                }
            } else if (mComponentTypes == -1) {
                proxy = new ProxyView(context, component);
            }
        }
        if (proxy != null) {
            View proxyView = (View) proxy;
            // The id is set before onAddedForComponent. For ProxyView and ProxyTextView,
            // setupProxyView sets it again.
            proxyView.setId(component.getId());
            proxy.onAddedForComponent(component);
            // Every proxy becomes a direct child of this root, so the tree structure is flattened.
            addView(proxyView);
        }
        
        // Children are visited even when their parent got no proxy.
        for (int i = 0, n = component.getNbrChildren(); i < n; i++) {
            addProxyViewsForTree(component.getChild(i));
        }
    }
    
    /**
     * Removes proxy views for a component and all its descendants in the hierarchy.
     * @param component The component tree for which proxy views should be removed.
     */
    protected final void removeProxyViewsForTree(Component component) {
        int nbrChildren = getChildCount();
        View proxyView = null;
        // Linear search by component identity. Only the first matching proxy is removed.
        for (int i = 0; i < nbrChildren; i++) {
            View child = getChildAt(i);
            if (!(child instanceof TestProxy)) {
                continue;
            }
            if (((TestProxy) child).getComponent() == component) {
                proxyView = child;
                break;
            }
        }
        
        if (proxyView != null) {
            ((TestProxy) proxyView).onRemovedForComponent(component);
            removeView(proxyView);
        }
        
        // Descendants are removed even when the component itself had no proxy.
        for (int i = 0, n = component.getNbrChildren(); i < n; i++) {
            removeProxyViewsForTree(component.getChild(i));
        }
    }
    
    @Override
    protected final void dispatchDraw(Canvas canvas) {
    }
    
    @Override
    public final void draw(Canvas canvas) {
    }
    
}
