/*
 * Wraps a MotionEvent with its action and first-pointer coordinates copied into fields, reusing
 * instances through a static pool of at most four shared by all callers. obtain() pops the last
 * recycled instance or allocates a new one; recycle() clears the fields and pushes the instance
 * back.
 */
package com.velnenor.flix.components;

import android.view.MotionEvent;

/**
 * TouchEvent
 * Pooled MotionEvent for internal scene propagation.
 * This api is left minimalistic.
 */

public final class TouchEvent {
    private static final TouchEvent[] sPool = new TouchEvent[4];
    private static int sPoolSize;

    public MotionEvent mMotionEvent;

    public int mAction;
    public float mX;
    public float mY;

    private TouchEvent(MotionEvent motionEvent) {
        init(motionEvent);
    }

    private void init(MotionEvent motionEvent) {
        mMotionEvent = motionEvent;
        // Raw action, which can carry pointer-index bits; getActionMasked() strips them.
        mAction = motionEvent.getAction();
        mX = motionEvent.getX();
        mY = motionEvent.getY();
    }

    public static TouchEvent obtain(MotionEvent motionEvent) {
        if (sPoolSize > 0) {
            // The pool works as a stack; the slot is nulled so the pool keeps no reference to an
            // instance in use.
            int last = sPoolSize - 1;
            TouchEvent touchEvent = sPool[last];
            sPool[last] = null;
            sPoolSize--;
            touchEvent.init(motionEvent);
            return touchEvent;
        }
        return new TouchEvent(motionEvent);
    }

    public final void recycle() {
        // With four instances already pooled, this one is simply not kept.
        if (sPoolSize < sPool.length) {
            mMotionEvent = null;
            mAction = MotionEvent.ACTION_CANCEL;
            mX = 0.0f;
            mY = 0.0f;
            sPool[sPoolSize] = this;
            sPoolSize++;
        }
    }

    public final int getActionMasked() {
        return mAction & MotionEvent.ACTION_MASK;
    }

    /**
     * These delegate to the wrapped MotionEvent, so they only work between obtain() and recycle(),
     * which sets it to null.
     */
    public final float getX(int pointerIndex) {
        return mMotionEvent.getX(pointerIndex);
    }

    public final float getY(int pointerIndex) {
        return mMotionEvent.getY(pointerIndex);
    }

    public final int getPointerId(int pointerIndex) {
        return mMotionEvent.getPointerId(pointerIndex);
    }

    public final int findPointerIndex(int pointerId) {
        return mMotionEvent.findPointerIndex(pointerId);
    }

}
