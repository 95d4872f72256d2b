package com.velnenor.home.ui.pageview;

/**
 * Listener interface for item view events.
 */
public interface PageItemViewListener {

    /**
     * Called when the view is clicked.
     *
     * @param view The view that was clicked.
     */
    public void onClicked(PageItemView view);

    /**
     * Called when the view was long pressed.
     *
     * @param view The view that was long pressed.
     */
    public void onLongPress(PageItemView view);

}
