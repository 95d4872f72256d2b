package com.velnenor.home.desktop.preview;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.home.desktop.ManualDesktopPreferenceManager;

/**
 * Preference manager for the preview desktop.
 */
public final class PreviewDesktopPreferenceManager extends ManualDesktopPreferenceManager {

    /**
     * Creates a preference manager for the preview desktop. This implementation is a null-object,
     * as it doesn't store or read any data from storage in order to make the model not touch
     * the desktop in any way while in preview mode.
     *
     * @param context The context.
     */
    public PreviewDesktopPreferenceManager(Context context) {
        super(context);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        // Throws so that any path reaching real shared preferences fails loudly instead of
        // touching the desktop's stored values.
        throw new UnsupportedOperationException("Not allowed to store preview desktop data.");
    }

    /**
     * read, store and clearAll are no-ops, so they never reach getSharedPreferences.
     */
    @Override
    public void read() {
    }

    @Override
    public void store() {
    }

    @Override
    public void store(boolean commit){
    }

    @Override
    public void clearAll() {
    }
}
