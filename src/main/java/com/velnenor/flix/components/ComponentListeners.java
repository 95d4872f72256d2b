package com.velnenor.flix.components;

import java.util.ArrayList;
import java.util.List;

/**
 * The component listeners.
 */
public final class ComponentListeners {
    /**
     * Each listener kind keeps a list and a separate count.
     */
    protected final List<ChangeListener> mChangeListeners = new ArrayList<ChangeListener>();
    protected final List<HierarchyChangeListener> mHierarchyChangeListeners =
        new ArrayList<HierarchyChangeListener>();
    protected final List<VisibilityChangeListener> mVisibilityChangeListeners =
        new ArrayList<VisibilityChangeListener>();
    protected final List<BoundsChangeListener> mBoundsChangeListeners =
        new ArrayList<BoundsChangeListener>();

    /**
     * The queues are created at the first recursive notification. A non-empty queue means a
     * notification is already in progress further up the stack.
     */
    protected List<Component> mAddedRecursiveQueue;
    protected List<Component> mRemovedRecursiveQueue;

    /**
     * The notify loops iterate up to these counts, not up to the list size, so every add or remove
     * has to update its count together with its list.
     */
    protected int mNbrChangeListeners;
    protected int mNbrHierarchyChangeListeners;
    protected int mNbrVisibilityChangeListeners;
    protected int mNbrBoundsChangeListeners;

    /**
     * Add a listener that gets notified about component content related changes.
     * @param listener
     *            the listener
     */
    public final void addListener(ChangeListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice. Removing it takes out
        // one occurrence.
        mChangeListeners.add(listener);
        mNbrChangeListeners++;
    }

    /**
     * Remove a component content changes listener.
     * @param listener
     *            the listener to remove
     */
    public final void removeListener(ChangeListener listener) {
        if (mChangeListeners.remove(listener)) {
            mNbrChangeListeners--;
        }
    }

    /**
     * Add a listener which gets notified about component hierarchy changes.
     * @param listener
     *            the listener
     */
    public final void addListener(HierarchyChangeListener listener) {
        mHierarchyChangeListeners.add(listener);
        mNbrHierarchyChangeListeners++;
    }

    /**
     * Remove a component hierarchy changes listener.
     * @param listener
     *            the listener to remove
     */
    public final void removeListener(HierarchyChangeListener listener) {
        if (mHierarchyChangeListeners.remove(listener)) {
            mNbrHierarchyChangeListeners--;
        }
    }

    /**
     * Add a listener which gets notified about component visibility changes.
     * @param listener
     *            the listener
     */
    public final void addListener(VisibilityChangeListener listener) {
        mVisibilityChangeListeners.add(listener);
        mNbrVisibilityChangeListeners++;
    }

    /**
     * Remove a component visibility changes listener.
     * @param listener
     *            the listener to remove
     */
    public final void removeListener(VisibilityChangeListener listener) {
        if (mVisibilityChangeListeners.remove(listener)) {
            mNbrVisibilityChangeListeners--;
        }
    }

    /**
     * Add a listener that gets notified about component bound changes.
     * @param listener
     *            the listener
     */
    public final void addListener(BoundsChangeListener listener) {
        mBoundsChangeListeners.add(listener);
        mNbrBoundsChangeListeners++;
    }

    /**
     * Remove a component size changes listener.
     * @param listener
     *            the listener to remove
     */
    public final void removeListener(BoundsChangeListener listener) {
        if (mBoundsChangeListeners.remove(listener)) {
            mNbrBoundsChangeListeners--;
        }
    }

    /**
     * Notify all name change listeners.
     */
    final void notifyNameChanged() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    /**
     * Notify all id change listeners.
     * @param oldId
     *            the id
     */
    final void notifyIdChanged(int oldId) {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onIdChanged(oldId);
        }
    }

    /**
     * Notify all property set listeners.
     */
    final void notifyPropertySet() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    /**
     * Notify all property removed listeners.
     */
    final void notifyPropertyRemoved() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    /**
     * Notify all order set listeners.
     */
    final void notifyOrderSet() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    /**
     * Notify all alpha change listeners.
     */
    final void notifyAlphaChanged() {
        for (int i = 0; i < mNbrChangeListeners; i++) {
            mChangeListeners.get(i);
        }
    }

    /**
     * Notify the component addition listeners.
     * @param current the added component
     */
    protected final void notifyComponentAdded(Component current) {
        // The loop bound is read on every pass, so a listener added during a callback is reached
        // in the same notification.
        for (int i = 0; i < mNbrHierarchyChangeListeners; i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            if (listener instanceof HierarchyChangeListener.Recursive) {
                HierarchyChangeListener.Recursive recListener =
                        (HierarchyChangeListener.Recursive) listener;
                // Component added, the whole subtree is enqueued. If the queue was not empty,
                // it is being processed by a call higher up in the stack, which will also handle
                // the newly enqueued components. If it was empty, the callbacks are called for
                // every enqueued component here.
                if (mAddedRecursiveQueue == null) {
                    mAddedRecursiveQueue = new ArrayList<Component>();
                }
                boolean empty = mAddedRecursiveQueue.isEmpty();
                putInRecursiveQueue(current, mAddedRecursiveQueue);
                if (empty) {
                    for (int j = 0; j < mAddedRecursiveQueue.size(); j++) {
                        Component comp = mAddedRecursiveQueue.get(j);
                        recListener.onComponentAdded(comp);
                        // The size is read again on each pass, so components enqueued by a nested
                        // notification during this callback are also handled in this loop. The
                        // slot is cleared once its callback has run.
                        mAddedRecursiveQueue.set(j, null);
                    }
                    // The queue is cleared only after it has been fully drained, so the next
                    // top-level notification starts with an empty queue.
                    mAddedRecursiveQueue.clear();

                }
            } else {
                listener.onComponentAdded(current);
            }
        }
    }

    /**
     * Notify the component removal listeners.
     * @param current the removed component
     */
    protected final void notifyComponentRemoved(Component current ) {
        for (int i = 0; i < mNbrHierarchyChangeListeners; i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            // For removal, a childless component gets one plain callback, which is the same call a
            // walk of its subtree would make, and the queue is not touched.
            if ((listener instanceof HierarchyChangeListener.Recursive) && current.hasChildren()) {
                HierarchyChangeListener.Recursive recListener =
                        (HierarchyChangeListener.Recursive) listener;
                // Enqueue and work instead of using recursion, see notifyComponentAdded for
                // details
                if (mRemovedRecursiveQueue == null) {
                    mRemovedRecursiveQueue = new ArrayList<Component>();
                }
                boolean empty = mRemovedRecursiveQueue.isEmpty();
                putInRecursiveQueue(current, mRemovedRecursiveQueue);
                if (empty) {
                    for (int j = 0; j < mRemovedRecursiveQueue.size(); j++) {
                        Component comp = mRemovedRecursiveQueue.get(j);
                        recListener.onComponentRemoved(comp);
                        mRemovedRecursiveQueue.set(j, null);
                    }
                    mRemovedRecursiveQueue.clear();

                }
            } else {
                listener.onComponentRemoved(current);
            }
        }
    }
    /**
     * This fills the queue in pre-order, parent before children. A with children B (which has
     * child C) and D gives A, B, C, D. Recursion depth equals tree depth.
     */
    private void putInRecursiveQueue(Component comp, List<Component> queue) {
        queue.add(comp);
        int nbr = comp.getNbrChildren();
        for (int i = 0; i < nbr; i++) {
            putInRecursiveQueue(comp.getChild(i), queue);
        }
    }

    /**
     * Notify all visibility listeners.
     * @param visible
     *            the visibility
     */
    final void notifyVisibilityChanged(boolean visible) {
        for (int i = 0; i < mNbrVisibilityChangeListeners; i++) {
            mVisibilityChangeListeners.get(i).onVisibilityChanged(visible);
        }
    }

    /**
     * Notify all culling areas listeners.
     */
    final void notifyCullingChanged() {
        for (int i = 0; i < mNbrVisibilityChangeListeners; i++) {
            mVisibilityChangeListeners.get(i);
        }
    }

    /**
     * Notify all size changed listeners.
     * @param width the new width
     * @param height the new height
     */
    final void notifySizeChanged(float width, float height) {
        for (int i = 0; i < mNbrBoundsChangeListeners; i++) {
            mBoundsChangeListeners.get(i).onSizeChanged(width, height);
        }
    }

    /** The change listener interface. */
    public static interface ChangeListener {

        /**
         * Called when the component's id has changed.
         * @param oldId the id
         */
        public void onIdChanged(int oldId);

        /**
         * Empty default methods, so subclasses override only the callbacks they need.
         */
        static abstract class Adapter implements ChangeListener {

            @Override
            public void onIdChanged(int oldId) {
            }
        }
    }

    /** The visibility interface. */
    public static interface VisibilityChangeListener {

        /**
         * Called when the component's visibility has changed.
         * @param visibility
         *            the visibility
         */
        void onVisibilityChanged(boolean visibility);
    }

    /** The hierarchy change listener interface. */
    public static interface HierarchyChangeListener {

        /** The hierarchy change listener interface that allows for recursion. */
        public static interface Recursive extends HierarchyChangeListener {
        }

        /**
         * Called when a component has been added to the hierarchy.
         * For {@link Recursive} listeners called for all components added in the sub tree
         * rooted at "comp"
         * @param comp
         *            the component
         */
        void onComponentAdded(Component comp);

        /**
         * Called when a component has been removed from the hierarchy.
         * For {@link Recursive} listeners called for all components removed in the sub tree
         * rooted at "comp"
         * @param comp
         *            the component
         */
        void onComponentRemoved(Component comp);
    }

    /** The bounds change listener interface. */
    public static interface BoundsChangeListener {
        /**
         * Called when the component size is changed.
         * @param width
         *            the width
         * @param height
         *            the height
         */
        void onSizeChanged(float width, float height);
    }

}
