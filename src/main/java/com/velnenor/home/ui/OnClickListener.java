package com.velnenor.home.ui;

/**
 * Listener for click events.
 */
public interface OnClickListener {

    /**
     * Called when the click is done.
     */
    public void onClick();
}
