package com.velnenor.home.storage;

import android.util.Log;

/**
 * Reads badge counts for presenter items.
 */
public final class BadgeSerializer {

    /**
     * Parses a badge count read from the database.
     *
     * @param badge - badge count as string
     * @return the badge count, or 0 if the string is not an integer
     */
    static int getBadgeCount(String badge) {
        // A null or non-numeric value such as "3a" logs an error and yields 0 instead of throwing.
        try {
            return Integer.parseInt(badge);
        } catch (NumberFormatException e) {
            Log.e("BadgeSerializer", "Sony badge from database was not an integer: " + e.getMessage());
            return 0;
        }
    }
}
