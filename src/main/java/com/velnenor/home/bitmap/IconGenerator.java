package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Class for generating the looks of an icon whether it has custom artwork or not.
 */
public final class IconGenerator {

    /**
     * The canvases and rects are reused across calls, which is why generateIcon is synchronized.
     */
    private final Canvas mIconCanvas = new Canvas();
    private final Canvas mIconMaskCanvas = new Canvas();
    private final Rect mRect = new Rect();

    private final RectF mRectF = new RectF();
    private final Paint mFilteredPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public IconGenerator() {
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Generates an icon in the form of a square bitmap.
     *
     * @param icon          A tile or an application icon representing the shortcut
     * @param background    A background image drawn below the icon
     * @param maskSource    The parts of the image that should be masked out creating gaps in the
     *                      image
     * @param foreground    An image drawn on top of the icon
     * @param imageDiameter The outer diameter of the artwork or background image.
     * @param artworkScale  The modifier to the scale of the {@code icon}.
     * @param paddingSize   A padding representing the border allowing for scaling of the visual
     *                      representation
     */
    public final synchronized Bitmap generateIcon(final Bitmap icon, final Bitmap background,
                                     final Bitmap maskSource, final Bitmap foreground,
                                     final int imageDiameter, final float artworkScale, final int paddingSize) {
        // Example: a diameter of 96 with padding 8 gives a 112 px square.
        final int outerSquareSize = imageDiameter + 2 * paddingSize;
        // Create a square bitmap that contains the whole icon (taking into account the border)
        Bitmap prefab = Bitmap.createBitmap(outerSquareSize, outerSquareSize, Bitmap.Config.ARGB_8888);
        mIconCanvas.setBitmap(prefab);
        // Establish the rectangle for the inner radii by calculating the coordinates for being
        // inside the border
        mRect.set(paddingSize, paddingSize, imageDiameter + paddingSize, imageDiameter + paddingSize);
        // Shortcut to the untouched icon if no background, foreground or mask are provided.
        if (background == null && maskSource == null && foreground == null) {
            // The icon is stretched to fill the inner square, and artworkScale is ignored.
            mIconCanvas.drawBitmap(icon, null, mRect, mFilteredPaint);
            // Detaching the bitmap keeps the shared canvas from holding on to the returned bitmap.
            mIconCanvas.setBitmap(null);
            return prefab;
        }
        final float artworkWidth = icon.getWidth();
        final float artworkHeight = icon.getHeight();
        // Scale so that the longest side fits the image diameter.
        final float pixelScale = artworkWidth > artworkHeight ? imageDiameter / artworkWidth :
                imageDiameter / artworkHeight;
        mRectF.set(0, 0, Math.round(artworkWidth * pixelScale * artworkScale),
                Math.round(artworkHeight * pixelScale * artworkScale));
        // Center artwork within target inner radii
        mRectF.offset((imageDiameter - mRectF.width()) / 2, (imageDiameter - mRectF.height()) / 2);
        if (background != null) {
            mIconCanvas.drawBitmap(background, null, mRect, mFilteredPaint);
        }
        if (maskSource != null) {
            // Masking happens in a separate bitmap so DST_OUT removes only icon pixels and leaves
            // the background. mRectF is already in its local coordinates.
            Bitmap maskSourceBitmap = Bitmap.createBitmap(imageDiameter, imageDiameter, Bitmap.Config.ARGB_8888);
            mIconMaskCanvas.setBitmap(maskSourceBitmap);
            mIconMaskCanvas.drawBitmap(icon, null, mRectF, mFilteredPaint);
            Rect firstCanvasSize = new Rect(0, 0, imageDiameter, imageDiameter);
            mIconMaskCanvas.drawBitmap(maskSource, null, firstCanvasSize, mMaskPaint);
            mIconMaskCanvas.setBitmap(null);
            mIconCanvas.drawBitmap(maskSourceBitmap, paddingSize, paddingSize, null);
        } else {
            // Offset mRectF to account for the border
            mRectF.offset(paddingSize, paddingSize);
            mIconCanvas.save();
            // Clip the icon to the inner rectangle.
            mIconCanvas.clipRect(mRect);

            mIconCanvas.drawBitmap(icon, null, mRectF, mFilteredPaint);
            mIconCanvas.restore();
        }

        // Draw the foreground on top of the icon.
        if (foreground != null) {
            mIconCanvas.drawBitmap(foreground, null, mRect, mFilteredPaint);
        }

        mIconCanvas.setBitmap(null);
        return prefab;
    }
}
