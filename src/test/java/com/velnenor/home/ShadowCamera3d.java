package com.velnenor.home;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;

/**
 * Host fix, tests only: Robolectric's native graphics leaves android.graphics.Camera's natives
 * empty, so every 3D camera matrix is the identity and the launcher's 3D-projected desktop draws
 * in the wrong place. This keeps the camera's 3D transform (translate, rotate, save, restore) and
 * projects the plane through it from the camera's z location (in inches, 72 points each), as the
 * platform's camera does (its y axis points up).
 */
@Implements(Camera.class)
public class ShadowCamera3d {

    private double[] mTransform = identity();
    private final ArrayDeque<double[]> mSaved = new ArrayDeque<>();
    private float mLocationZ = -8;

    @Implementation
    protected void save() {
        mSaved.push(mTransform.clone());
    }

    @Implementation
    protected void restore() {
        mTransform = mSaved.pop();
    }

    @Implementation
    protected void translate(float x, float y, float z) {
        double[] t = identity();
        t[3] = x;
        t[7] = y;
        t[11] = z;
        preConcat(t);
    }

    @Implementation
    protected void rotateX(float degrees) {
        rotate(1, 2, degrees);
    }

    @Implementation
    protected void rotateY(float degrees) {
        rotate(0, 2, degrees);
    }

    @Implementation
    protected void rotateZ(float degrees) {
        rotate(0, 1, degrees);
    }

    @Implementation
    protected void setLocation(float x, float y, float z) {
        mLocationZ = z;
    }

    @Implementation
    protected float getLocationZ() {
        return mLocationZ;
    }

    /** Maps the plane point (x, -y, 0) through the transform and projects it from the camera. */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        double d = -mLocationZ * 72;
        double[] m = mTransform;
        matrix.setValues(new float[] {
                (float) m[0], (float) -m[1], (float) m[3],
                (float) -m[4], (float) m[5], (float) -m[7],
                (float) (m[8] / d), (float) (-m[9] / d), (float) ((m[11] + d) / d)});
    }

    private void rotate(int a, int b, float degrees) {
        double radians = Math.toRadians(degrees);
        double[] r = identity();
        r[a * 4 + a] = Math.cos(radians);
        r[a * 4 + b] = -Math.sin(radians);
        r[b * 4 + a] = Math.sin(radians);
        r[b * 4 + b] = Math.cos(radians);
        preConcat(r);
    }

    private void preConcat(double[] other) {
        double[] result = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                for (int k = 0; k < 4; k++) {
                    result[row * 4 + col] += mTransform[row * 4 + k] * other[k * 4 + col];
                }
            }
        }
        mTransform = result;
    }

    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }
}
