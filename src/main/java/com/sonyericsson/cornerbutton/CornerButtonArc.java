/*
 * Draws the circular body of the button: a drop shadow, a radial gradient fill, an extra glow ring
 * while clicked, and an outline whose opaque part faces the direction. Everything is centred on
 * the canvas origin. The radius animates with a spring between collapsed and expanded sizes. A
 * RadialGradient's radius is fixed when it is built, so the glow shaders are rebuilt whenever the
 * radius or the clicked state changes. All drawing helpers share one Paint, so each sets the
 * properties it depends on before drawing.
 */
package com.sonyericsson.cornerbutton;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;

import com.sonyericsson.util.SpringDynamics;

public class CornerButtonArc {

    private static final float ARC_WIDTH = 3.0f;
    private static final float ARC_WIDTH_HALF = ARC_WIDTH / 2.0f;
    private static final int CLICKED_GLOW_SIZE = 10;

    /**
     * Sweep stops: opaque at 0 degrees, clear from 0.2 to 0.8 of a turn. After draw rotates by the
     * direction, the visible outline spans about 72 degrees either side of it.
     */
    private static final float[] mArcSweepPositions = new float[] {
            0.0f, 0.2f, 0.8f, 1.0f
    };

    private static final int[] mArcSweepColors = new int[] {
            0xffffffff, 0x00ffffff, 0x00ffffff, 0xffffffff
    };

    private static final int[] mFocusedArcSweepColors = new int[] {
            0xff02d4ff, 0x00ffffff, 0x00ffffff, 0xff02d4ff
    };

    private static final int[] mClickedGlowColors = new int[] {
            0x00ffffff, 0x40FFFFFF, 0x00ffffff
    };
    /**
     * setClickedGlowShader rewrites the middle stop so the brightest band sits at the button edge.
     */
    private static final float[] mClickedGlowPosition = new float[] {
            0.0f, 0.0f, 1.0f
    };

    private static final int[] mGlowColors = new int[] {
            0xa0121c28, 0xa0121c28, 0xa0404050
    };
    private static final float[] mGlowPositions = new float[] {
            0.0f, 0.8f, 1.0f
    };

    private static final int STIFFNESS = 300;
    private static final float DAMPING_EXPAND = 0.5f;
    private static final float DAMPING_COLLAPSE = 0.7f;

    private final RectF mArcSize = new RectF();
    private Shader mArcShader = new SweepGradient(0, 0, mArcSweepColors, mArcSweepPositions);
    private Shader mFocusedArcShader = new SweepGradient(0, 0, mFocusedArcSweepColors,
            mArcSweepPositions);
    private Shader mClickedGlowShader;
    private Shader mGlowShader;
    private final Paint mPaint = new Paint();

    /**
     * Normalised expansion, 0 collapsed and 1 expanded.
     */
    private final SpringDynamics mRadius;
    private final int mCollapsedRadius;
    private int mExpandedRadius;

    private float mDirection;
    private boolean mClicked;
    private boolean mFocused;

    /**
     * Starts collapsed and at rest; the expanded radius equals the collapsed one until
     * setExpandedRadius is called.
     */
    public CornerButtonArc(int radius) {

        mPaint.setAntiAlias(true);

        mRadius = new SpringDynamics();
        mRadius.setState(0, 0, SystemClock.uptimeMillis());

        mCollapsedRadius = radius;
        mExpandedRadius = radius;
        setGlowShader(radius);
    }

    public void setExpandedRadius(int radius) {
        mExpandedRadius = radius;
    }

    public void setDirection(float direction) {
        mDirection = direction;
    }

    public void expand(boolean triggerAnimation) {
        mRadius.setSpring(STIFFNESS, DAMPING_EXPAND);
        mRadius.setMaxPosition(1f);
        mRadius.setMinPosition(1f);
        if (triggerAnimation) {
            mRadius.setState(mRadius.getPosition(), mRadius.getVelocity(),
                    SystemClock.uptimeMillis());
        } else {
            mRadius.setState(1f, 0f, SystemClock.uptimeMillis());
        }
    }

    public void collapse() {
        mRadius.setSpring(STIFFNESS, DAMPING_COLLAPSE);
        mRadius.setMaxPosition(0f);
        mRadius.setMinPosition(0f);
        mRadius.setState(mRadius.getPosition(), mRadius.getVelocity(),
                SystemClock.uptimeMillis());
    }

    /**
     * Rebuilds the glow shaders for the new radius and returns true while the spring is moving, so
     * the caller keeps drawing frames.
     */
    public boolean updateRadius(long timeNow) {
        mRadius.update(timeNow);
        float radius = getRadius();
        setGlowShader(radius);
        if (mClicked) {
            setClickedGlowShader(radius);
        }
        return !mRadius.isAtRest(0.01f, 0.01f);
    }

    public float getRadius() {
        return mCollapsedRadius + (mExpandedRadius - mCollapsedRadius) * mRadius.getPosition();
    }

    /**
     * Outer extent of what draw paints: the radius plus the stroke width, plus the glow ring while
     * clicked.
     */
    public float getDrawRadius() {
        return getRadius() + ARC_WIDTH + (mClicked ? CLICKED_GLOW_SIZE : 0);
    }

    /**
     * Coordinates are relative to the centre, and comparing squares avoids a square root. Example:
     * radius 40 with (30, 30) gives 1800 > 1600, which is outside.
     */
    public boolean contains(int x, int y) {
        float radius = getRadius();
        float radius2 = radius * radius;
        return x * x + y * y <= radius2;
    }

    /**
     * Only the shader the new state draws with is rebuilt here; after that, updateRadius keeps
     * both current.
     */
    public void setClicked(boolean clicked) {
        mClicked = clicked;
        float radius = getRadius();
        if (mClicked) {
            setClickedGlowShader(radius);
        } else {
            setGlowShader(radius);
        }
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
    }

    public void draw(Canvas canvas) {
        float radius = getRadius();
        // Kept at least 1 so every shape has a positive radius.
        radius = Math.max(radius, 1f);

        // Draw shadow.
        drawDropShadow(canvas, radius);

        canvas.save();

        // Rotate to the button's direction.
        canvas.rotate(-mDirection);

        // Draw glow.
        drawNormalGlow(canvas, radius);
        if (mClicked) {
            drawClickedGlow(canvas, radius);
        }

        // Draw arc.
        if (mFocused) {
            drawFocusedArc(canvas, radius);
        } else {
            drawArc(canvas, radius);
        }

        canvas.restore();
    }

    private void setGlowShader(float radius) {
        mGlowShader = new RadialGradient(0, 0, radius, mGlowColors, mGlowPositions,
                Shader.TileMode.CLAMP);
    }

    private void setClickedGlowShader(float radius) {
        // Example: radius 40 gives 40 / 50 = 0.8, so the ring rises from clear at the centre to
        // its peak at the edge and fades out 10 beyond it.
        mClickedGlowPosition[1] = radius / (radius + CLICKED_GLOW_SIZE);
        mClickedGlowShader = new RadialGradient(0, 0, radius + CLICKED_GLOW_SIZE,
                mClickedGlowColors, mClickedGlowPosition, Shader.TileMode.CLAMP);
    }

    private void drawNormalGlow(Canvas canvas, float radius) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(mGlowShader);
        // The alpha is reset because the shadow pass leaves the shared paint at a low alpha.
        mPaint.setAlpha(255);
        mArcSize.set(-radius, -radius, radius, radius);
        canvas.drawArc(mArcSize, 0, 360, true, mPaint);
    }

    private void drawClickedGlow(Canvas canvas, float radius) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShader(mClickedGlowShader);
        mPaint.setAlpha(255);
        mArcSize.set(-radius, -radius, radius, radius);
        // A negative inset grows the square by the glow size on each side, matching the shader's
        // radius.
        mArcSize.inset(-CLICKED_GLOW_SIZE, -CLICKED_GLOW_SIZE);
        canvas.drawArc(mArcSize, 0, 360, true, mPaint);
    }

    /**
     * While a shader is set, the paint colour contributes only its alpha. The outline is therefore
     * drawn twice: a wide pass at half strength, then a narrow pass at full strength on top.
     */
    private void drawArc(Canvas canvas, float radius) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ARC_WIDTH);
        mPaint.setShader(mArcShader);
        mPaint.setColor(0x80ffffff);
        mArcSize.set(-radius, -radius, radius, radius);
        canvas.drawArc(mArcSize, 0, 360, false, mPaint);

        mPaint.setStrokeWidth(ARC_WIDTH_HALF);
        mPaint.setColor(0xffffffff);
        canvas.drawArc(mArcSize, 0, 360, false, mPaint);
    }

    private void drawFocusedArc(Canvas canvas, float radius) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ARC_WIDTH);
        mPaint.setShader(mFocusedArcShader);
        mPaint.setColor(0xffffffff);
        mArcSize.set(-radius, -radius, radius, radius);
        canvas.drawArc(mArcSize, 0, 360, false, mPaint);
    }

    /**
     * Drawn before draw rotates the canvas and shifted down by half the stroke width, so the
     * shadow stays below the button whatever the direction. It is a faint wide ring with a darker
     * narrow ring over it.
     */
    private void drawDropShadow(Canvas canvas, float radius) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ARC_WIDTH);
        mPaint.setShader(null);
        mPaint.setColor(0x20000000);
        mArcSize.set(-radius, -radius + ARC_WIDTH_HALF, radius, radius + ARC_WIDTH_HALF);
        canvas.drawArc(mArcSize, 0, 360, false, mPaint);

        mPaint.setStrokeWidth(ARC_WIDTH_HALF);
        mPaint.setColor(0x40000000);
        canvas.drawArc(mArcSize, 0, 360, false, mPaint);
    }

}
