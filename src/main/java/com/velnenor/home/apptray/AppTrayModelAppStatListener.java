package com.velnenor.home.apptray;

/**
 * Listener for changes in the statistics for a certain app.
 */
public interface AppTrayModelAppStatListener {

    /**
     * Called when the model has notified the listeners about an updated value for a specific app.
     * @param value Value for the newly update popularity value.
     * @param uid Uid for the application.
     * @param position The position in the apptray for the app.
     */
    void onAppTrayModelStatChanged(int value, int uid, int position);

}
