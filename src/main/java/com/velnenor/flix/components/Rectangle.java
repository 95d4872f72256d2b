package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Rectangle component is used to draw a rectangle (the simplest possible graphics operation).
 * @see com.velnenor.flix.components.Image
 */
public final class Rectangle extends Component {

    /**
     * Null by default, so the plain rectangle path is used.
     */
    protected RectF mRoundedRect;

    protected float mRoundedRadiusX;
    protected float mRoundedRadiusY;

    /**
     * Creates a Rectangle Component.
     * @param scene - The scene this Component lives in
     */
    public Rectangle(Scene scene) {
        super(scene);
        prepareForDrawing();
        setSize(0, 0);
        // Opaque white by default, in ARGB.
        setColor(0xffffffff);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rounded corners only with a rect set and both radii positive; otherwise the corners are
        // square.
        if (mRoundedRect != null && mRoundedRadiusX > 0.0f && mRoundedRadiusY > 0.0f) {
            // The rect is reused and resized on each draw to the current component size.
            mRoundedRect.set(0.0f, 0.0f, mWidth, mHeight);
            canvas.drawRoundRect(mRoundedRect, mRoundedRadiusX, mRoundedRadiusY, mPaint);
        } else {
            canvas.drawRect(0.0f, 0.0f, mWidth, mHeight, mPaint);
        }
    }

}
