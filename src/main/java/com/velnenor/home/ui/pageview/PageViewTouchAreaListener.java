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
    void onClick(float sceneX, float sceneY);

    /**
     * Called when double click.
     *
     * @return True if this is handled
     */
    boolean onDoubleClick();

    /**
     * Called when long press.
     *
     * @return True if this is handled
     */
    boolean onLongPress();

    /**
     * Called when secondary click.
     *
     * @param sceneX The x coordinate of the click.
     * @param sceneY The y coordinate of the click.
     */
    void onSecondaryClick(float sceneX, float sceneY);

}
