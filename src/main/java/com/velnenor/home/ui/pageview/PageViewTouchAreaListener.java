package com.velnenor.home.ui.pageview;

/**
 * A listener for TouchArea.
 */
public interface PageViewTouchAreaListener {

    /**
     * Called when the touch Area is clicked.
     *
     * @param sceneX The x coordinate of the click.
     * @param sceneY The y coordinate of the click.
     */
    void onClick$4098370b(float sceneX, float sceneY);

    /**
     * Called when double click.
     *
     * @return True if this is handled
     */
    boolean onDoubleClick$40983707$2548a39();

    /**
     * Called when long press.
     *
     * @return True if this is handled
     */
    boolean onLongPress$40983707$2548a39();

    /**
     * Called when secondary click.
     *
     * @param sceneX The x coordinate of the click.
     * @param sceneY The y coordinate of the click.
     */
    void onSecondaryClick$4098370b(float sceneX, float sceneY);

}
