package com.velnenor.home.ui.pageview;

import android.database.Observable;

/**
 * The observers of a {@link PageViewAdapter}, notified in reverse order of registration.
 */
public class PageViewObservable extends Observable<PageViewObserver> {

    /**
     * Notifies the observers that the content has changed.
     */
    public void notifyContentChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onContentChanged();
            }
        }
    }

    /**
     * Notifies the observers that one item has changed.
     *
     * @param uniqueId The unique id of the changed item.
     */
    public void notifyPageItemChanged(long uniqueId) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageItemChanged(uniqueId);
            }
        }
    }

    /**
     * Notifies the observers that the order of the items has changed.
     */
    public void notifyPageItemOrderChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageItemOrderChanged();
            }
        }
    }
}
