package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * A collection of animations that run together.
 * @see Animation
 */
public class AnimationSet extends Animation {
    
    /** Listener for the animations running in the set. */
    protected RunningAnimationsListener mAnimationListener;
    
    /** All animations in the set. */
    protected ArrayList<Animation> mAnimations;
    /** Currently running animations in the set. */
    protected ArrayList<Animation> mRunning;
    
    /** Keeps track of if the set has been reversed. */
    protected boolean mSetReversed;
    /** Keeps track of if the set has had delayed animations. */
    protected boolean mSetDelayedStart;
    /** Keeps track of if the set has had delayed finish. */
    protected boolean mSetDelayedFinish;
    
    /**
     * Creates an empty animation set. Delay and duration are set to Long.MIN_VALUE (unset).
     */
    public AnimationSet() {
        // Long.MIN_VALUE marks delay and duration as unset, so addAnimation leaves those values on
        // the children as they are.
        this(Long.MIN_VALUE, Long.MIN_VALUE);
    }
    
    /**
     * Creates an empty animation set. Delay is set to Long.MIN_VALUE (unset).
     * @param duration the duration of the animation.
     */
    public AnimationSet(long duration) {
        this(duration, Long.MIN_VALUE);
    }
    
    /**
     * Creates an empty animation set.
     * @param duration the duration of the animation.
     * @param delay the delay of the animation to wait before starting.
     */
    public AnimationSet(long duration, long delay) {
        super(duration, delay);
        mAnimations = new ArrayList<Animation>();
        mRunning = new ArrayList<Animation>();
        mAnimationListener = new RunningAnimationsListener();
        // With no interpolator on the set, addAnimation keeps each child's own interpolator.
        mInterpolator = null;
    }
    
    /**
     * Resets the animation and all it's child animations.
     * @see Animation#reset()
     */
    @Override
    public final void reset() {
        super.reset();
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            Animation a = mAnimations.get(i);
            if (a != null) {
                a.reset();
            }
        }
        // The counters are cleared so a reused set counts starts and finishes from zero again.
        mAnimationListener.mHasFinished = false;
        mAnimationListener.mNbrFinished = 0;
        mAnimationListener.mNbrStarted = 0;
    }
    
    /**
     * Adds the animation to this set. <br>
     * @param animation the animation to be added.
     * @return the index in the internal list where the animation was added.
     * @see Animation#setDelay(long) Delay of the animation is overwritten by the delay of the
     * set, unless the delay of the set is unset.
     * @see Animation#setDuration(long) Duration of the animation is overwritten in the same manner
     * as the delay.
     * @see Animation#setInterpolator(Interpolator) Interpolator of the animation is overwritten
     * by the interpolator of the set, if the set has one.
     * @see Animation#setReversed(boolean) Reversed value is overwritten by the value of the set,
     * if it has been set on the set.
     * @see Animation#setDelayedStart(boolean) Delayed value is overwritten by the value of the set,
     * if it has been set on the set.
     * @see Animation#setDelayedFinish(boolean) Delayed value is overwritten by the value of the set,
     * if it has been set on the set.
     */
    public final int addAnimation(Animation animation) {
        mAnimations.add(animation);
        // The set's values replace the child's only when they are set. A child added before a
        // later setDelay or setDuration gets the new value from those setters instead.
        if (mDelay != Long.MIN_VALUE) {
            animation.setDelay(mDelay);
        }
        if (mDuration != Long.MIN_VALUE) {
            animation.setDuration(mDuration);
        }
        if (mInterpolator != null) {
            animation.setInterpolator(mInterpolator);
        }
        // These flags are pushed only after being set explicitly on the set. Their defaults cannot
        // be told apart from a deliberate choice.
        if (mSetReversed) {
            animation.setReversed(mReversed);
        }
        if (mSetDelayedStart) {
            animation.setDelayedStart(mDelayedStart);
        }
        if (mSetDelayedFinish) {
            animation.setDelayedFinish(mDelayedFinish);
        }
        
        // This listener is how the set learns when children start and finish. Without it the set
        // would never start or finish.
        animation.addListener(mAnimationListener);
        
        // Indices stay valid until clearAnimations, because single animations are never removed.
        return mAnimations.size() - 1;
    }
    
    /**
     * Returns the animation found on that index in the set.
     * @param index index of the animation to fetch.
     * @return the animation at that index.
     * @see #addAnimation(Animation)
     */
    public final Animation getAnimation(int index) {
        return mAnimations.get(index);
    }
    
    /**
     * Removes all the animations in this set. Does not reset the set, only deletes the internal
     * lists of animations and the count of finished animations.
     */
    public void clearAnimations() {
        // The lists are cleared. Finishes reported by the former children are no longer counted.
        mAnimations.clear();
        mRunning.clear();
        mAnimationListener.mNbrFinished = 0;
    }
    
    /**
     * Sets the delay for each child animation <br>
     * and this set.
     * */
    @Override
    public AnimationSet setDelay(long delay) {
        // Long.MIN_VALUE is stored on the set but not pushed to children, so it marks the delay as
        // unset for later additions.
        if (delay != Long.MIN_VALUE) {
            int nbr = mAnimations.size();
            for (int i = 0; i < nbr; i++) {
                Animation a = mAnimations.get(i);
                if (a != null) {
                    a.setDelay(delay);
                }
            }
        }
        return (AnimationSet) super.setDelay(delay);
    }
    
    /**
     * Sets the duration for each child animation <br>
     * and this set.
     * */
    @Override
    public AnimationSet setDuration(long duration) {
        // Long.MIN_VALUE is stored but not applied to children, in the same way as setDelay.
        if (duration != Long.MIN_VALUE) {
            int nbr = mAnimations.size();
            for (int i = 0; i < nbr; i++) {
                Animation a = mAnimations.get(i);
                if (a != null) {
                    a.setDuration(duration);
                }
            }
        }
        return (AnimationSet) super.setDuration(duration);
    }
    
    /**
     * Sets the interpolator for each child animation <br>
     * and this set.
     * */
    @Override
    public AnimationSet setInterpolator(Interpolator interpolator) {
        // A null interpolator is pushed to the children too, so they return to linear timing.
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            Animation a = mAnimations.get(i);
            if (a != null) {
                a.setInterpolator(interpolator);
            }
        }
        return (AnimationSet) super.setInterpolator(interpolator);
    }
    
    /**
     * Sets the reversed attribute for each child animation and this set.
     * */
    @Override
    public final Animation setReversed(boolean reversed) {
        // Marks reversal as explicit, so animations added later inherit it.
        mSetReversed = true;
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            Animation a = mAnimations.get(i);
            if (a != null) {
                a.setReversed(reversed);
            }
        }
        return super.setReversed(reversed);
    }
    
    /**
     * Sets if the start of each child animation should be delayed one cycle and also mark that the
     * set has delayed animations.
     * @param delay should the animations be delayed one cycle.
     * */
    @Override
    public final void setDelayedStart(boolean delay) {
        mSetDelayedStart = true;
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            Animation a = mAnimations.get(i);
            if (a != null) {
                a.setDelayedStart(delay);
            }
        }
        super.setDelayedStart(delay);
    }
    
    /**
     * Sets if the finish of each child animation should be delayed one cycle and also mark that the
     * set has delayed animations.
     * @param delay should the animations be delayed one cycle.
     */
    @Override
    public final void setDelayedFinish(boolean delay) {
        mSetDelayedFinish = true;
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            Animation a = mAnimations.get(i);
            if (a != null) {
                a.setDelayedFinish(delay);
            }
        }
        super.setDelayedFinish(delay);
    }
    
    /**
     * <b> This method should be avoided since the listener is only notified
     * when the <i> set </i> has finished.</b> <br>
     * All children animations must be listened to, to be notified <br>
     * when all of them has finished. */
    @Override
    public final void addListener(Listener listener) {
        // The listener is notified only when the whole set finishes, not for each child.
        super.addListener(listener);
    }
    
    /**
     * Method in charge of updating all animations.
     */
    @Override
    public final boolean onUpdate(long nanoTime) {
        // An empty set finishes on its first update.
        if (mAnimations.isEmpty()) {
            reset(); /* Resetting the animation. */
            notifyFinish(); /* Notifying that the animation is finished. */
            return false;
        }
        // The running list is refilled from all non-null animations whenever it is empty, that is
        // on the first update and after every child has finished.
        if (mRunning.isEmpty()) {
            int nbr = mAnimations.size();
            for (int i = 0; i < nbr; i++) {
                Animation a = mAnimations.get(i);
                if (a != null) {
                    mRunning.add(a);
                }
            }
        }
        int nbr = mRunning.size();
        for (int i = 0; i < nbr; i++) {
            Animation a = mRunning.get(i);
            if (a.onUpdate(nanoTime)) {
                continue;
            }
            // The index steps back after removal so the next child is not skipped.
            mRunning.remove(i);
            nbr--;
            i--;
        }
        // mStarted is set by the listener when the first child starts, possibly during the loop
        // above in this same update.
        if (mStarted) {
            if (mStartTime == -1) {
                // mStartTime is -1 after reset, so the set's own clock starts at the update in
                // which the first child started.
                mStartTime = nanoTime;
            }
            
            long t = nanoTime - mStartTime;
            // Clamped so the set's value holds at the end once its duration has passed.
            if (t > mDuration) {
                t = mDuration;
            }
            
            float f = mReversed ? 1f - t * mInvDuration : t * mInvDuration;
            // if interpolator not set, animate linearly.
            if (mInterpolator != null) {
                f = mInterpolator.getInterpolation(f);
            }
            float value = mStart + f * (mEnd - mStart);
            mDelta = value - mValue;
            mValue = value;
            
            onUpdate(mValue, mDelta);
        }

        // Check, is it time to notify that the animation has finished?
        if (mAnimationListener.mHasFinished) {
            mAnimationListener.mHasFinished = false;
            mAnimationListener.mNbrStarted = 0;
            mAnimationListener.mNbrFinished = 0;
            // reset() also resets every child and the counters, so the set can be run again.
            reset();
            notifyFinish();
            return false;
        }
        
        return true;
    }
    
    /**
     * Stops all running animations.
     */
    @Override
    public final void stop() {
        // Only children still in mRunning are stopped. Each one then finishes on its next update.
        super.stop();
        int nbr = mRunning.size();
        for (int i = 0; i < nbr; i++) {
            mRunning.get(i).stop();
        }
    }
    
    /**
     * This may be overridden in child class to make use of the animation updates.
     * This implementation does nothing.
     * @param value - the current animation value [start, end]
     * @param delta - the difference between current and last animation update.
     */
    @Override
    public void onUpdate(float value, float delta) {
    }
    
    /**
     * Internal Listener class used for listening to the animations in the set. The set will only
     * notify it's listeners that it has finished when all animations in the set has finished. The
     * set starts when the first animation has started.
     */
    protected final class RunningAnimationsListener implements Listener {
        
        /** Keeps track of if the set has finished. */
        boolean mHasFinished;
        /** How many animations has started? */
        int mNbrStarted;
        /** How many animations has finished? */
        int mNbrFinished;
        
        /**
         * Increments the counter and starts the animation set when the first child animation
         * starts.
         */
        @Override
        public final void onStart() {
            // The first child start starts the set and notifies its listeners once. Later starts
            // are only counted.
            mNbrStarted++;
            if (mNbrStarted == 1) {
                mStarted = true;
                notifyStart();
            }
        }
        
        /**
         * Marks the animation set to be finished if all child animations has also finished.
         * @see Animation.Listener#onFinish(Animation)
         */
        @Override
        public final void onFinish(Animation animation) {
            if (!mAnimations.contains(animation)) {
                return;
            }
            mNbrFinished++;
            // Compared with the total number of animations. For example, with 3 children the set
            // is marked finished on the third onFinish.
            if (mNbrFinished == mAnimations.size()) {
                mHasFinished = true;
            }
        }
        
    }
    
}
