package com.velnenor.home.apptray;

import com.velnenor.home.transfer.Transferable;

/**
 * Listener used for callbacks from the app tray.
 */
public interface AppTrayListener {

    /**
     * Called when the app tray should be closed.
     *
     * @param animate
     *            true if the operation should be animated
     */
    void closeAppTray(boolean animate);

    /**
     * Called when a {@link Transferable} object is transferred from
     * Apptray to home desktop.
     *
     * @param item
     *            The transferred Transferable object
     */
    void onItemTransferredFromAppTrayToDesktop(Transferable item);
}
