package com.velnenor.home.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A utility class to help implement simple observer styles.
 * <p>
 * An observer is registered with a callback handler (can be null).
 * When the handler is null, the observer is notified from the thread
 * where notifyObservers was called from. If the callback handler is
 * non-null, the notification is posted on its message queue.
 *
 * @param <T> the observer
 */
public final class ObserverList<T> {

    /**
     * An observer with its handler
     */
    private final class ObserverData {

        /**
         * Held strongly, so a registered observer stays reachable until it is unregistered.
         */
        public final T observerRef;
        public final Handler handler;

        public ObserverData(T observerRef, Handler handler) {
            super();
            this.observerRef = observerRef;
            this.handler = handler;
        }
    }

    /**
     * Simple runnable interface for notifying observers.
     * @param <T> the observer
     */
    public static abstract class DispatchRunnable<T> {
        /**
         * Receives each observer in turn; one instance is shared by all observers of a
         * notification.
         */
        public abstract void run(T observerRef);
    }

    // All members privately accessed are synchronized using this object
    private final Object mLock = new Object();

    private final List<ObserverData> mObserverList = new ArrayList<ObserverData>();

    /**
     * @param observerRef the observer
     * @param handler the handler where the observer will be notified or <code>null</code>
     *  to notify on the thread where notifyObservers is called.
     */
    public void registerObserver(T observerRef, Handler handler) {
        // Observers are compared by identity; registering null or the same instance twice throws
        // IllegalArgumentException.
        if (observerRef == null) {
            throw new IllegalArgumentException("The observer is null");
        }
        synchronized (mLock) {
            for (ObserverData observer : mObserverList) {
                if (observer.observerRef == observerRef) {
                    throw new IllegalArgumentException("The observer is already registered");
                }
            }
            ObserverData observerData = new ObserverData(observerRef, handler);
            mObserverList.add(observerData);
        }
    }

    /**
     * @param observerRef the observer
     */
    public void unregisterObserver(T observerRef) {
        // Removes the single matching entry; an observer that is not registered is ignored.
        synchronized (mLock) {
            for (Iterator<ObserverData> iterator = mObserverList.iterator();
                    iterator.hasNext();) {
                ObserverData listener = iterator.next();
                if (listener.observerRef == observerRef) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Unregister all observers.
     */
    public void unregisterAll() {
        synchronized (mLock) {
            mObserverList.clear();
        }
    }

    /**
     * @param runnable the runnable to run to notify observers
     */
    public void notifyObservers(final DispatchRunnable<T> runnable) {
        // Observers are called in registration order. Those without a handler run synchronously on
        // this thread while mLock is held. The others get a post to their handler and run later,
        // even if they are unregistered in the meantime.
        synchronized (mLock) {
            List<ObserverData> observers = new ArrayList<ObserverData>(mObserverList);
            for (int i = 0, count = observers.size(); i < count; i++) {
                ObserverData data = observers.get(i);
                final T observerRef = data.observerRef;
                if (observerRef == null) {
                    continue;
                }
                Handler handler = data.handler;
                if (handler == null) {
                    runnable.run(observerRef);
                } else {
                    // The post result is ignored, so a handler whose looper has quit drops the
                    // notification.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            runnable.run(observerRef);
                        }
                    });
                }
            }
        }
    }
}
