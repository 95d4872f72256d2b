package com.velnenor.flix.components;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Utilities for managing transformations and projections.
 */
public final class ComponentTransform {
    /**
     * The static scratch buffers are shared. Each one is used only while holding its own lock.
     */
    private static final int NBR_BOUNDING_CORNERS = 4;

    /** The temporary float array. */
    private static float[] TEMP_FLOATS_8 = new float[8];

    /** The temporary float array. */
    private static float[] TEMP_FLOATS_9 = new float[9];
    /** The temporary float array. */
    private static float[] TEMP_FLOATS_2 = new float[2];

    /** The temporary RectF. */
    private static RectF TEMP_RECT1 = new RectF();
    /** The temporary RectF. */
    private static RectF TEMP_RECT2 = new RectF();

    /**
     *
     * Project the rectangle into screen space with the given matrix.
     * @param r1
     *            the coordinate for first corner
     * @param c1
     *            the coordinate for the first corner
     * @param r2
     *            the coordinate for second corner
     * @param c2
     *            the coordinate for second corner
     * @param m
     *            the matrix
     * @param out
     *            float array large enough to hold the projected vertices
     */
    public static void transformRectangle(float r1, float c1, float r2, float c2, Matrix m,
            float[] out) {
        // The corner order is (r1,c1), (r1,c2), (r2,c1), (r2,c2). For (0,0,w,h), this gives
        // top-left, (0,h), (w,0), bottom-right. The screen-point projection depends on this order.
        out[0] = r1;
        out[1] = c1;

        out[2] = r1;
        out[3] = c2;

        out[4] = r2;
        out[5] = c1;

        out[6] = r2;
        out[7] = c2;

        // This transforms in place. Each point is read before it is overwritten.
        transformPoints(out, NBR_BOUNDING_CORNERS, m, out);
    }

    /**
     * Transform points according to the specified matrix. Points must be in one of the following
     * pair formats: { [x y] } x and y coordinates
     * @param pts
     *            the points to transform
     * @param nbrPoints
     *            the number of points to transform
     * @param m
     *            the matrix
     * @param out
     *            the result array
     */
    private static void transformPoints(float[] pts, int nbrPoints, Matrix m, float[] out) {
        synchronized (TEMP_FLOATS_9) {
            final float[] v = TEMP_FLOATS_9;
            // getValues fills a row-major 3x3 matrix. Entries 6 to 8 form the perspective row.
            m.getValues(v);

            int off = 0;

            // Points are x,y pairs, so pts and out must each hold 2 * nbrPoints floats.
            int count = nbrPoints * 2 + off;

            while (off < count) {
                float x = pts[off];
                float y = pts[off + 1];

                float u = v[0] * x + v[1] * y + v[2];
                float w = v[6] * x + v[7] * y + v[8];
                float z = v[3] * x + v[4] * y + v[5];

                // This is the homogeneous divide. An affine matrix gives w = 1. When w is 0, u and
                // z are written undivided.
                if (w != 0) {
                    float s = 1f / w;
                    u *= s;
                    z *= s;
                }

                out[off++] = u;
                out[off++] = z;
            }
        }
    }

    /**
     * Project the point onto the coordinate system defined by three corners of a rectangle: an
     * origin corner, a corner along the column vector and a corner along the row vector.
     * @param pointSrcX
     *            the source x coordinate
     * @param pointSrcY
     *            the source y coordinate
     * @param srcRowX
     *            the x coordinate of the origin corner
     * @param srcRowY
     *            the y coordinate of the origin corner
     * @param srcColX
     *            the x coordinate of the column corner
     * @param srcColY
     *            the y coordinate of the column corner
     * @param tgtRowX
     *            the x coordinate of the row corner
     * @param tgtRowY
     *            the y coordinate of the row corner
     * @param out
     *            output argument holding the projected point in unit space, out[x, y]; may be
     *            null
     * @return true if the projected point is inside the rectangle
     */
    public static boolean projectPointOnRectangle(float pointSrcX,
            float pointSrcY, float srcRowX, float srcRowY, float srcColX, float srcColY,
            float tgtRowX, float tgtRowY, float[] out) {
        // Locked because the shared buffer stands in for out when out is null.
        synchronized (TEMP_FLOATS_2) {
            if (out == null) {
                out = TEMP_FLOATS_2;
            }

            final float rowCoordX = tgtRowX - srcRowX;
            final float rowCoordY = tgtRowY - srcRowY;

            final float colCoordX = srcColX - srcRowX;
            final float colCoordY = srcColY - srcRowY;

            final float pX = pointSrcX - srcRowX;
            final float pY = pointSrcY - srcRowY;

            // This solves p = u * row + v * col using dot products. For row (100,0), col (0,50)
            // and p (25,10): aa=10000, ab=0, bb=2500, ap=2500, dp=500, which gives u=0.25 and
            // v=0.2.
            final float aa = rowCoordX * rowCoordX + rowCoordY * rowCoordY;
            final float ab = rowCoordX * colCoordX + rowCoordY * colCoordY;
            final float ap = rowCoordX * pX + rowCoordY * pY;

            final float bb = colCoordX * colCoordX + colCoordY * colCoordY;
            final float dp = colCoordX * pX + colCoordY * pY;

            // When the edges are parallel or of zero length, the divisor is 0. u and v then come
            // out infinite or NaN, and the range test returns false.
            final float inv = 1f / (aa * bb - ab * ab);
            final float u = (bb * ap - ab * dp) * inv;

            float v = (aa * dp - ab * ap) * inv;

            if (out != null) {
                out[0] = u;
                out[1] = v;
            }

            // The range is half-open, so a point exactly on the far row or column edge counts as
            // outside.
            return out[0] >= 0f && out[1] >= 0f && out[0] < 1f && out[1] < 1f;
        }
    }

    /**
     * Determines whether the point intersects the bounding rectangle of the four points in the
     * float array.
     * @param pX the x coordinate
     * @param pY the y coordinate
     * @param bg the four points as x, y pairs
     * @return true if the point is inside the bounding rectangle
     */
    public static boolean intersectPointWithBoundingRect(float pX, float pY, float[] bg) {
        // Unlike the unit test above, this test includes all four edges.
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;

        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        // Exactly four x,y pairs are read, so bg needs at least 8 floats.
        for (int vIdx = 0; vIdx < 8; vIdx += 2) {
            float x = bg[vIdx];
            float y = bg[vIdx + 1];

            if (x < minX) {
                minX = x;
            }

            if (x > maxX) {
                maxX = x;
            }

            if (y < minY) {
                minY = y;
            }

            if (y > maxY) {
                maxY = y;
            }
        }

        return (pX >= minX && pX <= maxX) && (pY >= minY && pY <= maxY);
    }

    /**
     * Projects the screen coordinate onto the component. The projected point is always written
     * to out.
     * @param comp the component
     * @param screenRow the screen x coordinate
     * @param screenCol the screen y coordinate
     * @param out the projected point in component space, may be null
     * @return true if the screen coordinate is inside the component
     */
    public static boolean projectScreenPointOnComponent(Component comp,
            float screenRow, float screenCol, float[] out) {
        return projectScreenPointOnComponentInternal(comp, screenRow, screenCol, true, out);
    }

    /**
     * Projects the screen coordinate onto the component.
     * @param comp the component
     * @param screenRow the screen x coordinate
     * @param screenCol the screen y coordinate
     * @param alwaysProject true if out should be written also when the point is outside
     * @param out the projected point in component space, may be null
     * @return true if the screen coordinate is inside the component
     */
    public static boolean projectScreenPointOnComponent(Component comp,
            float screenRow, float screenCol, boolean alwaysProject, float[] out) {
        return projectScreenPointOnComponentInternal(comp, screenRow, screenCol, alwaysProject, out);
    }

    /**
     * Project a screen space point (x, y) onto a component.
     * @param comp the component
     * @param screenRow the screen space x coordinate
     * @param screenCol the screen space y coordinate
     * @param alwaysProject true if out should be written also when the point is outside
     * @param out the projected point in component space, may be null
     * @return true if the point is inside the component
     */
    private static boolean projectScreenPointOnComponentInternal(Component comp,
            float screenRow, float screenCol, boolean alwaysProject, float[] out) {
        final float w = comp.mWidth;

        final float h = comp.mHeight;
        final Matrix totalMatrix = comp.getTransformMatrix();

        // Without a matrix, the component is axis-aligned at its drawn position and unscaled. All
        // four edges count as inside.
        if (totalMatrix == null) {
            final float srcX1 = comp.mDrawnLeft + 0;
            final float srcY1 = 0 + comp.mDrawnTop;
            final float srcX2 = w + comp.mDrawnLeft;
            final float srcY2 = h + comp.mDrawnTop;

            boolean intr = screenRow >= srcX1 && screenCol >= srcY1
                    && screenRow <= srcX2 && screenCol <= srcY2;

            if (out != null && (alwaysProject || intr)) {
                // The offset from the drawn origin is already in component units.
                out[0] = screenRow - srcX1;
                out[1] = screenCol - srcY1;
            }
            return intr;
        } else {
            // Locks are always taken in the order TEMP_FLOATS_8, then TEMP_FLOATS_9 or
            // TEMP_FLOATS_2 inside the calls below.
            synchronized (TEMP_FLOATS_8) {
                float[] screenBounds = TEMP_FLOATS_8;
                ComponentTransform.transformRectangle(0, 0, w, h, totalMatrix,
                        screenBounds);

                // The bounding-rect test rejects distant points cheaply. It is skipped when out
                // must be written regardless.
                if ((alwaysProject && out != null)
                        || intersectPointWithBoundingRect(screenRow, screenCol, screenBounds)) {
                    // Corners 0 to 1 are the origin, 2 to 3 are (0,h) as the column corner, and 4
                    // to 5 are (w,0) as the row corner. So u runs along the width and v along the
                    // height.
                    boolean intr = projectPointOnRectangle(screenRow, screenCol,
                                    screenBounds[0], screenBounds[1],
                                    screenBounds[2], screenBounds[3],
                                    screenBounds[4], screenBounds[5], out);

                    if (out != null) {
                        if (alwaysProject || intr) {
                            // Unit coordinates are scaled to component space. u = 0.25 with width
                            // 200 gives 50.
                            out[0] *= comp.mWidth;
                            out[1] *= comp.mHeight;
                        }
                    }
                    return intr;
                }
            }
        }
        // Reached only when the bounding-rect test rejects the point and writing out was not
        // forced.
        return false;
    }

    /**
     * Project a point on the horizontal center of the component into the screen space
     * coordinate system.
     * @param comp the target component
     * @param unitY the unit y value of the component point
     * @param out the resulting screen space coordinate as array float[x,y]
     */
    public static void projectComponentPointOnScreen(Component comp,
            float unitY, float[] out) {
        final Matrix totalMatrix = comp.getTransformMatrix();

        if (totalMatrix == null) {
            // x is always the horizontal centre. unitY 0 is the top edge and 1 the bottom edge.
            out[0] = comp.mDrawnLeft + 0.5f * comp.mWidth;
            out[1] = comp.mDrawnTop + unitY * comp.mHeight;
        } else {
            float x = 0.5f * (comp.mWidth);
            float y = unitY * (comp.mHeight);

            out[0] = x;
            out[1] = y;

            ComponentTransform.transformPoints(out, 1, totalMatrix, out);
        }
    }

    /**
     * Calculate the screen bounding RectF of the component.
     * @param comp the component
     * @return the resulting screen bounding RectF
     */
    public static RectF calculateComponentBoundingRectOnScreen(Component comp) {
        // Allocates a new RectF on every call. The overload taking out avoids this.
        RectF out = new RectF();

        calculateComponentBoundingRectOnScreen(comp, out);

        return out;
    }

    /**
     * Calculate the screen bounding RectF of the component.
     * @param comp the component
     * @param out the resulting screen bounding RectF
     */
    public static void calculateComponentBoundingRectOnScreen(Component comp, RectF out) {
        Matrix totalMatrix = comp.getTransformMatrix();

        if (totalMatrix == null) {
            // Integer.MIN_VALUE in mDrawnLeft marks a component with no drawn position. The result
            // is then an empty rect.
            if (comp.mDrawnLeft != Integer.MIN_VALUE) {
                out.left = comp.mDrawnLeft;
                out.top = comp.mDrawnTop;
                out.right = out.left + comp.mWidth;
                out.bottom = out.top + comp.mHeight;
            } else {
                out.setEmpty();
            }
        } else {
            synchronized (TEMP_FLOATS_8) {
                final float[] screenBounds = TEMP_FLOATS_8;
                transformRectangle(0, 0, comp.mWidth, comp.mHeight, totalMatrix,
                        screenBounds);

                float minX = Float.POSITIVE_INFINITY;
                float maxX = Float.NEGATIVE_INFINITY;

                float minY = Float.POSITIVE_INFINITY;
                float maxY = Float.NEGATIVE_INFINITY;

                // All four projected corners are scanned, so a rotated or perspective component
                // gets its axis-aligned screen bounds.
                for (int vIdx = 0; vIdx < screenBounds.length; vIdx += 2) {
                    float x = screenBounds[vIdx];
                    float y = screenBounds[vIdx + 1];

                    if (x < minX) {
                        minX = x;
                    }

                    if (x > maxX) {
                        maxX = x;
                    }

                    if (y < minY) {
                        minY = y;
                    }

                    if (y > maxY) {
                        maxY = y;
                    }
                }

                out.left = minX;
                out.top = minY;
                out.right = maxX;
                out.bottom = maxY;
            }
        }
    }
}
