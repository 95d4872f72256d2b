/*
 * Moves a view snapshot, or any bitmap plus an optional badge, toward a target position using one
 * spring per axis for left and top. start() places both springs at the start rect with zero
 * velocity. Each draw() then pins each spring's min and max to the target edge, advances them to
 * the frame time and draws at the truncated positions. offset() shifts the positions without
 * changing velocity. The class has a static LIFO pool of instances like the other renderers.
 */
package com.sonyericsson.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.util.RectPool;
import com.sonyericsson.util.Recyclable;
import com.sonyericsson.util.SpringDynamics;
import com.sonyericsson.util.ViewSnapshot;

import java.util.ArrayList;

/**
 * @hide
 */
public class SpringMoveRenderer implements Renderer, Recyclable {

    private static final ArrayList<SpringMoveRenderer> sRecycleStack =
            new ArrayList<SpringMoveRenderer>();

    /**
     * Holds the size of the ghost. getCurrentRect() moves it to the spring positions and does not
     * use its own position.
     */
    private Rect mStartRect = RectPool.obtainRect();

    private final SpringDynamics mDynamicsLeft = new SpringDynamics();

    private final SpringDynamics mDynamicsTop = new SpringDynamics();

    private boolean mStopped;

    private SpringMoveRenderer() {
        // The friction and spring settings are made once per instance. They persist across pooling
        // because recycle() does not touch them.
        mDynamicsLeft.setFriction(2.0f);
        mDynamicsLeft.setSpring(100, 0.9f);
        mDynamicsTop.setFriction(2.0f);
        mDynamicsTop.setSpring(100, 0.9f);
    }

    public static SpringMoveRenderer obtain() {
        return sRecycleStack.isEmpty() ? new SpringMoveRenderer() : sRecycleStack
                .remove(sRecycleStack.size() - 1);
    }

    @Override
    public void recycle() {
        sRecycleStack.add(this);
    }

    @Override
    public boolean draw(View view, Canvas canvas, Rect targetRect, long time) {
        Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        return draw(bitmap, canvas, targetRect, time, null, 0, 0, null);
    }

    public boolean draw(final Bitmap bitmap, Canvas canvas, Rect targetRect, long time,
            Bitmap badge, int badgeOffsetX, int badgeOffsetY, Paint paint) {
        // Setting min and max to the same value makes the target edge the point each spring is
        // pulled toward.
        mDynamicsLeft.setMaxPosition(targetRect.left);
        mDynamicsLeft.setMinPosition(targetRect.left);
        mDynamicsTop.setMaxPosition(targetRect.top);
        mDynamicsTop.setMinPosition(targetRect.top);
        // When stopped, the position snaps to the target with zero velocity instead of moving by
        // spring.
        if (mStopped) {
            mDynamicsLeft.setState(targetRect.left, 0, time);
            mDynamicsTop.setState(targetRect.top, 0, time);
        } else {
            mDynamicsLeft.update(time);
            mDynamicsTop.update(time);
        }
        // Positions are truncated toward zero, so 12.9 draws at 12.
        final int left = (int) mDynamicsLeft.getPosition();
        final int top = (int) mDynamicsTop.getPosition();
        drawBitmap(bitmap, canvas, top, left, paint);
        if (badge != null) {
            // The badge offset is measured from the bitmap's top-left corner, not from the target.
            drawBitmap(badge, canvas, top + badgeOffsetY, left + badgeOffsetX, paint);
        }
        // Asks for further frames while either axis is not at rest according to SpringDynamics,
        // using tolerances of 2.0.
        return !mDynamicsLeft.isAtRest(2.0f, 2.0f) || !mDynamicsTop.isAtRest(2.0f, 2.0f);
    }

    /**
     * Takes top before left, the reverse of the order Canvas.drawBitmap expects.
     */
    private void drawBitmap(final Bitmap bitmap, Canvas canvas, int top, int left, Paint paint) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, left, top, paint);
        }
    }

    @Override
    public void start(Rect startRect, int manualX, int manualY, long now) {
        mStartRect.set(startRect);
        mDynamicsLeft.setState(mStartRect.left, 0, now);
        mDynamicsTop.setState(mStartRect.top, 0, now);
        mStopped = false;
    }

    @Override
    public void getCurrentRect(Rect resultRect) {
        resultRect.set(mStartRect);
        // Keeps the start rect's width and height. For example, a 40x40 start with springs at
        // (100.6, 20.2) gives a rect from (100, 20) to (140, 60).
        resultRect.offsetTo((int) mDynamicsLeft.getPosition(), (int) mDynamicsTop.getPosition());
    }

    @Override
    public void offset(int i, int j, long now) {
        final float left = mDynamicsLeft.getPosition();
        final float top = mDynamicsTop.getPosition();
        // Keeping the velocity lets a scroll shift the ghost while it is still moving, without
        // restarting its motion.
        mDynamicsLeft.setState(left + i, mDynamicsLeft.getVelocity(), now);
        mDynamicsTop.setState(top + j, mDynamicsTop.getVelocity(), now);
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
