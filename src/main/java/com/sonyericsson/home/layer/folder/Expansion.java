package com.sonyericsson.home.layer.folder;

/**
 * Holds the different expansion directions for the folder expansion animation.
 *
 */
public class Expansion {

    /**
     * Go left.
     */
    public static final int LEFT = 0;

    /**
     * Go right.
     */
    public static final int RIGHT = 1;

    /**
     * Go up.
     */
    public static final int UP = 2;

    /**
     * Go down.
     */
    public static final int DOWN = 3;

    /**
     * Checks if the expansion is vertical of not.
     *
     * @param expansion the expansion to check
     * @return true if it is vertical, otherwise false
     */
    public static boolean isVertical(int expansion) {
        // Only UP and DOWN count as vertical; LEFT, RIGHT and any value outside 0 to 3 give false.
        return expansion == UP || expansion == DOWN;
    }
}
