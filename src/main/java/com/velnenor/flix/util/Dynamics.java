/*
 * Simulates a value moving toward an optional target: update(time) measures the milliseconds since
 * the last call and feeds them to the subclass onUpdate in small steps, then records the change as
 * the delta. Value, velocity, target and last time are shared state that the subclass steps and
 * isAtRest reads.
 */
package com.velnenor.flix.util;

public abstract class Dynamics {

    protected float mVelocityTolerance = 0.010000001f;
    protected float mDistanceTolerance = 0.001f;

    protected double mValue;
    protected double mDelta;
    protected double mPrevValue;
    protected double mVelocity;
    protected float mTarget;
    protected long mLastTime;

    protected Dynamics() {
        reset();
    }

    public final void reset() {
        // With any time above zero, the next update sees a gap over 500 and so steps nothing, only
        // restarting the clock.
        mLastTime = -500;
        mPrevValue = mValue;
    }

    public final void setValue(float value) {
        mValue = value;
    }

    public final float getValue() {
        return (float)mValue;
    }

    public final float getDelta() {
        return (float)mDelta;
    }

    public final void setVelocity(float velocity) {
        mVelocity = velocity;
    }

    public final float getVelocity() {
        return (float)mVelocity;
    }

    public final void setAtRestVelocity(float velocity) {
        mVelocityTolerance = velocity;
    }

    public final void setAtRestDistance(float distance) {
        mDistanceTolerance = distance;
    }

    public boolean isAtRest() {
        return Math.abs(mVelocity) < mVelocityTolerance
                && Math.abs(mValue - mTarget) < mDistanceTolerance;
    }

    public abstract boolean hasTarget();

    public final void setTarget(float target) {
        mTarget = target;
    }

    public final float getTarget() {
        return mTarget;
    }

    public final void update(long time) {
        long timeDelta = time - mLastTime;
        // Do not update if time jumped too much.
        if (timeDelta > 500) {
            timeDelta = 0;
        }

        final int STEP = 10;

        // Splits the elapsed time into steps of at most 10 ms; for example, 25 ms runs
        // onUpdate(10), onUpdate(10), onUpdate(5).
        for (long t = timeDelta; t > 0; t -= STEP) {
            onUpdate((int)Math.min(t, STEP));
        }
        // The delta covers the whole call, summing every step.
        mDelta = mValue - mPrevValue;
        mPrevValue = mValue;
        mLastTime = time;
    }

    protected final double getDistanceToTarget() {
        return mTarget - mValue;
    }

    protected abstract void onUpdate(int millis);
}
