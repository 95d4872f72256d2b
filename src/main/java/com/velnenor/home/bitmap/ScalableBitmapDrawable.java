/*
 * Draws a bitmap scaled into the drawable's bounds using a Matrix.ScaleToFit rule. The bitmap size
 * is read once in the constructor. Each bounds change rebuilds one reused matrix that maps the
 * whole bitmap rect onto the bounds. draw then uses that matrix with a shared Paint, which also
 * carries the alpha, color filter and filtering settings. Nothing is drawn until bounds have been
 * set at least once.
 */
package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Drawable that scales its bitmap to the drawable bounds using the given
 * scale type.
 */
public final class ScalableBitmapDrawable extends Drawable {

    private int mHeight;
    public Bitmap mBitmap;
    private int mWidth;
    private Matrix.ScaleToFit mScaleType;
    private Matrix mTargetMatrix;

    /**
     * Bitmap filtering starts on, so scaled output is smoothed; setFilterBitmap can turn it off
     * later.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ScalableBitmapDrawable(Bitmap bitmap, Matrix.ScaleToFit scaleToFill) {
        mScaleType = scaleToFill;
        mBitmap = bitmap;
        // A null bitmap throws here, and this size is reused for the source rect and every
        // intrinsic and minimum size query.
        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // The matrix exists only after onBoundsChange has run, so a draw before any bounds are
        // assigned draws nothing.
        if (mTargetMatrix != null) {
            canvas.drawBitmap(mBitmap, mTargetMatrix, mPaint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The destination is the bounds rect, including bounds.left/top. For example, a 100x50
        // bitmap with CENTER in 200x200 bounds scales by 2 and shifts down by 50.
        RectF src = new RectF(0, 0, mWidth, mHeight);
        RectF dst = new RectF(bounds);
        if (mTargetMatrix == null) {
            mTargetMatrix = new Matrix();
        }
        mTargetMatrix.setRectToRect(src, dst, mScaleType);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        mPaint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public int getMinimumWidth() {
        return mWidth;
    }

    @Override
    public int getMinimumHeight() {
        return mHeight;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
