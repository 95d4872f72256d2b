package com.velnenor.flix.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velnenor.flix.components.TouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper for handling touch navigation.
 * 
 * Works together with the {@link GestureDetector} to enable natural navigation of screens and
 * lists.
 */
public final class ListTouchHelper implements GestureDetector.GestureListener {
    
    // ------------------------------------------------
    // Members
    
    /**
     * Main direction of motion, 0 by default.
     */
    protected int mDirection;
    /**
     * Set to true if negative motion direction on actual input is to be treated as positive.
     */
    protected boolean mInvertedDirection;
    /**
     * Scaling factor applied to input values to compensate for the display DPI.
     */
    protected float mDpiScaling;
    /**
     * Speed of direct drag navigation.
     */
    protected float mDraggingSpeed;
    /**
     * Speed of swipe navigation.
     */
    protected float mFlingSpeed;
    /**
     * Acceleration of swipe navigation.
     */
    protected float mFlingAcceleration;
    /**
     * Friction strength of swipe navigation.
     */
    protected float mFlingFriction;
    /**
     * When {@link #mBoundsEnabled enabled}, determines the minimum position bound.
     */
    protected float mBoundsMin;
    /**
     * When {@link #mBoundsEnabled enabled}, determines the maximum position bound.
     */
    protected float mBoundsMax;
    /**
     * Set to true if the automatic snapping mode is enabled. When a fling motion slows down, it
     * snaps to a snapping position.
     */
    protected boolean mAutoSnappingEnabled;
    /**
     * Set to true if position bounds are enabled.
     */
    protected boolean mBoundsEnabled;
    /**
     * Enables rubberbanding at the minimum position bound.
     */
    protected boolean mRubberbandAtMinBound;
    /**
     * Enables rubberbanding at the maximum position bound.
     */
    protected boolean mRubberbandAtMaxBound;
    /**
     * Distance outside the bounds at which rubberbanding stops.
     */
    protected float mRubberbandLength;
    /**
     * Speed multiplier applied to movement outside the bounds, when rubberbanding is enabled.
     */
    protected float mRubberbandSpeedMultiplier;
    /**
     * Fling friction used while the position is outside the bounds.
     */
    protected float mRubberbandFriction;
    /**
     * Spring stiffness used when rubberbanding to return to bounds.
     */
    protected float mRubberbandStiffness;
    /**
     * Spring damping used when rubberbanding to return to bounds.
     */
    protected float mRubberbandDamping;
    /**
     * Spring stiffness used for snapping to closest position.
     */
    protected float mSnapStiffness;
    /**
     * Spring damping used for snapping to closest position.
     */
    protected float mSnapDamping;
    /**
     * Minimum velocity for a swipe to trigger a fling motion (0.25f by default).
     */
    protected float mFlingVelocityThreshold;
    /**
     * Minimum velocity for a swipe to be regarded as an intentional swipe (0.25f by default).
     */
    protected float mFlickVelocityThreshold;
    /**
     * Maximum velocity at which a fling motion snaps to a snapping position, if auto-snapping is
     * enabled (2.5f by default).
     */
    protected float mToSnapVelocityThreshold;
    /**
     * Velocity below which a motion is regarded as stopped (0.01f by default).
     */
    protected float mStoppedVelocityThreshold;
    /**
     * Distance from the snap target within which a snap motion is regarded as at rest (0.002f by
     * default).
     */
    protected float mSnappedDistanceTolerance;
    /**
     * The position at the last press, as a reference for changes of position.
     */
    protected float mDragStartPosition;
    /**
     * The position at the start of the last swipe.
     */
    protected float mFlingStartPosition;
    /**
     * Current position. Is the value set by user dragging, a fling motion or snap motion, or by
     * {@link #moveTo(float) moveTo}.
     */
    protected float mPosition;
    /**
     * Parameter describing movement during a single move update. Positive if forward and negative
     * if backward.
     */
    protected float mDeltaPosition;
    /**
     * Velocity of the current motion, smoothed over the move updates.
     */
    protected float mVelocity;
    /**
     * Strategy of defining snapping positions.
     */
    protected SnappingStrategy mSnappingStrategy;
    /**
     * Helper structure to store information about snapping destinations.
     */
    protected SnappingStrategy.Snap mSnap;
    /**
     * Fling motion engine.
     */
    protected FrictionDynamics mFlingDynamics;
    /**
     * Task for executing a fling motion.
     */
    protected FlingTask mFlingTask;
    /**
     * Fling task state. Is false once the fling task is removed from the scheduler.
     */
    protected boolean mFlinging;
    /**
     * Snap motion engine.
     */
    protected SpringDynamics mSnapDynamics;
    /**
     * Task for executing a snap motion.
     */
    protected SnapTask mSnapTask;
    /**
     * Snap task state. Is false once the snap task is removed from the scheduler.
     */
    protected boolean mSnapping;
    /**
     * Set to true while the user is dragging.
     */
    protected boolean mDragging;
    /**
     * Set to true when a swipe has started a fling or snap motion.
     */
    protected boolean mSwiped;
    /**
     * Moment of the last move action. It is used to calculate the velocity of a move during
     * dragging.
     */
    protected long mLastMoveTime;
    /**
     * Current move type.
     */
    protected int mMoveType;
    /**
     * Set to true if the stop notification of a finished task is to be sent on the update after it
     * came to rest.
     */
    protected boolean mDelayedStop;
    /**
     * List of currently registered listeners.
     */
    protected List<Listener> mListeners;
    /**
     * Display metrics used for scaling and dpi compensation.
     */
    protected DisplayMetrics mDisplayMetrics;
    /**
     * Scheduler clock.
     */
    protected Scheduler mScheduler;
    
    // ------------------------------------------------
    // Methods
    
    /**
     * Creates a new ListTouchHelper.
     * 
     * @param context
     *            used to fetch the display metrics and DPI.
     * @param scheduler
     *            used to animate the snapping to positions.
     * 
     * @see DisplayMetrics
     */
    public ListTouchHelper(final Context context, final Scheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalArgumentException("A Scheduler must be provided");
        }
        
        // The metrics must be filled before setDefaultParams, which reads the display density from
        // them.
        mDisplayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
        
        mScheduler = scheduler;
        mListeners = new ArrayList<Listener>();
        mLastMoveTime = -500L;
        // By default, stop notices come one update after a motion comes to rest.
        mDelayedStop = true;
        
        // Follows the input's y axis, not inverted, until changed.
        setDirection(0);
        setDefaultParams();
        
        // Create by-default objects that will be reused with different values.
        mSnappingStrategy = new PeriodicSnappingStrategy();
        // These objects are reused for every snap and fling instead of being created per gesture.
        mSnap = new SnappingStrategy.Snap();
        mFlingDynamics = new FrictionDynamics();
        mFlingTask = new FlingTask();
        mSnapDynamics = new SpringDynamics();
        mSnapTask = new SnapTask();
    }
    
    /**
     * Sets the main movement direction.
     * 
     * @param direction
     *            0 to follow the y axis of the input, any other value to follow the x axis.
     */
    public final void setDirection(final int direction) {
        setDirection(direction, false);
    }
    
    /**
     * Sets the main movement direction and inversion.
     * 
     * @param direction
     *            0 to follow the y axis of the input, any other value to follow the x axis.
     * @param inverted
     *            True to invert the direction.
     */
    public final void setDirection(final int direction, final boolean inverted) {
        mDirection = direction;
        mInvertedDirection = inverted;
    }
    
    /**
     * Enables the auto-snapping mode.
     */
    public final void setAutoSnapping() {
        mAutoSnappingEnabled = true;
    }
    
    /**
     * Sets a strategy for snapping points.
     * 
     * @param strategy
     *            the {@link SnappingStrategy}.
     */
    public final void setSnappingStrategy(final SnappingStrategy strategy) {
        mSnappingStrategy = strategy;
    }
    
    /**
     * Turns off DPI compensation by setting the scaling factor to 1.
     * 
     * @see #setDefaultParams
     */
    public final void setDpiScaling() {
        // setDefaultParams recomputes the DPI scaling, so call this afterwards.
        mDpiScaling = 1.0f;
    }
    
    /**
     * Resets all motion and bounce parameters to their default values. DPI scaling assumes a
     * standard DPI of 240.
     */
    public final void setDefaultParams() {
        final float standardDpi = 240.0f;
        float dpi = (mDisplayMetrics.ydpi + mDisplayMetrics.xdpi) / 2.0f;
        // Scales input relative to 240 dpi using the mean of x and y density: a 320 dpi display
        // gives 240 / 320 = 0.75, so a finger travelling the same physical distance moves the flow
        // the same amount.
        mDpiScaling = standardDpi / dpi;
        
        mDraggingSpeed = 0.003f;
        mFlingSpeed = 0.004f;
        mFlingAcceleration = 1.0f;
        mFlingFriction = 1.5f;
        
        mSnapStiffness = 150.0f;
        mSnapDamping = 1.0f;
        
        // rubberband
        setRubberbandEnabled(true, true);
        mRubberbandSpeedMultiplier = 0.3f;
        mRubberbandLength = 1.0f;
        mRubberbandFriction = 24.0f;
        mRubberbandStiffness = 300.0f;
        mRubberbandDamping = 1.0f;
        
        setFlickVelocityThreshold(0.25f);
        setFlingVelocityThreshold(0.25f);
        setStoppedVelocityThreshold(0.01f);
        setToSnapVelocityThreshold(2.5f);
        
        mSnappedDistanceTolerance = 0.002f;
    }
    
    /**
     * Sets pixel-precise parameters, scaled by the smaller display dimension.
     */
    public final void setPixelPreciseParams() {
        // Thresholds become pixel distances relative to the smaller screen side. For 1080 pixels:
        // to-snap 2700, stopped 10.8, fling and flick 270, rubberband length 1080. Friction and
        // spring values are left unchanged.
        int size = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
        
        // DPI compensation is switched off, so input distances pass through unscaled.
        mDpiScaling = 1;
        mDraggingSpeed = 1;
        mFlingSpeed = 1;
        
        mSnappedDistanceTolerance = 0.5f;
        setToSnapVelocityThreshold(size * 2.5f);
        setStoppedVelocityThreshold(size * 0.01f);
        setFlingVelocityThreshold(size * 0.25f);
        setFlickVelocityThreshold(size * 0.25f);
        mRubberbandLength = size * 1;
    }
    
    /**
     * Adjusts some scrolling parameters.
     * 
     * @param multiplier
     *            factor applied to the dragging speed.
     * @param flingSpeed
     *            factor applied to the fling speed.
     * @param flingAcceleration
     *            factor applied to the fling acceleration.
     * @param flingFriction
     *            factor applied to the fling friction.
     */
    public final void adjustScrolling(final float multiplier, final float flingSpeed, final float flingAcceleration, final float flingFriction) {
        // The factors multiply the current values, so repeated calls compound.
        mDraggingSpeed *= multiplier;
        mFlingSpeed *= flingSpeed;
        mFlingAcceleration *= flingAcceleration;
        adjustFlingFriction(flingFriction);
    }
    
    /**
     * Sets the dragging speed.
     * 
     * @param speed
     *            dragging speed
     */
    public final void setDraggingSpeed(final float speed) {
        mDraggingSpeed = speed;
    }
    
    /**
     * Sets the fling speed.
     * 
     * @param speed
     *            fling speed
     */
    public final void setFlingSpeed(final float speed) {
        mFlingSpeed = speed;
    }
    
    /**
     * Sets a high fling friction.
     */
    public final void setFlingFriction() {
        // Replaces the friction outright, discarding earlier adjustments.
        mFlingFriction = 5.0f;
    }
    
    /**
     * Adjusts the fling friction.
     * 
     * @param factor
     *            adjustment factor.
     */
    public final void adjustFlingFriction(final float factor) {
        // Multiplies the current friction, so the result depends on earlier calls.
        mFlingFriction *= factor;
    }
    
    /**
     * Sets the minimum velocity to be regarded as an actual input.
     * 
     * @param value
     *            velocity, or NaN to disable
     */
    private void setFlickVelocityThreshold(final float value) {
        // A disabled flick or fling threshold becomes positive infinity, so no swipe speed ever
        // exceeds it.
        if (isThresholdDisabled(value)) {
            mFlickVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlickVelocityThreshold = value;
        }
    }
    
    /**
     * Sets the minimum velocity to trigger a fling motion.
     * 
     * @param value
     *            velocity, or NaN to disable
     */
    public final void setFlingVelocityThreshold(final float value) {
        if (isThresholdDisabled(value)) {
            mFlingVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlingVelocityThreshold = value;
        }
    }
    
    /**
     * Sets the velocity below which a move motion is considered as stopped.
     * 
     * @param value
     *            velocity, or NaN to disable
     */
    private void setStoppedVelocityThreshold(final float value) {
        if (isThresholdDisabled(value)) {
            // A disabled stopped or to-snap threshold becomes negative infinity, so no speed is
            // ever below it.
            mStoppedVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mStoppedVelocityThreshold = value;
        }
    }
    
    /**
     * Sets the maximum velocity at which a fling motion turns into a snap motion. Only applies
     * when auto-snapping is enabled.
     * 
     * @param value
     *            velocity, or NaN to disable
     */
    private void setToSnapVelocityThreshold(final float value) {
        if (isThresholdDisabled(value)) {
            mToSnapVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mToSnapVelocityThreshold = value;
        }
    }
    
    /**
     * Determines the snapping tolerance, how close to a specific point of the flow is considered
     * reached. A bigger value results in a softer stop, and a smaller value a more exact stop.
     * 
     * @param tolerance
     *            tolerance expressed as a distance in position units
     */
    public final void setSnappedDistanceTolerance(final float tolerance) {
        mSnappedDistanceTolerance = tolerance;
    }
    
    /**
     * Sets rubberband parameters.
     * 
     * @param atMinBound
     *            enable rubberband at the minimum bound
     * @param atMaxBound
     *            enable rubberband at the maximum bound
     */
    public final void setRubberbandEnabled(final boolean atMinBound, final boolean atMaxBound) {
        mRubberbandAtMinBound = atMinBound;
        mRubberbandAtMaxBound = atMaxBound;
    }
    
    /**
     * Sets a max limit for how much the flow can go outside the min and max bounds.
     * 
     * @param limit
     *            absolute limit
     */
    public final void setRubberbandLength(final float limit) {
        mRubberbandLength = limit;
    }
    
    /**
     * Sets min and max bounds.
     * 
     * @param minBound
     *            position bound minimum
     * @param maxBound
     *            position bound maximum
     */
    public final void setBounds(final float minBound, final float maxBound) {
        mBoundsEnabled = true;
        mBoundsMin = minBound;
        // An inverted pair collapses to a single point at min: setBounds(5, 2) gives bounds 5..5.
        mBoundsMax = Math.max(minBound, maxBound);
        
        int size = mListeners.size();
        for (int i = 0; i < size; i++) {
            mListeners.get(i);
        }
    }
    
    /**
     * @return the min position bound.
     */
    public final float getBoundsMin() {
        return mBoundsMin;
    }
    
    /**
     * @return the max position bound.
     */
    public final float getBoundsMax() {
        return mBoundsMax;
    }
    
    /**
     * The index of the snapping point nearest to the current position, as given by the
     * {@link SnappingStrategy}.
     * 
     * @return the nearest snap index.
     */
    public final int getCurrent() {
        requestSnap(mPosition);
        // Ties go to the next point: at 2.5 between 2 and 3, 0.5 < 0.5 is false, so the next index
        // is returned.
        if (mSnap.mPosition - mSnap.mPositionPrev < mSnap.mPositionNext - mSnap.mPosition) {
            return mSnap.mIndexPrev;
        }
        return mSnap.mIndexNext;
    }
    
    /**
     * The current position, linked to user actions. Can go outside the bounds when
     * {@link #setRubberbandEnabled(boolean, boolean) rubberbanding is enabled}.
     * 
     * @return the move position.
     */
    public final float getPosition() {
        return mPosition;
    }
    
    /**
     * @return the current position delta.
     */
    public final float getDeltaPosition() {
        return mDeltaPosition;
    }
    
    /**
     * True while the snap animation is being performed.
     * 
     * @return true if snapping is being performed.
     */
    public final boolean isSnapping() {
        return mSnapping;
    }
    
    /**
     * Aborts the fling task.
     */
    private void abortFling() {
        // The abort flag is checked first in onUpdate, so the task stops acting even if it is
        // updated again.
        mFlingTask.abort();
        mScheduler.removeTask(mFlingTask);
    }
    
    /**
     * Aborts the snap task.
     */
    private void abortSnap() {
        mSnapTask.abort();
        mScheduler.removeTask(mSnapTask);
    }
    
    /**
     * Aborts any ongoing animation.
     */
    public final void abort() {
        abortSnap();
        abortFling();
        mVelocity = 0;
    }
    
    /**
     * Called when a move action is initiated.
     */
    public final void moveBegin() {
        notifyMoveStarted();
    }
    
    /**
     * Called when a move action is finished. Notifies listeners that the move has stopped.
     */
    public final void moveEnd() {
        notifyStopped();
    }
    
    /**
     * Makes the flow go directly to a specific position.
     * 
     * @param position
     *            the position.
     */
    public final void moveTo(final float position) {
        mLastMoveTime = -500L;
        // A direct move: no inertia, move type 0, and listeners still get onMove.
        move(position - mPosition, true, 0);
        mVelocity = 0;
    }
    
    /**
     * Adds an increment to the current position, then updates the velocity if a delta update has
     * been made.
     * 
     * @param delta
     *            the position delta.
     * @param noInertia
     *            if set to true, there will be no inertia from this motion upon release
     * @param moveType
     *            type of move action: 0 direct move, 1 drag, 2 fling, 3 snap.
     */
    protected final void move(final float delta, final boolean noInertia, final int moveType) {
        mMoveType = moveType;
        float position = mPosition + delta;
        
        // rubberband
        if (mBoundsEnabled) {
            // Rubberbanding applies only when moving further outward. A move back toward the
            // bounds passes through unscaled, so the flow returns at full speed.
            if (position < mBoundsMin && delta < 0) {
                if (mRubberbandAtMinBound) {
                    if (mPosition < mBoundsMin) {
                        // Already outside, the whole delta is slowed: from -0.09, a delta of -0.1
                        // gives -0.09 - 0.03 = -0.12.
                        position = mPosition + delta * mRubberbandSpeedMultiplier;
                    } else {
                        // Only the part past the bound is slowed. With min 0, position 0.2 and
                        // delta -0.5, the raw -0.3 becomes 0 + (-0.3 * 0.3) = -0.09 with the
                        // default multiplier.
                        position = mBoundsMin + (position - mBoundsMin) * mRubberbandSpeedMultiplier;
                    }
                    // Caps the overshoot at the rubberband length, so with min 0 and the default
                    // length 1 the position never goes below -1 on this path.
                    if (position < mBoundsMin - mRubberbandLength) {
                        position = mBoundsMin - mRubberbandLength;
                    }
                } else {
                    // Without rubberbanding the bound is a hard stop.
                    position = mBoundsMin;
                }
            } else if (position > mBoundsMax && delta > 0) {
                if (mRubberbandAtMaxBound) {
                    if (mPosition > mBoundsMax) {
                        position = mPosition + delta * mRubberbandSpeedMultiplier;
                    } else {
                        position = mBoundsMax + (position - mBoundsMax) * mRubberbandSpeedMultiplier;
                    }
                    if (position > mBoundsMax + mRubberbandLength) {
                        position = mBoundsMax + mRubberbandLength;
                    }
                } else {
                    position = mBoundsMax;
                }
            }
        }
        
        if (noInertia) {
            mVelocity = 0;
            // The -500 sentinel makes the next inertial move look at least 500 ticks old, so it
            // restarts from zero velocity.
            mLastMoveTime = -500L;
        } else {
            final long now = mScheduler.getTime();
            final long elapsed = now - mLastMoveTime;
            // Also true for the first inertial move after the -500 sentinel, as long as scheduler
            // time is non-negative.
            if (elapsed >= 500L) {
                // No recent move, so start over from 0 velocity.
                mVelocity = 0;
                mLastMoveTime = now;
            } else if (elapsed >= 8L) {
                // The 0.001 factor scales position change per scheduler tick, so a change of 0.32
                // over 16 ticks gives 0.001 * 0.32 / 16 = 0.00002. The smoothing then keeps 85% of
                // the old velocity: starting from 0, that sample gives 0.000003.
                final float velocity = 0.001f * (position - mPosition) / (now - mLastMoveTime);
                mVelocity = velocity * 0.15f + mVelocity * 0.85f;
                
                mLastMoveTime = now;
            }
        }
        
        // The delta is taken after rubberbanding and clamping, so listeners see the actual change,
        // not the requested one.
        mDeltaPosition = position - mPosition;
        mPosition = position;
        final int listeners = mListeners.size();
        for (int i = 0; i < listeners; i++) {
            mListeners.get(i).onMove(mPosition);
        }
    }
    
    /**
     * Returns the target position of the snap motion.
     * 
     * @return the snap target position.
     */
    public final float getSnapTarget() {
        return mSnapDynamics.getTarget();
    }
    
    /**
     * Sets a target position and performs a snapping action.
     * 
     * @param position
     *            the target position.
     */
    public final void snapTo(final float position) {
        float currentPosition = mPosition;
        mScheduler.getTime();
        snap(currentPosition, position, 0);
    }
    
    /**
     * Snaps the flow. When starting outside the bounds and targeting past them, snaps to the bound
     * with the rubberband spring.
     * 
     * @param position
     *            starting position.
     * @param targetPosition
     *            resulting position.
     * @param velocity
     *            starting velocity.
     */
    protected final void snap(float position, float targetPosition, float velocity) {
        if (mBoundsEnabled) {
            // Starting outside a bound and aiming at or past that same bound uses the stiffer
            // rubberband spring. Any other snap uses the snap spring, although startSnap still
            // clamps its target.
            if (position < mBoundsMin && targetPosition <= mBoundsMin) {
                startSnap(position, mBoundsMin, velocity, true);
                return;
            }
            if (position > mBoundsMax && targetPosition >= mBoundsMax) {
                startSnap(position, mBoundsMax, velocity, true);
                return;
            }
        }
        startSnap(position, targetPosition, velocity, false);
    }
    
    /**
     * Starts a snap motion toward a target position.
     * 
     * @param position
     *            starting position.
     * @param targetPosition
     *            target position, clamped to the bounds if enabled.
     * @param velocity
     *            starting velocity.
     * @param rubberband
     *            true to use the rubberband spring instead of the snap spring.
     */
    private void startSnap(final float position, float targetPosition, final float velocity, boolean rubberband) {
        if (mBoundsEnabled) {
            float min = mBoundsMin;
            float max = mBoundsMax;
            // The target is clamped to the bounds, so a snap never ends outside them, whatever the
            // caller passed.
            if (targetPosition < min) {
                targetPosition = min;
            } else if (targetPosition > max) {
                targetPosition = max;
            }
        }
        
        if (rubberband) {
            mSnapDynamics.setSpring(mRubberbandStiffness, mRubberbandDamping);
        } else {
            mSnapDynamics.setSpring(mSnapStiffness, mSnapDamping);
        }
        
        mSnapDynamics.setValue(position);
        mSnapDynamics.setVelocity(velocity);
        // The snap ends when it is within the distance tolerance and slower than the stopped
        // threshold.
        mSnapDynamics.setAtRestDistance(mSnappedDistanceTolerance);
        mSnapDynamics.setAtRestVelocity(mStoppedVelocityThreshold);
        mSnapDynamics.setTarget(targetPosition);
        mSnapDynamics.reset();
        mSnapping = true;
        
        // init must come before the task is added. Removing and adding again restarts the task if
        // it is already scheduled.
        mSnapTask.init();
        // Restart the task.
        mScheduler.removeTask(mSnapTask);
        mScheduler.addTask(mSnapTask);
        int size = mListeners.size();
        for (int i = 0; i < size; i++) {
            mListeners.get(i);
        }
        mScheduler.updateTask(mSnapTask);
    }
    
    // ------------------------------------------------
    // GestureListener interface
    
    @Override
    public final void onPress() {
        mSwiped = false;
        mDragStartPosition = mPosition;
        // A press grabs the flow: any running fling or snap is aborted and inertia is dropped.
        if (mFlinging) {
            abortFling();
        }
        if (mSnapping) {
            abortSnap();
        }
        mVelocity = 0;
        int size = mListeners.size();
        for (int i = 0; i < size; i++) {
            mListeners.get(i);
        }
    }
    
    @Override
    public final void onDrag(float x, float y) {
        float delta;
        
        if (mDirection == 0) {
            delta = y;
        } else {
            delta = x;
        }
        if (mInvertedDirection) {
            delta = -delta;
        }
        
        // Handle relation between touch input and scrolling.
        delta = delta * mDraggingSpeed * mDpiScaling;
        
        move(delta, false, 1);
    }
    
    @Override
    public final boolean onLongPress() {
        return false;
    }
    
    @Override
    public final void onClick(final float x, final float y, final TouchEvent e) {
    }
    
    @Override
    public final void onSecondaryClick(final TouchEvent event) {
    }
    
    @Override
    public final void onDraggingStarted() {
        mDragging = true;
        notifyMoveStarted();
    }
    
    @Override
    public final void onReleased() {
        mDragging = false;
        // On release: nothing if a swipe already started a motion; otherwise return to the bounds
        // if outside; otherwise snap to the closest point if auto-snapping is on; otherwise report
        // the stop directly.
        if (!mSwiped && !snapToBounds()) {
            if (!mAutoSnappingEnabled || !snapToClosest()) {
                // A snap task still scheduled will send its own stop notice, so none is sent here.
                if (!mScheduler.hasTask(mSnapTask)) {
                    notifyStopped();
                }
            }
        }
    }
    
    @Override
    public final void onSwipe(float x, float y) {
        float speed;
        
        if (mDirection == 0) {
            speed = y;
        } else {
            speed = x;
        }
        
        mFlingStartPosition = mPosition;
        // The fling engine starts from 0 for each swipe; its movement reaches the position only
        // through getDelta in FlingTask.
        mFlingDynamics.setValue(0);
        
        // Handle relation between user input and scrolling.
        float dir = speed < 0 ? -1 : 1;
        // Sign and magnitude are split because Math.pow of a negative base with a fractional
        // exponent yields NaN. Example: speed -800 with fling speed 0.004 and scaling 1 gives -3.2
        // at acceleration 1, or -10.24 at acceleration 2.
        speed = dir * (float)Math.pow(speed * dir * mFlingSpeed * mDpiScaling, mFlingAcceleration);
        // Inversion is applied after the power curve, so it flips only the sign.
        if (mInvertedDirection) {
            speed = -speed;
        }
        
        float abs = Math.abs(speed);
        // The fling test comes first, so the flick branch is reached only when flick threshold <
        // |speed| <= fling threshold. With both at the default 0.25, every swipe above 0.25
        // flings.
        if (abs > mFlingVelocityThreshold) {
            // mSwiped makes onReleased skip its own snapping, so the motion started here is not
            // replaced.
            mSwiped = true;
            mFlingDynamics.setVelocity(speed);
            mFlingDynamics.reset();
            mFlingTask.init(speed);
            mScheduler.addTask(mFlingTask);
            int size = mListeners.size();
            for (int i = 0; i < size; i++) {
                mListeners.get(i);
            }
            mScheduler.updateTask(mFlingTask);
        } else if (abs > mFlickVelocityThreshold) {
            mSwiped = true;
            if (requestSnap(mPosition)) {
                // A flick moves one snapping point in the swipe's direction, not to the closest
                // one.
                float pos = speed < 0 ? mSnap.mPositionPrev : mSnap.mPositionNext;
                float currentPosition = mPosition;
                mScheduler.getTime();
                snap(currentPosition, pos, 0);
                int size = mListeners.size();
                for (int i = 0; i < size; i++) {
                    mListeners.get(i);
                }
                mScheduler.updateTask(mSnapTask);
            }
        }
    }
    
    /**
     * Registers a listener.
     * 
     * @param listener
     *            the listener.
     */
    public final void addListener(final Listener listener) {
        mListeners.add(listener);
    }
    
    /**
     * Unregisters a listener.
     * 
     * @param listener
     *            the listener.
     */
    public final void removeListener(final Listener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * Removes all listeners.
     */
    public final void clearListeners() {
        mListeners.clear();
    }
    
    /**
     * Notifies all the listeners that the move has started.
     */
    private void notifyMoveStarted() {
        int size = mListeners.size();
        for (int i = 0; i < size; i++) {
            mListeners.get(i).onMoveStarted();
        }
    }
    
    /**
     * Notifies all the listeners that the move has stopped.
     */
    protected final void notifyStopped() {
        int size = mListeners.size();
        for (int i = 0; i < size; i++) {
            mListeners.get(i).onStop();
        }
    }
    
    /**
     * Requests snapping points from the assigned {@link SnappingStrategy}.
     * 
     * @param position
     *            position to calculate the closest snapping points from.
     * 
     * @return true if the strategy provided snapping points.
     */
    protected final boolean requestSnap(final float position) {
        // setSnappingStrategy accepts null, so the check happens here, when a snap is actually
        // needed.
        if (mSnappingStrategy == null) {
            throw new IllegalStateException("A SnappingStrategy must be set.");
        }
        
        // reset clears the previous result, but mPosition is set afterwards so the strategy and
        // callers see the requested position.
        mSnap.reset();
        mSnap.mPosition = position;
        return mSnappingStrategy.onRequestSnap(position, mSnap);
    }
    
    /**
     * Picks one of the last requested snapping points, taking the snap resistance into account.
     * 
     * @param forward
     *            true if moving toward the next snapping point.
     * @return the chosen snap position.
     */
    protected final float getSnapPosition(final boolean forward) {
        float from = forward ? mSnap.mPositionPrev : mSnap.mPositionNext;
        float to = forward ? mSnap.mPositionNext : mSnap.mPositionPrev;
        float resistance = Math.abs((to - from) * mSnap.mResistance);
        // Example moving forward with prev 2, next 3 and resistance 0.3: the threshold is 0.3, so
        // 2.2 returns to 2 and 2.4 goes on to 3. With resistance 0, as left by reset, the result
        // is always the target side.
        if (Math.abs(mSnap.mPosition - from) < resistance) {
            return from;
        }
        return to;
    }
    
    /**
     * Moves towards a snap point and stops there, unless aborted.
     */
    protected final class SnapTask implements Scheduler.ExtendedTask {
        
        protected boolean mWasAborted;
        protected boolean mHasStopped;
        
        /**
         * Called to initialize a new start of the task execution. Supposed to be called before
         * adding the task to the scheduler.
         */
        public void init() {
            mWasAborted = false;
            mHasStopped = false;
        }
        
        /**
         * Aborts the currently running task. Supposed to be recycled later.
         */
        public void abort() {
            mWasAborted = true;
        }
        
        @Override
        public void onAddedTo(final Scheduler scheduler) {
            // mSnapping mirrors whether the task is scheduled: set on adding, cleared on removal.
            mSnapping = true;
        }
        
        @Override
        public boolean onUpdate(final long time) {
            if (mWasAborted) {
                return false;
            }
            
            // Second update after reaching the target: send the stop notice and end the task.
            if (mHasStopped) {
                notifyStopped();
                return false;
            }
            
            mSnapDynamics.update(time);
            if (mSnapDynamics.isAtRest()) {
                // Once at rest, jumps exactly onto the target so no residual offset from the
                // tolerance remains. moveTo also clears inertia.
                moveTo(mSnapDynamics.getTarget());
                mVelocity = 0;
                
                // mDelayedStop is true by default, so normally the stop is sent on the following
                // update.
                if (!mDelayedStop) {
                    notifyStopped();
                    return false;
                }
                mHasStopped = true;
            } else {
                // Moves by the difference to the spring value, so listeners get one onMove per
                // update that follows the spring.
                float delta = mSnapDynamics.getValue() - mPosition;
                move(delta, false, 3);
            }
            return true;
        }
        
        @Override
        public void onRemovedFrom(final Scheduler scheduler) {
            mSnapping = false;
        }
    }
    
    /**
     * Moves the flow with a decelerating motion, handing over to a snap motion when slow enough.
     */
    protected final class FlingTask implements Scheduler.ExtendedTask {
        
        protected boolean mWasAborted;
        protected int mFlingDirection;
        protected boolean mHasStopped;
        
        /**
         * Called to initialize a new start of the task execution. Supposed to be called before
         * adding the task to the scheduler.
         */
        public void init(float velocity) {
            mWasAborted = false;
            mHasStopped = false;
            // Zero velocity counts as forward.
            mFlingDirection = velocity < 0 ? 0 : 1;
        }
        
        /**
         * Aborts the currently running task. Supposed to be recycled later.
         */
        public void abort() {
            mWasAborted = true;
        }
        
        @Override
        public void onAddedTo(final Scheduler scheduler) {
            mFlinging = true;
        }
        
        @Override
        public boolean onUpdate(final long time) {
            // An aborted task ends on its next update without moving or notifying.
            if (mWasAborted) {
                return false;
            }
            
            // Second update after coming to rest: send the stop notice and end the task.
            if (mHasStopped) {
                notifyStopped();
                return false;
            }
            
            boolean isRubberbanding = false;
            if (mBoundsEnabled) {
                // Decided from the position before this update's move. The friction chosen here
                // applies to the whole step.
                isRubberbanding = mPosition < mBoundsMin || mPosition > mBoundsMax;
            }
            if (isRubberbanding) {
                // The much higher friction (24 by default against 1.5) brakes a fling quickly once
                // it has crossed a bound.
                mFlingDynamics.setFriction(mRubberbandFriction);
            } else {
                mFlingDynamics.setFriction(mFlingFriction);
            }
            
            mFlingDynamics.update(time);
            move(mFlingDynamics.getDelta(), false, 2);
            float position = mPosition;
            float velocity = mFlingDynamics.getVelocity();
            float speed = Math.abs(velocity);
            // Checked before auto-snapping, so a fling outside the bounds always returns to the
            // bound rather than to a snapping point. The limit is twice the to-snap threshold: 5.0
            // with defaults.
            if (isRubberbanding && speed < mToSnapVelocityThreshold * 2) {
                // Rubberbanding is only regarded as over when the speed is low.
                snapToBounds();
                return false;
            }
            if (mAutoSnappingEnabled && speed < mToSnapVelocityThreshold) {
                if (requestSnap(position)) {
                    // mFlingDirection 1 means forward, so the resistance is measured from the
                    // previous point toward the next.
                    position = getSnapPosition(mFlingDirection == 1);
                    // The fling velocity is handed to the spring so the snap continues smoothly
                    // rather than starting from rest.
                    snap(mPosition, position, velocity);
                    return false;
                }
            }
            // When disabled, the threshold is negative infinity and this never holds, so only the
            // snap and bound paths end the fling.
            if (speed < mStoppedVelocityThreshold) {
                mVelocity = 0;
                
                // With delayed stop, the stop notice goes out on the next update, after listeners
                // have seen the last move.
                if (!mDelayedStop) {
                    notifyStopped();
                    return false;
                }
                mHasStopped = true;
            }
            return true;
        }
        
        @Override
        public void onRemovedFrom(final Scheduler scheduler) {
            mFlinging = false;
        }
    }
    
    /**
     * {@link #setSnappingStrategy(com.velnenor.flix.util.ListTouchHelper.SnappingStrategy) Default}
     * implementation, with snapping points at every whole unit.
     */
    static public final class PeriodicSnappingStrategy implements SnappingStrategy {
        
        private float mSnappingInterval = 1.0f;
        
        // ------------------------------------------------
        // SnappingStrategy implementation
        
        @Override
        public boolean onRequestSnap(final float position, final Snap closest) {
            // Math.floor keeps negative positions correct: -0.3 gives index -1 with points -1 and
            // 0. An exact multiple such as 2.0 becomes the previous point, with 3 as the next.
            int index = (int)Math.floor(position / mSnappingInterval);
            float prev = index * mSnappingInterval;
            
            closest.setPrev(index, prev);
            closest.setNext(index + 1, prev + mSnappingInterval);
            // Always succeeds, so with this strategy auto-snapping and flicks always find a
            // target.
            return true;
        }
    }
    
    /**
     * Provides snapping points.
     */
    static public interface SnappingStrategy {
        
        /**
         * Called when the ListTouchHelper requires snapping points, used in either manual or
         * automatic snapping.
         * 
         * This method is used to find the closest snap positions for a given position.
         * 
         * @param position
         *            the current position, can be outside the bounds if rubberbanding.
         * @param snap
         *            reusable object to write points to.
         * @return true if it managed to get information about the position, false otherwise.
         */
        boolean onRequestSnap(float position, Snap snap);
        
        /**
         * Helper structure to store information about snapping positions.
         */
        static final class Snap {
            
            // ------------------------------------------------
            // Members
            
            /**
             * Index describing the previous snapping point.
             */
            protected int mIndexPrev;
            /**
             * Position of the previous snapping point.
             */
            protected float mPositionPrev;
            protected int mIndexNext;
            protected float mPositionNext;
            /**
             * Normalized value that determines to what extent the position must be past the
             * snapping point before it snaps next. Zero means no resistance, more than zero means
             * resistance where 0.5 is half the distance between a pair of snapping points.
             */
            protected float mResistance;
            /**
             * The current position being snapped. Used during requests for snapping points.
             */
            protected float mPosition;
            
            public Snap() {
                // The sentinels mark points as unset until a strategy fills them.
                mIndexPrev = Integer.MIN_VALUE;
                mPositionPrev = Float.NEGATIVE_INFINITY;
                mIndexNext = Integer.MIN_VALUE;
                mPositionNext = Float.NEGATIVE_INFINITY;
                mPosition = Float.NEGATIVE_INFINITY;
            }
            
            /**
             * Resets snapping points.
             */
            public void reset() {
                mIndexPrev = Integer.MIN_VALUE;
                mPositionPrev = Float.NEGATIVE_INFINITY;
                mIndexNext = Integer.MIN_VALUE;
                mPositionNext = Float.NEGATIVE_INFINITY;
                // Resistance returns to 0 on every request, so a strategy must set it again each
                // time it wants resistance.
                mResistance = 0;
            }
            
            /**
             * Sets a snapping point that is before the current position.
             * 
             * @param index
             *            to describe the snapping point.
             * @param position
             *            value of the snapping point.
             */
            public void setPrev(final int index, final float position) {
                mIndexPrev = index;
                mPositionPrev = position;
            }
            
            /**
             * Sets a snapping point that is after the current position.
             * 
             * @param index
             *            to describe the snapping point.
             * @param position
             *            value of the snapping point.
             */
            public void setNext(final int index, final float position) {
                mIndexNext = index;
                mPositionNext = position;
            }
        }
    }
    
    public static interface Listener {
        void onMoveStarted();
        
        void onMove(float position);
        
        void onStop();
        
        /**
         * Empty listener adapter. This enables selective override for specific scrolling events.
         */
        static abstract class Adapter implements Listener {
            @Override
            public void onMoveStarted() {
            }
            
            @Override
            public void onMove(float position) {
            }
            
            @Override
            public void onStop() {
            }
        }
    }
    
    /**
     * Stiffens the spring used for snapping motions.
     */
    public final void adjustSnapping() {
        // Quadruples the stiffness (150 to 600 with defaults). Damping keeps its value.
        mSnapStiffness *= 4.0f;
        mSnapDamping *= 1.0f;
    }
    
    /**
     * Adjusts some rubberband parameters: slower movement outside the bounds, and higher
     * friction, stiffness and damping.
     */
    public final void adjustRubberband() {
        // With defaults: multiplier 0.3 to 0.2, friction 24 to 36, stiffness 300 to 450, damping 1
        // to 1.5. The length is kept.
        mRubberbandSpeedMultiplier *= 2f / 3f;
        mRubberbandLength *= 1.0f;
        mRubberbandFriction *= 3f / 2f;
        mRubberbandStiffness *= 3f / 2f;
        mRubberbandDamping *= 3f / 2f;
    }
    
    /**
     * Snaps to the closest snapping point based on the current position.
     * 
     * @return True if it managed to snap to the closest position.
     */
    public final boolean snapToClosest() {
        if (requestSnap(mPosition)) {
            // Find snap based on mid-point.
            float midPoint = mSnap.mPosition - mSnap.mPositionPrev < mSnap.mPositionNext - mSnap.mPosition ? mSnap.mPositionPrev : mSnap.mPositionNext;
            
            float currentPosition = mPosition;
            mScheduler.getTime();
            snap(currentPosition, midPoint, 0);
            return true;
        }
        return false;
    }
    
    /**
     * Snaps to the bounds (if there are any) in case the position is outside them.
     * 
     * @return True if it snapped to the bounds.
     */
    public final boolean snapToBounds() {
        if (mBoundsEnabled) {
            float position = mPosition;
            // Only a position outside the bounds triggers a snap; inside, nothing starts and false
            // is returned.
            if (position < mBoundsMin) {
                float currentPosition = mPosition;
                float min = mBoundsMin;
                mScheduler.getTime();
                snap(currentPosition, min, 0);
                return true;
            } else if (position > mBoundsMax) {
                float currentPosition = mPosition;
                float max = mBoundsMax;
                mScheduler.getTime();
                snap(currentPosition, max, 0);
                return true;
            }
        }
        return false;
    }
    
    /**
     * A threshold set to NaN is disabled.
     */
    private static boolean isThresholdDisabled(float threshold) {
        // NaN is the only float value not equal to itself.
        return threshold != threshold;
    }
}
