package com.sonyericsson.util;

/**
 * A value that moves over time, such as a scroll position, kept between a minimum and a maximum
 * position. Velocity is in position units per second. A subclass gives the motion in
 * {@link #onUpdate(int)}.
 */
public abstract class Dynamics {

    /** The longest time, in milliseconds, that one update moves the value. */
    private static final int MAX_UPDATE_TIME = 50;

    protected float mPosition;

    protected float mVelocity;

    protected float mMaxPosition = Float.MAX_VALUE;

    protected float mMinPosition = -Float.MAX_VALUE;

    protected long mLastTime;

    /**
     * Sets the position and velocity at a time.
     *
     * @param position The position.
     * @param velocity The velocity, in position units per second.
     * @param now The time, in milliseconds, that the next update counts from.
     */
    public void setState(float position, float velocity, long now) {
        mPosition = position;
        mVelocity = velocity;
        mLastTime = now;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void setMaxPosition(float maxPosition) {
        mMaxPosition = maxPosition;
    }

    public void setMinPosition(float minPosition) {
        mMinPosition = minPosition;
    }

    /**
     * @param velocityTolerance The speed under which the value counts as still.
     * @param positionTolerance How far outside the limits the value may lie.
     * @return True if the value is still and within the limits.
     */
    public boolean isAtRest(float velocityTolerance, float positionTolerance) {
        return Math.abs(mVelocity) < velocityTolerance
                && mPosition < mMaxPosition + positionTolerance
                && mPosition > mMinPosition - positionTolerance;
    }

    /**
     * Stops the value and puts it within the limits; called once it is at rest.
     */
    public void adjustPositionAndVelocity() {
        mVelocity = 0;
        mPosition += getDistanceToLimit();
    }

    /**
     * Moves the value on to a time.
     *
     * @param now The time in milliseconds.
     */
    public void update(long now) {
        final long elapsed = now - mLastTime;
        mLastTime = now;
        if (elapsed > 0) {
            onUpdate((int)Math.min(elapsed, MAX_UPDATE_TIME));
        }
    }

    /**
     * @return How far the value must move to reach the limits; 0 within them.
     */
    protected float getDistanceToLimit() {
        if (mPosition > mMaxPosition) {
            return mMaxPosition - mPosition;
        } else if (mPosition < mMinPosition) {
            return mMinPosition - mPosition;
        }
        return 0;
    }

    /**
     * Moves position and velocity on.
     *
     * @param dt The time passed, in milliseconds.
     */
    protected abstract void onUpdate(int dt);
}
