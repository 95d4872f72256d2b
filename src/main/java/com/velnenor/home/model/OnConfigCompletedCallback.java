package com.velnenor.home.model;

/**
 * Interface for receiving notifications about completion of configuration changes.
 */
public interface OnConfigCompletedCallback {

    /**
     * Called when the configuration is completed.
     */
    void onConfigCompleted();

}
