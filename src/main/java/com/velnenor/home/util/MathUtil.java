package com.velnenor.home.util;

/**
 * Small math helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * @return value limited to the range [min, max].
     */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * @return value limited to the range [min, max].
     */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * @return the smallest of the given values.
     */
    public static float min(float first, float... others) {
        float min = first;
        for (float value : others) {
            min = Math.min(min, value);
        }
        return min;
    }
}
