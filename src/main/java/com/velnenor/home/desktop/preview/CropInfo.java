package com.velnenor.home.desktop.preview;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Contains information about how to crop an image for the wallpaper.
 */
public final class CropInfo {

    /** The crop rect as a fraction of the view of the wallpaper. */
    final RectF cropFractionRect = new RectF();

    /**
     * Creates a new CropInfo instance with the specified crop rect as fractions
     * of the view of the wallpaper.
     *
     * @param x the x position of the top left corner of the rect
     * @param y the y position of the top left corner of the rect
     * @param width the width of the rect
     * @param height the height of the rect
     */
    public CropInfo(float x, float y, float width, float height) {
        // Stored as edges rather than size, so (0.25, 0, 0.5, 1) becomes left 0.25, top 0, right
        // 0.75, bottom 1.
        cropFractionRect.set(x, y, x + width, y + height);
    }

    /**
     * Calculates the crop rect in pixels based on the specified width and height
     * of the view and the crop values set at construction.
     *
     * @param width the width of the view
     * @param height the height of the view
     * @return the crop rect
     */
    public Rect getCropRect(int width, int height) {
        float left = cropFractionRect.left;
        float top = cropFractionRect.top;

        float right = cropFractionRect.right;
        float bottom = cropFractionRect.bottom;

        // Fractions scale by the view size passed in, so the same CropInfo yields different pixel
        // rects for different views.
        left *= width;
        right *= width;

        top *= height;
        bottom *= height;

        // Edges are rounded separately: fractions (0.25, 0, 0.75, 1) on a 400x800 view give (100,
        // 0, 300, 800).
        Rect rect = new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        // The rect is clipped to the view. With no overlap, intersect returns false and leaves the
        // rect unchanged, so it is emptied here.
        if (!rect.intersect(0, 0, width, height)) {
            rect.setEmpty();
        }

        return rect;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CropInfo cropInfo = (CropInfo) o;

        // Equality and hash use only the fraction rect, keeping the two consistent.
        return cropFractionRect.equals(cropInfo.cropFractionRect);
    }

    @Override
    public int hashCode() {
        return cropFractionRect.hashCode();
    }

    @Override
    public String toString() {
        return "CropInfo fraction rect: " + cropFractionRect;
    }
}
