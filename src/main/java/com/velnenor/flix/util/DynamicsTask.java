package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * Drives a Dynamics from a Scheduler. Returning false from onUpdate ends scheduling, and finishing
 * resets the task so it can run again.
 */
public abstract class DynamicsTask<T extends Dynamics> implements Scheduler.ExtendedTask {

    /**
     * A listener receiving start and finish event for a given {@link DynamicsTask}.
     */
    public static interface Listener<T extends Dynamics> {
        /**
         * Called when a {@link DynamicsTask} listened on has started.
         */
        void onStart();

        /**
         * Called when a {@link DynamicsTask} listened on has finished.
         */
        void onFinish();

        /**
         * A default adapter used if only some of the listeners events are of interest.
         */
        abstract class Adapter<T extends Dynamics> implements Listener<T> {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }
        }
    }

    protected boolean mFinishEnabled;

    protected final T mDynamics;

    protected boolean mAdded;
    protected boolean mStarted;
    protected boolean mStopped;
    protected boolean mDelayedFinish;
    protected boolean mFinished;

    protected ArrayList<Listener<T>> mTaskListeners;

    public DynamicsTask(T dynamics) {
        mDynamics = dynamics;
        mFinishEnabled = true;
        mDelayedFinish = true;
    }

    private void reset() {
        mStarted = false;
        mStopped = false;
        mFinished = false;
        mDynamics.reset();
    }

    @Override
    public final void onAddedTo(Scheduler scheduler) {
        mAdded = true;
    }

    @Override
    public void onRemovedFrom(Scheduler scheduler) {
        mAdded = false;
        // Removal resets the state, so adding the task again starts a new run with a fresh start
        // event.
        reset();
    }

    @Override
    public final boolean onUpdate(long delta) {
        // Notify task started
        if (!mStarted) {
            // Start is broadcast once per run; reset clears the flag so the next run broadcasts it
            // again.
            mStarted = true;
            onStart(mDynamics);
            // The count is read once, so listeners added during a callback are first called on a
            // later event.
            int n = mTaskListeners != null ? mTaskListeners.size() : 0;
            for (int i = 0; i < n; i++) {
                mTaskListeners.get(i).onStart();
            }
        }

        // Handle finished state and wait for the task to get out of finished state before
        // continuing.
        if (mFinished) {
            // With delayed finish, the task gets one more frame. If it is still at rest or was
            // stopped it ends here; otherwise it resumes as a running task.
            if (mDynamics.isAtRest() || mStopped) {
                // Reset task.
                reset();
                // Broadcast finish.
                notifyFinish();
                // Do not schedule again.
                return false;
            }
            mFinished = false;
        }

        boolean willLoop = true;
        // A task ends either when the dynamics rest and finishing is enabled, or when it is
        // stopped.
        if ((mFinishEnabled && mDynamics.isAtRest()) || mStopped) {
            // Ensure final state is at target and broadcast that update.
            if (mDynamics.hasTarget()) {
                // Snap to the target so the last value reported is exact. Dynamics without a
                // target keep their value.
                mDynamics.setValue(mDynamics.getTarget());
            }
            onUpdate(mDynamics.getValue());
            if (mDelayedFinish) {
                // If finish is delayed, keep in loop so next iteration the reset will take place.
                mFinished = true;
            } else {
                // Reset task.
                reset();
                // State is reset before listeners are told, so they see a task that is ready to
                // run again.
                willLoop = false;
                // Notify finished.
                notifyFinish();
            }
            return willLoop;
        }

        // Update value.
        mDynamics.update(delta);
        onUpdate(mDynamics.getValue());
        // Task not finished, keep scheduling.
        return true;
    }

    protected void notifyFinish() {
        onFinish(mDynamics);
        int n = mTaskListeners != null ? mTaskListeners.size() : 0;
        for (int i = 0; i < n; i++) {
            mTaskListeners.get(i).onFinish();
        }
    }

    /**
     * Gets the {@link Dynamics} implementation used by this task.
     * @return The {@link Dynamics} instance created when the task was created.
     */
    public final T getDynamics() {
        return mDynamics;
    }

    /**
     * Queries if this {@code DynamicsTask} has been added to a {@link Scheduler}.
     * @return True if added, otherwise false.
     */
    public final boolean isAdded() {
        return mAdded;
    }

    /**
     * Adds a {@link Listener} listening for the start and finish of a the task.
     * @param l The listener to add.
     */
    public final void addListener(Listener<T> l) {
        if (mTaskListeners == null) {
            mTaskListeners = new ArrayList<Listener<T>>();
        }
        mTaskListeners.add(l);
    }

    /**
     * Clears all listeners added.
     */
    public final void clearListeners() {
        if (mTaskListeners != null) {
            mTaskListeners.clear();
        }
    }

    /**
     * Called when animation starts.
     */
    public void onStart(T dynamics) {
    }

    /**
     * Called when animation is finished.
     */
    public void onFinish(T dynamics) {
    }

    public abstract void onUpdate(float value);
}
