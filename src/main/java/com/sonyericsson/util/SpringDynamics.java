package com.sonyericsson.util;

/**
 * Dynamics where a damped spring pulls the value back to its limits when it is outside them,
 * and friction slows it down within them.
 *
 * A higher stiffness makes the spring quicker; a damping ratio of 1 stops it without
 * overshooting, a lower one lets it swing past the limit.
 */
public class SpringDynamics extends Dynamics {

    /** The longest step of the integration, in milliseconds; it keeps stiff springs stable. */
    private static final int MAX_STEP = 4;

    private float mStiffness = 100;

    private float mDampingRatio = 1;

    private float mFriction;

    /**
     * Sets the spring.
     *
     * @param stiffness Force per unit of distance outside the limits.
     * @param dampingRatio Damping, relative to the critical damping of the spring.
     */
    public void setSpring(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        mDampingRatio = dampingRatio;
    }

    /**
     * Sets the friction within the limits.
     *
     * @param friction The share of the velocity lost per second, as a rate: the velocity falls
     *            by the factor e^-friction each second.
     */
    public void setFriction(float friction) {
        mFriction = friction;
    }

    public float getStiffness() {
        return mStiffness;
    }

    public float getDampingRatio() {
        return mDampingRatio;
    }

    @Override
    protected void onUpdate(int dt) {
        final float damping = 2 * mDampingRatio * (float)Math.sqrt(mStiffness);
        for (int left = dt; left > 0; left -= MAX_STEP) {
            final float step = Math.min(left, MAX_STEP) / 1000f;
            final float distance = getDistanceToLimit();
            if (distance != 0) {
                mVelocity += (distance * mStiffness - damping * mVelocity) * step;
            } else {
                mVelocity *= (float)Math.exp(-mFriction * step);
            }
            mPosition += mVelocity * step;
        }
    }
}
