package com.velnenor.home.storage;

/**
 * Interface for the calls that change the upgrades preferences.
 */
public interface UpgradePreferences {

    /**
     * Load upgrade preferences.
     */
    public void read();

    /**
     * Store the preferences. Will only do something if any preference value has changed.
     */
    public void store();

    /**
     * Check if desktop items should be compressed to remove gaps between items and pages.
     * @return True if desktop items should be compressed, false if not.
     */
    public boolean shouldCompressDesktopItems();

    /**
     * Check if desktop items should be shifted downwards.
     * @return True if desktop items should shifted downwards, false if not.
     */
    public boolean shouldShiftDesktopItemsDownwards();

    /**
     * Mark the shift of desktop items downwards as completed.
     */
    public void completeShiftDesktopItemsDownwards();

    /**
     * Check if the search bar widget should be added.
     * @return True if the search widget should be added, false if not.
     */
    public boolean shouldAddSearchWidget();

    /**
     * Mark the search widget addition as completed.
     */
    public void completeAddSearchWidget();

    /**
     * Clear the compress desktop items preference if it is set.
     */
    public void setShouldCompressDesktopItems();

}
