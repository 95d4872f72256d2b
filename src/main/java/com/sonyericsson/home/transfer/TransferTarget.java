package com.sonyericsson.home.transfer;

import android.view.View;

import com.sonyericsson.animation.Renderer;

/**
 * Interface for views that can act as workspaces. Works with {@link TransferView}
 * that handles interaction between workspaces that are otherwise independent.
 */
public interface TransferTarget {
    /**
     * Listener used by the drop method to tell the TransferHandler how the render was handled by the TransferTarget.
     */
    public interface DropListener {
        /**
         * The drop was canceled.
         */
        int DROP_CANCELED = 0;

        /**
         * The drop was accepted and the source TransferSource completes the transfer.
         */
        int DROP_ACCEPTED_SOURCE = 1;

        /**
         * The drop was accepted by the destination using the source info; the source view is released.
         */
        int DROP_ACCEPTED_SOURCE_INFO = 2;

        /**
         * @param REASON The result of the drop.
         */
        void dropFinished(int REASON);
    }

    /**
     * Inform the DropTarget about an item that may be received if the user
     * decide to drop it. This will be sent continuously during the hover
     * state. The object passed must be cancelled using cancelHint when the
     * object is no longer shown above this view.
     *
     * @param source The object that will be sent to the Hinter if it's
     *            dropped in its region
     * @param x The x coordinate of hovering drag item
     * @param y The y coordinate of hovering drag item
     * @param renderer The renderer that handles the animation of the release of the dragged view
     * @return true if this DropTarget is a valid destination for this drag source,
     *         <code>false</code> otherwise.
     */
    boolean hint(View source, int x, int y, Renderer renderer);

    /**
     * If a Hinter has received an object through the hint method but not received an drop this method will be called
     * instead.
     *
     * @param renderer The renderer used for rendering the transfer of the source view.
     */
    void cancelHint(Renderer renderer);

    /**
     * Called when a transfer has ended.
     *
     * @param source The object that will be transfered to this target.
     * @param renderer The renderer used for rendering the transfer of the source view.
     * @param dropListener Callback for telling the TransferHandler what the result of the drop was.
     */
    void drop(View source, Renderer renderer, DropListener dropListener);
}
