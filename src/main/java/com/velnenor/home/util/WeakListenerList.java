package com.velnenor.home.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A thread safe class that holds weak references to given listeners.
 *
 * @param <E> the listener type
 */
public final class WeakListenerList<E> {

    private final ArrayList<WeakReference<E>> mListeners;

    public WeakListenerList() {
        mListeners = new ArrayList<>();
    }

    public synchronized void addListener(E item) {
        // Duplicates are stored, and removeListener drops all of them at once.
        mListeners.add(new WeakReference<>(item));
    }

    public synchronized void removeListener(E item) {
        // Collected listeners are pruned only here; getListeners just skips them.
        Iterator<WeakReference<E>> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            E listener = iterator.next().get();

            // Removing the one being removed or any that has been GC'ed.
            if (listener == item || listener == null) {
                // Remove the weak ref
                iterator.remove();
            }
        }
    }

    /**
     * Returns a strong copy, so listeners can be called outside the lock and stay reachable
     * meanwhile.
     */
    public synchronized List<E> getListeners() {
        List<E> result = new ArrayList<>();
        for (WeakReference<E> ref : mListeners) {
            E listener = ref.get();
            if (listener != null) {
                result.add(listener);
            }
        }
        return result;
    }
}
