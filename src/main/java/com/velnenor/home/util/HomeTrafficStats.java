package com.velnenor.home.util;

import android.net.TrafficStats;
import android.os.Build;

/**
 * Helper class for setting the thread stats tag of {@code TrafficStats}
 * across API versions.
 */
public final class HomeTrafficStats {

    /**
     * Set the current thread default {@link TrafficStats} tag and return the previous one.
     * Uses {@code TrafficStats#getAndSetThreadStatsTag(int)} if available.
     *
     * @param tag the tag to set the current thread default {@link TrafficStats} tag to.
     * @return The tag that was set before.
     *
     * @see TrafficStats#setThreadStatsTag(int)
     * @see TrafficStats#getThreadStatsTag()
     * @see TrafficStats#getAndSetThreadStatsTag(int)
     */
    @SuppressWarnings("deprecation")
    public static int getAndSetThreadStatsTag(final int tag) {
        // From O on, reading and setting happen in one call. Older versions read and then set in
        // two steps. The returned tag lets callers restore the previous one when they are done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return TrafficStats.getAndSetThreadStatsTag(tag);
        } else {
            int existing = TrafficStats.getThreadStatsTag();
            TrafficStats.setThreadStatsTag(tag);
            return existing;
        }
    }
}
