package com.sonyericsson.util;

/**
 * Used to create unique tags to store in {@link View#setTag(int, Object)}
 */
public class ViewTag {

    private static int TAG_COUNTER = 0xFFAEAA00;

    /**
     * Creates a next valid tag.
     * 
     * @return A unique id that can be used as a tag in view tags.
     */
    public static int createNextTag() {
        // Returns the current value, then increments, so successive calls give consecutive ints.
        return TAG_COUNTER++;
    }
}
