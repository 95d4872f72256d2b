package com.velnenor.home.time;

/**
 * A clock.
 */
public interface Clock {
    /**
     * Gets the current time of the clock in milliseconds since Epoch Time,
     * January 1, 1970 UTC
     *
     * @return The time in millis.
     */
    long getTimeInMillis();
}
