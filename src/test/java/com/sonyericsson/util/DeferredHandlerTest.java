/*
 * Checks a handler that queues runnables and runs them from the main looper. Nothing runs at post
 * time. Once the looper idles, queued work runs in posting order. A cancel drops whatever has not
 * run yet.
 */
package com.sonyericsson.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeferredHandlerTest {

    @Test
    public void runsInOrderWhenIdleAndTheLastSeesAnEmptyQueue() {
        final DeferredHandler handler = new DeferredHandler();
        final List<String> log = new ArrayList<String>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The queue state is read while the runnable runs, so false here shows the second
                // runnable is still waiting.
                log.add("first " + handler.isQueueEmpty());
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                // By the time the last runnable runs, the queue must already be empty.
                log.add("second " + handler.isQueueEmpty());
            }
        });
        // Nothing has run yet because the main looper has not been idled.
        assertEquals(0, log.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[first false, second true]", log.toString());
    }

    @Test
    public void cancelDropsWhatHasNotRun() {
        DeferredHandler handler = new DeferredHandler();
        final List<String> log = new ArrayList<String>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                log.add("ran");
            }
        });
        handler.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, log.size());
    }
}
