package com.sonyericsson.home.transfer;

import android.graphics.Rect;
import android.view.View;

import com.sonyericsson.animation.Renderer;

/**
 * The interface for transferring views between containers.
 */
public interface TransferHandler {

    /**
     * Use this method for transferring a view, with the view's hitrect as position.
     *
     * @param transferSource The TransferSource.
     * @param view The view which should be transferred.
     * @param sourceView The container where the view is located.
     */
    Renderer transferView(TransferSource transferSource, View view, View sourceView);

    /**
     * Use this method for transferring a view, using a custom started position.
     *
     * @param transferSource The TransferSource.
     * @param view The view which should be transferred.
     * @param hitrect The hitrect that the view should be started at.
     * @param sourceView The container where the view is located.
     */
    Renderer transferView(TransferSource transferSource, View view, Rect hitrect, View sourceView);

    /**
     * The start position for the transfer view.
     *
     * @param view The view which should be transferred.
     * @param sourceView The container where the view is located.
     */
    void setTransferStartPosition(View view, View sourceView);

    /**
     * Call this when the view is already in transfer status and transfer should start.
     *
     * @param view The view that the rendering should target.
     * @param rect The hitrect that the view should be started at.
     */
    Renderer startTransferRenderer(View view, Rect rect);

    /**
     * Call this when the view already in transfer should stop its rendering.
     */
    void stopTransferRenderer();

    /**
     * Is this TransferHandler currently in transfer, i.e. is an item
     * being moved from one Workspace to another?
     *
     * @return Whether a transfer is in progress.
     */
    boolean isInTransferMode();

    /**
     * Is this view currently in transfer status and is this TransferHandler handling it?
     *
     * @return True if this TransferHandler is currently handing the view in transfer.
     */
    boolean isThisViewInTransfer(View view);

    /**
     * Cancels the transfer in progress, if any.
     */
    void cancelTransfer();

    /**
     * Whether this type of transfer should create a copy.
     */
    boolean shouldCopyTransferItem();

}
