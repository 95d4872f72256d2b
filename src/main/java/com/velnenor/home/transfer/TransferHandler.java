package com.velnenor.home.transfer;

/**
 * An interface used for handling drag and drop operations.
 */
public interface TransferHandler {

    /**
     * Handle the ongoing drag operation to let the controller know
     * to start moving.
     */
    public void startTransferDrag();

    /**
     * Let the controller know to start a transfer.
     * @param dragSource A {@link DragSource} to allow returning of drag items.
     * @param actions The actions of the transfer.
     * @param transferable The transferable data.
     */
    public void startTransfer(DragSource dragSource, int actions, Transferable transferable);

    /**
     * Dragging wants to be canceled.
     */
    public void cancelTransfer();

    /**
     * Is the touch down ?
     * @return True if it is touching.
     */
    public boolean isTouching();

    /**
     * Is it being transfered?
     * @return True if it is transfered.
     */
    public boolean isInTransfer();

    /**
     * Check if it's our drag and drop.
     * @param source A source object to check.
     * @return True if it is our drag.
     */
    public boolean isOurTransfer(DragSource source);

    /**
     * Check if it's our drag and drop.
     * @param target A target object to check.
     * @return True if it is our drag.
     */
    public boolean isOurTransfer(DropTarget target);

    /**
     * Check if prepared for a drop animation.
     * @return True if prepared for a drop animation, false otherwise.
     */
    public boolean isPreparedForDropAnimation();

    /**
     * Initiate a cancel operation for the drop animation, if the
     * animation is prepared for it.
     */
    public void cancelDropAnimationIfNeeded();

}
