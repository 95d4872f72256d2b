/*
 * Keeps one-time launcher upgrade flags in a private shared-preferences file and mirrors them in
 * memory so they can be queried and cleared from any thread. read loads the flags once. Each query
 * method, store and setShouldCompressDesktopItems throw IllegalStateException until read has run.
 * The complete and clear methods change a flag in memory and mark the set as changed, and store
 * then writes all three flags in one batch and resets that mark. File access is synchronized on
 * the instance, while queries rely on the atomic fields and the volatile read marker.
 */
package com.velnenor.home.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.sonyericsson.home.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manager that stores information about what upgrade processes have been done and what still need to be done.
 */
public final class UpgradePreferenceManager implements UpgradePreferences {

    private static final String SHARED_PREFERENCES_KEY = "home_upgrade_preferences";

    private static final String PREFERENCE_COMPRESS_DESKTOP_ITEMS = "compress_desktop_items";

    private static final String PREFERENCE_REMOVE_DUPLICATE_SEARCHBAR = "remove_duplicate_searchbar";

    private static final String PREFERENCE_SHIFT_DESKTOP_ITEMS_DOWNWARDS = "shift_desktop_items_downwards";

    private static final String PREFERENCE_ADD_SEARCH_WIDGET = "SEARCH_BAR_SHARED_PREFERENCES_KEY";

    @SuppressLint("StaticFieldLeak")
    // We are using the application context for instance.
    private static UpgradePreferenceManager sInstance;

    // Stored preferences
    private final AtomicBoolean mPreferenceCompressDesktopItems = new AtomicBoolean();

    // Forces compression of desktop items regardless of the stored preference.
    private final AtomicBoolean mForceCompressDesktopItems = new AtomicBoolean(false);

    // Save if any preference value has changed after reading
    private final AtomicBoolean mChanged = new AtomicBoolean(false);

    // Shift all desktop items downwards
    private final AtomicBoolean mPreferenceShiftDesktopItemsDownwards = new AtomicBoolean(false);

    // Add search widget
    private final AtomicBoolean mPreferenceAddSearchWidget = new AtomicBoolean(false);

    private final Context mContext;

    /**
     * Volatile so the unsynchronized query methods see the value that the synchronized read method
     * sets.
     */
    private volatile boolean mPreferencesRead;

    /**
     * Private constructor to prevent instantiation.
     * @param context Any context.
     */
    private UpgradePreferenceManager(final Context context) {
        mContext = context;
        mPreferencesRead = false;
    }

    /**
     * Get an instance of the set up manager.
     * @param context Any context.
     * @return A manager.
     */
    public static synchronized UpgradePreferenceManager getInstance(final Context context) {
        // Only the first caller's context is used. Its application context is kept so the
        // long-lived singleton does not hold an activity, and later calls ignore their argument.
        if (sInstance == null) {
            sInstance = new UpgradePreferenceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public synchronized void read() {
        // After the first load, later calls return at once, so in-memory changes that are not yet
        // stored are not replaced by file values.
        if (!mPreferencesRead) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

            // Default to the device's resource setting
            boolean compressDesktopItems = mContext.getResources().getBoolean(R.bool.desktop_compress_items);
            // A stored value wins, and the device resource applies only when this key was never
            // written.
            mPreferenceCompressDesktopItems.set(sharedPreferences.getBoolean(
                    PREFERENCE_COMPRESS_DESKTOP_ITEMS, compressDesktopItems));

            // Whether this key exists, not its value, decides if the search widget and shift steps
            // may run, and store does not write it. If the key exists and the other two keys are
            // missing, both flags default to true. If it is absent, both are false whatever the
            // file holds.
            if (sharedPreferences.contains(PREFERENCE_REMOVE_DUPLICATE_SEARCHBAR)) {
                boolean addSearchWidget = sharedPreferences.getBoolean(PREFERENCE_ADD_SEARCH_WIDGET, true);
                mPreferenceAddSearchWidget.set(addSearchWidget);

                boolean shiftDesktopItems = sharedPreferences.getBoolean(PREFERENCE_SHIFT_DESKTOP_ITEMS_DOWNWARDS, true);
                mPreferenceShiftDesktopItemsDownwards.set(shiftDesktopItems);
            } else {
                mPreferenceAddSearchWidget.set(false);
                mPreferenceShiftDesktopItemsDownwards.set(false);
            }

            // Set only after every flag is filled in, so a query that sees true also sees the
            // loaded values.
            mPreferencesRead = true;
        }
    }

    @Override
    public synchronized void store() {
        checkIfInitialized();
        // compareAndSet tests and clears the mark in one step, so a call with no pending changes
        // writes nothing and two calls cannot both write the same batch.
        if (mChanged.compareAndSet(true, false)) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor writer = sharedPreferences.edit();

            writer.putBoolean(PREFERENCE_COMPRESS_DESKTOP_ITEMS, mPreferenceCompressDesktopItems.get());
            writer.putBoolean(PREFERENCE_ADD_SEARCH_WIDGET, mPreferenceAddSearchWidget.get());
            writer.putBoolean(PREFERENCE_SHIFT_DESKTOP_ITEMS_DOWNWARDS, mPreferenceShiftDesktopItemsDownwards.get());

            // apply updates the in-memory preferences at once and writes the file in the
            // background, so this call does not wait for the disk.
            writer.apply();
        }
    }

    @Override
    public boolean shouldCompressDesktopItems() {
        checkIfInitialized();
        // True when either flag is set. The stored flag comes from read and is cleared by
        // setShouldCompressDesktopItems.
        return mForceCompressDesktopItems.get() || mPreferenceCompressDesktopItems.get();
    }

    @Override
    public boolean shouldShiftDesktopItemsDownwards() {
        checkIfInitialized();
        return mPreferenceShiftDesktopItemsDownwards.get();
    }

    @Override
    public void completeShiftDesktopItemsDownwards() {
        // The flag changes only in memory until store writes false for this key.
        mPreferenceShiftDesktopItemsDownwards.set(false);
        mChanged.set(true);
    }

    @Override
    public boolean shouldAddSearchWidget() {
        checkIfInitialized();
        return mPreferenceAddSearchWidget.get();
    }

    @Override
    public void completeAddSearchWidget() {
        mPreferenceAddSearchWidget.set(false);
        mChanged.set(true);
    }

    @Override
    public void setShouldCompressDesktopItems() {
        checkIfInitialized();
        // Clears the flag, as the interface describes. Only a true-to-false change marks the set
        // as changed, so a repeat call, or a call when the flag is already false, leaves nothing
        // to store.
        if (mPreferenceCompressDesktopItems.compareAndSet(true, false)) {
            mChanged.set(true);
        }
    }

    /**
     * Check if the upgrades preferences has been read from their shared preference file.
     */
    private void checkIfInitialized() {
        // Stops queries from returning the field defaults before read has replaced them. The
        // exception carries no message.
        if (!mPreferencesRead) {
            throw new IllegalStateException();
        }
    }
}
