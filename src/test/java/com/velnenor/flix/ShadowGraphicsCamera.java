package com.velnenor.flix;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;

/**
 * Host stand-in for android.graphics.Camera, whose native part the host lacks (its calls do
 * nothing there). flix draws its 3D page views through a camera, so without this their content
 * lands at the wrong place and cannot be touched. It keeps a 3D transform (y up, as the camera's
 * callers use it) and projects the transformed drawing plane from the camera location, which is
 * given in inches of 72 points.
 */
@Implements(Camera.class)
public class ShadowGraphicsCamera {

    private double[] mTransform = identity();
    private final ArrayDeque<double[]> mSaved = new ArrayDeque<>();
    private float mLocationX;
    private float mLocationY;
    private float mLocationZ = -8f;

    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /** Row-major 4x4 product a * b. */
    private static double[] multiply(double[] a, double[] b) {
        double[] r = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        return r;
    }

    /** Applies a local transform after the current one. */
    private void concat(double[] local) {
        mTransform = multiply(mTransform, local);
    }

    private void rotate(int axis, float degrees) {
        double c = Math.cos(Math.toRadians(degrees));
        double s = Math.sin(Math.toRadians(degrees));
        double[] m = identity();
        int a = (axis + 1) % 3;
        int b = (axis + 2) % 3;
        m[a * 4 + a] = c;
        m[a * 4 + b] = -s;
        m[b * 4 + a] = s;
        m[b * 4 + b] = c;
        concat(m);
    }

    /** The transformed vector (x, y, z, w). */
    private double[] map(double x, double y, double z, double w) {
        double[] v = {x, y, z, w};
        double[] r = new double[3];
        for (int row = 0; row < 3; row++) {
            for (int k = 0; k < 4; k++) {
                r[row] += mTransform[row * 4 + k] * v[k];
            }
        }
        return r;
    }

    @Implementation
    protected void save() {
        mSaved.push(mTransform.clone());
    }

    @Implementation
    protected void restore() {
        mTransform = mSaved.isEmpty() ? identity() : mSaved.pop();
    }

    @Implementation
    protected void translate(float x, float y, float z) {
        double[] m = identity();
        m[3] = x;
        m[7] = y;
        m[11] = z;
        concat(m);
    }

    @Implementation
    protected void rotateX(float degrees) {
        rotate(0, degrees);
    }

    @Implementation
    protected void rotateY(float degrees) {
        rotate(1, degrees);
    }

    @Implementation
    protected void rotateZ(float degrees) {
        rotate(2, degrees);
    }

    @Implementation
    protected void setLocation(float x, float y, float z) {
        mLocationX = x;
        mLocationY = y;
        mLocationZ = z;
    }

    /**
     * The canvas plane point (u, v) lies at origin + u * right + v * down in 3D, where down is
     * the transformed (0, -1, 0). Seen from the camera at distance d = -z along z, a 3D point
     * (X, Y, Z) shows at (X, -Y) * d / (Z + d) relative to the camera's x and y.
     */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        double lx = mLocationX * 72.0;
        double ly = mLocationY * 72.0;
        double lz = mLocationZ * 72.0;
        double[] origin = map(0, 0, 0, 1);
        double[] right = map(1, 0, 0, 0);
        double[] down = map(0, -1, 0, 0);
        double depth = origin[2] - lz;
        matrix.setValues(new float[] {
                (float) (-lz * right[0] / depth), (float) (-lz * down[0] / depth),
                (float) (-lz * (origin[0] - lx) / depth),
                (float) (lz * right[1] / depth), (float) (lz * down[1] / depth),
                (float) (lz * (origin[1] - ly) / depth),
                (float) (right[2] / depth), (float) (down[2] / depth), 1f});
    }
}
