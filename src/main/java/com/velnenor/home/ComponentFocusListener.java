package com.velnenor.home;

import com.velnenor.flix.components.Component;

/**
 * A component told when one of its descendants gains keyboard focus.
 */
public interface ComponentFocusListener {

    /**
     * Called when a descendant gains keyboard focus.
     *
     * @param component The focused component.
     */
    void onComponentFocused(Component component);
}
