package com.velnenor.home.deletearea.screenwrapper;

/**
 * Used to wrap the DeleteArea view.
 * Implementations are used by screens to handle the DeleteArea.
 */
public interface DeleteAreaScreenWrapper {

    /**
     * Used to update layout on configuration changes.
     */
    void updateConfiguration();

    /**
     * Used to layout the DeleteArea view.
     */
    void layout();

    /**
     * Checks if DeleteArea view is visible.
     * This does not check if it is alpha 0 or not but rather if it will be shown.
     * @return True if DeleteArea view is visible, false otherwise.
     */
    boolean isVisible();

    /**
     * If the DeleteArea view is visible this will hide it animated.
     */
    void hide();

    /**
     * If the DeleteArea view is hidden this will show it animated.
     * @param fromFront If true the animation will be from a larger size to the fixed size rather
     * than from a smaller size.
     */
    void show(boolean fromFront);

    /**
     * Allows the DeleteArea view to be shown again, and shows it, if the position is
     * below the status bar and outside the DeleteArea view.
     * The positions are in "screen system".
     *
     * @param x Position in "screen system".
     * @param y Position in "screen system".
     */
    void allowShownIfOutsideDeleteArea(float x, float y);
}
