package com.velnenor.home.storage;

/**
 * Called once the items of a model write have been stored.
 */
public interface OnWriteCompletedCallback {

    /** Called when the write has completed. */
    void onWriteCompleted();
}
