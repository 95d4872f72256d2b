package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A list containing a fixed number of slots which may or may not contain a value. This is
 * a variant of a fixed size list where each slot may be empty.
 */
public final class LimitedSlotList<V> implements Iterable<V> {

    public final ArrayList<V> mList;
    public final int mMaxSize;

    /**
     * Constructor.
     * @param maxSize number of slots in the list
     */
    public LimitedSlotList(int maxSize) {
        mMaxSize = maxSize;

        // Fill list with empty slots
        mList = new ArrayList<V>(maxSize);
        // The list always holds exactly mMaxSize entries; null marks an empty slot, and set(i,
        // null) empties one.
        for (int emptySlots = 0; emptySlots < maxSize; emptySlots++) {
            mList.add(null);
        }
    }

    /**
     * Get the element at a specified index.
     * @param index the index in the list
     * @return the element at the specified index
     */
    public final V get(int index) {
        // Out-of-range indexes return null, the same as an empty slot.
        if (index < 0 || index >= mMaxSize) {
            return null;
        }
        return mList.get(index);
    }

    /**
     * Set element at a specified index.
     * @param index the index in the list
     * @param value the value to set
     * @return true if the index is within the list
     */
    public final boolean set(int index, V value) {
        // Out-of-range writes are ignored and reported by false, never thrown.
        if (index < 0 || index >= mMaxSize) {
            return false;
        }

        mList.set(index, value);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public final Iterator<V> iterator() {
        return new Iterator<V>() {

            // Iterates a snapshot of the filled slots taken when the iterator is created, so empty
            // slots are skipped and later set calls don't affect it.
            private final Iterator<V> mIterator = get().iterator();

            @Override
            public final boolean hasNext() {
                return mIterator.hasNext();
            }

            @Override
            public final V next() {
                return mIterator.next();
            }

            @Override
            public final void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Gets a list of all elements.
     * @return a list of all elements
     */
    final Collection<V> get() {
        ArrayList<V> all = new ArrayList<V>();
        for (int i = 0; i < mMaxSize; i++) {
            V item = get(i);
            if (item != null) {
                all.add(item);
            }
        }
        return all;
    }
}
