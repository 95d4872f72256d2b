/*
 * Draws a snapshot of a view into a target rect while blending its alpha and scale from start to
 * end values over a fixed duration. Instances come from a static LIFO pool through obtain() and go
 * back through recycle(). A caller sets the properties, calls start() to record the start time,
 * and then calls draw() every frame. draw() returns true until the duration has passed.
 */
package com.sonyericsson.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Interpolator;

import com.sonyericsson.util.MathUtil;
import com.sonyericsson.util.Recyclable;
import com.sonyericsson.util.ViewSnapshot;

import java.util.ArrayList;

/**
 * @hide
 */
public class ScaleAlphaRenderer implements Renderer, Recyclable {

    /**
     * Pool of released instances. obtain() takes the most recently recycled one. Fields are not
     * reset on recycle, so setProperties() and start() must run again before reuse.
     */
    private static final ArrayList<ScaleAlphaRenderer> sRecycleStack =
            new ArrayList<ScaleAlphaRenderer>();

    /**
     * Reused on each frame; only its alpha is changed.
     */
    private final Paint mPaint = new Paint();

    private int mDuration;

    private Interpolator mIterpolator;

    private int mStartAlpha;

    private int mEndAlpha;

    private long mStartTime;

    private Rect mCurrentRect = new Rect();

    private float mEndScale;

    private float mStartScale;

    private ScaleAlphaRenderer() {
    }

    public static ScaleAlphaRenderer obtain() {
        return sRecycleStack.isEmpty() ? new ScaleAlphaRenderer() : sRecycleStack
                .remove(sRecycleStack.size() - 1);
    }

    @Override
    public void recycle() {
        sRecycleStack.add(this);
    }

    public void setProperties(int duration, Interpolator iterpolator, int startAlpha,
            int endAlpha, float startScale, float endScale) {
        mDuration = duration;
        mIterpolator = iterpolator;
        mStartAlpha = startAlpha;
        mEndAlpha = endAlpha;
        mStartScale = startScale;
        mEndScale = endScale;
    }

    public boolean draw(View view, Canvas canvas,
            Rect targetRect, long time) {
        // Elapsed fraction of the duration, clamped to 0..1 so frames after the end keep drawing
        // the end state.
        float t = MathUtil.clamp((float) (time - mStartTime) / (float) mDuration, 0.0f, 1.0f);
        // The interpolator must already be set by setProperties(), or this call fails.
        t = mIterpolator.getInterpolation(t);
        drawView(view, canvas, targetRect, t);
        // The current rect is simply the latest target rect, so offset() has nothing to track.
        mCurrentRect.set(targetRect);
        return time < (mStartTime + mDuration);
    }

    private void drawView(final View view, Canvas canvas,
            Rect targetRect, float t) {
        // Linear blend truncated to int: alpha 0 to 255 at t = 0.5 gives 127.5, which becomes 127.
        int alpha = (int) (mStartAlpha + (mEndAlpha - mStartAlpha) * t);
        float scale = mStartScale + (mEndScale - mStartScale) * t;
        canvas.save();
        float cx = targetRect.exactCenterX();
        float cy = targetRect.exactCenterY();
        // Scales around the exact centre of the target, so growing or shrinking keeps the snapshot
        // centred on the same point.
        canvas.scale(scale, scale, cx, cy);
        mPaint.setAlpha(alpha);
        final Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        if (bitmap != null && !bitmap.isRecycled()) {
            // A null source draws the whole bitmap stretched into the target rect.
            canvas.drawBitmap(bitmap, null, targetRect, mPaint);
        }
        canvas.restore();
    }

    @Override
    public void start(Rect startRect, int manualX, int manualY, long now) {
        mStartTime = now;
        mCurrentRect.set(startRect);
    }

    @Override
    public void getCurrentRect(Rect resultRect) {
        resultRect.set(mCurrentRect);
    }

    @Override
    public void offset(int i, int j, long now) {
    }

    @Override
    public void sendCommand(String command, int arg1, int arg2, Bundle extras) {
        // ignored
    }

    @Override
    public int getPreferredLayerType() {
        return View.LAYER_TYPE_SOFTWARE;
    }

}
