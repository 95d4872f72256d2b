package com.velnenor.flix.components;

/**
 * Holder for component wrappers with additional type constraints.
 */

public final class Typed {

    /**
     * Type-constrictive Group, allows only items of a specific Component subclass.
     * Group that forces its children to be of type T, unless the type is null.
     *
     * @param <T> The type of group items that we allow in this Group
     */
    public static final class Group<T extends Component> extends com.velnenor.flix.components.Group {
        /**
         * A null type means any Component is accepted.
         */
        private Class<T> mType;
        private ComponentIterator<T> mFastTypedIterator;

        /**
         * Constructor for Group, it takes two arguments
         * @param scene Scene
         * @param type Subclass of Component that may be added to this Group, if the
         * argument is null there is no restriction.
         */
        public Group(Scene scene, Class<T> type) {
            super(scene);
            mType = type;
        }

        /**
         * Add a component to the group.
         *
         * @param child The Component to add
         *
         * @throws IllegalArgumentException if child is null
         * @throws IllegalArgumentException if child is not of the required type
         */
        @Override
        public final void addChild(Component child) {
            // Build message once and let it be thrown in different cases
            String errMsg = null;
            // Checking null first gives the null message. isInstance returns false for null and
            // would otherwise report a type error.
            if (child == null) {
                errMsg = "Cannot add a null child.";
            } else if (mType != null && !mType.isInstance(child)) {
                errMsg = "Only items of type " + mType.getName() + " may be added to this group";
            }
            if (errMsg != null) {
                throw new IllegalArgumentException(errMsg);
            }
            super.addChild(child);
        }

        /**
         * Same as {@link #addChild(Component)} except that it inserts the component
         * to the group at a certain index.
         *
         * @param index       The index to insert the component at.
         * @param component   The Component to add
         */
        @Override
        public final void addChildAt(int index, Component component) {
            // Build message once and let it be thrown in different cases
            String errMsg = null;
            if (component == null) {
                errMsg = "Cannot add a null child.";
            } else if (mType != null && !mType.isInstance(component)) {
                errMsg = "Only items of type " + mType.getName() + " may be added to this group";
            }
            if (errMsg != null) {
                throw new IllegalArgumentException(errMsg);
            }
            super.addChildAt(index, component);
        }

        /**
         * @see #removeChild(Component)
         */
        @Override
        @SuppressWarnings("unchecked")
        public final T removeChildAt(int index) {
            // The cast is erased at runtime, so it never fails here. A mismatch surfaces where the
            // caller uses the result.
            return (T) super.removeChildAt(index);
        }

        /**
         * Same as {@link #replaceChild(Component, Component)} except that it replaces
         * the component at the given index.
         */
        @Override
        @SuppressWarnings("unchecked")
        public final T replaceChildAt(int newIndex, Component newComponent) {
            if (mType != null && newComponent != null && !mType.isInstance(newComponent)) {
                throw new IllegalArgumentException("Only items of type " + mType.getName() + " may be added to this group");
            }
            return (T) super.replaceChildAt(newIndex, newComponent);
        }

        /**
         * Returns the Component that is stored at the given index.
         *
         * @param index the index of the Component.
         * @return the Component that is stored at the given position.
         */
        @Override
        @SuppressWarnings("unchecked")
        public final T getChild(int index) {
            return (T) super.getChild(index);
        }

        /**
         * Returns a ComponentIterator with parametrized type "T" over the children of this
         * Group. In case of multiple Threads traversing the same Group, be sure to invoke this
         * method inside a synchronized block.
         *
         * @return The cached ComponentIterator after a reset if there is one, otherwise a new one.
         */
        public final ComponentIterator<T> getTypedIterator() {
            // The cached iterator is reset and shared, so two traversals of this group at once
            // would disturb each other.
            if (mFastTypedIterator != null) {
                mFastTypedIterator.reset();
                return mFastTypedIterator;
            }
            return new ComponentIterator<T>();
        }
    }
}
