package com.velnenor.home.util;

/**
 * Utility class for mutable int
 */
public final class MutableInt {

    /**
     * The mutable value
     */
    public int value;

    /**
     * Mutable int constructor
     *
     * @param value the initial value.
     */
    public MutableInt(int value) {
        // Any int is stored as given; the field is public and unsynchronized.
        this.value = value;
    }
}
