package com.sonyericsson.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpringDynamicsTest {

    /** Steps the dynamics frame by frame until it is at rest; returns the largest position. */
    private static float runToRest(Dynamics dynamics, long start, float tolerance) {
        float max = dynamics.getPosition();
        for (long t = start; t < start + 5000 && !dynamics.isAtRest(tolerance, tolerance);
                t += 16) {
            dynamics.update(t);
            max = Math.max(max, dynamics.getPosition());
        }
        assertTrue(dynamics.isAtRest(tolerance, tolerance));
        return max;
    }

    @Test
    public void springPullsToTheLimitAndALowDampingRatioOvershoots() {
        // As the trash can lid: stiffness 100, damping ratio 0.6, opened from 0 to 1.
        SpringDynamics lid = new SpringDynamics();
        lid.setSpring(100, 0.6f);
        lid.setState(0, 0, 1000);
        lid.setMaxPosition(1);
        lid.setMinPosition(1);
        float max = runToRest(lid, 1000, 0.01f);
        assertTrue("overshoot " + max, max > 1.05f);
        lid.adjustPositionAndVelocity();
        assertEquals(1f, lid.getPosition(), 0f);
        assertEquals(0f, lid.getVelocity(), 0f);
    }

    @Test
    public void frictionStopsAFlingWithinTheLimits() {
        // As a folder's scroll: friction 2, a fling of 500 per second from 100 in [0, 1000]
        // slides 500 / 2 = 250 further.
        SpringDynamics scroll = new SpringDynamics();
        scroll.setFriction(2);
        scroll.setMinPosition(0);
        scroll.setMaxPosition(1000);
        scroll.setState(100, 500, 0);
        runToRest(scroll, 0, 1f);
        assertEquals(350f, scroll.getPosition(), 5f);
    }
}
