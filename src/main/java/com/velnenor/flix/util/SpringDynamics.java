package com.velnenor.flix.util;

/**
 * Implements a simple spring dynamics.
 * 
 * When the stiffness increases, the spring will get more snappy.
 * When the damping ratio increases, the spring will oscillate less.
 * A damping ratio of 1 is critically damped, that is, the spring will respond as quickly
 * as possible without overshooting the target.
 */
public final class SpringDynamics extends Dynamics {

    protected float mStiffness;
    protected float mDampingRatio;
    protected float mDamping;

    public SpringDynamics() {
        this(100.0f, 0.75f);
    }

    public SpringDynamics(float stiffness, float dampingRatio) {
        super();
        setSpring(stiffness, dampingRatio);
    }

    /**
     * Changes the constants of the spring dynamics.
     * 
     * @param stiffness scaling of the force
     * @param dampingRatio scaling of the damping
     * @return a reference to this spring
     */
    public final SpringDynamics setSpring(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        mDampingRatio = dampingRatio;
        // Damping coefficient 2ζ√k for unit mass. With the defaults (k 100, ζ 0.75) it is 15; ζ 1
        // gives critical damping.
        mDamping = 2 * dampingRatio * (float) Math.sqrt(stiffness);
        return this;
    }

    @Override
    public final boolean isAtRest() {
        boolean nearToTarget = Math.abs(mValue - mTarget) < mDistanceTolerance;
        // Below a ratio of 1 the spring oscillates, so it can pass the target at speed; velocity
        // must also be small to count as at rest.
        if (mDampingRatio < 1.0f) {
            boolean atRestVelocity = Math.abs(mVelocity) < mVelocityTolerance;
            return atRestVelocity && nearToTarget;
        } else {
            // Only check distance to target.
            return nearToTarget;
        }
    }

    @Override
    protected final void onUpdate(int deltaMillis) {
        // Milliseconds to seconds; 16 ms gives 0.016.
        double d = deltaMillis / 1000.0;

        // Velocity Verlet integration: half step of velocity, full step of position,
        // then another half step of velocity using the force at the new position.

        double dv1 = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        mValue += mVelocity * d + dv1 * 0.5 * d * d;
        mVelocity += dv1 * 0.5 * d;

        // Force re-evaluated at the new position, using the half-stepped velocity.
        double dv2 = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        mVelocity += dv2 * 0.5 * d;
    }

    @Override
    public final boolean hasTarget() {
        return true;
    }
}
