/*
 * Keeps weakly referenced objects in a list next to a strongly held set of objects to ignore, and
 * uses the detector's own monitor to guard both. ignore records the object in that set and drops
 * the first tracked entry whose referent is that exact instance. close empties the tracked list
 * and interrupts the worker thread if one is set. finalize calls close before the superclass
 * finalizer.
 */
package com.velnenor.flix.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks objects at runtime to help find memory leaks.
 */
public final class RuntimeMemoryLeakDetector {

    private static final int[] JUMP_SIZES = { 1, 17, 251 };

    /**
     * Entries hold their objects weakly, so a tracked object can still be garbage collected, after
     * which its get() returns null.
     */
    private List<TrackedObject> mTrackedObjects;
    /**
     * A HashSet holds strong references, so ignored objects stay reachable as long as the detector
     * does.
     */
    private Set<Object> mIgnoredObjects;
    private Thread mThread;

    /**
     * Equality and hashing look only at mTimeAdded and never at the referent, so two entries with
     * the same time compare equal whatever they point to.
     */
    protected static final class TrackedObject extends WeakReference<Object> {

        private long mTimeAdded;

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            TrackedObject o = (TrackedObject) other;
            return mTimeAdded == o.mTimeAdded;
        }

        @Override
        public final int hashCode() {
            // Folds the high 32 bits of the long into the low 32 so both halves affect the hash.
            return (int) (mTimeAdded ^ (mTimeAdded >>> 32));
        }

        protected TrackedObject() {
            super(null);
        }
    }

    public RuntimeMemoryLeakDetector() {
        mTrackedObjects = new ArrayList<TrackedObject>();
        mIgnoredObjects = new HashSet<Object>();
    }

    @Override
    protected final void finalize() {
        try {
            // Runs close first, then lets the superclass finalizer run, and ignores any Throwable
            // it raises.
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                // Swallow.
            }
        }
    }

    public final void close() {
        synchronized (this) {
            mTrackedObjects.clear();
            if (mThread != null) {
                mThread.interrupt();
            }
        }
    }

    /**
     * Ignores the object and stops tracking it.
     */
    public final void ignore(Object object) {
        synchronized (this) {
            mIgnoredObjects.add(object);
            synchronized (this) {
                for (int i = 0; i < mTrackedObjects.size(); i++) {
                    // Compares by identity, not equals, and the break stops the loop after the
                    // first match.
                    if (object == mTrackedObjects.get(i).get()) {
                        mTrackedObjects.remove(i);
                        break;
                    }
                }
            }
        }
    }
}
