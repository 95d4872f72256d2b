package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Finds the scale that gives icons of any shape the same visual weight: an icon whose visible
 * part covers more than a circle inscribed in its square is scaled down to the circle's area.
 */
public class IconNormalizer {

    /** Area of a circle inscribed in the unit square. */
    private static final float CIRCLE_AREA = (float) (Math.PI / 4);

    /** Alpha above which a pixel counts as visible. */
    private static final int MIN_VISIBLE_ALPHA = 40;

    /** Share of the visible pixels that may differ from the mask while the shape still matches. */
    private static final float SHAPE_TOLERANCE = 0.005f;

    private final int mMaxSize;
    private final Bitmap mBitmap;
    private final Canvas mCanvas;
    private final int[] mPixels;
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();

    /**
     * @param context The context.
     * @param iconSizePx The icon size in pixels; icons are measured at twice that size.
     */
    public IconNormalizer(Context context, int iconSizePx) {
        mMaxSize = Math.max(1, iconSizePx * 2);
        mBitmap = Bitmap.createBitmap(mMaxSize, mMaxSize, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPixels = new int[mMaxSize * mMaxSize];
        mMaskPaint.setColor(Color.BLACK);
    }

    /**
     * Measures the visible part of the drawable.
     *
     * @param d The icon.
     * @param mask A shape path in unit coordinates, or null.
     * @param outShape Null, or an array whose first element is set to whether the icon already
     *        has the mask's shape.
     * @return The scale, at most 1, to draw the icon with.
     */
    public synchronized float getScale(Drawable d, Path mask, boolean[] outShape) {
        if (outShape != null) {
            outShape[0] = false;
        }
        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = mMaxSize;
            height = mMaxSize;
        } else {
            float fit = Math.min((float) mMaxSize / width, (float) mMaxSize / height);
            width = Math.max(1, Math.round(width * fit));
            height = Math.max(1, Math.round(height * fit));
        }
        mBitmap.eraseColor(Color.TRANSPARENT);
        d.setBounds(0, 0, width, height);
        d.draw(mCanvas);
        mBitmap.getPixels(mPixels, 0, mMaxSize, 0, 0, mMaxSize, mMaxSize);

        // The area counts, row by row, the span from the first to the last visible pixel.
        int top = -1, bottom = -1, left = mMaxSize, right = -1;
        long area = 0;
        for (int y = 0; y < height; y++) {
            int first = -1, last = -1;
            for (int x = 0; x < width; x++) {
                if (Color.alpha(mPixels[y * mMaxSize + x]) > MIN_VISIBLE_ALPHA) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
            if (first >= 0) {
                if (top < 0) {
                    top = y;
                }
                bottom = y;
                left = Math.min(left, first);
                right = Math.max(right, last);
                area += last - first + 1;
            }
        }
        if (top < 0) {
            return 1f;
        }
        if (mask != null && outShape != null) {
            outShape[0] = hasShape(mask, left, top, right + 1, bottom + 1, area);
        }
        float areaShare = (float) area / ((long) width * height);
        return areaShare > CIRCLE_AREA ? (float) Math.sqrt(CIRCLE_AREA / areaShare) : 1f;
    }

    /**
     * Tells whether the visible pixels now in the work bitmap fill the mask stretched over the
     * given bounds.
     */
    private boolean hasShape(Path mask, int left, int top, int right, int bottom, long area) {
        RectF unit = new RectF();
        mask.computeBounds(unit, true);
        if (unit.width() <= 0 || unit.height() <= 0) {
            return false;
        }
        mMatrix.setRectToRect(unit, new RectF(left, top, right, bottom), Matrix.ScaleToFit.FILL);
        Path scaled = new Path();
        mask.transform(mMatrix, scaled);
        int[] icon = mPixels.clone();
        mBitmap.eraseColor(Color.TRANSPARENT);
        mCanvas.drawPath(scaled, mMaskPaint);
        mBitmap.getPixels(mPixels, 0, mMaxSize, 0, 0, mMaxSize, mMaxSize);
        long differing = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int i = y * mMaxSize + x;
                boolean inIcon = Color.alpha(icon[i]) > MIN_VISIBLE_ALPHA;
                boolean inMask = Color.alpha(mPixels[i]) > MIN_VISIBLE_ALPHA;
                if (inIcon != inMask) {
                    differing++;
                }
            }
        }
        return differing <= area * SHAPE_TOLERANCE;
    }
}
