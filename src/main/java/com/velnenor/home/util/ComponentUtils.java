package com.velnenor.home.util;

import com.velnenor.flix.components.Component;

/**
 * Utils that can be used with Flix graphics objects.
 */
public class ComponentUtils {

    /**
     * Checks if the given screen position is within the bounds of the {@link Component}, uses the current world transforms.
     *
     * @param node the node
     * @param x the x position to check
     * @param y the y position to check
     * @return true if intersects, otherwise false
     */
    public static boolean intersectsScreenPosition(Component node, float x, float y) {

        // Left edge is world X plus the point 0 offset; world X 10, offset -5, width 20 gives 5 to
        // 25.
        final float minX = node.getWorldX() + node.getPointX(0);
        final float minY = node.getWorldY() + node.getPointY(0);
        final float maxX = minX + node.getWidth();
        final float maxY = minY + node.getHeight();

        // Edges are inclusive, so a position exactly on the border counts as inside.
        return minX <= x && maxX >= x && minY <= y && maxY >= y;
    }
}
