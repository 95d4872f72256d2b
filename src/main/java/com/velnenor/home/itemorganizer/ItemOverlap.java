package com.velnenor.home.itemorganizer;

/**
 * This helper class is used to calculate overlapping of dragged item in a grid.
 */
public final class ItemOverlap {

    /**
     * Helper method for calculating overlapping. It assumes that it is used on a 1d X-axis line.
     * It will then calculate which part (0, 1, 2) of a cell the normalized value is above.
     * Outside range [0.0,1.0] returns -1.
     *
     * @param normalizedValue value range between 0.0f and 1.0f
     *
     * @return 0 for left, 1 for middle, 2 for right, or
     *         -1 if the given value is below/beyond the range.
     */
    public static int getIndex(float normalizedValue) {
        // Boundaries: 0.15 and 0.85 both give 1, and 0.9 gives 2. NaN fails every comparison and
        // gives 2.
        if (normalizedValue < 0.0f || normalizedValue > 1.0f) {
            return -1;
        } else if (normalizedValue < 0.15f) {
            // Left part.
            return 0;
        } else if (normalizedValue <= 0.85f) {
            // Center part.
            return 1;
        } else {
            return 2;
        }
    }
}
