package com.sonyericsson.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws the bitmap with a reflection either below it or to its right. The reflection is a quarter
 * of the source size: it is rendered at half resolution, scaled up, then faded with an alpha
 * gradient.
 */
public class MirrorBitmapDrawable extends Drawable {

    /**
     * Mirror content below.
     */
    public static final int MIRROR_BELOW = 0;

    /**
     * Mirror content to the right.
     */
    public static final int MIRROR_RIGHT = 1;

    /**
     * The bitmap to draw.
     */
    private Bitmap mBitmap;

    /**
     * The mirror bitmap to draw.
     */
    private Bitmap mReflectionBitmap;

    /**
     * Paint used to apply the alpha gradient to the mirror bitmap.
     */
    private Paint mPaint;

    /**
     * Intrinsic width of drawable.
     */
    private int mWidth;

    /**
     * Intrinsic height of drawable.
     */
    private int mHeight;

    /**
     * Width of source image.
     */
    private int mSourceWidth;

    /**
     * Height of source image.
     */
    private int mSourceHeight;

    /**
     * Is true if mirror should be used.
     */
    private boolean mMirror;

    /**
     * The position of the mirror image.
     */
    private int mMirrorPosition;

    /**
     * The number of empty columns on the right side of the source image.
     */
    private int mEmptyColumns;

    /**
     * The number of empty rows at the bottom of the source image.
     */
    private int mEmptyRows;

    /**
     * Constructs a mirrored Bitmap drawable.
     *
     * @param bitmap The bitmap to draw.
     */
    public MirrorBitmapDrawable(Bitmap bitmap, int mirrorPosition) {
        mPaint = new Paint();
        mMirror = true;
        // DST_IN keeps the existing pixels and scales them by the paint's alpha. Drawing the
        // gradient rect over the reflection therefore fades it instead of painting over it.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mMirrorPosition = mirrorPosition;
        // setBitmap reads mMirrorPosition and mPaint, so both must be set before this call.
        setBitmap(bitmap);
    }

    /**
     * Sets the bitmap.
     * @param bitmap The bitmap to draw.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (mBitmap != null) {
            mSourceWidth = bitmap.getWidth();
            mSourceHeight = bitmap.getHeight();

            if (mMirrorPosition == MIRROR_RIGHT) {
                // Example: a 200 px wide source gives a 50 px strip, built in a 25 px wide
                // half-size bitmap. Sources narrower than 4 px give a zero-width bitmap, which
                // Bitmap.createBitmap rejects.
                int reflectionWidth = mSourceWidth / 4;
                mEmptyColumns = getEmptyColumns(bitmap);
                mWidth = mSourceWidth + reflectionWidth;
                mHeight = mSourceHeight;

                Matrix reflectionMatrix = new Matrix();
                // The translate is applied first, moving the last non-transparent column to x = 0;
                // the negative scale then flips and halves. Example: width 200, 10 empty columns:
                // source x 190 maps to 0 and x 140 maps to 25, so the 25 px bitmap holds columns
                // 140 to 190, mirrored.
                reflectionMatrix.setScale(-1 / 2f, 1 / 2f);
                reflectionMatrix.preTranslate(
                        -((mSourceWidth - (float)mEmptyColumns)), 0);

                // Half size bitmap with flipped matrix and adjusted x
                Bitmap halfSize = Bitmap.createBitmap(reflectionWidth / 2,
                        mSourceHeight / 2, Bitmap.Config.ARGB_8888);
                Canvas reflectionCanvas = new Canvas(halfSize);
                reflectionCanvas.drawBitmap(bitmap, reflectionMatrix, null);

                // Create a scaled version (full size) with alpha gradient
                mReflectionBitmap = Bitmap.createScaledBitmap(halfSize, reflectionWidth,
                        mSourceHeight, true);
                // Only the scaled copy is kept.
                halfSize.recycle();
                // The gradient runs from alpha 0x40 at the edge touching the image to fully
                // transparent at the far edge. The rect drawn below covers exactly the gradient
                // span.
                LinearGradient shader = new LinearGradient(0, 0, reflectionWidth, 0, 0x40000000,
                        0x00000000, Shader.TileMode.REPEAT);
                mPaint.setShader(shader);
                reflectionCanvas.setBitmap(mReflectionBitmap);
                reflectionCanvas.drawRect(0, 0, reflectionWidth, mSourceHeight, mPaint);

            } else {
                int reflectionHeight = mSourceHeight / 4;
                mEmptyRows = getEmptyRows(bitmap);
                mWidth = mSourceWidth;
                mHeight = mSourceHeight + reflectionHeight;

                Matrix reflectionMatrix = new Matrix();
                reflectionMatrix.setScale(1 / 2f, -1 / 2f);
                // Same mapping as the horizontal case, on y: the first reflection row is the last
                // non-transparent source row.
                reflectionMatrix.preTranslate(0, -((mSourceHeight - (float)mEmptyRows)));

                // Half size bitmap with flipped matrix and adjusted y
                Bitmap halfSize = Bitmap.createBitmap(mSourceWidth / 2,
                        reflectionHeight / 2, Bitmap.Config.ARGB_8888);
                Canvas reflectionCanvas = new Canvas(halfSize);
                reflectionCanvas.drawBitmap(bitmap, reflectionMatrix, null);

                // Create a scaled version (full size) with alpha gradient
                mReflectionBitmap = Bitmap.createScaledBitmap(halfSize, mSourceWidth,
                        reflectionHeight, true);
                halfSize.recycle();
                LinearGradient shader = new LinearGradient(0, 0, 0, reflectionHeight, 0x40000000,
                        0x00000000, Shader.TileMode.CLAMP);
                mPaint.setShader(shader);
                reflectionCanvas.setBitmap(mReflectionBitmap);
                reflectionCanvas.drawRect(0, 0, mSourceWidth, reflectionHeight, mPaint);
            }
        } else {
            // A null bitmap makes the intrinsic size 0 x 0. The previous reflection bitmap and
            // empty-row or empty-column count are left as they were.
            mSourceWidth = 0;
            mSourceHeight = 0;
            mWidth = 0;
            mHeight = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        // The reflection starts right after the full source width or height, including any
        // transparent rows or columns.
        if (mMirror) {
            if (mMirrorPosition == MIRROR_RIGHT) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
                canvas.drawBitmap(mReflectionBitmap, mSourceWidth, 0, null);
            } else { // MIRROR_BELOW
                canvas.drawBitmap(mBitmap, 0, 0, null);
                canvas.drawBitmap(mReflectionBitmap, 0, mSourceHeight, null);
            }
        } else {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOpacity() {
        // Always translucent, because the reflection is partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicWidth() {
        // Disabling the mirror shrinks the reported size to the source. The reflection bitmap is
        // kept, so re-enabling needs no rebuild.
        return mMirror ? mWidth : mSourceWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicHeight() {
        return mMirror ? mHeight : mSourceHeight;
    }

    /**
     * Gets the bitmap.
     * @return The bitmap.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Sets the mirror to enabled or disabled.
     * @param enabled The flag to enable/disable the mirror image. <code>true</code> to enable.
     */
    public void setMirrorEnabled(boolean enabled) {
        mMirror = enabled;
    }

    /**
     * Gets the number of empty (fully transparent) columns on the right side of the bitmap.
     * @param bitmap The bitmap to get the number of empty columns from.
     * @return The number of empty columns.
     */
    private static int getEmptyColumns(Bitmap bitmap) {
        int emptyColumns = 0;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Scans from the right edge inward and stops at the first column holding any pixel with
        // non-zero alpha. A fully transparent bitmap returns its width.
        for (int column = bitmapWidth - 1; column >= 0; column--) {
            for (int row = 0; row < bitmapHeight; row++) {
                int pixel = bitmap.getPixel(column, row);

                // Bit-shift to get the alpha only
                int alpha = (pixel & 0xFF000000) >>> 24;
                if (alpha != 0) {
                    return emptyColumns;
                }
            }
            emptyColumns++;
        }
        return emptyColumns;
    }

    /**
     * Gets the number of empty (fully transparent) rows at the bottom of the bitmap.
     * @param bitmap The bitmap to get the number of empty rows from.
     * @return The number of empty rows.
     */
    private static int getEmptyRows(Bitmap bitmap) {
        int emptyRows = 0;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // One row buffer is reused, so each row costs one getPixels call. A fully transparent
        // bitmap returns its height.
        int[] rowPixels = new int[bitmapWidth];

        for (int row = bitmapHeight - 1; row >= 0; row--) {
            bitmap.getPixels(rowPixels, 0, bitmapWidth, 0, row, bitmapWidth, 1);
            for (int pixel : rowPixels) {
                // Bit-shift to get the alpha only
                int alpha = (pixel & 0xFF000000) >>> 24;
                if (alpha != 0) {
                    return emptyRows;
                }
            }
            emptyRows++;
        }
        return emptyRows;
    }
}
