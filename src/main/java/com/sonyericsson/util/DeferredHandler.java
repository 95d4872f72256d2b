package com.sonyericsson.util;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.LinkedList;

/**
 * Runs posted runnables one at a time on the creating thread, each when its looper has nothing
 * else to do, so that the work does not hold up input or drawing.
 */
public class DeferredHandler {

    private final LinkedList<Runnable> mQueue = new LinkedList<Runnable>();

    private final MessageQueue mMessageQueue = Looper.myQueue();

    private final Handler mHandler = new Handler();

    /** Whether the next runnable is already scheduled. */
    private boolean mScheduled;

    /**
     * Runs the next runnable; it is taken off the queue before it runs. A looper runs idle
     * handlers only after it has handled a message, so each is added from a message.
     */
    private final MessageQueue.IdleHandler mIdleHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            final Runnable next;
            synchronized (mQueue) {
                mScheduled = false;
                next = mQueue.poll();
            }
            if (next != null) {
                next.run();
            }
            synchronized (mQueue) {
                scheduleNextLocked();
            }
            return false;
        }
    };

    private final Runnable mAddIdleHandler = new Runnable() {
        @Override
        public void run() {
            mMessageQueue.addIdleHandler(mIdleHandler);
        }
    };

    /**
     * Queues a runnable to be run when the thread is idle.
     *
     * @param runnable The work.
     */
    public void post(Runnable runnable) {
        synchronized (mQueue) {
            mQueue.add(runnable);
            scheduleNextLocked();
        }
    }

    /**
     * Drops every runnable not yet run.
     */
    public void cancel() {
        synchronized (mQueue) {
            mQueue.clear();
        }
    }

    /**
     * @return True if no runnable waits to be run.
     */
    public boolean isQueueEmpty() {
        synchronized (mQueue) {
            return mQueue.isEmpty();
        }
    }

    private void scheduleNextLocked() {
        if (!mScheduled && !mQueue.isEmpty()) {
            mScheduled = true;
            mHandler.post(mAddIdleHandler);
        }
    }
}
