package com.velnenor.home.cui;

/**
 * Adapter for providing CUI grid view data.
 */
public abstract class CuiGridViewBaseAdapter {

    final CuiGridViewObservable mObservable = new CuiGridViewObservable();

    /**
     * Called when the adapter is no longer used and can release its resources.
     */
    public void onDestroy() {
        // Drops all observers so that none is notified after destroy.
        mObservable.unregisterAll();
    }

}
