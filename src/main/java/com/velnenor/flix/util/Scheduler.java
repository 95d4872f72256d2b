package com.velnenor.flix.util;

import android.os.Handler;
import android.os.SystemClock;

import com.velnenor.flix.debug.FlixConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class used to handle updates of tasks.
 * 
 */
public class Scheduler {

    /**
     * Guards the task collections. Lock order used here: mTaskLock, then a HandlerTask monitor,
     * then mDelayHandlerLock.
     */
    protected final Object mTaskLock = new Object();
    /**
     * Serializes posting to and removing from mDelayHandler.
     */
    protected final Object mDelayHandlerLock = new Object();
    protected boolean mUpdating;

    protected boolean mDebugTaskOrigins;
    protected Map<Task, Throwable> mTaskOriginsDebugList;

    protected DelayHandler mDelayHandler = new DefaultPostHandler();
    protected final List<Task> mRegularTasks = new ArrayList<Task>();
    /**
     * Snapshot of the regular tasks for the pass in progress. addTask appends to it during a pass,
     * so a task added mid-update runs in that same pass.
     */
    protected final List<Task> mUpdatingTasks = Collections.synchronizedList(new ArrayList<Task>());
    protected final HashMap<Task, HandlerTask> mDelayedTasks = new HashMap<Task, HandlerTask>();
    protected final ArrayList<HandlerTask> mHandlerTaskPool = new ArrayList<HandlerTask>();
    protected final ArrayList<RunnableContainer> mRunnableContainerPool = new ArrayList<RunnableContainer>();
    protected long mLastUpdateTime;
    /**
     * While true, no task has been removed during the current pass, so update() can skip the
     * removal check.
     */
    protected boolean mCleanUpdate;
    protected boolean mBlocked;
    protected final Map<Task, Object> mTaskToName = new HashMap<Task, Object>();
    protected final Map<Object, List<Task>> mNamedTasks = new HashMap<Object, List<Task>>();
    /**
     * -1 means not paused; otherwise the uptime at which updates were paused.
     */
    protected long mPauseTime = -1;
    protected long mTotalPauseDuration;
    protected boolean mUpdatesPaused;

    /**
     * A default handler used to post runnables that consists of a plain Handler.
     * 
     */
    public static final class DefaultPostHandler implements DelayHandler {

        private Handler mHandler;

        public DefaultPostHandler() {
            mHandler = new Handler();
        }

        @Override
        public final void postRunnable(Runnable runnable, long when) {
            mHandler.postAtTime(runnable, when);
        }

        @Override
        public final void removeRunnable(Runnable runnable) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * A task that can be updated by a {@link Scheduler}.
     * 
     */
    public interface Task {
        /**
         * Called by the scheduler to update the task.
         * 
         * @param time The current time.
         * @return True if the task should be updated again, false otherwise.
         */
        boolean onUpdate(long time);
    }

    /**
     * An extended task is a task that gets callbacks when it's added to and removed from a
     * scheduler.
     * 
     */
    public interface ExtendedTask extends Task {

        /**
         * Called when this task is added to a scheduler.
         * 
         * @param scheduler The scheduler that the task was added to.
         */
        void onAddedTo(Scheduler scheduler);

        /**
         * Called when this task is removed from a scheduler.
         * 
         * @param scheduler The scheduler that the task was removed from.
         */
        void onRemovedFrom(Scheduler scheduler);
    }

    /**
     * Interface to replace the Handler used to schedule delayed tasks.
     * 
     */
    public interface DelayHandler {

        /**
         * Posts the runnable to be executed.
         * 
         * @param runnable The runnable to execute.
         * @param when The time at which to execute the runnable, as defined by
         *            {@link SystemClock#uptimeMillis()}.
         */
        void postRunnable(Runnable runnable, long when);

        /**
         * Removes a posted runnable.
         * 
         * @param runnable The runnable to remove.
         */
        void removeRunnable(Runnable runnable);
    }

    /**
     * Contains a task and is used to schedule its delayed updates using the scheduler's
     * {@link DelayHandler}.
     * 
     */
    private final class HandlerTask implements Runnable {

        private Task mTask;
        private long mDelay;
        /**
         * On the SystemClock.uptimeMillis() clock; mSchedulerNext is on the pause-adjusted
         * getTime() clock.
         */
        private long mHandlerNext;
        private long mSchedulerNext;
        /**
         * Set while run() is active so that remove() defers recycling to the end of run().
         */
        private boolean mExecuting;
        private boolean mRemoved;
        private boolean mPaused;

        public HandlerTask() {
        }

        /**
         * Registers the task, then posts its first run at now + delay.
         */
        public final HandlerTask start(Task task, long delay, long period) {
            long handlerTime = SystemClock.uptimeMillis();

            synchronized (mTaskLock) {
                mDelayedTasks.put(task, this);
                if (FlixConfiguration.isDebugEnabled() && mDebugTaskOrigins) {
                    mTaskOriginsDebugList.put(task, new Throwable());
                }
            }

            mSchedulerNext = getTime() + delay;
            mDelay = period;

            synchronized (this) {
                mTask = task;
                mHandlerNext = handlerTime + delay;
                synchronized (mDelayHandlerLock) {
                    mDelayHandler.postRunnable(this, mHandlerNext);
                }
            }

            return this;
        }

        private void recycle() {
            synchronized (this) {
                mExecuting = false;
                mTask = null;
                mPaused = false;
                mRemoved = false;
            }
            recycleHandlerTask(this);
        }

        @Override
        public final void run() {
            Task task;
            synchronized (this) {
                mExecuting = true;
                // remove() sets mPaused together with mRemoved. A run that was already dequeued
                // finds it here and recycles instead of updating.
                if (mPaused) {
                    if (mRemoved) {
                        recycle();
                    }
                    return;
                }
                task = mTask;
                if (task == null) {
                    return;
                }
            }

            // Called outside this monitor so the task can call back into the scheduler, including
            // removing itself.
            if (!task.onUpdate(mSchedulerNext)) {
                synchronized (mTaskLock) {
                    synchronized (this) {
                        // removeDelayedTask calls remove(), which only marks the task because
                        // mExecuting is true, so this recycle() is the only one.
                        if (!mRemoved) {
                            removeDelayedTask(task);
                            recycle();
                        }
                    }
                }
                return;
            }

            // Advances from the previous due time rather than from now, so late runs do not
            // accumulate drift. For example, delay 100 and period 50 give due times t0+100, t0+150
            // and t0+200 even if a run fires late.
            mSchedulerNext += mDelay;
            // Post this task again, with a corrected time
            synchronized (this) {
                mHandlerNext += mDelay;
                // remove() may have run during onUpdate; a removed task is not reposted.
                if (mPaused) {
                    if (mRemoved) {
                        recycle();
                    }
                } else {
                    synchronized (mDelayHandlerLock) {
                        mDelayHandler.postRunnable(this, mHandlerNext);
                    }
                }
            }

            synchronized (this) {
                if (mRemoved) {
                    recycle();
                    return;
                }
                mExecuting = false;
            }
        }

        /**
         * Idempotent. Cancels the pending post and recycles at once unless run() is executing, in
         * which case run() recycles on exit.
         */
        public final void remove() {
            synchronized (this) {
                if (mRemoved) {
                    return;
                }
                mRemoved = true;
                synchronized (this) {
                    // Cancel the pending post.
                    if (!mPaused) {
                        mPaused = true;
                        synchronized (mDelayHandlerLock) {
                            mDelayHandler.removeRunnable(this);
                        }
                    }
                }
                if (!mExecuting) {
                    recycle();
                }
            }
        }
    }

    /**
     * Wraps a Runnable as a one-shot task: onUpdate always returns false. Pooled; taskRemoved()
     * clears mRunnable and returns it to the pool.
     */
    private static final class RunnableContainer implements Task {

        Runnable mRunnable;

        private RunnableContainer() {
        }

        @Override
        public final boolean onUpdate(long time) {
            Runnable runnable = mRunnable;
            if (runnable != null) {
                runnable.run();
            }
            return false;
        }
    }

    public Scheduler() {
    }

    /**
     * Adds a task to the scheduler. It will be updated in the next call to {@link #update(long)}.
     * 
     * @param task The task to add.
     * @return true if the task was already in the scheduler.
     */
    public final boolean addTask(Task task) {
        assertTaskNotNull(task);
        boolean ret;
        synchronized (mTaskLock) {
            // A blocked scheduler ignores the task and reports false.
            if (mBlocked) {
                return false;
            }

            ret = mRegularTasks.contains(task);
            if (ret) {
                // Re-adding removes the task first, with onRemovedFrom, and then appends it at the
                // end. Clearing mCleanUpdate makes a running pass check for removals.
                if (removeRegularTask(task)) {
                    mCleanUpdate = false;
                }
            }

            mRegularTasks.add(task);
            if (FlixConfiguration.isDebugEnabled() && mDebugTaskOrigins) {
                mTaskOriginsDebugList.put(task, new Throwable());
            }
        }

        if (mUpdating) {
            mUpdatingTasks.add(task);
        }

        onTaskAdded();

        if (task instanceof ExtendedTask) {
            ((ExtendedTask) task).onAddedTo(this);
        }
        return ret;
    }

    /**
     * Schedules delayed updates of a task.
     * 
     * @param task The task to update.
     * @param delay The initial delay before the first update.
     * @param period The delay between each update.
     * @return true if the task was already in the scheduler.
     */
    public final boolean addDelayedTask(Task task, long delay, long period) {
        assertTaskNotNull(task);
        boolean ret;
        synchronized (mTaskLock) {
            if (mBlocked) {
                return false;
            }

            // An existing schedule for this task is cancelled and replaced, not merged.
            ret = mDelayedTasks.containsKey(task);
            if (ret) {
                removeDelayedTask(task);
            }
        }

        HandlerTask handlerTask = obtainHandlerTask();
        handlerTask.start(task, delay, period);

        if (task instanceof ExtendedTask) {
            ((ExtendedTask) task).onAddedTo(this);
        }
        return ret;
    }

    protected void onTaskAdded() {
    }

    protected final boolean removeDelayedTask(Task task) {
        HandlerTask handlerTask;
        synchronized (mTaskLock) {
            // Only the map update needs the lock. The remaining cleanup and the onRemovedFrom
            // callback run outside it.
            handlerTask = mDelayedTasks.remove(task);
        }
        if (handlerTask != null) {
            handlerTask.remove();

            taskRemoved(task);

            removeTaskFromNamed(task);

            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onRemovedFrom(this);
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean removeRegularTask(Task task) {
        boolean ret;
        synchronized (mTaskLock) {
            ret = mRegularTasks.remove(task);
        }
        if (ret) {
            taskRemoved(task);

            removeTaskFromNamed(task);

            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onRemovedFrom(this);
            }

            return true;
        } else {
            return false;
        }
    }

    private void taskRemoved(Task task) {
        // User task might be a Runnable container...
        if (task instanceof RunnableContainer) {
            RunnableContainer c = (RunnableContainer) task;
            c.mRunnable = null;
            synchronized (mRunnableContainerPool) {
                // Debug-only check; a second recycle would let two tasks share one container.
                if (FlixConfiguration.isDebugEnabled()
                        && mRunnableContainerPool.contains(c)) {
                    throw new RuntimeException("Tried to recycle a RunnableContainer twice.");
                }
                mRunnableContainerPool.add(c);
            }
        }
        if (FlixConfiguration.isDebugEnabled() && mDebugTaskOrigins) {
            synchronized (mTaskLock) {
                mTaskOriginsDebugList.remove(task);
            }
        }
    }

    /**
     * @param task The task to query.
     * @return True if the task exists in the scheduler either as a regular task or a delayed task.
     */
    public final boolean hasTask(Task task) {
        synchronized (mTaskLock) {
            return mDelayedTasks.containsKey(task) || mRegularTasks.contains(task);
        }
    }

    /**
     * @return True if any regular tasks exists.
     */
    public final boolean hasRegularTasks() {
        synchronized (mTaskLock) {
            return !mRegularTasks.isEmpty();
        }
    }

    /**
     * Updates a single task. If the task is found to be done, that is, the task is not to
     * be updated again, it will be removed from this scheduler.
     * 
     * @param task The task to update.
     * @return True if the task is to be updated again.
     */
    public final boolean updateTask(Task task) {
        if (!task.onUpdate(getTime())) {
            // Task sent a stop - think of it as another call to removeTask()
            removeRegularTask(task);
            mCleanUpdate = false;
            return false;
        }
        return true;
    }

    /**
     * Calls {@link Task#onUpdate(long)} with the specified time for all regular tasks in this
     * Scheduler. Any tasks that return false will be thereafter removed from the Scheduler.
     * 
     * @param time The current time.
     */
    public final void update(long time) {
        synchronized (mTaskLock) {
            if (mUpdatesPaused) {
                return;
            }

            final int size = mRegularTasks.size();
            for (int i = 0; i < size; i++) {
                // Snapshot is taken under the lock. The tasks then run without it so they can add
                // or remove tasks.
                mUpdatingTasks.add(mRegularTasks.get(i));
            }
        }

        mLastUpdateTime = time;
        mUpdating = true;
        mCleanUpdate = true;

        for (int i = 0; i < mUpdatingTasks.size(); i++) {
            Task task = mUpdatingTasks.get(i);

            // Only checked once something has been removed during this pass.
            if (!mCleanUpdate && wasTaskRemoved(task, i)) {
                // Task was removed during update. Something else might have taken
                // this exact spot in
                // regularTasks or simply just been relocated. Therefore we have to
                // ask all the questions.
                continue;
            }

            if (!task.onUpdate(time)) {
                // Task sent a stop - think of it as another call to removeTask()
                removeRegularTask(task);
            }
        }

        mCleanUpdate = false;

        mUpdating = false;
        mUpdatingTasks.clear();
    }

    /**
     * A task removed earlier in the pass shifts later tasks down by one, so positions i and i-1
     * are checked before the linear contains(). Example: snapshot [A, B, C]; A removes itself at
     * i=0; at i=1, B sits at regular index 0.
     */
    private boolean wasTaskRemoved(Task task, int i) {
        synchronized (mTaskLock) {
            int size = mRegularTasks.size() - 1;
            if (size < 0) {
                // No regular tasks left.
                return true;
            }

            if (i > size) {
                // The list may have shrunk below the snapshot index.
                i = size;
            }

            int pi = (i > 0) ? (i - 1) : 0;
            return mRegularTasks.get(i) != task
                    && mRegularTasks.get(pi) != task
                    && !mRegularTasks.contains(task);
        }
    }

    public final long getTime() {
        // Uptime minus time spent paused; frozen at the pause moment while paused.
        if (mPauseTime == -1) {
            return SystemClock.uptimeMillis() - mTotalPauseDuration;
        }
        return mPauseTime - mTotalPauseDuration;
    }

    private void removeTaskFromNamed(Task task) {
        synchronized (mTaskLock) {
            // Shortcut for the common case where no tasks are named.
            if (!mTaskToName.isEmpty()) {
                Object taskName = mTaskToName.remove(task);
                if (taskName != null) {
                    List<Task> list = mNamedTasks.get(taskName);
                    list.remove(task);
                    if (list.isEmpty()) {
                        mNamedTasks.remove(taskName);
                    }
                }
            }
        }
    }

    /**
     * Returns a list of all the tasks, delayed and regular.
     */
    public final List<Task> getAllTasks() {
        ArrayList<Task> allTasks;
        synchronized (mTaskLock) {
            // Returns a copy: delayed tasks first, then regular tasks in update order.
            allTasks = new ArrayList<Task>(mDelayedTasks.size() + mRegularTasks.size());
        }
        synchronized (mTaskLock) {
            Iterator<Task> i = mDelayedTasks.keySet().iterator();
            while (i.hasNext()) {
                allTasks.add(i.next());
            }

            i = mRegularTasks.iterator();
            while (i.hasNext()) {
                allTasks.add(i.next());
            }
        }
        return allTasks;
    }

    private HandlerTask obtainHandlerTask() {
        synchronized (mHandlerTaskPool) {
            // LIFO pool; creates a new HandlerTask only when the pool is empty.
            return mHandlerTaskPool.isEmpty() ? new HandlerTask()
                    : mHandlerTaskPool.remove(mHandlerTaskPool.size() - 1);
        }
    }

    protected final void recycleHandlerTask(HandlerTask handlerTask) {
        synchronized (mHandlerTaskPool) {
            if (FlixConfiguration.isDebugEnabled() && mHandlerTaskPool.contains(handlerTask)) {
                throw new RuntimeException("Tried to recycle a HandlerTask twice.");
            }
            mHandlerTaskPool.add(handlerTask);
        }
    }

    final RunnableContainer obtainRunnableContainer(Runnable runnable) {
        synchronized (mRunnableContainerPool) {
            RunnableContainer container;
            if (mRunnableContainerPool.isEmpty()) {
                container = new RunnableContainer();
                container.mRunnable = runnable;
            } else {
                container = mRunnableContainerPool.remove(mRunnableContainerPool.size() - 1);
                container.mRunnable = runnable;
            }
            return container;
        }
    }

    private static void assertTaskNotNull(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Task must not be null.");
        }
    }

    public final boolean removeTask(Task task) {
        // Delayed tasks are tried first. Only a regular removal clears mCleanUpdate, because only
        // regular tasks are in the update pass.
        if (removeDelayedTask(task)) {
            return true;
        } else {
            if (removeRegularTask(task)) {
                mCleanUpdate = false;
                return true;
            }
        }
        return false;
    }

}
