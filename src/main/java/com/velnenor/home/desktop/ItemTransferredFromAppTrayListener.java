package com.velnenor.home.desktop;

import com.velnenor.home.transfer.Transferable;

/**
 * Listener to be notified when an item is transferred from the app tray.
 */
public interface ItemTransferredFromAppTrayListener {

    /**
     * Called when an item is transferred from the app tray.
     *
     */
    void onItemTransferredFromAppTray(Transferable item);
}
