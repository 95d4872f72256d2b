/*
 * Works out once, in the constructor, which part of a blurred wallpaper bitmap matches the
 * display, and stores it as a source rectangle. The bitmap is measured in pixels that are
 * blurFactor times smaller than the display. draw then stretches that rectangle over the
 * drawable's bounds with bitmap filtering. If the bitmap is wider than the display, a window is
 * chosen by the wallpaper offsets; otherwise a centered crop with the display's aspect ratio is
 * used.
 */
package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velnenor.home.desktop.DesktopPresenter;

/**
 * Draws a blurred wallpaper as a folder background. This includes matching its aspect ratio
 * with that of the display and adjusting for the wallpaper offsets.
 */
public final class BlurredWallpaperDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Rect mSrc;
    private final Rect mDst;
    private final Paint mPaint;

    public BlurredWallpaperDrawable(final Point size, final Bitmap cropped, final float blurFactor,
                                    final float xOffset) {
        mBitmap = cropped;

        // The display width in bitmap pixels: a 1080 px display with blurFactor 4 gives 270.
        int displayX = (int) (size.x / blurFactor);
        // The spare width in bitmap pixels: with a 540 px bitmap, (2160 - 1080) / 4 gives 270. A
        // negative value means the bitmap is narrower than the display.
        int offsetX = (int) ((mBitmap.getWidth() * blurFactor - size.x) / blurFactor);
        if (offsetX >= 0) {
            // This scales the spare width by xOffset: with 270 spare and xOffset 0.5, the source
            // starts at 135.
            offsetX = (int) (offsetX * xOffset);
            // Clamped to 0, so a bitmap shorter than the display never shifts the source upward.
            int offsetY = Math.max((int) ((mBitmap.getHeight() * blurFactor - size.y)
                    / blurFactor), 0);
            int displayY = (int) (size.y / blurFactor);
            boolean portraitOrientation = size.x < size.y;
            offsetY = (int) (offsetY * DesktopPresenter.calculateWallpaperYOffset(portraitOrientation));

            // In portrait the source extends to the bottom of the bitmap.
            mSrc = new Rect(offsetX, offsetY, displayX + offsetX, portraitOrientation ?
                    mBitmap.getHeight() : displayY + offsetY);
        } else {
            // The bitmap is narrower than the display: center-crop it to the display's aspect
            // ratio.
            float blurredScale = Math.min(
                    (float) mBitmap.getWidth() / size.x, (float) mBitmap.getHeight() / size.y);
            float displaySizeX = size.x * blurredScale;
            float displaySizeY = size.y * blurredScale;
            // The cast applies before the halving. A 200x400 bitmap on a 1080x1920 display gives
            // scale 0.185, so (int)(400 - 355.6) / 2 = 22 and the source is 0,22 to 200,378.
            int zoomOutX = (int) (mBitmap.getWidth() - displaySizeX) / 2;
            int zoomOutY = (int) (mBitmap.getHeight() - displaySizeY) / 2;
            mSrc = new Rect(zoomOutX, zoomOutY, mBitmap.getWidth() - zoomOutX,
                    mBitmap.getHeight() - zoomOutY);
        }
        // Used only for the intrinsic size; draw targets getBounds instead.
        mDst = new Rect(0, 0, size.x, size.y);
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    public void draw(final Canvas canvas) {
        canvas.drawBitmap(mBitmap, mSrc, getBounds(), mPaint);
    }

    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public int getIntrinsicWidth() {
        return mDst.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDst.height();
    }
}
