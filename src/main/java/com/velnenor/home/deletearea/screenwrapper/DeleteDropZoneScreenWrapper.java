package com.velnenor.home.deletearea.screenwrapper;

/**
 * The public interface for delete drop zones.
 */
public interface DeleteDropZoneScreenWrapper {

    /**
     * Used to check if delete drop zone is visible.
     *
     * @return true if visible, false otherwise.
     */
    boolean isVisible();

    /**
     * Hides the delete drop zone if it is visible.
     */
    void hide();

    /**
     * Shows the delete drop zone if it is not already visible.
     * @param isAppEventPage
     *            Passed on to the drop zone view when showing it.
     */
    void show(boolean isAppEventPage);

    /**
     * Position all drop zones.
     */
    void layout();

    /**
     * Update the drop zone for a configuration change.
     */
    void updateConfiguration();
}
