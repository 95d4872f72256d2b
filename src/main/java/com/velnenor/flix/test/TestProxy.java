package com.velnenor.flix.test;

import com.velnenor.flix.components.Component;

/**
 * Proxy interface for bridging between the Android native views and the hierarchy of components in a
 * Flix scene.
 */
public interface TestProxy {
    
    /**
     * Notifies the proxy that it has been added for a component.
     * @param component The component for which the proxy has been added.
     */
    void onAddedForComponent(Component component);
    
    /**
     * Notifies the proxy that it has been removed for a component.
     * @param component The component for which the proxy has been removed.
     */
    void onRemovedForComponent(Component component);
    
    /**
     * Returns the component associated with this proxy.
     * @return The associated component.
     */
    Component getComponent();
    
}
