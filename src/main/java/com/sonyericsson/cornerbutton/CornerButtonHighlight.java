/*
 * Draws a filled, radially shaded wedge of a circle centered at the canvas origin, rotated to an
 * angle that a spring moves toward. animateTo sets the target, updateAngle advances the spring to
 * a given time and reports whether it is still moving, and draw paints the wedge at the current
 * angle. setRadius rebuilds the gradient so it spans the current radius.
 */
package com.sonyericsson.cornerbutton;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;

import com.sonyericsson.util.SpringDynamics;

/**
 * Helper class, bears all the data about the highlight that show where the user currently is
 * touching the button.
 */
public class CornerButtonHighlight {

    /**
     * Colors pair by index with the stops in mHighlightRadialPositions, so both arrays must keep
     * the same length.
     */
    private static final int[] mHihglightRadialColors = {
            0x00ffffff, 0x06ffffff, 0x60ffffff
    };
    private static final float[] mHighlightRadialPositions = {
            0, 0.2f, 1
    };
    private final SpringDynamics mHighlightAngle = new SpringDynamics();
    private float mRadius;
    private int mWidth;
    private final Paint mPaint;
    private final RectF mHighlightSize;

    CornerButtonHighlight() {
        mHighlightAngle.setSpring(800, 0.5f);
        mHighlightAngle.setState(0, 0, SystemClock.uptimeMillis());
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        setShader(1);
        mHighlightSize = new RectF();
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setRadius(float radius) {
        mRadius = radius < 0 ? 0 : radius;
        mHighlightSize.set(-mRadius, -mRadius, mRadius, mRadius);
        setShader(mRadius);
    }

    public float getRadius() {
        return mRadius;
    }

    /**
     * The spring restarts from its current position with zero velocity, and both limits are
     * pinned to the angle so the spring pulls it there.
     */
    public void animateTo(float angle) {
        mHighlightAngle.setMaxPosition(angle);
        mHighlightAngle.setMinPosition(angle);
        mHighlightAngle.setState(mHighlightAngle.getPosition(), 0, SystemClock.uptimeMillis());
    }

    public boolean updateAngle(long time) {
        mHighlightAngle.update(time);
        return !mHighlightAngle.isAtRest(0.1f, 0.1f);
    }

    public void draw(Canvas canvas) {
        canvas.save();
        // Subtracting half the width centers the wedge, swept from 0 to mWidth degrees, on the
        // negated angle: angle 30 and width 20 rotate by -40, covering -40 to -20, centered on
        // -30.
        canvas.rotate(-mHighlightAngle.getPosition() - (float) mWidth / 2);
        canvas.drawArc(mHighlightSize, 0, mWidth, true, mPaint);
        canvas.restore();
    }

    private void setShader(float radius) {
        final Shader shader = new RadialGradient(0, 0, radius, mHihglightRadialColors,
                mHighlightRadialPositions, Shader.TileMode.CLAMP);
        mPaint.setShader(shader);
    }

}
