package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * An Animation - generalized.
 */
public abstract class Animation implements Scheduler.ExtendedTask {
    
    /** State listener for the Classes. */
    public static interface Listener {
        /**
         * Called when the animation starts.
         */
        void onStart();
        
        void onFinish(Animation animation);
        
        /**
         * Adapter for Animation.Listener. */
        abstract class Adapter implements Listener {
            @Override
            public void onStart() {
            }
            
            @Override
            public void onFinish(Animation animation) {
            }
        }
    }
    
    /** Animation start time, duration and delay. */
    protected long mStartTime, mDuration, mDelay;
    /** Current update time. */
    protected long mTime;
    
    /** animation value range [0, 1], where (start = 0, end = 1) by default.
     * [-1, 1], [0, -3] etc. are all valid. */
    protected float mStart, mEnd;
    /** The current value of the animation and the change since the last update. */
    protected float mValue, mDelta;
    /** Reversed animation. */
    protected boolean mReversed;
    /** cached 1/duration value to avoid division. */
    protected float mInvDuration;
    /** Whether the animation restarts when its duration has passed. */
    private boolean mRepeating;
    
    /** Interpolator to be used during transition. */
    protected Interpolator mInterpolator;
    
    /** Should the animation start be delayed one cycle. */
    protected boolean mDelayedStart;
    /** Should the animation finish be delayed one cycle. */
    protected boolean mDelayedFinish;
    /** Temporary variables for delayed start and finish. */
    protected boolean mStarted, mAboutToStart, mAboutToFinish, mStopped;
    
    /** Task and runnable to run when animation has finished. */
    protected Scheduler.Task mTaskOnFinish;
    protected Runnable mRunnableOnFinish;
    
    protected Scheduler mScheduler;
    protected ArrayList<Listener> mListeners;
    
    /**
     * Constructs an Animation <code>{duration = 0, delay = 0}</code>.
     */
    public Animation() {
        this(0, 0);
    }
    
    /**
     * Constructs an Animation <code>{duration = duration, delay = 0}</code>.
     * 
     * @param duration - duration
     */
    public Animation(long duration) {
        this(duration, 0);
    }
    
    /**
     * Constructs an Animation <code>{duration = duration, delay = delay}</code>.
     * 
     * @param duration - duration
     * @param delay - delay before the animation starts
     */
    public Animation(long duration, long delay) {
        mDuration = duration;
        // A duration of 0 gives Infinity here and no exception. A non-repeating animation then
        // finishes on its first started update, so the value is never used.
        mInvDuration = 1f / mDuration;
        mDelay = delay;
        
        mStart = 0f;
        mEnd = 1f;
        // Finish is delayed by default. The update that delivers the end value returns true, and
        // the following update notifies finish and returns false.
        mDelayedFinish = true;
        init();
    }
    
    private void init() {
        mTime = 0;
        mValue = 0f;
        mStarted = mStopped = false;
        mAboutToStart = mAboutToFinish = false;
        // -1 marks the start time as unset. The first update sets it to that update's time plus
        // the delay.
        mStartTime = -1;
    }
    
    /** Resets the animation (including all its child animations). */
    public void reset() {
        init();
    }
    
    /**
     * Performs the animation update using the specified scheduler time.
     * Will return true if the animation is not yet finished
     * or false if its animation time has ended.
     * @return true = still running, false = finished
     */
    public boolean onUpdate(long nanoTime) {
        // Second half of a delayed finish. The end value was already delivered, so only reset and
        // notify remain.
        if (mAboutToFinish) {
            reset();
            notifyFinish();
            return false;
        }
        // Delayed start re-bases the start time to the update after onStart, so elapsed counts
        // from 0 there.
        if (mAboutToStart) {
            mAboutToStart = false;
            mStartTime = nanoTime;
        }
        if (mStopped) {
            // A stop jumps straight to the end value, or the start value when reversed.
            return !tryFinish();
        }
        if (!mStarted) {
            if (mStartTime == -1) {
                // The delay counts from the first update, not from construction or from being
                // added to the scheduler.
                mStartTime = nanoTime + mDelay;
            }
            boolean start = nanoTime >= mStartTime;
            if (start) {
                mStarted = true;
                if (mDelayedStart) {
                    mAboutToStart = true;
                }
                notifyStart();
            }
            if (!start) {
                return true;
            }
            mValue = mStart;
        }
        mTime = nanoTime;
        long elapsed = nanoTime - mStartTime;
        // A non-repeating animation ends on the exact end value through tryFinish. A repeating one
        // moves its start by whole periods. For example, duration 100 and elapsed 250 move the
        // start by 200, leaving elapsed 50.
        if (elapsed >= mDuration) {
            if (!mRepeating) {
                return !tryFinish();
            }
            long t = elapsed / mDuration;
            mStartTime += t * mDuration;
            elapsed = nanoTime - mStartTime;
        }
        float f;
        if (mReversed) {
            // Reversal is applied before interpolation, so the interpolator sees 1 falling to 0
            // while the range stays start to end.
            f = 1f - elapsed * mInvDuration;
        } else {
            f = elapsed * mInvDuration;
        }
        // if interpolator not set, animate linearly.
        if (mInterpolator != null) {
            f = mInterpolator.getInterpolation(f);
        }
        float value = mStart + f * (mEnd - mStart);
        mDelta = value - mValue;
        mValue = value;
        onUpdate(mValue, mDelta);
        // onUpdate(float, float) may call stop(), so the flag is checked again and the animation
        // finishes within the same update.
        if (mStopped) {
            return !tryFinish();
        }
        return true;
    }
    
    /**
     * Returns true only when finish was notified right away. With a delayed finish it returns
     * false, so onUpdate reports one more running cycle.
     */
    private boolean tryFinish() {
        float f;
        if (mReversed) {
            f = 0f;
        } else {
            f = 1f;
        }
        // if interpolator not set, animate linearly.
        if (mInterpolator != null) {
            f = mInterpolator.getInterpolation(f);
        }
        float value = mStart + f * (mEnd - mStart);
        // mValue is not updated here, so the delta is measured from the last regular update.
        onUpdate(value, value - mValue);
        if (mDelayedFinish) {
            mAboutToFinish = true;
            return false;
        }
        reset();
        notifyFinish();
        return true;
    }
    
    /**
     * Called on each animation update.
     * @param value - the current animation value [start, end]
     * @param delta - the difference between current and  last animation update.
     */
    public abstract void onUpdate(float value, float delta);
    
    /** Will be called once when animation starts. */
    public void onStart() {
    }
    
    /** Will be called once when animation finishes. */
    public void onFinish() {
    }
    
    /** Notify the Animation has started, and invoke any listener.
     */
    protected final void notifyStart() {
        onStart();
        int n = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < n; i++) {
            mListeners.get(i).onStart();
        }
    }
    
    /** Notify the Animation has finished, and invoke any listener.
     */
    protected final void notifyFinish() {
        onFinish();
        int n = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < n; i++) {
            mListeners.get(i).onFinish(this);
        }
        // Finish tasks are queued only while the animation is attached to a scheduler through
        // onAddedTo. Otherwise they are skipped.
        if (mRunnableOnFinish != null && mScheduler != null) {
            mScheduler.addTask(mScheduler.obtainRunnableContainer(mRunnableOnFinish));
        }
        if (mTaskOnFinish != null && mScheduler != null) {
            mScheduler.addTask(mTaskOnFinish);
        }
    }
    
    /** Set animation value range.
     * 
     * @param start - the initial value
     * @param end - the final value
     * @return <b>this</b> Animation
     */
    public final Animation setRange(float start, float end) {
        mStart = start;
        mEnd = end;
        return this;
    }
    
    /** Set time delay for the Animation.
     * 
     * @param delay - the delay
     * @return <b>this</b> Animation
     */
    public Animation setDelay(long delay) {
        mDelay = delay;
        return this;
    }
    
    /** Set duration for the Animation.
     * 
     * @param duration - the duration
     * @return <b>this</b> Animation
     */
    public Animation setDuration(long duration) {
        mDuration = duration;
        // A duration of 0 makes this Infinity.
        mInvDuration = 1f / mDuration;
        return this;
    }
    
    /** Set true to play the Animation in reverse. */
    public Animation setReversed(boolean reversed) {
        mReversed = reversed;
        return this;
    }
    
    /** 
     * @param delay - should the starting of the animation be delayed
     */
    public void setDelayedStart(boolean delay) {
        mDelayedStart = delay;
    }
    /** 
     * @param delay - should the finishing of the animation be delayed.
     */
    public void setDelayedFinish(boolean delay) {
        mDelayedFinish = delay;
    }
    
    /** Stop the Animation; it finishes on its next update.
     */
    public void stop() {
        // Takes effect on the next onUpdate, not immediately.
        mStopped = true;
    }
    
    /** Get the current animation value [start, end].
     * 
     * @return the animation value at the current time.
     */
    public final float getValue() {
        return mValue;
    }
    
    /** Get the current animation progress status [0f, 1f].
     * 
     * @return the animation progress.
     */
    public final float getProgress() {
        long time = mTime - mStartTime;
        // Returns 0 before start or while time is before the start time. Returns 1 once about to
        // finish or once elapsed reaches the duration. In between it is the raw linear fraction,
        // ignoring reversal and the interpolator. For example, 30 of 120 gives 0.25.
        return mStarted && time >= 0 ? mAboutToFinish || time >= mDuration ? 1 : (float) time
                / mDuration : 0;
    }
    
    /** Check if the Animation currently is running or not.
     * 
     * @return <b>true</b> if the animation is running
     */
    public final boolean isRunning() {
        return mStarted && !mStopped;
    }
    
    /** Set interpolation for the transition.
     * 
     * @param interpolator - the interpolation to use
     * @return <b>this</b> Animation
     */
    public Animation setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }
    
    /** Set runnable to execute when animation has finished.
     * 
     * @param runnable - the runnable to run
     */
    public final void setRunnableOnFinish(Runnable runnable) {
        mRunnableOnFinish = runnable;
    }
    
    /** Add Listener for the Animation.
     * 
     * @param listener - the listener to add
     */
    public void addListener(Listener listener) {
        if (mListeners == null) {
            // The list is created lazily, and the notify methods treat null as having no
            // listeners.
            mListeners = new ArrayList<Listener>(2);
        }
        mListeners.add(listener);
    }
    
    /** Remove assign Listener for the Animation.
     * 
     * @param listener - the listener to be removed
     */
    public final void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }
    
    @Override
    public void onAddedTo(Scheduler scheduler) {
        mScheduler = scheduler;
    }
    
    @Override
    public void onRemovedFrom(Scheduler scheduler) {
        mScheduler = null;
    }
    
}
