package com.velnenor.home.ui.pageview;

/**
 * Listener told when the user starts and ends an interaction with a page view.
 */
public interface PageViewInteractionListener {

    /**
     * Called when an interaction starts.
     */
    void onInteractionStart();

    /**
     * Called when an interaction ends.
     */
    void onInteractionEnd();
}
