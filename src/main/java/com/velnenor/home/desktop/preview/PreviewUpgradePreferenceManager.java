/*
 * Implements UpgradePreferences for the preview so that upgrade steps are never triggered or
 * recorded from it. The shift and search-widget checks return false, and every setter, completion,
 * read and store does nothing. Only shouldCompressDesktopItems is delegated to the shared
 * UpgradePreferenceManager, so the preview uses the real desktop's current answer.
 */
package com.velnenor.home.desktop.preview;

import android.content.Context;

import com.velnenor.home.storage.UpgradePreferenceManager;
import com.velnenor.home.storage.UpgradePreferences;

/**
 * The UpgradePreferences implementation for the preview desktop.
 */
public final class PreviewUpgradePreferenceManager implements UpgradePreferences {

    private final UpgradePreferenceManager mUpgradePreferences;

    /**
     * Constructs a new PreviewUpgradePreferenceManager.
     *
     * @param context the context.
     */
    public PreviewUpgradePreferenceManager(Context context) {
        mUpgradePreferences = UpgradePreferenceManager.getInstance(context);
    }

    @Override
    public void setShouldCompressDesktopItems() {
    }

    @Override
    public void read() {
    }

    @Override
    public void store() {
    }

    @Override
    public boolean shouldShiftDesktopItemsDownwards() {
        // Always false, so preview items are never shifted down.
        return false;
    }

    @Override
    public boolean shouldAddSearchWidget() {
        // Always false, so no search widget is added.
        return false;
    }

    @Override
    public boolean shouldCompressDesktopItems() {
        // Read from the shared instance, while the setter above leaves that instance unchanged.
        return mUpgradePreferences.shouldCompressDesktopItems();
    }

    @Override
    public void completeShiftDesktopItemsDownwards() {
    }

    @Override
    public void completeAddSearchWidget() {
    }
}
