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

    /** Whether the idle handler or mRunNext is pending. */
    private boolean mScheduled;

    /** Runs the next runnable; it is taken off the queue before it runs. */
    private final Runnable mRunNext = new Runnable() {
        @Override
        public void run() {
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
        }
    };

    /** Posts mRunNext once the looper is idle; the message wakes the looper. */
    private final MessageQueue.IdleHandler mIdleHandler = new MessageQueue.IdleHandler() {
        @Override
        public boolean queueIdle() {
            mHandler.post(mRunNext);
            return false;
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
            mMessageQueue.addIdleHandler(mIdleHandler);
        }
    }
}
