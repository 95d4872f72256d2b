package com.velnenor.home.time;

/**
 * A Clock which uses the {@link System#currentTimeMillis() System.currentTimeMillis()} method to
 * get the current time.
 */
public class SystemCurrentTimeClock implements Clock {

    @Override
    public long getTimeInMillis() {
        // This is wall-clock time, so it can jump when the system time is changed.
        return System.currentTimeMillis();
    }
}
