package com.sonyericsson.animation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

/**
 * Renderer class for enlarging the supplied view and then returning it to its
 * original size.
 */
public class BounceRenderer implements Renderer {

    /**
     * This is the peak scale factor. The bounce grows the view by up to (MAX_SCALE - 1), here 30%.
     */
    private static final float MAX_SCALE = 1.3f;

    // Duration of the whole bounce animation, in milliseconds.
    private static final long DURATION = 695L;

    private long mStartTime;

    private Paint mPaint = new Paint();

    /*
     * Damped sine: rises to a peak and then decays back towards zero.
     */
    private static final Interpolator mInterpolator = new Interpolator() {

        @Override
        public float getInterpolation(float t) {
            // Since sin(2πt) is 0 at t = 0, 0.5 and 1, the view starts and ends at normal size.
            // The value peaks near 1.0 at t ≈ 0.165. abs() turns the negative half into a second,
            // smaller bump of about 0.16 near t ≈ 0.67.
            return (float)Math.abs(2.14 * Math.exp(-3.7 * t) * Math.sin(2 * t * Math.PI));
        }
    };

    /**
     * Default constructor for the BounceRenderer.
     */
    public BounceRenderer() {
        mPaint.setFilterBitmap(true);
    }

    /**
     * Returns an Animation object that set up the Bounce animation.
     * The pivot points for the view will be set at the center of the
     * supplied view.
     *
     * @return The complete Animation.
     */
    public static Animation createAnimation() {
        return createAnimation(Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    }

    /**
     * Returns an Animation object that set up the Bounce animation with the
     * selected pivot points.
     *
     * @param pivotXType Specification of the x argument for the pivot
     *        coordinates.
     * @param pivotXValue The value of the x coordinate for the pivot.
     * @param pivotYType Specification of the y argument for the pivot
     *        coordinates.
     * @param pivotYValue The value of the y coordinate for the pivot.
     * @return The corresponding Animation object.
     */
    public static Animation createAnimation(int pivotXType, float pivotXValue,
            int pivotYType, float pivotYValue) {
        // Even though the animation runs from 1 to MAX_SCALE, the interpolator returns to 0, so it
        // ends at scale 1.
        Animation anim = new ScaleAnimation(1.0f, MAX_SCALE, 1.0f, MAX_SCALE,
                pivotXType, pivotXValue, pivotYType, pivotYValue);
        anim.setInterpolator(mInterpolator);
        anim.setDuration(DURATION);

        return anim;
    }

    /**
     * @see Renderer#start(Rect, int, int, long)
     */
    @Override
    public void start(Rect startRect, int xOff, int yOff, long startTime) {
        // Only the start time is kept, because draw() measures elapsed time from it. The rect and
        // offsets are ignored.
        mStartTime = startTime;
    }

    /**
     * @see Renderer#getCurrentRect(Rect)
     */
    @Override
    public void getCurrentRect(Rect out) {
    }

    /**
     * @see Renderer#offset(int, int, long)
     */
    @Override
    public void offset(int dx, int dy, long t) {
    }

    /**
     * @see Renderer#draw(View, Canvas, Rect, long)
     */
    @Override
    public boolean draw(View view, Canvas canvas, Rect targetRect, long time) {
        // Elapsed time is held as a float so that duration / DURATION gives a fractional progress.
        float duration = time - mStartTime;

        // Once the animation has run past the end, draw at normal size.
        float sc = duration > DURATION ? 1.0f
                : 1.0f + (MAX_SCALE - 1) * mInterpolator.getInterpolation(duration / DURATION);
        canvas.save();
        // Scaling is about the centre of targetRect, and the translate then places the view's
        // origin at the rect's top-left. save()/restore() keep both transforms out of later
        // drawing.
        canvas.scale(sc, sc, targetRect.exactCenterX(), targetRect.exactCenterY());
        canvas.translate(targetRect.left, targetRect.top);
        view.draw(canvas);

        canvas.restore();
        // Keep redrawing until the animation has finished.
        return !(duration > DURATION);
    }

    /**
     * @see Renderer#sendCommand(String, int, int, Bundle)
     */
    @Override
    public void sendCommand(String command, int param1, int param2, Bundle payload) {
    }

    /**
     * @see Renderer#getPreferredLayerType()
     */
    @Override
    public int getPreferredLayerType() {
        return View.LAYER_TYPE_HARDWARE;
    }

}
