/*
 * Checks that the scheduler runs two kinds of task to completion and then drops them. One is a
 * timed animation over a value range; the other is a dynamics task that settles on a target. Each
 * test records the values reported and counts start and finish calls, and each of those calls must
 * happen exactly once.
 */
package com.velnenor.flix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
public class SchedulerTest {

    @Test
    public void animationRunsItsRangeAndTellsItsListenersOnce() {
        Scheduler scheduler = new Scheduler();
        final List<Float> values = new ArrayList<>();
        final int[] calls = new int[2];
        Animation animation = new Animation(100) {
            @Override
            public void onUpdate(float value, float delta) {
                values.add(value);
            }
        };
        animation.setRange(2, 4);
        animation.addListener(new Animation.Listener() {
            @Override
            public void onStart() {
                calls[0]++;
            }

            @Override
            public void onFinish(Animation a) {
                calls[1]++;
            }
        });
        scheduler.addTask(animation);
        // Ticks of 50 from 0 to 150 go past 100, so the animation gets the chance to finish within
        // the loop.
        for (long t = 0; t <= 150; t += 50) {
            scheduler.update(t);
        }

        // The second value must be the midpoint of the range: 2 + (4 − 2) / 2 = 3.
        assertEquals(3f, values.get(1), 0.001f);
        // The last value reported must be the range's end, 4, not a value short of it.
        assertEquals(4f, values.get(values.size() - 1), 0.001f);
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
        assertFalse(scheduler.hasTask(animation));
    }

    @Test
    public void springTaskSettlesOnItsTargetAndFinishes() {
        Scheduler scheduler = new Scheduler();
        final float[] last = new float[1];
        final int[] calls = new int[2];
        DynamicsTask<SpringDynamics> task =
                new DynamicsTask<SpringDynamics>(new SpringDynamics(400, 1.1f)) {
            @Override
            public void onUpdate(float value) {
                last[0] = value;
            }
        };
        task.addListener(new DynamicsTask.Listener.Adapter<SpringDynamics>() {
            @Override
            public void onStart() {
                calls[0]++;
            }

            @Override
            public void onFinish() {
                calls[1]++;
            }
        });
        // Starting at 0 with a target of 1, the last value reported before the task finishes must
        // be 1.
        task.getDynamics().setValue(0f);
        task.getDynamics().setTarget(1f);
        scheduler.addTask(task);
        // Steps in ticks of 16 until the task leaves the scheduler or 10000 is reached. A task
        // that never settles therefore ends the loop and fails the assertions instead of hanging
        // the test.
        for (long t = 0; t < 10000 && scheduler.hasTask(task); t += 16) {
            scheduler.update(t);
        }

        assertFalse(scheduler.hasTask(task));
        assertEquals(1f, last[0], 0.001f);
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
    }
}
