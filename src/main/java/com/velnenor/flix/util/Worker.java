package com.velnenor.flix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Executes tasks in a background thread, one at a time.
 */
public final class Worker {

    /**
     * Pool of workers. A worker removes itself from it when closed.
     */
    private static final ArrayList<Worker> sPool = new ArrayList<Worker>();

    /**
     * List of running tasks, kept only to aid debugging.
     */
    protected static ArrayList<Task> sDebugRunningTasks = new ArrayList<Task>();

    /**
     * Priority queue (primary key) and order of arrival (secondary key).
     */
    protected final PriorityQueue<Task> mTaskQueue;

    /**
     * The current sequence index.
     */
    protected int mSequenceIndex;

    /**
     * Background thread for this worker.
     */
    protected final HandlerThread mBackgroundThread;

    /**
     * Background thread message loop handler.
     */
    protected final Handler mBackgroundThreadHandler;

    /**
     * Main thread message loop handler for onFinish.
     */
    protected final Handler mMainThreadHandler;

    /**
     * Flag used to prevent further {@link #quit()} calls after the first one.
     */
    protected boolean mClosed;

    /**
     * Flag that is set to true when the worker starts closing
     */
    protected boolean mClosing;

    /**
     * Flag used to stop tasks from being executed.
     */
    protected boolean mPaused;

    /**
     * Name of the worker for debugging purposes, is of the form <name> [<priority>].
     */
    protected String mWorkerName;

    /**
     * Thread priority for worker.
     */
    protected int mThreadPriority;

    /**
     * Holds the currently executing task.
     */
    protected Task mExecutingTask;

    /**
     * Set when the executing task is canceled. A new post of that task does not clear it.
     */
    protected boolean mExecutingTaskCanceled;

    public Worker() {
        this(null, 0);
    }

    /**
     * Initializes the Worker object and starts a thread.
     *
     * @param name The worker name
     *
     * @param priority Thread priority of the created worker
     */
    public Worker(String name, int priority) {
        mThreadPriority = priority;
        // A Handler made without a looper binds to the calling thread's looper, so the Worker must
        // be built on a thread that has one. onFinish callbacks run on that thread.
        mMainThreadHandler = new Handler();
        // Higher mQueuePriority runs first; on equal priority the lower mSequence, i.e. the
        // earlier post, runs first. For example, priority 5 beats priority 0, and sequence 3 beats
        // sequence 7.
        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                if (lhs.mQueuePriority != rhs.mQueuePriority) {
                    return rhs.mQueuePriority - lhs.mQueuePriority;
                } else {
                    return lhs.mSequence - rhs.mSequence;
                }
            }
        });

        if (name != null) {
            mWorkerName = name + " [" + mThreadPriority + "]";
        } else {
            mWorkerName = "Worker" + " [" + mThreadPriority + "]";
        }
        setThreadName(name);
        mBackgroundThread = new HandlerThread(mWorkerName, mThreadPriority);
        mBackgroundThread.start();
        // getLooper waits until the new thread has prepared its looper. It returns null only if
        // the thread is not alive.
        Looper looper = mBackgroundThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }
        mBackgroundThreadHandler = new Handler(looper);
        executeNextTask();
    }

    /**
     * Renames the background thread, if it exists.
     *
     * @param name The new thread name.
     */
    private void setThreadName(String name) {
        synchronized (mTaskQueue) {
            if (mBackgroundThread != null) {
                mBackgroundThread.setName(name);
            }
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable t) {
                // Ignore
            }
        }
    }

    /**
     * Closes this worker. No further use of the worker is allowed. Posted
     * tasks that the worker has not yet started executing will not be run.
     */
    public final void close() {
        // Locks are taken as sPool, then mTaskQueue. Any other code holding both must use the same
        // order to avoid deadlock.
        synchronized (sPool) {
            sPool.remove(this);
            synchronized (mTaskQueue) {
                if (!mClosed) {
                    mClosing = true;
                    // Quitting the looper discards messages still pending on it, so queued tasks
                    // that have not started are never run.
                    quit();
                }
            }
        }
    }

    /**
     * Marks the provided task as canceled. If the task is currently executing,
     * the background thread is interrupted only if {@link Task#mInterruptOnCancel}
     * is set to true.
     *
     * @param target The task to be canceled.
     */
    private void cancel(Task target) {
        if (target == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        // This only marks the task. A queued task is dropped when dequeued. A running onExecute
        // carries on unless interrupted, and its onFinish is skipped.
        target.mCanceled = true;
        synchronized (mTaskQueue) {
            if (target == mExecutingTask) {
                mExecutingTaskCanceled = true;
                if (target.mInterruptOnCancel) {
                    // The interrupt only helps if onExecute checks for it.
                    mBackgroundThread.interrupt();
                }
            }
        }
    }

    /**
     * Cancels execution of all posted tasks, if possible.
     */
    public final void cancelAll() {
        synchronized (mTaskQueue) {
            Task executingTask = mExecutingTask;
            if (executingTask != null) {
                cancel(executingTask);
            }
            // Iteration order of a PriorityQueue is unspecified, which is harmless here because
            // every entry gets marked.
            for (Task task : mTaskQueue) {
                cancel(task);
            }
        }
    }

    /**
     * Executes next task.
     */
    protected final void executeNextTask() {
        if (mPaused) {
            return;
        }
        synchronized (mTaskQueue) {
            // mExecutingTask stays non-null until mMainThreadRunnable clears it, so at most one
            // task is in flight at a time.
            if (mExecutingTask != null || mClosed || mTaskQueue.isEmpty()) {
                return;
            }

            Task task;
            do {
                // If every remaining task is canceled, the loop ends on a canceled task, which is
                // then discarded and nothing is posted.
                task = mTaskQueue.remove();
                // Skip all tasks that have been canceled until we get to a not canceled one
            } while (task.mCanceled && !mTaskQueue.isEmpty());
            if (!task.mCanceled) {
                mExecutingTask = task;
                mExecutingTaskCanceled = false;
                // For main-thread tasks, onExecute also runs on the main handler's thread,
                // followed there by mMainThreadRunnable.
                if (task.mOnMainThread) {
                    synchronized (mMainThreadHandler) {
                        mMainThreadHandler.post(mBackgroundThreadRunnable);
                    }
                } else {
                    mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                }
            }
            if (mClosing) {
                if (mTaskQueue.isEmpty()) {
                    quit();
                }
            }
        }
    }

    /**
     * Quits the background thread looper, once.
     */
    private void quit() {
        synchronized (mTaskQueue) {
            if (!mClosed) {
                // Set before quitting so that later quit and close calls do nothing and
                // executeNextTask stops dispatching.
                mClosed = true;
                Looper looper = mBackgroundThread.getLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        }
    }

    /**
     * Runnable to be run on the application's main thread.
     */
    protected final Runnable mMainThreadRunnable = new Runnable() {

        @Override
        public void run() {
            // This runs for canceled tasks too; clearing mExecutingTask here is what lets the next
            // task start.
            if (!mExecutingTaskCanceled) {
                mExecutingTask.onFinish();
            }

            mExecutingTask = null;
            executeNextTask();
        }

    };

    /**
     * Runnable to be run in the background thread of the worker.
     */
    protected final Runnable mBackgroundThreadRunnable = new Runnable() {

        @Override
        public void run() {
            // Clears any interrupt left over from canceling an earlier task, so it does not reach
            // this one.
            Thread.interrupted();

            if (!mExecutingTaskCanceled) {
                mExecutingTask.onExecute();
            }

            synchronized (mMainThreadHandler) {
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }

    };

    /**
     * Posts a new task to this worker. Tasks already in the queue are not added twice.
     * @param task The task to post.
     */
    public final void post(Task task) {
        // A post of a task that is not queued resets cancel state, interrupt-on-cancel and
        // priority to 0. A canceled task can therefore be posted again; a run of it that was
        // already canceled stays canceled.
        synchronized (mTaskQueue) {
            if (!mTaskQueue.contains(task)) {
                task.mCanceled = false;
                task.mInterruptOnCancel = false;
                task.mQueuePriority = 0;
                // The increasing sequence keeps first-in, first-out order among tasks with equal priority.
                task.mSequence = mSequenceIndex++;
                mTaskQueue.add(task);
            }
        }
        executeNextTask();
    }

    /**
     * A task that can be posted to a worker. {@link #onExecute()} is called from
     * the background thread, or from the main thread if {@link #mOnMainThread} is set.
     * {@link #onFinish()} is called on the main thread.
     */
    public static abstract class Task {

        /**
         * Optional name that is added to the description of this task.
         */
        final String mName = null;
        /**
         * Flag that is set when the task has been canceled.
         */
        boolean mCanceled;
        /**
         * Boolean that determines whether a task can be interrupted if it is
         * currently being executed.
         */
        boolean mInterruptOnCancel;
        /**
         * Priority of the task relative to other tasks in queue.
         */
        int mQueuePriority;
        /**
         * If {@code true}, the task will execute on the main thread instead of
         * the worker's background thread.
         */
        boolean mOnMainThread;
        /**Sequence index of the task.
         */
        int mSequence;
        /**
         * Optional identifier of the task.
         */
        Object mId = null;

        public abstract void onExecute();

        public void onFinish() {}

        public Task() {

        }

        @Override
        public String toString() {
            if (mName != null) {
                return mName + " (" + super.toString() + ")";
            } else {
                return super.toString();
            }
        }
    }

}
