package com.sonyericsson.graphics.mesh;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helper functions for {@link Mesh}.
 */
public class MeshUtils {

    /**
     * Finds the Vertex in pVertexList closest to pX and pY
     * @param pX Point on X axis
     * @param pY Point on Y axis
     * @param pVertexList List of vertices
     * @return Vertex closest to pX, pY or null if pVertexList is empty
     */
    static Vertex findClosestVertex(float pX, float pY, List<Vertex> pVertexList) {
        // Squared distances avoid a square root. The strict < keeps the first of equally close
        // vertices, and an empty list returns null.
        float sqrDist;
        float dx, dy;
        float minSqrDist = Float.MAX_VALUE;
        Vertex result = null;
        for (Vertex vertex : pVertexList) {
            dx = vertex.x - pX;
            dy = vertex.y - pY;
            sqrDist = dx * dx + dy * dy;
            if (sqrDist < minSqrDist) {
                minSqrDist = sqrDist;
                result = vertex;
            }
        }
        return result;
    }

    /**
     * Creates a list of {@link com.sonyericsson.graphics.mesh.AbsoluteConstraint} with K = pSpringStiffness between
     * neighbouring vertices in a {@link com.sonyericsson.graphics.mesh.Mesh}.
     * @param pMesh Input mesh
     * @param pSpringStiffness Spring stiffness K of each constraint
     * @return List of {@link com.sonyericsson.graphics.mesh.AbsoluteConstraint}, horizontal ones first
     */
    static List<Constraint> createConstraintListForMesh(Mesh pMesh, float pSpringStiffness) {
        // The order is all horizontal constraints row by row, then all vertical ones.
        // setupAbsoluteConstraintsForMeshRect depends on this order and count: height * (width -
        // 1) + (height - 1) * width, which is 4 for 2x2.
        List<Constraint> constraintList = new ArrayList<Constraint>();
        int width = pMesh.getWidth();
        int height = pMesh.getHeight();
        final List<Vertex> vertexList = pMesh.getVertexList();

        AbsoluteConstraint constraint;

        // Horizontal constraints
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width - 1; x++) {
                constraint = new AbsoluteConstraint();
                constraint.mVertexA = vertexList.get(y * width + x);
                // B is always the right or lower neighbour, so the ideal offsets are positive.
                constraint.mVertexB = vertexList.get((x + 1) + y * width);
                constraint.K = pSpringStiffness;
                constraintList.add(constraint);

            }
        }
        // Vertical constraints
        for (int y = 0; y < height - 1; y++) {
            for (int x = 0; x < width; x++) {
                constraint = new AbsoluteConstraint();
                constraint.mVertexA = vertexList.get(y * width + x);
                constraint.mVertexB = vertexList.get(x + (y + 1) * width);
                constraint.K = pSpringStiffness;
                constraintList.add(constraint);
            }
        }

        return constraintList;
    }

    /**
     * Moves a mesh to a position forming a rectangle.
     *
     * @param pMesh Mesh
     * @param pLeft Left position
     * @param pTop Top position
     * @param pRight Right position
     * @param pBottom Bottom position
     */
    public static void setupMeshAsRect(Mesh pMesh, float pLeft, float pTop, float pRight, float pBottom) {
        int width = pMesh.getWidth();
        int height = pMesh.getHeight();
        final List<Vertex> vertexList = pMesh.getVertexList();

        // Width and height must be at least 2, or the division is by zero. Example: left 0, right
        // 100, width 3 gives xDelta 50 and x positions 0, 50, 100.
        final float xDelta = (pRight - pLeft) / (width - 1.0f);
        final float yDelta = (pBottom - pTop) / (height - 1.0f);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final Vertex v1 = vertexList.get(y * width + x);
                v1.x = x * xDelta + pLeft;
                v1.y = y * yDelta + pTop;
                // Velocities are reset so the mesh starts at rest.
                v1.vx = 0.0f;
                v1.vy = 0.0f;
            }
        }
    }

    /**
     * Sets each constraint's rest offset to the total span divided by the cell count. The list
     * must come from createConstraintListForMesh with the same dimensions, or the casts and
     * indexing fail.
     */
    static void setupAbsoluteConstraintsForMeshRect(List<Constraint> pConstraints, int pMeshWidth,
            int pMeshHeight, float pDeltaX, float pDeltaY) {
        AbsoluteConstraint constraint;

        pDeltaX = pDeltaX / (pMeshWidth - 1.0f);
        pDeltaY = pDeltaY / (pMeshHeight - 1.0f);

        int i = 0;
        for (int y = 0; y < pMeshHeight; y++) {
            for (int x = 0; x < pMeshWidth - 1; x++) {
                constraint = (AbsoluteConstraint)pConstraints.get(i);
                constraint.dx = pDeltaX;
                // Horizontal neighbours ideally sit at the same y; vertical ones below use dx 0.
                constraint.dy = 0;
                i++;
            }
        }

        for (int y = 0; y < pMeshHeight - 1; y++) {
            for (int x = 0; x < pMeshWidth; x++) {
                constraint = (AbsoluteConstraint)pConstraints.get(i);
                constraint.dx = 0;
                constraint.dy = pDeltaY;
                i++;
            }
        }
    }
}
