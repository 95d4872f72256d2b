/*
 * Picks a scale-up enter animation for an icon by splitting the screen into a grid the size of a 7
 * by 7 table of animation resources and taking the cell that holds the icon's center. The one
 * static method only reads the static table, so there is no per-call state.
 */
package com.sonyericsson.util;

import com.sonyericsson.home.R;

/**
 * Utilities for generating animations.
 */
public final class TransitionUtils {
    /**
     * The outer index is chosen from the x coordinate and the inner one from y; every inner array
     * must have the same length, because only the first one's length is used for the y grid.
     */
    static final int[][] scaleUpTransitions = {
        {
            R.anim.scale_up_enter_0_0, R.anim.scale_up_enter_0_1, R.anim.scale_up_enter_0_2, R.anim.scale_up_enter_0_3,
            R.anim.scale_up_enter_0_4, R.anim.scale_up_enter_0_5, R.anim.scale_up_enter_0_6
        },
        {
            R.anim.scale_up_enter_1_0, R.anim.scale_up_enter_1_1, R.anim.scale_up_enter_1_2, R.anim.scale_up_enter_1_3,
            R.anim.scale_up_enter_1_4, R.anim.scale_up_enter_1_5, R.anim.scale_up_enter_1_6
        },
        {
            R.anim.scale_up_enter_2_0, R.anim.scale_up_enter_2_1, R.anim.scale_up_enter_2_2, R.anim.scale_up_enter_2_3,
            R.anim.scale_up_enter_2_4, R.anim.scale_up_enter_2_5, R.anim.scale_up_enter_2_6
        },
        {
            R.anim.scale_up_enter_3_0, R.anim.scale_up_enter_3_1, R.anim.scale_up_enter_3_2, R.anim.scale_up_enter_3_3,
            R.anim.scale_up_enter_3_4, R.anim.scale_up_enter_3_5, R.anim.scale_up_enter_3_6
        },
        {
            R.anim.scale_up_enter_4_0, R.anim.scale_up_enter_4_1, R.anim.scale_up_enter_4_2, R.anim.scale_up_enter_4_3,
            R.anim.scale_up_enter_4_4, R.anim.scale_up_enter_4_5, R.anim.scale_up_enter_4_6
        },
        {
            R.anim.scale_up_enter_5_0, R.anim.scale_up_enter_5_1, R.anim.scale_up_enter_5_2, R.anim.scale_up_enter_5_3,
            R.anim.scale_up_enter_5_4, R.anim.scale_up_enter_5_5, R.anim.scale_up_enter_5_6
        },
        {
            R.anim.scale_up_enter_6_0, R.anim.scale_up_enter_6_1, R.anim.scale_up_enter_6_2, R.anim.scale_up_enter_6_3,
            R.anim.scale_up_enter_6_4, R.anim.scale_up_enter_6_5, R.anim.scale_up_enter_6_6
        }
    };


    /**
     * Returns a animation id for a icon with specific center coordinates.
     *
     * @param screenWidth screen width
     * @param screenHeight screen height
     * @param centerX x coordinate for the icon center
     * @param centerY y coordinate for the icon center
     * @return animation resource id or 0 if the screen width or height is 0
     */
    public static int getScaleUpTransition(int screenWidth, int screenHeight, int centerX,
            int centerY) {
        int transition = 0;
        // A zero width or height returns 0 and also avoids dividing by zero.
        if (screenWidth != 0 && screenHeight != 0) {
            int tableResX = scaleUpTransitions.length;
            int tableResY = scaleUpTransitions[0].length;

            // Integer division truncates, so with width 1080 and centerX 540 this is 3780 / 1080 =
            // 3; a center exactly on the right edge gives 7 and is clamped below.
            int row = centerX * tableResX / screenWidth;
            // With height 1920 and centerY 1900 this is 13300 / 1920 = 6, the last column.
            int column = centerY * tableResY / screenHeight;

            // Centers on or past the far edge, or negative for off-screen icons, are pulled into
            // the table's range.
            if (row >= tableResX) {
                row = tableResX - 1;
            } else if (row < 0) {
                row = 0;
            }

            if (column >= tableResY) {
                column = tableResY - 1;
            } else if (column < 0) {
                column = 0;
            }

            transition = scaleUpTransitions[row][column];
        }
        return transition;
    }
}
