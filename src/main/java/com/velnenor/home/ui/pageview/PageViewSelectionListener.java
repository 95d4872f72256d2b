package com.velnenor.home.ui.pageview;

/**
 * Listener told when a page view is selected.
 */
public interface PageViewSelectionListener {

    /**
     * Called when a page view is selected.
     *
     * @param position The position of the selected page.
     */
    void onPageViewSelected(int position);
}
