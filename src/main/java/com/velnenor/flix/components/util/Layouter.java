package com.velnenor.flix.components.util;

import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

/**
 * Utility class which helps to layout and position different components. This
 * class intentionally does not contain any heavy layouting functionality, but
 * rather contains helper methods for when a specific layouting should be done.
 */
public final class Layouter {

    /**
     * Position a component (<tt>target</tt>) at a point (in world coordinates)
     * represented by a different component (<tt>anchor</tt>), using the
     * target's pivot point.
     *
     * @param target Component to be placed
     * @param anchor Component to attach the placed component to
     * @param x Anchor's x offset from left edge
     * @param y Anchor's y offset from top edge
     *
     * @see #place(Component, float, float, Component, float, float)
     */
    public static void place(Component target,
            Component anchor,
            float x,
            float y) {
        // Aligns the target's pivot point with the anchor point, using extra index 0.
        placeGivenAxes(target,
                target.getPivotPointX(),
                target.getPivotPointY(),
                anchor,
                x, y, 0);
    }

    /**
     * Position a point of a component (<tt>target</tt>) at a point
     * represented by a different component (<tt>anchor</tt>).
     *
     * @param target Component to be placed
     * @param targetX Target's x offset from left edge
     * @param targetY Target's y offset from top edge
     * @param anchor Component to attach the placed component to
     * @param anchorX Anchor's x offset from left edge
     * @param anchorY Anchor's y offset from top edge
     *
     * @see Component#setPosition(float, float)
     * @see Component#move(float, float)
     */
    public static void place(Component target,
            float targetX, float targetY,
            Component anchor,
            float anchorX, float anchorY) {
        placeGivenAxes(target,
                targetX, targetY,
                anchor,
                anchorX, anchorY, 0);
    }

    /**
     * Position a point of a component (<tt>target</tt>) at a point
     * represented by a different component (<tt>anchor</tt>).
     *
     * @param target Component to be placed
     * @param targetX Target's x offset from left edge
     * @param targetY Target's y offset from top edge
     * @param anchor Component to attach the placed component to
     * @param anchorX Anchor's x offset from left edge
     * @param anchorY Anchor's y offset from top edge
     * @param extraIndex Extra index to be sent to
     * {@link Component#getPointX(float, int)} and
     * {@link Component#getPointY(float, int)} of the anchor
     *
     * @see Component#setPosition(float, float)
     * @see Component#move(float, float)
     */
    public static void place(Component target,
            float targetX, float targetY,
            Component anchor,
            float anchorX, float anchorY,
            int extraIndex) {
        placeGivenAxes(target,
                targetX, targetY,
                anchor,
                anchorX, anchorY,
                extraIndex);
    }

    /**
     * Position a point of a component (<tt>target</tt>) at a point
     * represented by a different component (<tt>anchor</tt>). Coordinates
     * equal to {@link Float#MIN_VALUE} leave that axis unchanged.
     */
    public static void placeGivenAxes(Component target,
            float targetX, float targetY,
            Component anchor,
            float anchorX, float anchorY,
            int extraIndex) {
        // Null checks come before the debug warning, which dereferences target.
        if (target == null) {
            throw new IllegalArgumentException("Component to place must not be null.");
        }
        if (anchor == null) {
            throw new IllegalArgumentException("Component to place against must not be null.");
        }

        // The parent check costs nothing in non-debug builds. It only warns and never stops
        // placement.
        if (FlixConfiguration.isDebugEnabled()) {
            warnPlaceBeforeAddingToParent(target);
        }

        // Float.MIN_VALUE is the smallest positive float, not the most negative one. It serves as
        // the "leave this axis unchanged" sentinel, so an axis whose requested coordinate is
        // exactly that value is not placed.
        float absoluteX = Float.MIN_VALUE;
        float absoluteY = Float.MIN_VALUE;

        // An axis is computed only when both the anchor and target coordinates are given.
        // Otherwise absoluteX stays the sentinel and placeAt keeps the current x.
        if (anchorX != Float.MIN_VALUE
                && targetX != Float.MIN_VALUE) {
            absoluteX = anchor.getWorldX()
                    + anchor.getPointX(anchorX, extraIndex);
        }

        if (anchorY != Float.MIN_VALUE
                && targetY != Float.MIN_VALUE) {
            absoluteY = anchor.getWorldY()
                    + anchor.getPointY(anchorY, extraIndex);
        }

        // Passes the sentinels on unchanged, so skipped axes are skipped there too.
        placeAt(target, targetX, targetY, absoluteX, absoluteY);
    }

    /**
     * Hard set the position of <tt>target</tt> in absolute coordinates.
     * Coordinates equal to {@link Float#MIN_VALUE} leave that axis unchanged.
     *
     * @param target
     * @param targetX X offset to place relative to the left bound
     * (so e.g., 0 will place the component to the leftmost boundary of
     * <tt>target</tt>, and 1 will place <tt>target</tt> to the rightmost edge
     * regardless of how wide/tall <tt>target</tt> is
     * @param targetY Y offset to place relative to the top bound
     * @param absoluteX Target X position to place <tt>target</tt> in world
     * coordinates.
     * @param absoluteY Target Y position to place <tt>target</tt> in world
     * coordinates.
     */
    public static void placeAt(Component target,
            float targetX, float targetY,
            float absoluteX, float absoluteY) {
        if (target == null) {
            throw new IllegalArgumentException("Component to layout must not be null.");
        }

        // Store target position in temporary variables
        float newX = target.getX();
        float newY = target.getY();

        // Convert the world position to a local one and subtract the offset
        // of the requested point within the target.
        if (absoluteX != Float.MIN_VALUE && targetX != Float.MIN_VALUE) {
            // getWorldX() - getX() is the world offset of the target's parent. Example: parent at
            // world 100, a requested point 10 into the target, and absoluteX 150 give newX = 150 -
            // 100 - 10 = 40.
            newX = absoluteX - (target.getWorldX() - target.getX())
                    - target.getPointX(targetX, 0);
        }
        if (absoluteY != Float.MIN_VALUE && targetY != Float.MIN_VALUE) {
            newY = absoluteY - (target.getWorldY() - target.getY())
                    - target.getPointY(targetY, 0);
        }

        // Always called, even when both axes were skipped, with the unchanged position.
        target.setPosition(newX, newY);
    }

    /**
     * Move the direct children of a specified component so that the center of
     * their bounds is aligned with the center point of the target component.
     * If the <tt>target</tt> does not have any children, then this method is
     * a no-op.
     *
     * @param target Component whose children are moved
     * @param extraIndex Extra index to be sent to
     * {@link Component#getPointX(float, int)} and
     * {@link Component#getPointY(float, int)} of the target
     */
    public static void placeChildren(Component target, int extraIndex) {
        // Leaves the component untouched when it has no children, so it never measures empty
        // bounds.
        if (!target.hasChildren()) return;

        RectF childrenBounds = target.measureBounds();

        float parentAnchorX = 0.5f;
        float parentAnchorY = 0.5f;

        // Example: bounds left 10, width 40, and a target center point at 50 give offset = -10 -
        // 20 + 50 = 20. The children's center moves from 30 to 50.
        float offsetX = -childrenBounds.left
                - parentAnchorX * childrenBounds.width()
                + target.getPointX(parentAnchorX, extraIndex);
        float offsetY = -childrenBounds.top
                - parentAnchorY * childrenBounds.height()
                + target.getPointY(parentAnchorY, extraIndex);

        target.moveChildren(offsetX, offsetY);
    }

    /**
     * Snap a component to the pixel grid. Does not snap the child components
     * of the provided component.
     *
     * @param target Component to snap
     *
     * @see #snapDescendantsToPixel(Component)
     */
    public static void snapToPixel(Component target) {
        // Moves by the rounding difference, so the world position of point 0 lands on an integer.
        // Math.round rounds halves up: 2.5 becomes 3 and -2.5 becomes -2.
        final float compX = target.getWorldX() + target.getPointX(0);
        final float compY = target.getWorldY() + target.getPointY(0);
        target.move(
                ((float) Math.round(compX)) - compX,
                ((float) Math.round(compY)) - compY);
    }

    /**
     * Rounds the position to the nearest pixel using floor(x + 0.5). Does not
     * snap any of the child components of the provided component.
     *
     * @param target
     */
    public static void snapToPixelByFloor(Component target) {
        // floor(x + 0.5) example: 3.5 becomes 4 and -3.5 becomes -3.
        final float compX = target.getWorldX() + target.getPointX(0);
        final float compY = target.getWorldY() + target.getPointY(0);
        target.move(
                ((float) Math.floor(compX + 0.5f)) - compX,
                ((float) Math.floor(compY + 0.5f)) - compY);
    }

    /**
     * Snap all descendants of the provided component to the pixel grid.
     */
    public static void snapDescendantsToPixel(Component target) {
        // Each child is snapped before its own descendants, so they are rounded against their
        // parent's final position. Recursion depth equals the tree depth.
        final int c = target.getNbrChildren();
        for (int i = 0; i < c; i++) {
            Component child = target.getChild(i);
            snapToPixel(child);
            snapDescendantsToPixel(child);
        }
    }

    /**
     * Only warns when there is no parent. Placement still proceeds.
     */
    public static void warnPlaceBeforeAddingToParent(Component target) {
        Component parent = target.getParent();
        if (parent == null) {
            FlixUsageWarnings.LayoutWarnings.placeBeforeAddingToParent(target);
        }
    }

    /**
     * Simple helper method which determines the relative vertical difference of
     * two components. If lower is above upper, then a negative value is
     * returned.
     *
     * @param upper
     * @param lower
     * @return Signed vertical difference between the center of upper and the
     * given point of lower
     */
    public static float measureBetweenY(Component upper, Component lower,
            float pointPosY) {
        // upper is always measured at its vertical center, and lower at the caller's pointPosY.
        float upperC = upper.getWorldY() + upper.getPointY(0.5f, 0);
        float lowerC = lower.getWorldY() + lower.getPointY(pointPosY, 0);
        return lowerC - upperC;
    }

    /**
     * Resizes the provided component to its children and centers the children
     * within it.
     *
     * @param target Component to envelop its descendants
     */
    public static void envelopDescendants(Component target) {
        // Resizing must come first because centering reads the target's points, which depend on
        // its new size. The children are centered using extra index 1.
        target.setSizeToChildren();

        // Center the children within the resized component.
        placeChildren(target, 1);
    }
}
