package com.sonyericsson.animation;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

/**
 * @hide
 */
public interface Renderer {

    /**
     * Command names for sendCommand(). An implementation may ignore any command.
     */
    String COMMAND_DROP = "COMMAND_DROP";

    String COMMAND_PICKUP = "COMMAND_PICKUP";

    /**
     * Draw the snapshot view bitmap.
     *
     * @param view
     *            The view to render.
     * @param canvas
     *            The canvas to render to.
     * @param targetRect
     *            the position of where to draw the view on the canvas
     * @return true if further drawing are required (stop animation if no other animation or user interaction happen)
     */
    public abstract boolean draw(final View view, Canvas canvas, Rect targetRect, long time);

    /**
     * Start rendering from the given rect.
     *
     * @param startRect
     * @param now
     */
    public abstract void start(Rect startRect, int manualX, int manualY, long now);

    /**
     * Writes the renderer's current bounds into resultRect.
     */
    public abstract void getCurrentRect(Rect resultRect);

    /**
     * Shifts the current position by (i, j) at time now.
     */
    public abstract void offset(int i, int j, long now);

    public abstract void sendCommand(String string, int arg1, int arg2, Bundle extras);

    public abstract int getPreferredLayerType();
}
