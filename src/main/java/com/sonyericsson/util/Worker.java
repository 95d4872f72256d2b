package com.sonyericsson.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A task queue with the ability to override elements in the queue.
 */
public final class Worker {
    private static final boolean ENABLE_LOGGING = false;

    private static final String THREAD_PREFIX = "Worker [";
    private static final String THREAD_POSTFIX = "]";

    /**
     * One Worker per priority, created on first obtain and kept for the life of the process, each
     * with its own HandlerThread.
     */
    private static final HashMap<Integer, Worker> sWorkers = new HashMap<Integer, Worker>();

    private Handler mHandlerBG;
    private final String mWorkerName;

    private Task mExecutingTask;
    /**
     * Volatile because cancelTask sets it on the UI thread and mExecuteRunnable reads it on the
     * background thread.
     */
    private volatile boolean mExecutingTaskCancelled;

    private long mDebugTimeStamp;
    private final LinkedList<Task> mTaskQueue = new LinkedList<Task>();

    /** Runs in BG */
    private final Runnable mExecuteRunnable = new Runnable() {
        @Override
        public void run() {
            // When the task is cancelled, execute is skipped, but mPostExecuteRunnable is still
            // posted so the worker resets and moves on.
            if (!Worker.this.mExecutingTaskCancelled) {
                Worker.this.mExecutingTask.execute();
            }
            Worker.this.mHandlerMain.post(mPostExecuteRunnable);
        }
    };

    /** Runs in UI */
    private final Runnable mPostExecuteRunnable = new Runnable() {
        @Override
        public void run() {
            if (!Worker.this.mExecutingTaskCancelled) {
                Worker.this.mExecutingTask.postExecute();
            }
            // Clearing the running task and its flag is what lets triggedTaskExecution start the
            // next one. Only one task is ever in flight.
            Worker.this.mExecutingTask = null;
            Worker.this.mExecutingTaskCancelled = false;
            Worker.this.triggedTaskExecution();
        }
    };

    /** In the main application thread. */
    private final Handler mHandlerMain = new Handler();

    private Worker(int priority) {
        mWorkerName = THREAD_PREFIX + priority + THREAD_POSTFIX;
        // The same priority value names the thread and sets its thread priority.
        final HandlerThread backgroundThread = new HandlerThread(mWorkerName, priority);
        backgroundThread.start();
        createHandlerBG(backgroundThread);
    }

    /**
     * Obtains the {@link Worker} running on a thread with the given priority.
     * 
     * @return A new or existing Worker.
     */
    public static Worker obtain(int priority) {
        Worker existing = sWorkers.get(priority);
        if (existing == null) {
            existing = new Worker(priority);
            sWorkers.put(priority, existing);
        }
        return existing;
    }

    /**
     * Post a new task on the queue.
     * 
     * @param task
     */
    public void postTask(Task task) {
        // Drops every queued task the new one overrides, then appends the new one. The running
        // task is never removed here.
        final Iterator<Task> iter = mTaskQueue.iterator();
        while (iter.hasNext()) {
            final Task otherTask = iter.next();
            if (task.overrides(otherTask)) {
                iter.remove();
            }
        }
        mTaskQueue.addLast(task);
        if (mHandlerBG != null) {
            triggedTaskExecution();
        }
    }

    /**
     * Cancels the execution of this task, this method of cancellation is best effort and it is not
     * guaranteed that the task is cancelled.
     * 
     * @param task
     */
    public void cancelTask(Task task) {
        // A running task can only be flagged. If execute has already begun it completes, and only
        // postExecute is skipped. Queued tasks are matched with equals, the running one by
        // identity.
        if (task != null && task == mExecutingTask) {
            mExecutingTaskCancelled = true;
        }
        final Iterator<Task> iter = mTaskQueue.iterator();
        while (iter.hasNext()) {
            if (iter.next().equals(task)) {
                iter.remove();
            }
        }
    }

    /** Runs in UI, will start the execution of a task in BG. */
    private void triggedTaskExecution() {
        // preExecute runs on the calling thread before the task is handed to the background
        // thread.
        if (mExecutingTask == null && !mTaskQueue.isEmpty()) {
            mExecutingTask = mTaskQueue.removeFirst();
            mExecutingTask.preExecute();
            mHandlerBG.post(mExecuteRunnable);
        }
    }

    private void createHandlerBG(HandlerThread threadBG) {
        // getLooper waits until the thread's looper is ready and returns null only if the thread
        // is not alive.
        final Looper looper = threadBG.getLooper();
        if (looper == null) {
            throw new IllegalStateException();
        }
        mHandlerBG =
                new Handler(looper);
        triggedTaskExecution();
    }

    /**
     * A task for the {@link Worker}
     * 
     */
    public static abstract class Task {
        private final String mName;

        public Task(String name) {
            mName = name;
        }

        /**
         * Runs in UI before the task runs in BG.
         */
        public void preExecute() {
        }

        /**
         * Runable for BG Worker.
         */
        public abstract void execute();

        /**
         * Runs in UI after task in BG.
         */
        public abstract void postExecute();

        /**
         * Check if this {@link Task} overrides the another task.
         * 
         * @param another
         * @return true if this task thinks it can override the another.
         */
        public boolean overrides(Task another) {
            return false;
        }

        public void override(Task another) {
        }
    }

}
