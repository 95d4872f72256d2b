/*
 * Draws a possibly null bitmap stretched to the drawable's bounds through one filtering Paint,
 * which setAlpha and setColorFilter change before asking for a redraw; with no bitmap nothing is
 * drawn and both intrinsic sizes are -1.
 */
package com.sonyericsson.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to the bounds, with none of BitmapDrawable's density and gravity work.
 */
public class FastBitmapDrawable extends Drawable {

    private final Bitmap mBitmap;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * @param bitmap The bitmap to draw; null draws nothing.
     */
    public FastBitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            // A null source rect takes the whole bitmap, so it is scaled to fill the bounds
            // without keeping its aspect ratio.
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 reports no intrinsic size.
        return mBitmap != null ? mBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported translucent whatever the bitmap's pixels or alpha are.
        return PixelFormat.TRANSLUCENT;
    }
}
