/*
 * Keeps each distinct element as a key of an ArrayMap whose value is this set, so membership, size
 * and iteration come from the map's keys. Because every stored value is non-null, a null result
 * from put or remove shows that the key was absent before the call.
 */
package com.velnenor.home.util;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A {@link Set} implementation backed by an {@link ArrayMap}.
 *
 * @param <E> The element type.
 */
public final class FiFoSet<E> implements Set<E> {

    private final ArrayMap<E, FiFoSet<E>> mBackingMap = new ArrayMap<>();

    /** Create an empty FiFo set. */
    public FiFoSet() {
    }

    /**
     * Create a FiFo set pre-filled with values.
     *
     * @param collection The values to pre-fill.
     */
    public FiFoSet(final Collection<? extends E> collection) {
        addAll(collection);
    }

    @Override
    public boolean add(final E object) {
        // put returns the previous value, which is this set for an existing key, so null means the
        // element was new; adding it again keeps a single entry.
        return mBackingMap.put(object, this) == null;
    }

    @Override
    public boolean addAll(final Collection<? extends E> collection) {
        boolean hasChanged = false;
        for (E item : collection) {
            // The non-short-circuit |= still puts every item after one has changed the set; for
            // example, adding [a, a] to an empty set returns true and leaves size 1.
            hasChanged |= (mBackingMap.put(item, this) == null);
        }
        return hasChanged;
    }

    @Override
    public boolean remove(final Object object) {
        // A non-null result is the stored set itself, proving the key existed.
        return mBackingMap.remove(object) != null;
    }

    @Override
    public void clear() {
        mBackingMap.clear();
    }

    @Override
    public boolean contains(final Object object) {
        return mBackingMap.keySet().contains(object);
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        return mBackingMap.keySet().containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return mBackingMap.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<E> iterator() {
        return mBackingMap.keySet().iterator();
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        // The map's keys are the elements of this set.
        return mBackingMap.removeAll(collection);
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        return mBackingMap.retainAll(collection);
    }

    @Override
    public int size() {
        return mBackingMap.size();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return mBackingMap.keySet().toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(final T[] array) {
        return mBackingMap.keySet().toArray(array);
    }
}
