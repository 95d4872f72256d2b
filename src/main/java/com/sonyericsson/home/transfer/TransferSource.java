package com.sonyericsson.home.transfer;

import android.view.View;

import com.sonyericsson.animation.Renderer;

/**
 * The interface for the source of a view in transfer.
 */
public interface TransferSource {
    /**
     * Tell if the view should be copied when transferred.
     *
     * @return True if the view should be copied instead of moved.
     */
    boolean requestCopy();

    /**
     * Called when the transfer has completed successfully.
     */
    void onTransferCompleted();

    /**
     * Called when the transfer has been canceled. The view can remove or animate it in here.
     *
     * @param view The view that is being transferred.
     * @param renderer The renderer that is rendering the view.
     * @return The delete renderer or null.
     */
    Renderer onTransferCanceled(View view, Renderer renderer);
}
