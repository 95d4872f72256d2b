package com.velnenor.home.ui.pageview;

/**
 * Observer of the content of a {@link PageViewAdapter}.
 */
public interface PageViewObserver {

    /**
     * Called when the content of the adapter has changed.
     */
    void onContentChanged();

    /**
     * Called when one item of the adapter has changed.
     *
     * @param uniqueId The unique id of the changed item.
     */
    void onPageItemChanged(long uniqueId);

    /**
     * Called when the order of the items of the adapter has changed.
     */
    void onPageItemOrderChanged();
}
