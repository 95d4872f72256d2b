package com.sonyericsson.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.View;

import com.sonyericsson.util.Recyclable;
import com.sonyericsson.util.SpringDynamics;
import com.sonyericsson.util.ViewSnapshot;

import java.util.ArrayList;

/**
 * ghost tracking a touch point i.e. x,y window position.
 *
 * @hide
 */
public class FloatRenderer2 implements Renderer, Recyclable {

    /**
     * Pool of reusable instances. obtain() pops the most recently recycled one, so any field that
     * start() or sendCommand() does not reset keeps its value from the previous use.
     */
    private static final ArrayList<FloatRenderer2> sRecycleStack =
            new ArrayList<FloatRenderer2>();

    /**
     * Maximum floating offset in pixels from the nominal position of the ghost.
     */
    private static final float MAX_FLOAT_OFFSET = 4.0f;

    /**
     * This value is added to the current time (in uptimeMillis()) before multiplying
     * with the float speed and feeding into the sine function. The effect of this
     * constant is that the rendered float offset will be different each time.
     */
    private long mRandomTimeOffsetX;

    private long mRandomTimeOffsetY;

    private RectF mCurrentRect = new RectF();

    private final SpringDynamics mDynamicsX = new SpringDynamics();
    private final SpringDynamics mDynamicsY = new SpringDynamics();

    private boolean mFloating = true;

    private boolean mSettling;

    private Bitmap mBadgeIcon;

    private int mBadgeOffsetX;

    private int mBadgeOffsetY;

    private FloatRenderer2() {
    }

    public static FloatRenderer2 obtain() {
        return sRecycleStack.isEmpty() ? new FloatRenderer2() : sRecycleStack
                .remove(sRecycleStack.size() - 1);
    }

    @Override
    public void recycle() {
        mBadgeIcon = null;
        sRecycleStack.add(this);
    }

    @Override
    public boolean draw(View view, Canvas canvas,
            Rect targetRect, long time) {
        update(targetRect, time);
        // Only the top-left corner follows the springs. Width and height stay those of the start
        // rect.
        mCurrentRect.offsetTo(mDynamicsX.getPosition(), mDynamicsY.getPosition());
        drawView(view, canvas, mCurrentRect);
        // The same flag is returned so frames keep being requested while floating. After "stop"
        // frames are asked for until the ghost is within the floating range of its target. After
        // "pause" the spring still updates, but no more frames are asked for.
        boolean settling = mSettling
                && (Math.abs(mCurrentRect.left - targetRect.left) > MAX_FLOAT_OFFSET
                || Math.abs(mCurrentRect.top - targetRect.top) > MAX_FLOAT_OFFSET);
        return mFloating || settling;
    }

    @Override
    public void start(Rect startRect, int manualX, int manualY, long now) {
        mCurrentRect.set(startRect);
        mDynamicsX.setState(startRect.left, 0, now);
        mDynamicsY.setState(startRect.top, 0, now);
        mDynamicsX.setSpring(100.0f, 0.9f);
        mDynamicsY.setSpring(100.0f, 0.9f);
        // Each axis gets its own phase shift of 0 to 2999 ms. The sine argument grows at 3 rad per
        // second, so 3000 ms spans up to 9 rad. That is more than one full period (about 2.1 s),
        // so X and Y bob out of step.
        mRandomTimeOffsetX = (long) (Math.random() * 3000.0);
        mRandomTimeOffsetY = (long) (Math.random() * 3000.0);
        mFloating = true;
        mSettling = false;
    }

    @Override
    public void getCurrentRect(Rect resultRect) {
        if (resultRect != null) {
            // Casting truncates toward zero. A left of 10.7 becomes 10.
            resultRect.left = (int) mCurrentRect.left;
            resultRect.right = (int) mCurrentRect.right;
            resultRect.top = (int) mCurrentRect.top;
            resultRect.bottom = (int) mCurrentRect.bottom;
        }
    }

    @Override
    public void offset(int i, int j, long now) {
        mCurrentRect.offset(i, j);
        // The rect and the spring position shift together and velocity is kept, so the ghost moves
        // with the content without a jump or a loss of momentum.
        mDynamicsX.setState(mDynamicsX.getPosition() + i, mDynamicsX.getVelocity(), now);
        mDynamicsY.setState(mDynamicsY.getPosition() + j, mDynamicsY.getVelocity(), now);
    }

    @Override
    public void sendCommand(String command, int arg1, int arg2, Bundle extras) {
        // Only these exact lowercase strings are acted on; anything else is ignored. command must
        // be non-null.
        if (command.equals("stop")) {
            mBadgeIcon = null;
            // A stiffer spring than the 100 set in start().
            mDynamicsX.setSpring(400.0f, 0.9f);
            mDynamicsY.setSpring(400.0f, 0.9f);
            mFloating = false;
            mSettling = true;
        } else if (command.equals("badge") && extras != null) {
            mBadgeIcon = extras.getParcelable("badge");
            mBadgeOffsetX = arg1;
            mBadgeOffsetY = arg2;
        } else if (command.equals("pause")) {
            mFloating = false;
            mSettling = false;
        } else if (command.equals("resume")) {
            // The restart time comes from uptimeMillis, so the time passed to draw() must use the
            // same clock. Zero velocity restarts from rest.
            final long now = SystemClock.uptimeMillis();
            mDynamicsX.setState(mDynamicsX.getPosition(), 0.0f, now);
            mDynamicsY.setState(mDynamicsY.getPosition(), 0.0f, now);
            mFloating = true;
        }

    }

    /**
     * Update the position of the ghost towards the target rect as well as applying the
     * floating offset to make the ghost look like floating.
     *
     * @param targetRect
     *            Nominal position (without floating offset) of the ghost.
     * @param now
     *            Current time in milliseconds.
     */
    private void update(Rect targetRect, long now) {
        // Offset stays within plus or minus MAX_FLOAT_OFFSET. For example, (offset + now) = 500 ms
        // gives sin(1.5) * 4, about 3.99 px.
        float floatOffsetX = FloatMath.sin(((float) (mRandomTimeOffsetX + now)) * 3
                / 1000.0f) * MAX_FLOAT_OFFSET;
        float floatOffsetY = FloatMath.sin(((float) (mRandomTimeOffsetY + now)) * 3
                / 1000.0f) * MAX_FLOAT_OFFSET;
        // Setting max and min to the same value pins the spring's target to the nominal position
        // plus the bobbing offset.
        mDynamicsX.setMaxPosition(((float) targetRect.left) + floatOffsetX);
        mDynamicsX.setMinPosition(((float) targetRect.left) + floatOffsetX);
        mDynamicsY.setMaxPosition(((float) targetRect.top) + floatOffsetY);
        mDynamicsY.setMinPosition(((float) targetRect.top) + floatOffsetY);
        mDynamicsX.update(now);
        mDynamicsY.update(now);
    }

    /**
     * Draw the snapshot view bitmap.
     *
     * @param view
     *            The view to render.
     * @param canvas
     *            The canvas to render to.
     * @param currentRect
     *            Position of this object.
     */
    private void drawView(final View view, Canvas canvas, RectF currentRect) {
        Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.save();
            canvas.translate(currentRect.left, currentRect.top);
            canvas.drawBitmap(bitmap, 0, 0, null);
            if (mBadgeIcon != null) {
                // The badge is anchored to the right edge: x = width - (iconWidth + offsetX).
                // Width 100, icon 20 and offset 4 give x = 76. y is offsetY from the top.
                canvas.drawBitmap(mBadgeIcon, currentRect.width()
                        - (mBadgeIcon.getWidth() + mBadgeOffsetX), mBadgeOffsetY, null);
            }
            canvas.restore();
        }
    }

    @Override
    public int getPreferredLayerType() {
        return View.LAYER_TYPE_SOFTWARE;
    }
}
