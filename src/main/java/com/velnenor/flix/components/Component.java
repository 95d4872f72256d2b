package com.velnenor.flix.components;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.velnenor.flix.components.modifiers.ComponentModifier;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings.ComponentWarnings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <pre>
 * Base class for all scene components. A component represents a specific piece of content in the scene graph, which
 * can be added to a {@link Scene} in the form of a tree hierarchy. A component is responsible for both drawing its
 * specific content and drawing its child components. Sub-classes of this class override the {@link #onDraw(Canvas)},
 * {@link #onAddedTo()} and {@link #onRemovedFrom(Component)} methods.
 * </pre>
 */
@SuppressLint("WrongCall")
public class Component implements Iterable<Component> {

    protected float mX;
    protected float mY;
    protected float mZ;
    protected float mWidth;
    protected float mHeight;
    protected float mPivotX;
    protected float mPivotY;
    protected float mPivotZ;
    protected float mOrder;
    protected float mScalingX;
    protected float mScalingY;
    protected float mRotationX;
    protected float mRotationY;
    protected float mRotationZ;
    /**
     * mVisible is the effective visibility (its own flag and those of all ancestors), while
     * mSetToVisible is only the own flag.
     */
    protected boolean mVisible;
    protected boolean mSetToVisible;
    protected boolean mCullingEnabled;
    protected boolean mChildSortingEnabled;
    protected boolean mPreventLayoutMirroring;
    protected boolean mLayoutMirrored;
    protected boolean mRotated;
    protected boolean mScaled;
    /**
     * This is set by draw's culling test, or inherited from a culled ancestor.
     */
    protected boolean mCulled;
    protected ArrayList<Component> mChildren;
    protected Component mParent;
    protected Matrix mTransformMatrix;
    protected HashMap<Object, Object> mProperties;
    protected String mName = null;
    public ArrayList<ComponentModifier> mModifiers;
    protected int mId = -1;

    public Scene mScene;

    protected boolean mUserSetCullingArea;
    protected RectF mCullingArea;
    protected boolean mClippingEnabled;
    protected boolean mHighQuality;
    protected boolean mPreciseCulling;

    protected Paint mPaint;
    protected Paint mBackgroundPaint;
    protected float mDescendantAlpha;
    /**
     * When set, draw creates a new DrawingState for this subtree.
     */
    protected boolean mAffectsDrawingState;
    /**
     * This is true while there is no paint or the paint alpha is 0.
     */
    protected boolean mTransparent;

    protected RectF mPadding;
    protected RectF mInnerMargin;

    /**
     * This scratch array is reused by sortChildren, and all its slots are null between uses.
     */
    protected Component[] mSorted;
    protected boolean mKeepTransformMatrix;

    protected Camera mCamera3d;
    protected int mProjection;

    protected ComponentListeners mComponentListeners;
    protected ComponentIterator<Component> mFastIterator;

    protected int mDebugId;
    protected ComponentDebug mDebug;

    // Stored draw location
    protected int mDrawnLeft;
    protected int mDrawnTop;

    /**
     * Holds drawing state at the moment.
     */
    public static final class DrawingState {
        protected RectF mCullingArea;
        protected Camera mCamera3d;
        protected float mDescendantAlpha = 1f;
        /**
         * mNext is a single state object reused for every subtree one level deeper. Each
         * createFrom call rewrites it, so a state stays valid only until the next sibling calls
         * createFrom on the same parent state.
         */
        protected DrawingState mNext;
        protected Temps mTemps;

        /**
         * Create a drawing state.
         */
        public DrawingState() {
            // A root state owns the temporaries, and every state created from it shares them.
            mTemps = new Temps();
        }

        /**
         * Create a drawing state that shares temporary objects with another one.
         * @param temps Temporary objects to use in some calculations.
         */
        private DrawingState(Temps temps) {
            mTemps = temps;
        }

        /**
         * Update this drawing state with a component.
         * @param component Component to use for updating.
         * @return The updated version of this drawing state.
         */
        public final DrawingState createFrom(Component component) {
            // One state is allocated per depth and then reused on every frame, so drawing
            // allocates no states after the first frame.
            if (mNext == null) {
                mNext = new DrawingState(mTemps);
            }
            // The outermost camera wins. A camera already in the state is kept, and the
            // component's own camera is used only when none is inherited.
            mNext.mCamera3d = mCamera3d == null ? component.mCamera3d : mCamera3d;
            // The innermost culling area wins: the component's own area replaces the inherited
            // one.
            mNext.mCullingArea = component.mCullingArea == null ? mCullingArea : component.mCullingArea;
            // Descendant alpha multiplies down the tree. Example: 0.5 on an ancestor and 0.5 here
            // give 0.25.
            mNext.mDescendantAlpha = component.mDescendantAlpha * mDescendantAlpha;
            return mNext;
        }

        /**
         * Temporary variables used in matrix calculations.
         */
        protected static final class Temps {
            /**
             * These are scratch objects shared by the whole state chain. Each use finishes before
             * the next draw call takes them, and concatenating a matrix onto the canvas copies its
             * values.
             */
            protected Matrix mMatrix = new Matrix();
            protected RectF mRect = new RectF();

            /**
             * Create a DrawingState.Temps object that can be used for storing temporary objects
             * during drawing.
             */
            protected Temps() {
            }
        }
    }

    /**
     * Create a new component. Components can be added to the {@link Scene} with a hierarchical
     * relationship (a tree structure) which is referred to as the scene graph.
     * @param scene The scene to which this component will belong.
     */
    public Component(Scene scene) {
        mScene = scene;
        mPadding = new RectF();
        mSetToVisible = true;
        mVisible = true;
        // The default pivot is the center, so the position refers to the middle of the component.
        mPivotX = 0.5f;
        mPivotY = 0.5f;
        mScalingX = 1f;
        mScalingY = 1f;
        mDescendantAlpha = 1f;
        // The component stays transparent until a paint is set, so a plain component never draws
        // itself, only its children.
        mTransparent = true;
        // Integer.MIN_VALUE marks "never drawn" for hasBeenDrawn.
        mDrawnLeft = Integer.MIN_VALUE;
        mDrawnTop = Integer.MIN_VALUE;
        if (FlixConfiguration.isDebugEnabled()) {
            if (FlixConfiguration.isComponentUniqueIdEnabled()) {
                mDebugId = ComponentDebug.getNextDebugId();
            }
            if (FlixConfiguration.isComponentOriginTraceEnabled()) {
                if (mDebug == null) {
                    mDebug = new ComponentDebug(this);
                }
                // The Throwable records the construction stack, which toShortString uses to show
                // where the component was created.
                mDebug.mComponentOriginTrace = new Throwable();
            }
        }
    }

    /**
     * Get the scene to which the component belongs.
     * @return The scene.
     */
    public final Scene getScene() {
        return mScene;
    }

    /**
     * Set a readable name for this component.
     * @param name A name describing this component.
     * @param <T> A subclass of Component.
     * @return This component (for chaining).
     * @see #findByName(String)
     */
    public final <T extends Component> T setName(String name) {
        // Change listeners are notified only when some are registered, and the value is set first
        // so they read the new one.
        mName = name;
        // Notify listeners about change (if there are any).
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyNameChanged();
        }
        return (T)this;
    }

    /**
     * Get this component's readable name.
     * @return The name of this component. If no name was set in the {@link #setName(String)}
     * method, null is returned.
     * @see #setName(String)
     */
    public final String getName() {
        return mName;
    }

    /**
     * Set an id to identify this component.
     * @param id An id.
     * @param <T> A subclass of Component.
     * @return This component (for chaining).
     * @see #findById(int)
     */
    public final <T extends Component> T setId(int id) {
        // -1 is also the unset value, and findById never matches it.
        mId = id;
        // Notify listeners about change (if there are any).
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyIdChanged(id);
        }
        return (T)this;
    }

    /**
     * Get this component's id.
     * @return This component's id. If no id was set in the {@link #setId(int)} method, -1 is
     * returned.
     * @see #setId(int)
     */
    public final int getId() {
        return mId;
    }

    /**
     * Set an internal property. The value can be retrieved by the {@link #getProperty(Object)}
     * method. A value stored as a {@link WeakReference} is dereferenced when it is read.
     * @param key The key to which the value should be associated.
     * @param value The value to be set, which can be read by the <code>getProperty</code> methods.
     * @see #removeProperty(Object)
     * @see #getProperty(Object)
     * @see #getProperty(Object, Object)
     * @see #setProperty(Object)
     * @see #hasProperty(Object)
     */
    public final void setProperty(Object key, Object value) {
        if (mProperties == null) {
            mProperties = new HashMap<Object, Object>();
        }
        // A WeakReference value is dereferenced on read, so it can turn into null once it is
        // cleared, while hasProperty still returns true.
        mProperties.put(key, value);
        // Notify listeners about change (if there are any).
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyPropertySet();
        }
    }

    /**
     * Set a property without a value.
     * @param key The key to which the "no" value should be associated.
     * @see #setProperty(Object, Object)
     * @see #getProperty(Object)
     * @see #getProperty(Object, Object)
     * @see #hasProperty(Object)
     * @see #removeProperty(Object)
     */
    public final void setProperty(Object key) {
        // This stores null, so hasProperty becomes true while getProperty still returns null.
        setProperty(key, null);
    }

    /**
     * Get an internal property.
     * @param <T> The type of the value.
     * @param key The key to which the wanted value is associated.
     * @return The value, or null if not found or if the value is set to null.
     * @see #setProperty(Object, Object)
     * @see #removeProperty(Object)
     * @see #getProperty(Object, Object)
     * @see #hasProperty(Object)
     */
    public final <T> T getProperty(Object key) {
        if (mProperties != null) {
            // A reference whose referent was collected reads as null, the same as a missing key.
            return (T)getRefValue(mProperties.get(key));
        }
        return null;
    }

    /**
     * Get an internal property with a specified default value.
     * @param <T> The type of the value.
     * @param key The key to which the requested value is associated.
     * @param defaultValue A default value to return if there is no value for the key.
     * @return An internal property.
     * @see #setProperty(Object, Object)
     * @see #setProperty(Object)
     * @see #removeProperty(Object)
     * @see #getProperty(Object)
     * @see #hasProperty(Object)
     */
    public final <T> T getProperty(Object key, T defaultValue) {
        // The default is used only when the key is absent. A key stored with null or a cleared
        // reference returns null. Example: after setProperty("k"), getProperty("k", 5) returns
        // null.
        if (mProperties != null && mProperties.containsKey(key)) {
            return (T)getProperty(key);
        }
        return defaultValue;
    }

    /**
     * @param key The key to which the wanted value is associated.
     * @return Returns true if the internal properties contains the entry.
     * @see #setProperty(Object, Object)
     * @see #getProperty(Object)
     * @see #getProperty(Object, Object)
     * @see #removeProperty(Object)
     */
    public final boolean hasProperty(Object key) {
        return mProperties != null && mProperties.containsKey(key);
    }

    /**
     * Removes a key, value pair that is currently in the component properties.
     * @param <T> The type of the value.
     * @param key The key associated with the value to be removed.
     * @return The removed value, or null if there was none.
     * @see #setProperty(Object, Object)
     * @see #getProperty(Object)
     * @see #getProperty(Object, Object)
     * @see #hasProperty(Object)
     * @see #setProperty(Object)
     */
    public final <T> T removeProperty(Object key) {
        // Remove the element from the map if it was present there.
        if (mProperties != null && mProperties.containsKey(key)) {
            // Listeners are notified only when the key existed. The cast is unchecked, so a wrong
            // T fails at the caller.
            T obj = (T)getRefValue(mProperties.remove(key));
            // Notify listeners about change (if there are any).
            if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                mComponentListeners.notifyPropertyRemoved();
            }
            return obj;
        }
        // There was no element with this key.
        return null;
    }

    /**
     * Dereference values associated with weak references.
     * @param value Object to dereference.
     * @return The value of the reference or null if value is empty, or the original object if the
     * object is something else than a WeakReference.
     */
    private static Object getRefValue(final Object value) {
        if (value instanceof WeakReference<?>) {
            return ((WeakReference<?>)value).get();
        }
        return value;
    }

    /**
     * Add a (child) component as a descendant of this component, positioned directly before another
     * component.
     * @param before An existing child which the new component is added before.
     * @param component The component to add as a child.
     * @throws IllegalArgumentException if before is null.
     * @throws IllegalStateException if before is not a child.
     */
    public final void addChildBefore(Component before, Component component) {
        // Component itself does not override equals, so for it indexOf matches by identity.
        if (before != null) {
            int index = -1;
            if (mChildren != null) {
                index = mChildren.indexOf(before);
            }
            if (index != -1) {
                addChildAt(index, component);
                return;
            }
            throw new IllegalStateException("Component 'before' is not a child. Before: "
                                            + before.toShortString() + ". " + print());
        }
        throw new IllegalArgumentException("Component 'before' must not be null." + print());
    }

    /**
     * Add a (child) component as a descendant of this component, positioned directly after another
     * component.
     * @param after An existing child which the new component is added after.
     * @param component The component to add as a child.
     * @throws IllegalArgumentException if after is null.
     * @throws IllegalStateException if after is not a child.
     */
    public final void addChildAfter(Component after, Component component) {
        if (after != null) {
            int index = -1;
            if (mChildren != null) {
                index = mChildren.indexOf(after);
            }
            if (index != -1) {
                // index + 1 may equal the size, in which case the component is appended.
                addChildAt(index + 1, component);
                return;
            }
            throw new IllegalStateException("Component 'after' is not a child. After: "
                                            + after.toShortString() + ". " + print());
        }
        throw new IllegalArgumentException("Component 'after' must not be null. " + print());
    }

    /**
     * Add a (child) component as a descendant of this component, inserted at a given index. The
     * added child component is the one at this index after the operation. The added component must
     * not have a parent when this method is called.
     * @param index Index at which the new component is inserted.
     * @param component The component to add as a child.
     * @see #addChild(Component)
     */
    public void addChildAt(int index, Component component) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalHierarchyModification(this);
        }
        if (component == null) {
            throw new IllegalArgumentException("Cannot add a null child. " + print());
        } else if (component == this) {
            throw new IllegalStateException("Cannot add a component to itself. "
                    + component.print());
        } else if (component.mParent != null) {
            throw new IllegalStateException("Component already has a parent. " + component.print());
        }
        if (mChildren == null) {
            // The list is created lazily with a small capacity. After clear() it is null again.
            mChildren = new ArrayList<Component>(6);
        }
        // ArrayList.add accepts indices 0 through size. Outside that range it throws
        // IndexOutOfBoundsException before childAdded, so nothing changes.
        mChildren.add(index, component);
        childAdded(component);
    }

    /**
     * Add a (child) component as a descendant of this component. The added component is the last
     * component at its hierarchy level. The added component must not have a parent when
     * this method is called.
     * @param component The component to add as a child.
     * @see #addChildAt(int, Component)
     */
    public void addChild(Component component) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalHierarchyModification(this);
        }
        if (component == null) {
            throw new IllegalArgumentException("Cannot add a null child. " + print());
        } else if (component == this) {
            throw new IllegalStateException("Cannot add a component to itself. "
                    + component.print());
        } else if (component.mParent != null) {
            throw new IllegalStateException("Component already has a parent. " + component.print());
        }
        if (mChildren == null) {
            mChildren = new ArrayList<Component>(6);
        }
        mChildren.add(component);
        childAdded(component);
    }

    /**
     * Remove a (child) component from this component, as it is also removed from the scene graph.
     * An IndexOutOfBoundsException is thrown if the given index is negative or is greater than or
     * equal to the current number of children. An IllegalStateException is thrown if this
     * component does not have any children.
     * @param index Index of the component to be removed.
     * @return The removed component.
     * @see #removeFromScene()
     */
    public Component removeChildAt(int index) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalHierarchyModification(this);
        }
        // IllegalStateException is thrown only when the child list was never created or was
        // cleared. An empty list left behind by removals gives ArrayList's
        // IndexOutOfBoundsException instead.
        assertHasChildren();
        Component component = mChildren.remove(index);
        childRemoved(component);
        return component;
    }

    /**
     * Remove a child component from this component.
     * @param component The child component to be removed from the scene graph.
     * @return The index of the removed child component, or -1 if the component was not removed.
     * @see #removeFromScene()
     */
    public final int removeChild(Component component) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalHierarchyModification(this);
        }
        if (mChildren != null && component != null) {
            // The former index is returned, so a caller can reinsert a component at the same
            // place.
            int index = mChildren.indexOf(component);
            if (index != -1) {
                mChildren.remove(index);
                childRemoved(component);
                return index;
            }
        }
        return -1;
    }

    /**
     * Replace a component with a new child component.
     * @param component Component to remove.
     * @param with Component to replace the old one.
     * @return True if a component was replaced by the new component.
     */
    public final boolean replaceChild(Component component, Component with) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalHierarchyModification(this);
        }
        if (mChildren != null) {
            int index = mChildren.indexOf(component);
            if (index != -1) {
                replaceChildAt(index, with);
                return true;
            }
        }
        return false;
    }

    /**
     * Replace a child component at a certain index with a new component.
     * @param index Index of the component to be replaced.
     * @param component Replacing component.
     * @return The old component.
     */
    public Component replaceChildAt(int index, Component component) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalHierarchyModification(this);
        }
        assertHasChildren();
        // The new component takes the old one's index. The old one is detached and its removal
        // reported before the new one is attached.
        Component old = mChildren.set(index, component);
        childRemoved(old);
        childAdded(component);
        return old;
    }

    /**
     * Clear this component's children.
     * @see #clearAllDescendants()
     */
    public void clear() {
        clear(false, false);
    }

    /**
     * Remove all components in the descendant hierarchy of this component.
     * @see #clear()
     */
    public final void clearAllDescendants() {
        clear(true, false);
    }

    /**
     * Remove (or "clear") components.
     * @param recursive If recursively, all descendants should be removed.
     * @param clearScene If the scene reference of the removed components should be cleared.
     */
    private void clear(boolean recursive, boolean clearScene) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalHierarchyModification(this);
        }
        if (mChildren != null) {
            // Iterating backwards means each remove takes the last element, with no shifting and
            // stable indices. Each child is detached, with listeners and onRemovedFrom, before its
            // own subtree is cleared.
            for (int i = mChildren.size() - 1; i >= 0; i--) {
                final Component component = mChildren.remove(i);
                childRemoved(component);
                if (clearScene) {
                    component.mScene = null;
                }
                if (recursive) {
                    component.clear(true, clearScene);
                }
            }
            // Once the list is null, getChild and removeChildAt throw IllegalStateException until
            // a child is added again.
            mChildren = null;
        }
    }

    /**
     * Remove this component from its parent.
     * @return True if the component was removed, and false if it has no parent.
     */
    public final boolean removeFromScene() {
        if (mParent != null) {
            // This removes the component from its parent, not from the scene root. The component
            // keeps its own children.
            mParent.removeChild(this);
            return true;
        }
        return false;
    }

    /**
     * When a Component is added to another Component these methods are called on it.
     * @param component The component that was added.
     */
    private void childAdded(Component component) {
        // mParent is set first because updateVisibility and updateCulling read the new parent's
        // state. onAddedTo runs after both, so it sees the final visibility and culling.
        component.mParent = this;
        component.updateVisibility();
        component.updateCulling();
        component.onAddedTo();
        // Hierarchy listeners are notified from this component up to the root, nearest first. The
        // added component's own listeners are not part of this walk.
        Component parent = this;
        // Dispatch changes to hierarchy listeners.
        do {
            if (parent.mComponentListeners != null && parent.mComponentListeners
                    .mNbrHierarchyChangeListeners != 0) {
                parent.mComponentListeners.notifyComponentAdded(component);
            }
            if (parent.mParent != null) {
                parent = parent.mParent;
            } else {
                break;
            }
        } while (true);
    }

    /**
     * When a Component is removed from another Component these methods are called on it.
     * @param component The component that was removed.
     */
    private void childRemoved(Component component) {
        // mParent is cleared before onRemovedFrom, so the callback sees the component detached and
        // receives the former parent as an argument. After removal, the component is visible if
        // its own flag is set, and it is not culled.
        component.mParent = null;
        component.updateVisibility();
        component.updateCulling();
        component.onRemovedFrom(this);
        // The walk starts at the former parent, so every ancestor that lost the component is
        // notified.
        Component parent = this;
        // Dispatch changes to listeners.
        do {
            if (parent.mComponentListeners != null && parent.mComponentListeners
                    .mNbrHierarchyChangeListeners != 0) {
                parent.mComponentListeners.notifyComponentRemoved(component);
            }
            if (parent.mParent != null) {
                parent = parent.mParent;
            } else {
                break;
            }
        } while (true);
    }

    /**
     * Get a specific child by index.
     * @param index The index of the component to retrieve.
     * @return The child.
     */
    public Component getChild(int index) {
        // This throws IllegalStateException only when the list is null. An out-of-range index
        // gives ArrayList's IndexOutOfBoundsException.
        assertHasChildren();
        return mChildren.get(index);
    }

    /**
     * Get the index position of this component compared to its siblings.
     * @return The index of the component, or -1 if it has no
     * parent.
     */
    public final int getIndexInParent() {
        if (mParent != null && mParent.mChildren != null) {
            return mParent.mChildren.indexOf(this);
        }
        return -1;
    }

    /**
     * Find a descendant with the specified name. The immediate children are searched first, then
     * the children's descendants.
     * @param name The component name to look for.
     * @param <T> Determines return class type.
     * @return The found component or null.
     * @see #setName(String)
     */
    @SuppressWarnings("unchecked")
    public final <T extends Component> T findByName(String name) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.usingFindInBackgroundThread(this);
        }
        if (name != null) {
            // Each level checks all of its direct children before going deeper. After that, the
            // first child's whole subtree is searched before the second's, so a deep match under
            // the first child wins over a grandchild of the second. This component itself is never
            // matched, and a null name returns null.
            int nbr = mChildren != null ? mChildren.size() : 0;
            // First search the immediate children.
            for (int i = 0; i < nbr; i++) {
                Component descendant = mChildren.get(i);
                String n = descendant.mName;
                if (name.equals(n)) {
                    // Found a component.
                    return (T)descendant;
                }
            }
            // Search the children recursively, depth-first.
            for (int i = 0; i < nbr; i++) {
                Component descendant = mChildren.get(i).findByName(name);
                if (descendant != null) {
                    // Found a component.
                    return (T)descendant;
                }
            }
            // No such component exists among the descendants.
            return null;
        }
        return null;
    }

    /**
     * Find a component based on its id. If it is not found, null is returned. Otherwise the
     * component is returned.
     * @param id The wanted id.
     * @param <T> A subclass of Component.
     * @return A found component, or else null.
     */
    @SuppressWarnings("unchecked")
    public final <T extends Component> T findById(int id) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.usingFindInBackgroundThread(this);
        }
        // -1 is the unset id and is never searched, so components without an id cannot match.
        if (id != -1) {
            int nbr = mChildren != null ? mChildren.size() : 0;
            // First search the immediate children.
            for (int i = 0; i < nbr; i++) {
                Component descendant = mChildren.get(i);
                int thisId = descendant.mId;
                if (id == thisId) {
                    // Found a component.
                    return (T)descendant;
                }
            }
            // Search the children recursively, depth-first.
            for (int i = 0; i < nbr; i++) {
                Component descendant = mChildren.get(i).findById(id);
                if (descendant != null) {
                    // Found a component.
                    return (T)descendant;
                }
            }
            // No such component exists among the descendants.
            return null;
        }
        return null;
    }

    /**
     * Check if the component has any children. (That is, if the number of children is non-zero.)
     * @return True if the component has any children.
     */
    public final boolean hasChildren() {
        return mChildren != null && !mChildren.isEmpty();
    }

    /**
     * Get the number of children that this component has.
     * @return Number of children.
     */
    public final int getNbrChildren() {
        return mChildren != null ? mChildren.size() : 0;
    }

    /**
     * Get the parent component that this component is a child of.
     * @return The parent component.
     */
    public final Component getParent() {
        return mParent;
    }

    /**
     * Get the children sorted by their order value (see {@link #setOrder(float)}), lowest order
     * first. The children are sorted on each call.
     * @return Children in the sorting order, or null if this component has no children.
     */
    public final List<Component> getChildrenSorted() {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        if (mChildren != null) {
            // Sort the array of children.
            sortChildren();
            // The returned list is a fresh copy, and the shared array is cleared afterwards.
            // Changing the list does not affect the children.
            Component[] sortedComps = mSorted;
            int nbr = mChildren.size();
            List<Component> sortedChildren = new ArrayList<Component>(nbr);
            // Copy the sorted components (the array positions that will be used).
            for (int i = 0; i < nbr; i++) {
                sortedChildren.add(sortedComps[i]);
            }
            // Clear the sorted array.
            Arrays.fill(mSorted, null);
            return sortedChildren;
        }
        return null;
    }

    /**
     * @param descendant The descendant component to check.
     * @return Returns true if the given component is a child of this component. Otherwise false.
     */
    public final boolean hasChild(Component descendant) {
        // Only direct children count. The argument must not be null.
        return descendant.mParent == this;
    }

    /**
     * The component is part of a component hierarchy that may not belong to a scene. This method
     * checks if its Scene object is one of its ancestors.
     * @return True if this component's scene is one of its ancestors.
     */
    public final boolean isAddedToScene() {
        // The search starts at the parent, so the scene itself returns false. A component in a
        // detached subtree also returns false, even though mScene is set.
        Component parent = mParent;
        while (parent != null) {
            if (parent == mScene) {
                return true;
            }
            parent = parent.mParent;
        }
        return false;
    }

    /*
     * POSITION METHODS
     */

    /**
     * Set this component's local position (measured relative to its parent) in three dimensions.
     * The position is where the pivot point of this component is placed.
     * @param x Position along the x axis. Positive values are to the right.
     * @param y Position along the y axis. Positive values are further down.
     * @param z Position along the z axis.
     */
    public final void setPosition(float x, float y, float z) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, x, y, z);
        }
        mX = x;
        mY = y;
        mZ = z;
    }

    /**
     * Set this component's local position in the xy plane (measured relative to its parent). The
     * position is where the pivot point of this component is placed.
     * @param x X position in pixels.
     * @param y Y position in pixels.
     */
    public void setPosition(float x, float y) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, x, y);
        }
        mX = x;
        mY = y;
    }

    /**
     * Set this component's local position in the xy plane (measured relative to its parent), so
     * that a given point of the component is placed at the given position. The {@code pivotX}
     * and {@code pivotY} tell what point of the component the {@code x} and {@code y}
     * coordinates refer to.
     * @param x X position to place the given point of the component.
     * @param y Y position to place the given point of the component.
     * @param pivotX X position fraction of the point, for example, use 0.5f for the center of
     * the component.
     * @param pivotY Y position fraction of the point, for example, use 0.5f for the center of
     * the component.
     */
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, x, y);
        }
        // Example: width 100 including padding, pivot 0.5, x 10 and pivotX 0 give mX = 10 - (0 -
        // 0.5) * 100 = 60, which puts the left edge at 10.
        mX = x - (pivotX - mPivotX) * getWidth();
        mY = y - (pivotY - mPivotY) * getHeight();
    }

    /**
     * Set the position so that the center of this component's inner area (the size excluding
     * inner margins) is placed at the given point.
     * @param x X position to place the inner center of the component.
     * @param y Y position to place the inner center of the component.
     * @see #getPointX(float, int)
     */
    public final void setInnerPosition(float x, float y) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, x, y);
        }
        // Example: pivot 0 and an inner width of 80 give mX = 100 - 0.5 * 80 = 60 for x 100. With
        // a 0.5 pivot the position is used unchanged.
        mX = x - (0.5f - mPivotX) * getInnerWidth();
        mY = y - (0.5f - mPivotY) * getHeight(2);
    }

    /**
     * Set this component's x position.
     * @param x The new x position.
     */
    public void setX(float x) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValue(this, x);
        }
        mX = x;
    }

    /**
     * Set this component's y position.
     * @param y The new y position.
     */
    public void setY(float y) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValue(this, y);
        }
        mY = y;
    }

    /**
     * Set this component's position on the z axis.
     * @param z The new z position.
     * @see #setCameraProjection(int)
     */
    public void setZ(float z) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValue(this, z);
        }
        mZ = z;
    }

    /**
     * Move this component's position relative to its current position.
     * @param x X coordinate to move, relative to its current position.
     * @param y Y coordinate to move, relative to its current position.
     */
    public void move(float x, float y) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, x, y);
        }
        mX += x;
        mY += y;
    }

    /**
     * Move this component's position relative to its current position on the z axis.
     * @param z Amount of translation in the z direction.
     */
    public void moveZ(float z) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValue(this, z);
        }
        mZ += z;
    }

    /**
     * Move all children, and do it relative to their current positions.
     * @param x The x-move in pixels to perform for each child.
     * @param y The y-move in pixels to perform for each child.
     * @see #move(float, float)
     */
    public final void moveChildren(float x, float y) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, x, y);
        }
        int nbr = mChildren != null ? mChildren.size() : 0;
        // Each direct child moves through move(), which subclasses may override. Grandchildren
        // follow because their positions are relative to their parents.
        for (int i = 0; i < nbr; i++) {
            Component component = mChildren.get(i);
            component.move(x, y);
        }
    }

    /**
     * Move all children, and do it relative to their current positions.
     * @param z Amount to move along the z axis.
     */
    public final void moveChildrenZ(float z) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValue(this, z);
        }
        int nbr = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbr; i++) {
            Component component = mChildren.get(i);
            component.moveZ(z);
        }
    }

    /**
     * @return The x position.
     */
    public final float getX() {
        return mX;
    }

    /**
     * @return The y position.
     */
    public final float getY() {
        return mY;
    }

    /**
     * @return The z position.
     */
    public final float getZ() {
        return mZ;
    }

    /**
     * Get the horizontal offset in pixels from the pivot point to a point given as a fraction of
     * the width, where 0 is the left edge and 1 is the right edge.
     * @param x Fractional x position of the point.
     * @return The offset in pixels.
     * @see #getPointY(float)
     * @see #getPointX(float, int)
     */
    public final float getPointX(float x) {
        // Example: width 100 and pivot 0.5 give -50 for x 0 and 50 for x 1. The width includes
        // padding.
        return (x - mPivotX) * getWidth();
    }

    /**
     * Get the vertical offset in pixels from the pivot point to a point given as a fraction of
     * the height, where 0 is the top edge and 1 is the bottom edge.
     * @param y Fractional y position of the point.
     * @return The offset in pixels.
     * @see #getPointX(float)
     * @see #getPointY(float, int)
     */

    public final float getPointY(float y) {
        return (y - mPivotY) * getHeight();
    }

    /**
     * Get the horizontal offset in pixels from the pivot point to a point given as a fraction of
     * an area of the component. With space 1 the area is the size inside the padding, and with
     * space 2 it is the size inside both padding and inner margins. Other values give the same
     * result as {@link #getPointX(float)}.
     * @param x Fractional x position of the point within the area.
     * @param space 1 or 2, see above.
     * @return The offset in pixels.
     */
    public final float getPointX(float x, int space) {
        // Example: mWidth 100, paddings 10 and pivot 0.5 give a relativePivot of -60. With space
        // 1, x 0 gives -50 and x 1 gives 50. With space 2 and margins of 5, the inner width is 90,
        // and x 0 gives -45 while x 1 gives 45. The margin rect is created on first use.
        float relativePivot = -mPivotX * getWidth();
        if (space == 2) {
            return relativePivot + mPadding.left + getInnerMargin().left + x * getInnerWidth();
        } else if (space == 1) {
            return relativePivot + mPadding.left + x * mWidth;
        }
        return getPointX(x);
    }

    /**
     * Get the vertical offset in pixels from the pivot point to a point given as a fraction of
     * an area of the component. With space 1 the area is the size inside the padding, and with
     * space 2 it is the size inside both padding and inner margins. Other values give the same
     * result as {@link #getPointY(float)}.
     * @param y Fractional y position of the point within the area.
     * @param space 1 or 2, see above.
     * @return The offset in pixels.
     */
    public final float getPointY(float y, int space) {
        float relativePivot = -mPivotY * getHeight();
        if (space == 2) {
            return relativePivot + mPadding.top + getInnerMargin().top + y * getHeight(2);
        } else if (space == 1) {
            return relativePivot + mPadding.top + y * mHeight;
        }
        return getPointY(y);
    }

    /**
     * Set the world z position simply by translating this component's z position by the difference
     * between the current and desired world z positions.
     * @param z Desired world position.
     */
    public final void setWorldZ(float z) {
        // Only this component's z changes. Example: ancestors summing to 30 and mZ 5 give a world
        // z of 35, and setWorldZ(50) sets mZ to 20.
        setZ(z - (getWorldZ() - mZ));
    }

    /*
     * SIZE METHODS
     */

    /**
     * Set the size of this component (width and height), measured in pixels and excluding the
     * padding.
     * @param width Width in pixels.
     * @param height Height in pixels.
     * @see #setSizeToChildren()
     */
    public void setSize(float width, float height) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, width, height);
        }
        // Listeners fire only on a real change, and a NaN size always counts as a change. The size
        // excludes padding, which getWidth and getHeight add.
        if (width != mWidth || height != mHeight) {
            mWidth = width;
            mHeight = height;
            // Notify bound change listeners.
            if (mComponentListeners != null && mComponentListeners.mNbrBoundsChangeListeners != 0) {
                mComponentListeners.notifySizeChanged(width, height);
            }
        }
    }

    /**
     * Set the width of this component in pixels.
     * @param width Width in pixels.
     */
    public final void setWidth(float width) {
        setSize(width, mHeight);
    }

    /**
     * Set the height of this component in pixels.
     * @param height Height in pixels.
     */
    public final void setHeight(float height) {
        setSize(mWidth, height);
    }

    /**
     * Set the size of this component to the size of its child bounds.
     */
    public final void setSizeToChildren() {
        if (hasChildren()) {
            // Only the width and height of the bounds are used. The position is unchanged, even
            // when the children are not centered on the pivot.
            RectF bounds = measureBounds();
            setSize(bounds.width(), bounds.height());
        } else {
            setSize(0f, 0f);
        }
    }

    /**
     * Set the size of this component's width and height to the size of the supplied component,
     * measured in pixels.
     * @param other Another component.
     */
    public final void setSizeTo(Component other) {
        setSizeTo(other, false);
    }

    /**
     * Set the size of this component's width and height to the size of the supplied component,
     * measured in pixels.
     * @param other Another component.
     * @param copyMargins Copy margins as well, padding and inner margin.
     */
    public final void setSizeTo(Component other, boolean copyMargins) {
        if (other != null) {
            setSize(other.getWidth(), other.getHeight());
            if (copyMargins) {
                setInnerMargin(other.getInnerMargin());
                RectF rect = other.mPadding;
                if (FlixConfiguration.isDebugEnabled()) {
                    ComponentWarnings.assertLegalAccess(this);
                    ComponentWarnings
                            .assertLegalValues(this, rect.left, rect.top, rect.right, rect.bottom);
                }
                // The values are copied, so later changes to the other component's padding do not
                // follow.
                mPadding.set(other.mPadding);
            }
        } else {
            throw new IllegalStateException("Trying to set size to null component." + print());
        }
    }

    /**
     * Change the size of the component so it fits best inside the given width and height. It
     * changes both width and height with the same effective factor.
     * @param width The width to try to fit inside.
     * @param height The height to try to fit inside.
     * @param cover True to cover the given area (largest scaling factor), false to fit inside it
     * (smallest scaling factor).
     */
    public void setSizeToFit(float width, float height, boolean cover) {
        // Example: 200 by 100 fitted into 100 by 100 scales by min(0.5, 1) to 100 by 50. With
        // cover it scales by 1 and stays 200 by 100.
        if (mWidth > 0 && mHeight > 0) {
            float scaleX = width / mWidth;
            float scaleY = height / mHeight;
            float scale;

            if (cover) {
                scale = Math.max(scaleX, scaleY);
            } else {
                scale = Math.min(scaleX, scaleY);
            }

            // Prevent invalid scaling.
            if (scale < 0f || Float.isInfinite(scale) || Float.isNaN(scale)) {
                // A negative, infinite or NaN scale leaves the size unchanged.
                return;
            }

            setSize(mWidth * scale, mHeight * scale);
            return;
        } else if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.setSizeToFitInvalid(this);
        }

        // The component has width and/or height zero, so there would be
        // no change by resizing. Set a square size instead.
        float sizeX = Math.min(width, height);
        // A zero or negative size falls back to a square with the smaller target side. Example: a
        // 300 by 200 target gives 200 by 200.
        float sizeY = Math.min(width, height);

        setSize(sizeX, sizeY);
    }

    /**
     * @return The width of this component including padding.
     * @see #getHeight()
     * @see #getHeight(int)
     * @see #getInnerWidth()
     */
    public final float getWidth() {
        return mWidth + mPadding.left + mPadding.right;
    }

    /**
     * @param layoutFlag 1 for the height excluding padding, and 2 for the height excluding padding
     * and inner margins. Other values give the same result as {@link #getHeight()}.
     * @return The height of this component.
     * @see #getHeight()
     * @see #getInnerWidth()
     */
    public final float getHeight(int layoutFlag) {
        if (layoutFlag == 1) {
            return mHeight;
        }
        if (layoutFlag == 2) {
            RectF margin = getInnerMargin();
            return mHeight - margin.top - margin.bottom;
        }
        return getHeight();
    }

    /**
     * @return The height of this component including padding.
     * @see #getHeight(int)
     * @see #getWidth()
     * @see #getInnerWidth()
     */
    public final float getHeight() {
        return mHeight + mPadding.top + mPadding.bottom;
    }

    /**
     * @return The width of this component excluding padding and inner margins.
     * @see #getHeight(int)
     * @see #getWidth()
     * @see #getHeight()
     */
    public final float getInnerWidth() {
        RectF margin = getInnerMargin();
        return mWidth - margin.left - margin.right;
    }

    /**
     * @return The width of the component's scaled size.
     * @see #getScalingX()
     */
    private float getTransformedWidth() {
        return getWidth() * mScalingX;
    }

    /**
     * @return The height of the component's scaled size.
     * @see #getScalingY()
     */
    private float getTransformedHeight() {
        return getHeight() * mScalingY;
    }

    /*
     * VISIBILITY METHODS
     */

    /**
     * Set if this component is visible (not visible components are not shown on the screen).
     * To make a component invisible but still be drawn use {@link #setAlpha(float)}.
     * @param visible If this component should be visible or not. Set to false to make it invisible.
     * @see #isSetToVisible()
     */
    public final void setVisible(boolean visible) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        // Only a change of the own flag has an effect. The effective visibility also depends on
        // the parent.
        if (visible != mSetToVisible) {
            mSetToVisible = visible;
            updateVisibility();
        }
    }

    /**
     * @return {@code true} if the component has been set to visible.
     * @see #setVisible(boolean)
     * @see #isVisible()
     */
    public final boolean isSetToVisible() {
        return mSetToVisible;
    }

    /**
     * @return {@code true} if the component and all its ancestors are set to visible.
     * @see #isSetToVisible()
     */
    public final boolean isVisible() {
        return mVisible;
    }

    /**
     * Update the visibility. The component is visible if it is set to visible and its parent,
     * if there is one, is visible.
     */
    private void updateVisibility() {
        // The component is visible only when its own flag and its parent's effective visibility
        // are both true. A detached component follows its own flag.
        final boolean visibility = mParent != null ? mSetToVisible && mParent.mVisible
                : mSetToVisible;
        if (visibility != mVisible) {
            visibilityChanged(visibility);
        }
    }

    /**
     * Called when the visibility of this component changes.
     * @param visible If the visibility is visible (true) or invisible (false).
     */
    public void visibilityChanged(boolean visible) {
        // Overrides must keep storing mVisible and recursing, since children compare against it.
        // The recursion stops at children whose effective visibility does not change, such as
        // those set to invisible.
        mVisible = visible;
        // Notify the visibility change listeners.
        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            mComponentListeners.notifyVisibilityChanged(visible);
        }
        int nbr = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbr; i++) {
            Component child = mChildren.get(i);
            final boolean childVisibility = visible && child.mSetToVisible;
            if (childVisibility != child.mVisible) {
                child.visibilityChanged(childVisibility);
            }
        }
    }

    /*
     * DRAWING METHODS
     */

    /**
     * <pre>
     * Set the component order within the sibling range. The order value sorts
     * the draw order of components when sorting is enabled in the parent.
     * If not, the drawing order follows the order in the list of children.
     *
     * This only sets the order value and does not enable sorting. Use
     * {@link #setSortingEnabled(boolean)} in the parent to enable sorting.
     * Siblings with the same order value are drawn in the order of the list of children.
     * </pre>
     * @param order An order value for this component.
     */
    public final void setOrder(float order) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        // A sorting parent reads the order on each draw, so nothing is re-sorted here.
        mOrder = order;
        // Notify change listeners.
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyOrderSet();
        }
    }

    /**
     * Enable sorting of this component's children by their order value before drawing. By
     * default, sorting is not enabled which means that children are drawn in the order of the
     * list of children.
     * @param enabled True to sort children based on their order, and false to draw them in the
     * order of the list of children.
     * @see #setOrder(float)
     */
    public final void setSortingEnabled(boolean enabled) {
        mChildSortingEnabled = enabled;
    }

    /**
     * Enable culling of this component. A culled component is outside the current culling area,
     * and then neither it nor its children are drawn, so its {@link #onDraw(Canvas)} method is not
     * called.
     * @param enabled Set to true to enable culling, and to false to disable culling.
     * @see #setCullDescendants()
     */
    public void setCullingEnabled(boolean enabled) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        // The change takes effect on the next draw. A component that is already culled keeps being
        // tested until it overlaps the area again.
        mCullingEnabled = enabled;
    }

    /**
     * Causes components in the hierarchy of this component that have culling enabled to be culled
     * if they don't intersect with this component's drawn bounds.
     */
    public void setCullDescendants() {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        if (mCullingArea == null) {
            // The area starts empty. Because it is not user set, draw fills it with this
            // component's drawn content rectangle on every frame.
            mCullingArea = new RectF();
        }
        mAffectsDrawingState = true;
    }

    /**
     * Set the culling area to use when testing for inside-outside operations. Components with
     * culling enabled in this hierarchy that are outside this area are not drawn. The coordinates
     * are the same as those of {@link #getDrawnLeft()} and {@link #getDrawnTop()}.
     * @param left The left coordinate of the culling area.
     * @param top The top coordinate of the culling area.
     * @param right The right coordinate of the culling area.
     * @param bottom The bottom coordinate of the culling area.
     */
    public final void setCullingArea(float left, float top, float right, float bottom) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        // The user-set flag stops draw from overwriting the area with the drawn rectangle. The
        // coordinates use the same system as the drawn location, which ignores scaling and
        // rotation.
        mUserSetCullingArea = true;
        if (mCullingArea == null) {
            mCullingArea = new RectF();
        }
        mCullingArea.set(left, top, right, bottom);
        mAffectsDrawingState = true;
    }

    /**
     * @return True if culled.
     */
    public final boolean isCulled() {
        return mCulled;
    }

    /**
     * Set clipping to true to draw the component and its children only within the component's
     * own rectangle. Clipping is not supported for components drawn with a 3D camera.
     * @param clipping Set to true to enable clipping.
     */
    public void setClippingEnabled(boolean clipping) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        if (clipping) {
            // The translation-only draw path applies clipping only together with drawSelf, which
            // needs a paint or a kept matrix, so a paint is created here.
            prepareForDrawing();
        }
        mClippingEnabled = clipping;
    }

    /**
     * Change the alpha value between transparent and opaque. A value of 0 means completely
     * transparent (invisible) and a value of 1 means fully opaque (no transparency). The alpha is
     * rounded to the closest 1/255, and out of range values are limited to 0 and 1.
     * <p><b>Note:</b>When the alpha value is 0 (transparent), the component itself is not drawn
     * to the screen but its children are still drawn.
     * <p>The component must have been prepared for drawing, see {@link #prepareForDrawing()}.
     * @param alpha Value between 0 and 1 where 0 is transparent and 1 is opaque (non-transparent).
     * @see #setDescendantAlpha(float)
     */
    public void setAlpha(float alpha) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        // Without a paint the value is discarded, so prepareForDrawing must run first. The
        // not-prepared warning is reported even when debug is off.
        if (mPaint == null) {
            ComponentWarnings.notPreparedForDrawing(this);
        }
        if (mPaint != null) {
            // The thresholds are half a step of 1/255 (about 0.00196), so values that would round
            // to 0 or 255 take the short branches. Values below 0 or above 1 end up there too,
            // which is the clamping. Example: 0.5 is stored as round(127.5) = 128.
            if (alpha < 0.5f / 255f) {
                // No point in processing since everything will go transparent.
                mPaint.setAlpha(0);
                // A transparent component skips its background and onDraw in drawSelf, but its
                // children are still drawn.
                mTransparent = true;
            } else if (alpha > 1f - 0.5f / 255f) {
                // No point in processing - opaque anyway.
                mPaint.setAlpha(255);
                mTransparent = false;
            } else {
                // Apply the alpha.
                mPaint.setAlpha(Math.round(alpha * 255f));
                mTransparent = false;
            }
            // Notify change listeners.
            if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                mComponentListeners.notifyAlphaChanged();
            }
        }
    }

    /**
     * Get the alpha value for transparency, between 0 (transparent) and 1 (opaque).
     * @return The component's alpha value, or 0 if the component has not been prepared for
     * drawing. Note that this may be different from the value set on
     * {@link #setAlpha(float)}, since the alpha is rounded to the closest 1/255.
     */
    public final float getAlpha() {
        if (mPaint == null) {
            ComponentWarnings.notPreparedForDrawing(this);
        }
        // 0.003921569 is 1/255, so a stored 128 reads back as about 0.502 and 255 reads back as 1.
        return mPaint != null ? mPaint.getAlpha() * 0.003921569f : 0;
    }

    /**
     * Set an alpha factor that is applied on top of the alpha of this component and all its
     * descendants when they are drawn.
     * @param alpha Descendant alpha, relative to the alpha for each component.
     * @see #setAlpha(float)
     */
    public final void setDescendantAlpha(float alpha) {
        mDescendantAlpha = alpha;
        // The flag is not cleared when alpha returns to 1; createFrom then simply passes 1 on.
        if (alpha != 1f) {
            mAffectsDrawingState = true;
        }
    }

    /**
     * Get the combined descendant alpha value for transparency, between 0 (transparent) and
     * 1 (opaque).
     * @return This component's descendant alpha value.
     */
    public final float getDescendantAlpha() {
        return mDescendantAlpha;
    }

    /**
     * Set a background color of this component. The color value is a hex value in ARGB format,
     * where, for example, 'FF00FF00' is fully opaque green. The alpha channel of the color is taken
     * into account.
     * @param color Background color as a 32-bit hex ARGB value.
     * @see #setAlpha(float)
     * @see #getAlpha()
     */
    public void setBackgroundColor(int color) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        // Setting the color to transparent keeps an existing background paint with color 0, so no
        // paint is created just to draw nothing.
        if (color == Color.TRANSPARENT) {
            if (mBackgroundPaint != null) {
                mBackgroundPaint.setColor(Color.TRANSPARENT);
            }
        } else {
            // drawSelf draws nothing, background included, without a paint.
            prepareForDrawing();
            if (mBackgroundPaint == null) {
                mBackgroundPaint = new Paint();
            }
            mBackgroundPaint.setColor(color);
            if (FlixConfiguration.isDebugEnabled() && mBackgroundPaint.getAlpha() == 0) {
                ComponentWarnings.backgroundColorAlphaZero(this, mBackgroundPaint.getColor());
            }
        }
    }

    /**
     * Set a <code>Paint</code> object that shall be used to draw this component. A paint object
     * specifies quality, color etc. for objects drawn onto the canvas. When creating a
     * <code>Paint</code> to be used with this method, it is recommended to pass the
     * <code>Paint.FLAG_ANTI_ALIAS | Paint.FILTER_BITMAP_FLAG</code> flags in the contructor to
     * enable anti-aliasing and bitmap filtering.
     * @param paint Paint to use when drawing this component.
     * @see #prepareForDrawing()
     * @see #getPaint()
     */
    public void setPaint(Paint paint) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        mPaint = paint;
        // The paint must not be null. Alpha 0 marks the component transparent, so drawSelf skips
        // its background and content.
        mTransparent = paint.getAlpha() == 0;
    }

    /**
     * Get the <code>Paint</code> object that is used to draw this component.
     * @return The paint object.
     * @see #prepareForDrawing()
     * @see #setPaint(Paint)
     */
    public final Paint getPaint() {
        return mPaint;
    }

    /*
     * TRANSFORMATION METHODS
     */

    /**
     * Set the pivot point of the component that positioning, scaling and rotation are based on.
     * The coordinates are fractions of the component size, where 0 is the left or top edge and 1
     * is the right or bottom edge. The default pivot point is 0.5, 0.5 (the center).
     * @param pivotX The x pivot point position relative to the width. Normally in the range 0 to 1.
     * @param pivotY The y pivot point position relative to the height. Normally in the range 0 to 1.
     * @see #getPivotPointX()
     * @see #getPivotPointY()
     * @see #convertPxToPivotX(float)
     * @see #convertPxToPivotY(float)
     */
    public final void setPivotPoint(float pivotX, float pivotY) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        // The position is not adjusted, so the pivot stays put and the box moves around it.
        // Example: with width 100 and x 50, pivot 0.5 spans 0 to 100, while pivot 0 spans 50 to
        // 150.
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    /**
     * Get the x pivot point relative to the width of the component. See
     * {@link #setPivotPoint(float, float)} for details about the pivot point.
     * @return The pivot point.
     * @see #setPivotPoint(float, float)
     * @see #getPivotPointY()
     * @see #convertPxToPivotX(float)
     * @see #convertPxToPivotY(float)
     */
    public final float getPivotPointX() {
        return mPivotX;
    }

    /**
     * Get the y pivot point relative to the height of the component. See
     * {@link #setPivotPoint(float, float)} for details about the pivot point.
     * @return The pivot point.
     * @see #setPivotPoint(float, float)
     * @see #getPivotPointX()
     * @see #convertPxToPivotX(float)
     * @see #convertPxToPivotY(float)
     */
    public final float getPivotPointY() {
        return mPivotY;
    }

    /**
     * Convert pixel value to a fractional pivot value along the x axis. For
     * example, if the pixel value is 25 and the width is 100, the method returns 0.25.
     * @param px Pixel value to convert in the x direction.
     * @return The fractional value.
     * @see #convertPxToPivotY(float)
     * @see #setPivotPoint(float, float)
     */
    public final float convertPxToPivotX(float px) {
        // The width includes padding. A zero width gives infinity or NaN, which is reported only
        // in debug.
        float toPivot = px / getWidth();
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalValue(this, toPivot);
        }
        return toPivot;
    }

    /**
     * Convert pixel value to a fractional pivot value along the y axis. This
     * method is the y version of {@link #convertPxToPivotX(float)}.
     * @param px Pixel value to convert in the y direction.
     * @return The fractional value.
     * @see #convertPxToPivotX(float)
     */
    public final float convertPxToPivotY(float px) {
        float toPivot = px / getHeight();
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalValue(this, toPivot);
        }
        return toPivot;
    }

    /**
     * Set the scaling of this component (shrinking or increasing the size), uniformly in both
     * directions.
     * @param scale The scale factor to use.
     * @see #setScaling(float, float)
     */
    public void setScaling(float scale) {
        setScaling(scale, scale);
    }

    /**
     * Set the scaling of this component (shrinking or increasing the size), using different x and y
     * values.
     * @param scalingX The scale to use in the x direction (that is, from the left edge to the right
     * edge).
     * @param scalingY The scale to use in the y direction (from the top to the bottom edge).
     * @see #convertPxToPivotX(float)
     * @see #convertPxToPivotY(float)
     * @see #setPivotPoint(float, float)
     * @see #setScaling(float)
     */
    public void setScaling(float scalingX, float scalingY) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, scalingX, scalingY);
        }
        mScalingX = scalingX;
        mScalingY = scalingY;
        // mScaled lets draw skip the matrix path when both factors are exactly 1.
        mScaled = scalingX != 1f || scalingY != 1f;
    }

    /**
     * Set the scaling of this component so that it is in given size (in pixels) after it has been
     * scaled. This is the same as:
     * <br><code>setScaling(targetWidth / getWidth(), targetHeight / getHeight());</code>
     * @param targetWidth The wanted width of the component, measured in pixels.
     * @param targetHeight The wanted height of the component, measured in pixels.
     */
    public final void setScalingToSize(float targetWidth, float targetHeight) {
        float sourceWidth = getWidth();
        float sourceHeight = getHeight();
        // A zero size would divide by zero, so the scaling stays unchanged in that case.
        if (sourceWidth != 0 && sourceHeight != 0) {
            final float scaleX = targetWidth / sourceWidth;
            final float scaleY = targetHeight / sourceHeight;
            setScaling(scaleX, scaleY);
        }
    }

    /**
     * Set the scaling of this component so that it is just as large that it covers the given size
     * in pixels. This is the same as:<br>
     * <code>setScaling(Math.max(targetWidth / getWidth(), targetHeight / getHeight()));</code>
     * @param targetWidth the wanted width of the component, measured in pixels.
     * @param targetHeight the wanted height of the component, measured in pixels.
     */
    public final void setScalingToFit(float targetWidth, float targetHeight) {
        float sourceWidth = getWidth();
        float sourceHeight = getHeight();
        if (sourceWidth != 0 && sourceHeight != 0) {
            final float scaleX = targetWidth / sourceWidth;
            final float scaleY = targetHeight / sourceHeight;
            float scale = Math.max(scaleX, scaleY);
            setScaling(scale);
        }
    }

    /**
     * Get the scaling in the x direction.
     * @return The scaling factor in the x direction.
     * @see #setScaling(float, float)
     * @see #getScalingY()
     * @see #getScaling()
     */
    public final float getScalingX() {
        return mScalingX;
    }

    /**
     * Get the scaling in the y direction.
     * @return The scaling factor in the y direction.
     * @see #setScaling(float, float)
     * @see #getScalingX()
     */
    public final float getScalingY() {
        return mScalingY;
    }

    /**
     * Set rotation in degrees around each of the three axes. Rotation around the x and y axes is
     * only shown with a 3D camera projection.
     * @param rotationX Rotation in degrees around the x axis.
     * @param rotationY Rotation in degrees around the y axis.
     * @param rotationZ Rotation in degrees around the z axis.
     * @see #setPosition(float, float, float)
     * @see #setCameraProjection(int)
     * @see #getRotationX()
     * @see #getRotationY()
     * @see #getRotationZ()
     */
    public void setRotation(float rotationX, float rotationY, float rotationZ) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        mRotationX = rotationX;
        mRotationY = rotationY;
        mRotationZ = rotationZ;
        // mRotated also covers x and y rotation, but without a 3D camera only the z rotation is
        // used.
        mRotated = rotationX != 0f || rotationY != 0 || rotationZ != 0;
    }

    /**
     * Get the rotation in degrees of the component around the x axis.
     * @return The rotation angle.
     * @see #getRotationY()
     * @see #getRotationZ()
     * @see #setRotation(float, float, float)
     */
    public final float getRotationX() {
        return mRotationX;
    }

    /**
     * Get the rotation in degrees of the component around the y axis.
     * @return The rotation angle.
     * @see #getRotationX()
     * @see #getRotationZ()
     * @see #setRotation(float, float, float)
     */
    public final float getRotationY() {
        return mRotationY;
    }

    /**
     * Get the rotation in degrees of the component around the z axis.
     * @return The rotation angle.
     * @see #getRotationX()
     * @see #getRotationY()
     * @see #setRotation(float, float, float)
     */
    public final float getRotationZ() {
        return mRotationZ;
    }

    /*
     * OTHER DRAWING METHODS
     */

    /**
     * Set all paddings - left, top, right and bottom on the component, at once.
     * @param padding The amount of pixels between content and borders.
     */
    public final void setPadding(float padding) {
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Set the left, top, right and bottom paddings of the component in pixels. See also
     * {@link #setPadding(float)}.
     * @param left Padding at the left edge.
     * @param top Padding at the top edge.
     * @param right Padding at the right edge.
     * @param bottom Padding at the bottom edge.
     */
    public final void setPadding(float left, float top, float right, float bottom) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        }
        mPadding.set(left, top, right, bottom);
    }

    /**
     * See also {@link #setPadding(float, float, float, float)}.
     * @return The padding defined as a RectF object holding the left, top, right and bottom
     * paddings.
     */
    public final RectF getPadding() {
        // The live rect is returned, so changes to it apply directly without the checks of
        // setPadding.
        return mPadding;
    }

    /**
     * Set the inner margin of the component in pixels, copied from a rectangle holding the left,
     * top, right and bottom margins.
     * @param margin The margins on each side in pixels.
     */
    public final void setInnerMargin(RectF margin) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, margin.left, margin.top, margin.right,
                    margin.bottom);
        }
        getInnerMargin().set(margin);
    }

    /**
     * Set an inner margin on each of the four sides, in pixels.
     * @param left Horizontal margin value for the left side.
     * @param top Vertical margin for the top side.
     * @param right Horizontal margin value for the right side.
     * @param bottom Vertical margin for the bottom side.
     */
    public final void setInnerMargin(float left, float top, float right, float bottom) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
            ComponentWarnings.assertLegalValues(this, left, top, right, bottom);
        }
        getInnerMargin().set(left, top, right, bottom);
    }

    /**
     * Get the inner margin, creating it if there is none yet.
     * @return The inner margin.
     */
    public final RectF getInnerMargin() {
        // The margin is created lazily on first access, including through getInnerWidth,
        // getHeight(2) and the space-2 point methods. The live rect is returned, so changes to it
        // apply directly without checks.
        if (mInnerMargin == null) {
            mInnerMargin = new RectF();
        }
        return mInnerMargin;
    }

    /**
     * Mirror the layout of this component and all decendants horizontally (right <-> left).
     * Each child is moved to the mirrored x position around the center of this component, and
     * its horizontal pivot point and its left and right paddings are swapped. Components that
     * prevent layout mirroring are left as they are.
     */
    public final void mirrorLayout() {
        if (!mPreventLayoutMirroring) {
            mLayoutMirrored = true;
            int nbr = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < nbr; i++) {
                Component child = mChildren.get(i);
                if (!child.mPreventLayoutMirroring) {
                    // With the default centered pivot this value is 0, so a child at x 30 moves to
                    // -30.
                    float width = getPointX(0.5f);
                    // Mirror the left/right relative to the center of this component.
                    float tempX = child.mX;
                    float dx = width - (tempX - width);
                    child.setPosition(dx, child.mY);
                    // Mirror the pivot point x to the other side horizontally.
                    child.setPivotPoint(1f - child.mPivotX, child.mPivotY);
                    // Swap the left and right paddings.
                    final RectF padding = child.mPadding;
                    // The pivot was flipped just before, for example from 0.2 to 0.8. Paddings of
                    // left 4 and right 0 become left 0 and right 4.
                    child.setPadding(padding.right, padding.top, padding.left, padding.bottom);
                    // Mirror the child as well.
                    child.mirrorLayout();
                }
            }
        }
    }

    /**
     * Measure the bounding box of this component's visible descendants, relative to the position
     * of this component.
     * @return The bounding box rectangle measured as left, top, right and bottom edges in pixels.
     */
    public final RectF measureBounds() {
        // Passing -mX and -mY makes the sums start at 0, so the result is relative to this
        // component's pivot. Example: a single child at x 10 with width 20 and a centered pivot
        // gives left 0 and right 20.
        return measureBounds(false, null, -mX, -mY);
    }

    /**
     * Measure the bounds of this component.
     * @param includeOwnBounds Include this component's bounds.
     * @param rect An output rect that is returned, if not null. The rect will be modified to
     * contain the bounds.
     * @param sourceX The x position of this component, relative.
     * @param sourceY The y position of this component, relative.
     * @return A rectangle with the edges of the component in its parent's coordinate system.
     */
    private RectF measureBounds(boolean includeOwnBounds, RectF rect, float sourceX, float sourceY) {
        // rect is both the output and scratch space. A child with children writes its bounds into
        // it, and these are copied into locals before the next child reuses it.
        if (rect == null) {
            rect = new RectF();
        }
        float left;
        float top;
        float right;
        float bottom;
        if (includeOwnBounds) {
            // The own box comes from the pivot offsets and includes padding, but not scaling or
            // rotation.
            left = mX + sourceX + getPointX(0f);
            top = mY + sourceY + getPointY(0f);
            right = mX + sourceX + getPointX(1f);
            bottom = mY + sourceY + getPointY(1f);
        } else {
            // Infinite starting values let the first visible child set every edge.
            left = Float.POSITIVE_INFINITY;
            top = Float.POSITIVE_INFINITY;
            right = Float.NEGATIVE_INFINITY;
            bottom = Float.NEGATIVE_INFINITY;
        }
        float tempSourceX = mX + sourceX;
        float tempSourceY = mY + sourceY;
        final int nbr = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbr; i++) {
            Component child = mChildren.get(i);
            // Only the child's own visibility flag is checked.
            if (child.mSetToVisible) {
                float tempLeft;
                float tempTop;
                float tempRight;
                float tempBottom;
                // A child with children contributes its own box and all of its descendants. A leaf
                // contributes just its own box.
                if (child.mChildren != null && child.mChildren.size() != 0) {
                    child.measureBounds(true, rect, tempSourceX, tempSourceY);
                    tempLeft = rect.left;
                    tempTop = rect.top;
                    tempRight = rect.right;
                    tempBottom = rect.bottom;
                } else {
                    tempLeft = tempSourceX + child.mX + child.getPointX(0f);
                    tempTop = tempSourceY + child.mY + child.getPointY(0f);
                    tempRight = tempSourceX + child.mX + child.getPointX(1f);
                    tempBottom = tempSourceY + child.mY + child.getPointY(1f);
                }
                if (tempLeft < left) {
                    left = tempLeft;
                }
                if (tempTop < top) {
                    top = tempTop;
                }
                if (tempRight > right) {
                    right = tempRight;
                }
                if (tempBottom > bottom) {
                    bottom = tempBottom;
                }
            }
        }
        // With nothing measured, every edge becomes 0 instead of staying infinite.
        if (left == Float.POSITIVE_INFINITY) {
            // No children, so no bounds.
            left = top = right = bottom = 0f;
        }
        rect.set(left, top, right, bottom);
        return rect;
    }

    /**
     * Used to determine whether the component has been successfully drawn at least once. If it has
     * not been drawn, the position/size of the component is unspecified.
     * @return True if the component has been drawn at least once.
     */
    public final boolean hasBeenDrawn() {
        // This becomes true after the first draw that reaches the component while it is set
        // visible, even if it was culled on that draw.
        return mDrawnLeft != Integer.MIN_VALUE;
    }

    /**
     * Get the left edge of the component as drawn to the screen.
     * @return The left edge of the component in pixels.
     * @see #getDrawnTop()
     */
    public final int getDrawnLeft() {
        // The value comes from the most recent draw, so when several views are drawn it belongs to
        // the last one.
        return mDrawnLeft;
    }

    /**
     * Get the top edge of the component as drawn to the screen.
     * @return The top edge of the component in pixels.
     * @see #getDrawnLeft()
     */
    public final int getDrawnTop() {
        return mDrawnTop;
    }

    /**
     * Draw this component and all of its children recursively to the canvas. This method can be
     * called as many times as needed to produce multiple identical views on the screen.
     * @param canvas Canvas to draw to.
     */
    public final void draw(Canvas canvas) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }

        // The recursive draw checks only mSetToVisible, so a hidden component is set visible for
        // this call and set back afterwards. Visibility listeners see both changes when the own
        // flag was off.
        boolean set = mSetToVisible;
        boolean reset = !mVisible;

        // Need to ignore visibility temporarily in order to make this call draw properly.
        if (reset) {
            setVisible(true);
            // This is forced because setVisible leaves mVisible false under an invisible parent.
            mVisible = true;
        }

        // Without a scene, a fresh state is allocated on every call. If the scene returns no
        // state, nothing is drawn.
        DrawingState drawState = mScene != null ? mScene.getDrawingState() : new DrawingState();

        if (drawState != null) {
            // Drawing starts at world 0, 0, so the drawn location is measured from the canvas
            // origin as it currently is.
            draw(canvas, 0f, 0f, drawState);
        }

        // Restore hidden visibility.
        if (reset) {
            setVisible(set);
            mVisible = false;
        }
    }

    /**
     * Draw this component and its children, unless it is set to invisible or is culled. The
     * canvas is expected to be translated to the origin of the parent's children.
     * @param canvas Canvas to draw to.
     * @param parentVec3X The x part of the parent's vector in the world coordinate system.
     * @param parentVec3Y The y part of the parent's vector in the world coordinate system.
     * @param prevDrawState Previous drawing state to modify.
     */
    public void draw(Canvas canvas, float parentVec3X, float parentVec3Y, DrawingState prevDrawState) {
        // Only the component's own flag is checked here, not mVisible. This is what lets
        // draw(Canvas) render a hidden subtree by setting the flag for the duration of the call. A
        // component not set to visible skips its whole subtree, and its drawn location is not
        // updated either.
        if (!mSetToVisible) {
            return;
        }
        final float left = mX;
        final float top = mY;
        float ownVec3X = parentVec3X + left;
        float ownVec3Y = parentVec3Y + top;
        // This is the offset from the pivot to the top left of the area inside the padding, in
        // unscaled pixels. Example: mWidth 100, paddings 10 and 10 and pivot 0.5 give 10 - 0.5 *
        // 120 = -50. The content then starts 50 pixels left of the position, and the padded box
        // starts 60 pixels left of it.
        float rectLeft = mPadding.left - mPivotX * (mWidth + mPadding.left + mPadding.right);
        float rectTop = mPadding.top - mPivotY * (mHeight + mPadding.top + mPadding.bottom);
        // The drawn location is a truncating int cast of the summed positions. It is computed
        // before culling, so a culled component still gets a fresh value. It does not include the
        // scaling or rotation of this component or its ancestors, nor any 3D camera.
        mDrawnLeft = (int)(ownVec3X + rectLeft);
        mDrawnTop = (int)(ownVec3Y + rectTop);
        final DrawingState drawState;
        // Something that changes the drawing state.
        if (mAffectsDrawingState) {
            // A culling area made by setCullDescendants, and not by setCullingArea, follows this
            // component's drawn content rectangle (size without padding) on every frame.
            // Refreshing it here means createFrom passes this frame's area on to the descendants.
            if (!mUserSetCullingArea && mCullingArea != null) {
                mCullingArea.set(mDrawnLeft, mDrawnTop, mDrawnLeft + mWidth, mDrawnTop + mHeight);
            }
            // Only components that change the camera, culling area or descendant alpha get a new
            // state. All others pass the parent's state object through unchanged, which avoids the
            // copy.
            drawState = prevDrawState.createFrom(this);
        } else {
            drawState = prevDrawState;
        }
        // Culling
        if ((mCullingEnabled || mCulled)) {
            // The precise path runs only once drawSelf has kept a transform matrix, which requires
            // setKeepUpdatedTransformMatrix and at least one earlier draw. The matrix it uses is
            // therefore the one from the previous draw. Otherwise the test uses the unscaled,
            // unrotated content rectangle at the drawn location.
            if (mTransformMatrix != null && mPreciseCulling) {
                RectF rect = drawState.mTemps.mRect;
                ComponentTransform.calculateComponentBoundingRectOnScreen(this, rect);
                if (cull(rect.left, rect.top, rect.right, rect.bottom, drawState.mCullingArea)) {
                    return;
                }
            } else if (cull(mDrawnLeft, mDrawnTop, mDrawnLeft + mWidth, mDrawnTop + mHeight,
                           drawState.mCullingArea)) {
                return;
            }
        }
        // The camera comes from the drawing state, and createFrom keeps an inherited camera over
        // the component's own one. A component with projection 3 below another 3D component is
        // therefore drawn with the ancestor's camera, except below a projection-2 component, which
        // clears the state's camera for its children.
        final Camera camera3d = drawState.mCamera3d;
        // Draw based on current drawing state.
        if (camera3d != null) {
            Matrix matrix = drawState.mTemps.mMatrix;
            // Camera save and restore bracket this component's translation and rotation. They
            // stack on what ancestors applied and are undone before the next sibling is drawn.
            camera3d.save();
            if (mPivotZ == 0) {
                // The camera's y axis points up while the canvas y axis points down, hence the
                // negated y. The y rotation is negated as well to match the screen direction.
                camera3d.translate(left, -top, mZ);
                if (mRotated) {
                    // Rotations are applied to the camera in z, y, x order. Reordering them
                    // changes the result whenever more than one axis is rotated.
                    if (mRotationZ != 0) {
                        camera3d.rotateZ(mRotationZ);
                    }
                    if (mRotationY != 0) {
                        camera3d.rotateY(-mRotationY);
                    }
                    if (mRotationX != 0) {
                        camera3d.rotateX(mRotationX);
                    }
                }
            } else {
                // Rotate around a pivot point offset along the z axis.
                float fraction = (float)(Math.cos(mRotationX * (Math.PI / 180d)) * Math
                        .sin((-90f - mRotationY) * (Math.PI / 180d)));
                // The fraction is cos(rotationX) * sin(-90 - rotationY). With no rotation it is
                // -1, so the camera moves to mZ + 1.4 * mPivotZ. With rotationY 90 it is 0 and z
                // stays at mZ. The later translate by mPivotZ happens after the rotations, in
                // rotated space.
                camera3d.translate(left, -top, mZ - 1.4f * mPivotZ * fraction);
                if (mRotated) {
                    if (mRotationZ != 0) {
                        camera3d.rotateZ(mRotationZ);
                    }
                    if (mRotationY != 0) {
                        camera3d.rotateY(-mRotationY);
                    }
                    if (mRotationX != 0) {
                        camera3d.rotateX(mRotationX);
                    }
                }
                camera3d.translate(0f, 0f, mPivotZ);
            }
            // The pre-operations run first on each point: shift by the pivot offset to the top
            // left, then scale, then apply the camera projection. Scaling is therefore about the
            // pivot.
            camera3d.getMatrix(matrix);
            if (mScaled) {
                matrix.preScale(mScalingX, mScalingY);
            }
            matrix.preTranslate(rectLeft, rectTop);

            // The canvas is saved before the concat so that the camera matrix can be removed with
            // restore. The restore happens before the children are drawn, except with projection
            // 2.
            canvas.save();
            // Set the 4d transformation matrix (3 dimensions plus perspective).
            canvas.concat(matrix);

            drawSelf(canvas, drawState);

            // Draw the children of the component.
            if (mProjection == 2) {
                camera3d.restore();
                if (mChildren != null) {
                    if (mClippingEnabled) {
                        setupClipping(canvas);
                    }
                    // This moves the origin from the content top left back to the pivot, which is
                    // where the children's positions are measured from.
                    canvas.translate(-rectLeft, -rectTop);
                    // Set the camera to null since we don't need it anymore.
                    drawState.mCamera3d = null;
                    drawChildren(canvas, ownVec3X, ownVec3Y, drawState);
                    drawState.mCamera3d = camera3d;
                }
                canvas.restore();
            } else {
                // With other projections, the children are drawn on the untransformed canvas while
                // the camera still holds this component's translation and rotation, so their own
                // camera moves stack on it. This component's scaling and clipping are not applied
                // to them. The camera is restored only after the children.
                if (FlixConfiguration.isDebugEnabled() && mClippingEnabled) {
                    ComponentWarnings.clippingNotSupportedIn3d(this);
                }
                canvas.restore();
                if (mChildren != null) {
                    if (FlixConfiguration.isDebugEnabled() && mScaled) {
                        ComponentWarnings.scalingChildrenNotSupportedIn3d(this);
                    }
                    drawChildren(canvas, ownVec3X, ownVec3Y, drawState);
                }
                camera3d.restore();
            }
        } else if (mScaled || mRotationZ != 0) {
            // Scaled or rotated on the z axis.
            if (FlixConfiguration.isDebugEnabled() && (mZ != 0 || mRotationX != 0
                                                       || mRotationY != 0)) {
                ComponentWarnings.projectionShouldBe3d(this);
            }

            // The matrix moves content by the pivot offset, scales about the pivot, rotates about
            // the pivot and then moves to the position. Example: rectLeft -50, scale 2 and mX 200
            // take content x 0 to (0 - 50) * 2 + 200 = 100.
            Matrix matrix = drawState.mTemps.mMatrix;
            matrix.setTranslate(rectLeft, rectTop);
            // Scaling of the bitmap itself.
            if (mScaled) {
                matrix.postScale(mScalingX, mScalingY);
            }
            // Rotation around z axis of bitmap.
            if (mRotated) {
                // A positive angle turns clockwise on a y-down canvas, so the negation makes a
                // positive rotationZ turn counterclockwise on screen.
                matrix.postRotate(-mRotationZ);
            }
            matrix.postTranslate(mX, mY);
            canvas.save();
            canvas.concat(matrix);

            // Clipping is set after the concat, so the clip rectangle lies in the component's own
            // scaled and rotated space. It is set before drawSelf, so it applies to the content as
            // well.
            if (mClippingEnabled) {
                setupClipping(canvas);
            }
            drawSelf(canvas, drawState);

            if (mChildren != null) {
                // The children use this component's pivot as their origin and inherit its scale
                // and rotation from the saved canvas.
                canvas.translate(-rectLeft, -rectTop);
                drawChildren(canvas, ownVec3X, ownVec3Y, drawState);
            }
            canvas.restore();
        } else {
            // Only translated.
            if (FlixConfiguration.isDebugEnabled() && (mZ != 0 || mRotationX != 0
                                                       || mRotationY != 0)) {
                ComponentWarnings.projectionShouldBe3d(this);
            }
            // The component itself goes through drawSelf only when there is something to do there:
            // a paint, a kept transform matrix (which drawSelf captures) or debug rendering.
            // Otherwise only the children are drawn.
            if (mPaint != null || mKeepTransformMatrix || (FlixConfiguration.isDebugEnabled()
                                                           && (ComponentDebug.sDebugRenderAllBorders
                                                               || mDebug != null && (mDebug
                            .isRenderingBorders() || mDebug.isRenderingCullingArea())))) {
                if (mClippingEnabled) {
                    // Clipping needs save and restore, because a clip cannot be undone by
                    // translating back.
                    canvas.save();
                    canvas.translate(left + rectLeft, top + rectTop);
                    setupClipping(canvas);
                    drawSelf(canvas, drawState);
                    if (mChildren != null) {
                        canvas.translate(-rectLeft, -rectTop);
                        // Non-scaled, non-rotated children.
                        drawChildren(canvas, ownVec3X, ownVec3Y, drawState);
                    }
                    canvas.restore();
                } else {
                    // Without clipping, the canvas is moved back by hand instead of with save and
                    // restore. The translations sum to zero: +(left + rectLeft), then -rectLeft,
                    // then -left.
                    canvas.translate(left + rectLeft, top + rectTop);
                    drawSelf(canvas, drawState);
                    if (mChildren != null) {
                        canvas.translate(-rectLeft, -rectTop);
                        // Non-scaled, non-rotated children.
                        drawChildren(canvas, ownVec3X, ownVec3Y, drawState);
                        canvas.translate(-left, -top);
                    } else {
                        canvas.translate(-rectLeft - left, -rectTop - top);
                    }
                }
            } else if (mChildren != null) {
                // The translate pair is skipped when the position is 0, 0.
                if (left != 0 || top != 0) {
                    // Nothing to draw for this component itself, only translate for the children.
                    canvas.translate(left, top);

                    drawChildren(canvas, ownVec3X, ownVec3Y, drawState);
                    canvas.translate(-left, -top);
                } else {
                    drawChildren(canvas, ownVec3X, ownVec3Y, drawState);
                }
            }
        }
    }

    /**
     * Draw the component itself: its background and {@link #onDraw(Canvas)}, with the descendant
     * alpha of the drawing state applied.
     * @param canvas The canvas to draw to.
     * @param drawState The current drawing state.
     */
    protected void drawSelf(Canvas canvas, DrawingState drawState) {
        // The matrix is copied once the component's own transform is on the canvas, so it maps
        // content coordinates to the canvas. It is taken even when the component itself is
        // transparent.
        if (mKeepTransformMatrix) {
            if (mTransformMatrix == null) {
                mTransformMatrix = new Matrix();
            }

            canvas.getMatrix(mTransformMatrix);
        }

        // With alpha 0 or no paint, neither the background nor onDraw runs.
        if (!mTransparent && mPaint != null) {
            // A descendant alpha within half a step of 1 is treated as 1, which skips the
            // temporary alpha change.
            if (drawState.mDescendantAlpha < 1f - 0.5f / 255f) {
                // The paint alpha is temporarily set to the combined value and set back after
                // onDraw, so the stored alpha stays the user's value. Change listeners are
                // notified on both changes. Restoring with the rounded value read here gives back
                // the same step; for example, 128/255 rounds to 128 again.
                final float alpha = getAlpha();
                final float globalAlpha = drawState.mDescendantAlpha * alpha;

                // A product of 0 skips drawing. A tiny positive product still draws, with setAlpha
                // rounding it to 0 for that call.
                if (globalAlpha > 0) {

                    setAlpha(globalAlpha);

                    // drawBackground also skips a background whose scaled alpha comes out as 0.
                    if (mBackgroundPaint != null && mBackgroundPaint.getColor() != Color.TRANSPARENT) {
                        drawBackground(canvas);
                    }

                    onDraw(canvas);

                    setAlpha(alpha);
                }
            } else {
                if (mBackgroundPaint != null) {
                    drawBackground(canvas);
                }
                onDraw(canvas);
            }
        }

        if (FlixConfiguration.isDebugEnabled()) {
            if (ComponentDebug.sDebugRenderAllBorders
                || mDebug != null && mDebug.isRenderingBorders()) {
                ComponentDebug.renderDebug(this, canvas);
            }

            if (mDebug != null && mDebug.isRenderingCullingArea()) {
                ComponentDebug.renderCullingArea(this, canvas);
            }
        }

    }

    /**
     * Draw the background color of the component.
     * @param canvas The Canvas to draw to.
     */
    private void drawBackground(Canvas canvas) {
        final int bg = mBackgroundPaint.getAlpha();
        // The background alpha is scaled by the paint alpha, which inside drawSelf may be the
        // temporary combined value. Example: background alpha 200 and a stored alpha of 128 give
        // round(200 * 128 / 255) = 100.
        final int alpha = Math.round(bg * getAlpha());
        // Verify that anything is painted before drawing.
        if (alpha > 0) {
            mBackgroundPaint.setAlpha(alpha);
            // The rectangle covers the size without padding, starting at the content origin.
            canvas.drawRect(0f, 0f, mWidth, mHeight, mBackgroundPaint);
            // Setting it back keeps the scaling from compounding over frames.
            mBackgroundPaint.setAlpha(bg);
        }
    }

    /**
     * Draw the children of this component. If sorting is enabled, the children are sorted by
     * their order on each call before drawing.
     * @param canvas A canvas that for convenient drawing.
     * @param vec3WorldX The x vector of the component in world coordinates.
     * @param vec3WorldY The y vector of the component in world coordinates.
     * @param drawState Current drawing state.
     */
    protected final void drawChildren(Canvas canvas, float vec3WorldX, float vec3WorldY, DrawingState drawState) {
        // Callers ensure mChildren is not null. Sorting runs on every call, so a changed order
        // value takes effect on the next draw without any marking.
        if (mChildSortingEnabled) {
            sortChildren();

            // Exactly nbr entries of the sorted array are valid for this call.
            int nbr = mChildren.size();
            Component[] components = mSorted;

            for (int i = 0; i < nbr; i++) {
                components[i].draw(canvas, vec3WorldX, vec3WorldY, drawState);
            }

            // "Clear". The components will still exist anyway. The array slots are reused during
            // the next sorting.
            Arrays.fill(mSorted, null);
        } else {
            // The indexed loop avoids allocating an iterator on every frame.
            ArrayList<Component> children = mChildren;
            for (int i = 0, nbr = children.size(); i < nbr; i++) {
                children.get(i).draw(canvas, vec3WorldX, vec3WorldY, drawState);
            }
        }
    }

    /**
     * Clip the canvas to the component's own rectangle, excluding padding.
     * @param canvas Canvas to apply clipping to.
     */
    private void setupClipping(Canvas canvas) {
        // The clip uses the current canvas coordinates. Callers put the origin at the content top
        // left, so the padding lies outside the clip.
        canvas.clipRect(0f, 0f, mWidth, mHeight);
    }

    /**
     * Culls the component from being drawn if the parameters doesn't overlap the set culling area.
     * @param left Left edge.
     * @param top Top edge.
     * @param right Right edge.
     * @param bottom Bottom edge.
     * @param cullingArea The culling area to check for intersection.
     * @return True if culled.
     */
    private boolean cull(final float left, final float top, final float right, final float bottom,
                         RectF cullingArea) {
        // Cull if outside culling area.
        final boolean culled = cullingArea != null && (left > cullingArea.right || top > cullingArea.bottom
                                                       || right < cullingArea.left || bottom < cullingArea.top);
        // Notify if the culling status changes.
        if (culled != mCulled) {
            // Touching edges count as overlapping, and with no culling area nothing is culled. On
            // a change, the new state is stored and pushed to all descendants before this returns.
            cullingChanged(culled);
            // Update the culled state of all descendants.
            dispatchCullingChanged(culled);
        }
        return culled;
    }

    /**
     * Update the culling state simply by checking for culling on the parent. If the parent is
     * culled, then the descendant is culled.
     */
    private void updateCulling() {
        // A component added under a culled parent starts out culled, and a detached component is
        // never culled.
        final boolean culled = mParent != null ? mParent.mCulled : false;
        if (culled != mCulled) {
            cullingChanged(culled);
        }
    }

    /**
     * Called when culling status of this component changes.
     * @param culled True if now culled.
     */
    public void cullingChanged(boolean culled) {
        // Overrides must keep storing mCulled, since draw and the descendant dispatch read it.
        // Culling changes are reported to the visibility change listeners.
        mCulled = culled;
        if (mComponentListeners != null && mComponentListeners.mNbrVisibilityChangeListeners != 0) {
            mComponentListeners.notifyCullingChanged();
        }
    }

    /**
     * Change the culling state for all descendants. If the parent was culled, all descendants are
     * culled. If it was not, only descendants without culling enabled are set to not culled; the
     * others are tested again when drawn.
     * @param culled If the parent was culled.
     */
    private void dispatchCullingChanged(boolean culled) {
        final int nbr = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbr; i++) {
            final Component child = mChildren.get(i);
            // On unculling, descendants with their own culling enabled keep their state until
            // their next draw test. The recursion continues into every subtree either way.
            if (culled || !child.mCullingEnabled) {
                child.cullingChanged(culled);
            }
            child.dispatchCullingChanged(culled);
        }
    }

    /**
     * Sort the components based on their draw order. The algorithm used is an insertion sort,
     * which is stable. An example:<br>
     * <code>When state (order value, id):<br>
     * (9, A) (3, B) (6, C) (7, D) (7, E) (1, F)<br>
     * The insertion sort yields:<br>
     * (1, F) (3, B) (6, C) (7, D) (7, E) (9, A)</code><br>
     * Components have the same value, yet keep their relative order in the hierarchy.
     */
    private void sortChildren() {
        final int nbr = mChildren.size();
        // The array is reallocated when it is too small or more than four times too large.
        // Example: 3 children with 40 slots get a new array of 3, while 3 children with 10 slots
        // keep theirs. With no children, any non-empty array is replaced by an empty one.
        if (mSorted == null || mSorted.length < nbr || mSorted.length > nbr * 4) {
            // Reallocate the array if it is too small or much too large.
            mSorted = new Component[nbr];
        }
        // Insertion sort on the array.
        mChildren.toArray(mSorted);
        // toArray fills the first nbr slots. In a longer array the slot at nbr is set to null and
        // later slots keep old values, which is why both callers clear the array after use.
        final Component[] sorted = mSorted;
        for (int i = 1; i < nbr; i++) {
            final Component curr = sorted[i];
            final float order = curr.mOrder;
            // Only an element smaller than its left neighbour is moved, and the shift stops at the
            // first element with a lower or equal order. Children with equal order therefore keep
            // their list order. The sort runs in place with no allocation.
            if (order < sorted[i - 1].mOrder) {
                sorted[i] = sorted[i - 1];
                int j = i - 2;
                // Written as !(order >= x) rather than order < x, so a neighbour whose order is
                // NaN is passed over instead of stopping the shift.
                while (j >= 0 && !(order >= sorted[j].mOrder)) {
                    sorted[j + 1] = sorted[j];
                    j--;
                }
                // Adjust the index once again.
                j = j + 1;
                // Adapt by moving current component.
                sorted[j] = curr;
            }
        }
    }

    @Override
    public String toString() {
        int nbr = mChildren != null ? mChildren.size() : 0;
        String culled = "<never drawn>";
        String drawnLeft = "<never drawn>";
        String drawnTop = "<never drawn>";
        // Get values that have been set in drawing.
        if (hasBeenDrawn()) {
            culled = String.valueOf(mCulled);
            drawnLeft = String.valueOf(mDrawnLeft);
            drawnTop = String.valueOf(mDrawnTop);
        }
        String scene = mScene != null ? mScene.toShortString() : "<none>";
        String alpha = isPreparedForDrawing() ? String.valueOf(getAlpha()) : "<disabled>";
        String parent = mParent != null ? mParent.toShortString() : "<none>";
        String position = mParent != null ? ", child=" + getIndexInParent() : "";
        return toShortString()
               + " [x=" + mX
               + ", y=" + mY
               + ", w=" + mWidth
               + ", h=" + mHeight
               + ", visible=" + mVisible
               + ", culled=" + culled
               + ", alpha=" + alpha
               + ", wx=" + getWorldX()
               + ", wy=" + getWorldY()
               + ", drawnleft=" + drawnLeft
               + ", drawntop=" + drawnTop
               + ", children=" + nbr
               + ", scene=" + scene
               + ", parent=" + parent + position
               + "]";
    }

    /**
     * Print information about this component in long format (with lots of attributes).
     * @return The longer toString().
     */
    public final String toLongString() {
        int nbr = mChildren != null ? mChildren.size() : 0;
        String culled = "<never drawn>";
        String drawnLeft = "<never drawn>";
        String drawnTop = "<never drawn>";
        String bounds = "<never drawn>";
        // Get values that have been set in drawing.
        if (hasBeenDrawn()) {
            culled = String.valueOf(mCulled);
            drawnLeft = String.valueOf(mDrawnLeft);
            drawnTop = String.valueOf(mDrawnTop);
            bounds = mKeepTransformMatrix ? String.valueOf(ComponentTransform
                                                                   .calculateComponentBoundingRectOnScreen(this)) : "<disabled>";
        }
        String scene = mScene != null ? mScene.toShortString() : "<none>";
        String alpha = isPreparedForDrawing() ? String.valueOf(getAlpha()) : "<disabled>";
        String parent = mParent != null ? mParent.toShortString() : "<none>";
        String position = mParent != null ? ", child=" + getIndexInParent() : "";
        return toShortString()
               + " [x=" + mX
               + ", y=" + mY
               + ", z=" + mZ
               + ", w=" + mWidth
               + ", h=" + mHeight
               + ", bounds=(" + (mX + getPointX(0f)) + ", " + (mY + getPointY(0f))
               + ", " + (mX + getPointX(1f)) + ", " + (mY + getPointY(1f)) + ")"
               + ", visible=" + mVisible
               + ", culled=" + culled
               + ", alpha=" + alpha
               + ", worldx=" + getWorldX()
               + ", worldy=" + getWorldY()
               + ", worldz=" + getWorldZ()
               + ", worldbounds=(" + (getWorldX() + getPointX(0f))
               + ", " + (getWorldY() + getPointY(0f))
               + ", " + (getWorldX() + getPointX(1f))
               + ", " + (getWorldY() + getPointY(1f)) + ")"
               + ", scalingx=" + mScalingX
               + ", scalingy=" + mScalingY
               + ", drawnleft=" + drawnLeft
               + ", drawntop=" + drawnTop
               + ", screenbounds=" + bounds
               + ", clipping=" + mClippingEnabled
               + ", order=" + mOrder
               + ", children=" + nbr
               + ", scene=" + scene
               + ", parent=" + parent + position
               + "]";
    }

    /**
     * A short toString for this component class that prints the class name but not the variables.
     * This method can be used for printing individual components in fewer lines.
     * @return A short string that specifies the component.
     */
    public String toShortString() {
        String str = getClass().getName();
        String name;
        if (mName != null) {
            name = mName + " (";
        } else {
            name = "";
        }
        // Only the part up to the last dot is cut off, so a nested class keeps its outer name with
        // '$'.
        int i = str.lastIndexOf('.');
        if (i != -1) {
            // Cut off the package name from the class name, leaving only names at the end.
            str = str.substring(i + 1);
        }
        // The name comes first, with the class and hex identity hash in parentheses, for example
        // "list (Component@1b2c3d)".
        name += str + "@" + Integer.toHexString(System.identityHashCode(this));
        if (FlixConfiguration.isDebugEnabled()) {
            if (FlixConfiguration.isComponentUniqueIdEnabled()) {
                name += "#" + mDebugId;
            }
            if (FlixConfiguration.isComponentOriginTraceEnabled()) {
                StackTraceElement origin = mDebug.getComponentOrigin();
                String body = origin != null ? origin.getFileName() + ":" + origin.getLineNumber()
                        : null;
                name += " (at " + body + ")";
            }
        }
        if (mName != null) {
            // Add the end parentheses.
            name += ")";
        }
        return name;
    }

    /**
     * Set the camera projection. Projection 3 creates a 3D camera for this component; any other
     * projection removes it.
     * @param projection The projection to use.
     * @see #setCameraPerspective(float)
     */
    public void setCameraProjection(int projection) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        if (projection != mProjection) {
            mProjection = projection;
            // Only projection 3 creates a camera. The flag makes draw create a state that carries
            // the camera down, although an inherited camera takes precedence. Switching away drops
            // the camera but leaves the flag set.
            if (projection == 3) {
                mCamera3d = new Camera();
                setCameraPerspective(1f);
                mAffectsDrawingState = true;
            } else {
                mCamera3d = null;
            }
        }
    }

    /**
     * Set the perspective of the camera to control the rate of change (that is, in both size,
     * positioning and rotation) effects. Only used for components with a 3D camera. <code>1f
     * </code>is the default ratio value.<br>Ideas for parameter values:
     * <ul>
     * <li>a value of <code>0.5f</code> makes everything move a lot and look extreme</li>
     * <li>a value of <code>2f</code> makes motion and rotation look mild</li>
     * </ul>
     * Values below 0.00001 are raised to 0.00001 to avoid division by zero.
     * @param ratio Division factor for the change in camera translation effects along the z-axis.
     * @see #setCameraProjection(int)
     */
    public void setCameraPerspective(float ratio) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        if (mCamera3d != null) {
            // The default camera distance, scaled by the screen density if there is a context.
            final float defaultCamDist = hasContext() ? 6200f * (mScene.getContext()
                    .getResources().getDisplayMetrics().density
                                                                / mScene.getContext()
                                                                        .getResources()
                                                                        .getDisplayMetrics().densityDpi) : 6200f;
            // Zero and negative ratios are raised as well, so the distance stays finite and
            // positive.
            if (ratio < 0.00001f) {
                ratio = 0.00001f;
            }
            mCamera3d.setLocation(0f, 0f, defaultCamDist / ratio);
        }
    }

    /**
     * Get the scaling of the camera at a specific z distance. Useful in 3D projections. Returns 1 if
     * a 3D camera is not used.
     * @param z The distance in world-pixels
     * @return The scaling size on the given z-level. Returns 1 if not the right scene type.
     */
    public final float getCameraPerspectiveScaling(float z) {
        if (mCamera3d != null) {
            // A matrix and an array are allocated on every call, so this should stay out of
            // onDraw. Save and restore leave the camera as it was.
            final Matrix matrix = new Matrix();
            mCamera3d.save();
            mCamera3d.translate(0, 0, z);
            mCamera3d.getMatrix(matrix);
            mCamera3d.restore();
            float[] values = new float[9];
            matrix.getValues(values);
            return values[Matrix.MSCALE_X];
        }
        return 1f;
    }

    /**
     * Set high quality, which means slower performance. In most cases this option should be off,
     * but it can sometimes improve the drawing for some specific components. Default
     * is false.
     * @param hq True to enable high quality.
     */
    public void setHighQuality(boolean hq) {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        mHighQuality = hq;
    }

    /*
     * ENHANCED METHODS IN LEAF COMPONENTS
     */

    /**
     * Prepare the component for drawing by creating a paint with anti-aliasing and bitmap
     * filtering, if no paint has been set yet.
     */
    public void prepareForDrawing() {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }

        if (mPaint == null) {
            // A paint is created only when none is set, so an existing paint and its alpha are
            // kept. A new paint has alpha 255, which ends the transparent state.
            setPaint(new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        }
    }

    /**
     * Test if the component has been prepared for drawing, that is, if it has a paint.
     * @return True if it is prepared.
     */
    public final boolean isPreparedForDrawing() {
        return mPaint != null;
    }

    /**
     * Prepare and get internal listeners. For each first call to this method, a new listener object
     * is created (but is otherwise not initialized). Use this method before adding more listeners.
     * @return The listeners object.
     */
    public final ComponentListeners getListeners() {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        // Notifications are skipped until listeners are registered, because every notify site
        // checks the counters first.
        if (mComponentListeners == null) {
            mComponentListeners = new ComponentListeners();
        }
        return mComponentListeners;
    }

    /**
     * Keep a copy of the canvas matrix from the latest drawing of this component, see
     * {@link #getTransformMatrix()}.
     */
    public final void setKeepUpdatedTransformMatrix() {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        mKeepTransformMatrix = true;
    }

    /**
     * Get the canvas matrix kept from the latest drawing of this component.
     * @return The transformation matrix, or null if none has been kept.
     */
    public final Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    /*
     * ITERATOR METHODS
     */

    /**
     * Get an iterator for iterating over all children. The simple and convenient for-each loop can
     * be used:<br>
     * <code>for (Component comp : component) { // Do stuff }</code><br>
     * Unless a fast iterator is set, a new iterator is allocated on each call, so the user should
     * avoid iterating in time-critical situations to prevent unnecessary garbage collections.
     * @return An iterator over the children.
     */
    @Override
    public Iterator<Component> iterator() {
        // The fast iterator is one shared object that is reset here. Two loops over the same
        // component at once, including nested ones, would share and disturb one position.
        if (mFastIterator != null) {
            mFastIterator.reset();
            return mFastIterator;
        }
        return new ComponentIterator<Component>();
    }

    /**
     * Throws an exception if there is no scene with a context.
     */
    protected final void assertContext() {
        if (!hasContext()) {
            throw new IllegalStateException("A Scene with a Context must be provided." + print());
        }
    }

    /**
     * An iterator over the children that can be reset and reused to minimize memory allocation.
     * @param <T> Passes the returned child through. Useful as components are casted automatically.
     * @see Component
     */
    public final class ComponentIterator<T> implements Iterable<T>, Iterator<T> {
        private int mIndex;
        /**
         * The initializer reads the outer component's children at construction. The size is fixed
         * until reset, so children added during iteration are not visited.
         */
        private int mSize = mChildren != null ? mChildren.size() : 0;

        /**
         * To avoid allocating a new iterator, the iterator can be reset and iterated one more time
         * instead.
         */
        public final void reset() {
            mIndex = 0;
            mSize = mChildren != null ? mChildren.size() : 0;
        }

        /**
         * @return True if there are more components.
         * @see Component
         */
        public final boolean hasNext() {
            return mIndex < mSize;
        }

        /**
         * @return Next component, that is the child component associated with next index.
         * @see Component
         */
        @SuppressWarnings("unchecked")
        public final T next() {
            return (T)mChildren.get(mIndex++);
        }

        /**
         * Remove the child at the current index of the iteration.
         */
        public final void remove() {
            mIndex--;
            removeChildAt(mIndex);
            mSize--;
        }

        /**
         * @return Itself as an iterator.
         */
        public final Iterator<T> iterator() {
            return this;
        }
    }

    /*
     * WORLD POSITION METHODS
     */

    /**
     * @param subComponent The component to check.
     * @return True if the given component is a sub component of this one. Does not test if the
     * components are the same, which means that this component is not considered an ancestor of
     * itself.
     */
    public final boolean hasDescendant(Component subComponent) {
        // The walk starts at the parent, so a component is not its own descendant. The argument
        // must not be null.
        Component sub = subComponent.mParent;
        while (sub != null) {
            if (sub == this) {
                return true;
            }
            sub = sub.mParent;
        }
        return false;
    }

    /**
     * Get the world x of this component.
     * @return The sum of the x positions of this component and all its ancestors. The pivot point
     * and rotation are not taken into account.
     */
    public final float getWorldX() {
        // The result is the sum of positions, that is, where the pivot lies from the root's
        // origin. Example: parent x 10 and child x 5 give 15. The scaling and rotation of
        // ancestors are ignored.
        float worldX = 0.0f;
        Component component = this;
        while (component != null) {
            if (component != null) {
                worldX += component.mX;
                component = component.mParent;
            } else {
                if (FlixConfiguration.isDebugEnabled()) {
                    ComponentWarnings.notAnAncestor(this);
                }
                break;
            }
        }
        return worldX;
    }

    /**
     * Get the world y of this component.
     * @return The sum of the y positions of this component and all its ancestors. The pivot point
     * and rotation are not taken into account.
     */
    public final float getWorldY() {
        float worldY = 0.0f;
        Component component = this;
        while (component != null) {
            if (component != null) {
                worldY += component.mY;
                component = component.mParent;
            } else {
                if (FlixConfiguration.isDebugEnabled()) {
                    ComponentWarnings.notAnAncestor(this);
                }
                break;
            }
        }
        return worldY;
    }

    /**
     * Get the world z of this component.
     * @return The sum of the z positions of this component and all its ancestors.
     */
    public final float getWorldZ() {
        float worldZ = 0.0f;
        Component component = this;
        while (component != null) {
            if (component != null) {
                worldZ += component.mZ;
                component = component.mParent;
            } else {
                if (FlixConfiguration.isDebugEnabled()) {
                    ComponentWarnings.notAnAncestor(this);
                }
                break;
            }
        }
        return worldZ;
    }

    /**
     * Set the size of this component's width and height to the size of the parent component
     * measured in pixels.
     */
    public final void setSizeToParent() {
        Component parent = mParent;
        if (parent != null) {
            // The margins of the parent are not copied.
            setSizeTo(parent);
        } else {
            throw new IllegalStateException("Trying to set size to parent, but component has no "
                                            + "parent." + print());
        }
    }

    /**
     * Get the scaling in the x direction.
     * @return The scaling factor in the x direction.
     * @see #setScaling(float, float)
     * @see #getScalingX()
     * @see #getScalingY()
     */
    public final float getScaling() {
        // Only the x factor is returned. With unequal factors, use getScalingY as well.
        return mScalingX;
    }

    /**
     * Draw this component and its children to a new bitmap the size of its scaled size.
     * @return The bitmap, or null if the scaled width or height is zero.
     */
    public final Bitmap createBitmap() {
        if (FlixConfiguration.isDebugEnabled()) {
            ComponentWarnings.assertLegalAccess(this);
        }
        // This is the scaled size including padding, rounded up. abs turns negative scaling into a
        // positive size. Example: width 100 at scale 1.5 gives 150, and 100.2 gives 101.
        int width = (int)Math.abs(Math.ceil(getTransformedWidth()));
        int height = (int)Math.abs(Math.ceil(getTransformedHeight()));
        Bitmap bitmap;
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Place the component so that its top left corner is at the bitmap origin.
            float x = mPivotX * getTransformedWidth();
            float y = mPivotY * getTransformedHeight();
            if (FlixConfiguration.isDebugEnabled()) {
                ComponentWarnings.assertLegalValues(this, x, y);
            }
            // The position is swapped in temporarily so that the pivot sits at its fraction of the
            // bitmap, which puts the scaled box's top left at 0, 0. Example: width 100, scale 2
            // and pivot 0.5 give a bitmap 200 wide with x 100. draw(Canvas) also updates the drawn
            // location to bitmap coordinates.
            float oldX = mX;
            float oldY = mY;
            mX = x;
            mY = y;
            draw(canvas);
            mX = oldX;
            mY = oldY;
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /*
     * OVERRIDABLE METHODS
     */

    /**
     * Notify this component (the one being added to another component) that it has been added to a
     * parent. The <strong>developer should override this method</strong> if an action is needed
     * when being added.
     */
    public void onAddedTo() {
    }

    /**
     * Notify this component that it has been removed from a parent. The
     * developer should override this method if an action is needed when being removed.
     * @param previousParent The component that this component was removed from.
     */
    public void onRemovedFrom(Component previousParent) {
    }

    /**
     * Perform custom drawing, by overriding this method. Notes:
     * <ul>
     * <li>Do not <strong>change component states</strong> here, like size, position
     * or adding/removing components.</li>
     * <li><strong>Do not call</strong> {@link #onDraw(Canvas)} <strong>directly</strong>! The
     * component controls when and how many times it is called.</li>
     * <li>The canvas has a matrix set on it so that the drawing is done in the component's
     * coordinate system, with the origin at the top left of the area inside the padding.</li>
     * <li>The method is called a lot of times during drawing. Avoid creating any objects
     * in this method to reduce the time spent on garbage collection.</li>
     * <li>Holding a reference to the canvas is <strong>not recommended</strong>.</li>
     * </ul>
     * @param canvas The canvas to draw with.
     */
    public void onDraw(Canvas canvas) {
    }

    /**
     * Assert that there are children. If there are no children, throw an exception. Used for
     * methods that perform operations that require children.
     */
    private void assertHasChildren() {
        if (mChildren == null) {
            throw new IllegalStateException("Component has no children." + print());
        }
    }

    private boolean hasContext() {
        return mScene != null && mScene.getContext() != null;
    }

    /**
     * Produces an info string in cases where the errors don't have their own dedicated log calls.
     * @return A string that contains pointers to the object to help figure out the reason.
     */
    private String print() {
        return " Component: " + this;
    }

    /**
     * A component that shows text.
     */
    public interface TextComponent {
        CharSequence getText();
    }
}
