package com.sonyericsson.paneview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Interface used to process the data being shown by the PaneView, and how to
 * draw it on the screen.
 */
public interface Transformer {
    /**
     * Sets up to process the correct object to draw on screen.
     * This method will eventually call {@link #setupItem(Object, Rect)} to
     * process the individual objects.
     * @param position Position of the object
     *
     * @return true if position has changed and view needs to be adjusted to compensate
     */
    boolean beginSetup(int position, int numberOfObjects);

    /**
     * Sets up the index in the RendererContainer.
     * Beware: Implementation depends in beginSetup and finishSetup having been called.
     *
     * @param object The original object
     * @param drawRect The rect of the object
     */
    void setupItem(Object object, Rect drawRect);

    /**
     * Tells the RenderEngine the objects it contains are finished processing.
     * It will clean up objects which hasn't survived the setup cycle. It should
     * be called after each unbroken series of {@link #setupItem(Object, Rect)} calls.
     */
    void finishSetup();

    /**
     * Updates the animations.
     */
    void update();

    /**
     * Draws everything to the canvas.
     * @param canvas Where things are drawn.
     * @return Whether still animating.
     */
    boolean draw(Canvas canvas);

    /**
     * Returns whether the setup has finished.
     *
     * @return true if the setup has finished, false otherwise.
     */
    boolean isSetupFinished();

    /**
     * Function to return whether the view is selected or not.
     * Notice: The view does not need to be valid.
     *
     * @param obj The object of the view.
     * @return Whether the view is selected or not.
     */
    boolean isSelected(Object obj);

    /**
     * Get the draw rectangle of the view.
     * @param object  The view's object.
     * @param outRect The draw rectangle.
     */
    boolean getDrawRect(Object object, Rect outRect);

    /**
     * Adds item to draw.
     *
     * @param object The item to draw.
     * @param view The view of the item.
     */
    void addItemToDraw(Object object, View view);

    /**
     * Cleans up unnecessary memory. For optional use
     */
    void cleanup();
}
