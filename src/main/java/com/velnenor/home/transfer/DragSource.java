package com.velnenor.home.transfer;

/**
 * An interface indicating a potential object to drag.
 */
public interface DragSource {

    /**
     * Called when transferring of item completes.
     * @param transferable The item involved in a transfer.
     * @param dropEvent The drop event.
     */
    public void onTransferCompleted(Transferable transferable, DropEvent dropEvent);

    /**
     * Called when transferring of items is canceled.
     * @param transferable The items involved in a transfer.
     * @return The drop location where the transfer ended.
     */
    public DropLocation onTransferCanceled(Transferable transferable);
}
