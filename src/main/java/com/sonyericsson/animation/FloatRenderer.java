/*
 * Draws a view's snapshot lifted above the layout, with a blurred drop shadow, an optional badge
 * and a small random wobble, its position chasing the target rectangle through springs. Each
 * draw() first calls update() to advance the lift (Z), drift and position springs. It then calls
 * drawView() to paint at the spring position, with shadow offset and opacity scaled by Z. The
 * "stop" command sends Z back toward 0 and ends the drift. Instances are pooled through obtain()
 * and recycle(), which frees the shadow bitmaps.
 */
package com.sonyericsson.animation;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.sonyericsson.util.Recyclable;
import com.sonyericsson.util.SpringDynamics;
import com.sonyericsson.util.ViewSnapshot;

import java.util.LinkedList;

/**
 * Implements the Renderer interface used to draw a "floating" view over other
 * views with a shadow.
 */
public class FloatRenderer implements Renderer, Recyclable {

    /**
     * At full lift the snapshot is drawn this many pixels up and left of its rectangle, and the
     * shadow the same distance down and right.
     */
    private static final int SHADOW_HEIGHT = 6;
    private static final int SHADOW_ALPHA = 208;
    private static final LinkedList<FloatRenderer> sRecycleStack = new LinkedList<FloatRenderer>();

    private Paint mPaint = new Paint();
    private RectF mCurrentRect = new RectF();
    private boolean mShadowEnabled = true;

    /**
     * Position springs track the target's left and top, and the shake springs supply a random
     * offset added to that target. Z runs from 0 (flat) to 1 (fully lifted) and scales shadow
     * offset, opacity and drift.
     */
    private SpringDynamics mDynamicsZ;
    private final SpringDynamics mDynamicsLeft;
    private final SpringDynamics mDynamicsTop;
    private SpringDynamics mDynamicsShakeLeft;
    private SpringDynamics mDynamicsShakeTop;
    /**
     * mShadowBitmap is the blurred alpha mask of the snapshot, built on the first draw;
     * mSnapshotWithShadow caches snapshot and shadow composited at full lift.
     */
    private Bitmap mShadowBitmap;
    private Bitmap mSnapshotWithShadow;

    private Bitmap mBadgeIcon;
    private int mBadgeOffsetX;
    private int mBadgeOffsetY;

    /**
     * Uptime after which update() picks a new drift target; 0 forces a pick on the first frame,
     * and Long.MAX_VALUE disables drifting.
     */
    private long nextRandomizationTime;

    private FloatRenderer() {
        mPaint.setFilterBitmap(false);
        mDynamicsZ = new SpringDynamics();
        mDynamicsZ.setSpring(50.0f, 1.0f);
        mDynamicsLeft = new SpringDynamics();
        mDynamicsTop = new SpringDynamics();
        mDynamicsShakeLeft = new SpringDynamics();
        mDynamicsShakeTop = new SpringDynamics();
    }

    /**
     * Factory method that returns a {@link FloatRenderer}
     *
     * @return a {@link FloatRenderer}
     */
    public static FloatRenderer obtain() {
        // Takes from the end that recycle() appends to, so the pool works as a stack.
        return !sRecycleStack.isEmpty() ? sRecycleStack.removeLast() : new FloatRenderer();
    }

    @Override
    public void recycle() {
        if (mShadowBitmap != null) {
            mShadowBitmap.recycle();
            mShadowBitmap = null;
        }
        if (mSnapshotWithShadow != null) {
            mSnapshotWithShadow.recycle();
            mSnapshotWithShadow = null;
        }
        mBadgeIcon = null;
        sRecycleStack.addLast(this);
    }

    @Override
    public void start(Rect startRect, int xOff, int yOff, long t) {
        mCurrentRect.set(startRect);
        mDynamicsLeft.setState(startRect.left, 0, t);
        mDynamicsTop.setState(startRect.top, 0, t);
        mDynamicsLeft.setSpring(100.0f, 0.9f);
        mDynamicsTop.setSpring(100.0f, 0.9f);
        mDynamicsShakeLeft.setSpring(100.0f, 1.0f);
        mDynamicsShakeTop.setSpring(100.0f, 1.0f);
        // Setting both bounds to one value makes it the spring's target: horizontal shake centers
        // on 0, and Z starts flat at 0 heading for 1.
        mDynamicsShakeLeft.setMaxPosition(0);
        mDynamicsShakeLeft.setMinPosition(0);
        mDynamicsZ.setMaxPosition(1);
        mDynamicsZ.setMinPosition(1);
        mDynamicsZ.setState(0, 0, t);
        mDynamicsZ.setSpring(50.0f, 1.0f);
        nextRandomizationTime = 0;
    }

    @Override
    public void getCurrentRect(Rect out) {
        if (out != null) {
            out.left = (int)mCurrentRect.left;
            out.right = (int)mCurrentRect.right;
            out.top = (int)mCurrentRect.top;
            out.bottom = (int)mCurrentRect.bottom;
        }
    }

    @Override
    public void offset(int dx, int dy, long uptime) {
        // Every position and shake spring is shifted by the same delta with its velocity kept, so
        // a shift of coordinates moves the float without adding spring motion.
        mCurrentRect.offset(dx, dy);
        mDynamicsLeft.setState(mDynamicsLeft.getPosition() + dx,
                mDynamicsLeft.getVelocity(), uptime);
        mDynamicsTop.setState(mDynamicsTop.getPosition() + dy,
                mDynamicsTop.getVelocity(), uptime);
        mDynamicsShakeLeft.setState(mDynamicsShakeLeft.getPosition() + dx,
                mDynamicsShakeLeft.getVelocity(), uptime);
        mDynamicsShakeTop.setState(mDynamicsShakeTop.getPosition() + dy,
                mDynamicsShakeTop.getVelocity(), uptime);
    }

    @Override
    public void sendCommand(String command, int param1, int param2, Bundle payload) {
        if (command.equals("stop")) {
            // The composite cache assumes full lift, so it is dropped, and drawView() composites
            // each frame while Z falls.
            if (mSnapshotWithShadow != null) {
                mSnapshotWithShadow.recycle();
                mSnapshotWithShadow = null;
            }
            mBadgeIcon = null;
            // Z is now pinned at 0 with a stiffer spring and started with velocity 60, and the
            // position springs stiffen so the view catches its target faster.
            mDynamicsZ.setMaxPosition(0.0f);
            mDynamicsZ.setMinPosition(0.0f);
            mDynamicsZ.setSpring(600.0f, 0.85f);
            mDynamicsZ.setState(mDynamicsZ.getPosition(), 60.0f, SystemClock.uptimeMillis());

            mDynamicsLeft.setSpring(400.0f, 0.9f);
            mDynamicsTop.setSpring(400.0f, 0.9f);

            // Drift is zeroed and pinned at 0, and a nextRandomizationTime of Long.MAX_VALUE keeps
            // update() from choosing new drift.
            mDynamicsShakeLeft.setState(0.0f, 0.0f, SystemClock.uptimeMillis());
            mDynamicsShakeTop.setState(0.0f, 0.0f, SystemClock.uptimeMillis());
            mDynamicsShakeLeft.setMaxPosition(0.0f);
            mDynamicsShakeLeft.setMinPosition(0.0f);
            mDynamicsShakeTop.setMaxPosition(0.0f);
            mDynamicsShakeTop.setMinPosition(0.0f);

            nextRandomizationTime = Long.MAX_VALUE;
        } else if (command.equals("badge") && payload != null) {
            mBadgeIcon = payload.getParcelable("badge");
            mBadgeOffsetX = param1;
            mBadgeOffsetY = param2;
        }
    }

    @Override
    public boolean draw(View view, Canvas canvas, Rect targetRect, long time) {
        float zFactor = update(targetRect, time);
        // The composite is built once Z has settled above half lift, and only after drawView() has
        // produced the shadow mask.
        if (mShadowEnabled && mDynamicsZ.isAtRest(0.1f, 0.01f)
                && zFactor > 0.5f && mSnapshotWithShadow == null
                && mShadowBitmap != null) {
            createSnapshotWithShadow(view);
        }
        mCurrentRect.offsetTo(mDynamicsLeft.getPosition(), mDynamicsTop.getPosition());
        drawView(view, canvas, mCurrentRect, zFactor);
        // Frames continue while any spring moves or Z is at least 0.1; while floating, Z stays
        // near 1, so this stays true until a "stop" lowers it.
        return !mDynamicsLeft.isAtRest(2, 2) || !mDynamicsTop.isAtRest(2, 2)
                || !mDynamicsZ.isAtRest(0.1f, 0.01f) || !(zFactor < 0.1f);
    }

    /**
     * Sets whether the FloatRenderer should be displaying a shadow or not.
     *
     * @param enabled <code>true</code> to display the shadow,
     *            <code>false</code> to hide the shadow.
     */
    public void setShadowEnabled(boolean enabled) {
        mShadowEnabled = enabled;
    }

    private float update(Rect targetRect, long millis) {
        mDynamicsZ.update(millis);
        float zFactor = mDynamicsZ.getPosition();
        if (zFactor < 0.0f) {
            zFactor = -zFactor; // animation might overshoot past 0
        }

        // Drift amplitude scales with lift: at zFactor 1 and a random value of 0.75, the
        // horizontal drift is 1 * 8 * (1.5 - 1) = 4 pixels, always between -8 and 8. The next pick
        // comes 150 to 300 ms later.
        if (nextRandomizationTime < millis) {
            float horizontalDrift = zFactor * 8 * (float)(Math.random() * 2 - 1);
            float verticalDrift = zFactor * 8 * (float)(Math.random() * 2 - 1);

            // pick a new drift target after a random delay
            nextRandomizationTime = millis + 150 + (long)(Math.random() * 150);

            mDynamicsShakeLeft.setMaxPosition(horizontalDrift);
            mDynamicsShakeLeft.setMinPosition(horizontalDrift);
            mDynamicsShakeTop.setMaxPosition(verticalDrift);
            mDynamicsShakeTop.setMinPosition(verticalDrift);
        }
        mDynamicsShakeLeft.update(millis);
        mDynamicsShakeTop.update(millis);
        // The shake offset is added to the target before the position springs advance, so the
        // drawn position chases a wobbling target.
        mDynamicsLeft.setMaxPosition(targetRect.left + mDynamicsShakeLeft.getPosition());
        mDynamicsLeft.setMinPosition(targetRect.left + mDynamicsShakeLeft.getPosition());
        mDynamicsTop.setMaxPosition(targetRect.top + mDynamicsShakeTop.getPosition());
        mDynamicsTop.setMinPosition(targetRect.top + mDynamicsShakeTop.getPosition());

        mDynamicsLeft.update(millis);
        mDynamicsTop.update(millis);
        return zFactor;
    }

    private void drawView(View view, Canvas canvas, RectF targetRect, float zFactor) {
        Bitmap snapshot = ViewSnapshot.getSnapshot(view);
        if (snapshot == null || snapshot.isRecycled()) {
            return;
        }
        // At zFactor 1 the snapshot starts 6 px up and left of the rectangle and the shadow 6 px
        // down and right of it, 12 px from the snapshot.
        final float shadowPadding = zFactor * SHADOW_HEIGHT;

        final Paint paint = mPaint;
        // The mask is extracted from the first snapshot drawn and reused until recycle().
        if (mShadowEnabled && mShadowBitmap == null) {
            createShadow(snapshot);
        }

        canvas.save();
        canvas.translate(targetRect.left - shadowPadding, targetRect.top - shadowPadding);

        if (mShadowEnabled) {
            // Without the cache, the shadow is drawn separately with alpha 208 * zFactor; with it,
            // a single bitmap drawn at full opacity replaces both.
            if (mSnapshotWithShadow == null) {
                if (mShadowBitmap != null) {
                    paint.setAlpha((int)(SHADOW_ALPHA * zFactor));
                    canvas.drawBitmap(mShadowBitmap, 2 * shadowPadding,
                            2 * shadowPadding, paint);
                }
                paint.setAlpha(255);
                canvas.drawBitmap(snapshot, 0, 0, paint);
            } else {
                paint.setAlpha(255);
                canvas.drawBitmap(mSnapshotWithShadow, 0, 0, paint);
            }
        } else {
            canvas.drawBitmap(snapshot, 0, 0, null);
        }

        if (mBadgeIcon != null) {
            paint.setAlpha(255);
            canvas.drawBitmap(mBadgeIcon, targetRect.width() - (mBadgeIcon.getWidth()
                    + mBadgeOffsetX), mBadgeOffsetY, paint);
        }

        canvas.restore();
    }

    private void createShadow(Bitmap base) {
        final int[] offset = new int[2];
        // The 4-pixel normal blur is applied only while extracting, then removed so later draws
        // with mPaint are not blurred.
        mPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
        mShadowBitmap = base.extractAlpha(mPaint, offset);
        mPaint.setMaskFilter(null);
    }

    private void createSnapshotWithShadow(View view) {
        Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        if (bitmap != null) {
            // The composite is 12 px larger each way, so the shadow, drawn at 12, 12 (the
            // full-lift spacing), fits beside the snapshot at 0, 0.
            final int allOffsets = 2 * SHADOW_HEIGHT;
            mSnapshotWithShadow = Bitmap.createBitmap(bitmap.getWidth() + allOffsets,
                    bitmap.getHeight() + allOffsets, Bitmap.Config.ARGB_8888);
            mPaint.setAlpha(SHADOW_ALPHA);
            final Canvas c = new Canvas(mSnapshotWithShadow);
            c.drawBitmap(mShadowBitmap, allOffsets, allOffsets, mPaint);
            c.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public int getPreferredLayerType() {
        return View.LAYER_TYPE_SOFTWARE;
    }
}
