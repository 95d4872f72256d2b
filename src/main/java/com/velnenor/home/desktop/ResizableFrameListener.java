package com.velnenor.home.desktop;

import com.velnenor.grid.GridRect;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Callbacks from ResizableFrame. Cell-bound changes fire only when a rounded edge crosses a grid
 * line, and they pass the frame's own GridRect, which is overwritten on later changes. Pressed and
 * released are reported on the frame's next onTouchEvent, and exited is reported after the frame
 * has detached.
 */
public interface ResizableFrameListener {

    /**
     * Listener method for when the item size is changed
     * (e.g. when the user is resizing a widget.)
     * @param resizableFrame The resizable frame object itself.
     * @param pageItemView The widget.
     * @param cellBounds The new size for the widget, in terms of cells in the grid.
     */
    void onResizableFrameCellBoundsChanged(ResizableFrame resizableFrame, PageItemView pageItemView, GridRect cellBounds);

    /**
     * Listener method for when the ResizableFrame is exited.
     */
    void onResizableFrameExited();

    /**
     * Listener method for when the ResizableFrame is pressed.
     * @param pageItemView The widget.
     */
    void onResizableFramePressed(PageItemView pageItemView);

    /**
     * Listener method for when the user releases the ResizableFrame by releasing the finger.
     * @param resizableFrame The resizable frame object itself.
     * @param pageItemView The widget that was resized.
     */
    void onResizableFrameReleased(ResizableFrame resizableFrame,
                                                      PageItemView pageItemView);
}
