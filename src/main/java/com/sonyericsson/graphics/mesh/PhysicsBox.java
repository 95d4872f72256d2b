/*
 * Advances a set of vertices through time by splitting each frame into fixed-size substeps, and
 * reports whether anything is still moving. Vertex positions, velocities and accelerations are
 * shared with the constraints, which each substep asks to apply themselves after the damping term
 * is written. Within a substep the order is acceleration, position, half velocity, acceleration
 * again, half velocity, so the second half-kick uses forces evaluated at the new positions.
 */
package com.sonyericsson.graphics.mesh;

import java.util.List;

/**
 * A box of vertices, connected with constraints.
 */
public class PhysicsBox {
    /**
     * Longest simulated interval of one substep, in the same time unit as dt.
     */
    private static final float TIME_STEP = 0.02f;
    /**
     * Upper bound on dt, so a long pause between frames costs at most five substeps (0.1 / 0.02)
     * instead of a large jump.
     */
    private static final float MAX_DT = 0.1f;
    private final List<Vertex> mVertexList;
    private final List<Constraint> mConstraintList;
    /**
     * Factor on velocity that becomes an opposing acceleration, so larger values bring the box to
     * rest sooner.
     */
    private float mDamping;

    /**
     * Create a physics box.
     * 
     * @param vertexList The list of vertices.
     * @param constraintList The list of constraints.
     * @param damping Velocity degeneration.
     */
    public PhysicsBox(List<Vertex> vertexList, List<Constraint> constraintList, float damping) {
        mVertexList = vertexList;
        mConstraintList = constraintList;
        mDamping = damping;
    }

    /**
     * Set damping.
     * 
     * @param damping The damping.
     */
    public void setDamping(float damping) {
        mDamping = damping;
    }

    /**
     * Get damping.
     * 
     * @return damping The damping.
     */
    public float getDamping() {
        return mDamping;
    }

    /**
     * Update.
     * 
     * @param dt Time since last update frame.
     * @return True if movement is detected.
     */
    public boolean update(float dt) {
        // Clamping first also caps the loop count below; for example dt = 0.3 becomes 0.1 and runs
        // five substeps of 0.02.
        if (dt > MAX_DT) {
            dt = MAX_DT;
        }

        float d_dt;
        // A do-while runs at least one substep, so a dt of zero still re-evaluates accelerations
        // with a zero-length step.
        do {
            // The last substep takes whatever remains: dt = 0.05 runs 0.02, 0.02 and then 0.01.
            d_dt = Math.min(dt, TIME_STEP);
            dt -= d_dt;
            updateAcceleration();
            updatePositions(d_dt);
            // The velocity is half-advanced before accelerations are recomputed because the
            // damping term reads velocity.
            updateVelocities(d_dt * 0.5f);
            updateAcceleration();
            updateVelocities(d_dt * 0.5f);
        } while (dt > 0f);

        // The scan looks at each axis separately, so a single large component on any vertex counts
        // as movement.
        float maxAbsAcceleration = 0.0f;
        float maxAbsVelocity = 0.0f;
        final int vertexListSize = mVertexList.size();
        for (int i = 0; i < vertexListSize; i++) {
            final Vertex v = mVertexList.get(i);
            if (Math.abs(v.ax) > maxAbsAcceleration) {
                maxAbsAcceleration = Math.abs(v.ax);
            }
            if (Math.abs(v.ay) > maxAbsAcceleration) {
                maxAbsAcceleration = Math.abs(v.ay);
            }
            if (Math.abs(v.vx) > maxAbsVelocity) {
                maxAbsVelocity = Math.abs(v.vx);
            }
            if (Math.abs(v.vy) > maxAbsVelocity) {
                maxAbsVelocity = Math.abs(v.vy);
            }
        }
        // Movement is reported unless every acceleration component is below 100 and every velocity
        // component below 10; an empty vertex list gives false.
        return !(maxAbsAcceleration < 100.0f && maxAbsVelocity < 10.0f);
    }

    private void updateAcceleration() {
        final int vertexListSize = mVertexList.size();
        for (int i = 0; i < vertexListSize; i++) {
            final Vertex v = mVertexList.get(i);
            // Acceleration is overwritten here, not accumulated, so the constraints must run after
            // this loop within the same call.
            v.ax = -mDamping * v.vx;
            v.ay = -mDamping * v.vy;
        }

        final int constraintListSize = mConstraintList.size();
        for (int i = 0; i < constraintListSize; i++) {
            final Constraint c = mConstraintList.get(i);
            c.applyConstraint();
        }
    }

    private void updateVelocities(final float dt) {
        final int vertexListSize = mVertexList.size();
        for (int i = 0; i < vertexListSize; i++) {
            final Vertex v = mVertexList.get(i);
            v.vx += v.ax * dt;
            v.vy += v.ay * dt;
        }
    }

    private void updatePositions(final float dt) {
        final int vertexListSize = mVertexList.size();
        for (int i = 0; i < vertexListSize; i++) {
            final Vertex v = mVertexList.get(i);
            // Constant-acceleration step: for vx = 2, ax = 10 and dt = 0.02 the vertex moves 0.04
            // + 0.002 = 0.042.
            v.x += v.vx * dt + v.ax * 0.5f * dt * dt;
            v.y += v.vy * dt + v.ay * 0.5f * dt * dt;
        }
    }
}
