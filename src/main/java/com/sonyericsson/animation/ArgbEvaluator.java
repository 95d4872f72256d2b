package com.sonyericsson.animation;

import android.animation.TypeEvaluator;

/**
 * This evaluator can be used to perform type interpolation between integer
 * values that represent ARGB colors.
 */
public class ArgbEvaluator implements TypeEvaluator<Object> {

    /**
     * Created with an empty constructor.
     */
    public ArgbEvaluator() {
    }

    /**
     * This function returns the calculated in-between value for a color
     * interpolation animation.
     * 
     * @param fraction The fraction from the starting to the ending values
     * @param startValue The start color
     * @param endValue The end color
     * @return A value between startValue and endValue that can be used to
     *         represent the next color along the color interpolation.
     */
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be Integer colors; any other type throws ClassCastException, and null
        // throws NullPointerException on unboxing.
        int startInt = ((Integer)startValue).intValue();
        // The unsigned shift keeps alpha in 0..255 without a mask. A signed shift would make alpha
        // 0x80 and above negative.
        int startA = (startInt >>> 24);
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = ((Integer)endValue).intValue();
        int endA = (endInt >>> 24);
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        // Each channel is interpolated on its own and truncated toward zero. For example, red from
        // 0 to 255 at fraction 0.5 gives 127.
        return ((startA + (int)(fraction * (endA - startA))) << 24) |
                ((startR + (int)(fraction * (endR - startR))) << 16) |
                ((startG + (int)(fraction * (endG - startG))) << 8) |
                ((startB + (int)(fraction * (endB - startB))));
    }

}
