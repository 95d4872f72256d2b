package com.velnenor.home.stage;

/**
 * Holds the bounds inside a hovered stage item that the dragged item must pass to shift it, and
 * the pointer projected onto that item.
 */
final class MovementBoundsCalculator {

    /** The far bound along the item, or -1 when no item is hovered. */
    float mFarBound;

    /** The close bound along the item, or -1 when no item is hovered. */
    float mCloseBound;

    /** 0 to read x coordinates (portrait), 1 to read y coordinates (landscape). */
    int mOrientationAwarePointerIndex;

    /** The pointer in the hovered item's space, x then y. */
    final float[] mCoordsOverComponent = new float[2];
}
