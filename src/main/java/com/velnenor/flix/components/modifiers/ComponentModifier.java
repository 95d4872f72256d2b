/*
 * Stores a weak reference to the component it is added to, then calls the subclass hook onAddedTo.
 */
package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;

public abstract class ComponentModifier {
    private WeakReference<Component> mComponent;

    public void addTo(Component component) {
        mComponent = new WeakReference<Component>(component);
        onAddedTo();
    }

    protected abstract void onAddedTo();
}
