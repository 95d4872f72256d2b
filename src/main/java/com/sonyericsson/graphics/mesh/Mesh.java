package com.sonyericsson.graphics.mesh;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A mesh of vertices that build up a two-dimensional grid.
 * The internal vertexList should be kept coherent, meaning a 3x3 grid
 * would look like this:
 *
 *  0,0--1,0--2,0
 *   |    |    |
 *  0,1--1,1--2,1
 *   |    |    |
 *  0,2--1,2--2,2
 */
public class Mesh implements VertexObject {
    /**
     * Row-major: vertex (x, y) is at index y * width + x. For a 2x2 mesh that is 0 top-left, 1
     * top-right, 2 bottom-left, 3 bottom-right.
     */
    private final ArrayList<Vertex> mVertexList;
    private final int mWidth;
    private final int mHeight;

    /**
     * Initializes a new mesh grid with set width and height
     * @param width The width of the grid
     * @param height The height of the grid
     */
    public Mesh(int width, int height) {
        mWidth = width;
        mHeight = height;
        mVertexList = new ArrayList<>(mWidth * mHeight);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                mVertexList.add(new Vertex());
            }
        }
    }

    /**
     * Provides an array of coordinates of the vertices in the mesh.
     * Useful for drawBitmapMesh
     * @param outVertexArray Float array with size at least mWidth * mHeight * 2
     * @return Provides outVertexArray for convenience
     * @see android.graphics.Canvas#drawBitmapMesh(android.graphics.Bitmap, int, int, float[], int,
     * int[], int, android.graphics.Paint)
     */
    public float[] getVertexArray(float[] outVertexArray) {
        // The layout is two floats per vertex, x then y, in list order, as drawBitmapMesh expects.
        // Entries past width * height * 2 are left untouched.
        if (outVertexArray.length < (mWidth * mHeight) * 2) {
            throw new IllegalArgumentException("Output array too small.");
        }
        int i = 0;
        for (Vertex vertex : mVertexList) {
            outVertexArray[i++] = vertex.x;
            outVertexArray[i++] = vertex.y;
        }
        return outVertexArray;
    }

    /**
     * Gets the width of the mesh grid
     * @return Width of grid
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Gets the height of the mesh grid
     * @return Height of grid
     */
    public int getHeight() {
        return mHeight;
    }

    @Override
    public ArrayList<Vertex> getVertexList() {
        // This is the live list, not a copy; changing its vertices changes the mesh.
        return mVertexList;
    }

    /**
     * Gets the bounding rectangle of all vertices
     * @return Rect bounds of the vertices
     */
    public RectF getBoundingRect() {
        // The rect starts inverted so the first vertex sets every edge. An empty mesh returns it
        // inverted, with left greater than right.
        RectF rect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

        for (Vertex vertex :  mVertexList) {
            if (vertex.x < rect.left) {
                rect.left = vertex.x;
            }
            if (vertex.x > rect.right) {
                rect.right = vertex.x;
            }
            if (vertex.y < rect.top) {
                rect.top = vertex.y;
            }
            if (vertex.y > rect.bottom) {
                rect.bottom = vertex.y;
            }
        }
        return rect;
    }
}
