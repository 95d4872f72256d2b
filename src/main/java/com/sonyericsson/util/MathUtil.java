package com.sonyericsson.util;

/**
 * Small numeric helpers.
 */
public class MathUtil {

    /**
     * Limits a value to a range.
     *
     * @return min if value is below it, max if value is above it, else value.
     */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Limits a value to a range.
     *
     * @return min if value is below it, max if value is above it, else value.
     */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Parses a decimal integer.
     *
     * @param value The text, may be null.
     * @param defaultValue Returned when value is null or no integer.
     * @return The integer in value, or defaultValue.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
