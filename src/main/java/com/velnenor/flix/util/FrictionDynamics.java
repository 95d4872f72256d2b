package com.velnenor.flix.util;

/**
 * Dynamics which apply friction.
 */
public final class FrictionDynamics extends Dynamics {

    protected float mFriction = 1.5f;

    /**
     * Friction level relative to velocity.
     * @param friction The level of friction.
     */
    public final void setFriction(float friction) {
        mFriction = friction;
    }

    @Override
    public final boolean isAtRest() {
        // With no target, only velocity decides rest; distance is ignored.
        return Math.abs(mVelocity) < mVelocityTolerance;
    }

    @Override
    protected final void onUpdate(int millis) {
        // s(t) = s_0 + v_0 * t + 0.5 * a * t^2
        // v(t) = v_0 + a * t
        double time = millis / 1000.0;

        double a1 = -mFriction * mVelocity;
        mValue += mVelocity * time + 0.5 * a1 * time * time;

        // The velocity update uses two half steps, the second with friction recomputed from the
        // new velocity. With friction 1.5 and v=100 over 10 ms, v becomes 99.25 and then 98.506,
        // and the value grows by 0.9925.
        mVelocity += a1 * time * 0.5;

        double a2 = -mFriction * mVelocity;
        mVelocity += a2 * time * 0.5;
    }

    @Override
    public final boolean hasTarget() {
        return false;
    }
}
