/*
 * Collects a weak reference to every component passed to addTo, so one modifier can serve several
 * components; each addition appends to the list, then calls onAddedTo.
 */
package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class MultiComponentModifier extends ComponentModifier {
    private WeakReference<Component> mTarget = null;
    List<WeakReference<Component>> mComponentRefs = new ArrayList<WeakReference<Component>>();

    public MultiComponentModifier() {
    }

    @Override
    public final void addTo(Component component) {
        mComponentRefs.add(new WeakReference<Component>(component));
        onAddedTo();
    }
}
