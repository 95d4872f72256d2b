package com.velnenor.home.desktop.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Utils;

/**
 * An Image that can be rotated any angle.
 * Uses a Matrix to transform the bitmap when drawing it.
 */
public final class RotatableImage extends Image {

    /**
     * The value is in degrees. Zero draws through the plain Image path and never uses the matrix.
     */
    public int mDegreesRotation = 0;
    private Matrix mBitmapTransformMatrix;
    private boolean mEnableBitmapScaledToHeight = true;

    /**
     * Creates a new rotatable image.
     *
     * @param scene the scene this component object should belong to.
     * @param rotation Degrees to rotate.
     */
    public RotatableImage(Scene scene, int rotation) {
        super(scene);
        mDegreesRotation = rotation;
    }

    /**
     * Sets the image rotation.
     */
    public void setImageRotation(int rotation) {
        mDegreesRotation = rotation;
        // The cached matrix is dropped and rebuilt on the next draw.
        mBitmapTransformMatrix = null;
    }

    /**
     * Returns true if image rotation has been set.
     */
    public boolean hasImageRotation() {
        return mDegreesRotation != 0;
    }

    /**
     * Returning true if the height of the bitmap is larger than width,
     * or false if the width is larger than height or if the bitmap is null.
     */
    public boolean isHeightOfBitmapLargerThanWidth() {
        return (mBitmap != null && mBitmap.getHeight() > mBitmap.getWidth());
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mDegreesRotation == 0) {
            super.onDraw(canvas);
            return;
        }
        // A rotated image draws nothing until a bitmap is set.
        if (mBitmap == null) {
            return;
        }
        if (mBitmapTransformMatrix == null) {
            // Calculate rotated bounds
            float[] bounds = new float[2];
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.setRotate(mDegreesRotation);
            // The whole bitmap rectangle is rotated to get the rotated extent. At 90 degrees,
            // 400x300 gives a 300x400 bounding box.
            RectF rotatedRect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            rotateMatrix.mapRect(rotatedRect);
            bounds[0] = rotatedRect.width();
            bounds[1] = rotatedRect.height();

            // Calculate fit scaling based on rotated bounds
            float scalingToFit;
            // The axis to fit was chosen by setSizeToFit; it is true by default.
            if (mEnableBitmapScaledToHeight) {
                scalingToFit = Utils.calculateScalingToFit(bounds[1], getHeight());
            } else {
                scalingToFit = Utils.calculateScalingToFit(bounds[0], getWidth());
            }

            // Assemble bitmap transformation
            // Final transformation is a concatenation of the following incremental transformations:
            // Scale up to fit
            // Translate to center
            // Rotate
            // Translate from center
            Matrix matrix = new Matrix();
            // Each pre call applies before earlier ones. A point is therefore centred on the
            // origin, rotated, shifted by half the rotated bounds, then scaled.
            matrix.setScale(scalingToFit, scalingToFit);
            matrix.preTranslate(bounds[0] / 2, bounds[1] / 2);
            matrix.preRotate(mDegreesRotation);
            matrix.preTranslate(-mBitmap.getWidth() / 2.0f, -mBitmap.getHeight() / 2.0f);
            mBitmapTransformMatrix = matrix;
        }

        // Draw
        canvas.drawBitmap(mBitmap, mBitmapTransformMatrix, mPaint);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        mBitmapTransformMatrix = null;
    }

    @Override
    public void setBitmap(int resourceId) {
        super.setBitmap(resourceId);
        mBitmapTransformMatrix = null;
    }

    @Override
    public void setBitmap(int resourceId, BitmapFactory.Options options) {
        super.setBitmap(resourceId, options);
        mBitmapTransformMatrix = null;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mBitmapTransformMatrix = null;
    }

    @Override
    public void setSizeToFit(float maxWidth, float maxHeight, boolean resizeWindow) {
        // Rotated or portrait bitmaps are sized here; all others use the base behaviour.
        if ((hasImageRotation() || isHeightOfBitmapLargerThanWidth()) && getBitmap() != null) {
            Bitmap bitmap = getBitmap();

            // Get bitmap size
            boolean swapWidthHeight = mDegreesRotation == 90 || mDegreesRotation == 270;
            float originalWidth = swapWidthHeight ? bitmap.getHeight() : bitmap.getWidth();
            float originalHeight = swapWidthHeight ? bitmap.getWidth() : bitmap.getHeight();

            // Scale accordingly
            float scaleWidth = maxWidth / originalWidth;
            float scaleHeight = maxHeight / originalHeight;
            // The larger scale wins, so the image covers the box: a 200x100 bitmap into 100x100
            // becomes 200x100, fitted to the height.
            if (scaleHeight > scaleWidth) {
                setSize(originalWidth * maxHeight / originalHeight, maxHeight);
                mEnableBitmapScaledToHeight = true;
            } else {
                setSize(maxWidth, originalHeight * maxWidth / originalWidth);
                mEnableBitmapScaledToHeight = false;
            }
        } else {
            super.setSizeToFit(maxWidth, maxHeight, resizeWindow);
        }
        // The matrix is reset on both paths because the size or fit axis may have changed.
        mBitmapTransformMatrix = null;
    }
}
