package com.velnenor.home.cui;

import android.database.Observable;

import java.util.List;

/**
 * The observers of a {@link CuiGridViewBaseAdapter}.
 */
public class CuiGridViewObservable extends Observable<CuiGridViewObserver> {

    /**
     * Notifies the observers that the data has changed.
     */
    public void notifyChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

    /**
     * Notifies the observers that the item at the index has changed.
     *
     * @param index the index of the changed item.
     */
    public void viewChanged(int index) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onViewChanged(index);
            }
        }
    }

    /**
     * Notifies the observers that items have been appended.
     *
     * @param items the appended items.
     */
    public void notifyItemsAppended(List<? extends CuiGridItem> items) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemsAppended(items);
            }
        }
    }
}
